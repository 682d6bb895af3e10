/*
 * Gives access to the records parsed from a hex file.
 */
package com.melnerio.offcard.trex.data.hex;

import java.util.Iterator;

public interface HexFile extends Iterable<HexRecord>
{
	public HexRecord[] getRecords ();

	public Iterator<HexRecord> iterator ();
}

/*
 * One parsed hex-file line: its kind, address bytes and payload bytes.
 */
package com.melnerio.offcard.trex.data.hex;

public interface HexRecord
{
	public enum RecordType {
		DATA,
		CONTROL
	};

	public RecordType getRecordType ();

	public byte[] getAddress ();

	public byte[] getData ();
}

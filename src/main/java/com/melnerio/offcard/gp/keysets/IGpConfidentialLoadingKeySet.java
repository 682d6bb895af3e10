/*
 * Key set that enciphers a whole load file or single load file data blocks.
 */
package com.melnerio.offcard.gp.keysets;

import com.melnerio.offcard.util.Bytes;

public interface IGpConfidentialLoadingKeySet extends IGpKeySet {

	public Bytes encipherLoadFile(Bytes loadFileData);
	public Bytes encipherLoadFileDataBlock(Bytes loadFileDataBlockData);
}

/*
 * Pads input with zero bytes up to a whole number of blocks. The data and the zero tail come back
 * as separate pieces, so the cipher engine is told to add no padding.
 */
package com.melnerio.offcard.crypto.paddings;

import com.melnerio.offcard.util.Bytes;

public class Iso97971M1PaddedDataIterator extends PaddedDataIterator 
{

	public Iso97971M1PaddedDataIterator(String padding) 
	{
		super(padding);
	}


	public String getEnginePadding()
	{
		return "NoPadding";
	}

	
	public void init(Bytes inputData, int blockSize)
	{
		_current = -1;
		
		// Null or empty input still yields one full block.
		if (inputData == null || inputData.isEmpty())
			_blocks = new Bytes[]{new Bytes(blockSize)}; //Data auf Blocksize erweitern mit 0	
		else
		{
			
			// The outer modulo means an exact multiple gets no tail: for block 8, 16 bytes give
			// (8-0)%8 = 0, and 13 bytes give (8-5)%8 = 3.
			int paddingLength = (blockSize - (inputData.getLength() % blockSize)) % blockSize;
			if (paddingLength > 0)	
				_blocks = new Bytes[]{inputData, new Bytes(paddingLength)}; //Data auf Blocksize erweitern mit 0			
			else
				_blocks = new Bytes[]{inputData};
		}
	} 
}

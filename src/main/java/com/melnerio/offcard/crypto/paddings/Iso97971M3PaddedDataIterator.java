/*
 * Emits a leading block holding the input length in bits, then the input, then zero fill to a
 * block boundary. The engine is told to add no padding.
 */
package com.melnerio.offcard.crypto.paddings;

import com.melnerio.offcard.util.Bytes;

public class Iso97971M3PaddedDataIterator extends PaddedDataIterator 
{

	public Iso97971M3PaddedDataIterator(String padding) 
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
		// Null input counts as length 0; otherwise bytes times 8, so 5 bytes give 40.
		long length =  0;
		if (inputData != null)
			length = (long) inputData.getLength() << 3;
		
		// The bit length goes into the last min(blockSize, 8) bytes of a fresh block, so for block
		// 16 it starts at offset 8.
		int intSize = Math.min(blockSize, 8);
		Bytes lengthData = new Bytes(blockSize).setLong(blockSize - intSize, length, intSize);

		// Empty input still gets one full zero block after the length block.
		if (inputData == null || inputData.isEmpty())
			_blocks = new Bytes[]{lengthData, new Bytes(blockSize)}; //Data auf Blocksize erweitern mit 0	
		else
		{
			// 13 bytes in 8-byte blocks get 3 fill bytes, and 16 bytes get none.
			int paddingLength = (blockSize - (inputData.getLength() % blockSize)) % blockSize;
			if (paddingLength > 0)	
				_blocks = new Bytes[]{lengthData, inputData, new Bytes(paddingLength)}; //Data auf Blocksize erweitern mit 0			
			else
				_blocks = new Bytes[]{lengthData, inputData};
		}
	}
	
}

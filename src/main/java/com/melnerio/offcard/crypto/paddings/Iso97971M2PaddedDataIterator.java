package com.melnerio.offcard.crypto.paddings;

import com.melnerio.offcard.util.Bytes;

/**
 * Always pads, adding at least one byte that starts with 0x80.
 */
public class Iso97971M2PaddedDataIterator extends PaddedDataIterator 
{

	public Iso97971M2PaddedDataIterator(String padding) 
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
		
		if (inputData == null || inputData.isEmpty()){
			_blocks = new Bytes[]{new Bytes(blockSize).set(0, 0x80)}; //Data auf Blocksize erweitern mit 0x80 und 0	
		}
		else
		{
			// Example with blockSize 8: length 13 gives 3 bytes, and length 16 gives a whole extra
			// block of 8.
			int paddingLength = blockSize - (inputData.getLength() % blockSize);
			_blocks = new Bytes[]{inputData, new Bytes(paddingLength).set(0, 0x80)}; //Data auf Blocksize erweitern mit 0x80 und 0			
		}
	}
	
}

/*
 * Passes the input through as one piece and hands the configured padding name to the engine, which
 * then pads the data itself.
 */
package com.melnerio.offcard.crypto.paddings;

import com.melnerio.offcard.util.Bytes;

public class NullPaddedDataIterator extends PaddedDataIterator 
{

	public NullPaddedDataIterator(String padding) 
	{
		super(padding);
		// This single slot is reused by every init.
		_blocks = new Bytes[1];
	}


	public String getEnginePadding()
	{
		return _padding;
	}
	
	
	public void init(Bytes inputData, int blockSize)
	{
		_blocks[0] = inputData;
		_current = -1;
	}
	
}

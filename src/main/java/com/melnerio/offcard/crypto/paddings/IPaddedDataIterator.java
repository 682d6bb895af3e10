/*
 * Contract for iterators that split input into padded pieces: call init first, then alternate
 * hasNext and next.
 */
package com.melnerio.offcard.crypto.paddings;

import com.melnerio.offcard.util.Bytes;

public interface IPaddedDataIterator 
{
	String getPadding();
	String getEnginePadding();
	
	void init(Bytes inputData, int blockSize);
	
	boolean hasNext();
	Bytes next();
}

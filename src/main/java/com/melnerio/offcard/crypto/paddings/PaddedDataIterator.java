/*
 * Base for the padding iterators. create picks a subclass from the padding name, and the subclass
 * fills _blocks in init. The base then walks _blocks with _current, which starts at -1 and marks
 * the last piece returned.
 */
package com.melnerio.offcard.crypto.paddings;

import com.melnerio.offcard.crypto.CipherTransformation;
import com.melnerio.offcard.util.Bytes;

import java.util.NoSuchElementException;

public abstract class PaddedDataIterator implements IPaddedDataIterator
{
	protected String 	_padding;
	protected Bytes[] 	_blocks;
	protected int 		_current = -1;
	
	
	/**
	 * Names matching none of the three ISO 9797-1 methods get the pass-through iterator.
	 */
	public static IPaddedDataIterator create(String padding)
	{
		CipherTransformation transformation = new CipherTransformation(null, null, padding);
		if (transformation.isPadding("ISO9797-1M1Padding"))
			return new Iso97971M1PaddedDataIterator(padding);
		if (transformation.isPadding("ISO9797-1M2Padding"))
			return new Iso97971M2PaddedDataIterator(padding);
		if (transformation.isPadding("ISO9797-1M3Padding"))
			return new Iso97971M3PaddedDataIterator(padding);
		
		return new NullPaddedDataIterator(padding);
	}
	
	
	protected PaddedDataIterator(String padding)
	{
		_padding = padding;
	}
	
	
	public boolean hasNext()
	{
		// Before any init has filled the pieces, nothing can be returned.
		if (_blocks == null)
			return false;
		
		// With 3 pieces, _current moves -1, 0, 1, 2, and hasNext turns false at 2.
		return _current < _blocks.length - 1;
	}
	
	
	public Bytes next()
	{
		if (!hasNext())
			throw new NoSuchElementException();

		return _blocks[++_current];
	}

	public String getPadding()
	{
		return _padding;
	}
}

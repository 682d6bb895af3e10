/*
 * Splits the pieces of a padding iterator into two ranges: the first holds at most rangeSize
 * bytes, the second holds all the rest. Call init, drain the first range with hasNextFirst and
 * nextFirst, then drain the second with hasNextSecond and nextSecond. A piece that crosses the
 * boundary is cut, and its tail is kept in _buffer for the second range.
 */
package com.melnerio.offcard.crypto.paddings;

import com.melnerio.offcard.util.Bytes;

import java.util.NoSuchElementException;

public class TwoRangeDataIterator 
{
	private int				_rangeSize;
	private int				_current = 0;
	private Bytes.Range		_buffer;
	IPaddedDataIterator     _paddingIterator;
	
	
	public TwoRangeDataIterator(IPaddedDataIterator paddingIterator, int rangeSize)
	{
		_rangeSize = rangeSize;
		_paddingIterator = paddingIterator;
	}
	
	
	public boolean hasNextFirst()
	{
		// Once the byte count reaches rangeSize, the first range is over even if pieces remain.
		if (_current >= _rangeSize)
			return false;
		
		return _paddingIterator.hasNext();
	}
	
	
	public boolean hasNextSecond()
	{
		if (_current < _rangeSize)
			return false;
		
		// A cut tail left by nextFirst is delivered before any further pieces.
		if (_buffer != null)
			return true;
		
		return _paddingIterator.hasNext();
	}
	

	public void init(Bytes inputData, int blockSize)
	{
		_current = 0;
		_buffer = null;
		_paddingIterator.init(inputData, blockSize);
	}
	
	
	public Bytes.Range nextFirst()
	{
		if (!hasNextFirst())
			throw new NoSuchElementException();
		
		Bytes bytes = _paddingIterator.next();
		if (_current + bytes.getLength() <= _rangeSize)
		{
			_current += bytes.getLength();
			return new Bytes.Range(bytes, true);
		}	

		// For rangeSize 10 and pieces of 6 and 8 bytes, the 6-byte piece fits whole. The 8-byte
		// piece is cut at 4, and its last 4 bytes wait in _buffer.
		int size = _rangeSize - _current;
		_current = _rangeSize;
		_buffer = new Bytes.Range(bytes, size, -1, true);
		return new Bytes.Range(bytes, 0, size, true);
	}

	
	public Bytes.Range nextSecond()
	{
		if (!hasNextSecond())
			throw new NoSuchElementException();
		
		if (_buffer != null)
		{
			Bytes.Range range = _buffer;
			_buffer = null;
			
			return range;
		}
		return new Bytes.Range(_paddingIterator.next(), true);
	}
}

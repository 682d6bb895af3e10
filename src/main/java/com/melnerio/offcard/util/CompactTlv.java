package com.melnerio.offcard.util;

import java.util.ArrayList;
import java.util.List;

/**
* This class represents the ISO 7816 -4 TLV data objects. ISO 7816-4 also defines
* a compact TLV version where neither tag nor len exceeds a nibble size.
* Compact TLV  is more restrictive with tag and length but sometimes sufficient.
* A compact TLV is '[Tag|Len, Value]' with tag and length sharing the first byte.
* No extended tags are possible.
* The length of compact TLV is limited to 15. Objects of the class store values 
* created from Bytes, i.e. within a given length restriction only.
*/
public class CompactTlv 
{
	/**
	* Creates a CompactTlv from TLV data. Extracts the first CompactTlv object at offset[0]
	* and advances offset[0] behind it.
	* @param value The buffer potentially holding multiple objects. 
	* @param offset The relative position within value.
	* @return The compact TLV object created.
	*/
	public static CompactTlv create(Bytes value, int[] offset)
	{
		value.assertRange(offset[0], 1);
		// The first byte holds the tag in its high nibble and the length in its low nibble.
		// Example: 0x52 gives tag 5 and two value bytes, and the offset advances by 3.
		int tag = value.get(offset[0]) >>> 4;
		int len = value.get(offset[0]) & 0x0F;
		// The constructor checks that the value bytes lie within value.
		CompactTlv result = new CompactTlv(tag, value, offset[0] + 1, len);
		offset[0] = offset[0] + 1 + len;
		return result;
	}
		
	/**
	* Creates an array of CompactTlvs from at a position given by start length expected.
	* Syntax of data correctness is not tested. Wrong data can result in unexpected returns.
	* @param value The buffer potentially holding multiple objects. 
	* @param start The relative position within value.
	* @param length The number of bytes expected. A value of or exceeding the remaining length 
	* results in all remaining bytes being used.
	* @return The compact TLV objects created. An empty array if value is null.
	*/
	public static CompactTlv[] createTlvs(Bytes value, int start, int length)
	{
		if (value == null)
			return new CompactTlv[0];
		
		List<CompactTlv> tmp = new ArrayList<CompactTlv>();
		int[] offset = new int[1];
		offset[0] = start;
		// The returned length replaces the requested one and is clipped to the bytes remaining
		// after start.
		length = value.assertRange(start, length);
		
		while (offset[0] < start + length)
		{
			CompactTlv ptlv = CompactTlv.create(value, offset);
			// An object whose value runs past the requested window is rejected even if value
			// itself holds those bytes. Example: a 3 byte window starting with 0x13 would need 4
			// bytes.
			if (offset[0] > start + length)
				throw new IndexOutOfBoundsException();

			tmp.add(ptlv);
		}
		
		CompactTlv[] result = new CompactTlv[tmp.size()];
		return tmp.toArray(result);
	}
	
	public CompactTlv(int tag)
	{
		this(tag, null);
	}

	/**
	* Creates a CompactTlv from tag and value. On null assignment the value is empty.
	* @param tag
	* @param value
	*/
	public CompactTlv(int tag, Bytes value)
	{
		setTag(tag);
		setValue(value);
	}

	/**
	* Creates a CompactTlv from tag and value. On null assignment the value is empty.<br/>
	* @param tag
	* @param value
	* @param start An index within value.
	* @param length The length expected.
	*/
	public CompactTlv(int tag, Bytes value, int start, int length)
	{
		setTag(tag);
		setValue(value, start, length);
	}

	/** 
	* Returns tag + length as 1 byte binary code.
	*/
	public Bytes getHeader()
	{
		// The restriction keeps the length at 15 or less, so tag and length share one byte.
		return new Bytes(1).assign(_tag << 4 | getLength());
	}

	/** 
	* Returns the length of the objects contained value.
	*/
	public int getLength()
	{
		return _value.getLength();
	}

	/** 
	* Returns the TLV data objects tag value.
	*/
	public int getTag()
	{
		return _tag;
	}

	/** 
	* Access the TLV data objects value.
	*/
	public Bytes getValue()
	{
		return _value;
	}

	/** 
	* Sets the tag to the specified value.
	*/
	public void setTag(int value)
	{
		if (value < 0 || value > 15)
			throw new IllegalArgumentException("tag number out of range");
		
		_tag = value;
	}

	/** 
	* Assigns a value to _value.
	*/
	public void setValue(Bytes value)
	{
		setValue(value, 0, -1);
	}

	/** 
	* Assigns a value to _value. 
	* @param value Any Bytes object. May exceed 15 bytes length but the content of _value is restricted.
	* @param start The relative start position in value. checked.
	* @param length The length expected. checked.
	*/
	public void setValue(Bytes value, int start, int length)
	{
		if (value == null)
		{
			// Null gives an empty value that keeps the 15 byte limit.
			_value = new Bytes().setRestriction(_compactRestriction);
			return;
		}
		
		length = value.assertRange(start, length);
		
		if (length > 15)
			throw new IllegalArgumentException("value length out of range");
		
		_value = value.getMid(start, length).setRestriction(_compactRestriction);
	}

	/** 
	* Returns the TLV data objects contents in compact encoding.
	*/
	public Bytes toBytes()
	{
		Bytes res = new Bytes(1 + this.getLength());
		res.set(0, _tag << 4 | getLength());
		res.set(1, _value);
		return res;
	}

	/**
	* Creates a PrimitiveTlv object from the constructing object. Creation is
	* very simple because it is clear that length is within allowed range and
	* tag is a uninumber.
	* @return The TLV object.
	*/
	public PrimitiveTlv toTlv()
	{
		// The value is cloned so that the PrimitiveTlv does not share it with this object.
		return new PrimitiveTlv(new Tag(_tag, 1, false), (Bytes) _value.clone());
	}

	private static final BytesLengthRestriction _compactRestriction = new BytesLengthRestriction(0, 15, true);
	
	private int 	_tag;	
	private Bytes	_value;
}

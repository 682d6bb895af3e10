package com.melnerio.offcard.gp.util;

import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.IBytesSerializable;

/** This class represents the Recognition algorithm (option) of the PCD Protocol Parameter Selection command.
 */
public class RecognitionAlgorithm
implements IBytesSerializable
{
	/**
	 * Only these two identifiers pass setAlgorithmIdentifier and assign. The value 0 marks an
	 * unset instance.
	 */
	public interface AlgorithmIdentifier
	{
		public static final int STRING_RECOGNITION = 0x01;
		public static final int BITMAP_RECOGNITION = 0x02;
	}

	private int algorithmIdentifier = 0;
	private Bytes algorithmParameter;
	
	public RecognitionAlgorithm()
	{
	}
	
	/**  Constructor from Bytes
	 * @param aValue
	 */
	public RecognitionAlgorithm(Bytes aValue)
	{
		this();
		assign(aValue);
	}

	/** Returns the algorithm identifier
	 * @return
	 */
	public int getAlgorithmIdentifier()
	{
		return algorithmIdentifier;
	}
	
	/**Returns algorithm parameter
	 * @return
	 */
	public Bytes getAlgorithmParameter()
	{
		return algorithmParameter;
	}

	/** Sets the Algorithm Identifier
	 * @param aValue The Algorithm Identifier (0x01 String recognition, 0x02 Bitmap recognition)
	 */
	public void setAlgorithmIdentifier(int aValue)
	{
		if(aValue != AlgorithmIdentifier.STRING_RECOGNITION && aValue != AlgorithmIdentifier.BITMAP_RECOGNITION)
			throw new IllegalArgumentException("Illegal parameter - must 0x01 or 0x02");
		algorithmIdentifier = aValue;
	}

	/** Sets the pattern value (String recognition) or mask value (Bitmap recognition)
	 * @param aValue Bytes value.
	 */
	public void setAlgorithmParameter(Bytes aValue)
	{
		algorithmParameter = new Bytes(aValue);
	}

	/**
	 * Assigns Bytes value
	 */
	public void assign(Bytes aValue)
	{
		clear();
		if(aValue == null || aValue.isEmpty()) return;
		// A lone identifier byte is rejected because a parameter must follow. For example, 02 FF
		// 00 gives identifier 2 and the two-byte parameter FF 00.
		if(aValue.getLength() == 1 || (aValue.get(0) != 1 && aValue.get(0) != 2))
			throw new IllegalArgumentException("Illegal parameter");
		
		// This bypasses setAlgorithmIdentifier, but the check above enforces the same two values.
		algorithmIdentifier = aValue.get(0);
		algorithmParameter = aValue.getRight(aValue.getLength() - 1);
	}
	
	/**
	 * Clears this instance
	 */
	public void clear()
	{
		algorithmIdentifier = 0;
		// The parameter is set to null, not empty, so getAlgorithmParameter returns null after
		// clear() or the default constructor.
		algorithmParameter = null;
	}
	
	/** Checks if this instance is in an empty state 
	 * @return
	 */
	public boolean isEmpty()
	{
		if(algorithmIdentifier == 0 && (algorithmParameter == null || algorithmParameter.isEmpty()))
		{
			return true;
		}
		return false;
	}
	
	public Bytes toBytes()
	{
		Bytes data = new Bytes();
		
		// Both parts are required. With only one of them set, isEmpty is false, yet the result is
		// still empty.
		if(!isEmpty() && !(algorithmIdentifier == 0) && algorithmParameter != null && !algorithmParameter.isEmpty())
		{
			data.append(algorithmIdentifier);
			data.append(algorithmParameter);
		}
		return data;
	}

	/** Returns a string representation of this instance
	 * @return
	 */
	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer(); 
		// Any other identifier, including 0, yields an empty string.
		if(getAlgorithmIdentifier() == 0x01)
		{
			sb.append("Recognition Algorithm value: \r\n");
			sb.append("String 0x01 \r\n");
			sb.append("Pattern: \r\n" + getAlgorithmParameter());
		}
		else if(getAlgorithmIdentifier() == 0x02)
		{
			sb.append("Recognition Algorithm value: \r\n");
			sb.append("Bitmap 0x02 \r\n");
			sb.append("Mask: \r\n" + getAlgorithmParameter());
			
		}
		
		return sb.toString();
	}
	
}

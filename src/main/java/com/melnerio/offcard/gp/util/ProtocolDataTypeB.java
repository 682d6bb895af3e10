package com.melnerio.offcard.gp.util;

import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.IBytesSerializable;
import com.melnerio.offcard.util.tlv.ByteLengthCodec;
import com.melnerio.offcard.util.tlv.ByteTag;
import com.melnerio.offcard.util.tlv.GenericTlv;
import com.melnerio.offcard.util.tlv.IGenericTlvParser;
import com.melnerio.offcard.util.tlv.ITag;
import com.melnerio.offcard.util.tlv.PrototypeGenericTlvParser;

/**
 * This class represents the Protocol Data of the Contactless Protocol Data (Type B)
 * object.
 * 
 */
public class ProtocolDataTypeB
implements IBytesSerializable
{ 
	/**
	 * Tags 80 to 84 name the same five fields in two places: as values inside A0 and as masks
	 * inside A1.
	 */
	private static final ITag PupiTag = new ByteTag(0x80).setLengthCodec(ByteLengthCodec.getInstance()); 
	private static final ITag AfiTag =  new ByteTag(0x81).setLengthCodec(ByteLengthCodec.getInstance()); 
	private static final ITag AtqbTag = new ByteTag(0x82).setLengthCodec(ByteLengthCodec.getInstance()); 
	private static final ITag ApplDataTag = new ByteTag(0x83).setLengthCodec(ByteLengthCodec.getInstance()); 
	private static final ITag MaxRateTag = new ByteTag(0x84).setLengthCodec(ByteLengthCodec.getInstance()); 
	
	/**
	 * A0 and A1 are built with the extra true argument. A0 holds the values and A1 holds the
	 * masks.
	 */
	private static final ITag A0Tag = new ByteTag(0xA0, true).setLengthCodec(ByteLengthCodec.getInstance()); 
	private static final ITag A1Tag = new ByteTag(0xA1, true).setLengthCodec(ByteLengthCodec.getInstance()); 

	/**
	 * innerTags is used only to reparse the raw value of A1. A0 children are read from the parsed
	 * tree instead.
	 */
	private static final ITag[] innerTags = new ITag[]{PupiTag, AfiTag, AtqbTag, ApplDataTag, MaxRateTag};
	private static final ITag[] Tags = new ITag[]{A0Tag, A1Tag};

	/**
	 * This defaults to false, so a default-constructed instance counts its masks in isEmpty,
	 * toBytes and toString. clear() never resets it.
	 */
	private boolean requestedByOpen;
	private Bytes pseudoUniquePiccIdentifier,
			applicationFamilyIdentifier,
			answerToRequest,
			higherLayerResponse,
			maxDataRate, pseudoUniquePiccIdentifierMask, applicationFamilyIdentifierMask, answerToRequestMask, 
			higherLayerResponseMask, maxDataRateMask;

	/**
	 * Returns whether the data was requested by OPEN; if not, the mask values (A1) apply.
	 * @return
	 */
	public boolean isRequestedByOpen()
	{
		return requestedByOpen;
	}
	
	/**
	 * Pseudo-Unique PICC Identifier (PUPI) Bytes
	 * @return
	 */
	public Bytes getPseudoUniquePiccIdentifier()
	{
		return pseudoUniquePiccIdentifier;
	}
	
	/**
	 * Application family Identifier (AFI)
	 * @return
	 */
	public Bytes getApplicationFamilyIdentifier()
	{
		return applicationFamilyIdentifier;
	}
	
	/** Answer to Request (ATQB) Bytes
	 * @return
	 */
	public Bytes getAnswerToRequest()
	{
		return answerToRequest;
	}
	
	/** Maximal number of bytes in higher layer responses within the current protocol session Bytes
	 * @return
	 */
	public Bytes getHigherLayerResponse()
	{
		return higherLayerResponse;
	}
	
	/**  Maximal data rate that ICC is  able to receive (PCD to ICC) Bytes
	 * @return
	 */
	public Bytes getMaxDataRate()
	{
		return maxDataRate;
	}

	/**  Pseudo-Unique PICC Identifier (PUPI) Mask (optional) Bytes
	 * @return
	 */
	public Bytes getPseudoUniquePiccIdentifierMask()
	{
		return pseudoUniquePiccIdentifierMask;
	}
	
	/** Application Family Identifier (AFI) Mask (optional) Bytes
	 * @return
	 */
	public Bytes getApplicationFamilyIdentifierMask()
	{
		return applicationFamilyIdentifierMask;
	}
	
	/** ATQB Mask (optional) Bytes
	 * @return
	 */
	public Bytes getAnswerToRequestMask()
	{
		return answerToRequestMask;
	}
	
	/** ATS Historical Bytes Mask (optional) Bytes
	 * @return
	 */
	public Bytes getHigherLayerResponseMask()
	{
		return higherLayerResponseMask;
	}
	
	/** Maximum Data Rate Mask (optional) Bytes
	 * @return
	 */
	public Bytes getMaxDataRateMask()
	{
		return maxDataRateMask;
	}
	
	/**
	 * Constructs an empty instance.
	 */
	public ProtocolDataTypeB()
	{
		clear();
	}
	
	/**
	 * Constructs an instance from Bytes.
	 * @param aValue Bytes value.
	 */
	public ProtocolDataTypeB(Bytes aValue)
	{
		assign(aValue);
	}
	
	/**
	 * Sets whether the data was requested by OPEN.
	 * @param aValue Boolean value.
	 */
	public void setRequestedByOpen(boolean aValue)
	{
		requestedByOpen = aValue;	
	}
	
	/** Sets the Pseudo-Unique PICC Identifier (PUPI) Bytes.
	 * @param aValue Bytes value.
	 */
	public void setPseudoUniquePiccIdentifier(Bytes aValue)
	{
		// Null and empty both store an empty Bytes, which toBytes skips. Any other length but 1 or
		// 5 throws and leaves the field unchanged.
		if(aValue == null || aValue.isEmpty())
		{
			pseudoUniquePiccIdentifier = new Bytes();
			return;
		}
		
		if(aValue.getLength() != 1 && aValue.getLength() != 5)
			throw new IllegalArgumentException("Illegal PUPI length.");
		
		pseudoUniquePiccIdentifier = new Bytes(aValue);	
	}
	
	/** 
	 * Sets the Application family Identifier (AFI).
	 * @param aValue Bytes value.
	 */
	public void setApplicationFamilyIdentifier(Bytes aValue)
	{
		if(aValue == null || aValue.isEmpty())
		{
			applicationFamilyIdentifier = new Bytes();
			return;
		}
		
		if(aValue.getLength() != 1)
			throw new IllegalArgumentException("Illegal AFI length.");
		
		applicationFamilyIdentifier = new Bytes(aValue);	
	}
	
	/** 
	 * Sets the Answer to Request (ATQB).
	 * @param aValue Bytes value.
	 */
	public void setAnswerToRequest(Bytes aValue)
	{
		if(aValue == null || aValue.isEmpty())
		{
			answerToRequest = new Bytes();
			return;
		}
		
		if(aValue.getLength() != 4)
			throw new IllegalArgumentException("Illegal ATQB length.");
		
		answerToRequest = new Bytes(aValue);	
	}
	
	/**
	 * Sets the Maximal number of bytes in higher layer responses within the current protocol session.
	 * @param aValue Bytes value.
	 */
	public void setHigherLayerResponse(Bytes aValue)
	{
		// There is no null, empty or length check here. Any value is stored, and an empty one is
		// later skipped by toBytes.
		higherLayerResponse = new Bytes(aValue);
	}
	
	/** 
	 * Sets the Maximal data rate that ICC is  able to receive (PCD to ICC).
	 * @param aValue Bytes value.
	 */
	public void setMaxDataRate(Bytes aValue)
	{
		if(aValue == null || aValue.isEmpty())
		{
			maxDataRate = new Bytes();
			return;
		}
		
		if(aValue.getLength() != 3)
			throw new IllegalArgumentException("Illegal MaxDataRate length.");
		
		maxDataRate = new Bytes(aValue);	
	}

	/** 
	 * Sets the  Pseudo-Unique PICC Identifier (PUPI) Mask (optional).
	 * @param aValue Bytes value.
	 */
	public void setPseudoUniquePiccIdentifierMask(Bytes aValue)
	{
		if(aValue == null || aValue.isEmpty())
		{
			pseudoUniquePiccIdentifierMask = new Bytes();
			return;
		}
		
		if(aValue.getLength() != 1  && aValue.getLength() != 5)
			throw new IllegalArgumentException("Illegal PUPI Mask length.");
		
		pseudoUniquePiccIdentifierMask = new Bytes(aValue);	
	}
	
	/** Sets the Application Family Identifier (AFI) Mask (optional).
	 * @param aValue Bytes value.
	 */
	public void setApplicationFamilyIdentifierMask(Bytes aValue)
	{
		if(aValue == null || aValue.isEmpty())
		{
			applicationFamilyIdentifierMask = new Bytes();
			return;
		}
		
		if(aValue.getLength() != 1)
			throw new IllegalArgumentException("Illegal AFI Mask length.");
		
		applicationFamilyIdentifierMask = new Bytes(aValue);	
	}
	
	/** 
	 * Sets the ATQB Mask (optional).
	 * @param aValue Bytes value.
	 */
	public void setAnswerToRequestMask(Bytes aValue)
	{
		if(aValue == null || aValue.isEmpty())
		{
			answerToRequestMask = new Bytes();
			return;
		}
		
		if(aValue.getLength() != 4)
			throw new IllegalArgumentException("Illegal ATQB Mask length.");
		
		answerToRequestMask = new Bytes(aValue);	
	}
	
	/** Sets the  ATS Historical Bytes Mask (optional).
	 * @param aValue Bytes value.
	 */
	public void setHigherLayerResponseMask(Bytes aValue)
	{
		// Unlike the other mask setters, this one accepts a non-empty value of any length.
		if(aValue == null || aValue.isEmpty())
			higherLayerResponseMask = new Bytes();
		else
			higherLayerResponseMask = new Bytes(aValue);
	}

	/** 
	 * Sets the Maximum Data Rate Mask (optional).
	 * @param aValue Bytes value.
	 */
	public void setMaxDataRateMask(Bytes aValue)
	{
		if(aValue == null || aValue.isEmpty())
		{
			maxDataRateMask = new Bytes();
			return;
		}
		
		if(aValue.getLength() != 3)
			throw new IllegalArgumentException("Illegal MaxDataRate Mask length.");
		
		maxDataRateMask = new Bytes(aValue);	
	}

	/**
	 * Assigns an instance with Bytes value.
	 */
	public void assign(Bytes aValue)
	{
		// clear() comes first so no old field value survives a new input. It does not touch
		// requestedByOpen, so an empty input keeps the previous flag.
		clear();
		if(aValue == null || aValue.isEmpty()) return;
		try
		{
			IGenericTlvParser parser = new PrototypeGenericTlvParser(Tags, new ByteTag().setLengthCodec(ByteLengthCodec.getInstance()));
			// Assume OPEN until an A1 is seen. This first pass settles the flag over the whole
			// input, whatever order A0 and A1 come in.
			requestedByOpen = true;
			
			GenericTlv[] protocoltlvs = parser.createTlvs(aValue);
			for(int i = 0; i < protocoltlvs.length; i++)
			{
				ITag tag = protocoltlvs[i].getTag();
				if(A1Tag.equals(tag))
				{
					requestedByOpen = false;
				}
			}
			
			// The second pass fills the fields. A repeated tag overwrites the earlier value. A
			// setter that rejects a length throws, and the fields set so far stay assigned.
			for(int i = 0; i < protocoltlvs.length; i++)
			{
				GenericTlv rootTlv =  protocoltlvs[i];
				ITag tag = rootTlv.getTag();
				if(A0Tag.equals(tag))
				{
					// A0 children come straight from the parser. A1 is parsed again from its value
					// with innerTags.
					GenericTlv[] tlvs = rootTlv.getChildren();
					for(int n = 0; n < tlvs.length; n++)
					{
						GenericTlv tlv = tlvs[n];
						ITag tagB = tlv.getTag();
						if(PupiTag.equals(tagB))
						{
							setPseudoUniquePiccIdentifier(tlv.getValue());
						}
						else if(AfiTag.equals(tagB))
						{
							setApplicationFamilyIdentifier(tlv.getValue());
						}
						else if(AtqbTag.equals(tagB))
						{
							setAnswerToRequest(tlv.getValue());
						}
						else if(ApplDataTag.equals(tagB))
						{
							setHigherLayerResponse(tlv.getValue());
						}
						else if(MaxRateTag.equals(tagB))
						{
							setMaxDataRate(tlv.getValue());
						}
						else
							throw new IllegalArgumentException("Illegal ProtocolDataTypeB A0 parameters field");
					}
				}
				else if(A1Tag.equals(tag))
				{
					IGenericTlvParser IinnerParser = new PrototypeGenericTlvParser(innerTags);
					GenericTlv[] innertlvs = IinnerParser.createTlvs(rootTlv.getValue());
					for(int n = 0; n < innertlvs.length; n++)
					{
						GenericTlv tlv = innertlvs[n];
						ITag tagB = tlv.getTag();
						if(PupiTag.equals(tagB))
						{
							setPseudoUniquePiccIdentifierMask(tlv.getValue());
						}
						else if(AfiTag.equals(tagB))
						{
							setApplicationFamilyIdentifierMask(tlv.getValue());
						}
						else if(AtqbTag.equals(tagB))
						{
							setAnswerToRequestMask(tlv.getValue());
						}
						else if(ApplDataTag.equals(tagB))
						{
							setHigherLayerResponseMask(tlv.getValue());
						}
						else if(MaxRateTag.equals(tagB))
						{
							setMaxDataRateMask(tlv.getValue());
						}
						else
							throw new IllegalArgumentException("Illegal ProtocolDataTypeB A1 parameters field");
					}				
				}
				else
				{
					// Any top-level tag other than A0 or A1 rejects the whole input.
					throw new IllegalArgumentException("Illegal ProtocolDataTypeB parameters field");					
				}
			}
		}
		catch(IllegalArgumentException e)
		{
			// Setter and tag errors pass through with their own message. Any other failure, such
			// as one from the parser, becomes a generic IllegalArgumentException, so callers catch
			// only that type.
			throw e;
		}
		catch(Exception e)
		{
			throw new IllegalArgumentException("Illegal ProtocolDataTypeB parameter field");
		}
	}
	
	/**
	 * Clears this instance.
	 */
	public void clear()
	{
		pseudoUniquePiccIdentifier = new Bytes(); 
		applicationFamilyIdentifier = new Bytes(); 
		answerToRequest = new Bytes();
		higherLayerResponse = new Bytes();
		maxDataRate = new Bytes();
		pseudoUniquePiccIdentifierMask = new Bytes();
		applicationFamilyIdentifierMask = new Bytes(); 
		answerToRequestMask = new Bytes();
		higherLayerResponseMask = new Bytes();
		maxDataRateMask = new Bytes();
	}
	
	/**
	 * Returns true if this instance is in an empty state.
	 * @return
	 */
	public boolean isEmpty()
	{
		boolean isEmpty = pseudoUniquePiccIdentifier.isEmpty() && 
				applicationFamilyIdentifier.isEmpty() &&
				 answerToRequest.isEmpty() &&
				 higherLayerResponse.isEmpty() &&
				 maxDataRate.isEmpty();

		// When requested by OPEN the masks are ignored. This matches toBytes, which then writes no
		// A1.
		if(isRequestedByOpen()) 
			return isEmpty;
		
		return isEmpty &&
				pseudoUniquePiccIdentifierMask.isEmpty() && 
				applicationFamilyIdentifierMask.isEmpty() &&
				answerToRequestMask.isEmpty() &&
				higherLayerResponseMask.isEmpty() &&
				maxDataRateMask.isEmpty();
	}

	/**
	 * Returns the Bytes representation of this instance.
	 * @return
	 */
	@Override
	public Bytes toBytes()
	{
		Bytes data = new Bytes();
		GenericTlv tlv0, tlv1;
		
		// Children are always written in tag order 80 to 84, whatever order assign read them in.
		tlv0 = new GenericTlv(A0Tag);
		
		if(!pseudoUniquePiccIdentifier.isEmpty())
		{
			tlv0.appendChild(new GenericTlv(PupiTag, pseudoUniquePiccIdentifier));
		}

		if(!applicationFamilyIdentifier.isEmpty())
		{
			tlv0.appendChild(new GenericTlv(AfiTag, applicationFamilyIdentifier));
		}
		
		if(!answerToRequest.isEmpty())
		{
			tlv0.appendChild(new GenericTlv(AtqbTag, answerToRequest));
		}
		if(!higherLayerResponse.isEmpty())
		{
			tlv0.appendChild(new GenericTlv(ApplDataTag, higherLayerResponse));
		}
		
		if(!maxDataRate.isEmpty())
		{
			tlv0.appendChild(new GenericTlv(MaxRateTag, maxDataRate));
		}

		
		// A0 is written only if it reports non-empty, so an instance with no values produces no
		// A0.
		if(!tlv0.isEmpty())
		{
			data.append(tlv0.toBytes());
		}

		if(!isRequestedByOpen())
		{
			tlv1 = new GenericTlv(A1Tag);
			
			if(!pseudoUniquePiccIdentifierMask.isEmpty())
			{
				tlv1.appendChild(new GenericTlv(PupiTag, pseudoUniquePiccIdentifierMask));
			}

			if(!applicationFamilyIdentifierMask.isEmpty())
			{
				tlv1.appendChild(new GenericTlv(AfiTag, applicationFamilyIdentifierMask));
			}
			
			if(!answerToRequestMask.isEmpty())
			{
				tlv1.appendChild(new GenericTlv(AtqbTag, answerToRequestMask));
			}
			
			if(!higherLayerResponseMask.isEmpty())
			{
				tlv1.appendChild(new GenericTlv(ApplDataTag, higherLayerResponseMask));
			}

			if(!maxDataRateMask.isEmpty())
			{
				tlv1.appendChild(new GenericTlv(MaxRateTag, maxDataRateMask));
			}		
			// If A1 is skipped here, parsing this output finds no A1 and sets requestedByOpen back
			// to true.
			if(!tlv1.isEmpty())
			{
				data.append(tlv1.toBytes());
			}
		}
		
		return data;
	}
	

	/**
	 * Returns a string representation of this instance.
	 * @return
	 */
	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		
		if(!pseudoUniquePiccIdentifier.isEmpty())
		{
			sb.append("Pseudo Unique Identifier (80): ").append(pseudoUniquePiccIdentifier.toString()).append("\r\n");
		}
		if(!applicationFamilyIdentifier.isEmpty())
		{
			sb.append("Application Family Identifier (81): ").append(applicationFamilyIdentifier.toString()).append("\r\n");
		}
		if(!answerToRequest.isEmpty())
		{
			sb.append("ATQB (82): ").append(answerToRequest.toString()).append("\r\n");
		}
		if(!higherLayerResponse.isEmpty())
		{
			sb.append("ATS Historical Bytes (83): ").append(higherLayerResponse.toString()).append("\r\n");   
		}
		if(!maxDataRate.isEmpty())
		{
			sb.append("Maximum Data Rate (84): ").append(maxDataRate.toString(true)).append("\r\n");
		}
		
		// Mask lines are printed even when the mask is empty, unlike the value lines above.
		if(!isRequestedByOpen())
		{
			sb.append("Pseudo Unique Identifier Mask(80): ");
			sb.append(pseudoUniquePiccIdentifierMask.toString()).append("\r\n");
			sb.append("Application family Identifier (AFI) Mask (81): ");
			sb.append(applicationFamilyIdentifierMask.toString()).append("\r\n");
			sb.append("ATQB Mask(82): ");
			sb.append(answerToRequestMask.toString()).append("\r\n");
			sb.append("ATS Historical Bytes Mask(83): ");
			sb.append(higherLayerResponseMask.toString()).append("\r\n");
			sb.append("Maximum Data Rate Mask (84): ");
			sb.append(maxDataRateMask.toString(true)).append("\r\n");
		}

		return sb.toString();
	}
}

/*
 * Holds the parameters of a type A protocol data field and converts them to and from a TLV byte
 * encoding. The encoding has an A0 template that carries values under inner tags 80 to 86, and an
 * optional A1 template that carries masks under the same inner tags. Every setter checks the
 * length of its input and turns null or empty input into an empty Bytes. assign clears the object,
 * parses the input and sends each inner TLV to its setter. toBytes rebuilds the two templates from
 * whatever fields are non-empty. The requestedByOpen flag decides whether the masks are used: it
 * controls A1 output, the empty test and the mask lines of the text form.
 */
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
 * After construction no field is ever null, because clear and every setter store an empty Bytes in
 * place of null or empty input. This lets isEmpty, toBytes and toString call isEmpty on every
 * field without a null check.
 */
public class ProtocolDataTypeA implements IBytesSerializable
{
	/**
	 * These are one-byte values, which fits the one-byte limit that setCidSupport enforces on
	 * cidSupport.
	 */
	public interface CIDSupportIndicators
	{
	    public static final Bytes INDICATES = new Bytes("01");
	    public static final Bytes MAY_NOT_INDICATE = new Bytes("00");
	} 
	/**
	 * These primitive tags 80 to 86 each use a one-byte length codec. They appear inside both
	 * templates, so each tag maps to one value setter (under A0) and one mask setter (under A1).
	 */
	private static final ITag UidTag = new ByteTag(0x80).setLengthCodec(ByteLengthCodec.getInstance()); 
	private static final ITag SakTag = new ByteTag(0x81).setLengthCodec(ByteLengthCodec.getInstance()); 
	private static final ITag AtqaTag = new ByteTag(0x82).setLengthCodec(ByteLengthCodec.getInstance()); 
	private static final ITag ApplDataTag = new ByteTag(0x83).setLengthCodec(ByteLengthCodec.getInstance()); 
	private static final ITag FwiSfgiTag = new ByteTag(0x84).setLengthCodec(ByteLengthCodec.getInstance()); 
	private static final ITag CidTag = new ByteTag(0x85).setLengthCodec(ByteLengthCodec.getInstance()); 
	private static final ITag RateTag = new ByteTag(0x86).setLengthCodec(ByteLengthCodec.getInstance()); 
	
	/**
	 * The true argument marks these tags as constructed. For A0, assign relies on the parser
	 * exposing the inner TLVs through getChildren.
	 */
	private static final ITag A0Tag = new ByteTag(0xA0, true).setLengthCodec(ByteLengthCodec.getInstance()); 
	private static final ITag A1Tag = new ByteTag(0xA1, true).setLengthCodec(ByteLengthCodec.getInstance()); 
	
	/**
	 * These are the prototypes used when assign re-parses the raw value of an A1 TLV.
	 */
	private static final ITag[] innerTags = {
		UidTag,
		SakTag,
		AtqaTag,
		ApplDataTag,
		FwiSfgiTag,
		CidTag,
		RateTag,		
	};
	
	/**
	 * These are the top-level prototypes. assign throws for any top-level TLV whose tag is neither
	 * A0 nor A1.
	 */
	private static final ITag[] Tags = {
		A0Tag,
		A1Tag,				
	};
	
	/**
	 * assign sets this flag to true when parsing starts and to false if any A1 TLV is present. The
	 * no-argument constructor leaves it at the Java default of false, and clear never changes it.
	 */
	private boolean requestedByOpen;
	private Bytes uniqueIdentifier;
	private Bytes sAcKnowledge;
	private Bytes answerToRequest;
	private Bytes answerToSelect;
	private Bytes fwiAndSfgi;
	private Bytes cidSupport;
	private Bytes maxDataRate;
	/**
	 * The mask fields mirror the value fields above and are carried in the A1 template under the
	 * same inner tags.
	 */
	private Bytes uniqueIdentifierMask;
	private Bytes sAcKnowledgeMask;
	private Bytes answerToRequestMask;
	private Bytes answerToSelectMask;
	private Bytes fwiAndSfgiMask;
	private Bytes cidSupportMask;
	private Bytes maxDataRateMask;
	
	/**
	 * All fourteen fields start empty and requestedByOpen starts false, so toBytes emits an A1
	 * template only once some mask is set.
	 */
	public ProtocolDataTypeA()
	{
		clear();
	}
	
	/**
	 * Parsing is delegated to assign, so malformed input makes the constructor throw
	 * IllegalArgumentException.
	 */
	public ProtocolDataTypeA(final Bytes parameters)
	{
		assign(parameters);
	}
	
	public boolean isRequestedByOpen()
	{
		return requestedByOpen;
	}
	
	public Bytes getUniqueIdentifier()
	{
		return uniqueIdentifier;
	}
	
	public Bytes getSelectAcKnowledge()
	{
		return sAcKnowledge;
	}
	
	public Bytes getAnswerToRequest()
	{
		return answerToRequest;
	}
	
	public Bytes getAnswerToSelect()
	{
		return answerToSelect;
	}
	
	public Bytes getFwiAndSfgi()
	{
		return fwiAndSfgi;
	}
	
	public Bytes getCidSupport()
	{
		return cidSupport;
	}
	
	public Bytes getMaxDataRate()
	{
		return maxDataRate;
	}
	
	public Bytes getUniqueIdentifierMask()
	{
		return uniqueIdentifierMask;
	}
	
	public Bytes getSelectAcKnowledgeMask()
	{
		return sAcKnowledgeMask;
	}
	
	public Bytes getAnswerToRequestMask()
	{
		return answerToRequestMask;
	}
	
	public Bytes getAnswerToSelectMask()
	{
		return answerToSelectMask;
	}
	
	public Bytes getFwiAndSfgiMask()
	{
		return fwiAndSfgiMask;
	}
	
	public Bytes getCidSupportMask()
	{
		return cidSupportMask;
	}
	
	public Bytes getMaxDataRateMask()
	{
		return maxDataRateMask;
	}
	
	public void setRequestedByOpen(final boolean requestedByOpen)
	{
		this.requestedByOpen = requestedByOpen;
	}
	
	/**
	 * The UID must be 1, 5, 8 or 11 bytes long. For example, a 4-byte value reaches the default
	 * case and throws before the assignment below, so the previous UID stays unchanged.
	 */
	public void setUniqueIdentifier(final Bytes uniqueIdentifier)
	{
		if((uniqueIdentifier == null) || uniqueIdentifier.isEmpty())
			this.uniqueIdentifier = new Bytes();
		else
		{
			// The cases only whitelist the allowed lengths. Their bodies are empty, and control
			// falls through to the common assignment after the switch.
			switch(uniqueIdentifier.getLength())
			{
			case 1:
			{
				// nulluid
			} break;
			case 5:
			{
				// single size uid with cln
			} break;
			case 8:
			{
				// double size uid with cln
			} break;
			case 11:
			{
				// triple size uid with cln
			} break;
			default:
			{
				throw new IllegalArgumentException("Illegal UID length.");
			}
			}
			
			this.uniqueIdentifier = new Bytes(uniqueIdentifier);
		}
	}
	
	/**
	 * Null or empty input clears the field. Any length other than exactly one byte throws and
	 * leaves the field as it was.
	 */
	public void setSelectAcKnowledge(final Bytes selectAcKnowledge)
	{
		if((selectAcKnowledge == null) || selectAcKnowledge.isEmpty())
			this.sAcKnowledge = new Bytes();
		else
		{
			if(selectAcKnowledge.getLength() != 1)
				throw new IllegalArgumentException("Illegal SAK length.");
			
			this.sAcKnowledge = new Bytes(selectAcKnowledge);
		}
	}
	
	/**
	 * When present, the ATQA must be exactly two bytes.
	 */
	public void setAnswerToRequest(final Bytes answerToRequest)
	{
		if((answerToRequest == null) || answerToRequest.isEmpty())
			this.answerToRequest = new Bytes();
		else
		{
			if(answerToRequest.getLength() != 2)
				throw new IllegalArgumentException("Illegal ATQA length.");
			
			this.answerToRequest = new Bytes(answerToRequest);
		}
	}
	
	/**
	 * Only an upper bound applies here: 1 to 16 bytes are kept, and 17 or more throw.
	 */
	public void setAnswerToSelect(final Bytes answerToSelect)
	{
		if((answerToSelect == null) || answerToSelect.isEmpty())
			this.answerToSelect = new Bytes();
		else
		{
			if(answerToSelect.getLength() > 16)
				throw new IllegalArgumentException("Illegal ATS Historical bytes length.");
			
			this.answerToSelect = new Bytes(answerToSelect);
		}
	}
	
	/**
	 * Empty input is handled first, so a stored value here is always exactly one byte.
	 */
	public void setFwiAndSfgi(final Bytes fwiAndSfgi)
	{
		if((fwiAndSfgi == null) || fwiAndSfgi.isEmpty())
			this.fwiAndSfgi = new Bytes();
		else
		{
			if(fwiAndSfgi.getLength() > 1)
				throw new IllegalArgumentException("Illegal FWI and SFGI length.");
			
			this.fwiAndSfgi = new Bytes(fwiAndSfgi);
		}
	}
	
	/**
	 * Like FWI/SFGI, a stored value is exactly one byte, because longer input throws and empty
	 * input is cleared.
	 */
	public void setCidSupport(final Bytes cidSupport)
	{
		if((cidSupport == null) || cidSupport.isEmpty())
			this.cidSupport = new Bytes();
		else
		{
			if(cidSupport.getLength() > 1)
				throw new IllegalArgumentException("Illegal CID Support length.");
			
			this.cidSupport = new Bytes(cidSupport);
		}
	}
	
	/**
	 * When present, the max data rate must be exactly three bytes.
	 */
	public void setMaxDataRate(final Bytes maxDataRate)
	{
		if((maxDataRate == null) || maxDataRate.isEmpty())
			this.maxDataRate = new Bytes();
		else
		{
			if(maxDataRate.getLength() != 3)
				throw new IllegalArgumentException("Illegal MaxDataRate length.");
			
			this.maxDataRate = new Bytes(maxDataRate);
		}
	}
	
	/**
	 * Unlike the UID value, the mask has no fixed set of lengths: anything from 1 to 255 bytes is
	 * accepted.
	 */
	public void setUniqueIdentifierMask(final Bytes uniqueIdentifierMask)
	{
		if((uniqueIdentifierMask == null) || uniqueIdentifierMask.isEmpty())
			this.uniqueIdentifierMask = new Bytes();
		else
		{
			if(uniqueIdentifierMask.getLength() > 255)
				throw new IllegalArgumentException("Illegal UID Mask length.");
			
			this.uniqueIdentifierMask = new Bytes(uniqueIdentifierMask);
		}
	}
	
	public void setSelectAcKnowledgeMask(final Bytes selectAcKnowledgeMask)
	{
		if((selectAcKnowledgeMask == null) || selectAcKnowledgeMask.isEmpty())
			this.sAcKnowledgeMask = new Bytes();
		else
		{
			if(selectAcKnowledgeMask.getLength() != 1)
				throw new IllegalArgumentException("Illegal SAK Mask length.");
			
			this.sAcKnowledgeMask = new Bytes(selectAcKnowledgeMask);
		}
	}
	
	/**
	 * The ATQA mask accepts 1 or 2 bytes, which is looser than the exact 2 bytes required for the
	 * ATQA value.
	 */
	public void setAnswerToRequestMask(final Bytes answerToRequestMask)
	{
		if((answerToRequestMask == null) || answerToRequestMask.isEmpty())
			this.answerToRequestMask = new Bytes();
		else
		{
			if(answerToRequestMask.getLength() > 2)
				throw new IllegalArgumentException("Illegal ATQA Mask length.");
			
			this.answerToRequestMask = new Bytes(answerToRequestMask);
		}
	}
	
	public void setAnswerToSelectMask(final Bytes answerToSelectMask)
	{
		if((answerToSelectMask == null) || answerToSelectMask.isEmpty())
			this.answerToSelectMask = new Bytes();
		else
		{
			if(answerToSelectMask.getLength() > 255)
				throw new IllegalArgumentException("Illegal Mask for ATS Historical bytes length.");
			
			this.answerToSelectMask = new Bytes(answerToSelectMask);
		}
	}
	
	public void setFwiAndSfgiMask(final Bytes fwiAndSfgiMask)
	{
		if((fwiAndSfgiMask == null) || fwiAndSfgiMask.isEmpty())
			this.fwiAndSfgiMask = new Bytes();
		else
		{
			if(fwiAndSfgiMask.getLength() > 1)
				throw new IllegalArgumentException("Illegal FWI and SFGI Mask length.");
			
			this.fwiAndSfgiMask = new Bytes(fwiAndSfgiMask);
		}
	}
	
	public void setCidSupportMask(final Bytes cidSupportMask)
	{
		if((cidSupportMask == null) || cidSupportMask.isEmpty())
			this.cidSupportMask = new Bytes();
		else
		{
			if(cidSupportMask.getLength() > 1)
				throw new IllegalArgumentException("Illegal CID Support Mask length.");
			
			this.cidSupportMask = new Bytes(cidSupportMask);
		}
	}
	
	/**
	 * Like the value it masks, this must be exactly three bytes.
	 */
	public void setMaxDataRateMask(final Bytes maxDataRateMask)
	{
		if((maxDataRateMask == null) || maxDataRateMask.isEmpty())
			this.maxDataRateMask = new Bytes();
		else
		{
			if(maxDataRateMask.getLength() != 3)
				throw new IllegalArgumentException("Illegal MaxDataRate Mask length.");
			
			this.maxDataRateMask = new Bytes(maxDataRateMask);
		}
	}
	
	// TODO: consider to verify the tlvs (multiple tags of same type)
	public void assign(final Bytes parameters)
	{
		// Clearing first ensures that fields absent from the new parameters end up empty instead
		// of keeping earlier values. A null argument throws NullPointerException on the next line,
		// which sits outside the try block.
		clear();
		// Empty input leaves every field cleared, and requestedByOpen keeps whatever value it had
		// before.
		if(!parameters.isEmpty())
		{
			try
			{
				// The top-level parse uses Tags as prototypes, with a generic one-byte tag and
				// one-byte length as the fallback for any other tag.
				IGenericTlvParser parser = new PrototypeGenericTlvParser(Tags, new ByteTag().setLengthCodec(ByteLengthCodec.getInstance()));
				// The flag defaults to true so that input without an A1 template counts as
				// requested by open.
				this.requestedByOpen = true;
				GenericTlv tlvs[] = parser.createTlvs(parameters);
				// This first pass only detects whether A1 is present. It settles the flag from the
				// whole input, whether A1 comes before or after A0.
				for(int i = 0; i < tlvs.length; i++)
				{
					ITag tag = tlvs[i].getTag();
					if(A1Tag.equals(tag))
					{
						this.requestedByOpen = false;
					}
				} 
				// Repeated tags are not rejected here. A later occurrence of the same tag goes
				// through the same setter again and overwrites the earlier value.
				for(int i = 0; i < tlvs.length; i++)
				{
					GenericTlv tlv = tlvs[i];
					ITag tag = tlv.getTag();
					
					if(A0Tag.equals(tag)) 
					{
						// A0's children come from the top-level parser. A length rejected by a
						// setter throws IllegalArgumentException, which leaves assign with the
						// fields parsed so far still set.
						GenericTlv[] innerTlvs = tlv.getChildren();
						for(int j = 0; j < innerTlvs.length; j++)
						{
							GenericTlv innerTlv = innerTlvs[j];
							ITag innerTag = innerTlv.getTag();
							if(UidTag.equals(innerTag))
							{
								setUniqueIdentifier(innerTlv.getValue());
							}
							else if(SakTag.equals(innerTag))
							{
								setSelectAcKnowledge(innerTlv.getValue());
							}
							else if(AtqaTag.equals(innerTag))
							{
								setAnswerToRequest(innerTlv.getValue());
							}
							else if(ApplDataTag.equals(innerTag))
							{
								setAnswerToSelect(innerTlv.getValue());
							}
							else if(FwiSfgiTag.equals(innerTag))
							{
								setFwiAndSfgi(innerTlv.getValue());
							}
							else if(CidTag.equals(innerTag))
							{
								setCidSupport(innerTlv.getValue());
							}
							else if(RateTag.equals(innerTag))
							{
								setMaxDataRate(innerTlv.getValue());
							}
							else
							{
								throw new IllegalArgumentException("Illegal ProtocolDataTypeA A0 parameters field");
							}
						}
					}
					else if(A1Tag.equals(tag)) 
					{
						// Unlike A0, the A1 value is re-parsed from its raw bytes using innerTags
						// as prototypes.
						GenericTlv[] innerTlvs = new PrototypeGenericTlvParser(innerTags).createTlvs(tlv.getValue());
						for(int j = 0; j < innerTlvs.length; j++)
						{
							GenericTlv innerTlv = innerTlvs[j];
							ITag innerTag = innerTlv.getTag();
							
							if(UidTag.equals(innerTag))
							{
								setUniqueIdentifierMask(innerTlv.getValue());
							}
							else if(SakTag.equals(innerTag))
							{
								setSelectAcKnowledgeMask(innerTlv.getValue());
							}
							else if(AtqaTag.equals(innerTag))
							{
								setAnswerToRequestMask(innerTlv.getValue());
							}
							else if(ApplDataTag.equals(innerTag))
							{
								setAnswerToSelectMask(innerTlv.getValue());
							}
							else if(FwiSfgiTag.equals(innerTag))
							{
								setFwiAndSfgiMask(innerTlv.getValue());
							}
							else if(CidTag.equals(innerTag))
							{
								setCidSupportMask(innerTlv.getValue());
							}
							else if(RateTag.equals(innerTag))
							{
								setMaxDataRateMask(innerTlv.getValue());
							}
							else
							{
								throw new IllegalArgumentException("Illegal ProtocolDataTypeA A1 parameters field");
							}
						}
					}
					else
					{
						throw new IllegalArgumentException("Illegal ProtocolDataTypeA parameters field");
					}
				}
			}
			catch(final IllegalArgumentException e)
			{
				// IllegalArgumentException from the setters or the unknown-tag branches is
				// rethrown unchanged, so its specific message reaches the caller.
				throw e;
			}
			catch(final Exception u)
			{
				// Any other exception, for example from the TLV parser on malformed bytes, is
				// replaced by a generic IllegalArgumentException without attaching the original as
				// its cause.
				throw new IllegalArgumentException("Illegal ProtocolDataTypeA parameter field");
			}
		}
	}
	
	/**
	 * Resets all fourteen value and mask fields to empty but does not change requestedByOpen.
	 */
	public void clear()
	{
		uniqueIdentifier = new Bytes();
		sAcKnowledge = new Bytes();
		answerToRequest = new Bytes();
		answerToSelect = new Bytes();
		fwiAndSfgi = new Bytes();
		cidSupport = new Bytes();
		maxDataRate = new Bytes();
		uniqueIdentifierMask = new Bytes();
		sAcKnowledgeMask = new Bytes();
		answerToRequestMask = new Bytes();
		answerToSelectMask = new Bytes();
		fwiAndSfgiMask = new Bytes();
		cidSupportMask = new Bytes();
		maxDataRateMask = new Bytes();
	}
	
	/**
	 * The values always count toward emptiness, but the masks count only when requestedByOpen is
	 * false. For example, an object holding only a SAK mask reports empty when requestedByOpen is
	 * true.
	 */
	public boolean isEmpty()
	{
		boolean empty = 	uniqueIdentifier.isEmpty() &&		
							sAcKnowledge.isEmpty() &&			
							answerToRequest.isEmpty() &&			
							answerToSelect.isEmpty() &&			
							fwiAndSfgi.isEmpty() &&		
							cidSupport.isEmpty() &&			
							maxDataRate.isEmpty();
		// This mirrors toBytes: when requestedByOpen is true the masks are never encoded, so they
		// cannot make the object non-empty.
		if(isRequestedByOpen())
			return empty;
		else
			return empty &&	
							uniqueIdentifierMask.isEmpty() &&
							answerToRequestMask.isEmpty() &&			
							answerToSelectMask.isEmpty() &&			
							fwiAndSfgiMask.isEmpty() &&		
							cidSupportMask.isEmpty() &&
							maxDataRateMask.isEmpty() &&
							sAcKnowledgeMask.isEmpty();
	}
	
	/**
	 * Builds A0 from the non-empty values in tag order 80 to 86, then, only when requestedByOpen
	 * is false, builds A1 from the non-empty masks in the same order. For example, with a 5-byte
	 * UID and a SAK set and requestedByOpen true, the output is one A0 TLV with children 80 and 81
	 * and no A1.
	 */
	public Bytes toBytes()
	{
		Bytes parameterFiled = new Bytes();
		
		GenericTlv tlv0 = new GenericTlv(A0Tag);
		
		if(!uniqueIdentifier.isEmpty())
		{	
			GenericTlv inner = new GenericTlv(UidTag, uniqueIdentifier);
			tlv0.appendChild(inner);
		}
		if(!sAcKnowledge.isEmpty())
		{	
			GenericTlv inner = new GenericTlv(SakTag, sAcKnowledge);
			tlv0.appendChild(inner);
		}
		if(!answerToRequest.isEmpty())
		{	
			GenericTlv inner = new GenericTlv(AtqaTag, answerToRequest);
			tlv0.appendChild(inner);
		}
		if(!answerToSelect.isEmpty())
		{	
			GenericTlv inner = new GenericTlv(ApplDataTag, answerToSelect);
			tlv0.appendChild(inner);
		}
		if(!fwiAndSfgi.isEmpty())
		{	
			GenericTlv inner = new GenericTlv(FwiSfgiTag, fwiAndSfgi);
			tlv0.appendChild(inner);
		}
		if(!cidSupport.isEmpty())
		{	
			GenericTlv inner = new GenericTlv(CidTag, cidSupport);
			tlv0.appendChild(inner);
		}
		if(!maxDataRate.isEmpty())
		{	
			GenericTlv inner = new GenericTlv(RateTag, maxDataRate);
			tlv0.appendChild(inner);
		}
		// Each template is appended only when its own isEmpty check is false, so a template with
		// no children adds nothing to the output.
		if(!tlv0.isEmpty())
			parameterFiled.append(tlv0.toBytes());
		// Input that assign parsed with an A1 template leaves requestedByOpen false, so A1 is
		// emitted again here as long as at least one mask is non-empty.
		if(!requestedByOpen)
		{
			GenericTlv tlv1 = new GenericTlv(A1Tag);
			if(!uniqueIdentifierMask.isEmpty())
			{
				GenericTlv inner = new GenericTlv(UidTag, uniqueIdentifierMask);
				tlv1.appendChild(inner);
			}
			if(!sAcKnowledgeMask.isEmpty())
			{
				GenericTlv inner = new GenericTlv(SakTag, sAcKnowledgeMask);
				tlv1.appendChild(inner);
			}
			if(!answerToRequestMask.isEmpty())
			{
				GenericTlv inner = new GenericTlv(AtqaTag, answerToRequestMask);
				tlv1.appendChild(inner);
			}
			if(!answerToSelectMask.isEmpty())
			{
				GenericTlv inner = new GenericTlv(ApplDataTag, answerToSelectMask);
				tlv1.appendChild(inner);
			}
			if(!fwiAndSfgiMask.isEmpty())
			{
				GenericTlv inner = new GenericTlv(FwiSfgiTag, fwiAndSfgiMask);
				tlv1.appendChild(inner);
			}
			if(!cidSupportMask.isEmpty())
			{
				GenericTlv inner = new GenericTlv(CidTag, cidSupportMask);
				tlv1.appendChild(inner);
			}
			if(!maxDataRateMask.isEmpty())
			{	
				GenericTlv inner = new GenericTlv(RateTag, maxDataRateMask);
				tlv1.appendChild(inner);
			}
			if(!tlv1.isEmpty())
				parameterFiled.append(tlv1.toBytes());
		}
		
		return parameterFiled;
	}

	/**
	 * Value lines appear only for non-empty values, and each line ends in CRLF.
	 */
	public String toString()
	{
		final StringBuffer buffer = new StringBuffer();
		if(!uniqueIdentifier.isEmpty())
		{
			buffer.append("Unique Identifier (80): ").append(uniqueIdentifier.toString()).append("\r\n");
		}
		if(!sAcKnowledge.isEmpty())
		{
			buffer.append("Preformatted Select AcKnowledge (81): ").append(sAcKnowledge.toString()).append("\r\n");
		}
		if(!answerToRequest.isEmpty())
		{
			buffer.append("ATQA (82): ").append(answerToRequest.toString()).append("\r\n");
		}
		if(!answerToSelect.isEmpty())
		{
			buffer.append("Answer To Select (83): ").append(answerToSelect.toBytes().toString()).append("\r\n");
		}
		if(!fwiAndSfgi.isEmpty())
		{
			buffer.append("Frame Waiting Time (84) and Start-up frame guard time (SFGI) (84): ").
				   append(fwiAndSfgi.toBytes().toString()).append("\r\n");
		}
		if(!cidSupport.isEmpty())
		{
			buffer.append("Card Identifier Support (85): ").append(cidSupport.toBytes().toString()).append("\r\n");
		}
		if(!maxDataRate.isEmpty())
		{
			buffer.append("Maximum Data Rate (86): ").append(maxDataRate.toString(true)).append("\r\n");
		}
		// When requestedByOpen is false, every mask line except the FWI/SFGI one is printed even
		// if that mask is empty. The FWI/SFGI line is printed only when its mask has content.
		if(!requestedByOpen)
		{
			buffer.append("Unique Identifier Mask(80): ");
			buffer.append(uniqueIdentifierMask.toString()).append("\r\n");
			buffer.append("Preformatted Select AcKnowledge Mask (81): ");
			buffer.append(sAcKnowledgeMask.toString()).append("\r\n");
			buffer.append("ATQA Mask(82): ");
			buffer.append(answerToRequestMask.toString()).append("\r\n");
			buffer.append("Answer To Select Mask(83): ");
			buffer.append(answerToSelectMask.toString()).append("\r\n");
			if(!fwiAndSfgiMask.isEmpty())
			{
				buffer.append("Frame Waiting Time Mask (FWI) and Start-up frame guard time Mask(SFGI) (84): ");
				buffer.append(fwiAndSfgiMask.toString()).append("\r\n");
			}
			buffer.append("Card Identifier Support Mask (85): ");
			buffer.append(cidSupportMask.toString()).append("\r\n");
			buffer.append("Maximum Data Rate Mask (86): ");
			buffer.append(maxDataRateMask.toString(true)).append("\r\n");
		}
		return buffer.toString();
	}
	
}

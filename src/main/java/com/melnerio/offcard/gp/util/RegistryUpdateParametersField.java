/*
 * Reads and writes a constructed EF TLV whose FE, A0, A1, 82 and 83 children are kept as five
 * separately settable serializable values. assign strips the EF header using the EF tag's length
 * codec. It then splits the EF value into children with a parser built on the tag array, and tries
 * to decode FE, A0 and A1 into structured objects, keeping the raw Bytes when that decoding
 * throws. toBytes rebuilds the EF TLV from whichever fields are non-null. All six tags share one
 * length codec, one-byte by default or BER when selected, and it must be chosen before assign or
 * toBytes so both sides use the same encoding.
 */
package com.melnerio.offcard.gp.util;

import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.IBytesSerializable;
import com.melnerio.offcard.util.tlv.BerLengthCodec;
import com.melnerio.offcard.util.tlv.ByteLengthCodec;
import com.melnerio.offcard.util.tlv.ByteTag;
import com.melnerio.offcard.util.tlv.GenericTlv;
import com.melnerio.offcard.util.tlv.ITag;
import com.melnerio.offcard.util.tlv.LengthCodec;
import com.melnerio.offcard.util.tlv.PrototypeGenericTlvParser;

import java.util.Map;

public class RegistryUpdateParametersField implements IBytesSerializable
{

	  /**
	   * The tags are per-instance objects, not static ones, so setBerLengthCodec changes how
	   * lengths are read and written only for this object; each starts with the one-byte length
	   * codec.
	   */
	  private final ITag efTag = new ByteTag(0xEF, true).setLengthCodec(ByteLengthCodec.getInstance());;
	  private final ITag feTag = new ByteTag(0xFE).setLengthCodec(ByteLengthCodec.getInstance());
	  private final ITag a0Tag = new ByteTag(0xA0).setLengthCodec(ByteLengthCodec.getInstance());
	  private final ITag a1Tag = new ByteTag(0xA1).setLengthCodec(ByteLengthCodec.getInstance());
      private final ITag tag82 = new ByteTag(0x82).setLengthCodec(ByteLengthCodec.getInstance());
      private final ITag tag83 = new ByteTag(0x83).setLengthCodec(ByteLengthCodec.getInstance());
      /**
       * Only these five tags go to the child parser; the EF tag is matched separately at the outer
       * level.
       */
      private final ITag[] Tags = new ITag[] { feTag, a0Tag, a1Tag,tag82,tag83 };
      /**
       * Each field holds either a decoded object or the raw Bytes of its child value; null means
       * the child is absent, and toBytes then leaves it out.
       */
      private IBytesSerializable _nfcParameters;
      private IBytesSerializable _a0Parameters;
      private IBytesSerializable _a1Parameters;
      private IBytesSerializable _82Parameter;
      private IBytesSerializable _83Parameter;

	    public RegistryUpdateParametersField()
	    {
	    }

	    /**
	     * Reads the Boolean under the key "BER Length Codec": true selects BER lengths, while
	     * false or a missing key selects one-byte lengths. A null map leaves the default one-byte
	     * codec in place.
	     */
	    public RegistryUpdateParametersField(Map _params)
	    {
	    	if(_params!=null) {
	    		Boolean berLength = (Boolean)_params.get("BER Length Codec");
	    		if (berLength != null)
	    		  setBerLengthCodec(berLength.booleanValue());
	    		else
	    		  setBerLengthCodec(false);
	    	}
	    }
	    
	    public RegistryUpdateParametersField(Bytes _value)
	    {
	        assign(_value);
	    }
	    
	    public RegistryUpdateParametersField(Bytes _value, Map _params)
	    {
	        // The map constructor runs first so the chosen length codec is already on the tags
	        // when assign parses the value.
	        this(_params);
	        assign(_value);
	    }
	    
	    public void assign(Bytes _value)
	    {
	        // Clearing first means a child missing from this value leaves its field null instead
	        // of keeping an earlier result; a null or empty value yields an all-null object.
	        clear();
	        if (_value == null || _value.isEmpty())
	        {
	            return;
	        }
	        
	        try {
	            // A one-element array serves as an in/out position. verifyTag returns the index
	            // just past the EF tag, and valueFromBytes reads the length from there and returns
	            // the EF value.
	            int index[] = new int[1];
	            index[0] = 0;
	            
	            index[0] = efTag.verifyTag(_value, index[0]);
	            Bytes efTlvValue = efTag.getLengthCodec().valueFromBytes(_value, index,true);

	            PrototypeGenericTlvParser parser = new PrototypeGenericTlvParser(Tags);
	            
	            GenericTlv[] childTlvs = parser.createTlvs(efTlvValue);
	            for (int i=0; i < childTlvs.length; i++)
	            {
	                GenericTlv tlv = childTlvs[i];
	                ITag tag = tlv.getTag();
	                if (feTag.equals(tag))
	                {
            		    // If structured decoding throws, the raw child value is stored instead, so
            		    // content the decoder rejects is still kept and written back unchanged by
            		    // toBytes; A0 and A1 follow the same pattern.
            		    try {
	                	     _nfcParameters = new NfcSpecificInstallParameters(tlv.getValue());
            		    }
            		    catch (Exception _e)
            		    {
            			    _nfcParameters = tlv.getValue(); 
            		    }
	                }
	                else if (a0Tag.equals(tag))
	                {
            		    try {
	                	     _a0Parameters = new ContactlessProtocolParameters(tlv.getValue());
            		    }
            		    catch (Exception _e)
            		    {
            			    _a0Parameters = tlv.getValue(); 
            		    }	                
	                }
	                else if (a1Tag.equals(tag))
	                {
            		    try {
	                	     _a1Parameters = new UserInteractionParameters(tlv.getValue());
            		    }
            		    catch (Exception _e)
            		    {
            			    _a1Parameters = tlv.getValue(); 
            		    }	                
	                }
	                else if (tag82.equals(tag))
	                {
	                	// Tags 82 and 83 are never decoded; their values are stored as plain
	                	// Bytes.
	                	_82Parameter = tlv.getValue();
	                }
	                else if (tag83.equals(tag))
	                {
	                	_83Parameter = tlv.getValue();
	                }
	            }
	        }
	        catch (Exception _e)
	        {
	            // re-thrown avoiding nested exceptions
	            throw new IllegalArgumentException("illegal registry update parameters field");
	        }
	    }
	    
	    public void clear()
	    {
	        _nfcParameters = null;
	        _a0Parameters = null;
	        _a1Parameters = null;
	        _82Parameter = null;
	        _83Parameter = null;
	    }

	    public IBytesSerializable getNfcSpecificParameters()
	    {
	        return _nfcParameters;
	    }

	    public void setNfcSpecificParameters(IBytesSerializable _nfcSpecificParameters)
	    {
	        this._nfcParameters = _nfcSpecificParameters;
	    }

	    public IBytesSerializable getContactlessProtocolParameters()
	    {
	        return _a0Parameters;
	    }

		/**
		 * One codec is applied to all six tags, the EF tag included, so outer and inner lengths
		 * always use the same encoding.
		 */
		public void setBerLengthCodec(boolean berLength)
		{
			LengthCodec codec = null;
			if (berLength)
				codec = BerLengthCodec.getInstance();
			else
			    codec = ByteLengthCodec.getInstance();

			efTag.setLengthCodec(codec);
			feTag.setLengthCodec(codec);
			a0Tag.setLengthCodec(codec);
			a1Tag.setLengthCodec(codec);
			tag82.setLengthCodec(codec);
			tag83.setLengthCodec(codec);
		}	    
	    
	    public void setContactlessProtocolParameters(IBytesSerializable _contactlessParameters)
	    {
	        this._a0Parameters = _contactlessParameters;
	    }

	    public IBytesSerializable getUserInteractionParameters()
	    {
	        return _a1Parameters;
	    }

	    public void setUserInteractionParameters(IBytesSerializable _userInteractionParameters)
	    {
	        this._a1Parameters = _userInteractionParameters;
	    }	 
	    
	    public IBytesSerializable getCumulativeGrantedVolatileMemory() {
			return _82Parameter;
		}

		public void setCumulativeGrantedVolatileMemory(
				IBytesSerializable _82Parameter) {
			this._82Parameter = _82Parameter;
		}

		public IBytesSerializable getCumulativeGrantedNonVolatileMemory() {
			return _83Parameter;
		}

		public void setCumulativeGrantedNonVolatileMemory(
				IBytesSerializable _83Parameter) {
			this._83Parameter = _83Parameter;
		}

	    // implementation of the IBytesSerializable interface

	    public Bytes toBytes()
	    {
	        // Children are appended in the fixed order FE, A0, A1, 82, 83, whatever order assign
	        // saw them in, so re-encoded bytes can differ in order from the parsed input.
	        GenericTlv efTlv = new GenericTlv(this.efTag);

	        if (_nfcParameters != null)
	        {
	            efTlv.appendChild(new GenericTlv(feTag, _nfcParameters.toBytes()));
	        }

	        if (_a0Parameters != null)
	        {
	        	efTlv.appendChild(new GenericTlv(a0Tag, _a0Parameters.toBytes()));
	        }

	        if (_a1Parameters != null)
	        {
	        	efTlv.appendChild(new GenericTlv(a1Tag, _a1Parameters.toBytes()));
	        }
	        
	        if (_82Parameter != null)
	        {
	        	efTlv.appendChild(new GenericTlv(tag82, _82Parameter.toBytes()));
	        }
	        
	        if (_83Parameter != null)
	        {
	        	efTlv.appendChild(new GenericTlv(tag83, _83Parameter.toBytes()));
	        }	        

	        // Comparing with a fresh childless EF TLV detects that no field is set; an empty Bytes
	        // is then returned instead of an EF header with zero length.
	        if (efTlv.equals(new GenericTlv(efTag)))
	        {
	            // essentially empty
	            return new Bytes();
	        }
	        else
	        {
	        	return efTlv.toBytes();
	        }
	    }
	    
	    public String toString()
	    {
	        // Each non-null field gets one CRLF-terminated line naming the field and its tag,
	        // followed by its encoded bytes; an object with no fields set gives an empty string.
	        StringBuffer result = new StringBuffer();

	        if (_nfcParameters != null)
	        {
	            result.append("NFC specific parameters (FE): ")
	                    .append(_nfcParameters.toBytes().toString())
	                    .append("\r\n");
		    }

	        if (_a0Parameters != null)
	        {
		        result.append("Contactless protocol parameters (A0): ")
		                .append(_a0Parameters.toBytes().toString())
		                .append("\r\n");
		    }

	        if (_a1Parameters != null)
	        {
		        result.append("User interaction parameters (A1): ")
		                .append(_a1Parameters.toBytes().toString())
		                .append("\r\n");
		    }
	        
	        if (_82Parameter != null)
	        {
		        result.append("Cumulative granted volatile memory (82): ")
		                .append(_82Parameter.toBytes().toString())
		                .append("\r\n");
		    }	
	        
	        if (_83Parameter != null)
	        {
		        result.append("Cumulative granted non volatile memory (83): ")
		                .append(_83Parameter.toBytes().toString())
		                .append("\r\n");
		    }
	        
		    return result.toString();
	    }

	public boolean isEmpty() {
	    // Only null counts as absent, so a field set to an empty Bytes makes this false even
	    // though its TLV carries no data.
	    return (_a0Parameters == null) && (_a1Parameters == null) && (_nfcParameters == null) && (_82Parameter == null) && (_83Parameter == null);
	}    
}

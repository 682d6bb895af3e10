package com.melnerio.offcard.gp.util;

import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.IBytesSerializable;
import com.melnerio.offcard.util.tlv.ByteTag;
import com.melnerio.offcard.util.tlv.BytesTag;
import com.melnerio.offcard.util.tlv.GenericTlv;
import com.melnerio.offcard.util.tlv.IGenericTlvParser;
import com.melnerio.offcard.util.tlv.PrototypeGenericTlvParser;

/**
 * Contactless Protocol Parameters Profile
 */
public class ContactlessProtocolParametersProfile implements IBytesSerializable
{
    private Bytes protocolTag;
    private Bytes protocolIdTag;
    private Bytes protocolIdValue;

    /**
     * Parameterless constructor.
     */
    public ContactlessProtocolParametersProfile()
    {
        this.clear();
    }

    /**
     * Builds contactless protocol parameters profile from byte array.
     * @param serializedAsBytes valid serialized contactless protocol parameters profile bytes.
     */
    public ContactlessProtocolParametersProfile(Bytes serializedAsBytes)
    {
        // assign calls clear before anything else, so the fields are non-null here too.
        this.assign(serializedAsBytes);
    }

    /**
     * Returns value of Protocol Type Tag. This tag must be 1 byte in length.
     * @return Protocol Type Tag
     */
    public Bytes getProtocolTag()
    {
        return this.protocolTag;
    }

    /**
     * Returns value of Protocol Profile Identifier Tag. This tag must be 1 byte in length.
     * @return Protocol Profile Identifier Tag
     */
    public Bytes getProtocolIdTag()
    {
        return this.protocolIdTag;
    }

    /**
     * Returns value of Protocol Profile Identifier Value. This value must be of appropriate type to protocol identifier tag.
     * @return Protocol Profile Identifier Value
     */
    public Bytes getProtocolIdValue()
    {
        return this.protocolIdValue;
    }

    /**
     * Sets value for Protocol Type Tag. Value must be 1 byte in length.
     * @param value to set
     */
    public void setProtocolTag(Bytes value)
    {
        // Any length other than 1 throws. A value is stored as a new Bytes built from it.
        if(value != null && value.getLength() != 1)
            throw new IllegalArgumentException("Illegal parameter");
        else
            this.protocolTag = new Bytes(value);
    }

    /**
     * Sets value for Protocol Profile Identifier Tag. Value must be 1 byte in length.
     * @param value to set
     */
    public void setProtocolIdTag(Bytes value)
    {
        if(value != null && value.getLength() != 1)
            throw new IllegalArgumentException("Illegal parameter");
        else
            this.protocolIdTag = new Bytes(value);
    }

    /**
     * Sets Protocol Profile Identifier Value. This value must be of appropriate type to protocol identifier tag.
     * @param value to set
     */
    public void setProtocolIdValue(Bytes value)
    {
        // It is stored as given, with no length check and no new Bytes.
        this.protocolIdValue = value;
    }

    /**
     * Assigns value to this object. Valid value is GP TLV serialised value of Contactless Protocol Parameters Profile.  
     * @param value Value to assign.
     */
    public void assign(Bytes value)
    {
        this.clear();
        if( value == null  || value.isEmpty()) return;

        try
        {
            // parse value...
            IGenericTlvParser parser = new PrototypeGenericTlvParser(new ByteTag());
            GenericTlv[] tlvs = parser.createTlvs(value);
            // Exactly one outer TLV is required; none or several throw. Its tag becomes the
            // protocol type tag and must be one byte long.
            if(tlvs.length != 1) throw new IllegalArgumentException("Illegal Contactless Protocol Parameters Profile field");
            this.setProtocolTag(tlvs[0].getTag().toBytes());
            
            // The outer value is parsed again with the same one-byte-tag parser and must hold
            // exactly one TLV. That TLV supplies the identifier tag and value.
            tlvs = parser.createTlvs(tlvs[0].getValue());
            if(tlvs.length != 1) throw new IllegalArgumentException("Illegal Contactless Protocol Profile Identifier field");
            this.setProtocolIdTag(tlvs[0].getTag().toBytes());
            this.setProtocolIdValue(tlvs[0].getValue().toBytes());
        }
        catch(IllegalArgumentException e){throw e;}
        catch(Exception e){ throw new IllegalArgumentException("Illegal Contactless Protocol Parameters Profile field");}
    }

    /**
     * Removes any assigned value
     */
    public void clear()
    {
        this.protocolTag = new Bytes();
        this.protocolIdTag = new Bytes();
        this.protocolIdValue = new Bytes();
    }

    /**
     * Returns true if all attributes are unassigned.
     * @return true if all attributes are unassigned.
     */
    public boolean isEmpty()
    {
        return (this.protocolTag.isEmpty() &&
                this.protocolIdTag.isEmpty() && 
                this.protocolIdValue.isEmpty());
    }

    /**
     * Returns the valid GP TLV serialized value if this object.
     * @return this object as valid GP TLV serialized Bytes object.
     */
    public Bytes toBytes()
    {
        Bytes tlvBytes = new Bytes();
        try
        {
            // All three fields must be set, otherwise the result is empty Bytes. A partially set
            // profile therefore disappears from the A2 value.
            if(!this.protocolTag.isEmpty()&&
               !this.protocolIdTag.isEmpty()&&
               !this.protocolIdValue.isEmpty())
            {
                // The inner TLV is built first because its serialized form is the outer TLV's
                // value.
                GenericTlv protocolIdentifier = new GenericTlv(new ByteTag(this.protocolIdTag),this.protocolIdValue.toBytes());
                GenericTlv profileType = new GenericTlv(new BytesTag(this.protocolTag),protocolIdentifier.toBytes());
                tlvBytes.append( profileType.toBytes() );
            }
        }
        catch(IllegalArgumentException e){throw e;}
        catch(Exception e){ throw new IllegalArgumentException("Illegal Contactless Protocol Parameters Profile field");}
        return tlvBytes;
    }

    /**
     * Returns ths object as formatted text String
     * @return ths object as formatted text String
     */
    public String toString()
    {
        final StringBuffer sb = new StringBuffer();
        // Each field is printed only when set, so an empty profile prints as an empty string.
        if(!this.protocolTag.isEmpty())
        {
            sb.append("Profile Value for Protocol Type Tag: ").append(this.protocolTag.toString()).append("\r\n");
        }
        if(!this.protocolIdTag.isEmpty())
        {
            sb.append("Protocol Profile Identifier Tag: ").append(this.protocolIdTag.toString()).append("\r\n");
        }
        if(!this.protocolIdValue.isEmpty())
        {
            sb.append("Protocol Profile Identifier Value: ").append(this.protocolIdValue.toString()).append("\r\n");
        }
        return sb.toString();
    }
}

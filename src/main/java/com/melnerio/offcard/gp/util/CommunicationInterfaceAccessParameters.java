package com.melnerio.offcard.gp.util;

import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.IBytesSerializable;
import com.melnerio.offcard.util.tlv.ByteLengthCodec;
import com.melnerio.offcard.util.tlv.ByteTag;
import com.melnerio.offcard.util.tlv.GenericTlv;
import com.melnerio.offcard.util.tlv.ITag;
import com.melnerio.offcard.util.tlv.PrototypeGenericTlvParser;

/**
 * Contactless Communication Interface Access Parameters
 */
public class CommunicationInterfaceAccessParameters implements IBytesSerializable
{
    /**
     * These one-byte values are meant for the three setters below, which accept exactly one byte.
     */
    public interface CommunicationInterface
    {
        /**
         * Communication Interface Selection for Contact Interface
         */
        public static final Bytes CONTACT_BASED = new Bytes("80");

        /**
         * Communication Interface Selection for Proximity Interface
         */
        public static final Bytes PROXIMITY_BASED = new Bytes("40");
    }

    /**
     * All three tags use a one-byte length field. Tags lists the only tags the parser in assign is
     * built with, and assign maps each of them to one field.
     */
    private static final ITag RestrictionTag = (new ByteTag(0x80)).setLengthCodec(ByteLengthCodec.getInstance());
    private static final ITag DefaultTag = (new ByteTag(0x81)).setLengthCodec(ByteLengthCodec.getInstance());
    private static final ITag PerInstanceTag = (new ByteTag(0x82)).setLengthCodec(ByteLengthCodec.getInstance());
    private static final ITag Tags[] =
    {
        RestrictionTag, DefaultTag, PerInstanceTag
    };

    /**
     * This flag decides which fields toBytes writes. It starts false, so only tag 82 is written
     * until the flag is set here or assign meets tag 80 or 81.
     */
    private boolean requestedBySD = false;
    private Bytes restrictionValue;
    private Bytes defaultValue;
    private Bytes instanceValue;

    /**
     * Parameterless constructor.
     */
    public CommunicationInterfaceAccessParameters()
    {
        super();
    }

    /**
     * Constucts the oject from bytes serialised data.
     * @param bytesToDeserialize bytes to create object from.
     */
    public CommunicationInterfaceAccessParameters(Bytes bytesToDeserialize)
    {
        this.assign(bytesToDeserialize);
    }

    /**
     * Returns true if object is assigned to target SD in case of loading object or
     * if it is going to be loaded to target SD in case of install object.
     * @return true if ot is going to be loaded to target SD.
     */
    public boolean isRequestedBySD()
    {
        return requestedBySD;
    }

    /**
     * Returns the value of communication interface access restriction field.
     * @return communication interface access restriction value.
     */
    public Bytes getRestrictionValue()
    {
        return this.restrictionValue;
    }

    /**
     * Returns the value of communication interface default field.
     * @return communication interface default value.
     */
    public Bytes getDefaultValue()
    {
        return this.defaultValue;
    }

    /**
     * Returns the value of communication interface per instance field.
     * @return communication interface per instance value.
     */
    public Bytes getInstanceValue()
    {
        return this.instanceValue;
    }

    /**
     * Set if assigned object is forseen to target SD in case of Loading or
     * if it is going to be assigned to target SD in case of install object.
     * @param targetSD set true in case object is forseen to target SD.
     */
    public void setRequestedBySD(boolean targetSD)
    {
        this.requestedBySD = targetSD;
    }

    /**
     * Sets value for communication interface restriction field. Length of input paramater has
     * to be 1 byte. e.g. new Bytes("80")
     * Please see referenced CommunicationInterface interface for more details.
     * @param value value to set.
     */
    public void setRestrictionValue(Bytes value)
    {
        // Null or empty input unsets the field instead of throwing. Any length other than 1
        // throws. A new Bytes built from the argument is stored, not the argument itself.
        if(value == null || value.isEmpty())
        {
            this.restrictionValue = null;
        }
        else if(value.getLength()==1)
        {
            this.restrictionValue = new Bytes(value);
        }
        else
        {
            throw new IllegalArgumentException("illegal restriction value length.");
        }
    }

    /**
     * Sets value for communication interface default field. Length of input paramater has
     * to be 1 byte. e.g. new Bytes("80")
     * Please see referenced CommunicationInterface interface for more details.
     * @param value value to set.
     */
    public void setDefaultValue(Bytes value)
    {
        if(value == null || value.isEmpty())
        {
            this.defaultValue = null;
        }
        else if(value.getLength()==1)
        {
            this.defaultValue = new Bytes(value);
        }
        else
        {
            throw new IllegalArgumentException("illegal default value length.");
        }
    }

    /**
     * Sets value for communication interface per instance field. Length of input paramater has
     * to be 1 byte. e.g. new Bytes("80")
     * Please see referenced CommunicationInterface interface for more details.
     * @param value value to set.
     */
    public void setInstanceValue(Bytes value)
    {
        if(value == null || value.isEmpty())
        {
            this.instanceValue = null;
        }
        else if(value.getLength()==1)
        {
            this.instanceValue = new Bytes(value);
        }
        else
        {
            throw new IllegalArgumentException("illegal instance value length.");
        }
    }

    /**
     * Constructs object instance from the input value.
     * The value must by valid Communication Interface Access Parameters.
     * @param value to construct from.
     */
    public void assign(Bytes value)
    {
        // Clearing first means a null or empty input leaves all three values unset rather than
        // keeping earlier ones.
        this.clear();
        if( value == null || value.isEmpty() ) return;

        // Parser failures other than IllegalArgumentException are rethrown as
        // IllegalArgumentException, so callers only ever see that type.
        try
        {
            // parse value of communication interface access parameters...
            PrototypeGenericTlvParser parser = new PrototypeGenericTlvParser(Tags);
            GenericTlv[] tlvs = parser.createTlvs(value);
            for(int i=0; i < tlvs.length; i++)
            {
                GenericTlv tlv = tlvs[i];
                ITag tag = tlv.getTag();

                // Tags 80 and 81 mark the object as requested by an SD, while tag 82 alone leaves
                // the flag as it was. A repeated tag overwrites the earlier value. Parsed values
                // get no one-byte length check, unlike the setters.
                if(RestrictionTag.equals(tag))
                {
                    this.restrictionValue = tlv.getValue();
                    // set flag if assigned object is forseen to target SD in case of Loading or if
                    // it is going to be assigned to target SD in case of install object.
                    this.requestedBySD = true;
                }
                else if(DefaultTag.equals(tag))
                {
                    this.defaultValue = tlv.getValue();
                    // set flag if assigned object is forseen to target SD in case of Loading or if
                    // it is going to be assigned to target SD in case of install object.
                    this.requestedBySD = true;
                }
                else if(PerInstanceTag.equals(tag))
                {
                    this.instanceValue = tlv.getValue();
                }
                else throw new IllegalArgumentException("illegal communication interface access parameters field");
            }
        }
        catch(IllegalArgumentException e){throw e;}
        catch(Exception e){ throw new IllegalArgumentException("illegal communication interface access parameters field");}
    }

    /**
     * Removes any assignment (restriction, instance and default).
     */
    public void clear()
    {
        this.restrictionValue = null;
        this.defaultValue = null;
        this.instanceValue = null;
    }

    /**
     * Returns true if object does not contains any assignment.
     * @return true if object does not contains any assignment.
     */
    public boolean isEmpty()
    {
        // Only the three values count here; requestedBySD is ignored.
        return (this.restrictionValue == null &&
                this.defaultValue == null &&
                this.instanceValue == null);
    }

    /**
     * Returns the valid GP TLV serialized value if this object.
     * @return this object as valid GP TLV serialized Bytes object.
     */
    public Bytes toBytes()
    {
        final Bytes tlvBytes = new Bytes();
        // With the flag set, fields are written in the fixed order 80, 81, 82, each only if
        // present. Without it, only 82 is written and restriction/default are dropped even if set.
        // Example: restriction 80, instance 40, flag false gives just 82 01 40.
        if(this.requestedBySD)
        {
            if(this.restrictionValue != null)
                tlvBytes.append((new GenericTlv(RestrictionTag,this.restrictionValue)).toBytes());
            if(this.defaultValue != null)
                tlvBytes.append((new GenericTlv(DefaultTag,this.defaultValue)).toBytes());
            if(this.instanceValue != null)
                tlvBytes.append((new GenericTlv(PerInstanceTag,this.instanceValue)).toBytes());
        }
        else
        {
            if(this.instanceValue != null)
            {
                tlvBytes.append((new GenericTlv(PerInstanceTag,this.instanceValue)).toBytes());
            }
        }
        return tlvBytes;
    }

    /**
     * Returns ths object as formatted text String
     * @return ths object as formatted text String
     */
    public String toString()
    {
        final StringBuffer sb = new StringBuffer();
        // An empty object prints as an empty string. Unlike toBytes, every set value is listed
        // whatever the flag; the flag only picks the heading.
        if(!this.isEmpty())
        {
            if(this.requestedBySD)
            {
                sb.append("Target SD: ").append("\r\n");
            }
            else
            {
                sb.append("Target non SD Application: ").append("\r\n");
            }
            if(this.restrictionValue != null)
            {
                sb.append("Communication Interface Access Restriction (80): ").append(this.restrictionValue.toString())
                  .append("\r\n");
            }
            if(this.defaultValue != null)
            {
                sb.append("Communication Interface Access Default (81): ").append(this.defaultValue.toString())
                  .append("\r\n");
            }
            if(this.instanceValue != null)
            {
                sb.append("Communication Interface Access per Instance (82): ").append(this.instanceValue.toString())
                  .append("\r\n");
            }
        }
        return sb.toString();
    }
}

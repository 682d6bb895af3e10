/*
 * Converts contactless protocol parameters between their TLV byte form and a set of typed
 * sub-objects. assign clears every field, splits the input into top-level TLVs with tags 80, 81,
 * A2, 83, 84, A5, 86 and 87, and passes each value to the constructor of the matching type. The A2
 * value is split further into profiles, which are kept in a list. toBytes reverses this, writing
 * the tags in that fixed order and skipping parts that are null or report themselves empty.
 * Because clear sets fields to null, getters may return null after assign, while a
 * default-constructed object holds empty sub-objects instead.
 */
package com.melnerio.offcard.gp.util;

import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.IBytesSerializable;
import com.melnerio.offcard.util.Util;
import com.melnerio.offcard.util.tlv.ByteLengthCodec;
import com.melnerio.offcard.util.tlv.ByteTag;
import com.melnerio.offcard.util.tlv.GenericTlv;
import com.melnerio.offcard.util.tlv.IGenericTlvParser;
import com.melnerio.offcard.util.tlv.ITag;
import com.melnerio.offcard.util.tlv.PrototypeGenericTlvParser;

import java.util.ArrayList;

public class ContactlessProtocolParameters implements IBytesSerializable
{
    /**
     * Each tag is a single-byte ByteTag that uses ByteLengthCodec for its length field. A2 and A5
     * carry nested TLVs, which GetProfilesFromValue and CommunicationInterfaceAccessParameters
     * parse in turn.
     */
    private static final ITag tag80 = (new ByteTag(0x80)).setLengthCodec(ByteLengthCodec.getInstance());
    private static final ITag tag81 = (new ByteTag(0x81)).setLengthCodec(ByteLengthCodec.getInstance());
    private static final ITag tagA2 = (new ByteTag(0xA2)).setLengthCodec(ByteLengthCodec.getInstance());
    private static final ITag tag83 = (new ByteTag(0x83)).setLengthCodec(ByteLengthCodec.getInstance());
    private static final ITag tag84 = (new ByteTag(0x84)).setLengthCodec(ByteLengthCodec.getInstance());
    private static final ITag tagA5 = (new ByteTag(0xA5)).setLengthCodec(ByteLengthCodec.getInstance());
    private static final ITag tag86 = (new ByteTag(0x86)).setLengthCodec(ByteLengthCodec.getInstance());
    private static final ITag tag87 = (new ByteTag(0x87)).setLengthCodec(ByteLengthCodec.getInstance());

    /**
     * These prototypes tell the parser which top-level tags to expect. Their order here does not
     * affect output, because toBytes writes the tags in its own sequence.
     */
    private static final ITag Tags[] =
    {
        tag80, tag81, tagA2, tag83, tag84, tagA5, tag86, tag87
    };

    /**
     * The field initializers give most parts a non-null empty object.
     * initialContactlessActivationState starts as null, and clear later nulls every field except
     * the profile list.
     */
    private AssignedProtocols assignedProtocols = new AssignedProtocols();
    private InitialContactlessActivationState initialContactlessActivationState;
    /**
     * The raw ArrayList holds ContactlessProtocolParametersProfile elements. It is never
     * reassigned, so it is never null; clear and the setter only empty it.
     */
    private ArrayList contactlessProtocolParametersProfile = new ArrayList();
    private RecognitionAlgorithm recognitionAlgorithm = new RecognitionAlgorithm();
    private ContinuousProcessing continuousProcessing = new ContinuousProcessing();
    private CommunicationInterfaceAccessParameters communicationInterfaceAccessParameters = new CommunicationInterfaceAccessParameters();
    private ProtocolDataTypeA protocolDataTypeA = new ProtocolDataTypeA();
    private ProtocolDataTypeB protocolDataTypeB = new ProtocolDataTypeB();

    /**
     * Parameterless constructor.
     */
    public ContactlessProtocolParameters()
    {
        super();
    }

    /**
     * Builds contactless protocol parameters from byte array.
     * @param serializedAsBytes valid serialized contactless protocol parameters bytes.
     */
    public ContactlessProtocolParameters(Bytes serializedAsBytes)
    {
        // assign calls clear first, so this replaces the empty defaults from the field
        // initializers with null. Any part missing from the input is therefore null rather than an
        // empty object.
        this();
        this.assign(serializedAsBytes);
    }

    /**
     * Returns the assigned protocols
     * @return the assigned protocols
     */
    public AssignedProtocols getAssignedProtocols()
    {
        return this.assignedProtocols;
    }

    /**
     * Returns the Initial Contactless Activation State
     * @return the Initial Contactless Activation State
     */
    public InitialContactlessActivationState getInitialContactlessActivationState()
    {
        return this.initialContactlessActivationState;
    }

    /**
     * Returns the assigned Contactless Protocol Parameters Profile(s).
     * @return an array of Contactless Protocol Parameters Profile or empty array.
     */
    public ContactlessProtocolParametersProfile[] getContactlessProtocolParametersProfile()
    {
        // Copies the list into a new typed array of matching size. With no profiles the result is
        // a zero-length array, not null.
        return (ContactlessProtocolParametersProfile[])
            this.contactlessProtocolParametersProfile.toArray
                (new ContactlessProtocolParametersProfile[this.contactlessProtocolParametersProfile.size()]);
    }

    /**
     * Returns the assigned Continuous Processing
     * @return the assigned Continuous Processing
     */
    public ContinuousProcessing getContinuousProcessing()
    {
        return this.continuousProcessing;
    }

    /**
     * Returns Assigned Communication Interface Access Parameters
     * @return the Assigned Communication Interface Access Parameters
     */
    public CommunicationInterfaceAccessParameters getCommunicationInterfaceAccessParameters()
    {
        return this.communicationInterfaceAccessParameters;
    }

    /**
     * Returns Assigned Multiple Protocol Recognition Algorithm
     * @return Assigned Multiple Protocol Recognition Algorithm
     */
    public RecognitionAlgorithm getRecognitionAlgorithm()
    {
        return this.recognitionAlgorithm;
    }

    public ProtocolDataTypeA getProtocolDataTypeA()
    {
        return this.protocolDataTypeA;
    }

    /**
     * @return Returns the protocolDataTypeB.
     */
    public ProtocolDataTypeB getProtocolDataTypeB()
    {
        return this.protocolDataTypeB;
    }

    /**
     * Sets the assigned protocols
     * @param protocols the assigned protocols
     */
    public void setAssignedProtocols(AssignedProtocols protocols)
    {
        this.assignedProtocols = protocols;
    }

    /**
     * Sets the Initial Contactless Activation State
     * @param activationState the Initial Contactless Activation State
     */
    public void setInitialContactlessActivationState(InitialContactlessActivationState activationState)
    {
        this.initialContactlessActivationState = activationState;
    }

    /**
     * Sets assigned Contactless Protocol Parameters Profile(s).
     * @param profiles an array of profiles to set
     */
    public void setContactlessProtocolParametersProfile(ContactlessProtocolParametersProfile[] profiles)
    {
        // The list is emptied before the new profiles are added, so this replaces the previous set
        // rather than adding to it.
        this.contactlessProtocolParametersProfile.clear();
        Util.append(this.contactlessProtocolParametersProfile, profiles);
    }

    /**
     * Sets Continuous Processing
     * @param continuousProcessing the Continuous Processing
     */
    public void setContinuousProcessing(ContinuousProcessing continuousProcessing)
    {
        this.continuousProcessing = continuousProcessing;
    }

    /**
     * @param communicationInterfaceAccessParameters The communicationInterfaceAccessParameters to set.
     */
    public void setCommunicationInterfaceAccessParameters(CommunicationInterfaceAccessParameters communicationInterfaceAccessParameters)
    {
        this.communicationInterfaceAccessParameters = communicationInterfaceAccessParameters;
    }

    /**
     * @param recognitionAlgorithm The recognitionAlgorithm to set.
     */
    public void setRecognitionAlgorithm(RecognitionAlgorithm recognitionAlgorithm)
    {
        this.recognitionAlgorithm = recognitionAlgorithm;
    }

    /**
     * @param protocolDataTypeA The protocolDataTypeA to set.
     */
    public void setProtocolDataTypeA(ProtocolDataTypeA protocolDataTypeA)
    {
        this.protocolDataTypeA = protocolDataTypeA;
    }

    /**
     * @param protocolDataTypeB The protocolDataTypeB to set.
     */
    public void setProtocolDataTypeB(ProtocolDataTypeB protocolDataTypeB)
    {
        this.protocolDataTypeB = protocolDataTypeB;
    }

    /**
     * Constructs object instance from the input value.
     * The value must by a valid Contactless Protocol Parameters.
     * @param value to construct from.
     */
    public void assign(Bytes value)
    {
        // Clearing first means null or empty input leaves every part null and the list empty. If
        // parsing throws partway, fields assigned from earlier TLVs keep their new values.
        this.clear();
        if( value == null || value.isEmpty() ) return;

        try
        {
            // parse value of contactless protocol parameters...
            PrototypeGenericTlvParser parser = new PrototypeGenericTlvParser(Tags);
            GenericTlv[] tlvs = parser.createTlvs(value);
            for(int i=0; i < tlvs.length; i++)
            {
                GenericTlv tlv = tlvs[i];
                ITag tag = tlv.getTag();
                // Input order does not matter, and a repeated tag overwrites the earlier one; for
                // A2 the setter clears the list first. For example, an A5 TLV whose value holds an
                // 80 TLV yields CommunicationInterfaceAccessParameters with a restriction value
                // and requestedBySD set to true. An unmatched tag throws.
                if(tag80.equals(tag)) this.assignedProtocols = new AssignedProtocols(tlv.getValue()); else
                if(tag81.equals(tag)) this.initialContactlessActivationState = new InitialContactlessActivationState(tlv.getValue()); else
                if(tagA2.equals(tag)) this.setContactlessProtocolParametersProfile(GetProfilesFromValue(tlv.getValue())); else
                if(tag83.equals(tag)) this.recognitionAlgorithm = new RecognitionAlgorithm(tlv.getValue()); else
                if(tag84.equals(tag)) this.continuousProcessing = new ContinuousProcessing(tlv.getValue()); else
                if(tagA5.equals(tag)) this.communicationInterfaceAccessParameters = new CommunicationInterfaceAccessParameters(tlv.getValue()); else
                if(tag86.equals(tag)) this.protocolDataTypeA = new ProtocolDataTypeA(tlv.getValue()); else
                if(tag87.equals(tag)) this.protocolDataTypeB = new ProtocolDataTypeB(tlv.getValue()); else
                throw new IllegalArgumentException("illegal install parameters field");
            }
        }
        catch(IllegalArgumentException e){throw e;}
        catch(Exception e){ throw new IllegalArgumentException("illegal install parameter field");}
    }

    /**
     * Removes any assignment.
     */
    public void clear()
    {
        // After this call isEmpty returns true, and toBytes yields empty bytes because each part
        // is skipped when null.
        this.assignedProtocols = null;
        this.initialContactlessActivationState = null;
        this.contactlessProtocolParametersProfile.clear();
        this.recognitionAlgorithm = null;
        this.continuousProcessing = null;
        this.communicationInterfaceAccessParameters = null;
        this.protocolDataTypeA = null;
        this.protocolDataTypeB = null;
    }

    /**
     * Returns true if object does not contains any assignment.
     * @return true if object does not contains any assignment.
     */
    public boolean isEmpty()
    {
        // This is only true after clear or an assign of empty input. A default-constructed object
        // returns false, because its initializer objects are non-null even when they hold nothing.
        return (this.assignedProtocols == null &&
                this.initialContactlessActivationState == null &&
                this.contactlessProtocolParametersProfile.isEmpty() &&
                this.recognitionAlgorithm == null &&
                this.continuousProcessing == null &&
                this.communicationInterfaceAccessParameters == null &&
                this.protocolDataTypeA == null &&
                this.protocolDataTypeB == null);
    }

    /*
     * (non-Javadoc)
     * @see com.melnerio.offcard.util.IBytesSerializable#toBytes()
     */
    public Bytes toBytes()
    {
        // The output is the concatenation of the present parts in the order 80, 81, A2, 83, 84,
        // A5, 86, 87. If no part qualifies, an empty Bytes object is returned.
        final Bytes tlvBytes = new Bytes();

        if((this.assignedProtocols != null)&&(!this.assignedProtocols.isEmpty()))
        {
            tlvBytes.append((new GenericTlv(tag80,this.assignedProtocols.toBytes())).toBytes());
        }
        // Unlike the other parts, this one is checked only for null and not for emptiness.
        if(this.initialContactlessActivationState != null)
        {
            tlvBytes.append((new GenericTlv(tag81,this.initialContactlessActivationState.toBytes())).toBytes());
        }
        if((this.contactlessProtocolParametersProfile != null)&&
           (!this.contactlessProtocolParametersProfile.isEmpty()))
        {
            // Each profile is serialized as its own TLV, the TLVs are concatenated, and the result
            // is wrapped as the value of one A2 TLV.
            tlvBytes.append((new GenericTlv(tagA2,GetProfileTlvsFromValue(this.getContactlessProtocolParametersProfile()))).toBytes());
        }
        if((this.recognitionAlgorithm != null)&&(!this.recognitionAlgorithm.isEmpty()))
        {
            tlvBytes.append((new GenericTlv(tag83,this.recognitionAlgorithm.toBytes())).toBytes());
        }
        if((this.continuousProcessing != null)&&(!this.continuousProcessing.isEmpty()))
        {
            tlvBytes.append((new GenericTlv(tag84,this.continuousProcessing.toBytes())).toBytes());
        }
        // The inner bytes come from CommunicationInterfaceAccessParameters.toBytes. That method
        // writes the 80 and 81 fields only when requestedBySD is set; otherwise it writes just the
        // per-instance 82 field.
        if((this.communicationInterfaceAccessParameters != null)&&(!this.communicationInterfaceAccessParameters.isEmpty()))
        {
            tlvBytes.append((new GenericTlv(tagA5,this.communicationInterfaceAccessParameters.toBytes())).toBytes());
        }
        if((this.protocolDataTypeA != null)&&(!this.protocolDataTypeA.isEmpty()))
        {
            tlvBytes.append((new GenericTlv(tag86,this.protocolDataTypeA.toBytes())).toBytes());
        }
        if((this.protocolDataTypeB != null)&&(!this.protocolDataTypeB.isEmpty()))
        {
            tlvBytes.append((new GenericTlv(tag87,this.protocolDataTypeB.toBytes())).toBytes());
        }
        return tlvBytes;
    }

    /**
     * The sub-object texts are concatenated in the same order that toBytes uses. The profile list
     * is printed with ArrayList.toString, so it appears bracketed and comma-separated, and as "[]"
     * when empty.
     */
    public String toString()
    {
        final StringBuffer sb = new StringBuffer();
        if(this.assignedProtocols != null)
        {
            sb.append(this.assignedProtocols.toString());
        }
        if(this.initialContactlessActivationState != null)
        {
            sb.append(this.initialContactlessActivationState.toString());
        }
        if(this.contactlessProtocolParametersProfile != null)
        {
            sb.append(this.contactlessProtocolParametersProfile.toString());
        }
        if(this.recognitionAlgorithm != null)
        {
            sb.append(this.recognitionAlgorithm.toString());
        }
        if(this.continuousProcessing != null)
        {
            sb.append(this.continuousProcessing.toString());
        }
        if(this.communicationInterfaceAccessParameters != null)
        {
            sb.append(this.communicationInterfaceAccessParameters.toString());
        }
        if(this.protocolDataTypeA != null)
        {
            sb.append(this.protocolDataTypeA.toString());
        }
        if(this.protocolDataTypeB != null)
        {
            sb.append(this.protocolDataTypeB.toString());
        }
        return sb.toString();
    }

    /**
     * Create profiles from A2 TLV value.
     * @param A2value value of A2 TLV.
     * @return Array of Profiles.
     */
    public static ContactlessProtocolParametersProfile[] GetProfilesFromValue(Bytes A2value)
    {
        // A ByteTag built without arguments serves as a generic prototype, so the parser accepts
        // whatever single-byte tags appear inside A2. Each child TLV is re-serialized whole, with
        // its tag, length and value, because the profile constructor expects exactly one complete
        // TLV. For example, an A2 value holding two profile TLVs yields an array of length 2.
        IGenericTlvParser childParser = new PrototypeGenericTlvParser(new ByteTag());
        GenericTlv[] tlvs = childParser.createTlvs(A2value);
        ContactlessProtocolParametersProfile[] result = new ContactlessProtocolParametersProfile[tlvs.length];
        for(int i=0;i<tlvs.length;i++)
        {
            result[i] = new ContactlessProtocolParametersProfile((tlvs[i]).toBytes());
        }
        return result;
    }

    /**
     * Converts profiles to TLV array and returns it serialised.
     * @param profiles Profiles to convert.
     * @return Tlv array serialised.
     */
    public static Bytes GetProfileTlvsFromValue(ContactlessProtocolParametersProfile[] profiles)
    {
        // A profile whose tag, identifier tag or identifier value is empty serializes to no bytes
        // and so adds nothing here. A null array or a null element throws NullPointerException.
        Bytes result = new Bytes();
        for(int i = 0; i < profiles.length; i++)
        {
            result.append(profiles[i].toBytes());
        }
        return result;
    }
}

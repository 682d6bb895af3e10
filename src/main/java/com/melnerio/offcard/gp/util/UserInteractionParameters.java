/*
 * Holds one block of parameters as typed fields and converts it to and from a flat run of TLVs
 * with one-byte lengths. assign splits the input on ten top-level tags and routes each TLV to a
 * setter: 7F20 becomes a DisplayControlTemplate, A0 carries one 4F-wrapped head AID, A1 to A5
 * carry lists of 4F-wrapped AIDs, and A6, 87 and 88 stay as Bytes. toBytes walks the fields in a
 * fixed order and emits a TLV only for each non-empty field. When assign meets an unknown tag or a
 * parse failure it throws IllegalArgumentException, which RegistryUpdateParametersField catches to
 * keep the raw bytes instead.
 */
package com.melnerio.offcard.gp.util;

import com.melnerio.offcard.util.Aid;
import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.IBytesSerializable;
import com.melnerio.offcard.util.Util;
import com.melnerio.offcard.util.tlv.ByteLengthCodec;
import com.melnerio.offcard.util.tlv.ByteTag;
import com.melnerio.offcard.util.tlv.BytesTag;
import com.melnerio.offcard.util.tlv.GenericTlv;
import com.melnerio.offcard.util.tlv.ITag;
import com.melnerio.offcard.util.tlv.PrototypeGenericTlvParser;

import java.util.ArrayList;

public class UserInteractionParameters implements IBytesSerializable
{

    /**
     * The tags are static and shared by every instance, and all are fixed to the one-byte length
     * codec; the two-byte 7F 20 tag is built with BytesTag rather than ByteTag.
     */
    private static final ITag DctTag = new BytesTag(new Bytes("7F 20")).setLengthCodec(ByteLengthCodec.getInstance());;
    private static final ITag HeadApplTag = new ByteTag(0xA0).setLengthCodec(ByteLengthCodec.getInstance());;
    private static final ITag AddGalTag = new ByteTag(0xA1).setLengthCodec(ByteLengthCodec.getInstance());;
    private static final ITag RemGalTag = new ByteTag(0xA2).setLengthCodec(ByteLengthCodec.getInstance());;
    private static final ITag AddCrelTag = new ByteTag(0xA3).setLengthCodec(ByteLengthCodec.getInstance());;
    private static final ITag RemCrelTag = new ByteTag(0xA4).setLengthCodec(ByteLengthCodec.getInstance());;
    private static final ITag ResApplTag = new ByteTag(0xA5).setLengthCodec(ByteLengthCodec.getInstance());;
    private static final ITag ApplDiscDTag = new ByteTag(0xA6).setLengthCodec(ByteLengthCodec.getInstance());;
    private static final ITag ApplFamTag = new ByteTag(0x87).setLengthCodec(ByteLengthCodec.getInstance());;
    private static final ITag DisplayTag = new ByteTag(0x88).setLengthCodec(ByteLengthCodec.getInstance());;
    /**
     * The 4F tag is left out of Tags because it only appears nested inside A0 to A5, where it is
     * parsed by separate parsers.
     */
    private static final ITag aidTag = new ByteTag(0x4F).setLengthCodec(ByteLengthCodec.getInstance());;
    private static final ITag Tags[] = {
    	DctTag, HeadApplTag, AddGalTag, RemGalTag, AddCrelTag, RemCrelTag, ResApplTag, ApplDiscDTag, ApplFamTag, DisplayTag };

    /**
     * Every field starts as an empty object rather than null, which lets clear, isEmpty, toBytes
     * and toString call methods on them directly; emptiness, not null, marks an absent element.
     */
    private DisplayControlTemplate displayControlTemplate;
    private Aid headApplication;
    /**
     * The five AID lists are untyped ArrayLists of Aid; the setters fill them from arrays and the
     * getters return new arrays, so a caller's array is never the list itself.
     */
    private ArrayList aidsAddToGroupList;
    private ArrayList aidsRemoveFromGroupList;
    private ArrayList aidsAddToCrelList;
    private ArrayList aidsRemoveFromCrelList;
    private ArrayList policyRestrictedApplications;
    private Bytes applicationDiscretionaryData;
    private Bytes applicationFamily;
    private Bytes displayRequiredIndicator;
    
    public interface DisplayRequiredIndicators
    {
        public static final Bytes REQUIRED = new Bytes("00");
        public static final Bytes NOT_REQUIRED = new Bytes("01");
    }

    public UserInteractionParameters()
    {
    	displayControlTemplate = new DisplayControlTemplate();
    	headApplication = new Aid();
        aidsAddToGroupList = new ArrayList();
        aidsRemoveFromGroupList = new ArrayList();
        aidsAddToCrelList = new ArrayList();
        aidsRemoveFromCrelList = new ArrayList();
        policyRestrictedApplications = new ArrayList();
        applicationDiscretionaryData = new Bytes();
        applicationFamily = new Bytes();
        displayRequiredIndicator = new Bytes();        
    }

    public UserInteractionParameters(Bytes value)
    {
        // this() must run before assign, because assign starts with clear, which calls methods on
        // every field.
        this();
        assign(value);
    }

    // setter and getter

	public DisplayControlTemplate getDisplayControlTemplate() {
		return displayControlTemplate;
	}

	public Aid getHeadApplication() {
		return headApplication;
	}

	public Aid[] getAidsAddToGroupList() {
		// toArray into a presized array gives a fresh Aid array on each call, so changing the
		// returned array leaves the list untouched.
		return (Aid[])aidsAddToGroupList.toArray(new Aid[aidsAddToGroupList.size()]);
	}

	public Aid[] getAidsRemoveFromGroupList() {
        return (Aid[])aidsRemoveFromGroupList.toArray(new Aid[aidsRemoveFromGroupList.size()]);
	}

	public Aid[] getAidsAddToCrelList() {
        return (Aid[])aidsAddToCrelList.toArray(new Aid[aidsAddToCrelList.size()]);
	}

	public Aid[] getAidsRemoveFromCrelList() {
        return (Aid[])aidsRemoveFromCrelList.toArray(new Aid[aidsRemoveFromCrelList.size()]);
	}

	public Aid[] getPolicyRestrictedApplications() {
        return (Aid[])policyRestrictedApplications.toArray(new Aid[policyRestrictedApplications.size()]);
	}

	public Bytes getApplicationDiscretionaryData() {
		return applicationDiscretionaryData;
	}

	public Bytes getApplicationFamily() {
		return applicationFamily;
	}

	public Bytes getDisplayRequiredIndicator() {
		return displayRequiredIndicator;
	}

	public void setDisplayControlTemplate(DisplayControlTemplate displayControlTemplate) {
		// The reference itself is stored, so later changes to the given template show up here, and
		// clear will empty that same object.
		this.displayControlTemplate = displayControlTemplate;
	}

	public void setHeadApplication(Aid headApplication) {
		this.headApplication = headApplication;
	}

	public void setAidsAddToGroupList(Aid[] aidsAddToGroupList) {
        // The list is cleared before Util.append adds the given AIDs, so each call replaces the
        // previous contents rather than adding to them.
        this.aidsAddToGroupList.clear();
        Util.append(this.aidsAddToGroupList, aidsAddToGroupList);
    }

	public void setAidsRemoveFromGroupList(Aid[] aidsRemoveFromGroupList) {
        this.aidsRemoveFromGroupList.clear();
        Util.append(this.aidsRemoveFromGroupList, aidsRemoveFromGroupList);
	}

	public void setAidsAddToCrelList(Aid[] aidsAddToCrelList) {
        this.aidsAddToCrelList.clear();
        Util.append(this.aidsAddToCrelList, aidsAddToCrelList);
	}

	public void setAidsRemoveFromCrelList(Aid[] aidsRemoveFromCrelList) {
        this.aidsRemoveFromCrelList.clear();
        Util.append(this.aidsRemoveFromCrelList, aidsRemoveFromCrelList);
	}

	public void setPolicyRestrictedApplications(Aid[] policyRestrictedApplications) {
        this.policyRestrictedApplications.clear();
        Util.append(this.policyRestrictedApplications, policyRestrictedApplications);
	}

	public void setApplicationDiscretionaryData(Bytes applicationDiscretionaryData) {
		this.applicationDiscretionaryData = applicationDiscretionaryData;
	}

	public void setApplicationFamily(Bytes applicationFamily) {
		this.applicationFamily = applicationFamily;
	}

	public void setDisplayRequiredIndicator(Bytes displayRequiredIndicator) {
		this.displayRequiredIndicator = displayRequiredIndicator;
	}

    // implementation

    public void assign(Bytes source)
    {
        // Clearing first means elements absent from the source stay empty instead of keeping
        // values from an earlier assign.
        clear();
        if (source == null || source.isEmpty())
            return;
        try
        {
            // The parser is given the ten top-level tags plus an extra one-byte-length ByteTag; a
            // TLV whose tag is none of the ten reaches the final else branch and rejects the whole
            // block.
            PrototypeGenericTlvParser parser =  new PrototypeGenericTlvParser(Tags, new ByteTag().setLengthCodec(ByteLengthCodec.getInstance()));
            GenericTlv[] childTlvs = parser.createTlvs(source);
            for (int i=0; i < childTlvs.length; i++)
            {
                GenericTlv tlv = childTlvs[i];
                ITag tag = tlv.getTag();
                if (DctTag.equals(tag))
                {
                    // A fresh template is parsed and stored, replacing the object that clear
                    // emptied.
                    DisplayControlTemplate t = new DisplayControlTemplate();
                    t.assign(tlv.getValue());
                	setDisplayControlTemplate(t);
                }
                else if (HeadApplTag.equals(tag))
                {
                	// The A0 value is parsed as 4F TLVs and only the first becomes the head AID;
                	// further ones are ignored, and with none the head application stays the empty
                	// Aid left by clear.
                	PrototypeGenericTlvParser pa =  new PrototypeGenericTlvParser(aidTag);
                	GenericTlv[] childT = pa.createTlvs(tlv.getValue());
                	if(childT.length>0)
                		setHeadApplication(new Aid(childT[0].getValue()));
                }
                else if (AddGalTag.equals(tag))
                {
                	// If the same list tag appears twice, the setter's clear makes the later
                	// occurrence replace the earlier one.
                	setAidsAddToGroupList(GetAidsFromValue(tlv.getValue()));
                }
                else if (RemGalTag.equals(tag))
                {
                	setAidsRemoveFromGroupList(GetAidsFromValue(tlv.getValue()));
                }
                else if (AddCrelTag.equals(tag))
                {
                	setAidsAddToCrelList(GetAidsFromValue(tlv.getValue()));
                }
                else if (RemCrelTag.equals(tag))
                {
                	setAidsRemoveFromCrelList(GetAidsFromValue(tlv.getValue()));
                }
                else if (ResApplTag.equals(tag))
                {
                	setPolicyRestrictedApplications(GetAidsFromValue(tlv.getValue()));
                }
                else if (ApplDiscDTag.equals(tag))
                {
                	setApplicationDiscretionaryData(tlv.getValue());
                }                
                else if (ApplFamTag.equals(tag))
                {
                	setApplicationFamily(tlv.getValue());
                }
                else if (DisplayTag.equals(tag))
                {
                	setDisplayRequiredIndicator(tlv.getValue());
                }
                else
                {
                    throw new IllegalArgumentException("Illegal User Interaction Parameters field");
                }
            }
        }
        catch (IllegalArgumentException _e)
        {
            // IllegalArgumentException, including the one from the else branch, is rethrown
            // unchanged so the general handler below does not replace it; any other exception
            // becomes the same message without its cause.
            throw _e;
        }
        catch (Exception _e)
        {
            throw new IllegalArgumentException("Illegal User Interaction Parameters field");
        }
    }

	/**
	 * The existing objects are emptied rather than replaced, so an Aid, Bytes or template passed
	 * in through a setter or taken from a getter is emptied as well.
	 */
	public void clear() {
		displayControlTemplate.clear();
		headApplication.empty();
        aidsAddToGroupList.clear();
        aidsRemoveFromGroupList.clear();
        aidsAddToCrelList.clear();
        aidsRemoveFromCrelList.clear();
        policyRestrictedApplications.clear();
        applicationDiscretionaryData.empty();
        applicationFamily.empty();
        displayRequiredIndicator.empty();        
	}

    public boolean isEmpty()
    {
        // True only when every element is empty, which is exactly when toBytes returns an empty
        // Bytes.
        return (displayControlTemplate.isEmpty() &&
                headApplication.isEmpty() &&
                aidsAddToGroupList.isEmpty() &&
                aidsRemoveFromGroupList.isEmpty() &&
                aidsAddToCrelList.isEmpty() &&
                aidsRemoveFromCrelList.isEmpty() &&
                policyRestrictedApplications.isEmpty() &&
                applicationDiscretionaryData.isEmpty() &&
                applicationFamily.isEmpty() &&
                displayRequiredIndicator.isEmpty()) ? true : false;
    }    


    // implementation of the IBytesSerializable interface

    public Bytes toBytes()
    {
    	
        // Elements are written in the fixed tag order 7F20, A0, A1 to A6, 87, 88, whatever order
        // assign saw them in, and the result has no outer wrapper.
        Bytes value = new Bytes();
        
        if (!displayControlTemplate.isEmpty())
        {
            GenericTlv tlv = new GenericTlv(DctTag, displayControlTemplate.toBytes());
            value.append(tlv.toBytes());
        }
        
        if (!headApplication.isEmpty())
        {
            // The head AID is nested twice. For a 5-byte AID the 4F TLV is 7 bytes (4F, 05 and the
            // 5 AID bytes), so the output is A0 07 followed by those 7 bytes, 9 bytes in all.
            GenericTlv aidTlv = new GenericTlv(aidTag, headApplication.toBytes());
        	GenericTlv headApplTlv = new GenericTlv(HeadApplTag, aidTlv.toBytes());
            value.append(headApplTlv.toBytes());
        }    
        
        if (!aidsAddToGroupList.isEmpty())
        {
            // The list passes through its getter, which yields an array copy, and
            // GetAidTlvsFromValue turns it into concatenated 4F TLVs that form the A1 value.
            GenericTlv aidsTlv = new GenericTlv(AddGalTag, GetAidTlvsFromValue(getAidsAddToGroupList()));
            value.append(aidsTlv.toBytes());
        }         

        if (!aidsRemoveFromGroupList.isEmpty())
        {
            GenericTlv aidsTlv = new GenericTlv(RemGalTag, GetAidTlvsFromValue(getAidsRemoveFromGroupList()));
            value.append(aidsTlv.toBytes());
        } 
        
        if (!aidsAddToCrelList.isEmpty())
        {
            GenericTlv aidsTlv = new GenericTlv(AddCrelTag, GetAidTlvsFromValue(getAidsAddToCrelList()));
            value.append(aidsTlv.toBytes());
        } 
        
        if (!aidsRemoveFromCrelList.isEmpty())
        {
            GenericTlv aidsTlv = new GenericTlv(RemCrelTag, GetAidTlvsFromValue(getAidsRemoveFromCrelList()));
            value.append(aidsTlv.toBytes());
        } 
        
        if (!policyRestrictedApplications.isEmpty())
        {
            GenericTlv aidsTlv = new GenericTlv(ResApplTag, GetAidTlvsFromValue(getPolicyRestrictedApplications()));
            value.append(aidsTlv.toBytes());
        }         
        
        if (!applicationDiscretionaryData.isEmpty())
        {
            // The A6, 87 and 88 values are written exactly as stored, with no check of their
            // content or length.
            GenericTlv aidsTlv = new GenericTlv(ApplDiscDTag, getApplicationDiscretionaryData());
            value.append(aidsTlv.toBytes());
        }        
        
        if (!applicationFamily.isEmpty())
        {
            GenericTlv aidsTlv = new GenericTlv(ApplFamTag, getApplicationFamily());
            value.append(aidsTlv.toBytes());
        }
        
        if (!displayRequiredIndicator.isEmpty())
        {
            GenericTlv aidsTlv = new GenericTlv(DisplayTag, getDisplayRequiredIndicator());
            value.append(aidsTlv.toBytes());
        }   
	    return value;
    }

    public String toString()
    {
        // The template's own text follows its heading line; the AID lists print through
        // ArrayList.toString, which shows each Aid's toString in square brackets separated by
        // commas.
        StringBuffer result = new StringBuffer();
        
        if (!displayControlTemplate.isEmpty())
        {
            result.append("Display Control Template (7F20): ")
            		.append("\r\n")
                    .append(displayControlTemplate.toString());
        }
        
        if (!headApplication.isEmpty())
        {
            result.append("Head Application (A0): ")
                    .append(headApplication.toString())
                    .append("\r\n");
        }
        
        if (!aidsAddToGroupList.isEmpty())
        {
            result.append("Add to Group Authorization List (A1): ")
                    .append(aidsAddToGroupList.toString())
                    .append("\r\n");
        }
        
        if (!aidsRemoveFromGroupList.isEmpty())
        {
            result.append("Remove from Group Authorization List (A2): ")
                    .append(aidsRemoveFromGroupList.toString())
                    .append("\r\n");
        }
        
        if (!aidsAddToCrelList.isEmpty())
        {
            result.append("Add to CREL List (A3): ")
                    .append(aidsAddToCrelList.toString())
                    .append("\r\n");
        }                
        
        if (!aidsRemoveFromCrelList.isEmpty())
        {
            result.append("Remove from CREL List (A4): ")
                    .append(aidsRemoveFromCrelList.toString())
                    .append("\r\n");
        }           
        
        if (!policyRestrictedApplications.isEmpty())
        {
            result.append("Policy Restricted Applications (A5): ")
                    .append(policyRestrictedApplications.toString())
                    .append("\r\n");
        }                       
        
        if (!applicationDiscretionaryData.isEmpty())
        {
            result.append("Application discretionary data (A6): ")
                    .append(applicationDiscretionaryData.toString())
                    .append("\r\n");
        }    
        
        if (!applicationFamily.isEmpty())
        {
            result.append("Application Family (87): ")
                    .append(applicationFamily.toString())
                    .append("\r\n");
        }  
        
        if (!displayRequiredIndicator.isEmpty())
        {
            result.append("Display Required Indicator (88): ")
                    .append(displayRequiredIndicator.toString())
                    .append("\r\n");
        }  
        return result.toString();
    }
    
    public static Aid[] GetAidsFromValue(Bytes aidsTlvs)
    {
    	// Parses a value made of 4F TLVs and returns one Aid per TLV in input order; the parser
    	// knows only the 4F tag, so the value is expected to hold nothing else.
    	PrototypeGenericTlvParser parser =  new PrototypeGenericTlvParser(aidTag);
    	GenericTlv[] childTlvs = parser.createTlvs(aidsTlvs);
    	Aid[] result = new Aid[childTlvs.length];
        for (int i=0; i < childTlvs.length; i++)
        {
            GenericTlv tlv = childTlvs[i];
            result[i] = new Aid(tlv.getValue());
        }
        return result;
    }
    
    public static Bytes GetAidTlvsFromValue(Aid[] aids)
    {
        // Works as the inverse of GetAidsFromValue: each AID is wrapped as 4F plus one length byte
        // and appended, so AIDs of 5 and 7 bytes give 4F 05 and five bytes, then 4F 07 and seven
        // bytes, 16 bytes in all.
        Bytes value = new Bytes();
        
        for(int i=0;i<aids.length;i++)
        {
            GenericTlv tlv = new GenericTlv(aidTag, aids[i].toBytes());
            value.append(tlv.toBytes());
        }
        return value;
    }    
}

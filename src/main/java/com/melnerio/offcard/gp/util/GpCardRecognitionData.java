package com.melnerio.offcard.gp.util;

import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.Oid;
import com.melnerio.offcard.util.Tag;
import com.melnerio.offcard.util.Tlv;
import com.melnerio.offcard.util.TlvIterator;

/**
 * Container class for the GlobalPlatform card recognition data structure.<br>
*<br>
* This class provides access to the GlobalPlatform card recognition data structure<br>
* which is returned by the get data operation<br>
* with identifier 0066.
* The GlobalPlatform card recognition data structure consists of
* <ul>
* <li>tag allocation authority,
* <li>card management type and version,
* <li>card identification scheme,
* <li>secure channel protocol,
* <li>card configuration details,
* <li>card/chip details.
* </ul>
*/
public class GpCardRecognitionData {
    /**
     * Tags 0x66 and 0x73 are compared against the outer TLV only; nested tags 0x06 and 0x60 to
     * 0x66 are looked up directly under the 0x73 TLV.
     */
    private static final Tag CdTag =                  new Tag("66");
    private static final Tag CrdTag =                 new Tag("73");
	private static final Tag OidTag =                 new Tag("06");
	private static final Tag ApplicationTag0 =        new Tag("60");
	private static final Tag ApplicationTag3 =        new Tag("63");
	private static final Tag ApplicationTag4 =        new Tag("64");
	private static final Tag ApplicationTag5 =        new Tag("65");
	/**
	 * Same value as CdTag. Inside 0x73 it means card/chip details, while CdTag is only checked
	 * against the outermost TLV in the constructor.
	 */
	private static final Tag ApplicationTag6 =        new Tag("66");
	
	/**
     * GlobalPlatform defined OID. Every OID specified by GlobalPlatform needs to include
     * this OID as prefix.
     */
	public static final Oid GpOid =  new Oid("1 2 840 114283");
	/**
     * GlobalPlatform defined tag allocation authority OID.
     */
    public static final Oid Gp1Oid = new Oid("1 2 840 114283 1");
    /**
     * GlobalPlatform card management type OID. GlobalPlatform-defined card management
     * type OIDs start with this OID.
     */
    public static final Oid Gp2Oid = new Oid("1 2 840 114283 2");
    /**
     * GlobalPlatform card identification scheme OID.
     */
    public static final Oid Gp3Oid = new Oid("1 2 840 114283 3");
    /**
     * GlobalPlatform secure channel protocol OID. GlobalPlatform-defined secure channel
     * protocol OIDs start with this OID.
     */
    public static final Oid Gp4Oid = new Oid("1 2 840 114283 4");
    
	private Tlv _cardRecognitionData;
    private Tlv _tagAllocationAuthority;
    private Tlv _cardManagementTypeVersion;
    private Tlv _cardIdentificationScheme;
    private Tlv _secureChannelProtocol;
    private Tlv _cardConfigurationDetails;
    private Tlv _cardChipDetails;
    
    private Oid _tagAllocationAuthorityOid;
    private Oid _cardManagementTypeVersionOid;
    private Oid _cardIdentificationSchemeOid;
    private Oid _secureChannelProtocolOid;
    private Oid _cardConfigurationDetailsOid;
    private Oid _cardChipDetailsOid;
    
    private boolean _gpTagAllocationAuthority;
    private boolean _gpCardManagementType;
    /**
     * -1 marks a version component or SCP value that is absent from the OID. The getters and
     * toString rely on it to tell absent from zero.
     */
    private int _majorVersion = -1;
    private int _minorVersion = -1;
    private int _minorSubVersion = -1;
    private boolean _gpCardIdentificationScheme = false;
    private boolean _gpSecureChannelProtocol = false;
    private int _secureChannelProtocolIdentifier = -1;
    private int _secureChannelProtocolImplementationOption = -1;

    /**
     * Creates a card recognition data instance by parsing a 0x73 TLV from byte array.
     * 
     * @param bytes Card recognition data structure (0066).
     */
	public GpCardRecognitionData(Bytes bytes) {
		// Unlike the Tlv constructor, this does not unwrap a 0x66 wrapper, so the bytes must start
		// with tag 0x73 or parse throws.
		_cardRecognitionData = Tlv.create(bytes);
		parse();
	}

    /**
     * Creates a card recognition data instance by parsing a 0x73 TLV.
     * 
     * @param tlv Card recognition data structure (0066).
     * @throws IllegalArgumentException When tlv argument does not contain a 0x73 TLV.
     */
	public GpCardRecognitionData(Tlv tlv) {
	    // Accepts either the full 0x66 response of get data 0066 or the bare 0x73 TLV. With 0x66,
	    // the first 0x73 child is used and any other content is dropped.
	    if (CdTag.equals(tlv.getTag())) {
	        Tlv tlv1 = tlv.findChild(CrdTag, false);
	        if (tlv1 == null) throw new IllegalArgumentException("card recognition data tag not found");
	        // The instance keeps a clone rather than the caller's TLV object, so toBytes and
	        // toString work on this instance's own reference.
	        _cardRecognitionData = (Tlv) tlv1.clone();
	    }
	    else {
	        _cardRecognitionData = (Tlv) tlv.clone();
	    }
        parse();
    }

	/**
     * Returns the tag allocation authority TLV which contains an OID in tag 0x06.
     * 
     * @return The tag allocation authority TLV. 
     */
    public Tlv getTagAllocationAuthority() {
        return _tagAllocationAuthority;
    }
    
    /**
     * Returns the card management type and version TLV. card management type and version is tag 0x60.
     * 
     * @return The card management type and version TLV. 
     */
    public Tlv getCardManagementTypeVersion() {
        return _cardManagementTypeVersion;
    }
    
    /**
     * Returns the card identification scheme TLV. Card identification scheme TLV is tag 0x63.
     * 
     * @return The card identification scheme TLV. 
     */
    public Tlv getCardIdentificationScheme() {
        return _cardIdentificationScheme;
    }
    
    /**
     * Returns the secure channel protocol TLV. Card secure channel protocol info is tag 0x64.
     * 
     * @return The secure channel protocol TLV. 
     */
    public Tlv getSecureChannelProtocol() {
        return _secureChannelProtocol;
    }
    
    /**
     * Returns the card configuration details TLV. Card configuration details is tag 0x65.
     * 
     * @return The card configuration details TLV or null, if such kind of TLV was not found. 
     */
    public Tlv getCardConfigurationDetails() {
        return _cardConfigurationDetails;
    }
    
    /**
     * Returns the card/chip details TLV. Card/chip details is tag 0x66.
     * 
     * @return The card/chip details TLV or null, if such kind of TLV was not found. 
     */
    public Tlv getCardChipDetails() {
        return _cardChipDetails;
    }
    
    /**
     * Returns the OID of the tag allocation authority, extracted from the {@link #getTagAllocationAuthority() tag allocation authority}
     * TLV.
     * 
     * @return The OID of the tag allocation authority. 
     */
    public Oid getTagAllocationAuthorityOid() {
        return _tagAllocationAuthorityOid;
    }
    
    /**
     * Returns the OID of the card management type and version, extracted from the {@link #getCardManagementTypeVersion() card management type and version}
     * TLV.
     * 
     * @return The OID of the card management type and version or null, if the card management
     * type and version OID is not present.
     */
    public Oid getCardManagementTypeVersionOid() {
        return _cardManagementTypeVersionOid;
    }
    
    /**
     * Returns the OID of the card identification scheme, extracted from the {@link #getCardIdentificationScheme() card identification scheme}
     * TLV.
     * 
     * @return The OID of the card identification scheme or null, if the card identification scheme
     * OID is not present.
     */
    public Oid getCardIdentificationSchemeOid() {
        return _cardIdentificationSchemeOid;
    }
    
    /**
     * Returns the OID of the secure channel protocol, extracted from the {@link #getSecureChannelProtocol() secure channel protocol}
     * TLV.
     * 
     * @return The OID of the secure channel protocol or null, if the secure channel protocol
     * OID is not present.
     */
    public Oid getSecureChannelProtocolOid() {
        return _secureChannelProtocolOid;
    }
    
    /**
     * Returns the OID of the card configuration details, extracted from the {@link #getCardConfigurationDetails() card configuration details}
     * TLV.
     * 
     * @return The OID of the card configuration details or null, if the card configuration details
     * or the card configuration details OID is not present.
     */
    public Oid getCardConfigurationDetailsOid() {
        return _cardConfigurationDetailsOid;
    }
    
    /**
     * Returns the OID of the card/chip details, extracted from the {@link #getCardChipDetails() card/chip details}
     * TLV.
     * 
     * @return The OID of the card/chip details or null, if the card/chip details
     * or the card/chip details OID is not present.
     */
    public Oid getCardChipDetailsOid() {
        return _cardChipDetailsOid;
    }
    
    /**
     * Returns if the card recognition data is created by the GlobalPlatform authority.
     * 
     * @return True, if the tag allocation authority tag is GlobalPlatform, false otherwise. 
     */
    public boolean isGpAuthority() {
        return _gpTagAllocationAuthority;
    }
    
    /**
     * Returns true, if the card management type and version is GlobalPlatform 2.stuff. 
     * 
     * @return True, if the card management type and version is GlobalPlatform 2.stuff.
     */
    public boolean isGpCardManagementType() {
        return _gpCardManagementType;
    }
    
    /**
     * Returns the GlobalPlatform major version stored in the card management type and version TLV.
     * 
     * @return The major version or -1, if there is not GlobalPlatform-defined version.
     */
    public int getMajorVersion() {
        return _majorVersion;
    }
    
    /**
     * Returns the GlobalPlatform minor version stored in the card management type and version TLV.
     * 
     * @return The minor version or -1, if there is not GlobalPlatform-defined minor version.
     */
    public int getMinorVersion() {
        return _minorVersion;
    }
    
    /**
     * Returns the GlobalPlatform minor sub-version stored in the card management type and version TLV.
     * 
     * @return The minor sub-version or -1, if there is not GlobalPlatform-defined minor sub-version.
     */
    public int getMinorSubVersion() {
        return _minorSubVersion;
    }
    
    /**
     * Returns true, if the card is identified by GlobalPlatform card identification scheme. 
     * 
     * @return True, if the card is identified by GlobalPlatform card identification scheme.
     */
    public boolean isGpCardIdentificationScheme() {
        return _gpCardIdentificationScheme;
    }
    
    /**
     * Returns true, if the card supports a GlobalPlatform-defined secure channel protocol. 
     * 
     * @return True, if the card supports a GlobalPlatform-defined secure channel protocol.
     */
    public boolean isGpSecureChannelProtocol() {
        return _gpSecureChannelProtocol;
    }
    
    /**
     * Returns the secure channel protocol identifier of the GlobalPlatform-defined secure channel protocol. 
     * 
     * @return The secure channel protocol identifier or -1, when the secure channel protocol is not GlobalPlatform-defined.
     */
    public int getSecureChannelProtocolIdentifier() {
        return _secureChannelProtocolIdentifier;
    }
    
    /**
     * Returns the secure channel protocol implementation option of the GlobalPlatform-defined secure channel protocol. 
     * 
     * @return The secure channel protocol implementation option or -1, when the secure channel protocol is not GlobalPlatform-defined
     * or if there is no implementation option stored.
     * 
     * @see #getSecureChannelProtocolIdentifier() SCP identifier
     */
    public int getSecureChannelProtocolImplementationOption() {
        return _secureChannelProtocolImplementationOption;
    }
    
    /**
     * Tags 0x06, 0x60, 0x63 and 0x64 are mandatory and throw IllegalArgumentException when
     * missing. Tags 0x65 and 0x66 are optional and leave their fields null. Only the first
     * occurrence of each tag is used.
     */
    private void parse() {
        if (!CrdTag.equals(_cardRecognitionData.getTag())) {
            throw new IllegalArgumentException("illegal tag");
        }
        
        // The tag allocation authority is an 0x06 TLV placed directly under 0x73, not wrapped in
        // an application tag like the other entries.
        _tagAllocationAuthority = _cardRecognitionData.findChild(OidTag, false);
        if (_tagAllocationAuthority == null) throw new IllegalArgumentException("tag allocation authority OID missing");
        _tagAllocationAuthorityOid = new Oid(_tagAllocationAuthority);
        
        // This is an exact match, so a longer OID below Gp1Oid is not treated as GlobalPlatform.
        if (Gp1Oid.equals(_tagAllocationAuthorityOid)) {
            _gpTagAllocationAuthority = true;
        }
        
        _cardManagementTypeVersion = _cardRecognitionData.findChild(ApplicationTag0, false);
        if (_cardManagementTypeVersion == null) throw new IllegalArgumentException("card management type and version missing");
        Tlv oidTlv = _cardManagementTypeVersion.findChild(OidTag, false);
        
        // A 0x60 TLV without an OID is kept and shown as proprietary. In that case all version
        // fields stay -1.
        if (oidTlv != null) {
            _cardManagementTypeVersionOid = new Oid(oidTlv);
            // This is a prefix match. The components after the five of Gp2Oid carry the version.
            if (_cardManagementTypeVersionOid.startsWith(Gp2Oid)) {
                _gpCardManagementType = true;
                // n starts at 5, the component count of Gp2Oid. For 1 2 840 114283 2 2 1 1, major
                // is 2, minor is 1 and sub-version is 1. For 1 2 840 114283 2 2 only the major is
                // set. The n++ order makes each component depend on the one before it.
                int n = Gp2Oid.getValues().length;
                if (_cardManagementTypeVersionOid.getValues().length > n) {
                    _majorVersion = _cardManagementTypeVersionOid.getValues()[n++];
                }
                if (_cardManagementTypeVersionOid.getValues().length > n) {
                    _minorVersion = _cardManagementTypeVersionOid.getValues()[n++];
                }
                if (_cardManagementTypeVersionOid.getValues().length > n) {
                    _minorSubVersion = _cardManagementTypeVersionOid.getValues()[n++];
                }
            }
        }
        
        _cardIdentificationScheme = _cardRecognitionData.findChild(ApplicationTag3, false);
        if (_cardIdentificationScheme == null) throw new IllegalArgumentException("card identification scheme missing");
        oidTlv = _cardIdentificationScheme.findChild(OidTag, false);
        if (oidTlv != null) {
            _cardIdentificationSchemeOid = new Oid(oidTlv);
            // This is an exact match, unlike the prefix checks used for management type and SCP.
            if (Gp3Oid.equals(_cardIdentificationSchemeOid)) _gpCardIdentificationScheme = true;
        }
        
        _secureChannelProtocol = _cardRecognitionData.findChild(ApplicationTag4, false);
        if (_secureChannelProtocol == null) throw new IllegalArgumentException("secure channel protocol missing");
        oidTlv = _secureChannelProtocol.findChild(OidTag, false);
        if (oidTlv != null) {
            _secureChannelProtocolOid = new Oid(oidTlv);
            // This is a prefix match. Up to two components after the five of Gp4Oid are read. For
            // 1 2 840 114283 4 2 21, the identifier is 2 and the implementation option is 21. Any
            // further components are ignored.
            if (_secureChannelProtocolOid.startsWith(Gp4Oid)) {
                _gpSecureChannelProtocol = true;
                int n = Gp4Oid.getValues().length;
                
                if (_secureChannelProtocolOid.getValues().length > n) {
                    _secureChannelProtocolIdentifier = _secureChannelProtocolOid.getValues()[n++];
                }
                if (_secureChannelProtocolOid.getValues().length > n) {
                    _secureChannelProtocolImplementationOption = _secureChannelProtocolOid.getValues()[n++];
                }
            }
        }
        
        // For 0x65 and 0x66 the OID is built with Oid.create from the first 0x06 child, whose
        // lookup result is passed on even when no 0x06 child exists.
        _cardConfigurationDetails = _cardRecognitionData.findChild(ApplicationTag5, false);
        if (_cardConfigurationDetails != null) {
            _cardConfigurationDetailsOid = Oid.create(_cardConfigurationDetails.findChild(OidTag, false));
        }
        
        _cardChipDetails = _cardRecognitionData.findChild(ApplicationTag6, false);
        if (_cardChipDetails != null) {
            _cardChipDetailsOid = Oid.create(_cardChipDetails.findChild(OidTag, false));
        }
    }
    
    /**
     * Returns the complete card recognition data TLV as byte array.
     * 
     * @return The complete card recognition data as byte array.
     */
	public Bytes toBytes() {
		return _cardRecognitionData.toBytes();
	}

	/**
	 * One line per direct child, in the order the children appear in the encoding, each ending in
	 * CRLF. Values come from the fields set in parse, so a duplicated tag prints the first
	 * occurrence's parsed value again. Unknown tags are printed raw as proprietary information.
	 */
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		TlvIterator iterator = _cardRecognitionData.iterator();
		while (iterator.hasNext(false)) {
			Tlv tlv = iterator.getNext(false);
			if (OidTag.equals(tlv.getTag()) ) {
				sb.append("Tag allocation authority:     ");
				if (_gpTagAllocationAuthority) {
				    sb.append("GlobalPlatform 1");
				}
				else {
				    sb.append(_tagAllocationAuthorityOid.toString());
				}
		        sb.append("\r\n");
			}
			else if (ApplicationTag0.equals(tlv.getTag()) ) {
				sb.append("Card management type/version: ");
				// Minor is printed only if major is present, and sub-version only if minor is
				// present. This matches the order parse fills them in. Example output:
				// "GlobalPlatform 2 / 2.1.1".
				if (_gpCardManagementType) {
                    sb.append("GlobalPlatform 2 / ");
                    if (_majorVersion >= 0) {
                        sb.append(_majorVersion);
                        if (_minorVersion >= 0) {
                            sb.append('.').append(_minorVersion);
                            if (_minorSubVersion >= 0) {
                                sb.append('.').append(_minorSubVersion);
                            }
                        }
                    }
                }
                else if (_cardManagementTypeVersionOid != null) {
                    sb.append(_cardManagementTypeVersionOid.toString());
                }
                else {
                    // This is reached only when the 0x60 TLV has no 0x06 child. The whole 0x60 TLV
                    // is printed.
                    sb.append("proprietary: ").append(_cardManagementTypeVersion.toString());
                }
		        sb.append("\r\n");
			}
			else if (ApplicationTag3.equals(tlv.getTag()) ) {
			    sb.append("Card identification scheme:   ");
			    if (_gpCardIdentificationScheme) {
                    sb.append("GlobalPlatform 3");
                }
			    else if (_cardIdentificationSchemeOid != null) {
			        sb.append(_cardIdentificationSchemeOid.toString());
			    }
			    else {
			        sb.append("proprietary: ").append(_cardIdentificationScheme.toString());
			    }
		        sb.append("\r\n");
			}
			else if (ApplicationTag4.equals(tlv.getTag()) ) {
			    sb.append("Secure channel protocol:      ");
			    if (_gpSecureChannelProtocol) {
                    sb.append("GlobalPlatform 4");
                    if (_secureChannelProtocolIdentifier >= 0) {
                        // The identifier and option are each formatted as a one-byte Bytes value.
                        // The option is only shown when an identifier is present.
                        sb.append(" SCP").append(new Bytes(1).assign(_secureChannelProtocolIdentifier).toString());
                        if (_secureChannelProtocolImplementationOption >= 0) {
                            sb.append(" i=").append(new Bytes(1).assign(_secureChannelProtocolImplementationOption).toString());
                        }
                    }
                }
			    else if (_secureChannelProtocolOid != null) {
			        sb.append(_secureChannelProtocolOid.toString());
                }
			    else {
			        sb.append("proprietary: ").append(_secureChannelProtocol.toString());
			    }

                sb.append("\r\n");
			}
			else if (ApplicationTag5.equals(tlv.getTag()) ) {
			    sb.append("Card configuration details:   ");
                if (_cardConfigurationDetailsOid != null) {
                    sb.append(_cardConfigurationDetailsOid.toString());
                }
                else {
                    sb.append("proprietary: ").append(_cardConfigurationDetails.toString());
                }
                sb.append("\r\n");
			}
			else if (ApplicationTag6.equals(tlv.getTag()) ) {
			    sb.append("Card/chip details:            ");
                if (_cardChipDetailsOid != null) {
                    sb.append(_cardChipDetailsOid.toString());
                }
                else {
                    sb.append("proprietary: ").append(_cardChipDetails.toString());
                }
                sb.append("\r\n");
			}
			else {
				sb.append("Proprietary information:      ").append(tlv.toString()).append("\r\n");
			}
		}
		return sb.toString();
	}
}

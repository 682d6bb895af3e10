/*
 * Parses a GlobalPlatform Security Domain Management Data template (tag 73) into its child data
 * objects. For children that carry GlobalPlatform OIDs, it also decodes flags and version or
 * protocol numbers. Each constructor stores the template and immediately runs parse(), which
 * checks the outer tag, requires the 06 tag allocation authority OID, and looks up the optional
 * 60, 63, 64, 65 and 66 containers with their inner 06 OIDs. Every field is set during
 * construction and only read afterwards by the getters, toBytes() and toString(). toString() walks
 * the template's children in encoded order and renders each one from the pre-parsed fields.
 */
package com.melnerio.offcard.gp.util;

import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.Oid;
import com.melnerio.offcard.util.Tag;
import com.melnerio.offcard.util.Tlv;
import com.melnerio.offcard.util.TlvIterator;

/**
 *   GlobalPlatform Security Domain Management Data (template tag 73)
 * <br>
 */
public class GpSecurityDomainManagementData
{
    // Security Domain Management Data template

    private static final Tag TemplateTag = new Tag("73");

    private static final Tag OidTag = new Tag("06");

    /**
     * Application-class containers: 60 holds the card management type and version, 63 the card
     * identification scheme, 64 the secure channel protocol, 65 card configuration details and 66
     * card/chip details; parse() looks for a 06 OID inside each.
     */
    private static final Tag ApplicationTag0 = new Tag("60");
    private static final Tag ApplicationTag3 = new Tag("63");
    private static final Tag ApplicationTag4 = new Tag("64");
    private static final Tag ApplicationTag5 = new Tag("65");
    private static final Tag ApplicationTag6 = new Tag("66");

    // GlobalPlatform OIDs
    // |-- GlobalPlatform1 (1 2 840 114283 1) GP Card Specifications, Tag Allocation Authority
    // |-- GlobalPlatform2 (1 2 840 114283 2) GP Card Specifications, Card Management Type and Version
    // |-- GlobalPlatform3 (1 2 840 114283 3) GP Card Specifications, Card Identification Scheme
    // |-- GlobalPlatform4 (1 2 840 114283 4) GP Card Specifications, Secure Channel Protocol

    public static final Oid GpOid = new Oid("1 2 840 114283");
    public static final Oid Gp1Oid = new Oid("1 2 840 114283 1");
    public static final Oid Gp2Oid = new Oid("1 2 840 114283 2");
    public static final Oid Gp3Oid = new Oid("1 2 840 114283 3");
    public static final Oid Gp4Oid = new Oid("1 2 840 114283 4");

    // complete management data template
    private Tlv _managementData;

    /**
     * Child data objects as found in the template; each stays null when its tag is absent, except
     * the tag allocation authority, which parse() requires.
     */
    private Tlv _tagAllocationAuthority;
    private Tlv _cardManagementTypeVersion;
    private Tlv _cardIdentificationScheme;
    private Tlv _secureChannelProtocol;
    private Tlv _cardConfigurationDetails;
    private Tlv _cardChipDetails;

    /**
     * OIDs decoded from the 06 child of the matching object above; null when that object or its
     * inner OID is absent.
     */
    private Oid _tagAllocationAuthorityOid;
    private Oid _cardManagementTypeVersionOid;
    private Oid _cardIdentificationSchemeOid;
    private Oid _secureChannelProtocolOid;
    private Oid _cardConfigurationDetailsOid;
    private Oid _cardChipDetailsOid;

    // GlobalPlatform OIDs are pre-parsed as primary data

    private boolean _gpTagAllocationAuthority;
    private boolean _gpCardManagementType;
    /**
     * -1 marks a version arc the OID did not carry; toString() prints the arcs only while they are
     * 0 or above, stopping at the first missing one.
     */
    private int _majorVersion = -1;
    private int _minorVersion = -1;
    private int _minorSubVersion = -1;

    private boolean _gpCardIdentificationScheme = false;

    private boolean _gpSecureChannelProtocol = false;
    /**
     * Taken from the arcs after the GlobalPlatform 4 prefix; -1 means that arc was absent.
     */
    private int _secureChannelProtocolIdentifier = -1;
    private int _secureChannelProtocolImplementationOption = -1;


    public GpSecurityDomainManagementData(Bytes managementData)
    {
        // Because parsing runs in the constructor, a template with the wrong outer tag or without
        // a 06 child fails here with IllegalArgumentException from parse().
        _managementData = Tlv.create(managementData);
        parse();
    }


    public GpSecurityDomainManagementData(Tlv managementData)
    {
        // The clone() result is stored rather than the caller's reference, and parse() and
        // toBytes() work on that stored object.
        _managementData = (Tlv) managementData.clone();
        parse();
    }


    public Tlv getTagAllocationAuthority()
    {
        // Never null on a constructed object, because parse() throws when the 06 child is missing.
        return _tagAllocationAuthority;
    }


    public Tlv getCardManagementTypeVersion()
    {
        // Null when the template has no 60 container.
        return _cardManagementTypeVersion;
    }


    public Tlv getCardIdentificationScheme()
    {
        return _cardIdentificationScheme;
    }


    public Tlv getSecureChannelProtocol()
    {
        return _secureChannelProtocol;
    }


    public Tlv getCardConfigurationDetails()
    {
        return _cardConfigurationDetails;
    }


    public Tlv getCardChipDetails()
    {
        return _cardChipDetails;
    }


    public Oid getTagAllocationAuthorityOid()
    {
        return _tagAllocationAuthorityOid;
    }


    public Oid getCardManagementTypeVersionOid()
    {
        // Null when the 60 container is absent or holds no 06 child.
        return _cardManagementTypeVersionOid;
    }


    public Oid getCardIdentificationSchemeOid()
    {
        return _cardIdentificationSchemeOid;
    }


    public Oid getSecureChannelProtocolOid()
    {
        return _secureChannelProtocolOid;
    }


    public Oid getCardConfigurationDetailsOid()
    {
        return _cardConfigurationDetailsOid;
    }


    public Oid getCardChipDetailsOid()
    {
        return _cardChipDetailsOid;
    }


    public boolean isGpAuthority()
    {
        // True only for an exact match with Gp1Oid; a longer OID under that prefix gives false.
        return _gpTagAllocationAuthority;
    }


    public boolean isGpCardManagementType()
    {
        // True whenever the 60 OID starts with Gp2Oid, even if no version arcs follow the prefix.
        return _gpCardManagementType;
    }


    public int getMajorVersion()
    {
        // The first arc after the GlobalPlatform 2 prefix, or -1 when there is none or the type is
        // not GlobalPlatform.
        return _majorVersion;
    }


    public int getMinorVersion()
    {
        return _minorVersion;
    }


    public int getMinorSubVersion()
    {
        return _minorSubVersion;
    }


    public boolean isGpCardIdentificationScheme()
    {
        // True only for an exact match with Gp3Oid.
        return _gpCardIdentificationScheme;
    }


    public boolean isGpSecureChannelProtocol()
    {
        // True whenever the 64 OID starts with Gp4Oid, with or without trailing arcs.
        return _gpSecureChannelProtocol;
    }


    public int getSecureChannelProtocolIdentifier()
    {
        return _secureChannelProtocolIdentifier;
    }


    public int getSecureChannelProtocolImplementationOption()
    {
        return _secureChannelProtocolImplementationOption;
    }


    private void parse()
    {
        // Any outer tag other than 73 is rejected before any child is read.
        if (!TemplateTag.equals(_managementData.getTag()))
        {
            throw new IllegalArgumentException("illegal tag");
        }

        // This is the only mandatory element; every later lookup tolerates a missing container.
        _tagAllocationAuthority = _managementData.findChild(OidTag, false);
        if (_tagAllocationAuthority == null)
        {
            throw new IllegalArgumentException("tag allocation authority OID missing");
        }
        _tagAllocationAuthorityOid = new Oid(_tagAllocationAuthority);
        // Exact equality is used here, unlike the prefix checks for 60 and 64, so only 1 2 840
        // 114283 1 itself sets the flag.
        if (Gp1Oid.equals(_tagAllocationAuthorityOid))
        {
            _gpTagAllocationAuthority = true;
        }


        _cardManagementTypeVersion = _managementData.findChild(ApplicationTag0, false);
        if (_cardManagementTypeVersion != null)
        {
            Tlv oid = _cardManagementTypeVersion.findChild(OidTag, false);
            if (oid != null)
            {
                _cardManagementTypeVersionOid = new Oid(oid);

                // A prefix match lets trailing arcs carry the version numbers.
                if (_cardManagementTypeVersionOid.startsWith(Gp2Oid))
                {
                    _gpCardManagementType = true;
                    // offset starts at the prefix length of 5 arcs and advances by one per arc
                    // read. For example, 1 2 840 114283 2 2 1 1 yields major 2, minor 1 and
                    // sub-version 1, while 1 2 840 114283 2 2 yields major 2 and leaves the other
                    // two at -1.
                    int offset = Gp2Oid.getValues().length;
                    // Each length check guards the next array read, and any arcs past the third
                    // version arc are ignored.
                    if (_cardManagementTypeVersionOid.getValues().length > offset)
                    {
                        _majorVersion = _cardManagementTypeVersionOid.getValues()[offset++];
                    }
                    if (_cardManagementTypeVersionOid.getValues().length > offset)
                    {
                        _minorVersion = _cardManagementTypeVersionOid.getValues()[offset++];
                    }
                    if (_cardManagementTypeVersionOid.getValues().length > offset)
                    {
                        _minorSubVersion = _cardManagementTypeVersionOid.getValues()[offset++];
                    }
                }
            }
        }


        _cardIdentificationScheme = _managementData.findChild(ApplicationTag3, false);
        if (_cardIdentificationScheme != null)
        {
            Tlv oid = _cardIdentificationScheme.findChild(OidTag, false);
            if (oid != null)
            {
                _cardIdentificationSchemeOid = new Oid(oid);

                // Only an exact match sets the flag; the scheme carries no extra arcs to decode.
                if (Gp3Oid.equals(_cardIdentificationSchemeOid))
                {
                    _gpCardIdentificationScheme = true;
                }
            }
        }


        _secureChannelProtocol = _managementData.findChild(ApplicationTag4, false);
        if (_secureChannelProtocol != null)
        {
            Tlv oid = _secureChannelProtocol.findChild(OidTag, false);
            if (oid != null)
            {
                _secureChannelProtocolOid = new Oid(oid);

                if (_secureChannelProtocolOid.startsWith(Gp4Oid))
                {
                    _gpSecureChannelProtocol = true;
                    // Same scheme as the version arcs: for 1 2 840 114283 4 2 21 the identifier is
                    // 2 and the implementation option is 21; with only 1 2 840 114283 4, both stay
                    // -1.
                    int offset = Gp4Oid.getValues().length;
                    if (_secureChannelProtocolOid.getValues().length > offset)
                    {
                        _secureChannelProtocolIdentifier = _secureChannelProtocolOid.getValues()[offset++];
                    }
                    if (_secureChannelProtocolOid.getValues().length > offset)
                    {
                        _secureChannelProtocolImplementationOption = _secureChannelProtocolOid.getValues()[offset++];
                    }
                }
            }
        }


        _cardConfigurationDetails = _managementData.findChild(ApplicationTag5, false);
        if (_cardConfigurationDetails != null)
        {
            // Unlike the 60, 63 and 64 branches, the inner lookup result goes straight to
            // Oid.create with no null check, and no GlobalPlatform flag is derived for this
            // container.
            Tlv oid = _cardConfigurationDetails.findChild(OidTag, false);
            _cardConfigurationDetailsOid = Oid.create(oid);
        }
        
        
        _cardChipDetails = _managementData.findChild(ApplicationTag6, false);
        if (_cardChipDetails != null)
        {
            Tlv oid = _cardChipDetails.findChild(OidTag, false);
            // Handled like the 65 container: the OID comes from Oid.create and carries no derived
            // flag.
            _cardChipDetailsOid = Oid.create(oid);
        }

    }


    public Bytes toBytes()
    {
        // Serializes the stored template itself rather than rebuilding it from the parsed fields,
        // so children this class does not decode are kept.
        return _managementData.toBytes();
    }


    public String toString()
    {
        StringBuffer buffer = new StringBuffer();

        // Children are visited in encoded order, so the output lines follow the template's layout.
        // Each line uses the fields parse() set rather than decoding dataObject again, so a
        // repeated tag prints the same parsed values for each occurrence.
        for (TlvIterator iterator = _managementData.iterator(); iterator.hasNext(false);)
        {
            Tlv dataObject = iterator.getNext(false);
            if (OidTag.equals(dataObject.getTag()))
            {
                buffer.append("Tag allocation authority:     ");
                if (_gpTagAllocationAuthority)
                {
                    buffer.append("GlobalPlatform 1");
                }
                else
                {
                    // A non-GlobalPlatform authority is printed as its full OID.
                    buffer.append(_tagAllocationAuthorityOid.toString());
                }
                buffer.append("\r\n");
            }
            else if (ApplicationTag0.equals(dataObject.getTag()))
            {
                buffer.append("Card management type/version: ");
                if (_gpCardManagementType)
                {
                    buffer.append("GlobalPlatform 2 / ");
                    // The nested checks print only the leading arcs that exist, so a missing minor
                    // version also hides the sub-version.
                    if (_majorVersion >= 0)
                    {
                        buffer.append(_majorVersion);
                        if (_minorVersion >= 0)
                        {
                            buffer.append('.').append(_minorVersion);
                            if (_minorSubVersion >= 0) buffer.append('.').append(_minorSubVersion);
                        }
                    }
                }
                else if (_cardManagementTypeVersionOid != null)
                {
                    buffer.append(_cardManagementTypeVersionOid.toString());
                }
                else
                {
                    // Reached when the 60 container has no 06 child; the raw TLV is printed
                    // instead.
                    buffer.append("proprietary: ").append(_cardManagementTypeVersion.toString());
                }
                buffer.append("\r\n");
            }
            else if (ApplicationTag3.equals(dataObject.getTag()))
            {
                buffer.append("Card identification scheme:   ");
                if (_gpCardIdentificationScheme)
                {
                    buffer.append("GlobalPlatform 3");
                }
                else if (_cardIdentificationSchemeOid != null)
                {
                    buffer.append(_cardIdentificationSchemeOid.toString());
                }
                else
                {
                    buffer.append("proprietary: ").append(_cardIdentificationScheme.toString());
                }
                buffer.append("\r\n");
            }
            else if (ApplicationTag4.equals(dataObject.getTag()))
            {
                buffer.append("Secure channel protocol:      ");
                if (_gpSecureChannelProtocol)
                {
                    buffer.append("GlobalPlatform 4");
                    if (_secureChannelProtocolIdentifier >= 0)
                    {
                        // The identifier is written through a one-byte Bytes value and its
                        // toString(); the implementation option below uses the same form.
                        buffer.append(" SCP").append(new Bytes(1).assign(
                            _secureChannelProtocolIdentifier).toString());
                        if (_secureChannelProtocolImplementationOption >= 0)
                        {
                            buffer.append(" i=").append(new Bytes(1).assign(
                                _secureChannelProtocolImplementationOption).toString());
                        }
                    }
                }
                else if (_secureChannelProtocolOid != null)
                {
                    buffer.append(_secureChannelProtocolOid.toString());
                }
                else
                {
                    buffer.append("proprietary: ").append(_secureChannelProtocol.toString());
                }
                buffer.append("\r\n");
            }
            else if (ApplicationTag5.equals(dataObject.getTag()))
            {
                buffer.append("Card configuration details:   ");
                if (_cardConfigurationDetailsOid != null)
                {
                    buffer.append(_cardConfigurationDetailsOid.toString());
                }
                else
                {
                    // Reached when the 65 container's OID field is null, so the raw TLV is
                    // printed.
                    buffer.append("proprietary: ").append(_cardConfigurationDetails.toString());
                }
                buffer.append("\r\n");
            }
            else if (ApplicationTag6.equals(dataObject.getTag()))
            {
                buffer.append("Card/chip details:            ");
                if (_cardChipDetailsOid != null)
                {
                    buffer.append(_cardChipDetailsOid.toString());
                }
                else
                {
                    buffer.append("proprietary: ").append(_cardChipDetails.toString());
                }
                buffer.append("\r\n");
            }
            else
            {
                // Any child tag without a branch above is printed raw, so unknown tags still
                // appear in the output.
                buffer.append("Proprietary information:      ").append(
                    dataObject.toString()).append("\r\n");
            }
        }

        // Each entry ends with CRLF; a template with no children yields an empty string.
        return buffer.toString();
    }
}

/*
 * Builds GlobalPlatform card-management command APDUs as CommandApdu objects, including DELETE,
 * INSTALL, LOAD, PUT KEY, STORE DATA, GET DATA, SELECT and SET STATUS. Commands that may be too
 * long for one APDU are split into blocks of getPlainMaxDataLength bytes. That size combines the
 * configured data limit, a per-version size property and room reserved for secure-channel
 * overhead, and the block position is marked with bit 0x80 in P1. INSTALL, PUT KEY and STORE DATA
 * payloads are encoded by helper objects. The helpers are created lazily, each setter links its
 * helper back to this builder, and setVersion asks the helpers that already exist to refresh their
 * version-dependent properties. Delete commands can carry a token that createDeleteToken builds
 * from the "Delete token" entry of a parameter map.
 */
package com.melnerio.offcard.gp.card.apdu;

import com.melnerio.offcard.gp.card.components.IGpIssuerSecurityDomain;
import com.melnerio.offcard.gp.card.securechannel.GpSecureChannel;
import com.melnerio.offcard.gp.keysets.GpToken;
import com.melnerio.offcard.gp.keysets.IGpDelegatedManagementKeySet;
import com.melnerio.offcard.gp.keysets.IGpKeySet;
import com.melnerio.offcard.gp.keysets.IGpTokenParameter;
import com.melnerio.offcard.gp.util.DataGrouping;
import com.melnerio.offcard.gp.util.GpSecurityDomainManagementData;
import com.melnerio.offcard.gp.util.GpVersion;
import com.melnerio.offcard.gp.util.IGpLifeCycleState;
import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.CommandApdu;
import com.melnerio.offcard.util.InvalidDataException;
import com.melnerio.offcard.util.Tag;
import com.melnerio.offcard.util.Tlv;
import com.melnerio.offcard.util.tlv.BerLengthCodec;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The size limits, GP version and helpers held in these fields shape the output of every method
 * that splits or encodes data. Subclasses can change the protected fields directly, without the
 * checks the setters make.
 */
public class GpApduBuilder implements IGpApduBuilder {

    /**
     * Turns a tag into the two bytes used as P1 and P2 of GET DATA and PUT DATA. A one-byte tag
     * such as 0x66 is prefixed with 0x00, giving P1 0x00 and P2 0x66. A two-byte tag such as 9F7F
     * is used as it is. A tag longer than two bytes is rejected with IllegalArgumentException.
     */
    protected static Bytes formatTag(Tag tag) {
        Bytes tagBytes = tag.toBytes();
        if (tagBytes.getLength() == 1) {
            tagBytes.insert(0, 0x00);
        }
        if (tagBytes.getLength() > 2)
            throw new IllegalArgumentException("invalid tag");

        return tagBytes;
    }

    /**
     * When true, EXTERNAL AUTHENTICATE, PUT DATA and SET STATUS get an explicit Le of 0x00. When
     * false, those three commands are built without Le.
     */
    protected boolean _forceLe = false;
    /**
     * Null until it is set or first requested through getGetStatusResponseIterator, which then
     * installs the default iterator.
     */
    protected IGetStatusResponseIterator _getStatusResponseIterator = null;

    /**
     * Selects the property set from which getPlainMaxDataLength reads Cmd.Apdu.MaxDataSize;
     * changing it through setVersion also refreshes existing helpers.
     */
    protected GpVersion _gpVersion = GpVersion.V211;
    private IInstallDataEncoder _installDataEncoder = null;
    /**
     * Upper bound on command data length. setMaxDataLength accepts only values above zero, and the
     * default of 255 is the largest Lc of a short APDU.
     */
    protected int _maxDataLength = 255;
    /**
     * Bytes reserved for secure-channel overhead, subtracted from the plain block size; zero means
     * nothing is reserved.
     */
    protected int _maxSecureDataLength = 0;
    private IPutKeyDataEncoder _putKeyDataEncoder = null;
    private GpSecurityDomainManagementData _securityDomainManagementData = null;
    private IStoreDataEncoder _storeDataEncoder = null;
    /**
     * Records whether the key set last encoded by getPutKeyApdus held more than one key; it stays
     * true until that method first runs.
     */
    private boolean isMultipleKey=true;

    /**
     * Returns null when the map is null or has no "Delete token" entry. A ready GpToken is
     * returned as it is, and a delegated-management key set creates a token over freshly built
     * hash data. Any other non-null value type is rejected with IllegalArgumentException.
     */
    public GpToken createDeleteToken(Bytes[] aidList,
                                     boolean deleteRelatedObjects,
                                     Map tokenParameters) {

        GpToken deleteToken = null;

        if (tokenParameters != null) {

            // The AIDs are encoded as consecutive 4F TLVs, the same layout the DELETE data uses,
            // so the token covers the same AID encoding that is sent.
            Tlv[] tlvAids = new Tlv[aidList.length];

            for (int i=0; i<aidList.length; ++i)
                tlvAids[i] = Tlv.create("4F", aidList[i]);

            Bytes data = Tlv.toBytes(tlvAids);

            IGpTokenParameter p = (IGpTokenParameter) tokenParameters.get("Delete token");

            if (p instanceof GpToken)
                deleteToken = (GpToken) p;

            else if (p instanceof IGpDelegatedManagementKeySet) {

                IGpDelegatedManagementKeySet key = (IGpDelegatedManagementKeySet) p;

                // Hash input is the content set by assign(0), then the same 0x80 or 0x00 byte used
                // as P2 for related-object deletion, then the BER length of the AID TLVs, then the
                // TLVs. For example, two 8-byte AIDs give 20 bytes of TLVs, so the length is the
                // single byte 0x14.
                Bytes hashData = new Bytes();
                hashData.assign(0);
                hashData.append(deleteRelatedObjects ? 0x80 : 0x00);
                hashData.append(BerLengthCodec.getInstance().lengthToBytes(data.getLength()));
                hashData.append(data);

                deleteToken = key.createToken(hashData);

            } else if (p != null)
                throw new IllegalArgumentException("unsupported delete token parameter value type");
        }

        return deleteToken;
    }

    @Override
    public CommandApdu getDeleteApdu(Bytes data, boolean deleteRelatedObjects) {
        // One DELETE holding the whole payload, with P1 0x00 and P2 0x80 when related objects go
        // too. No length check is made here, so the payload must already fit one command.
        return new CommandApdu(0x80, 0xe4, 0x00, deleteRelatedObjects ? 0x80 : 0x00, data, 0x00);
    }

    @Override
    public CommandApdu[] getDeleteApdu(boolean secure, Bytes data,
                                       boolean deleteRelatedObjects) {

        // With secure set, the payload is cut into blocks and every block but the last gets P1
        // 0x80 to tell the card more commands follow. Without it, a single command carries
        // everything.
        ArrayList apdus = new ArrayList();

        // Read before the branch, so a block size of zero or less throws InvalidDataException even
        // when secure is false.
        int maxLength = getPlainMaxDataLength();

        if (secure) {
            // Example: 600 bytes at 247 bytes per block give blocks of 247, 247 and 106 bytes with
            // P1 0x80, 0x80 and 0x00. An empty payload yields an empty array.
            for (int position=0; position<data.getLength(); position+=maxLength) {
                if (data.getLength() - position > maxLength) {
                    Bytes chunk = data.getMid(position, maxLength);
                    apdus.add(new CommandApdu(0x80, 0xe4, 0x80, deleteRelatedObjects ? 0x80 : 0x00, chunk, 0x00));
                } else {
                    Bytes chunk = data.getMid(position, data.getLength() - position);
                    apdus.add(new CommandApdu(0x80, 0xe4, 0x00, deleteRelatedObjects ? 0x80 : 0x00, chunk, 0x00));
                }
            }
        } else {
            apdus.add(new CommandApdu(0x80, 0xe4, 0x00, deleteRelatedObjects ? 0x80 : 0x00, data, 0x00));
        }

        return (CommandApdu[]) apdus.toArray(new CommandApdu[apdus.size()]);
    }

    @Override
    public CommandApdu getDeleteApdu(Tlv deleteParameter,
                                     boolean deleteRelatedObjects) {
        // The Tlv overloads serialise their parameters and reuse the Bytes forms, so the chunking
        // and P1/P2 rules live in one place.
        return getDeleteApdu(deleteParameter.toBytes(), deleteRelatedObjects);
    }

    @Override
    public CommandApdu[] getDeleteApdu(boolean secure, Tlv deleteParameter,
                                       boolean deleteRelatedObjects) {
        return getDeleteApdu(secure, deleteParameter.toBytes(), deleteRelatedObjects);
    }

    @Override
    public CommandApdu getDeleteApdu(Tlv[] deleteParameters,
                                     boolean deleteRelatedObjects) {
        return getDeleteApdu(Tlv.toBytes(deleteParameters), deleteRelatedObjects);
    }

    @Override
    public CommandApdu[] getDeleteApdu(boolean secure, Tlv[] deleteParameters,
                                       boolean deleteRelatedObjects) {
        return getDeleteApdu(secure, Tlv.toBytes(deleteParameters), deleteRelatedObjects);
    }

    @Override
    public CommandApdu getDeleteCardComponentApdu(Bytes aid,
                                                  boolean deleteRelatedObjects) {
        return getDeleteApdu(Tlv.create("4F", aid), deleteRelatedObjects);
    }

    @Override
    public CommandApdu[] getDeleteCardComponentApdu(boolean secure, Bytes aid,
                                                    boolean deleteRelatedObjects) {
        return getDeleteApdu(secure, Tlv.create("4F", aid), deleteRelatedObjects);
    }

    @Override
    public CommandApdu getDeleteCardComponentApdu(Bytes aid,
                                                  boolean deleteRelatedObjects,
                                                  Map tokenParameters) {
        Bytes tlvAid = Tlv.create("4F", aid).toBytes();
        Bytes data = new Bytes(tlvAid);
        // A token is built only when a parameter map is given; without one, the data is just the
        // 4F TLV of the AID.
        GpToken deleteToken = createDeleteToken(new Bytes[]{aid}, deleteRelatedObjects, tokenParameters);

        // The token goes after the AID as a 9E TLV, so it is part of the data that is sent or
        // split.
        if (deleteToken != null)
            data.append(Tlv.create("9E", deleteToken.toBytes()).toBytes());

        return getDeleteApdu(data, deleteRelatedObjects);
    }

    @Override
    public CommandApdu[] getDeleteCardComponentApdu(boolean secure, Bytes aid,
                                                    boolean deleteRelatedObjects,
                                                    Map tokenParameters) {
        Bytes tlvAid = Tlv.create("4F", aid).toBytes();
        Bytes data = new Bytes(tlvAid);
        GpToken deleteToken = createDeleteToken(new Bytes[]{aid}, deleteRelatedObjects, tokenParameters);

        if (deleteToken != null)
            data.append(Tlv.create("9E", deleteToken.toBytes()).toBytes());

        // The AID plus token goes to the chunking delete, so a long token can span more than one
        // command.
        return getDeleteApdu(secure, data, deleteRelatedObjects);
    }

    @Override
    public CommandApdu getDeleteCardComponentApdu(Bytes[] aidList,
                                                  boolean deleteRelatedObjects) {

        Tlv[] tlvAids = new Tlv[aidList.length];

        // Each AID becomes its own 4F TLV, and all of them go into one DELETE command.
        for (int i=0; i<aidList.length; ++i)
            tlvAids[i] = Tlv.create("4F", aidList[i]);

        return getDeleteApdu(tlvAids, deleteRelatedObjects);
    }

    @Override
    public CommandApdu[] getDeleteCardComponentApdu(boolean secure,
                                                    Bytes[] aidList,
                                                    boolean deleteRelatedObjects) {

        Tlv[] tlvAids = new Tlv[aidList.length];

        for (int i=0; i<aidList.length; ++i)
            tlvAids[i] = Tlv.create("4F", aidList[i]);

        return getDeleteApdu(secure, tlvAids, deleteRelatedObjects);
    }

    @Override
    public CommandApdu getDeleteCardComponentApdu(Bytes[] aidList,
                                                  boolean deleteRelatedObjects,
                                                  Map tokenParameters) {

        Tlv[] tlvAids = new Tlv[aidList.length];

        for (int i=0; i<aidList.length; ++i)
            tlvAids[i] = Tlv.create("4F", aidList[i]);

        Bytes tlvAidsBytes = Tlv.toBytes(tlvAids);
        Bytes data = new Bytes(tlvAidsBytes);

        // The token is computed once over the full AID list, matching the single data field that
        // carries every AID.
        GpToken deleteToken = createDeleteToken(aidList, deleteRelatedObjects, tokenParameters);

        if (deleteToken != null)
            data.append(Tlv.create("9E", deleteToken.toBytes()).toBytes());

        return getDeleteApdu(data, deleteRelatedObjects);
    }

    @Override
    public CommandApdu[] getDeleteCardComponentApdu(boolean secure,
                                                    Bytes[] aidList,
                                                    boolean deleteRelatedObjects,
                                                    Map tokenParameters) {

        Tlv[] tlvAids = new Tlv[aidList.length];

        for (int i=0; i<aidList.length; ++i)
            tlvAids[i] = Tlv.create("4F", aidList[i]);

        Bytes tlvAidsBytes = Tlv.toBytes(tlvAids);
        Bytes data = new Bytes(tlvAidsBytes);

        GpToken deleteToken = createDeleteToken(aidList, deleteRelatedObjects, tokenParameters);

        if (deleteToken != null)
            data.append(Tlv.create("9E", deleteToken.toBytes()).toBytes());

        return getDeleteApdu(secure, data, deleteRelatedObjects);
    }

    /**
     * Selects what to delete by key set version (tag D2) and key index (tag D0), each one byte. A
     * zero argument drops its TLV: version 0x20 with index 0 gives data D2 01 20, and both zero is
     * rejected.
     */
    @Override
    public CommandApdu getDeleteKeyApdu(int keySetVersion, int keyIndex) {

        if (keySetVersion == 0 && keyIndex == 0)
            throw new IllegalArgumentException("key set version and key index must not both be zero");

        else if (keyIndex == 0) {
            Bytes data = new Bytes(1);
            data.set(0, keySetVersion);
            return getDeleteApdu(Tlv.create("D2", data), false);

        } else if (keySetVersion == 0) {
            Bytes data = new Bytes(1);
            data.set(0, keyIndex);
            return getDeleteApdu(Tlv.create("D0", data), false);

        } else
            return getDeleteApdu(new Tlv[] {
                    Tlv.create("D2", new Bytes(1).assign(keySetVersion)),
                    Tlv.create("D0", new Bytes(1).assign(keyIndex))
            }, false);
    }

    @Override
    public CommandApdu[] getDeleteKeyApdu(boolean secure, int keySetVersion,
                                          int keyIndex) {

        // Same selection rules as the single-command form, but routed through the chunking delete.
        if (keySetVersion == 0 && keyIndex == 0)
            throw new IllegalArgumentException("key set version and key index must not both be zero");

        else if (keyIndex == 0) {
            Bytes data = new Bytes(1);
            data.set(0, keySetVersion);
            return getDeleteApdu(secure, Tlv.create("D2", data), false);

        } else if (keySetVersion == 0) {
            Bytes data = new Bytes(1);
            data.set(0, keyIndex);
            return getDeleteApdu(secure, Tlv.create("D0", data), false);

        } else
            return getDeleteApdu(secure, new Tlv[] {
                    Tlv.create("D2", new Bytes(1).assign(keySetVersion)),
                    Tlv.create("D0", new Bytes(1).assign(keyIndex))
            }, false);
    }

    @Override
    public CommandApdu getExternalAuthenticateApdu(
            GpSecureChannel.SecurityLevel securityLevel, Bytes hostCryptogram) {

        // P1 carries the encoded security level for the session, and the host cryptogram is the
        // data field.
        CommandApdu apdu = new CommandApdu(0x80, 0x82, securityLevel.getEncoded(), 0x00, hostCryptogram);

        if (_forceLe)
            apdu.setLe(0x00);

        return apdu;
    }

    @Override
    public CommandApdu getGetDataApdu(Tag tag) {

        Bytes tagBytes = formatTag(tag);

        // P1 and P2 are the two bytes from formatTag; Le 0x00 asks for all available response
        // data.
        return new CommandApdu(0x80, 0xca, tagBytes.get(0), tagBytes.get(1), 0x00);
    }

    @Override
    public CommandApdu getGetFreeSpaceApdu(IGpIssuerSecurityDomain.MemoryResource memoryResource) {
        // Uses CLA 0x90 with the resource coding as P1 and Le 4, so the card is expected to return
        // 4 bytes.
        return new CommandApdu(0x90, 0x38, memoryResource.getCoding(), 0x00, 4);
    }

    @Override
    public CommandApdu getGetStatusApdu(int p1, int p2, Bytes data) {
        // The caller's P1, P2 and search data pass through unchanged; Le 0x00 requests the full
        // response.
        return new CommandApdu(0x80, 0xf2, p1, p2, data, 0x00);
    }

    @Override
    public IGetStatusResponseIterator getGetStatusResponseIterator() {

        // The default is installed through the setter so that it is linked back to this builder.
        // The install, put-key and store-data helpers use the same pattern.
        if (_getStatusResponseIterator == null) {
            setGetStatusResponseIterator(new GetStatusResponseDataIterator());
        }

        return _getStatusResponseIterator;
    }

    @Override
    public CommandApdu getInitializeUpdateApdu(int p1, int p2, Bytes data) {
        // P1, P2 and data pass through unchanged, with Le 0x00.
        return new CommandApdu(0x80, 0x50, p1, p2, data, 0x00);
    }

    @Override
    public IInstallDataEncoder getInstallDataEncoder() {

        if (_installDataEncoder == null) {
            setInstallDataEncoder(new InstallDataEncoder());
        }

        return _installDataEncoder;
    }

    @Override
    public CommandApdu getInstallForExtraditionApdu(Map parameters) {

        Bytes installData = getInstallDataEncoder().encodeInstallForExtraditionData(parameters);

        // Single command with P1 0x10 and no check that the encoded data fits.
        return new CommandApdu(0x80, 0xe6, 0x10, 0x00, installData, 0x00);
    }

    @Override
    public CommandApdu[] getInstallForExtraditionApdu(Map parameters,
                                                      boolean secure) {

        Bytes installData = getInstallDataEncoder().encodeInstallForExtraditionData(parameters);
        int maxLength = getPlainMaxDataLength();
        ArrayList apduList = new ArrayList();

        // Splits the encoded data into blocks. Every block but the last uses P1 0x90, which is the
        // mode 0x10 plus the more-commands bit 0x80.
        for (int i=0; i<installData.getLength(); i+=maxLength) {
            if (installData.getLength() - i > maxLength) {
                Bytes chunk = installData.getMid(i, maxLength);
                apduList.add(new CommandApdu(0x80, 0xe6, 0x90, 0x00, chunk, 0x00));
            } else {
                Bytes chunk = installData.getMid(i, installData.getLength() - i);
                apduList.add(new CommandApdu(0x80, 0xe6, 0x10, 0x00, chunk, 0x00));
            }
        }

        return (CommandApdu[]) apduList.toArray(new CommandApdu[apduList.size()]);
    }

    @Override
    public CommandApdu getInstallForInstallApdu(Map parameters,
                                                boolean makeSelectable) {

        Bytes installData = getInstallDataEncoder().encodeInstallForInstallData(parameters, makeSelectable);

        // P1 0x0C combines install (0x04) and make selectable (0x08); without selection only 0x04
        // is sent.
        return new CommandApdu(0x80, 0xe6, makeSelectable ? 0x0c : 0x04, 0x00, installData, 0x00);
    }

    @Override
    public CommandApdu[] getInstallForInstallApdu(Map parameters,
                                                  boolean makeSelectable, boolean secure) {

        Bytes installData = getInstallDataEncoder().encodeInstallForInstallData(parameters, makeSelectable);
        int maxLength = getPlainMaxDataLength();
        ArrayList apduList = new ArrayList();

        // With make selectable, blocks before the last use 0x8C and the last uses 0x0C; without
        // it, they use 0x84 and 0x04.
        for (int i=0; i<installData.getLength(); i+=maxLength) {
            if (installData.getLength() - i > maxLength) {
                Bytes chunk = installData.getMid(i, maxLength);
                apduList.add(new CommandApdu(0x80, 0xe6, makeSelectable ? 0x8c : 0x84, 0x00, chunk, 0x00));
            } else {
                Bytes chunk = installData.getMid(i, installData.getLength() - i);
                apduList.add(new CommandApdu(0x80, 0xe6, makeSelectable ? 0x0c : 0x04, 0x00, chunk, 0x00));
            }
        }

        return (CommandApdu[]) apduList.toArray(new CommandApdu[apduList.size()]);
    }

    @Override
    public CommandApdu[] getInstallForInstallApdus(Map parameters,
                                                   boolean makeSelectable) {
        // Gives the same commands as the three-argument chunked form above.
        Bytes installData = getInstallDataEncoder().encodeInstallForInstallData(parameters, makeSelectable);
        int maxLength = getPlainMaxDataLength();
        ArrayList apduList = new ArrayList();

        for (int i=0; i<installData.getLength(); i+=maxLength) {
            if (installData.getLength() - i > maxLength) {
                Bytes chunk = installData.getMid(i, maxLength);
                apduList.add(new CommandApdu(0x80, 0xe6, makeSelectable ? 0x8c : 0x84, 0x00, chunk, 0x00));
            } else {
                Bytes chunk = installData.getMid(i, installData.getLength() - i);
                apduList.add(new CommandApdu(0x80, 0xe6, makeSelectable ? 0x0C : 0x04, 0x00, chunk, 0x00));
            }
        }

        return (CommandApdu[]) apduList.toArray(new CommandApdu[apduList.size()]);
    }

    @Override
    public CommandApdu[] getInstallForInstallAliasApdus(Map parameters,
                                                        boolean makeSelectable) {
        // Only the encoder call differs from the install form; the P1 values are the same.
        Bytes installData = getInstallDataEncoder().encodeInstallForInstallAliasData(parameters, makeSelectable);
        int maxLength = getPlainMaxDataLength();
        ArrayList apduList = new ArrayList();

        for (int i=0; i<installData.getLength(); i+=maxLength) {
            if (installData.getLength() - i > maxLength) {
                Bytes chunk = installData.getMid(i, maxLength);
                apduList.add(new CommandApdu(0x80, 0xe6, makeSelectable ? 0x8c : 0x84, 0x00, chunk, 0x00));
            } else {
                Bytes chunk = installData.getMid(i, installData.getLength() - i);
                apduList.add(new CommandApdu(0x80, 0xe6, makeSelectable ? 0x0C : 0x04, 0x00, chunk, 0x00));
            }
        }

        return (CommandApdu[]) apduList.toArray(new CommandApdu[apduList.size()]);
    }


    @Override
    public CommandApdu getInstallForLoadApdu(Map parameters) {

        Bytes installData = getInstallDataEncoder().encodeInstallForLoadData(parameters);

        // P1 0x02 with the data from the install data encoder, in a single command.
        return new CommandApdu(0x80, 0xe6, 0x02, 0x00, installData, 0x00);
    }

    @Override
    public CommandApdu[] getInstallForLoadApdu(Map parameters, boolean secure) {

        Bytes installData = getInstallDataEncoder().encodeInstallForLoadData(parameters);
        int maxLength = getPlainMaxDataLength();
        ArrayList apduList = new ArrayList();

        for (int i=0; i<installData.getLength(); i+=maxLength) {
            if (installData.getLength() - i > maxLength) {
                Bytes chunk = installData.getMid(i, maxLength);
                // Blocks before the last use 0x82, which is the load mode 0x02 with the
                // more-commands bit set.
                apduList.add(new CommandApdu(0x80, 0xe6, 0x82, 0x00, chunk, 0x00));
            } else {
                Bytes chunk = installData.getMid(i, installData.getLength() - i);
                apduList.add(new CommandApdu(0x80, 0xe6, 0x02, 0x00, chunk, 0x00));
            }
        }

        return (CommandApdu[]) apduList.toArray(new CommandApdu[apduList.size()]);
    }

    @Override
    public CommandApdu getInstallForMakeSelectableApdu(Map parameters) {

        Bytes installData = getInstallDataEncoder().encodeInstallForMakeSelectableData(parameters);

        // P1 0x08 sent alone, in a single command.
        return new CommandApdu(0x80, 0xe6, 0x08, 0x00, installData, 0x00);
    }

    @Override
    public CommandApdu[] getInstallForMakeSelectableApdu(Map parameters, boolean secure) {

        Bytes installData = getInstallDataEncoder().encodeInstallForMakeSelectableData(parameters);
        int maxLength = getPlainMaxDataLength();
        ArrayList apduList = new ArrayList();

        for (int i=0; i<installData.getLength(); i+=maxLength) {
            if (installData.getLength() - i > maxLength) {
                Bytes chunk = installData.getMid(i, maxLength);
                // 0x88 for blocks before the last, 0x08 for the final block.
                apduList.add(new CommandApdu(0x80, 0xe6, 0x88, 0x00, chunk, 0x00));
            } else {
                Bytes chunk = installData.getMid(i, installData.getLength() - i);
                apduList.add(new CommandApdu(0x80, 0xe6, 0x08, 0x00, chunk, 0x00));
            }
        }

        return (CommandApdu[]) apduList.toArray(new CommandApdu[apduList.size()]);
    }

    @Override
    public CommandApdu getInstallForPersonalizationApdu(Map parameters) {

        Bytes installData = getInstallDataEncoder().encodeInstallForPersonalizationData(parameters);

        // P1 0x20 in a single command.
        return new CommandApdu(0x80, 0xe6, 0x20, 0x00, installData, 0x00);
    }

    @Override
    public CommandApdu[] getInstallForPersonalizationApdu(Map parameters,
                                                          boolean secure) {

        Bytes installData = getInstallDataEncoder().encodeInstallForPersonalizationData(parameters);
        int maxLength = getPlainMaxDataLength();
        ArrayList apduList = new ArrayList();

        for (int i=0; i<installData.getLength(); i+=maxLength) {
            if (installData.getLength() - i > maxLength) {
                Bytes chunk = installData.getMid(i, maxLength);
                // 0xA0 for blocks before the last, 0x20 for the final block.
                apduList.add(new CommandApdu(0x80, 0xe6, 0xa0, 0x00, chunk, 0x00));
            } else {
                Bytes chunk = installData.getMid(i, installData.getLength() - i);
                apduList.add(new CommandApdu(0x80, 0xe6, 0x20, 0x00, chunk, 0x00));
            }
        }

        return (CommandApdu[]) apduList.toArray(new CommandApdu[apduList.size()]);
    }

    @Override
    public CommandApdu getInstallForRegistryUpdateApdu(Map parameters) {

        Bytes installData = getInstallDataEncoder().encodeInstallForRegistryUpdateData(parameters);

        // P1 0x40 in a single command.
        return new CommandApdu(0x80, 0xe6, 0x40, 0x00, installData, 0x00);
    }

    @Override
    public CommandApdu[] getInstallForRegistryUpdateApdu(Map parameters,
                                                         boolean secure) {

        Bytes installData = getInstallDataEncoder().encodeInstallForRegistryUpdateData(parameters);
        int maxLength = getPlainMaxDataLength();
        ArrayList apduList = new ArrayList();

        for (int i=0; i<installData.getLength(); i+=maxLength) {
            if (installData.getLength() - i > maxLength) {
                Bytes chunk = installData.getMid(i, maxLength);
                // 0xC0 for blocks before the last, 0x40 for the final block.
                apduList.add(new CommandApdu(0x80, 0xe6, 0xc0, 0x00, chunk, 0x00));
            } else {
                Bytes chunk = installData.getMid(i, installData.getLength() - i);
                apduList.add(new CommandApdu(0x80, 0xe6, 0x40, 0x00, chunk, 0x00));
            }
        }

        return (CommandApdu[]) apduList.toArray(new CommandApdu[apduList.size()]);
    }

    @Override
    public CommandApdu[] getLoadApdus(Bytes cap) {

        // In LOAD the flag works the other way round: P1 is 0x00 on every block but the last and
        // 0x80 on the last, while P2 holds the block number.
        int maxLength = getPlainMaxDataLength();
        // Ceiling division: 600 bytes at 247 per block give (600 + 246) / 247 = 3 blocks, numbered
        // 0, 1 and 2.
        int blockCount = (cap.getLength() + maxLength - 1) / maxLength;
        CommandApdu[] loadApdus = new CommandApdu[blockCount];

        int pos = 0;
        int seq = 0;

        // The loop fills the full-size blocks. The last block is built after it and takes what
        // remains, between 1 and maxLength bytes.
        while (seq < blockCount-1) {
            // Block numbers are masked to one byte, so they wrap to 0 after 255 on very long
            // loads.
            CommandApdu apdu = new CommandApdu(0x80, 0xe8, 0, seq & 0xff, 0x00);
            // Each command is created with no data, and its block is then assigned into the buffer
            // returned by getData.
            apdu.getData().assign(cap, pos, maxLength);
            loadApdus[seq] = apdu;
            pos += maxLength;
            seq++;
        }

        CommandApdu apdu = new CommandApdu(0x80, 0xe8, 0x80, seq & 0xff, 0x00);
        apdu.getData().assign(cap, pos, cap.getLength() - pos);
        loadApdus[seq] = apdu;

        return loadApdus;
    }

    @Override
    public int getMaxDataLength() {
        return _maxDataLength;
    }

    @Override
    public int getMaxSecureDataLength() {
        return _maxSecureDataLength;
    }

    @Override
    public CommandApdu getPinChangeApdu(Bytes pinBlock, int pinIdentifier) {
        // P2 names the PIN and P1 is 0; no Le is added.
        return new CommandApdu(0x80, 0x24, 0, pinIdentifier, pinBlock);
    }

    @Override
    public CommandApdu getPinUnblockApdu() {
        // Same INS as the PIN change, with P1 and P2 0 and no data.
        return new CommandApdu(0x80, 0x24, 0, 0);
    }

    @Override
    public int getPlainMaxDataLength() {

        // Takes the smaller of _maxDataLength and the version property, which is read as hex and
        // defaults to 0xFF, then subtracts the secure reserve. For example, 255 and 0xFF with an
        // 8-byte reserve give 247.
        int mds = _gpVersion.getProperties().getHexIntProperty("Cmd.Apdu.MaxDataSize", 0xff);
        int maxLength = Math.min(_maxDataLength, mds);
        maxLength -= _maxSecureDataLength;

        // A reserve that uses up the whole limit would make every chunking loop step by zero or
        // less, so this throws instead.
        if (maxLength <= 0)
            throw new InvalidDataException("plain max data length is not larger than zero");

        return maxLength;
    }

    @Override
    public CommandApdu getPutDataApdu(Tlv data) {

        // P1 and P2 come from the TLV's tag as in GET DATA; only the TLV value, not its tag or
        // length, becomes the command data.
        Bytes tagBytes = formatTag(data.getTag());

        CommandApdu apdu = new CommandApdu(0x80, 0xda, tagBytes.get(0), tagBytes.get(1), data.getValue());

        if (_forceLe)
            apdu.setLe(0x00);

        return apdu;
    }

    @Override
    public CommandApdu getPutKeyApdu(boolean chaining, int replacedKeySetVersion, IGpKeySet keySet) {

        // The old key set version goes in P1 and must fit in 7 bits, because getPutKeyApdus uses
        // bit 0x80 of P1 to flag that more commands follow.
        if (replacedKeySetVersion < 0 || replacedKeySetVersion > 0x7f)
            throw new IllegalArgumentException("Illegal old key set version");

        int keyIndex = keySet.getKeyIndex();

        // Index 0 is sent as 1, and an index above 0x7F is rejected because bit 0x80 of P2 marks a
        // multi-key command.
        if (keyIndex > 0x7f)
            throw new IllegalArgumentException("Illegal key index");

        if (keyIndex == 0)
            keyIndex = 1;

        // chaining picks the encoder's chained or unchained encoding, but either way exactly one
        // data block is accepted below.
        IPutKeyDataEncoder.EncodedKeyData encodedKeyData = chaining ?
                keySet.getEncoded(getPutKeyDataEncoder()) :
                keySet.getEncodedNoChaining(getPutKeyDataEncoder());
        Bytes[] keyData = encodedKeyData.getPutKeyData();

        if (keyData.length == 0)
            throw new IllegalArgumentException("no data key data");

        if (keyData.length > 1)
            throw new IllegalArgumentException("key data must be chained");
        if(encodedKeyData.encodesMultipleKeys()){
            // For example, index 1 in a multi-key set becomes P2 0x81.
            keyIndex|=0x80;
        }
        return new CommandApdu(0x80, 0xd8, replacedKeySetVersion, keyIndex, keyData[0], 0x00);
    }

    @Override
    public CommandApdu getPutKeyApduOneChain(int replacedKeySetVersion,
                                             IGpKeySet keySet) {
        if (replacedKeySetVersion < 0 || replacedKeySetVersion > 0x7f)
            throw new IllegalArgumentException("Illegal old key set version");

        int keyIndex = keySet.getKeyIndex();

        if (keyIndex > 0x7f)
            throw new IllegalArgumentException("Illegal key index");

        if (keyIndex == 0)
            keyIndex = 1;

        // Always uses the unchained encoding and merges its blocks into one command.
        IPutKeyDataEncoder.EncodedKeyData encodedKeyData = keySet.getEncodedNoChaining(getPutKeyDataEncoder());
        Bytes[] keyData = encodedKeyData.getPutKeyData();

        if (keyData.length == 0)
            throw new IllegalArgumentException("no data key data");
        if(encodedKeyData.encodesMultipleKeys()){
            keyIndex|=0x80;
        }
        // The first block is kept whole, and each later block is appended without its first byte.
        // For example, [V a b] and [V c d] become [V a b c d].
        Bytes oneChainKey=new Bytes();
        oneChainKey.append(keyData[0]);
        for (int i=1; i<keyData.length; i++) {
            Bytes b = keyData[i];
            oneChainKey.append(b.getRight(b.getLength()-1));
        }
        return new CommandApdu(0x80, 0xd8, replacedKeySetVersion, keyIndex, oneChainKey, 0x00);

    }

    @Override
    public CommandApdu[] getPutKeyApdus(int replacedKeySetVersion, IGpKeySet keySet) {

        if (replacedKeySetVersion < 0 || replacedKeySetVersion > 0x7f)
            throw new IllegalArgumentException("Illegal old key set version");

        int keyIndex = keySet.getKeyIndex();

        if (keyIndex > 0x7f)
            throw new IllegalArgumentException("Illegal key index");

        if (keyIndex == 0)
            keyIndex = 1;

        // Produces one PUT KEY per encoded block, so the array length equals the number of blocks
        // from the encoder.
        IPutKeyDataEncoder.EncodedKeyData keyData = keySet.getEncoded(getPutKeyDataEncoder());
        Bytes[] myKeyData = keyData.getPutKeyData();

        if (myKeyData.length == 0)
            throw new IllegalArgumentException("no data key data");
        if(keyData.encodesMultipleKeys()){
            keyIndex|=0x80;
        }
        // Stores the multi-key flag so that isMultipleKey reports it later.
        setMultipleKey(keyData.encodesMultipleKeys());

        CommandApdu[] apdus = new CommandApdu[myKeyData.length];

        if (keyData.useChaining()) {
            int i=0;
            // Chained example: old version 0x01 with three blocks gives P1 0x81, 0x81 and 0x01.
            // The loop leaves i at the last index for the final command.
            for (i=0; i<myKeyData.length-1; ++i) {
                apdus[i] = new CommandApdu(0x80, 0xd8, replacedKeySetVersion | 0x80, keyIndex, myKeyData[i], 0x00);
            }

            apdus[i] = new CommandApdu(0x80, 0xd8, replacedKeySetVersion, keyIndex, myKeyData[i], 0x00);

        } else {
            for (int i=0; i<myKeyData.length; ++i) {
                // Unchained example: replacing version 0x01 with a set of version 0x02 gives P1
                // 0x01 on the first command and 0x02 on the rest.
                if(i>0){
                    replacedKeySetVersion=keySet.getKeySetVersion();
                }
                apdus[i] = new CommandApdu(0x80, 0xd8, replacedKeySetVersion, keyIndex, myKeyData[i], 0x00);
            }
        }

        return apdus;
    }

    @Override
    public IPutKeyDataEncoder getPutKeyDataEncoder() {

        if (_putKeyDataEncoder == null) {
            setPutKeyDataEncoder(new PutKeyDataEncoder());
        }

        return _putKeyDataEncoder;
    }

    @Override
    public GpSecurityDomainManagementData getSecurityDomainManagementData() {
        return _securityDomainManagementData;
    }

    @Override
    public CommandApdu getSelectApdu(Bytes aid, boolean selectNext) {
        // ISO SELECT by name (P1 0x04). P2 0x02 asks for the next application matching a partial
        // AID, and 0x00 asks for the first.
        return new CommandApdu(0x00, 0xa4, 0x04, selectNext ? 0x02 : 0x00, aid, 0x00);
    }

    @Override
    public CommandApdu getSetStatusApdu(IGpLifeCycleState state, Bytes aid) {

        // P1 is the encoding of the state's status subset, P2 the target state's encoding, and the
        // data field is the AID.
        int p1 = state.getStatusSubset().getEncoded();

        CommandApdu apdu = new CommandApdu(0x80, 0xf0, p1, state.getEncoded(), aid);

        if (_forceLe)
            apdu.setLe(0x00);

        return apdu;
    }

    @Override
    public CommandApdu getStoreDataApdu(int structure, int blockNumber,
                                        Bytes data) {
        // Structure is used as P1 and blockNumber as P2, unchanged, and no Le is added.
        return new CommandApdu(0x80, 0xe2, structure, blockNumber, data);
    }

    @Override
    public CommandApdu getStoreDataApdu(int structure, int blockNumber,
                                        Bytes data, int le) {

        // A negative le means no Le field; 0 or above is added as Le.
        return le < 0 ? new CommandApdu(0x80, 0xe2, structure, blockNumber, data) :
                new CommandApdu(0x80, 0xe2, structure, blockNumber, data, le);
    }

    @Override
    public CommandApdu[] getStoreDataApdus(Bytes dgiData) {
        // Each public STORE DATA overload lets the store data encoder turn its input into elements
        // with their own structure and le, then passes them to the private chunker. All overloads
        // but the DataGrouping one set the final bit.
        return getStoreDataApdus(getStoreDataEncoder().encodeStoreData(dgiData), true);
    }

    public CommandApdu[] getStoreDataApdus(int structure, Bytes dgiData) {
        return getStoreDataApdus(getStoreDataEncoder().encodeStoreData(structure, dgiData), true);
    }

    @Override
    public CommandApdu[] getStoreDataApdus(int structure, Bytes dgiData, int le) {
        return getStoreDataApdus(getStoreDataEncoder().encodeStoreData(structure, dgiData, le), true);
    }

    @Override
    public CommandApdu[] getStoreDataApdus(DataGrouping[] dgis,
                                           boolean useFinalBit) {
        return getStoreDataApdus(getStoreDataEncoder().encodeStoreData(dgis), useFinalBit);
    }

    /**
     * Cuts every encoded element into blocks and numbers the blocks in one sequence across all
     * elements, starting at 0.
     */
    private CommandApdu[] getStoreDataApdus(
            IStoreDataEncoder.EncodedStoreData[] storeDataApdus,
            boolean useFinalBit) {
        int maxLength = getPlainMaxDataLength();

        List apdus = new ArrayList();

        int sequenceCounter = 0;

        for (int i=0; i<storeDataApdus.length; ++i) {

            // structureInfo is read once per element, so a flag added to one block stays on that
            // element's later blocks.
            int structureInfo = storeDataApdus[i].structure;
            int dataLength = storeDataApdus[i].data.getLength();

            for (int j=0; j<dataLength; j+= maxLength) {
                int blockLength = Math.min(dataLength - j, maxLength);

                // Bit 0x80 marks only the very last block of the last element, and only when
                // useFinalBit is set. For example, elements of 300 and 100 bytes at 247 per block
                // give blocks 0, 1 and 2, and only block 2 is flagged.
                if (useFinalBit && i == storeDataApdus.length-1 &&
                        j + blockLength == dataLength)
                    structureInfo |= 0x80;

                // An element with le of 0 or above gets bit 0x01 in P1, and its le goes on every
                // block of that element.
                if(storeDataApdus[i].le >=0){
                    structureInfo |= 0x01;
                }
                // The counter is masked to one byte, so block numbers wrap after 255 blocks.
                apdus.add(getStoreDataApdu(structureInfo, sequenceCounter & 0xff,
                        storeDataApdus[i].data.getMid(j, blockLength),storeDataApdus[i].le));
                sequenceCounter++;
            }
        }

        return (CommandApdu[]) apdus.toArray(new CommandApdu[apdus.size()]);
    }

    @Override
    public CommandApdu[] getStoreDataApdus(Tlv dgiData) {
        return getStoreDataApdus(getStoreDataEncoder().encodeStoreData(dgiData), true);
    }

    @Override
    public CommandApdu[] getStoreDataApdus(Tlv[] dgis) {
        return getStoreDataApdus(getStoreDataEncoder().encodeStoreData(dgis), true);
    }



    @Override
    public IStoreDataEncoder getStoreDataEncoder() {
        if (_storeDataEncoder == null) {
            setStoreDataEncoder(new StoreDataEncoder());
        }

        return _storeDataEncoder;
    }

    @Override
    public GpVersion getGpVersion() {
        return _gpVersion;
    }

    @Override
    public void setGetStatusResponseIterator(
            IGetStatusResponseIterator getStatusResponseIterator) {

        // The helper is stored first and then linked back to this builder; a null argument throws
        // NullPointerException at the link call.
        this._getStatusResponseIterator = getStatusResponseIterator;

        getStatusResponseIterator.setApduBuilder(this);
    }

    @Override
    public void setInstallDataEncoder(IInstallDataEncoder installDataEncoder) {

        this._installDataEncoder = installDataEncoder;

        installDataEncoder.setApduBuilder(this);
    }

    @Override
    public void setMaxDataLength(int maxLength) {

        // Only positive values are accepted; the block size is still capped by the version
        // property and reduced by the secure reserve.
        if (maxLength <= 0)
            throw new IllegalArgumentException("max data length is not larger than zero");

        _maxDataLength = maxLength;
    }

    @Override
    public void setMaxSecureDataLength(int maxLength) {

        // Zero is allowed and means no reserve. A reserve that reaches the data limit makes
        // getPlainMaxDataLength throw later.
        if (maxLength < 0)
            throw new IllegalArgumentException("max secure data length is negative");

        _maxSecureDataLength = maxLength;
    }

    @Override
    public void setPutKeyDataEncoder(IPutKeyDataEncoder keyDataEncoder) {

        this._putKeyDataEncoder = keyDataEncoder;

        keyDataEncoder.setApduBuilder(this);
    }

    @Override
    public void setSecurityDomainManagementData(
            GpSecurityDomainManagementData securityDomainManagementData) {

        this._securityDomainManagementData = securityDomainManagementData;
    }

    @Override
    public void setStoreDataEncoder(IStoreDataEncoder storeDataEncoder) {

        this._storeDataEncoder = storeDataEncoder;

        storeDataEncoder.setApduBuilder(this);
    }

    @Override
    public void setVersion(GpVersion gpVersion) {

        // The version is replaced first so that helpers refreshing below read the new properties.
        // Only helpers that have already been created are refreshed.
        this._gpVersion = gpVersion;

        if (_getStatusResponseIterator != null)
            _getStatusResponseIterator.updateProperties();

        if (_installDataEncoder != null)
            _installDataEncoder.updateProperties();

        if (_putKeyDataEncoder != null)
            _putKeyDataEncoder.updateProperties();

        if (_storeDataEncoder != null)
            _storeDataEncoder.updateProperties();

    }
    @Override
    public boolean isMultipleKey() {
        return isMultipleKey;
    }

    /**
     * Returns the value just stored; getPutKeyApdus calls it with each encoding's multi-key flag.
     */
    public boolean setMultipleKey(boolean multipleKey) {
        isMultipleKey = multipleKey;
        return isMultipleKey;
    }
}

package com.melnerio.offcard.gp.card.apdu;

import com.melnerio.offcard.crypto.CipherTransformation;
import com.melnerio.offcard.crypto.Cryptography;
import com.melnerio.offcard.crypto.IRsaCrtKey;
import com.melnerio.offcard.crypto.IRsaPublicKey;
import com.melnerio.offcard.gp.keysets.EtsiDesDapKeySet;
import com.melnerio.offcard.gp.keysets.GpAesConfidentialLoadingKeySet;
import com.melnerio.offcard.gp.keysets.GpAesDataEncryptionKeySet;
import com.melnerio.offcard.gp.keysets.GpConfidentialLoadingKeySet;
import com.melnerio.offcard.gp.keysets.GpDataEncryptionKeySet;
import com.melnerio.offcard.gp.keysets.GpDelegatedManagementDesKeySet;
import com.melnerio.offcard.gp.keysets.GpDelegatedManagementKeySet;
import com.melnerio.offcard.gp.keysets.GpDesDapVerificationKeySet;
import com.melnerio.offcard.gp.keysets.GpGenericKey;
import com.melnerio.offcard.gp.keysets.GpGenericKeyComponent;
import com.melnerio.offcard.gp.keysets.GpGenericKeySet;
import com.melnerio.offcard.gp.keysets.GpKeyInformation.KeyType;
import com.melnerio.offcard.gp.keysets.GpPskTlsKeySet;
import com.melnerio.offcard.gp.keysets.GpReceiptKeySet;
import com.melnerio.offcard.gp.keysets.GpRsaDapVerificationKeySet;
import com.melnerio.offcard.gp.keysets.GpRsaPrivateCrtKeySet;
import com.melnerio.offcard.gp.keysets.GpSecureChannel03KeySet;
import com.melnerio.offcard.gp.keysets.IGpDataEncryptor;
import com.melnerio.offcard.gp.keysets.IGpKeySet;
import com.melnerio.offcard.gp.keysets.IGpSecureChannelKeySet;
import com.melnerio.offcard.gp.keysets.OtaKeySet;
import com.melnerio.offcard.gp.keysets.VisaSecureChannelKeySet;
import com.melnerio.offcard.gp.open.GpEnvironment;
import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.InvalidDataException;
import com.melnerio.offcard.util.Tlv;
import com.melnerio.offcard.util.tlv.BerLengthCodec;

import java.util.ArrayList;
import java.util.List;

/**
 * The {@code PutKeyDataEncoder} class is a builder helper class to encode
 * key data fields for the GlobalPlatform PUT KEY command.
 */
public class PutKeyDataEncoder extends GpApduSecureDataCodec implements
    IPutKeyDataEncoder {

    /** Cached property value, see {@link #updateProperties()}. */
    int                                 _aesKcvPattern         = 0x01;

    /** Cached property value, see {@link #updateProperties()}. */
    boolean                             _chaining              = false;

    /** Cached property value, see {@link #updateProperties()}. */
    int                                 _desAlgortihmIdentifier  = 0x80;

    /** Cached property value, see {@link #updateProperties()}. */
    boolean                             _emptyKeyTransfer      = false;

    /** Cached property value, see {@link #updateProperties()}. */
    int                                 _minNewKeySetVersion   = 0x01;

    /** Cached property value, see {@link #updateProperties()}. */
    boolean                             _rsaVisa201            = false;

    /** Cached property value, see {@link #updateProperties()}. */
    boolean                             _rsaDmNotGp            = false;

    /**
     * Returns the key set version of the specified key set after checking
     * that it lies between the configured minimum and 0x7F.
     * 
     * @param keySet is the key set.
     * @return the key set version.
     */
    protected int assertKeySetVersion(IGpKeySet keySet) {
        // The accepted range is the configured minimum (Cmd.PutKey.KeySet.Kv.Min, default 0x01) up
        // to 0x7F. Example: 0x80 is always rejected.
        int keySetVersion =
                        ((IGpKeySet) keySet).getKeySetVersion();
        if (keySetVersion < _minNewKeySetVersion
                || keySetVersion > 0x7F)
            throw new IllegalArgumentException("illegal new key set version");
        return keySetVersion;
    }

    /**
     * A key set without a CRT key is rejected here, so the encoder never dereferences a null key.
     */
    private IRsaCrtKey assertRsaCrtKey(GpRsaPrivateCrtKeySet rsaKeySet) {
        IRsaCrtKey crtKey = rsaKeySet.getCrtKey();
        if (crtKey == null)
            throw new InvalidDataException(
                            "RSA private CRT key set does not include a CRT key");

        return (IRsaCrtKey) crtKey;
    }

    private IRsaPublicKey assertDelegateMgmtKeySet(
                                                   GpDelegatedManagementKeySet keySet) {
        // Casting null succeeds, so a missing key is not rejected here. Only a key that is not an
        // RSA public key raises InvalidDataException.
        try {
            return (IRsaPublicKey) keySet
                   .getDelegatedManagementKey();
        }
        catch (ClassCastException e) {
            throw new InvalidDataException(
                            "RSA delegated management key set does not include a public key");
        }
    }

    private IRsaPublicKey assertDapVerificationKeySet(
                                                      GpRsaDapVerificationKeySet keySet) {
        try {
            return (IRsaPublicKey) keySet.getDapKey();
        }
        catch (ClassCastException e) {
            throw new InvalidDataException(
                            "RSA DAP verification key set does not include a public key");
        }
    }

    /**
     * Encodes a GlobalPlatform AES data encryption key set to the PUT KEY
     * command parameters.
     * 
     * @param keySet is a GlobalPlatform data encryption key set.
     * @return the encoded key data with a bitmap the compliances with
     *         GlobalPlatform specifications and contains all data to exchange
     *         the key set with the smart card in one OFF-CARD to IOS secure
     *         channel.
     */
    @Override
    public EncodedKeyData encodeAesDataEncryptionKeySet(
                                                        GpAesDataEncryptionKeySet keySet) {
        Bytes data = new Bytes();
        data.append(assertKeySetVersion(keySet));
        data.append(getEncryptedKeyDataField(KeyType.Aes,
                        keySet.getKeyValue()));
        // With Cmd.PutKey.P2MultipleDes set, the bytes 0x04 0x00 are appended, and the same flag
        // is passed as the second EncodedKeyData argument.
        if (_emptyKeyTransfer) data.append(0x04).append(0x00);

        return new EncodedKeyData(_chaining, _emptyKeyTransfer, data);
    }

    /**
     * Encodes a GlobalPlatform Confidential Loading key set to the PUT KEY
     * command parameters.
     * 
     * @param keySet is a GlobalPlatform Confidential Loading key set.
     * @return the encoded key data with a bitmap the compliances with
     *         GlobalPlatform specifications and contains all data to exchange
     *         the key set with the smart card in one OFF-CARD to IOS secure
     *         channel.
     */
    @Override
    public EncodedKeyData encodeConfidentialLoadingKeySet(
                                                          GpConfidentialLoadingKeySet keySet) {
        Bytes data = new Bytes();
        data.append(assertKeySetVersion(keySet));
        data.append(getEncryptedKeyDataField(keySet.getKeyValue()));
        if (_emptyKeyTransfer) data.append(0x04).append(0x00);

        return new EncodedKeyData(_chaining, _emptyKeyTransfer, data);
    }

    /**
     * Encodes a GlobalPlatform AES Confidential Loading key set to the PUT KEY
     * command parameters.
     * 
     * @param keySet is a GlobalPlatform AES Confidential Loading key set.
     * @return the encoded key data with a bitmap the compliances with
     *         GlobalPlatform specifications and contains all data to exchange
     *         the key set with the smart card in one OFF-CARD to IOS secure
     *         channel.
     */
    @Override
    public EncodedKeyData encodeAesConfidentialLoadingKeySet(
                                                             GpAesConfidentialLoadingKeySet keySet) {
        Bytes data = new Bytes();
        data.append(assertKeySetVersion(keySet));
        data.append(getEncryptedKeyDataField(KeyType.Aes,
                        keySet.getKeyValue()));
        if (_emptyKeyTransfer) data.append(0x04).append(0x00);

        return new EncodedKeyData(_chaining, _emptyKeyTransfer, data);
    }

    /**
     * Encodes a GlobalPlatform data encryption key set to the PUT KEY command
     * parameters.
     * 
     * @param keySet is a GlobalPlatform data encryption key set.
     * @return the encoded key data with a bitmap the compliances with
     *         GlobalPlatform specifications and contains all data to exchange
     *         the key set with the smart card in one OFF-CARD to IOS secure
     *         channel.
     */
    @Override
    public EncodedKeyData encodeDataEncryptionKeySet(GpDataEncryptionKeySet keySet) {
        Bytes data = new Bytes();
        data.append(assertKeySetVersion(keySet));
        data.append(getEncryptedKeyDataField(keySet.getKeyValue()));
        if (_emptyKeyTransfer) data.append(0x04).append(0x00);

        return new EncodedKeyData(_chaining, _emptyKeyTransfer, data);
    }

    /**
     * Encodes a GlobalPlatform delegated management key set to the PUT KEY
     * command parameters.
     * 
     * @param keySet is a GlobalPlatform delegated management key set.
     * @return the encoded key data with a bitmap the compliances with
     *         GlobalPlatform specifications and contains all data to exchange
     *         the key set with the smart card in one OFF-CARD to IOS secure
     *         channel.
     */
    @Override
    public EncodedKeyData encodeDelegatedManagementKeySet(
                                                          GpDelegatedManagementKeySet keySet) {
        IRsaPublicKey publicKey = assertDelegateMgmtKeySet(keySet);

        // In this mode the exponent and modulus form a single field. An optional receipt key is
        // appended, and it alone decides the second EncodedKeyData flag.
        if (_rsaDmNotGp) {
            Bytes data = new Bytes();
            data.append(assertKeySetVersion(keySet));
            data.append(getRsaKeyDataField(publicKey.getModulus(),
                            publicKey.getPublicExponent()));
            boolean chaining = false;
            if (keySet.getReceiptKeyValue() != null) {
                chaining = true;
                data.append(getEncryptedKeyDataField(keySet
                                .getReceiptKeyValue()));
            }
            return new EncodedKeyData(_chaining, chaining, data);
        }

        // Without chaining, the non-GP layout above is skipped and the GP two-block layout below
        // is used.
        int keySetVersion = assertKeySetVersion(keySet);

        if (_chaining)
            return encodeKeyComponentWithChaining(publicKey, keySetVersion);

        // Without chaining, the exponent and the modulus go in two separate data blocks. Each
        // block starts with the key set version and ends with a 0x00 byte.
        Bytes[] apduData = { new Bytes(), new Bytes() };
        apduData[0].append(keySetVersion);
        apduData[0].append(getRsaKeyExponentDataField(publicKey
                        .getPublicExponent()));
        apduData[0].append(0x00);
        apduData[1].append(assertKeySetVersion(keySet));
        apduData[1].append(getRsaKeyModulusDataField(publicKey
                        .getModulus()));
        apduData[1].append(0x00);

        return new EncodedKeyData(_chaining, false, apduData);
    }

    /**
     * Encodes a GlobalPlatform delegated management DES key set to the PUT KEY
     * command parameters.
     * 
     * @param keySet is a GlobalPlatform delegated management DES key set.
     * @return the encoded key data with a bitmap the compliances with
     *         GlobalPlatform specifications and contains all data to exchange
     *         the key set with the smart card in one OFF-CARD to IOS secure
     *         channel.
     */
    @Override
    public EncodedKeyData encodeDelegatedManagementDesKeySet(
                                                             GpDelegatedManagementDesKeySet keySet) {
        Bytes data = new Bytes();
        data.append(assertKeySetVersion(keySet));
        data.append(getEncryptedKeyDataField(keySet.getDelegatedManagementKey()));
        boolean chaining = false;
        // The receipt key is optional. When present it follows the delegated management key, and
        // it alone decides the second flag.
        if (keySet.getReceiptKeyValue() != null) {
            chaining = true;
            data.append(getEncryptedKeyDataField(keySet.getReceiptKeyValue()));
        }

        return new EncodedKeyData(_chaining, chaining, data);
    }

    /**
     * Encodes a GlobalPlatform DES DAP verification key set to the PUT KEY
     * command parameters.
     * 
     * @param keySet is a GlobalPlatform DES DAP verification key set.
     * @return the encoded key data with a bitmap the compliances with
     *         GlobalPlatform specifications and contains all data to exchange
     *         the key set with the smart card in one OFF-CARD to IOS secure
     *         channel.
     */
    @Override
    public EncodedKeyData encodeDesDapVerificationKeySet(
                                                         GpDesDapVerificationKeySet keySet) {
        Bytes data = new Bytes();
        data.append(assertKeySetVersion(keySet));
        data.append(getEncryptedKeyDataField(keySet.getKeyValue()));
        if (_emptyKeyTransfer) data.append(0x04).append(0x00);

        return new EncodedKeyData(_chaining, _emptyKeyTransfer, data);
    }

    /**
     * Encodes an ETSI DES DAP key set to the PUT KEY command parameters.
     * 
     * @param keySet is an ETSI DES DAP key set.
     * @return the encoded key data with a bitmap the compliances with
     *         GlobalPlatform specifications and contains all data to exchange
     *         the key set with the smart card in one OFF-CARD to IOS secure
     *         channel.
     */
    @Override
    public EncodedKeyData encodeEtsiDesDapKeySet(EtsiDesDapKeySet keySet) {
        Bytes data = new Bytes();
        data.append(assertKeySetVersion(keySet));
        data.append(getEncryptedKeyDataField(keySet.getKeyValue()));
        if (_emptyKeyTransfer) data.append(0x04).append(0x00);

        return new EncodedKeyData(_chaining, _emptyKeyTransfer, data);
    }

    /**
     * Encodes a GlobalPlatform generic key set to the PUT KEY command
     * parameters.
     * 
     * @param keySet is a GlobalPlatform generic key set.
     * @see GpGenericKeySet
     */
    @Override
    public EncodedKeyData encodeGenericKeySet(GpGenericKeySet keySet) {
        GpGenericKey[] keys = keySet.getKeys();
        // An empty key set is rejected before choosing a path, so both encoders can assume at
        // least one key.
        if (keys.length == 0) throw new IllegalArgumentException(
                        "empty key set");

        if (_chaining)
            return encodeGenericKeySetWithChaining(keySet);
        else
            return encodeGenericKeySetNoChaining(keySet);
    }

    private EncodedKeyData encodeGenericKeySetWithChaining(
                                                           GpGenericKeySet keySet) {
        List<Bytes> data = new ArrayList<Bytes>();
        int dataLength = _apduBuilder.getPlainMaxDataLength();

        Bytes keySetVersion = new Bytes().append(assertKeySetVersion(keySet));
        addDataToDataList(data, keySetVersion, dataLength);

        GpGenericKey[] keys = keySet.getKeys();
        for (int i = 0; i < keys.length; i++) {
            GpGenericKeyComponent[] components = keys[i].getComponents();
            for (int j = 0; j < components.length; j++) {
                // Each component contributes a header (encoding plus length) and then its value.
                // Both go through addDataToDataList, so they may be split across blocks.
                KeyType keyType = KeyType.from(components[j].getTypeCoding());
                Bytes[] paddedComponent = { components[j].getValue() };
                padKeyComponents(paddedComponent);
                Bytes keyComponentValue = paddedComponent[0];
                addKeyEncodingAndKeyComponentLength(data, keyType
                                .getEncoded(), keyComponentValue
                                .getLength(), dataLength);
                Bytes value = null;
                // Under chaining, a component is encrypted only when its type has an algorithm and
                // either the encryptor is AES or the type encoding is 0xB1. Otherwise the padded
                // plain value is sent. The length header written above uses the padded plain
                // length.
                if (keyType.getEncrytionAlgorithm() != null
                                && (isAesEncryptor() || keyType.getEncoded() == 0xB1)) {
                    if (getDataEncryptor() == null)
                            throw new java.lang.IllegalStateException(
                                            "secure channel not available for put key encoder"); //$NON-NLS-1$
                    value =
                                          getDataEncryptor().encryptData(
                                                          keyType
                                                          .getEncrytionAlgorithm(),
                                                          (Bytes) keyComponentValue.clone());
                }
                if (value != null)
                    addDataToDataList(data, value, dataLength);
                else
                    addDataToDataList(data, keyComponentValue, dataLength);
            }
        }
        // The second flag is true only when the set holds more than one key.
        return new EncodedKeyData(_chaining, keys.length > 1, data
                        .toArray(new Bytes[data.size()]));
    }

    @Override
    public EncodedKeyData encodeGenericKeySetNoChaining(
                                                        GpGenericKeySet keySet) {
        int keySetVersion = assertKeySetVersion(keySet);
        int dataLength = _apduBuilder.getPlainMaxDataLength();

        List<Bytes> keyData = new ArrayList<Bytes>();
        keyData.add(new Bytes().append(keySetVersion));
        GpGenericKey[] keys = keySet.getKeys();
        for (int i = 0; i < keys.length; i++) {
            GpGenericKey key = keys[i];
            for (int j = 0; j < key.getComponents().length; j++) {
                Bytes keyEntry =
                                getGenericKeyComponentDataField(key
                                                .getComponents()[j]);
                // A component field is never split. If it does not fit into the current block, a
                // new block starting with the key set version is opened for it.
                Bytes lastKeyData = keyData.get(keyData.size() - 1);
                if (lastKeyData.getLength() + keyEntry.getLength() <= dataLength) {
                    lastKeyData.append(keyEntry);
                }
                else {
                    Bytes bytes = new Bytes();
                    bytes.append(keySetVersion);
                    bytes.append(keyEntry);
                    keyData.add(bytes);
                }
            }
        }

        return new EncodedKeyData(_chaining, keys.length > 1, keyData
                        .toArray(new Bytes[keyData.size()]));
    }

    /**
     * Encodes a GlobalPlatform over-the-air key set to the PUT KEY command
     * parameters.
     * 
     * @param keySet is an over-the-air key set.
     * @return the encoded key data with a bitmap the compliances with
     *         GlobalPlatform specifications and contains all data to exchange
     *         the key set with the smart card in one OFF-CARD to IOS secure
     *         channel.
     */
    @Override
    public EncodedKeyData encodeOtaKeySet(OtaKeySet keySet) {
        Bytes data = new Bytes();
        data.append(assertKeySetVersion(keySet));
        // The cipher and check keys are always present, and the data encryption key is optional.
        // All three use the key set's single key type.
        data.append(getEncryptedKeyDataField(keySet.getKeyType(), keySet
                        .getCipherKeyValue()));
        data.append(getEncryptedKeyDataField(keySet.getKeyType(), keySet
                        .getCheckKeyValue()));
        if (keySet.getDataEncKeyValue() != null)
            data.append(getEncryptedKeyDataField(keySet.getKeyType(),
                            keySet.getDataEncKeyValue()));

        return new EncodedKeyData(_chaining, true, data);
    }

    /**
     * Encodes a GlobalPlatform pre-shared key TLS key set to the PUT KEY
     * command parameters.
     * 
     * @param keySet is a GlobalPlatform pre-shared key TLS key set.
     * @return the encoded key data with a bitmap the compliances with
     *         GlobalPlatform specifications and contains all data to exchange
     *         the key set with the smart card in one OFF-CARD to IOS secure
     *         channel.
     */
    @Override
    public EncodedKeyData encodePskTlsKeySet(GpPskTlsKeySet keySet) {
        if (getDataEncryptor() == null)
            throw new java.lang.IllegalStateException(
                            "secure channel not available for put key encoder");
        IGpDataEncryptor dataEncryptor = getDataEncryptor();

        // A data encryption algorithm, when given, must equal the encryptor's default. When none
        // is given, the key goes into the field unencrypted.
        if (keySet.getDataEncryptionAlgorithm() != null
                        && !keySet.getDataEncryptionAlgorithm().equals(
                                        dataEncryptor
                                        .getDefaultDataEncryptionAlgorithm()))
            throw new java.lang.IllegalStateException(
                            "wrong data encrpytion algorithm");

        Bytes plainKeyValue = keySet.getKey().getValue();
        Bytes keyValue = plainKeyValue;
        if (keySet.getDataEncryptionAlgorithm() != null)
            keyValue =
                       getDataEncryptor().encryptData(keySet
                                       .getDataEncryptionAlgorithm(),
                                       (Bytes) plainKeyValue.clone());

        Bytes data = new Bytes();
        data.append(assertKeySetVersion(keySet));
        // Layout: tag 0x85, a length of cipher text plus 1, the plain key length, the key, then
        // 0x03 and the first 3 bytes of the key's hash. The hash is computed over the plain value,
        // not the sent one.
        data.append(0x85);
        data.append(keyValue.getLength() + 1);
        data.append(plainKeyValue.getLength());
        data.append(keyValue);
        data.append(3);
        data
                        .append(Cryptography.getInstance()
                                        .hash(
                                              keySet
                                              .getKeyChackValueAlgorithm(),
                                              (Bytes) plainKeyValue.clone())
                                              .getLeft(3));

        return new EncodedKeyData(_chaining, false, data);
    }

    /**
     * Encodes a GlobalPlatform receipt key set to the PUT KEY command
     * parameters.
     * 
     * @param keySet is a GlobalPlatform receipt key set.
     * @return the encoded key data with a bitmap the compliances with
     *         GlobalPlatform specifications and contains all data to exchange
     *         the key set with the smart card in one OFF-CARD to IOS secure
     *         channel.
     */
    @Override
    public EncodedKeyData encodeReceiptKeySet(GpReceiptKeySet keySet) {
        Bytes data = new Bytes();
        data.append(assertKeySetVersion(keySet));
        data.append(getEncryptedKeyDataField(keySet.getKeyValue()));
        if (_emptyKeyTransfer) data.append(0x04).append(0x00);

        return new EncodedKeyData(_chaining, _emptyKeyTransfer, data);
    }

    /**
     * Encodes a GlobalPlatform RSA DAP key set to the PUT KEY command
     * parameters.
     * 
     * @param keySet is a GlobalPlatform RSA DAP verification key set.
     * @return the encoded key data with a bitmap the compliances with
     *         GlobalPlatform specifications and contains all data to exchange
     *         the key set with the smart card in one OFF-CARD to IOS secure
     *         channel.
     */
    @Override
    public EncodedKeyData encodeRsaDapVerificationKeySet(
                                                         GpRsaDapVerificationKeySet keySet) {
        IRsaPublicKey publicKey = assertDapVerificationKeySet(keySet);

        int keySetVersion = assertKeySetVersion(keySet);

        if (_chaining)
            return encodeKeyComponentWithChaining(publicKey, keySetVersion);

        Bytes keyData =
                        getRsaKeyDataField(publicKey.getModulus(), publicKey
                                        .getPublicExponent());
        Bytes data = new Bytes();
        data.append(keySetVersion);
        data.append(keyData);

        return new EncodedKeyData(_chaining, false, data);
    }

    /**
     * Encodes a GlobalPlatform RSA private CRT key set to the PUT KEY command
     * parameters.
     * 
     * @param keySet is a GlobalPlatform RSA private CRT key set.
     * @return the encoded key data with a bitmap the compliances with
     *         GlobalPlatform specifications and contains all data to exchange
     *         the key set with the smart card in one OFF-CARD to IOS secure
     *         channel.
     */
    @Override
    public EncodedKeyData encodeRsaPrivateCrtKeySet(GpRsaPrivateCrtKeySet keySet) {
        // Every CRT component is encrypted, so an open secure channel is required before any
        // encoding starts.
        if (getDataEncryptor() == null)
            throw new java.lang.IllegalStateException(
                            "secure channel not available for put key encoder");
        IRsaCrtKey crtKey = assertRsaCrtKey(keySet);

        // The components and keyTypes are parallel arrays. Their order (P, Q, inverse Q, DP, DQ)
        // fixes the order on the wire, so both arrays must change together.
        Bytes[] keyComponents =
                        { crtKey.getPrimeP(), crtKey.getPrimeQ(),
                        crtKey.getInverseQ(), crtKey.getPrimeExponentP(),
                        crtKey.getPrimeExponentQ() };
        padKeyComponents(keyComponents);
        KeyType[] keyTypes =
                        { KeyType.RsaPrivatePrimeP, KeyType.RsaPrivatePrimeQ,
                        KeyType.RsaPrivateInverseQ, KeyType.RsaPrivatePrimeExponentDP,
                        KeyType.RsaPrivatePrimeExponentDQ };

        List<Bytes> keyData = null;
        int dataLength = _apduBuilder.getPlainMaxDataLength();

        int keySetVersion = assertKeySetVersion(keySet);
        if (_chaining)
            keyData =
                      createKeyDataListWithChaining(keySetVersion,
                                      keyComponents, keyTypes, dataLength);
        else
            keyData =
                      createKeyDataListNoChaining(keySetVersion,
                                      keyComponents, keyTypes, dataLength);

        return new EncodedKeyData(_chaining, false, keyData
                        .toArray(new Bytes[keyData.size()]));
    }

    /**
     * Encodes a GlobalPlatform SCP03 AES secure channel key set to the PUT KEY
     * command parameters.
     * 
     * @param keySet is a GlobalPlatform SCP03 AES secure channel key set.
     * @return the encoded key data with a bitmap the compliances with
     *         GlobalPlatform specifications and contains all data to exchange
     *         the key set with the smart card in one OFF-CARD to IOS secure
     *         channel.
     */
    @Override
    public EncodedKeyData encodeSecureChannel03KeySet(GpSecureChannel03KeySet keySet) {
        // All three keys are written, so a missing data encryption key is rejected before any
        // encryption happens.
        if (keySet.getDataEncKeyValue() == null)
            throw new IllegalArgumentException(
                            "Secure channel data encryption key not specified");

        int keySetVersion = assertKeySetVersion(keySet);
        int dataLength = _apduBuilder.getPlainMaxDataLength();

        if (_chaining)
            return encodeSecureChannelKeySetWithChaining(keySet, keySetVersion,
                            dataLength);

        Bytes data = new Bytes();
        data.append(keySetVersion);
        data.append(getEncryptedKeyDataField(KeyType.Aes, keySet
                        .getScEncKeyValue()));
        data.append(getEncryptedKeyDataField(KeyType.Aes, keySet
                        .getScMacKeyValue()));
        data.append(getEncryptedKeyDataField(KeyType.Aes, keySet
                        .getDataEncKeyValue()));
        return new EncodedKeyData(_chaining, true, data);
    }

    private EncodedKeyData encodeSecureChannelKeySetWithChaining(
                                                                 IGpSecureChannelKeySet keySet, int keySetVersion, int dataLength) {
        // The three keys are encrypted and encoded first. Only then is padding applied and the
        // result chunked.
        Bytes[] keyComponents =
                        {
                        getEncryptedKeyDataField(KeyType.Aes, keySet
                                        .getScEncKeyValue()),
                                        getEncryptedKeyDataField(KeyType.Aes, keySet
                                                        .getScMacKeyValue()),
                                                        getEncryptedKeyDataField(KeyType.Aes, keySet
                                                                        .getDataEncKeyValue()) };
        padKeyComponents(keyComponents);

        KeyType[] keyTypes =
                        { KeyType.Aes, KeyType.Aes, KeyType.Aes };

        // Only the first block begins with the key set version.
        List<Bytes> keyData =
                        createKeyDataListASEChaining(keySetVersion,
                                        keyComponents, keyTypes, dataLength);
        return new EncodedKeyData(_chaining, true, (Bytes[]) keyData
                        .toArray(new Bytes[keyData.size()]));
    }

    /**
     * Encodes a GlobalPlatform SCP02 secure channel key set to the PUT KEY
     * command parameters.
     * 
     * @param keyType is the key type.
     * @param keySet is a GlobalPlatform SCP02 secure channel key set.
     * @return the encoded key data with a bitmap the compliances with
     *         GlobalPlatform specifications and contains all data to exchange
     *         the key set with the smart card in one OFF-CARD to IOS secure
     *         channel.
     */
    @Override
    public EncodedKeyData encodeSecureChannelKeySet(KeyType keyType,
                    IGpSecureChannelKeySet keySet) {
        // A Visa key set is derived before use, from its static diversification data if it has
        // any, otherwise from the open secure channel. It therefore needs either of the two.
        if (keySet instanceof VisaSecureChannelKeySet) {
            if (keySet.getStaticKeyDivData() != null) {
                keySet.derive(keySet.getStaticKeyDivData());
            }
            else {
                if (_secureChannel == null)
                    throw new java.lang.IllegalStateException(
                                    "secure channel not available for put key encoder"); //$NON-NLS-1$
                keySet.derive(_secureChannel.getSecureChannelData());
            }
        }

        // The data encryption key is checked only after a Visa derivation, since derivation may be
        // what supplies it.
        if (keySet.getDataEncKeyValue() == null)
            throw new IllegalArgumentException(
                            "Secure channel data encryption key not specified");
        int keySetVersion = assertKeySetVersion(keySet);
        // This overload sizes blocks with getMaxDataLength. The other encoders use
        // getPlainMaxDataLength.
        int dataLength = _apduBuilder.getMaxDataLength();

        if (_chaining)
            return encodeSecureChannelKeySetWithChaining(keySet, keySetVersion,
                            dataLength);

        Bytes data = new Bytes();
        data.append(keySetVersion);
        data.append(getEncryptedKeyDataField(keyType, keySet
                        .getScEncKeyValue()));
        data.append(getEncryptedKeyDataField(keyType, keySet
                        .getScMacKeyValue()));
        data.append(getEncryptedKeyDataField(keyType, keySet
                        .getDataEncKeyValue()));
        return new EncodedKeyData(_chaining, true, data);
    }

    /**
     * Encodes a GlobalPlatform SCP02 secure channel key set to the PUT KEY
     * command parameters.
     * 
     * @param keySet is a GlobalPlatform SCP02 secure channel key set.
     * @return the encoded key data with a bitmap the compliances with
     *         GlobalPlatform specifications and contains all data to exchange
     *         the key set with the smart card in one OFF-CARD to IOS secure
     *         channel.
     */
    @Override
    public EncodedKeyData encodeSecureChannelKeySet(IGpSecureChannelKeySet keySet) {
        if (keySet instanceof VisaSecureChannelKeySet) {
            if (keySet.getStaticKeyDivData() != null) {
                keySet.derive(keySet.getStaticKeyDivData());
            }
            else {
                if (_secureChannel == null)
                    throw new java.lang.IllegalStateException(
                                    "secure channel not available for put key encoder"); //$NON-NLS-1$
                keySet.derive(_secureChannel.getSecureChannelData());
            }
        }

        if (keySet.getDataEncKeyValue() == null)
            throw new IllegalArgumentException(
                            "Secure channel data encryption key not specified");

        Bytes data = new Bytes();
        data.append(assertKeySetVersion(keySet));
        data.append(getEncryptedKeyDataField(keySet.getScEncKeyValue()));
        data.append(getEncryptedKeyDataField(keySet.getScMacKeyValue()));
        data.append(getEncryptedKeyDataField(keySet.getDataEncKeyValue()));

        return new EncodedKeyData(_chaining, true, data);
    }

    /**
     * Converts the specified key value to a GlobalPlatform specified encrypted
     * key field.
     * 
     * @param keyValue is the plain key value. It must not be null.
     * @return the encrypted key field.
     */
    protected Bytes getEncryptedKeyDataField(Bytes keyValue) {
        if (getDataEncryptor() == null)
            throw new java.lang.IllegalStateException(
                            "secure channel not available for put key encoder");

        // Field layout: algorithm identifier (property Cmd.PutKey.DesId, default 0x80), an outer
        // length only for an AES encryptor, the plain key length, the encrypted key, 0x03, and a
        // 3-byte check value. Example: a 16-byte key under a DES encryptor gives 0x80 0x10, then
        // the cipher text, then 0x03 and the KCV.
        Bytes encProdKeyValue = new Bytes();
        encProdKeyValue.append(keyValue.getLength());
        encProdKeyValue.append(getDataEncryptor().encryptData(
                        (Bytes) keyValue.clone()));

        Bytes encodedKey = new Bytes();
        encodedKey.append(_desAlgortihmIdentifier);
        // The outer length counts the inner length byte plus the cipher text. Example: 16 bytes of
        // cipher text give 0x11.
        if (isAesEncryptor()) encodedKey.append(encProdKeyValue.getLength());
        encodedKey.append(encProdKeyValue);
        encodedKey.append(3);
        // This overload always asks for a DESede check. getKeyCheckValue switches it to single DES
        // for keys shorter than 16 bytes.
        encodedKey.append(getKeyCheckValue("DESede/ECB/ISO9797-1M1Padding",
                        keyValue));

        return encodedKey;
    }

    /**
     * Converts the specified key value to an encrypted key field.
     * 
     * @param keyType is the key type.
     * @param value is the plain key value. It must not be null.
     * @return the encrypted key field.
     */
    protected Bytes getEncryptedKeyDataField(KeyType keyType, Bytes value) {
        if (getDataEncryptor() == null)
            throw new java.lang.IllegalStateException(
                            "secure channel not available for put key encoder");

        Bytes encProdKeyValue = new Bytes();
        encProdKeyValue.append(value.getLength());
        encProdKeyValue.append(getDataEncryptor().encryptData(
                        (Bytes) value.clone()));

        Bytes encodedKey = new Bytes();
        // Same layout as the DES overload. The key type supplies both the leading encoding byte
        // and the check algorithm.
        encodedKey.append(keyType.getEncoded());
        if (isAesEncryptor()) encodedKey.append(encProdKeyValue.getLength());
        encodedKey.append(encProdKeyValue);
        encodedKey.append(3);
        encodedKey.append(getKeyCheckValue(keyType.getCheckAlgorithm(), value));

        return encodedKey;
    }

    /**
     * Converts the specified generic key component to a key component field,
     * encrypting the value if its key type requires it.
     * 
     * @param keyComponent is the key component.
     * @return the converted key component.
     */
    protected Bytes getGenericKeyComponentDataField(
                                                    GpGenericKeyComponent keyComponent) {
        KeyType keyType = KeyType.from(keyComponent.getTypeCoding());
        Bytes keyComponentValue = keyComponent.getValue();

        Bytes keyComponentField = new Bytes();
        keyComponentField.append(keyComponent.getTypeCoding());

        if (keyType.getEncrytionAlgorithm() != null) {
            if (getDataEncryptor() == null)
                throw new java.lang.IllegalStateException(
                                "secure channel not available for put key encoder");
            Bytes encryptedKeyComponentValue =
                                             getDataEncryptor().encryptData(
                                                             keyType
                                                             .getEncrytionAlgorithm(),
                                                             (Bytes) keyComponentValue.clone());

            // With an AES encryptor, or for key type encoding 0xB1, the value is wrapped as a
            // length field, then the plain length followed by the cipher text. Other encrypted
            // types carry only the cipher text length.
            if (isAesEncryptor()) {
                Bytes encProdKeyValue = new Bytes();
                encProdKeyValue.append(getLengthField(keyComponentValue
                                .getLength()));
                encProdKeyValue.append(encryptedKeyComponentValue);
                keyComponentField.append(getLengthField(encProdKeyValue
                                .getLength()));
                keyComponentField.append(encProdKeyValue);
            }
            else if (keyType.getEncoded() == 0xB1) {
                Bytes encProdKeyValue = new Bytes();
                encProdKeyValue.append(getLengthField(keyComponentValue
                                .getLength()));
                encProdKeyValue.append(encryptedKeyComponentValue);
                keyComponentField.append(getLengthField(encProdKeyValue
                                .getLength()));
                keyComponentField.append(encProdKeyValue);
            }
            else {
                keyComponentField.append(getLengthField(encryptedKeyComponentValue
                                .getLength()));
                keyComponentField.append(encryptedKeyComponentValue);
            }

            // A type without a check algorithm still gets a zero-length check field (0x00), so the
            // field layout stays fixed.
            if (keyType.getCheckAlgorithm() != null) {
                Bytes keyCheckValue =
                                getKeyCheckValue(keyType.getCheckAlgorithm(),
                                                (Bytes) keyComponentValue.clone());
                keyComponentField.append(getLengthField(keyCheckValue
                                .getLength()));
                keyComponentField.append(keyCheckValue);
            }
            else {
                keyComponentField.append(0x00);
            }
        }
        else {
            // Types without an encryption algorithm are sent in plain text, with only a length
            // field and no check value field.
            keyComponentField.append(getLengthField(keyComponentValue
                            .getLength()));
            keyComponentField.append(keyComponentValue);
        }

        return keyComponentField;
    }

    /**
     * Returns the key check value of the specified key.
     * 
     * @param algorithm is the used key check algorithm.
     * @param key is the clear-text key.
     * @return the 3 bytes key check value.
     */
    protected Bytes getKeyCheckValue(String algorithm, Bytes key) {
        CipherTransformation transformation =
                                            new CipherTransformation(
                                                            algorithm);
        // The algorithm follows the key length. An 8-byte-plus DES key becomes DESede, and a
        // DESede key under 16 bytes falls back to DES. Only the first 3 bytes of the enciphered
        // block form the check value.
        if (transformation.isAlgorithm("DES")
                        && key.getLength() > 8)
            transformation.setAlgorithm("DESede");
        if (transformation.isAlgorithm("DESede")
                        && key.getLength() < 16)
            transformation.setAlgorithm("DES");

        // For AES the buffer is assigned 16 bytes of the configured pattern
        // (Cmd.PutKey.AesKcvPattern, default 0x01). For DES it stays the 8-byte buffer.
        Bytes iv = new Bytes(8);
        if (transformation.isAlgorithm("AES"))
            iv.assign(16, _aesKcvPattern);

        return Cryptography.getInstance().encipher(
                        transformation.toString(), key, null, iv).getLeft(3);
    }

    protected Bytes getLengthField(final int value) {
        // Values up to 127 take a single length byte, for example 100 gives 0x64. Larger values
        // are handed to Tlv.lengthToBytes.
        if (value < 128) return new Bytes(1).set(0, value);
        else return Tlv.lengthToBytes(value);
    }

    protected Bytes getRsaKeyDataField(Bytes modulus, Bytes exponent)
                    throws IllegalArgumentException {
        // The modulus must be at most 255 bytes and the exponent 1 to 255 bytes, because each
        // length is written as one byte. Example: a 128-byte modulus and a 3-byte exponent give A1
        // 80 <128 bytes> A0 03 <3 bytes>, 135 bytes in total.
        if (modulus.getLength() > 255 || exponent.getLength() > 255
                        || exponent.isEmpty())
            throw new IllegalArgumentException("key length out of range");

        Bytes data = new Bytes();
        data.append(0xA1);
        data.append(modulus.getLength());
        data.append(modulus);
        // With Cmd.PutKey.RsaVisa201 set, the 0xA0 tag is left out, so the exponent length
        // directly follows the modulus.
        if (!_rsaVisa201) data.append(0xA0);
        data.append(exponent.getLength());
        data.append(exponent);

        return data;
    }

    protected Bytes getRsaKeyModulusDataField(Bytes modulus)
                    throws IllegalArgumentException {
        // Up to 256 bytes are accepted, because the length is BER encoded. Example: 256 is written
        // as 82 01 00, and 128 as 81 80.
        if (modulus.getLength() > 256)
            throw new IllegalArgumentException("key length out of range");
        Bytes data = new Bytes();
        data.append(0xA1);
        data.append(BerLengthCodec.getInstance().lengthToBytes(
                        modulus.getLength()));
        data.append(modulus);

        return data;
    }

    protected Bytes getRsaKeyExponentDataField(Bytes exponent)
                    throws IllegalArgumentException {
        // An empty exponent is rejected, as is one longer than 255 bytes, because its length is
        // written as one byte.
        if ((exponent.getLength() > 255) || exponent.isEmpty())
            throw new IllegalArgumentException("key length out of range");
        Bytes data = new Bytes();
        data.append(0xA0);
        data.append(exponent.getLength());
        data.append(exponent);

        return data;
    }

    /**
     * Without a data encryptor this reports false. The encoders check for the encryptor separately
     * before encrypting.
     */
    private boolean isAesEncryptor() {
        if (getDataEncryptor() == null) return false;
        return new CipherTransformation(getDataEncryptor()
                        .getDefaultDataEncryptionAlgorithm()).isAlgorithm("AES");
    }

    @Override
    public void updateProperties() {
        // Until this method runs, the fields keep their declared defaults, which equal the
        // property defaults used here.
        _aesKcvPattern =
                        getGpVersion().getProperties().getHexIntProperty(
                                        "Cmd.PutKey.AesKcvPattern", 0x01);
        _chaining =
                        getGpVersion().getProperties().getBooleanProperty(
                                        "Cmd.PutKey.P1Chaining", false);
        _desAlgortihmIdentifier =
                        getGpVersion().getProperties().getHexIntProperty(
                                        "Cmd.PutKey.DesId",
                                        0x80);
        _emptyKeyTransfer =
                        getGpVersion().getProperties().getBooleanProperty(
                                        "Cmd.PutKey.P2MultipleDes", false);
        _minNewKeySetVersion =
                        getGpVersion().getProperties().getHexIntProperty(
                                        "Cmd.PutKey.KeySet.Kv.Min", 0x01);

        _rsaVisa201 =
                        getGpVersion().getProperties().getBooleanProperty(
                                        "Cmd.PutKey.RsaVisa201", false);
        _rsaDmNotGp =
                        getGpVersion().getProperties().getBooleanProperty(
                                        "Cmd.PutKey.KeySet.Dm.Rsa.NotGp", false);
    }

    private void padKeyComponents(Bytes[] keyComponents) {
        // The default "GP/OP 2.0.1" matches neither padding rule, so without this property no
        // padding is applied unless the card type requires it.
        String version =
                        getGpVersion().getProperties().getStringProperty(
                                        "Version.Info", "GP/OP 2.0.1");

        // The card type check comes first. A card whose type id contains "ConvegoJoin" is always
        // padded on the left, whatever version is configured. Otherwise only version "GP 2.3" pads
        // on the right. Every other version leaves the components unchanged. The arrays are
        // modified in place.
        if (GpEnvironment.getCardType().getId().indexOf("ConvegoJoin") >= 0) {
            for (int i = 0; i < keyComponents.length; i++) {
                keyComponents[i] =
                                   addPadding(keyComponents[i],
                                                   "Left");
            }
        }
        else if (version.equalsIgnoreCase("GP 2.3")) {
            for (int i = 0; i < keyComponents.length; i++) {
                keyComponents[i] =
                                   addPadding(keyComponents[i],
                                                   "Right");
            }
        }
    }

    private Bytes addPadding(Bytes value, String mode) {
        Bytes paddedValue = new Bytes();
        if ("Right".equalsIgnoreCase(mode))
            paddedValue.append(value);
        // Padding brings the length up to the next multiple of 8 with 0x00 bytes. Example: 20
        // bytes give 20 % 8 = 4, so 4 zero bytes are added, 24 in total. A multiple of 8 such as
        // 16 is returned unchanged. "Left" puts the zeros before the value, "Right" after it.
        int padLen = value.getLength() % 8;
        if (padLen > 0) {
            for (int i = padLen; i < 8; i++) {
                paddedValue.append(new Bytes("00"));
            }
        }
        if ("Left".equalsIgnoreCase(mode))
            paddedValue.append(value);
        return paddedValue;
    }

    /*
     * Encrypts and encodes the key components into data blocks of at most
     * dataLength bytes, each block starting with the key set version.
     */
    private List createKeyDataListNoChaining(int keySetVersion,
                                             Bytes[] keyComponents, KeyType[] keyTypes, int dataLength) {
        List keyData = new ArrayList();
        Bytes lastKeyData = new Bytes().append(keySetVersion);
        keyData.add(lastKeyData);
        for (int i = 0; i < keyComponents.length; i++) {
            Bytes prodKeyValue =
                                 getDataEncryptor().encryptData(
                                                 keyTypes[i].getEncrytionAlgorithm(),
                                                 (Bytes) keyComponents[i].clone());
            Bytes encodedKeyComponent = new Bytes();
            // Component field: type encoding, length of the encrypted value, the encrypted value,
            // and a trailing 0x00.
            encodedKeyComponent.append(keyTypes[i].getEncoded())
            .append(getLengthField(prodKeyValue.getLength()))
            .append(prodKeyValue).append(0x00);
            lastKeyData =
                          (Bytes) keyData.get(keyData
                                          .size() - 1);
            // Same rule as the generic key set: each component field stays whole, and every new
            // block repeats the key set version.
            if (lastKeyData.getLength() + encodedKeyComponent.getLength() <= dataLength)
                lastKeyData.append(encodedKeyComponent);
            else {
                Bytes keyDataTmp = new Bytes();
                keyDataTmp.append(keySetVersion);
                keyDataTmp.append(encodedKeyComponent);
                keyData.add(keyDataTmp);
            }
        }
        return keyData;
    }

    private List createKeyDataListWithChaining(int keySetVersion,
                                               Bytes[] keyComponents, KeyType[] keyTypes, int dataLength) {
        List keyData = new ArrayList();
        addDataToDataList(keyData, new Bytes().append(keySetVersion),
                        dataLength);
        for (int i = 0; i < keyComponents.length; i++) {
            // Under chaining, only the first block carries the key set version. Headers and
            // encrypted values are streamed and may be cut anywhere.
            Bytes prodKeyValue =
                                 getDataEncryptor().encryptData(
                                                 keyTypes[i].getEncrytionAlgorithm(),
                                                 (Bytes) keyComponents[i].clone());
            addKeyEncodingAndKeyComponentLength(keyData, keyTypes[i]
                            .getEncoded(), prodKeyValue.getLength(),
                            dataLength);
            addDataToDataList(keyData, prodKeyValue, dataLength);
        }
        return keyData;
    }

    private List createKeyDataListASEChaining(int keySetVersion,
                                              Bytes[] keyComponents, KeyType[] keyTypes, int dataLength) {
        List keyData = new ArrayList();
        addDataToDataList(keyData, new Bytes().append(keySetVersion),
                        dataLength);
        for (int i = 0; i < keyComponents.length; i++) {
            // The components here are already complete encrypted key fields. They are copied
            // unchanged into the chained stream, so keyTypes is not consulted.
            addDataToDataList(keyData,
                            (Bytes) keyComponents[i].clone(), dataLength);
        }
        return keyData;
    }

    private void addKeyEncodingAndKeyComponentLength(List keyData,
                    int keyEncoding, int keyComponentLength, int dataLength) {
        Bytes keyLenInfo = new Bytes();
        // The header is the key encoding byte followed by the length field for the component
        // length.
        Bytes keyCompLenField = getLengthField(keyComponentLength);
        keyLenInfo.append(keyEncoding);
        keyLenInfo.append(keyCompLenField);
        addDataToDataList(keyData, keyLenInfo, dataLength);
    }

    /*
     * Appends data to the last block of the list, continuing in new blocks
     * whenever a block reaches dataLength bytes.
     */
    private void addDataToDataList(List dataList, Bytes data,
                                   int dataLength) {
        // Reassigning a null list here only affects the local variable, so callers always pass
        // their own list. An empty list gets a first block to fill. Data is cut at block
        // boundaries, not at field boundaries. Example: dataLength 255, last block holding 250
        // bytes, 20 bytes of data: 5 bytes go into the last block and 15 start a new one.
        if (dataList == null) dataList = new ArrayList();
        if (dataList.isEmpty()) dataList.add(new Bytes());
        int cutLen = 0;
        Bytes lastKeyData = (Bytes) dataList.get(dataList.size() - 1);
        int cutSpaceLen = dataLength - lastKeyData.getLength();
        Bytes keyCompData = data;
        int leftLength = keyCompData.getLength();
        while (leftLength > 0) {
            // A full block opens a new empty block. Only the first block of a chained list starts
            // with the key set version; later blocks never repeat it.
            if (cutSpaceLen <= 0) {
                dataList.add(new Bytes());
                lastKeyData = (Bytes) dataList.get(dataList.size() - 1);
                cutSpaceLen = dataLength;
            }
            if (leftLength <= cutSpaceLen) {
                cutLen = leftLength;
                lastKeyData.append(new Bytes(keyCompData, 0, cutLen));
                keyCompData = new Bytes();
            }
            else {
                cutLen = cutSpaceLen;
                lastKeyData.append(new Bytes(keyCompData, 0, cutLen));
                keyCompData =
                              new Bytes(keyCompData, cutLen, leftLength
                                              - cutLen);
            }
            leftLength = keyCompData.getLength();
            // The free space is recomputed from the block just written, so the loop ends once
            // every byte of data has been placed.
            cutSpaceLen = dataLength - lastKeyData.getLength();
        }
    }

    /**
     * Chained RSA public key data starts with the key set version. The header and value of each
     * component follow in turn.
     */
    private EncodedKeyData encodeKeyComponentWithChaining(
                                                          IRsaPublicKey publicKey, int keySetVersion) {
        List<Bytes> keyData = new ArrayList<Bytes>();

        int dataLength = _apduBuilder.getPlainMaxDataLength();
        addDataToDataList(keyData, new Bytes().append(keySetVersion),
                        dataLength);

        // The exponent is sent before the modulus, in plain text. The types array must stay
        // aligned with the components array.
        KeyType[] keyTypes =
                        new KeyType[] {
                        KeyType.RsaPublicExponent, KeyType.RsaPublicModulus };
        Bytes[] keyComponents =
                        { publicKey.getPublicExponent(),
                        publicKey.getModulus() };
        padKeyComponents(keyComponents);
        for (int i = 0; i < keyComponents.length; i++) {
            addKeyEncodingAndKeyComponentLength(keyData, keyTypes[i]
                            .getEncoded(), keyComponents[i].getLength(),
                            dataLength);

            addDataToDataList(keyData, keyComponents[i], dataLength);
        }
        return new EncodedKeyData(_chaining, false, keyData
                        .toArray(new Bytes[keyData.size()]));
    }

}

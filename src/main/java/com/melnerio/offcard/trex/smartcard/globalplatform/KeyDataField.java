package com.melnerio.offcard.trex.smartcard.globalplatform;

import com.melnerio.offcard.trex.core.TRex;
import com.melnerio.offcard.trex.core.data.ByteSequence;
import com.melnerio.offcard.trex.core.data.Bytes;
import com.melnerio.offcard.trex.core.internal.ClassUtil;
import com.melnerio.offcard.trex.smartcard.globalplatform.key.GPAESKey;
import com.melnerio.offcard.trex.smartcard.globalplatform.key.GPDESKey;
import com.melnerio.offcard.trex.smartcard.globalplatform.key.GPKey;
import com.melnerio.offcard.trex.smartcard.globalplatform.key.GPKeyComponent;
import com.melnerio.offcard.trex.smartcard.globalplatform.key.GPRSAPublicKey;
import com.melnerio.offcard.xtrex.util.StringUtil;

import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;

/**
 * A data structure, occurring within {@code PUT KEY} commands.
 * <p>
 * The data structure is a sequence of key component blocks, a key check value
 * block, an optional key usage qualifier and an optional key access parameter.
 * </p>
 * <p>
 * The formatting of RSA public keys depends on the value of
 * <strong>PutKeyRSAFormat</strong> in the configuration section
 * <strong>Specifications/GlobalPlatform</strong> (default: GlobalPlatform
 * v2.2 format).
 * </p>
 * <p>
 * If key usage qualifier or key access parameter are present,
 * {@code PutKeyRSAFormat} is ignored.
 * </p>
 */
public class KeyDataField implements ByteSequence, Cloneable {

    /**
     * Read once, when the class is initialized, from the test run that is current then. Every
     * instance in the JVM shares this value, and later configuration changes are not seen. The
     * default is GLOBAL_PLATFORM_V22.
     */
    private static final RSAFormat RSA_FORMAT;

    static {
        RSA_FORMAT = TRex//
                .getCurrentTestRun()//
                .getConfiguration()//
                .getSection("Specifications/GlobalPlatform")//
                .getValue("PutKeyRSAFormat", RSAFormat.GLOBAL_PLATFORM_V22);
    }

    /**
     * These formats only change how an RSA public key is written in toByteArray: whether a 0x00
     * padding byte follows each component and whether a KCV block is written.
     */
    private enum RSAFormat {
        GLOBAL_PLATFORM_V22, //
        VISA_GP211, //
        GD_TELCO
    }

    /**
     * Possible key usage qualifiers.
     */
    public enum KeyUsageQualifier {

        /** C-MAC Key */
        CMAC("C-MAC Key", (byte) 0x14),

        /** R-MAC Key */
        RMAC("R-MAC Key", (byte) 0x24),

        /** C-MAC and R-MAC Key */
        CMAC_RMAC("C-MAC and R-MAC Key", (byte) 0x34),

        /** C-ENC Key */
        CENC("C-ENC Key", (byte) 0x18),

        /** R-ENC Key */
        RENC("R-ENC Key", (byte) 0x28),

        /** C-ENC and R-ENC Key */
        CENC_RENC("C-ENC and R-ENC Key", (byte) 0x38),

        /** C-DEK Key */
        CDEK("C-DEK Key", (byte) 0x48),

        /** R-DEK Key */
        RDEK("R-DEK Key", (byte) 0x88),

        /** C-DEK and R-DEK Key */
        CDEK_RDEK("C-DEK and R-DEK Key", (byte) 0xC8),

        /** Public Key for SD Auth Key */
        PK_SD_AUT("Public Key for SD Auth Key", (byte) 0x82),

        /** Secret Key for SD Auth Key */
        SK_SD_AUT("Secret Key for SD Auth Key", (byte) 0x42),

        /** Token Generation Key */
        Token("Token Generation Key", (byte) 0x81),

        /** Receipt Generation Key */
        Receipt("Receipt Generation Key", (byte) 0x44),

        /** DAP Verification Key */
        DAP("DAP Verification Key", (byte) 0x84),

        /** Public Key for SD AUT Key and Token */
        PK_SD_AUT_Token("Public Key for SD AUT Key and Token", (byte) 0x83),

        /** Public Key for SD AUT Key and Receipt */
        PK_SD_AUT_Receipt("Public Key for SD AUT Key and Receipt", (byte) 0x43),

        /** Public Key for SD Auth AUT and DAP */
        PK_SD_AUT_DAP("Public Key for SD Auth AUT and DAP", (byte) 0x86),

        /** Public Key for SD AUT Key and Token and DAP */
        PK_SD_AUT_Token_DAP("Public Key for SD AUT Key and Token and DAP", (byte) 0x87);

        /**
         * Written as a one-byte value after a 0x01 length byte in toByteArray.
         */
        private byte value;
        private String name;

        private KeyUsageQualifier(final String pName, final byte pValue) {
            name = pName;
            value = pValue;
        }

        @Override
        public String toString() {
            return name;
        }

        /**
         * Returns the tag value of the attribute.
         *
         * @return The tag value
         */
        public byte getValue() {
            return value;
        }

    }

    /**
     * Possible key access level values.
     * <p>
     * These values indicate for which applications a key is intended to be used.
     * </p>
     */
    public enum KeyAccessParameter {

        /** Security Domain and Associated Applications. */
        SD_AND_ASSOCIATED_APPLICATIONS("Security Domain and Associated Applications", (byte) 0x00),

        /** Security Domain only. */
        SD_ONLY("Security Domain only", (byte) 0x01),

        /** Associated Applications only. */
        ASSOCIATED_APPLICATIONS_ONLY("Associated Applications only", (byte) 0x02);

        private byte value;
        private String name;

        private KeyAccessParameter(final String pName, final byte pValue) {
            name = pName;
            value = pValue;
        }

        @Override
        public String toString() {
            return name;
        }

        /**
         * Returns the tag value of the attribute.
         *
         * @return The tag value
         */
        public byte getValue() {
            return value;
        }

    }

    /**
     * Constant names must match Key.getAlgorithm() exactly, because setKey(Key) looks them up with
     * valueOf.
     */
    @Deprecated
    enum KeyAlgorithm {
        DES, //
        DESede, //
        AES, //
        RSA
    }

    /**
     * Never null once the object is constructed, because both setKey overloads end in
     * setKey(GPKey), which rejects null.
     */
    private GPKey key;
    private boolean hasKCV;
    private KeyUsageQualifier keyUsageQualifier;
    private KeyAccessParameter keyAccessParameter;

    /**
     * Creates a new key data field object with the given key data.
     *
     * @param key the key
     * @param withKCV if the key check value should be included
     */
    public KeyDataField(final GPKey key, final boolean withKCV) {
        this(key, withKCV, null, null);
    }

    /**
     * Creates a new key data field object with the given key data including key
     * usage qualifier and key access parameter.
     *
     * @param key                the key data
     * @param withKCV            if the key check value should be included
     * @param keyUsageQualifier  the optional key usage qualifier
     * @param keyAccessParameter the optional key access parameter
     */
    public KeyDataField(final GPKey key,
                        final boolean withKCV,
                        final KeyUsageQualifier keyUsageQualifier,
                        final KeyAccessParameter keyAccessParameter) {
        setKey(key);
        setKeyCheckValue(withKCV);
        setKeyUsageQualifier(keyUsageQualifier);
        setKeyAccessParameter(keyAccessParameter);
    }

    @Deprecated
    public KeyDataField(final Key key, final boolean withKCV) {
        this(key, withKCV, null, null);
    }

    @Deprecated
    public KeyDataField(final Key key,
                        final boolean withKCV,
                        final KeyUsageQualifier keyUsageQualifier,
                        final KeyAccessParameter keyAccessParameter) {
        setKey(key);
        setKeyCheckValue(withKCV);
        setKeyUsageQualifier(keyUsageQualifier);
        setKeyAccessParameter(keyAccessParameter);
    }

    /**
     * Returns the key data.
     *
     * @return the key data
     */
    public synchronized GPKey getKey() {
        return key;
    }

    /**
     * Sets the key.
     *
     * @param key the key
     */
    public synchronized void setKey(final GPKey key) {
        // Throws NullPointerException on null before the field is touched, so the old key is kept.
        key.getClass();
        this.key = key;
    }

    @Deprecated
    public synchronized void setKey(final Key key) {

        final GPKey gpKey;

        // valueOf throws IllegalArgumentException for any algorithm name not listed in
        // KeyAlgorithm (for example "EC"), before the switch is reached.
        switch (KeyAlgorithm.valueOf(key.getAlgorithm())) {

        case DES:
        case DESede:
            // DES and DESede both become a GPDESKey built from the raw encoding.
            gpKey = new GPDESKey(key.getEncoded());
            break;

        case AES:
            gpKey = new GPAESKey(key.getEncoded());
            break;

        case RSA:
            if (key instanceof RSAPublicKey) {
                gpKey = new GPRSAPublicKey((RSAPublicKey) key);
            } else {
                // only RSA public keys are supported
                throw new IllegalArgumentException();
            }
            break;

        default:
            throw new IllegalArgumentException();
        }

        setKey(gpKey);
    }

    /**
     * Returns the status of the key check value inclusion.
     *
     * @return {@code true} if the key component includes a key check value
     */
    public boolean hasKeyCheckValue() {
        return hasKCV;
    }

    /**
     * Defines if the key data includes a key check value.
     *
     * @param withKCV {@code true} if the key data should include a key check
     *                value
     */
    public synchronized void setKeyCheckValue(final boolean withKCV) {
        hasKCV = withKCV;
    }

    /**
     * Returns the key check value (KCV), if configured (see
     * {@link #hasKeyCheckValue()}.
     *
     * @return the key check value
     */
    public synchronized byte[] getKeyCheckValue() {

        // When no KCV is wanted, this empty array makes toByteArray write a single 0x00 length
        // byte for the KCV block.
        byte[] kcv = new byte[0];

        if (hasKCV) {
            try {
                // Both failure kinds become IllegalStateException. toString depends on this,
                // because it catches RuntimeException to print "invalid".
                kcv = key.getKeyCheckValue();
            } catch (IllegalArgumentException e) {
                throw new IllegalStateException("cannot handle keys of algorithm " + key.getAlgorithm());
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException("failed to calculate key check value (KCV)", e);
            }
        }

        return kcv;
    }

    /**
     * Returns the optional key usage qualifier.
     *
     * @return the optional key usage qualifier
     */
    public synchronized KeyUsageQualifier getKeyUsageQualifier() {
        return keyUsageQualifier;
    }

    /**
     * Sets the optional key usage qualifier.
     *
     * @param keyUsageQualifier the optional key usage qualifier.
     */
    public synchronized void setKeyUsageQualifier(final KeyUsageQualifier keyUsageQualifier) {
        this.keyUsageQualifier = keyUsageQualifier;
    }

    /**
     * Returns the optional key access parameter.
     *
     * @return the optional key access parameter
     */
    public synchronized KeyAccessParameter getKeyAccessParameter() {
        return keyAccessParameter;
    }

    /**
     * Sets the optional key access parameter.
     *
     * @param keyAccessParameter the optional key access parameter
     */
    public synchronized void setKeyAccessParameter(final KeyAccessParameter keyAccessParameter) {
        this.keyAccessParameter = keyAccessParameter;
    }

    @Override
    public byte[] toByteArray() {
        // A null context means no component is encrypted.
        return toByteArray((SecureChannelContext) null);
    }

    @Override
    public int getLength() {
        return getLength((SecureChannelContext) null);
    }

    @Override
    public synchronized KeyDataField clone() {
        try {
            final KeyDataField keyDataField = (KeyDataField) super.clone();
            // super.clone() copies the flag and the enum references. Only the key field is
            // replaced, with the result of ClassUtil.clone.
            keyDataField.key = ClassUtil.clone(key);
            return keyDataField;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public synchronized String toString() {

        // for secret keys, the GP encoding is shown
        final byte[] encoded = (key instanceof GPSecretKey) ? ((GPSecretKey) key).getGPEncoded() : key.getEncoded();

        // This fallback lets toString finish even when the KCV cannot be computed.
        String kcvString = "invalid";
        try {
            kcvString = StringUtil.toHexString(getKeyCheckValue(), 2);
        } catch (RuntimeException e) {
            // ignore
        }

        return "KeyDataField" + //
                '[' + //
                "key=" + StringUtil.toHexString(encoded, 2) + //
                ",kcv=" + kcvString + //
                ']';
    }

    /**
     * Returns a plain byte array.
     * <p>
     * This method works just like {@link #toByteArray()} but gives the
     * possibility to encrypt sensitive key data with the given secure channel
     * context.
     *
     * @param context the secure channel context
     * @return a plain byte array
     */
    public synchronized byte[] toByteArray(final SecureChannelContext context) {

        final Bytes b = new Bytes();

        // Append key components:
        final GPKeyComponent[] keyComponents = key.getGPComponents();

        // The extended format does three things. It writes 0xFF before each component identifier.
        // It forces the KCV block, even for RSA in non-v2.2 formats. It writes 0x00 for a missing
        // key usage qualifier or key access parameter.
        final boolean writeExtendedKeyEntryData = requiresExtendedFormat();

        for (final GPKeyComponent keyComponent : keyComponents) {

            if (writeExtendedKeyEntryData) {
                b.append(new byte[]{(byte) 0xFF});
            }
            b.append(new byte[]{keyComponent.getComponentIdentifier()});

            // Encode key component value:
            byte[] keyComponentValue = keyComponent.getPlainComponentData();

            // Length prefix of the plain key component
            final byte[] encoded = GlobalPlatformCommandSet //
                    .lvEncodeWith80Exception(keyComponentValue);
            // This is the length prefix alone: the encoded bytes minus the value. For example, if
            // a 16-byte value encodes to 17 bytes, the prefix is that single leading byte.
            final byte[] keyEntryLenSpecLength = Arrays//
                    .copyOf(encoded, encoded.length - keyComponentValue.length);

            // Possibly encrypt key component:
            if (context != null && keyComponent.isEncryptionRequired()) {

                // A component is encrypted only when a context is given and the component asks for
                // it. Otherwise it stays plain.
                final byte[] encrypted = context.encryptSensitiveData( //
                        keyComponentValue, //
                        0, keyComponentValue.length);

                final byte[] concatenated;
                // When encryption changes the length, for example a 20-byte value padded to 24
                // bytes, the plain-length prefix is put before the ciphertext so the 20 stays
                // recoverable. Some contexts ask for the prefix even when the length does not
                // change.
                if (requiresExplicitKeyPlainLength(context) || encrypted.length != keyComponentValue.length) {
                    // The Key Entry Length specifier is only omitted if
                    // the resulting encrypted value has the same length as
                    // the plain value.
                    concatenated = Arrays.copyOf(keyEntryLenSpecLength, keyEntryLenSpecLength.length + encrypted.length);
                    System.arraycopy(encrypted, 0, concatenated, keyEntryLenSpecLength.length, encrypted.length);
                } else {
                    concatenated = encrypted;
                }
                keyComponentValue = concatenated;
            }

            // This outer length-value wraps whatever was built above: the plain value, the bare
            // ciphertext, or the prefix followed by the ciphertext.
            b.append(GlobalPlatformCommandSet.lvEncodeWith80Exception(keyComponentValue));

            // for RSA keys, we have a padding byte (without Key Entry Length):
            if (key instanceof GPRSAPublicKey && RSA_FORMAT == RSAFormat.GD_TELCO && !writeExtendedKeyEntryData)
                b.append(new byte[]{0x00});
        }

        // Key check value:
        if (!(key instanceof GPRSAPublicKey) || RSA_FORMAT == RSAFormat.GLOBAL_PLATFORM_V22 || writeExtendedKeyEntryData) {
            // The KCV block is written for all non-RSA keys. For RSA it is written only in the
            // v2.2 format or the extended format.
            final byte[] kcv = getKeyCheckValue();
            b.append(new byte[]{(byte) kcv.length});
            b.append(kcv);
        }

        // The key usage qualifier must come before the key access parameter. Each one is written
        // as 0x01 followed by its value byte.
        if (keyUsageQualifier != null) {
            b.append(new byte[]{0x01});
            b.append(new byte[]{keyUsageQualifier.getValue()});
        } else if (writeExtendedKeyEntryData) {
            b.append(new byte[]{0x00});
        }

        if (keyAccessParameter != null) {
            b.append(new byte[]{0x01});
            b.append(new byte[]{keyAccessParameter.getValue()});
        } else if (writeExtendedKeyEntryData) {
            b.append(new byte[]{0x00});
        }

        // Concatenate everything to one byte array and return it:
        return b.toByteArray();
    }

    /**
     * Returns the length of the byte sequence.
     *
     * @param context the secure channel context
     * @return the length
     */
    public synchronized int getLength(final SecureChannelContext context) {
        // The length is found by doing a full encoding, so with an encrypting context each call
        // runs the encryption again.
        return toByteArray(context).length;
    }

    /**
     * Returns if the format will contain the tag {@code 0xFF}, which is present
     * if key usage qualifier and/or key access parameter are present.
     *
     * @return {@code true} if the format requires extended format
     */
    public synchronized boolean requiresExtendedFormat() {
        // This is the only switch for the extended layout. Once it is on, it overrides
        // PutKeyRSAFormat for RSA keys.
        return keyUsageQualifier != null || keyAccessParameter != null;
    }

    public byte[] toByteArray(final SecureChannelAPDUSession session) {
        // A null session gives the plain, unencrypted encoding.
        return toByteArray(session != null ? session.getContext() : null);
    }

    public int getLength(final SecureChannelAPDUSession session) {
        return getLength(session != null ? session.getContext() : null);
    }

    private boolean requiresExplicitKeyPlainLength(SecureChannelContext context) {
        // Only a SecureChannelContextX can force the plain-length prefix. Other contexts get it
        // only when the ciphertext length differs from the plain length.
        return context instanceof SecureChannelContextX && ((SecureChannelContextX) context).requiresExplicitKeyPlainLength();
    }

}

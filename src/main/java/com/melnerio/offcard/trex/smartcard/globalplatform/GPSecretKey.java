package com.melnerio.offcard.trex.smartcard.globalplatform;

import java.util.Arrays;

import javax.crypto.spec.SecretKeySpec;

/**
 * This class extends {@code SecretKeySpec} to provide the specific key material handling for use with
 * GlobalPlatform command sets. For {@code "DESede"}, i.e. Triple DES, two-key (16 bytes) and
 * three-key (24 bytes) variants can be provided.
 * <p>The {@link #getGPEncoded()} method may be used to retrieve key material back in GlobalPlatform
 * representation, which may differ from the value returned by the
 * <code>SecretKeySpec.getEncoded()</code> method of the superclass.
 */
public class GPSecretKey extends SecretKeySpec {

    static final long serialVersionUID = 146789836848713567L;

    /**
     * Constructs a <code>GPSecretKey</code> from the given <code>keyData</code>. If
     * <code>algorithm</code> is <code>"DESede"</code>, <code>keyData</code> may specify either a
     * two-key (16 bytes) or a three-key (24 bytes) key.
     *
     * @param keyData the key material of the secret key.
     * @param algorithm the name of the secret-key algorithm to be associated with the given key
     *                  material.
     */
    public GPSecretKey(byte[] keyData, String algorithm) {
        super(prepare(keyData, algorithm), algorithm);
    }

    /**
     * Constructs a <code>GPSecretKey</code> from the given <code>keyData</code>. If
     * <code>algorithm</code> is <code>"DESede"</code>, the length of the data may specify either a
     * two-key (16 bytes) or a three-key (24 bytes) key.
     *
     * @param keyData the key material of the secret key.
     * @param offset the initial offset.
     * @param length the length of key data.
     * @param algorithm the name of the secret-key algorithm to be associated with the given key
     *                  material.
     */
    public GPSecretKey(byte[] keyData, int offset, int length, String algorithm) {
        // Copies the requested range first, so the two-key extension in prepare works on exactly
        // length bytes.
        this(Arrays.copyOfRange(keyData, offset, offset + length), algorithm);
    }

    /**
     * Returns a byte-encoded form of this key in GlobalPlatform representation. Three-key Triple DES
     * keys whose third key equals the first one are returned as two-key variant.
     *
     * @return a byte-encoded form of this key in GlobalPlatform representation
     */
    public byte[] getGPEncoded() {
        byte[] encoded = getEncoded();
        // Collapses to 16 bytes only for DESede keys longer than 16 bytes whose third 8-byte block
        // equals the first. A genuine three-key value with K3 equal to K1 is shortened too.
        if ("DESede".equals(getAlgorithm()) && encoded.length > 16 && Arrays.equals(Arrays.copyOf(
                encoded, 8), Arrays.copyOfRange(encoded, 16, encoded.length))) {
            // two-key Triple DES variant stored as K1 K2 K1
            encoded = Arrays.copyOf(encoded, 16);
        }
        return encoded;
    }

    private static byte[] prepare(byte[] keyData, String algorithm) {
        byte[] key = keyData;
        // A 16-byte DESede key is extended to the 24 bytes K1 K2 K1, so the superclass always
        // holds a three-key value. Other lengths and algorithms pass through unchanged.
        if ("DESede".equals(algorithm) && keyData.length == 16) {
            // extend two-key Triple DES key to K1 K2 K1
            key = Arrays.copyOf(keyData, 24);
            System.arraycopy(keyData, 0, key, 16, 8);
        }
        return key;
    }
}

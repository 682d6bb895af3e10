package com.melnerio.offcard.trex.smartcard.globalplatform.securitydomain;

import com.melnerio.offcard.trex.smartcard.globalplatform.GPSecretKey;
import com.melnerio.offcard.xtrex.util.CryptoUtils;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

/**
 * Load file cipher implementation using AES.
 */
public class AESLoadFileCipher extends AbstractLoadFileCipherWithICV
{
    /**
     * The AES key.
     */
    private GPSecretKey aesKey;

    /**
     * Initialize with an AES key.
     *
     * @param aesKey
     *            the AES key.
     */
    public AESLoadFileCipher(byte[] aesKey)
    {
        // Only 16, 24 or 32 byte keys are accepted; the check runs only when assertions are
        // enabled.
        assert (aesKey.length == 16) || (aesKey.length == 24) || (aesKey.length == 32) : "Invalid key size";
        this.aesKey = new GPSecretKey(aesKey, "AES");
    }

    /**
     * Initialize with an AES key.
     *
     * @param aesKey
     *            the AES key.
     */
    public AESLoadFileCipher(SecretKey aesKey)
    {
        // Delegates with the encoded bytes of the given key.
        this(aesKey.getEncoded());
    }

    @Override
    public byte[] cipherLoadFile(byte[] rawLoadFile)
    {
        // AES-CBC encrypting the ISO 9797 method 2 padded data with the generated ICV.
        byte[] paddedLoadFile = CryptoUtils.iso9797m2Pad(rawLoadFile, 16);
        try
        {
            // NoPadding is used because the data is already padded to a multiple of 16 bytes; an
            // unaligned length would make doFinal fail.
            Cipher aesCipher = Cipher.getInstance("AES/CBC/NoPadding");
            // Each call generates a new 16 byte ICV, one AES block, so getICV reflects the most
            // recent encryption.
            aesCipher.init(Cipher.ENCRYPT_MODE, aesKey, new IvParameterSpec(generateICV(16)));
            return aesCipher.doFinal(paddedLoadFile);
        }
        catch (Exception e)
        {
            // Any cryptographic failure is rethrown unchecked, so the method declares no checked
            // exceptions.
            throw new IllegalStateException(e);
        }
    }

}

package com.melnerio.offcard.trex.smartcard.globalplatform.securitydomain;

import com.melnerio.offcard.trex.smartcard.globalplatform.GPSecretKey;
import com.melnerio.offcard.xtrex.util.CryptoUtils;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

/**
 * Load file cipher implementation using 3DES.
 */
public class DESLoadFileCipher extends AbstractLoadFileCipherWithICV
{
    /**
     * The 3DES key.
     */
    private GPSecretKey desKey;

    /**
     * Initialize with a 3DES key.
     *
     * @param desKey
     *            the 3DES key.
     */
    public DESLoadFileCipher(byte[] desKey)
    {
        // Only 16 or 24 byte keys are accepted; the check runs only when assertions are enabled.
        assert (desKey.length == 16) || (desKey.length == 24) : "Invalid key size";
        // The key is wrapped as a DESede key, which the triple DES cipher below requires.
        this.desKey = new GPSecretKey(desKey, "DESede");
    }

    /**
     * Initialize with a 3DES key.
     *
     * @param desKey
     *            the 3DES key.
     */
    public DESLoadFileCipher(SecretKey desKey)
    {
        this(desKey.getEncoded());
    }

    @Override
    public byte[] cipherLoadFile(byte[] rawLoadFile)
    {
        // Triple DES-CBC encrypting the ISO 9797 method 2 padded data with the generated ICV.
        byte[] paddedLoadFile = CryptoUtils.iso9797m2Pad(rawLoadFile, 8);
        try
        {
            // NoPadding is used because the data is already padded to a multiple of 8 bytes, the
            // DES block size.
            Cipher desCipher = Cipher.getInstance("DESede/CBC/NoPadding");
            // Each call generates a new 8 byte ICV, one DES block, so getICV reflects the most
            // recent encryption.
            desCipher.init(Cipher.ENCRYPT_MODE, desKey, new IvParameterSpec(generateICV(8)));
            return desCipher.doFinal(paddedLoadFile);
        }
        catch (Exception e)
        {
            // Any cryptographic failure is rethrown unchecked.
            throw new IllegalStateException(e);
        }
    }

}

package com.melnerio.offcard.trex.smartcard.globalplatform.securitydomain;

import java.security.SecureRandom;
import java.util.Arrays;

/**
 * An abstract implementation for ciphering a load file with a secure channel. It maintains the ICV and supports
 * generating the ICV but doesn't implement the ciphering.
 */
public abstract class AbstractLoadFileCipherWithICV implements LoadFileCipherWithICV
{
    /**
     * The initialization counter value which must be used for encrypting the load file. It is needed to encrypt files
     * of certain formats and is not needed for other formats.
     * 
     * In case {@link #defaultICV} is set, this property will be a block of the requested length filled with 0.
     * 
     * In case {@link #defaultICV} isn't set, this property will be a random block of the requested length. This
     * property is <code>null</code> until {@link #generateICV(int)} has been called.
     */
    private byte[] icv;

    /**
     * Whether the default initialization counter value, that is a block filled with 0, shall be used instead of
     * generating a random initialization counter value.
     */
    private boolean defaultICV = true;

    /**
     * A random number generator for generating the ICV.
     */
    private SecureRandom icvGenerator = new SecureRandom();

    /**
     * Whether the default initialization counter value, that is a block filled with 0, shall be used instead of
     * generating a random initialization counter value.
     * 
     * @return <code>true</code> in case the default initialization value shall be used.
     */
    public boolean usesDefaultICV()
    {
        return defaultICV;
    }

    /**
     * Sets whether the default initialization counter value, that is a block filled with 0, shall be used instead of
     * generating a random initialization counter value.
     * 
     * @param defaultICV
     *            set <code>true</code> in case the default initialization value shall be used.
     */
    public void setDefaultICV(boolean defaultICV)
    {
        // This affects only later calls to generateICV; an ICV that has already been generated
        // keeps its value.
        this.defaultICV = defaultICV;
    }

    /**
     * Generate the initialization counter value which must be used for encrypting the load file. It is needed to
     * encrypt files of certain formats and is not needed for other formats.
     * 
     * @param length
     *            the length of the block.
     * @return the initialization counter value.
     */
    protected byte[] generateICV(int length)
    {
        // A new array is created on every call; in default mode it stays filled with 0.
        icv = new byte[length];
        if (!defaultICV)
        {
            // Only random mode fills the block, giving a fresh unpredictable value for each
            // encryption.
            icvGenerator.nextBytes(icv);
        }
        // A copy is returned so that callers cannot change the stored ICV.
        return Arrays.copyOf(icv, icv.length);
    }

    @Override
    public byte[] getICV()
    {
        // In default mode the result is null whether or not generateICV has run, since the zero
        // block follows from the setting itself.
        if (defaultICV)
        {
            return null;
        }
        // In random mode generateICV must have run first; otherwise icv is null and this line
        // throws NullPointerException.
        return Arrays.copyOf(icv, icv.length);
    }
}

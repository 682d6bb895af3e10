package com.melnerio.offcard.trex.smartcard.globalplatform.securitydomain;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;

/**
 * Abstract implementation of a {@link TokenGenerator} which builds a pseudo APDU as byte sequence and forwards that to
 * the subclass for signing it.
 */
public abstract class AbstractTokenGenerator implements TokenGenerator
{

    /**
     * Redeclared so that subclasses sign raw bytes, while the overload below supplies the pseudo
     * APDU.
     */
    @Override
    public abstract byte[] generateToken(byte[] data) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, SignatureException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, ShortBufferException;

    @Override
    public byte[] generateToken(int cla, int ins, byte[] data)
    {
        int headerLength = 3; // CLA INS Lc
        // A single Lc byte holds at most 255, so longer data needs the 3 byte extended form.
        if (data.length > 255)
        {
            headerLength += 2; // Lc is encoded in 3 bytes: 00[hh][ll]
        }

        // CLA INS Lc [data]
        byte[] commandAPDU = new byte[data.length + headerLength];
        commandAPDU[0] = (byte) cla;
        commandAPDU[1] = (byte) ins;
        if (data.length > 255)
        {
            // extended length
            commandAPDU[2] = 0;
            // Example: 300 data bytes (0x012C) give Lc 00 01 2C and a 5 byte header; only the low
            // 16 bits of the length are encoded.
            commandAPDU[3] = (byte) ((data.length >>> 8) & 0xFF);
            commandAPDU[4] = (byte) ((data.length) & 0xFF);
        }
        else
        {
            // This handles 0 to 255 bytes; empty data gives Lc 00 and a 3 byte array.
            commandAPDU[2] = (byte) data.length;
        }
        // The data starts right after the header, whose length depends on the Lc form chosen
        // above.
        System.arraycopy(data, 0, commandAPDU, headerLength, data.length);

        try
        {
            // CLA and INS have already been cut to their low byte, so values above 0xFF lose their
            // high bits.
            return generateToken(commandAPDU);
        }
        catch (Exception e)
        {
            throw new IllegalStateException(e);
        }
    }

}

/*
 * Runs the Cryptography singleton through DES-EDE and AES ciphers, retail DES and AES-CMAC MACs,
 * SHA hashes and RSA signing. Every operation is chosen by an algorithm string, takes Bytes and
 * returns Bytes. Most calls pass null as the IV, relying on encipher and decipher treating it the
 * same way.
 */
package com.melnerio.offcard.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.melnerio.offcard.util.Bytes;

import org.junit.Test;

public class CryptographyTest
{
    /**
     * Shared instance from getInstance; the tests keep no state of their own between calls.
     */
    private final Cryptography _cryptography = Cryptography.getInstance();

    /** "Now is the time for all " */
    private static final Bytes NowIsTheTime = new Bytes("4E6F77206973207468652074696D6520666F7220616C6C20");

    @Test
    public void desEdeEncipherDecipher()
    {
        Bytes key = new Bytes("0123456789ABCDEFFEDCBA9876543210");
        // The 24-byte text is a multiple of the 8-byte DES block, so method 2 padding adds a whole
        // block: 24 + 8 = 32 bytes, the 64 hex digits expected below.
        Bytes cipher = _cryptography.encipher("DESede/CBC/ISO9797-1M2Padding", key, null, NowIsTheTime);
        assertEquals(new Bytes("D80A0D8B2BAE5E4E319E5E68C3E8891B93462A6DB9B4A4D1805036D50BB76107"), cipher);
        // Deciphering removes the padding block and gives back exactly the 24 input bytes.
        assertEquals(NowIsTheTime, _cryptography.decipher("DESede/CBC/ISO9797-1M2Padding", key, null, cipher));

        // FIPS 81 DES example: three equal keys make DESede single DES.
        assertEquals(new Bytes("3FA40E8A984D4815"), _cryptography.encipher("DESede/ECB/NoPadding",
            new Bytes("0123456789ABCDEF0123456789ABCDEF"), null, NowIsTheTime.getLeft(8)));
    }

    @Test
    public void aesEncipherDecipher()
    {
        // FIPS-197 appendix C.1
        Bytes key = new Bytes("000102030405060708090A0B0C0D0E0F");
        Bytes block = new Bytes("00112233445566778899AABBCCDDEEFF");
        assertEquals(new Bytes("69C4E0D86A7B0430D8CDB78070B4C55A"), _cryptography.encipher("AES/ECB/NoPadding", key, null, block));
        assertEquals(block, _cryptography.decipher("AES/ECB/NoPadding", key, null, new Bytes("69C4E0D86A7B0430D8CDB78070B4C55A")));

        Bytes iv = new Bytes("0F0E0D0C0B0A09080706050403020100");
        // With 16-byte AES blocks, the 24 bytes pad up by 8 to 32, two blocks.
        Bytes cipher = _cryptography.encipher("AES/CBC/ISO9797-1M2Padding", key, iv, NowIsTheTime);
        assertEquals(32, cipher.getLength());
        assertEquals(NowIsTheTime, _cryptography.decipher("AES/CBC/ISO9797-1M2Padding", key, iv, cipher));
    }

    @Test
    public void wrongPaddingIsRejected()
    {
        Bytes key = new Bytes("000102030405060708090A0B0C0D0E0F");
        // A 16-byte block of 0x11 is encrypted without padding, so its decryption ends without the
        // 0x80 marker and zero bytes that method 2 requires; decipher must throw
        // CryptoProviderException, and fail() flags a missing exception.
        Bytes cipher = _cryptography.encipher("AES/CBC/NoPadding", key, null, new Bytes("11111111111111111111111111111111"));
        try
        {
            _cryptography.decipher("AES/CBC/ISO9797-1M2Padding", key, null, cipher);
            fail();
        }
        catch (CryptoProviderException expected)
        {
        }
    }

    @Test
    public void retailMac()
    {
        // ISO/IEC 9797-1 annex B, MAC algorithm 3, padding method 1
        Bytes key = new Bytes("0123456789ABCDEFFEDCBA9876543210");
        // Padding method 1 adds nothing to the 24 bytes, already a multiple of 8, while method 2
        // adds a full block, so the two MACs differ.
        assertEquals(new Bytes("A1C72E74EA3FA9B6"), _cryptography.mac("RetailDES/CBC/ISO9797-1M1Padding", key, null, NowIsTheTime));
        assertEquals(new Bytes("E9086230CA3BE796"), _cryptography.mac("RetailDES/CBC/ISO9797-1M2Padding", key, null, NowIsTheTime));
    }

    @Test
    public void aesCmac()
    {
        // RFC 4493 section 4, examples 1 to 4
        Bytes key = new Bytes("2B7E151628AED2A6ABF7158809CF4F3C");
        Bytes message = new Bytes("6BC1BEE22E409F96E93D7E117393172AAE2D8A571E03AC9C9EB76FAC45AF8E51"
            + "30C81C46A35CE411E5FBC1191A0A52EFF69F2445DF4F9B17AD2B417BE66C3710");
        // The inputs are 0, 16, 40 and 64 bytes: empty, one full block, a partial last block and
        // four full blocks, covering both complete and incomplete final blocks.
        assertEquals(new Bytes("BB1D6929E95937287FA37D129B756746"), _cryptography.mac("AESCMAC", key, null, new Bytes()));
        assertEquals(new Bytes("070A16B46B4D4144F79BDD9DD04A287C"), _cryptography.mac("AESCMAC", key, null, message.getLeft(16)));
        assertEquals(new Bytes("DFA66747DE9AE63030CA32611497C827"), _cryptography.mac("AESCMAC", key, null, message.getLeft(40)));
        assertEquals(new Bytes("51F0BEBF7E3B9D92FC49741779363CFE"), _cryptography.mac("AESCMAC", key, null, message));
    }

    @Test
    public void hashes()
    {
        Bytes abc = new Bytes("616263");
        // The algorithm name is passed through as given, so both the "SHA1" and "SHA-256"
        // spellings must be accepted.
        assertEquals(new Bytes("A9993E364706816ABA3E25717850C26C9CD0D89D"), _cryptography.hash("SHA1", abc));
        assertEquals(new Bytes("BA7816BF8F01CFEA414140DE5DAE2223B00361A396177A9CB410FF61F20015AD"), _cryptography.hash("SHA-256", abc));
    }

    @Test
    public void rsaSignAndVerify()
    {
        // A fresh random 1024-bit pair is made on each run, so the signature is checked only by
        // its length, 1024 / 8 = 128 bytes, and by verification.
        IKeyPair keyPair = _cryptography.generateKeyPair("RSA", 1024, null);
        Bytes signature = _cryptography.sign("SHA1withRSA", keyPair.getPrivateKey(), NowIsTheTime);
        assertEquals(128, signature.getLength());
        assertTrue(_cryptography.verify("SHA1withRSA", keyPair.getPublicKey(), NowIsTheTime, signature));
        // Verifying the same signature over only the first 8 bytes returns false rather than
        // throwing.
        assertFalse(_cryptography.verify("SHA1withRSA", keyPair.getPublicKey(), NowIsTheTime.getLeft(8), signature));
    }
}

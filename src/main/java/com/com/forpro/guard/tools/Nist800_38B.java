/*
 * Computes AES-CMAC. genL encrypts a zero block, and getK1 and getK2 derive the two subkeys from
 * it with a one-bit shift and a conditional XOR with the constant from getRb. getCMac chains AES
 * over the message and masks the last block with K1 or K2. Callers must derive L, K1 and K2 from
 * the same key they pass to getCMac, as Nist800_108 does. Bits are held in boolean arrays with
 * index 0 as the most significant bit, and every block encryption goes through the ECB AES of
 * Crypto.
 */
package com.com.forpro.guard.tools;

/**
 * Refer to Standard : NIST Special Publication 800-38B
 * Recommendation for Block Cipher Modes of Operation: The CMAC Mode for Authentication
 *
 */
public class Nist800_38B {
    /**
     * Chooses the constant by input size: 16 bytes gives the 128-bit pattern, and any other length
     * gives the 64-bit one.
     */
    public static boolean[] getRb(byte[] blockContent) {
        boolean[] rb = new boolean[128];
        if (blockContent.length == 16) {
            // AES
            /* 0...01000 0111 */
            for (int i = 0; i < 120; i++) {
                rb[i] = false;
            }
            rb[120] = true;
            rb[121] = false;
            rb[122] = false;
            rb[123] = false;
            rb[124] = false;
            rb[125] = true;
            rb[126] = true;
            rb[127] = true;
        } else {
            rb = new boolean[64];
            /* 0...0011011 */
            for (int i = 0; i < 59; i++) {
                rb[i] = false;
            }
            rb[59] = true;
            rb[60] = true;
            rb[61] = false;
            rb[62] = true;
            rb[63] = true;
        }
        return rb;
    }
    /**
     * blockLen is in bits, so 128 encrypts a 16-byte zero block. Null comes back, with the error
     * logged, if the encryption or the copy throws.
     */
    public static byte[] genL(byte[] key, int blockLen)
    {
        int bytesLen = blockLen / 8;
        byte[] iv = ByteArray.initByte((byte) 0x00,bytesLen);
        byte[] encodeData = null;

        try {
            encodeData = ByteArray.copyOfRange(Crypto.getInstance().encodeWithAES(iv, key), 0, bytesLen);
        } catch (Exception e)
        {
            Logger.errorLog(e.getMessage());
        }

        return encodeData;
    }

    public static byte[] getK1(byte[] L)
    {
        byte[] ret;
        boolean[] BL ;
        boolean[] shifted;

        BL = BitArray.byteArr2BitArr(L);
        shifted = BitArray.bitArrDisplace(BL, true, 1);

        // BL is tested rather than shifted, because the shift discards the top bit that decides
        // the reduction.
        if (BL[0] == false) {
            /* Most significant bit of the input is clear */
            ret = BitArray.bitArr2ByteArr(shifted);
        } else {
            /* Most significant bit of the input is set: reduce with Rb */
            shifted = BitArray.xor(shifted, getRb(L));
            ret = BitArray.bitArr2ByteArr(shifted);
        }

        return ret;
    }

    /**
     * Repeats the K1 step on K1 itself; the order of the XOR operands does not change the result.
     */
    public static byte[] getK2(byte[] K1)
    {
        byte[] ret;
        boolean[] BL ;
        boolean[] shifted;

        BL = BitArray.byteArr2BitArr(K1);
        shifted = BitArray.bitArrDisplace(BL, true, 1);

        if (BL[0] == false) {
            /* Most significant bit of the input is clear */
            ret = BitArray.bitArr2ByteArr(shifted);

        } else {
            /* Most significant bit of the input is set: reduce with Rb */
            shifted = BitArray.xor(getRb(K1),shifted);
            ret = BitArray.bitArr2ByteArr(shifted);
        }

        return ret;
    }

    public static byte[] getCMac(byte[] message, byte[] k1, byte[] k2, byte[] macKey, int outputBytes)
    {
        boolean[] macMessage = BitArray.byteArr2BitArr(message);
        boolean[] ret = macMessage;
        boolean flgLastBlockComplete = false;
        // The block size in bits comes from the subkey length, 128 for an AES-sized K1.
        int macBlockBitField = k1.length * 8;
        boolean[] k11 = null;
        int n = 0;

        // An empty message still counts as one incomplete block.
        if (message.length == 0)
        {
            flgLastBlockComplete = false;
            n = 1;
        } else {
            // n is the block count rounded up. A 20-byte message is 160 bits, so n = 2 with a
            // 32-bit last block; a 32-byte message gives n = 2 with a complete last block.
            n = ret.length / macBlockBitField;
            if (ret.length % macBlockBitField > 0) {
                n++;
                flgLastBlockComplete = false;
            } else {
                flgLastBlockComplete = true;
            }
        }

        // Takes the last, possibly partial, block; for an empty message this is an empty array.
        boolean[] mn = BitArray.copyOfRange(macMessage, (n - 1) * macBlockBitField, macMessage.length - (n - 1) * macBlockBitField);
        if (flgLastBlockComplete)
        {
            // A complete last block is masked with K1 and gets no padding.
            k11 = BitArray.byteArr2BitArr(k1);
            mn = BitArray.xor(k11, mn);
        } else {
            // An incomplete last block gets one 1 bit and then zeros up to a full block, and is
            // then masked with K2. The 32-bit tail of a 20-byte message gets 96 pad bits.
            mn = BitArray.concate(mn, BitArray.init(true, false,macBlockBitField - mn.length - 1));
            k11 = BitArray.byteArr2BitArr(k2);
            mn = BitArray.xor(k11, mn);
        }

        /* Calc MAC */
        ret = BitArray.init(false, macBlockBitField);
        // The chain starts from a zero block. Each of the first n - 1 blocks is XORed into the
        // running value, which is then encrypted with macKey.
        for (int i = 0; i < (n - 1); i++)
        {
            byte[] crypted ;

            ret = BitArray.xor(ret, BitArray.copyOfRange(macMessage, i * macBlockBitField, macBlockBitField));
            crypted = Crypto.getInstance().encodeWithAES(BitArray.bitArr2ByteArr(ret), macKey);
            ret = BitArray.copyOfRange(BitArray.byteArr2BitArr(crypted), 0, macBlockBitField);
        }
        // The masked last block joins the chain, and its encryption is cut to outputBytes;
        // Nist800_108 asks for all 16.
        ret = BitArray.xor(ret, mn);

        return ByteArray.copyOfRange(Crypto.getInstance().encodeWithAES(BitArray.bitArr2ByteArr(ret), macKey), 0, outputBytes);
    }
}

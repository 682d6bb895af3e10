/*
 * Derives keys in counter mode, using AES-CMAC from Nist800_38B as the pseudorandom function. Both
 * methods read L as a two-byte big-endian bit length and compute the CMAC subkeys once from the
 * input key. They then CMAC one fixed input per counter value and keep the first L/8 bytes of the
 * joined outputs. They differ in where the counter sits and in whether the caller sets the number
 * of blocks. Data is built as bit arrays through BitArray and turned back into bytes before each
 * CMAC.
 */
package com.com.forpro.guard.tools;

/**
 * Refer to the NIST official document 108
 *
 */
public class Nist800_108 {


    /**
     *
     * @param KI : Key in key
     * @param L : Length
     * @param Label : Label for separation
     * @param Context : Context for Usage
     * @return the target key
     */
    public static byte[] getKdfCounterMode(byte[] KI, byte[] Label, byte[] Context, byte[] L) {
        int lBytes = 0;
        int n = 0;
        byte[] aesKey = KI;
        byte[] aesK1 = null;
        byte[] aesK2 = null;
        byte[] ret = null;
        boolean[] bitRet = new boolean[0];

        if (L.length != 2) {
            return null;
        }
        // Despite its name, lBytes holds a bit count: L = 01 00 gives 256, so two 128-bit CMAC
        // blocks are made and 32 bytes are returned.
        lBytes = ((L[0] & 0xFF) << 8) + (L[1] & 0xFF);

        // K1 and K2 depend only on the key, so they are derived once and reused for every block.
        aesK1 = Nist800_38B.getK1(Nist800_38B.genL(aesKey, 128));
        aesK2 = Nist800_38B.getK2(aesK1);

        n = lBytes / 128;
        if (lBytes % 128 > 0) {
            n++;
        }

        /* Composite all bit by bit */
        boolean[] bLabel = BitArray.byteArr2BitArr(Label);
        boolean[] b00 = BitArray.byte2BitArr((byte)0x00);
        boolean[] bContext = BitArray.byteArr2BitArr(Context);
        boolean[] bL = BitArray.byteArr2BitArr(L);
        // The fixed input is Label, one zero byte, Context and L, in that order.
        boolean[] BTemp = BitArray.concate(BitArray.concate(BitArray.concate(bLabel, b00), bContext), bL);

        // Each block is the CMAC of the counter i + 1 placed in front of the fixed input, so
        // counting starts at 1.
        for (int i = 0; i < (n); i++) {
            /* Counter in front of the fixed input data */
            byte[] macDataBytes = BitArray.bitArr2ByteArr(BitArray.concate(BitArray.int2BitArr(i + 1), BTemp));

            bitRet = BitArray.concate(bitRet, BitArray.byteArr2BitArr(Nist800_38B.getCMac(macDataBytes, aesK1, aesK2, aesKey, 16)));
        }
        ret = BitArray.bitArr2ByteArr(bitRet);

        // Keeps L/8 bytes; when L is not a multiple of 8, the leftover bits are dropped.
        return ByteArray.copyOfRange(ret,0, lBytes / 8);
    }

    /**
     * Works like getKdfCounterMode, but the fixed input is Label, a zero byte, L, a one-byte
     * counter and Context, and Counter sets how many CMAC blocks are made. Counter must cover at
     * least L bits: L = 00 80 with Counter = 1 gives 16 bytes.
     */
    public static byte[] getKdfCountrModeForSCP03(byte[] KI, byte[] Label, byte[] Context, byte[] L,byte Counter) {
        int lBytes = 0;
        int n = 0;
        byte[] aesKey = KI;
        byte[] aesK1 = null;
        byte[] aesK2 = null;
        byte[] ret = null;
        boolean[] bitRet = new boolean[0];

        if (L.length != 2) {
            return null;
        }

        lBytes = ((L[0]&0xFF) << 8) + (L[1]&0xFF);

        aesK1 = Nist800_38B.getK1(Nist800_38B.genL(aesKey, 128));
        aesK2 = Nist800_38B.getK2(aesK1);
        int chainLen=lBytes ;
        n = (chainLen) / 128;
        if (chainLen % 128 > 0) {
            n++;
        }

        /* Composite all bit by bit */
        boolean[] bLabel = BitArray.byteArr2BitArr(Label);
        boolean[] b00 = BitArray.byte2BitArr((byte)0x00);
        boolean[] bContext = BitArray.byteArr2BitArr(Context);
        boolean[] bL = BitArray.byteArr2BitArr(L);
        // Context is left out here because it follows the counter byte inside the loop.
        boolean[] BTemp = BitArray.concate(BitArray.concate(bLabel, b00), bL);
        for (int i = 0; i < Counter; i++) {
            byte[] macDataBytes = BitArray.bitArr2ByteArr(BitArray.concate(BitArray.concate(BTemp,
                    BitArray.byte2BitArr((byte) (i + 1))), bContext));

            bitRet = BitArray.concate(bitRet, BitArray.byteArr2BitArr(Nist800_38B.getCMac(macDataBytes, aesK1, aesK2, aesKey, 16)));
        }
        ret = BitArray.bitArr2ByteArr(bitRet);

        return ByteArray.copyOfRange(ret,0, lBytes / 8);
    }

}

/*
 * Helpers on bit arrays held as boolean[], most significant bit first. They convert to and from
 * bytes and ints, and join, slice, XOR and shift arrays; every operation returns a new array.
 */
package com.com.forpro.guard.tools;

import java.util.Arrays;

/**
 * 位数组（boolean[]，高位在前）的转换、拼接、异或与移位
 */
public class BitArray {

    public static boolean[] byteArr2BitArr(byte[] data) {
        boolean[] bits = new boolean[data.length * 8];
        for (int i = 0; i < bits.length; i++) {
            // Bit i comes from byte i/8 at position 7 - i%8, so 0xA0 becomes 1,0,1,0,0,0,0,0.
            bits[i] = ((data[i / 8] >> (7 - i % 8)) & 1) == 1;
        }
        return bits;
    }

    public static byte[] bitArr2ByteArr(boolean[] bits) {
        // Rounds up to whole bytes, so 9 bits give 2 bytes whose last 7 bits stay 0.
        byte[] data = new byte[(bits.length + 7) / 8];
        for (int i = 0; i < bits.length; i++) {
            if (bits[i]) {
                data[i / 8] |= (byte) (0x80 >> (i % 8));
            }
        }
        return data;
    }

    public static boolean[] byte2BitArr(byte b) {
        return byteArr2BitArr(new byte[]{b});
    }

    public static boolean[] int2BitArr(int value) {
        // Big-endian: the top byte of value gives the first 8 bits.
        return byteArr2BitArr(new byte[]{(byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value});
    }

    public static boolean[] concate(boolean[] a, boolean[] b) {
        boolean[] result = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, result, a.length, b.length);
        return result;
    }

    /**
     * 第三个参数是长度而不是结束位置
     */
    public static boolean[] copyOfRange(boolean[] a, int off, int len) {
        return Arrays.copyOfRange(a, off, off + len);
    }

    public static boolean[] xor(boolean[] a, boolean[] b) {
        // The length follows a, so b must be at least as long, and any extra bits of b are
        // ignored.
        boolean[] result = new boolean[a.length];
        for (int i = 0; i < a.length; i++) {
            result[i] = a[i] ^ b[i];
        }
        return result;
    }

    /**
     * 移位n位，空出的位补0
     */
    public static boolean[] bitArrDisplace(boolean[] a, boolean left, int n) {
        boolean[] result = new boolean[a.length];
        for (int i = 0; i < a.length; i++) {
            // For a left shift each result bit reads the source n places to its right, so 1,0,1,1
            // shifted left by 1 gives 0,1,1,0. Reads past either end give 0.
            int from = left ? i + n : i - n;
            result[i] = from >= 0 && from < a.length && a[from];
        }
        return result;
    }

    public static boolean[] init(boolean value, int len) {
        boolean[] result = new boolean[len];
        Arrays.fill(result, value);
        return result;
    }

    /**
     * 首位为head，其后fillLen位为fill
     */
    public static boolean[] init(boolean head, boolean fill, int fillLen) {
        return concate(new boolean[]{head}, init(fill, fillLen));
    }
}

/*
 * Small helpers on byte arrays that return new arrays for joining, copying and slicing, plus
 * filling either in place or into a fresh array.
 */
package com.com.forpro.guard.tools;

import java.util.Arrays;

/**
 * 字节数组的拼接、复制与填充
 */
public class ByteArray {

    public static byte[] concat(byte[] a, byte[] b) {
        byte[] result = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, result, a.length, b.length);
        return result;
    }

    public static byte[] concat(byte a, byte[] b) {
        return concat(new byte[]{a}, b);
    }

    public static byte[] copy(byte[] a) {
        return Arrays.copyOf(a, a.length);
    }

    /**
     * 第三个参数是长度而不是结束位置
     */
    public static byte[] copyOfRange(byte[] src, int off, int len) {
        // Ends at off + len, so off 2 and len 3 copy indices 2 to 4. Past the end of src,
        // Arrays.copyOfRange pads with zeros.
        return Arrays.copyOfRange(src, off, off + len);
    }

    public static void fill(byte[] a, byte value) {
        Arrays.fill(a, value);
    }

    public static byte[] initByte(byte value, int len) {
        byte[] result = new byte[len];
        Arrays.fill(result, value);
        return result;
    }
}

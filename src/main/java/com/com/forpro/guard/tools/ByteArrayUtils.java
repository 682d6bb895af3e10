/*
 * Converts between byte arrays and hex text, and joins, slices and encodes bytes. The string-named
 * methods only forward to the hex ones.
 */
package com.com.forpro.guard.tools;

import com.melnerio.offcard.util.Bytes;

import java.nio.ByteBuffer;

/**
 * 字节数组与十六进制字符串之间的转换及拼接工具
 */
public class ByteArrayUtils {

    public static String bytesToHexString(byte[] data) {
        return new Bytes(data, false).toString();
    }

    public static String byteArrayToString(byte[] data) {
        return bytesToHexString(data);
    }

    public static byte[] hexStringToByteArray(String hex) {
        try {
            // A null result from UtilText becomes an empty array, and any exception is rethrown as
            // IllegalArgumentException naming the input.
            byte[] data = UtilText.hexaStringToByteArray(hex);
            return data == null ? new byte[0] : data;
        } catch (Exception e) {
            throw new IllegalArgumentException("not a hex string: " + hex, e);
        }
    }

    public static byte[] stringToByteArray(String hex) {
        return hexStringToByteArray(hex);
    }

    /**
     * Sizes one buffer from the summed lengths, so no part may be null; calling with no parts
     * gives an empty array.
     */
    public static byte[] concat(byte[]... parts) {
        int length = 0;
        for (byte[] part : parts) {
            length += part.length;
        }
        ByteBuffer buffer = ByteBuffer.allocate(length);
        for (byte[] part : parts) {
            buffer.put(part);
        }
        return buffer.array();
    }

    public static byte[] subBytes(byte[] data, int off, int len) {
        byte[] result = new byte[len];
        System.arraycopy(data, off, result, 0, len);
        return result;
    }

    public static byte[] convertIntToByteArray(int value) {
        // Big-endian, so 258 gives 00 00 01 02.
        return ByteBuffer.allocate(4).putInt(value).array();
    }
}

// Stand-in helper of the key server and the virtual car: BER-TLV encoding and parsing (one- and two-byte tags).
package com.velrovia.vkeyapp.standin;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Map;

final class Tlv {

    private Tlv() {
    }

    static byte[] encode(int tag, byte[] value) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (tag > 0xFF) {
            out.write(tag >> 8);
        }
        out.write(tag & 0xFF);
        if (value.length > 0xFF) {
            out.write(0x82);
            out.write(value.length >> 8);
            out.write(value.length & 0xFF);
        } else if (value.length > 0x7F) {
            out.write(0x81);
            out.write(value.length);
        } else {
            out.write(value.length);
        }
        out.write(value, 0, value.length);
        return out.toByteArray();
    }

    static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }

    /**
     * Reads the TLVs of data into values (tag to value); returns the offset where stopTag starts
     * (data.length if it does not occur).
     */
    static int parse(byte[] data, Map<Integer, byte[]> values, int stopTag) {
        int stopOffset = data.length;
        int offset = 0;
        while (offset < data.length) {
            int start = offset;
            int tag = data[offset++] & 0xFF;
            if ((tag & 0x1F) == 0x1F) {
                tag = (tag << 8) | (data[offset++] & 0xFF);
            }
            int length = data[offset++] & 0xFF;
            if (length == 0x81) {
                length = data[offset++] & 0xFF;
            } else if (length == 0x82) {
                length = ((data[offset] & 0xFF) << 8) | (data[offset + 1] & 0xFF);
                offset += 2;
            }
            if (tag == stopTag && stopOffset == data.length) {
                stopOffset = start;
            }
            values.put(tag, Arrays.copyOfRange(data, offset, offset + length));
            offset += length;
        }
        return stopOffset;
    }

    /** the value of the first top-level TLV with this tag */
    static byte[] value(byte[] data, int tag) {
        Map<Integer, byte[]> values = new java.util.HashMap<>();
        parse(data, values, -1);
        return values.get(tag);
    }
}

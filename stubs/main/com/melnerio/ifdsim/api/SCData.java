// Stand-in for the IFDSIM simulator's client API (not served): byte data kept as values 0..255.
package com.melnerio.ifdsim.api;

import java.util.Arrays;

/**
 * Data exchanged with IFDSIM: a growable sequence of bytes, each held as a short 0..255.
 */
public class SCData {

    private short[] data;
    private int size;

    public SCData() {
        data = new short[16];
    }

    public SCData(byte[] bytes) {
        data = new short[Math.max(16, bytes.length)];
        for (int i = 0; i < bytes.length; i++) {
            data[i] = (short) (bytes[i] & 0xFF);
        }
        size = bytes.length;
    }

    public SCData(short[] values) {
        data = new short[Math.max(16, values.length)];
        for (int i = 0; i < values.length; i++) {
            data[i] = (short) (values[i] & 0xFF);
        }
        size = values.length;
    }

    /**
     * Parses hex digits; blanks, colons and commas between the bytes are ignored.
     * @param hex e.g. "2C 01 00 00"
     * @return the parsed data
     */
    public static SCData parseString(String hex) {
        String digits = hex.replaceAll("[\\s:,]", "");
        if (digits.length() % 2 != 0) {
            throw new IllegalArgumentException("odd number of hex digits: " + hex);
        }
        SCData result = new SCData();
        for (int i = 0; i < digits.length(); i += 2) {
            result.appendByte(Integer.parseInt(digits.substring(i, i + 2), 16));
        }
        return result;
    }

    public int size() {
        return size;
    }

    public boolean isEmpty() {
        return size == 0;
    }

    /** Truncates or extends with zero bytes. */
    public void setSize(int newSize) {
        ensure(newSize);
        Arrays.fill(data, Math.min(size, newSize), newSize, (short) 0);
        size = newSize;
    }

    public short getByte(int index) {
        check(index);
        return data[index];
    }

    public void setByte(int index, int value) {
        check(index);
        data[index] = (short) (value & 0xFF);
    }

    /** @return the four bytes at {@code index}, least significant first (USB order) */
    public int getInt(int index) {
        check(index + 3);
        return data[index] | data[index + 1] << 8 | data[index + 2] << 16 | data[index + 3] << 24;
    }

    /** @return the last two bytes as status word SW1 SW2 */
    public int getSW() {
        if (size < 2) {
            throw new IllegalStateException("no status word in " + size + " bytes");
        }
        return data[size - 2] << 8 | data[size - 1];
    }

    public void removeByte(int index) {
        check(index);
        System.arraycopy(data, index + 1, data, index, size - index - 1);
        --size;
    }

    /** Appends {@code other} to this data. */
    public SCData append(SCData other) {
        ensure(size + other.size);
        System.arraycopy(other.data, 0, data, size, other.size);
        size += other.size;
        return this;
    }

    void appendByte(int value) {
        ensure(size + 1);
        data[size++] = (short) (value & 0xFF);
    }

    /** Overwrites the bytes at {@code offset} with {@code other}, growing as needed. */
    public void set(int offset, SCData other) {
        if (offset + other.size > size) {
            setSize(offset + other.size);
        }
        System.arraycopy(other.data, 0, data, offset, other.size);
    }

    public SCData mid(int offset, int length) {
        if (offset < 0 || length < 0 || offset + length > size) {
            throw new IndexOutOfBoundsException("mid(" + offset + ", " + length + ") of " + size + " bytes");
        }
        return new SCData(Arrays.copyOfRange(data, offset, offset + length));
    }

    public SCData left(int length) {
        return mid(0, length);
    }

    public SCData right(int length) {
        return mid(size - length, length);
    }

    public byte[] toByteArray() {
        byte[] result = new byte[size];
        for (int i = 0; i < size; i++) {
            result[i] = (byte) data[i];
        }
        return result;
    }

    public short[] toShortArray() {
        return Arrays.copyOf(data, size);
    }

    @Override
    public String toString() {
        return toString(new HexFormatter(0, 0, 1));
    }

    public String toString(HexFormatter formatter) {
        return formatter.format(data, size);
    }

    private void check(int index) {
        if (index < 0 || index >= size) {
            throw new IndexOutOfBoundsException("index " + index + " of " + size + " bytes");
        }
    }

    private void ensure(int capacity) {
        if (capacity > data.length) {
            data = Arrays.copyOf(data, Math.max(capacity, data.length * 2));
        }
    }
}

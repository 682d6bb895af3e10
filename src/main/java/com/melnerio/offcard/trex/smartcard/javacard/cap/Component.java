/*
 * Wraps one component as read from a CAP file. createFrom picks the subclass from the first byte.
 * The constructor checks the two-byte size against the bytes that follow and keeps only the
 * component info, and toByteArray rebuilds the stored form. Subclasses read the info through the
 * offset helpers, whose offsets start at the first info byte rather than at the tag. The version
 * passed in is kept as given and may be null for components parsed before the header.
 */
package com.melnerio.offcard.trex.smartcard.javacard.cap;

import com.melnerio.offcard.trex.smartcard.javacard.Version;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * Expert functionality: A component of a CAP file.
 * <p>
 * A component is stored as a tag, a two-byte size and the component info of that size; the
 * component info is held in {@link #data}.
 * </p>
 */
public abstract class Component {

    /** Tag of the Java Card 2.1 debug component, a custom component. */
    private static final byte JC21_DEBUG_TAG = (byte) 0xDB;

    protected final byte tag;
    protected final byte[] data;
    protected final Version version;

    /**
     * @param data the component: tag, size and component info
     * @param version the CAP file version, null while the header has not been read
     */
    Component(byte[] data, Version version) {
        // Three bytes are the minimum: a tag plus a size with empty info, which then passes the
        // size check.
        if (data.length < 3) {
            throw new ComponentCorruptException("component has " + data.length + " bytes, no tag and size");
        }
        // Big-endian, e.g. bytes 06 01 02 give 0x0102 = 258, so exactly 261 bytes must be given.
        int size = ((data[1] & 0xFF) << 8) | (data[2] & 0xFF);
        if (size != data.length - 3) {
            throw new ComponentCorruptException("component size is " + size + ", but " + (data.length - 3) + " bytes follow");
        }
        this.tag = data[0];
        // Copies the info, so later changes to the caller's array don't reach this component.
        this.data = Arrays.copyOfRange(data, 3, data.length);
        this.version = version;
    }

    /**
     * Creates the component of the type its tag names.
     *
     * @param contents the component: tag, size and component info
     * @param version the CAP file version, null while the header has not been read
     * @throws ComponentCorruptException if the tag is unknown or the size does not match
     */
    public static Component createFrom(byte[] contents, Version version) {
        if (contents.length == 0) {
            throw new ComponentCorruptException("empty component");
        }
        // The 0xDB tag is checked before typeOf, which knows only the tags in ComponentType and
        // would throw for it.
        if (contents[0] == JC21_DEBUG_TAG) {
            return new DebugComponent(contents, version);
        }
        switch (typeOf(contents[0])) {
            case HEADER:
                return new HeaderComponent(contents, version);
            case DIRECTORY:
                return new DirectoryComponent(contents, version);
            case IMPORT:
                return new ImportComponent(contents, version);
            case APPLET:
                return new AppletComponent(contents, version);
            case CLASS:
                return new ClassComponent(contents, version);
            case METHOD:
                return new MethodComponent(contents, version);
            case STATIC_FIELD:
                return new StaticFieldComponent(contents, version);
            case EXPORT:
                return new ExportComponent(contents, version);
            case CONSTANT_POOL:
                return new ConstantPoolComponent(contents, version);
            case REFERENCE_LOCATION:
                return new RefLocationComponent(contents, version);
            case DESCRIPTOR:
                return new DescriptorComponent(contents, version);
            // Reached only for DEBUG (tag 12), since typeOf throws for every tag outside the enum.
            default:
                return new DebugComponent(contents, version);
        }
    }

    private static ComponentType typeOf(byte tag) {
        // Linear search over the enum; the first constant with the tag wins.
        for (ComponentType type : ComponentType.values()) {
            if (type.tag == tag) {
                return type;
            }
        }
        throw new ComponentCorruptException("unknown component tag " + (tag & 0xFF));
    }

    public ComponentType getType() {
        // Both debug tags, 0xDB and 12, report DEBUG.
        return tag == JC21_DEBUG_TAG ? ComponentType.DEBUG : typeOf(tag);
    }

    /**
     * Returns the component as stored in the CAP file: tag, size and component info.
     */
    public byte[] toByteArray() {
        byte[] array = new byte[data.length + 3];
        array[0] = tag;
        // The cast keeps the low byte. The constructor ensured the info length fits in 16 bits, so
        // the stored form round-trips, e.g. 258 bytes of info give 01 02.
        array[1] = (byte) (data.length >> 8);
        array[2] = (byte) data.length;
        System.arraycopy(data, 0, array, 3, data.length);
        return array;
    }

    /**
     * Returns the length of {@link #toByteArray()}.
     */
    public int getLength() {
        return data.length + 3;
    }

    protected final int getUnsignedByte(int offset) {
        return data[offset] & 0xFF;
    }

    protected final int getUnsignedShort(int offset) {
        return ((data[offset] & 0xFF) << 8) | (data[offset + 1] & 0xFF);
    }

    protected final byte[] getBytes(int offset, int length) {
        return Arrays.copyOfRange(data, offset, offset + length);
    }

    /**
     * Returns the string stored at the offset as a two-byte length and that many UTF-8 bytes.
     *
     * @throws IOException if the string exceeds the component or is no valid UTF-8
     */
    protected final String getUTF8(int offset) throws IOException {
        // readUTF first reads a two-byte big-endian length at offset, then that many bytes, so
        // offset must point at the length, not at the text. An EOFException results when fewer
        // bytes remain.
        return new DataInputStream(new ByteArrayInputStream(data, offset, data.length - offset)).readUTF();
    }
}

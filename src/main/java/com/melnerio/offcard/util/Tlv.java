/*
 * Models one BER-TLV node, and parses and encodes TLV byte sequences. The static create methods
 * peek at the tag's constructed flag and choose ConstructedTlv or PrimitiveTlv. Parsing passes a
 * one-element int array as a shared cursor, so nested constructors advance the same offset and
 * each caller resumes right after what was read. Encoding first sizes the TLV through getTlvSize,
 * then intoBytes writes the tag, the BER length (through BerLengthCodec) and the subclass's value
 * field, each step returning the next offset. Child lists live in ConstructedTlv, while each TLV
 * keeps a link back to its parent that internalCreateTlvs sets, relocate replaces and clone
 * clears.
 */
package com.melnerio.offcard.util;

import com.melnerio.offcard.util.tlv.BerLengthCodec;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Base of the BER-TLV objects {@link PrimitiveTlv} and {@link ConstructedTlv}: tag, BER length and
 * value field, plus the place of the TLV within its parent.
 */
public abstract class Tlv implements IBytesSerializable, IXmlNsSerializable, Serializable, Cloneable
{
    private static final long serialVersionUID = 1L;

    /**
     * The tag; never null.
     */
    protected Tag _tag;

    /**
     * Trailing bytes after the TLV when surplus bytes were allowed while parsing, else null.
     */
    protected Bytes _surplus;

    /**
     * The constructed TLV holding this one as child, or null.
     */
    ConstructedTlv _parent;

    /**
     * Creates a TLV with an empty tag.
     */
    public Tlv()
    {
        _tag = new Tag();
    }

    /**
     * Creates a TLV with the given tag.
     * @param tag the tag
     */
    public Tlv(Tag tag)
    {
        _tag = tag;
    }

    /**
     * Creates a TLV with a tag given in hex.
     * @param tag hex representation of the tag
     */
    public Tlv(String tag)
    {
        this(new Tag(tag));
    }

    /**
     * Parses exactly one TLV; a constructed tag gives a {@link ConstructedTlv}.
     * @param bytes the TLV encoding
     * @return the TLV
     * @throws IllegalArgumentException if the encoding is invalid or has surplus bytes
     */
    public static Tlv create(Bytes bytes)
    {
        // Only the tag is inspected here; the chosen constructor then parses the full encoding
        // from the start.
        if (isConstructedTag(bytes, 0))
        {
            return new ConstructedTlv(bytes);
        }
        return new PrimitiveTlv(bytes);
    }

    /**
     * Parses one TLV at offset[0] and leaves offset[0] just behind it.
     * @param bytes buffer holding the TLV
     * @param offset in/out cursor
     * @return the TLV
     */
    public static Tlv create(Bytes bytes, int[] offset)
    {
        // The peek uses its own cursor, so offset[0] still points at the tag when the constructor
        // starts.
        if (isConstructedTag(bytes, offset[0]))
        {
            return new ConstructedTlv(bytes, offset);
        }
        return new PrimitiveTlv(bytes, offset);
    }

    /**
     * Creates a TLV from a tag in hex and a value; a constructed tag parses the value into children.
     * @param tag hex representation of the tag
     * @param value value field
     * @return the TLV
     */
    public static Tlv create(String tag, Bytes value)
    {
        return create(new Tag(tag), value);
    }

    /**
     * Creates a TLV from a tag and a value; a constructed tag parses the value into children.
     * @param tag the tag
     * @param value value field
     * @return the TLV
     */
    public static Tlv create(Tag tag, Bytes value)
    {
        if (tag.isConstructed())
        {
            return new ConstructedTlv(tag, value);
        }
        return new PrimitiveTlv(tag, value);
    }

    /**
     * Parses a sequence of TLVs filling the whole buffer.
     * @param bytes the encodings one after the other
     * @return the TLVs in encoding order
     */
    public static Tlv[] createTlvs(Bytes bytes)
    {
        try
        {
            // A length of -1 covers the whole buffer, and null leaves the top-level TLVs without a
            // parent; an empty buffer makes no loop pass and gives an empty array.
            ArrayList tlvs = internalCreateTlvs(bytes, 0, -1, null);
            return (Tlv[]) tlvs.toArray(new Tlv[tlvs.size()]);
        }
        catch (IndexOutOfBoundsException e)
        {
            // An overrun anywhere in the sequence is reported as IllegalArgumentException, the
            // same type the single-TLV create methods throw.
            throw new IllegalArgumentException("invalid tlv byte representation: " + e.getMessage());
        }
    }

    /**
     * @param length length of a value field
     * @return number of bytes of its BER length field
     */
    public static int getLengthSize(int length)
    {
        // Example for BER definite lengths: 0x7F needs 1 byte, 0x80 needs 2 (81 80), and 0x0100
        // needs 3 (82 01 00).
        return BerLengthCodec.getInstance().getLengthSize(length);
    }

    /**
     * @param length length of a value field
     * @return its BER length field
     */
    public static Bytes lengthToBytes(int length)
    {
        return BerLengthCodec.getInstance().lengthToBytes(length);
    }

    /**
     * @param tlvs TLVs
     * @return their encodings one after the other
     */
    public static Bytes toBytes(Tlv[] tlvs)
    {
        Bytes result = new Bytes();
        for (int i = 0; i < tlvs.length; i++)
        {
            // Each TLV is encoded on its own and appended, so the result is the concatenation in
            // array order.
            result.append(tlvs[i].toBytes());
        }
        return result;
    }

    /**
     * Parses the TLVs found in [offset, offset + length) as children of parent.
     * @param length number of bytes, -1 for all bytes behind offset
     */
    protected static ArrayList internalCreateTlvs(Bytes bytes, int offset, int length, ConstructedTlv parent)
    {
        // By default, nested constructed tags are parsed into ConstructedTlvs.
        return internalCreateTlvs(bytes, offset, length, parent, true);
    }

    /**
     * Parses the TLVs found in [offset, offset + length) as children of parent.
     * @param length number of bytes, -1 for all bytes behind offset
     * @param constructedChildren true: constructed tags give ConstructedTlvs; false: every child is
     *            kept as PrimitiveTlv
     * @throws IndexOutOfBoundsException if a TLV runs past the range
     */
    protected static ArrayList internalCreateTlvs(Bytes bytes, int offset, int length, ConstructedTlv parent,
            boolean constructedChildren)
    {
        // Example: a 10-byte buffer with offset 4 and length -1 gives size 6 and end 10.
        int size = (length < 0) ? bytes.getLength() - offset : length;
        // Checks that the whole range lies in the buffer before any child is parsed.
        bytes.assertRange(offset, size);
        int end = offset + size;
        ArrayList tlvs = new ArrayList();
        // This cursor is shared with the child constructors, which move it past each TLV they
        // read.
        int[] index = { offset };
        while (index[0] < end)
        {
            Tlv tlv;
            // When constructedChildren is false, even constructed tags stay PrimitiveTlv, so their
            // values remain raw bytes.
            if (constructedChildren && isConstructedTag(bytes, index[0]))
            {
                tlv = new ConstructedTlv(bytes, index);
            }
            else
            {
                tlv = new PrimitiveTlv(bytes, index, false);
            }
            // Child constructors check the value only against the whole buffer, so a child can end
            // inside the buffer but past this range. Example: the range [0, 4) of a buffer holding
            // 01 03 AA BB 00 reads a 3-byte value, leaves the cursor at 5 and is rejected here.
            if (index[0] > end)
            {
                throw new IndexOutOfBoundsException("tlv exceeds its range");
            }
            // The link back to the parent is set only after a successful parse; no list is
            // returned when any child fails.
            tlv._parent = parent;
            tlvs.add(tlv);
        }
        return tlvs;
    }

    private static boolean isConstructedTag(Bytes bytes, int offset)
    {
        try
        {
            // A throwaway cursor leaves the caller's offset unchanged; a truncated tag becomes
            // IllegalArgumentException.
            return new Tag(bytes, new int[] { offset }).isConstructed();
        }
        catch (IndexOutOfBoundsException e)
        {
            throw new IllegalArgumentException("invalid tlv byte representation: " + e.getMessage());
        }
    }

    /**
     * Reads the BER length at offset[0], leaves offset[0] at the first value byte and checks that
     * the value lies inside the buffer.
     * @return length of the value field
     * @throws IndexOutOfBoundsException if the length field or the value is truncated
     */
    protected int internalValueFromBytes(Bytes bytes, int[] offset)
    {
        // The codec moves offset[0] past the length field, so it then points at the first value
        // byte.
        int length = BerLengthCodec.getInstance().lengthFromBytes(bytes, offset);
        // Rejects a length claiming more bytes than remain in the buffer; offset[0] is not moved
        // past the value here.
        bytes.assertRange(offset[0], length);
        return length;
    }

    public abstract Tlv appendValue(Bytes value);

    public abstract Tlv clearValue();

    /**
     * Parses tag and value from buffer at offset.
     * @return offset just behind the TLV
     */
    public abstract int from(Bytes buffer, int offset);

    public abstract Bytes getValue();

    public abstract int getValueSize();

    public abstract boolean isEmpty();

    public abstract Tlv setTag(Tag tag);

    public abstract Tlv setTag(Tag tag, boolean rejectConstructed);

    public abstract Tlv setValue(Bytes value);

    public abstract Tlv setValue(Bytes value, int offset, int length);

    /**
     * Writes the value field into buffer at offset.
     * @return offset just behind the value
     */
    public abstract int valueIntoBytes(Bytes buffer, int offset);

    /**
     * Appends children; only a constructed TLV has any.
     * @param children TLVs to append, null entries are skipped
     * @return this
     */
    public Tlv appendChildren(Tlv[] children)
    {
        // Checked by type rather than by overriding, so a PrimitiveTlv always throws, even for a
        // null or empty array.
        if (!(this instanceof ConstructedTlv))
        {
            throw new UnsupportedOperationException("primitive tlv has no children");
        }
        if (children != null)
        {
            // Each entry goes through ConstructedTlv.appendChild, in array order.
            for (int i = 0; i < children.length; i++)
            {
                ((ConstructedTlv) this).appendChild(children[i]);
            }
        }
        return this;
    }

    @Override
    public Object clone()
    {
        try
        {
            // super.clone copies fields shallowly; the tag and surplus are then cloned so that the
            // copy can change without touching this TLV.
            Tlv tlv = (Tlv) super.clone();
            tlv._tag = (Tag) _tag.clone();
            tlv._surplus = (_surplus == null) ? null : (Bytes) _surplus.clone();
            // The copy is in no parent's child list, so its link back to a parent is cleared.
            tlv._parent = null;
            return tlv;
        }
        catch (CloneNotSupportedException e)
        {
            throw new RuntimeException("internal error while cloning a Tlv");
        }
    }

    @Override
    public boolean equals(Object object)
    {
        if (this == object)
        {
            return true;
        }
        if (!(object instanceof Tlv))
        {
            return false;
        }
        // Equality looks only at the tag, so two TLVs with the same tag and different values are
        // equal; hashCode also uses only the tag, keeping the two consistent.
        return _tag.equals(((Tlv) object)._tag);
    }

    /**
     * @return first child with the tag, or null; a primitive TLV has none
     */
    public Tlv findChild(Tag tag, boolean recursive)
    {
        // A constructed TLV overrides this; a primitive one has nothing to search.
        return null;
    }

    /**
     * @param tag hex representation of the tag
     * @return first child with the tag, or null
     */
    public Tlv findChild(String tag, boolean recursive)
    {
        return findChild(new Tag(tag), recursive);
    }

    public Tlv getChild(int index)
    {
        // Every index throws, since a primitive TLV has no children.
        throw new IndexOutOfBoundsException("primitive tlv has no children");
    }

    /**
     * @return index within the parent's children, -1 without parent
     */
    public int getIndex()
    {
        if (_parent != null)
        {
            // Compares by identity rather than equals, because equals would match any sibling with
            // the same tag; the scan is linear in the number of direct children.
            for (int i = 0; i < _parent.getNumberOfChildren(false); i++)
            {
                if (_parent.getChild(i) == this)
                {
                    return i;
                }
            }
        }
        return -1;
    }

    public int getNumberOfChildren(boolean recursive)
    {
        return 0;
    }

    public ConstructedTlv getParent()
    {
        return _parent;
    }

    public Tag getTag()
    {
        return _tag;
    }

    /**
     * @return size of tag, length field and value field
     */
    public int getTlvSize()
    {
        int valueSize = getValueSize();
        // Example: a 1-byte tag with a 3-byte value gives 1 + 1 + 3 = 5; a 200-byte value needs a
        // 2-byte length field, giving 1 + 2 + 200 = 203.
        return _tag.getSize() + getLengthSize(valueSize) + valueSize;
    }

    /**
     * @return the TLV size if the tag number lies in [tagNoFrom, tagNoTo], else 0
     */
    public int getTlvSize(int tagNoFrom, int tagNoTo)
    {
        // Returning 0 outside the range lets callers sum the sizes of a filtered set, matching the
        // filtered intoBytes below.
        return isTagNumberIn(tagNoFrom, tagNoTo) ? getTlvSize() : 0;
    }

    public boolean hasChildren()
    {
        return false;
    }

    @Override
    public int hashCode()
    {
        return _tag.hashCode();
    }

    /**
     * Writes tag, length and value into buffer at offset.
     * @return offset just behind the TLV
     */
    public int intoBytes(Bytes buffer, int offset)
    {
        // Writes the tag, then the length computed from getValueSize, then the value; each write
        // returns the offset for the next.
        int index = _tag.intoBytes(buffer, offset);
        index = BerLengthCodec.getInstance().lengthIntoBytes(getValueSize(), buffer, index);
        return valueIntoBytes(buffer, index);
    }

    /**
     * Writes the TLV only if its tag number lies in [tagNoFrom, tagNoTo].
     * @return offset just behind what was written
     */
    public int intoBytes(Bytes buffer, int offset, int tagNoFrom, int tagNoTo)
    {
        // Outside the range nothing is written and the offset comes back unchanged.
        return isTagNumberIn(tagNoFrom, tagNoTo) ? intoBytes(buffer, offset) : offset;
    }

    public boolean isConstructed()
    {
        return false;
    }

    private boolean isTagNumberIn(int tagNoFrom, int tagNoTo)
    {
        // Both bounds are inclusive.
        return (_tag.getNumber() >= tagNoFrom) && (_tag.getNumber() <= tagNoTo);
    }

    /**
     * @return cursor over the children
     */
    public TlvIterator iterator()
    {
        return new TlvIterator(this);
    }

    /**
     * Detaches this TLV from its current parent and sets the new one.
     */
    public void relocate(ConstructedTlv parent)
    {
        if (_parent != null)
        {
            // The index is found by identity before removal; -1 means the old parent no longer
            // lists this TLV, and nothing is removed.
            int index = getIndex();
            if (index >= 0)
            {
                _parent._children.remove(index);
            }
        }
        // Only the link back to the parent is set; this method does not add the TLV to the new
        // parent's child list.
        _parent = parent;
    }

    /**
     * @return tag, BER length and value field
     */
    public Bytes toBytes()
    {
        // The buffer is created from getTlvSize, and intoBytes then fills it from offset 0.
        Bytes result = new Bytes(getTlvSize());
        intoBytes(result, 0);
        return result;
    }

    @Override
    public String toString()
    {
        // Gives the string form of the full encoding, tag and length included.
        return toBytes().toString();
    }
}

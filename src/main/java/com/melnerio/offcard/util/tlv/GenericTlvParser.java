/*
 * Parses bytes into GenericTlv trees. create reads a tag through the subclass's parseTag, decodes
 * the length with that tag's length codec, and then either takes the value bytes or, for a
 * constructed tag, parses the children through createTlvs, which loops back into create. Positions
 * pass between calls as one-element int arrays that are advanced in place. The strict flag decides
 * whether a failure while reading a run of sibling TLVs is rethrown or ends the run with the TLVs
 * read so far.
 */
package com.melnerio.offcard.util.tlv;

import com.melnerio.offcard.util.Bytes;

import java.util.ArrayList;

public abstract class GenericTlvParser implements IGenericTlvParser {

    /**
     * Parsing is strict unless setStrict(false) is called.
     */
    boolean strict = true;

    // ---------------------------------------------------------------------------

    public boolean isStrict() {
        return strict;
    }

    // ---------------------------------------------------------------------------

    public void setStrict(boolean strict) {
        this.strict = strict;
    }

    // ---------------------------------------------------------------------------

    public GenericTlv create(Bytes bytes) {
        int[] index = new int[] { 0 };
        GenericTlv res = create(bytes, index);
        // The single TLV must use up the whole buffer; for example, 5 bytes holding a 4-byte TLV
        // are rejected.
        if (index[0] != bytes.getLength())
            throw new IllegalArgumentException("surplus bytes");
        return res;
    }

    // ---------------------------------------------------------------------------

    public GenericTlv create(Bytes bytes, int[] index) {
        // Works on a copy, so the caller's position is only advanced once the whole TLV has been
        // read.
        int[] realIndex = new int[] { index[0] };
        ITag tag = parseTag(bytes, realIndex);
        GenericTlv res = new GenericTlv(tag);
        int length = tag.getLengthCodec().lengthFromBytes(bytes, realIndex);
        // When the declared length is longer than the remaining data, a constructed tag is cut
        // down to what remains (10 declared with 6 left parses 6 bytes), while a primitive tag
        // fails.
        if (bytes.getLength() - realIndex[0] < length) {
            if (tag.isConstructed())
                length = bytes.getLength() - realIndex[0];
            else
                throw new IndexOutOfBoundsException("not enough data given");
        }
        if (tag.isConstructed())
            res.setChildren(createTlvs(bytes, realIndex[0], length));
        else
            res.setValue(bytes, realIndex[0], length);
        // Leaves the caller's position directly behind the value.
        index[0] = realIndex[0] + length;
        return res;
    }

    // ---------------------------------------------------------------------------

    /**
     * Parses a tag at the given position and converts the result to an ITag object.
     * 
     * @param bytes
     *            A Bytes object containing the tag.
     * @param index
     *            'In/out' position of the tag in 'bytes'.
     * @return The parsed tag, the position is increased by the tag's length.
     */
    protected abstract ITag parseTag(Bytes bytes, int[] index);

    // ---------------------------------------------------------------------------

    public GenericTlv[] createTlvs(Bytes bytes) {
        return createTlvs(bytes, 0, -1);
    }

    // ---------------------------------------------------------------------------

    public GenericTlv[] createTlvs(Bytes bytes, int start, int length) {
        ArrayList ts = internalCreateTlvs(bytes, start, length, null);
        return (GenericTlv[]) ts.toArray(new GenericTlv[ts.size()]);
    }

    // ---------------------------------------------------------------------------

    protected ArrayList internalCreateTlvs(Bytes bytes, int start, int length, GenericTlv parent) {
        if (bytes == null)
            return new ArrayList();
        ArrayList res = new ArrayList();
        int[] index = new int[] { start };
        // The length returned by assertRange, not the argument, sets the end of the loop.
        length = bytes.assertRange(start, length);
        int end = start + length;
        while (index[0] < end) {
            GenericTlv builtTv;
            try {
                builtTv = create(bytes, index);
            }
            catch (RuntimeException e) {
                if (strict)
                    throw e;
                // In non-strict mode, stops at the first unreadable TLV and keeps the earlier
                // ones.
                break; // non strict -> the returned array will contain only the readable TLVs
            }
            // This check is outside the try block, so a TLV running past the range fails even in
            // non-strict mode.
            if (index[0] > end) {
                throw new IndexOutOfBoundsException();
            }
            // The parent field is set directly; createTlvs passes null, and setChildren later sets
            // the real parent.
            builtTv._parent = parent;
            res.add(builtTv);
        }
        return res;
    }
}

package com.melnerio.offcard.util.tlv;

import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.Util;

/**
 * This GenericTlvParser tries to parse the typical TLV tree structures by taking tags as more or less static prototype
 * representations.
 */
public class PrototypeGenericTlvParser extends GenericTlvParser {

    /**
     * _tag reads any tag, while _tags are only matched in order. Every constructor sets at least
     * one of them.
     */
    private ITag _tag;
    private ITag[] _tags;

    // ---------------------------------------------------------------------------

    /**
     * Creates a TLV parser that reads any tag using a single tag prototype.
     */
    public PrototypeGenericTlvParser(ITag tag) {
        Util.assertParameter(tag);
        _tag = tag;
    }

    // ---------------------------------------------------------------------------

    /**
     * Creates a TLV parser that accepts only the given tag prototypes.
     */
    public PrototypeGenericTlvParser(ITag[] tags) {
        Util.assertParameter(tags);
        _tags = tags;
    }

    // ---------------------------------------------------------------------------

    /**
     * Creates a TLV parser that first tries the given tag prototypes and then falls back to reading any tag with the
     * given single prototype.
     * 
     * @param tags
     *            May be null.
     * @param tag
     *            The fallback prototype. May be null if tags is not null.
     */
    public PrototypeGenericTlvParser(ITag[] tags, ITag tag) {
        if (tags == null && tag == null)
            throw new NullPointerException("both parameters are null");
        // Null tags become an empty array, so parseTag() goes straight to the fallback.
        _tags = (tags != null) ? tags : new ITag[] {};
        _tag = tag;
    }

    // ---------------------------------------------------------------------------

    protected ITag parseTag(Bytes bytes, int[] index) {
        if (_tags != null) {
            for (int i = 0; i < _tags.length; ++i) {
                ITag tag = _tags[i];
                try {
                    // verifyTag() failures are swallowed. index[0] is only assigned on success, so
                    // the next prototype starts at the same position.
                    index[0] = tag.verifyTag(bytes, index[0]);
                    // A clone is returned so parsed TLVs do not share the prototype. Changing one
                    // parsed tag then leaves the others and the prototype alone.
                    return (ITag) tag.clone();
                }
                catch (Exception e) {
                    /*
                     * When a problem occurs, don't handle it. Test the next tag.
                     */
                }
            }
        }

        if (_tag != null) {
            // The fallback reads the tag into a fresh clone, leaving the prototype unchanged.
            ITag result = (ITag) _tag.clone();
            index[0] = result.from(bytes, index[0]);
            return result;
        }
        // Reached when no prototype matched and there is no fallback. Only the first byte is
        // shown.
        throw new IllegalArgumentException("illegal tag encountered: "
                + Util.byteToHexString(bytes.get(index[0])) + "...");
    }
}

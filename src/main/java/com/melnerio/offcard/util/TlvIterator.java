/*
 * Walks the children of one TLV by remembering the child returned last and asking the constructed
 * TLV for the one after it. A primitive TLV has no children, so it yields nothing.
 */
package com.melnerio.offcard.util;

import java.util.NoSuchElementException;

/**
 * Cursor over the children of a TLV, in pre-order when recursive.
 */
public class TlvIterator
{
    private final Tlv _tlv;

    /**
     * The child returned last, null before the first.
     */
    private Tlv _cursor;

    TlvIterator(Tlv tlv)
    {
        _tlv = tlv;
        _cursor = null;
    }

    /**
     * @param recursive true: descend into the children of constructed children
     * @return true if another child follows
     */
    public boolean hasNext(boolean recursive)
    {
        return next(recursive) != null;
    }

    /**
     * @param recursive true: descend into the children of constructed children
     * @return the next child
     * @throws NoSuchElementException if no child follows
     */
    public Tlv getNext(boolean recursive)
    {
        Tlv next = next(recursive);
        if (next == null)
        {
            throw new NoSuchElementException();
        }
        // Only getNext moves the cursor, so hasNext only peeks and can be called any number of
        // times without skipping a child.
        _cursor = next;
        return next;
    }

    private Tlv next(boolean recursive)
    {
        if (!(_tlv instanceof ConstructedTlv))
        {
            return null;
        }
        return ((ConstructedTlv) _tlv).getNextChild(_cursor, recursive);
    }
}

/*
 * Parses a nested FCI into a tree with Tlv.create and checks that re-encoding gives the input. It
 * finds tags with and without descending into nested levels, walks the tree with TlvIterator and
 * checks the long length form. Truncated encodings must make create throw
 * IllegalArgumentException.
 */
package com.melnerio.offcard.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

public class TlvTest
{
    /** FCI: 6F { 84 AID, A5 { 9F65 FF, 73 { 06 OID } } } */
    private static final String Fci = "6F1B8408A000000003000000A50F9F6501FF730906072A864886FC6B01";

    @Test
    public void nestedTlvIsParsedReEncodedAndFoundByTag()
    {
        Bytes encoding = new Bytes(Fci);
        Tlv fci = Tlv.create(encoding);

        assertTrue(fci instanceof ConstructedTlv);
        assertEquals(encoding, fci.toBytes());
        assertEquals(new Bytes("A000000003000000"), fci.findChild("84", false).getValue());
        // With false only direct children are searched; 9F65 lies inside A5, so only the search
        // with true finds it.
        assertNull(fci.findChild("9F65", false));
        assertEquals(new Bytes("FF"), fci.findChild("9F65", true).getValue());
        // Each Tlv knows its parent: 06 lies in 73, which lies in A5.
        assertEquals("A5", fci.findChild(new Tag("06"), true).getParent().getParent().getTag().toString());

        int count = 0;
        // With true the iterator descends into nested levels and visits 84, A5, 9F65, 73 and 06,
        // the five TLVs below the root, which is not counted.
        for (TlvIterator it = fci.iterator(); it.hasNext(true); it.getNext(true))
        {
            count++;
        }
        assertEquals(5, count);

        // A value of 200 bytes takes a two-byte length field.
        Tlv large = Tlv.create("C4", new Bytes(200));
        // 200 = 0xC8 is above 127, so the length takes the two-byte form 81 C8.
        assertEquals(new Bytes("C481C8"), large.toBytes().getLeft(3));
        // Parsing that encoding gives an equal TLV again.
        assertEquals(large, Tlv.create(large.toBytes()));
    }

    @Test
    public void truncatedLengthsAreRejected()
    {
        String[] truncated = {
            "8481",             // long length form without its length byte
            "6F05840301",       // value shorter than its length
            "6F038403010203"    // child runs past its parent's value
        };
        for (int i = 0; i < truncated.length; i++)
        {
            try
            {
                // Each encoding has to fail inside create itself.
                Tlv.create(new Bytes(truncated[i]));
                fail(truncated[i]);
            }
            catch (IllegalArgumentException expected)
            {
            }
        }
    }
}

/*
 * Parses command APDUs from bytes and builds them from fields. It checks the case 1 to 4, short or
 * extended length, and that toBytes gives back the input. Response APDUs are split into data and
 * status word, and checkStatus must throw CardException when the status differs from the expected
 * one.
 */
package com.melnerio.offcard.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.melnerio.offcard.terminal.CardException;

import org.junit.Test;

public class ApduTest
{
    @Test
    public void commandApduCasesOneToFour()
    {
        // Index i holds case i + 1: header only; header and Le; header, Lc 07 and 7 data bytes;
        // the same with a trailing Le byte.
        String[] apdus = { "00A40400", "00B0000010", "00A4040007A0000000030000", "00A4040007A000000003000000" };
        for (int i = 0; i < apdus.length; i++)
        {
            CommandApdu apdu = new CommandApdu(new Bytes(apdus[i]));
            assertEquals(apdus[i], i + 1, apdu.getCase());
            assertFalse(apdu.isExtended());
            assertEquals(new Bytes(apdus[i]), apdu.toBytes());
        }
        CommandApdu select = new CommandApdu(new Bytes(apdus[3]));
        assertEquals(new Bytes("A0000000030000"), select.getData());
        // The trailing short Le byte 00 is returned as 0 by getLe.
        assertEquals(0, select.getLe());

        try
        {
            // Lc 05 announces five data bytes but only one follows, so the constructor refuses the
            // bytes.
            new CommandApdu(new Bytes("00A4040005A0"));
            fail();
        }
        catch (IllegalArgumentException expected)
        {
        }
    }

    @Test
    public void commandApduExtendedLength()
    {
        // After the header, a 00 byte followed by two more bytes marks extended length; with no
        // data this is case 2 with Le = 0x0100 = 256.
        CommandApdu readBinary = new CommandApdu(new Bytes("00B00000000100"));
        assertEquals(2, readBinary.getCase());
        assertTrue(readBinary.isExtended());
        assertEquals(256, readBinary.getLe());
        assertEquals(new Bytes("00B00000000100"), readBinary.toBytes());

        // 300 data bytes do not fit a one-byte Lc, so the extended form is used: 4 header bytes,
        // 00 01 2C for Lc = 300, 300 data bytes and 2 Le bytes make 309.
        CommandApdu store = new CommandApdu(0x80, 0xE2, 0x00, 0x00, new Bytes(300), 0x00);
        Bytes encoding = store.toBytes();
        assertTrue(store.isExtended());
        assertEquals(309, encoding.getLength());
        assertEquals(new Bytes("80E20000" + "00012C"), encoding.getLeft(7));
        CommandApdu parsed = new CommandApdu(encoding);
        assertEquals(4, parsed.getCase());
        // Parsing the encoding gives an object equal to the one built from fields, so the extended
        // form survives a round trip.
        assertEquals(store, parsed);
    }

    @Test
    public void responseApdu() throws Exception
    {
        // The last two bytes are the status word and the bytes before them the data.
        ResponseApdu response = new ResponseApdu(new Bytes("6F0284009000"));
        assertEquals(new Bytes("6F028400"), response.getData());
        assertEquals(0x9000, response.getStatusWord());
        assertEquals("9000", response.getStatusHexString());
        assertEquals(new Bytes("6F0284009000"), response.toBytes());
        response.checkStatus(0x9000, "select");

        // A response made of a status word alone has empty data.
        ResponseApdu notFound = new ResponseApdu(new Bytes("6A82"));
        assertTrue(notFound.getData().isEmpty());
        try
        {
            notFound.checkStatus(0x9000, "select");
            fail();
        }
        catch (CardException expected)
        {
            // The message carries the status in hex, so a failure shows which status came back.
            assertTrue(expected.getMessage().contains("6A82"));
        }
    }
}

/*
 * Decodes ATR, ATS and historical bytes, prints them as text and sends each through
 * ModelTransformer's XML serialization and back. The test compares the raw bytes, and for the ATR
 * its name as well. Malformed ATRs still keep their raw bytes but report invalid and throw
 * InvalidDataException when decoded.
 */
package com.melnerio.offcard.terminal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.InvalidDataException;
import com.melnerio.offcard.util.ModelTransformer;

/**
 * ATR, ATS and historical bytes: decoding, text and the XML model round trip through the model
 * registry.
 */
public class AtrTest
{
    @Test
    public void atrAtsAndHistoricalBytesWithXml() throws Exception
    {
        // T=0 and T=1 offered, TA1 = 13 (Fi 372, Di 4), category 80 with status indicator 9000
        Atr atr = new Atr("3B 98 13 80 01 80 73 C8 21 13 82 90 00 11");
        assertTrue(atr.isValid());
        assertArrayEquals(new ITransportProtocolId[] {TransportProtocolId.T0, TransportProtocolId.T1},
                atr.getTransportProtocolIds());
        assertEquals(372, atr.getFi());
        assertEquals(4, atr.getDi());
        assertEquals(0x80, atr.getHistoricalBytes().getCategoryIndicator());
        assertTrue(atr.toString().contains("Status word"));

        atr.setName("Cold ATR");
        // The name set above must survive the XML round trip with the bytes.
        Atr loaded = (Atr) ModelTransformer.createModelFromXmlString(ModelTransformer.serializeModelToXmlString(atr));
        assertEquals(atr.toBytes(), loaded.toBytes());
        assertEquals("Cold ATR", loaded.getName());

        // TL 0A counts all ten bytes. T0 78 has FSCI 8, which means FSC 256, and bits 0x70
        // announce TA, TB and TC (80, 70, 02). The remaining five bytes are historical.
        Ats ats = new Ats("0A 78 80 70 02 80 73 C8 21 13");
        assertTrue(ats.isValid());
        assertEquals(256, ats.getFsc());
        assertEquals(new Bytes("80 73 C8 21 13"), ats.getHistoricalBytes().toBytes());
        Ats loadedAts = (Ats) ModelTransformer.createModelFromXmlString(ModelTransformer.serializeModelToXmlString(ats));
        assertEquals(ats.toBytes(), loadedAts.toBytes());

        HistoricalBytes historical = new HistoricalBytes(new Bytes("00 31 C0 73 C8 21 13 00 90 00"));
        // Category 00 means the last three bytes 00 90 00 are the status indicator rather than
        // compact TLV.
        assertEquals(0x00, historical.getCategoryIndicator());
        HistoricalBytes loadedHistorical = (HistoricalBytes) ModelTransformer
                .createModelFromXmlString(ModelTransformer.serializeModelToXmlString(historical));
        assertEquals(historical.toBytes(), loadedHistorical.toBytes());
    }

    @Test
    public void onlyT0WithoutTd1AndNoTckWithProprietaryHistoricalBytes()
    {
        // T0 = 02 has no interface bytes and K = 2. Without TD1 only T=0 is implied, so no TCK
        // follows.
        Atr atr = new Atr("3B 02 14 50");
        assertTrue(atr.isValid());
        assertArrayEquals(new ITransportProtocolId[] {TransportProtocolId.T0}, atr.getTransportProtocolIds());
        assertEquals(new Bytes("14 50"), atr.getHistoricalBytes().toBytes());
        // Category 14 is neither 00, 10 nor 80, but it is still reported as the first historical
        // byte.
        assertEquals(0x14, atr.getHistoricalBytes().getCategoryIndicator());
    }

    @Test
    public void malformedAtrs()
    {
        // wrong TCK, missing historical bytes, bad TS, trailing byte
        for (String hex : new String[] {"3B 98 13 80 01 80 73 C8 21 13 82 90 00 12", "3B 88 80 01 80 73",
                "3C 00", "3B 00 00"})
        {
            Atr atr = new Atr(hex);
            assertFalse(hex, atr.isValid());
            // An invalid ATR keeps its raw bytes unchanged.
            assertEquals(new Bytes(hex), atr.toBytes());
            try
            {
                atr.getTransportProtocolIds();
                fail(hex);
            }
            catch (InvalidDataException expected)
            {
            }
        }
        // TL 05 announces five bytes but only four are given.
        assertFalse(new Ats("05 78 80 70").isValid());
    }
}

/*
 * Serializes a parsed FCI TLV to an XML string and back, then checks that the model read back
 * equals the original and encodes to the same bytes.
 */
package com.melnerio.offcard.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ModelTransformerTest
{
    @Test
    public void tlvModelRoundTripThroughXml() throws Exception
    {
        Tlv fci = Tlv.create(new Bytes("6F1B8408A000000003000000A50F9F6501FF730906072A864886FC6B01"));

        String xml = ModelTransformer.serializeModelToXmlString(fci);
        Object model = ModelTransformer.createModelFromXmlString(xml);

        assertEquals(fci, model);
        assertEquals(fci.toBytes(), ((Tlv) model).toBytes());
    }
}

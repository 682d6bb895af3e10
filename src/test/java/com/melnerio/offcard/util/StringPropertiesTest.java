package com.melnerio.offcard.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * StringProperties keeps typed values as strings and reads them back.
 */
public class StringPropertiesTest {

    @Test
    public void hexIntPropertiesReadBackAsSet() {
        StringProperties properties = new StringProperties();
        for (int value : new int[] { 0x15, 0x7FFFFFFF, -1, 0x80000000 }) {
            properties.setHexIntProperty("Scp.Option", value);
            assertEquals(properties.getStringProperty("Scp.Option", null), value, properties.getHexIntProperty("Scp.Option", 0));
        }
    }
}

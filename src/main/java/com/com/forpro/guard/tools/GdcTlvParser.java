/*
 * Decodes a buffer with TLV.decode and returns the value of the first decoded entry whose tag
 * equals the given one, or null when none matches.
 */
package com.com.forpro.guard.tools;

import com.melnerio.offcard.trex.smartcard.iso7816.TLV;

public class GdcTlvParser {
    public static final byte[] parseAndFind(byte[] fciBuff, int tag) {
        byte[] tagValue = null;

        for (TLV tlv : TLV.decode(fciBuff)) {
            if (tlv.getTag() == tag) {
                tagValue = tlv.getValue();
                break;
            }
        }

        return tagValue;
    }
}

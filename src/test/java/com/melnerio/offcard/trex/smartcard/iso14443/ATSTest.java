/*
 * Builds ATS objects from raw bytes and checks the decoded fields, both for a full ATS and for a
 * one-byte ATS whose fields take default values.
 */
package com.melnerio.offcard.trex.smartcard.iso14443;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

/**
 * ISO 14443-4 answer to select: interface bytes and historical bytes.
 */
public class ATSTest {

  /**
   * Takes ints so that bytes above 0x7F need no cast at each call.
   */
  private static byte[] bytes(int... values) {
    byte[] result = new byte[values.length];
    for (int i = 0; i < values.length; i++) {
      result[i] = (byte) values[i];
    }
    return result;
  }

  @Test
  public void decodesInterfaceAndHistoricalBytes() {
    // TL 0A, T0 78 (TA, TB, TC, FSCI 8), TA 91, TB 81, TC 02, historical bytes 80 73 C8 21 13
    ATS ats = new ATS(new ATSTiming(), bytes(0x0A, 0x78, 0x91, 0x81, 0x02, 0x80, 0x73, 0xC8, 0x21, 0x13)).checkOK();
    // FSCI 8 gives 256-byte frames. TB 81 splits into FWI 8 in its high nibble and SFGI 1 in its
    // low one. TC 02 has the CID bit set and the NAD bit clear.
    assertEquals(256, ats.getFrameSize());
    assertFalse(ats.hasIndependentTXandRXDivisors());
    assertArrayEquals(new int[] {2}, ats.getSupportedReceiptionBitrateDivisors());
    assertArrayEquals(new int[] {2}, ats.getSupportedTransmissionBitrateDivisors());
    assertEquals(8, ats.getFrameWaitingTimeExponent());
    assertEquals(1, ats.getStartupFrameGuardTimeExponent());
    assertTrue(ats.supportsCID());
    assertFalse(ats.supportsNAD());
    assertArrayEquals(bytes(0x80, 0x73, 0xC8, 0x21, 0x13), ats.getHistoricalBytes());
  }

  @Test
  public void rejectsReservedBitsAndDefaultsWithoutT0() {
    ATS empty = new ATS(new ATSTiming(), bytes(0x01));
    // With only TL present, the frame size and FWI take their defaults: 16 bytes and 4.
    assertEquals(16, empty.getFrameSize());
    assertEquals(4, empty.getFrameWaitingTimeExponent());
    try {
      // bit 8 of T0 set
      new ATS(new ATSTiming(), bytes(0x02, 0x80)).checkOK();
      fail("reserved bit accepted");
    } catch (AssertionError expected) {
    }
  }
}

/*
 * Runs the main methods of USBUtil and USBErrorCodes with System.out redirected into a buffer. It
 * then checks the printed lines for a known vendor, a base class, an unknown vendor and two error
 * codes.
 */
package com.melnerio.offcard.trex.usb;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/**
 * The command lines of USBUtil (names of vendor, class, subclass, protocol given in decimal) and
 * USBErrorCodes (all codes).
 */
public class USBUtilTest {

  /**
   * Returns everything main printed; the original System.out is put back in finally even if main
   * throws, so later tests print normally again.
   */
  private static String output(Runnable main) {
    PrintStream out = System.out;
    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    // Autoflush is on so each println reaches the buffer without an explicit flush.
    System.setOut(new PrintStream(buffer, true));
    try {
      main.run();
    } finally {
      System.setOut(out);
    }
    return buffer.toString();
  }

  @Test
  public void mainsPrintNamesAndCodes() {
    String names = output(() -> USBUtil.main(new String[] {"-co", "4193", "-bc", "11", "-sc", "0", "-pr", "0"}));
    assertTrue(names, names.contains("Company Name for ID 4193 = Sample Card Systems Ltd"));
    assertTrue(names, names.contains("Base Class for ID 11 = Smart Card"));
    // The not-found message shows the ID twice, in hex as 0x046D and in decimal as 1133.
    String unknown = output(() -> USBUtil.main(new String[] {"-co", "1133"}));
    assertTrue(unknown, unknown.contains("CompanyID 0x046D (1133) not found"));

    String codes = output(() -> USBErrorCodes.main(new String[0]));
    assertTrue(codes, codes.contains("Value: ERROR_NONE  = 0x0000"));
    assertTrue(codes, codes.contains("Value: ERROR_API_GROUP  = 0x0100"));
  }
}

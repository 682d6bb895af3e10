/*
 * Runs CRSTestCase against a simulated GlobalPlatform card whose CRS commands are answered by
 * CrsCard, then checks the two SET STATUS commands that the card recorded. Every other APDU gets
 * the GpCard behaviour.
 */
package com.melnerio.offcard.trex.smartcard.globalplatform;

import static org.junit.Assert.assertArrayEquals;

import com.melnerio.offcard.trex.core.TestState;
import com.melnerio.offcard.trex.smartcard.TRexRuns;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import vopcard.GpCard;
import vopcard.VopSocketCard;

public class CRSCommandSetTest {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  /**
   * A card with a CRS application: SELECT of its AID, GET DATA A5 (version 0102, global update
   * counter 0005), GET STATUS (6C03 until Le is 03, 6A80 without data) and SET STATUS, whose data
   * it keeps.
   */
  static final class CrsCard extends GpCard {
    /**
     * SELECT is answered here only when its data equal these bytes.
     */
    static final byte[] CRS = { (byte) 0xA0, 0, 0, 1, 0x51, 0x43, 0x52, 0x53, 0 };
    /**
     * Each SET STATUS from P1 to the end of the APDU, in arrival order; the test reads it
     * afterwards.
     */
    final List<byte[]> setStatus = new ArrayList<byte[]>();

    @Override
    public byte[] process(byte[] apdu) {
      // Lc at byte 4 gives the length of the data to compare. The answer is an FCI 6F holding the
      // AID under tag 84, then 9000.
      if (apdu[1] == (byte) 0xA4 && apdu.length > 5 && Arrays.equals(Arrays.copyOfRange(apdu, 5, 5 + apdu[4]), CRS)) {
        return new byte[] { 0x6F, 0x0B, (byte) 0x84, 0x09, (byte) 0xA0, 0, 0, 1, 0x51, 0x43, 0x52, 0x53, 0, (byte) 0x90, 0 };
      }
      // Only P2 is tested, so any P1 with P2 A5 returns version 0102 under 9F08 and counter 0005
      // under 80.
      if (apdu[0] == (byte) 0x80 && apdu[1] == (byte) 0xCA && apdu[3] == (byte) 0xA5) {
        return new byte[] { (byte) 0xA5, 0x09, (byte) 0x9F, 0x08, 0x02, 0x01, 0x02, (byte) 0x80, 0x02, 0x00, 0x05, (byte) 0x90, 0 };
      }
      if (apdu[0] == (byte) 0x80 && apdu[1] == (byte) 0xF2) {
        // A five-byte GET STATUS is a header plus one length byte with no search data, and gets
        // 6A80.
        if (apdu.length == 5) {
          return new byte[] { 0x6A, (byte) 0x80 };
        }
        // The last byte is taken as Le: 03 returns three data bytes, any other value gets 6C03, so
        // the host must resend with Le 03.
        return apdu[apdu.length - 1] == 3 ? new byte[] { 1, 2, 3, (byte) 0x90, 0 } : new byte[] { 0x6C, 0x03 };
      }
      if (apdu[0] == (byte) 0x80 && apdu[1] == (byte) 0xF0) {
        // Copying from P1 on keeps P2, Lc, data and Le, which the assertions compare byte for
        // byte.
        setStatus.add(Arrays.copyOfRange(apdu, 2, apdu.length));
        return new byte[] { (byte) 0x90, 0 };
      }
      return super.process(apdu);
    }
  }

  @Test
  public void versionCounterAndContactlessStatus() throws Exception {
    CrsCard crsCard = new CrsCard();
    VopSocketCard card = new VopSocketCard(crsCard);
    card.start(0);
    try {
      File dir = folder.newFolder();
      TestState state = TRexRuns.run(dir, GlobalPlatformCommandSetTest.cardConfig(card)
          + "[TestCases]\n" + CRSTestCase.class.getName() + "\n");
      TRexRuns.assertPassed(dir, state);
      // activation of A000000001010101: P1 01, P2 01, 4F 08 <aid>; interface disabled: P1 04, P2 00, 80 01 40
      assertArrayEquals(new byte[] { 1, 1, 10, 0x4F, 8, (byte) 0xA0, 0, 0, 0, 1, 1, 1, 1, 0 }, crsCard.setStatus.get(0));
      assertArrayEquals(new byte[] { 4, 0, 3, (byte) 0x80, 1, 0x40, 0 }, crsCard.setStatus.get(1));
    } finally {
      card.stop();
    }
  }
}

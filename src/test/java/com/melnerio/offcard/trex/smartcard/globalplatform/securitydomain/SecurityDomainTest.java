/*
 * Simulates a card with delegated management on top of GpCard and runs DelegatedManagementTestCase
 * against it. process strips the C-MAC bytes from its copy of the data and checks tokens and the
 * DAP. It then hands the full APDU to the card behind and, on success, replaces that card's answer
 * with a receipt. Load state moves from INSTALL [for load] to the final LOAD through fields of the
 * card.
 */
package com.melnerio.offcard.trex.smartcard.globalplatform.securitydomain;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.melnerio.offcard.trex.core.TestState;
import com.melnerio.offcard.trex.smartcard.TRexRuns;
import com.melnerio.offcard.trex.smartcard.javacard.CapFiles;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import vopcard.GpCard;
import vopcard.VopSocketCard;

public class SecurityDomainTest {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  /**
   * A card with delegated management: INSTALL and DELETE need a token (DES MAC over P1, P2, Lc
   * and the data before the token), the load file's DAP block a DES MAC over its hash; the last
   * LOAD, INSTALL [for install] and DELETE return a receipt (DES MAC over the confirmation data and
   * the AIDs concerned). Commands come with a C-MAC, which the card behind checks.
   */
  static final class DelegatedCard extends GpCard {
    /**
     * Raised once per receipt issued, never otherwise; four receipts give 4.
     */
    int counter;
    /**
     * The load file hash taken from INSTALL [for load]; the final LOAD checks the DAP against it.
     */
    byte[] hash;
    /**
     * The first two fields of INSTALL [for load] in LV form, held back for the receipt of the
     * final LOAD.
     */
    byte[] receiptData;
    /**
     * LOAD data from every block, in order; nothing here ever resets it.
     */
    final ByteArrayOutputStream loadData = new ByteArrayOutputStream();
    /**
     * Once a single token is refused, this stays true.
     */
    boolean tokenRefused;

    @Override
    public byte[] process(byte[] apdu) {
      int ins = apdu[1] & 0xFF;
      int p1 = apdu[2] & 0xFF;
      int p2 = apdu[3] & 0xFF;
      // With bit 0x04 in CLA, the last 8 data bytes are a C-MAC and are left out of data.
      int mac = (apdu[0] & 0x04) != 0 ? 8 : 0;
      byte[] data = apdu.length > 5 ? Arrays.copyOfRange(apdu, 5, 5 + (apdu[4] & 0xFF) - mac) : new byte[0];
      byte[] forReceipt = null;
      if (ins == 0xE6 && (p1 == 0x02 || p1 == 0x0C)) {
        byte[][] fields = fields(data);
        byte[] token = fields[fields.length - 1];
        // The signed part is the data without the token and its length byte.
        if (!checkToken(p1, p2, Arrays.copyOf(data, data.length - 1 - token.length), token)) {
          return new byte[] { 0x6A, (byte) 0x80 };
        }
        if (p1 == 0x02) {
          // INSTALL [for load] fields: load file AID, security domain AID, then the load file
          // hash.
          hash = fields[2];
          receiptData = concat(lv(fields[0]), lv(fields[1]));
        } else {
          // For INSTALL [for install], the receipt covers the first and third fields, the load
          // file and application AIDs.
          forReceipt = concat(lv(fields[0]), lv(fields[2]));
        }
      } else if (ins == 0xE4) {
        // The DELETE data start with an AID TLV whose length is data[1]. For example, an 8-byte
        // AID puts the token tag at offset 10 and the token from offset 12.
        int tokenOffset = 2 + data[1];
        byte[] token = Arrays.copyOfRange(data, tokenOffset + 2, data.length);
        if (!checkToken(p1, p2, Arrays.copyOf(data, tokenOffset), token)) {
          return new byte[] { 0x6A, (byte) 0x80 };
        }
        forReceipt = lv(Arrays.copyOfRange(data, 2, tokenOffset));
      } else if (ins == 0xE8) {
        loadData.writeBytes(data);
        // P1 bit 0x80 marks the last LOAD block; only then is the whole DAP block checked.
        if ((p1 & 0x80) != 0) {
          byte[] block = loadData.toByteArray();
          // E2 { 4F sd-aid, C3 dap }
          int dapOffset = 4 + block[3];
          // The DAP block sits at the start of the load data. For an 8-byte SD AID, dapOffset is
          // 12, the DAP length is at 13 and the DAP starts at 14. The DAP is compared with the DES
          // MAC of the hash from INSTALL [for load].
          if (block[0] != (byte) 0xE2 || !Arrays.equals(Arrays.copyOfRange(block, dapOffset + 2, dapOffset + 2 + block[dapOffset + 1]), mac(DelegatedManagementTestCase.DAP_KEY, hash))) {
            return new byte[] { 0x69, (byte) 0x82 };
          }
          forReceipt = receiptData;
        }
      }
      // The card behind always gets the full APDU, C-MAC included.
      byte[] response = super.process(apdu);
      // No receipt unless SW1 is 90; otherwise the answer of the card behind passes through
      // unchanged.
      if (forReceipt == null || response[response.length - 2] != (byte) 0x90) {
        return response;
      }
      // The counter is the third confirmation byte, so it wraps after 255 through the byte cast.
      byte[] confirmation = { 2, 0, (byte) ++counter, 0 };
      // The receipt is length 08, the 8-byte MAC over the confirmation and AIDs, then the
      // confirmation data. It goes out as LV plus 9000, replacing any data from the card behind.
      byte[] receipt = concat(new byte[] { 8 }, mac(DelegatedManagementTestCase.RECEIPT_KEY, concat(confirmation, forReceipt)), confirmation);
      return concat(lv(receipt), new byte[] { (byte) 0x90, 0 });
    }

    private boolean checkToken(int p1, int p2, byte[] signed, byte[] token) {
      // The expected token is the MAC over P1, P2, the length of the signed data and that data.
      boolean ok = Arrays.equals(token, mac(DelegatedManagementTestCase.TOKEN_KEY, concat(new byte[] { (byte) p1, (byte) p2, (byte) signed.length }, signed)));
      tokenRefused |= !ok;
      return ok;
    }

    private static byte[][] fields(byte[] data) {
      java.util.List<byte[]> fields = new java.util.ArrayList<byte[]>();
      // Each step reads a length byte, then skips that byte and its value.
      for (int offset = 0; offset < data.length; offset += 1 + (data[offset] & 0xFF)) {
        fields.add(Arrays.copyOfRange(data, offset + 1, offset + 1 + (data[offset] & 0xFF)));
      }
      return fields.toArray(new byte[0][]);
    }

    private static byte[] lv(byte[] value) {
      return concat(new byte[] { (byte) value.length }, value);
    }

    /** ISO 9797-1 MAC algorithm 3 with DES, padding method 2, zero ICV. */
    static byte[] mac(byte[] key, byte[] data) {
      return retailMac(key, new byte[8], data);
    }
  }

  @Test
  public void dapTokensAndReceipts() throws Exception {
    DelegatedCard delegatedCard = new DelegatedCard();
    VopSocketCard card = new VopSocketCard(delegatedCard);
    card.start(0);
    try {
      File dir = folder.newFolder();
      TestState state = TRexRuns.run(dir, com.melnerio.offcard.trex.smartcard.globalplatform.GlobalPlatformCommandSetTest.cardConfig(card)
          + "[TestCase/DelegatedManagementTestCase]\nCapFile=" + CapFiles.write(folder.newFolder(), 0xDECAFFED) + "\n"
          + "[TestCases]\n" + DelegatedManagementTestCase.class.getName() + "\n");
      TRexRuns.assertPassed(dir, state);
      assertFalse(delegatedCard.tokenRefused);
      // Four receipts: the final LOAD, INSTALL [for install], and the two DELETEs.
      assertTrue(delegatedCard.counter == 4);
    } finally {
      card.stop();
    }
  }
}

/*
 * Runs CardExchangeTestCase against a VopSocketCard that wraps T0Card, whose T=0 style answers
 * exercise the session's wrong-Le and GET RESPONSE handlers. It also runs
 * SelectMissingApplicationTestCase against a plain VopSocketCard to see a bad status word fail the
 * run with 6A82 in the log.
 */
package com.melnerio.offcard.trex.smartcard.iso7816;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.melnerio.offcard.trex.core.TestState;
import com.melnerio.offcard.trex.smartcard.TRexRuns;
import com.melnerio.offcard.trex.smartcard.vopsocket.VOPSocketTerminalTest;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import vopcard.GpCard;
import vopcard.VopSocketCard;

public class ISO7816CommandSetTest {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  /**
   * Answers as a T=0 card: a Le other than the length of the response data gives 6Cxx, the right
   * one 61xx, and GET RESPONSE returns the data. A PPS request is acknowledged by its echo, an
   * ENVELOPE by the data of all ENVELOPEs so far.
   */
  static final class T0Card extends GpCard {
    /**
     * Full GET DATA answer, data and status, held from the 61xx answer until the next GET RESPONSE
     * returns it and clears it.
     */
    private byte[] pending;
    /**
     * Collects the data of every ENVELOPE since the card was created; it is never cleared.
     */
    private final ByteArrayOutputStream envelopes = new ByteArrayOutputStream();

    @Override
    public byte[] process(byte[] apdu) {
      // CLA FF marks a PPS request, which is answered by its echo.
      if (apdu[0] == (byte) 0xFF) {
        return apdu;
      }
      if (apdu[1] == (byte) 0xC2) {
        envelopes.write(apdu, 5, apdu[4]);
        // copyOf pads the two extra bytes with zeros, so setting the first of them to 90 ends the
        // answer with 9000.
        byte[] response = Arrays.copyOf(envelopes.toByteArray(), envelopes.size() + 2);
        response[response.length - 2] = (byte) 0x90;
        return response;
      }
      if (apdu.length == 5 && apdu[1] == (byte) 0xC0 && pending != null) {
        byte[] response = pending;
        pending = null;
        return response;
      }
      if (apdu.length != 5 || apdu[1] != (byte) 0xCA) {
        return super.process(apdu);
      }
      // Asks the wrapped card with Le 00 to learn the full answer. For example, a 40-byte data
      // field gives length 40, so Le 01 draws 6C 28 and Le 28 draws 61 28.
      byte[] full = super.process(new byte[] { apdu[0], apdu[1], apdu[2], apdu[3], 0 });
      int length = full.length - 2;
      if ((apdu[4] & 0xFF) != length) {
        return new byte[] { 0x6C, (byte) length };
      }
      pending = full;
      return new byte[] { 0x61, (byte) length };
    }
  }

  private TestState run(File dir, VopSocketCard card, Class<?> testCase) throws Exception {
    // Adds AutoWrongLEHandler and AutoGetResponseHandler to every session, on top of the VOP
    // socket terminal's own configuration.
    return TRexRuns.run(dir, VOPSocketTerminalTest.terminalConfig(card)
        + "[Session/APDUSession/AutoResponseHandlers]\n" + AutoWrongLEHandler.class.getName() + "\n"
        + AutoGetResponseHandler.class.getName() + "\n"
        + "[TestCases]\n" + testCase.getName() + "\n");
  }

  @Test
  public void selectChannelsAndAutoResponses() throws Exception {
    VopSocketCard card = new VopSocketCard(new T0Card());
    card.start(0);
    try {
      File dir = folder.newFolder();
      TestState state = run(dir, card, CardExchangeTestCase.class);
      TRexRuns.assertPassed(dir, state);
    } finally {
      card.stop();
    }
  }

  @Test
  public void wrongStatusWordFailsTheTest() throws Exception {
    VopSocketCard card = new VopSocketCard();
    card.start(0);
    try {
      File dir = folder.newFolder();
      TestState state = run(dir, card, SelectMissingApplicationTestCase.class);
      assertFalse(state.hasPassed());
      assertTrue(TRexRuns.log(dir), TRexRuns.log(dir).contains("6A82"));
    } finally {
      card.stop();
    }
  }
}

package com.melnerio.offcard.trex.smartcard.vopsocket;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.melnerio.offcard.trex.core.TestState;
import com.melnerio.offcard.trex.smartcard.TRexRuns;
import com.melnerio.offcard.trex.smartcard.pcsc.SelectMasterFileTestCase;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import vopcard.GpCard;
import vopcard.VopSocketCard;

/**
 * TRex's VOP socket terminal: a card server that puts a status byte in front of each response
 * (stripped by ResponseStatusBytes), and one that does not answer in time (SoTimeout).
 */
public class VOPSocketTerminalTest {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  /** The configuration of the terminal "Card": VOP/Local on the card's port, reset only. */
  public static String terminalConfig(VopSocketCard card) {
    return terminalConfig(card, "");
  }

  /** The same with other sections (such as the terminal type's own) between the aliases and VOP/Local. */
  private static String terminalConfig(VopSocketCard card, String sections) {
    return "[APDUTerminal]\nVOP=" + VOPSocketTerminal.class.getName() + "\n"
        + "[Terminal/Aliases]\nCard=VOP/Local\n"
        + sections
        + "[APDUTerminal/VOP/Local]\nHost=127.0.0.1\nPort=" + card.getPort() + "\n"
        + "[Session/APDUSession]\nResetMode=RESET_ONLY\n";
  }

  private TestState run(File dir, VopSocketCard card, String baseSection) throws Exception {
    return TRexRuns.run(dir, terminalConfig(card, "[APDUTerminal/VOP]\n" + baseSection)
        + "[TestCases]\n" + SelectMasterFileTestCase.class.getName() + "\n");
  }

  @Test
  public void responseStatusBytesAreStripped() throws Exception {
    VopSocketCard card = new VopSocketCard(new GpCard() {
      @Override
      public byte[] process(byte[] apdu) {
        byte[] response = super.process(apdu);
        byte[] prefixed = new byte[response.length + 1];
        prefixed[0] = 0x20;
        System.arraycopy(response, 0, prefixed, 1, response.length);
        return prefixed;
      }
    });
    card.start(0);
    try {
      File dir = folder.newFolder();
      TestState state = run(dir, card, "ResponseStatusBytes=20\n");
      TRexRuns.assertPassed(dir, state);
    } finally {
      card.stop();
    }
  }

  /** A started card server that goes away instead of answering a SELECT. */
  public static VopSocketCard startClosingOnSelect() throws Exception {
    final VopSocketCard[] card = new VopSocketCard[1];
    card[0] = new VopSocketCard(new GpCard() {
      @Override
      public byte[] process(byte[] apdu) {
        if (apdu[1] != (byte) 0xA4) {
          return super.process(apdu);
        }
        card[0].stop();
        return new byte[0];
      }
    });
    card[0].start(0);
    return card[0];
  }

  @Test
  public void cardServerClosesTheConnection() throws Exception {
    // the run fails on the closed connection
    VopSocketCard card = startClosingOnSelect();
    try {
      File dir = folder.newFolder();
      assertFalse(run(dir, card, "").hasPassed());
      assertTrue(TRexRuns.log(dir), TRexRuns.log(dir).contains("connection closed by the VOP socket"));
    } finally {
      card.stop();
    }
  }

  @Test
  public void silentCardTimesOut() throws Exception {
    VopSocketCard card = new VopSocketCard(new GpCard() {
      @Override
      public byte[] process(byte[] apdu) {
        try {
          Thread.sleep(1500);
        } catch (InterruptedException e) {
          Thread.currentThread().interrupt();
        }
        return super.process(apdu);
      }
    });
    card.start(0);
    try {
      File dir = folder.newFolder();
      TestState state = run(dir, card, "SoTimeout=300\n");
      assertFalse(state.hasPassed());
      assertTrue(TRexRuns.log(dir), TRexRuns.log(dir).contains("SocketTimeoutException"));
    } finally {
      card.stop();
    }
  }
}

/*
 * Drives SelectMasterFileTestCase through PCSCTerminal with a given reader name. One run uses the
 * reader holding the card; the other uses a reader whose failure must name SCARD_E_NO_SMARTCARD.
 */
package com.melnerio.offcard.trex.smartcard.pcsc;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.melnerio.offcard.trex.core.TestState;
import com.melnerio.offcard.trex.smartcard.TRexRuns;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * TRex with the PC/SC terminal (Winscard over JNA) on pcscd with the virtual reader vpcd and the
 * card vicc (started by .ci/run).
 */
public class PCSCTerminalTest {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  private TestState run(File dir, String reader) throws Exception {
    // RESET_ONLY sets the reset mode for card.reset() in the test case, and PCSCCardMuteHandler is
    // the session's only automatic response handler.
    return TRexRuns.run(dir, "[APDUTerminal]\nPCSC=" + PCSCTerminal.class.getName() + "\n"
        + "[Terminal/Aliases]\nCard=PCSC/Reader\n"
        + "[APDUTerminal/PCSC/Reader]\nTerminalName=" + reader + "\n"
        + "[Session/APDUSession]\nResetMode=RESET_ONLY\n"
        + "[Session/APDUSession/AutoResponseHandlers]\n" + PCSCCardMuteHandler.class.getName() + "\n"
        + "[TestCases]\n" + SelectMasterFileTestCase.class.getName() + "\n");
  }

  @Test
  public void connectAndTransmit() throws Exception {
    File dir = folder.newFolder();
    TestState state = run(dir, "Virtual PCD 00 00");
    // the terminal connects exclusively: wait while another test run on this machine holds the card
    for (int i = 0; i < 20 && !state.hasPassed() && TRexRuns.log(dir).contains("SCARD_E_SHARING_VIOLATION"); i++) {
      Thread.sleep(500);
      state = run(dir, "Virtual PCD 00 00");
    }
    TRexRuns.assertPassed(dir, state);
  }

  @Test
  public void emptyReaderFails() throws Exception {
    File dir = folder.newFolder();
    TestState state = run(dir, "Virtual PCD 00 01");
    assertFalse(state.hasPassed());
    assertTrue(TRexRuns.log(dir), TRexRuns.log(dir).contains("SCARD_E_NO_SMARTCARD"));
  }
}

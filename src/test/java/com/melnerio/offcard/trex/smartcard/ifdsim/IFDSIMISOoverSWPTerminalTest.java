/*
 * Runs IFDSIMCardTestCase through the ISO-over-SWP APDU terminal, backed by a full HCI terminal
 * registered as IFDSIM-FullHCI, against a VopSocketCard reached through the ifdsim.socketCard
 * property.
 */
package com.melnerio.offcard.trex.smartcard.ifdsim;

import com.melnerio.offcard.trex.core.TestState;
import com.melnerio.offcard.trex.smartcard.TRexRuns;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import vopcard.VopSocketCard;

/**
 * TRex's IFDSIM ISO-over-SWP terminal: its full HCI terminal sets up the pipe to the SWP card's
 * APDU gate, takes the card's ATR from it and carries APDUs as EVT_C-APDU / EVT_R-APDU.
 */
public class IFDSIMISOoverSWPTerminalTest {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  // the full HCI session waits without a time limit until the card's HCI host is configured
  @Test(timeout = 120000)
  public void apdusOverTheApduGate() throws Exception {
    VopSocketCard card = new VopSocketCard();
    card.start(0);
    try {
      System.setProperty("ifdsim.socketCard", "127.0.0.1:" + card.getPort());
      File dir = folder.newFolder();
      // RESET_ONLY is the session reset mode used for the reset in IFDSIMCardTestCase.
      TestState state = TRexRuns.run(dir, "[APDUTerminal]\nIFDSIM=" + IFDSIMISOoverSWPTerminal.class.getName() + "\n"
          + "[HCITerminal]\nIFDSIM-FullHCI=" + IFDSIMFullHCITerminal.class.getName() + "\n"
          + "[Terminal/Aliases]\nCard=IFDSIM/Swp\n"
          + "[APDUTerminal/IFDSIM]\nStartIFDSIM=ONCE\n"
          + "[Session/APDUSession]\nResetMode=RESET_ONLY\n"
          + "[TestCases]\n" + IFDSIMCardTestCase.class.getName() + "\n");
      TRexRuns.assertPassed(dir, state);
    } finally {
      // This class has no @After that clears the property, so the finally block does it whatever
      // the outcome of the run.
      System.clearProperty("ifdsim.socketCard");
      card.stop();
    }
  }
}

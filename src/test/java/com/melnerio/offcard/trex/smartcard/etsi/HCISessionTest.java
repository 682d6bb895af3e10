/*
 * Starts a simulated card on a socket and points the IFDSIM HCI terminal at it through a system
 * property. It then runs HCISessionTestCase on the SWP terminal with the journal saved, and reads
 * that journal to confirm that the event reached the card.
 */
package com.melnerio.offcard.trex.smartcard.etsi;

import static org.junit.Assert.assertTrue;

import com.melnerio.offcard.trex.core.TestState;
import com.melnerio.offcard.trex.smartcard.TRexRuns;
import com.melnerio.offcard.trex.smartcard.ifdsim.IFDSIMHCITerminal;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import vopcard.VopSocketCard;

public class HCISessionTest {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  @After
  public void tearDown() {
    // The property is global to the JVM; clearing it keeps this card's address out of other tests.
    System.clearProperty("ifdsim.socketCard");
  }

  @Test
  public void eventOnTheConnectivityGate() throws Exception {
    VopSocketCard card = new VopSocketCard();
    card.start(0);
    try {
      // Loopback plus the card's port, so the IFDSIM terminal talks to this simulated card.
      System.setProperty("ifdsim.socketCard", "127.0.0.1:" + card.getPort());
      File dir = folder.newFolder();
      TestState state = TRexRuns.run(dir, "[HCITerminal]\nIFDSIM=" + IFDSIMHCITerminal.class.getName() + "\n"
          + "[Terminal/Aliases]\nSwp=IFDSIM/Swp\n"
          + "[HCITerminal/IFDSIM]\nStartIFDSIM=ONCE\nSaveJournal=true\nJournalFile=" + new File(dir, "journal") + "\n"
          + "[HCITerminal/IFDSIM/Swp]\nTerminalIndex=1\n"
          + "[TestCases]\n" + HCISessionTestCase.class.getName() + "\n");
      TRexRuns.assertPassed(dir, state);
      // the SWP card got EVT_CONNECTIVITY (header 0x50) on the pipe of the connectivity gate
      File[] journals = dir.listFiles((d, name) -> name.startsWith("journal_"));
      String journal = new String(Files.readAllBytes(journals[0].toPath()), StandardCharsets.UTF_8);
      // (?s) lets .* cross line breaks, so the line may sit anywhere in the journal; the pipe
      // number is not fixed.
      assertTrue(journal, journal.matches("(?s).*HCI pipe \\d+ > 50 01 02.*"));
    } finally {
      card.stop();
    }
  }
}

/*
 * Runs TRex against IFDSIM with a VopSocketCard as the card behind it. Each test points the
 * ifdsim.socketCard system property at the card's loopback port and runs in a fresh temporary
 * directory. TRexRuns.assertPassed or the log decides the outcome. The journal tests then look for
 * the journal_*.txt file derived from JournalFile and for the SELECT MF sent by
 * IFDSIMCardTestCase. The last test aims the property at a port with nothing behind it.
 */
package com.melnerio.offcard.trex.smartcard.ifdsim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melnerio.offcard.trex.core.TestState;
import com.melnerio.offcard.trex.smartcard.TRexRuns;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import vopcard.VopSocketCard;

/**
 * TRex's IFDSIM ISO 7816 and HCI terminals: IFDSIM is started once, virtual cards are created in it
 * (the stand-in's cards talk to the VOP socket card), the ISO card's journal is saved when its
 * terminal closes, and the SWP card serves a contactless card emulation; the SPI terminal's card gets
 * its node address and configured frequency.
 */
public class IFDSIMISO7816TerminalTest {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  @After
  public void tearDown() {
    // The property is global to the JVM; clearing it keeps one test's card port from leaking into
    // the next test.
    System.clearProperty("ifdsim.socketCard");
  }

  /**
   * Registers both the ISO 7816 and the HCI terminal under the name IFDSIM and maps the aliases
   * Card and Hci to their Contact and Swp terminals. Both terminals start IFDSIM once, and the
   * APDU terminal saves its journal under the given base path.
   */
  static String config(File journal) {
    return "[APDUTerminal]\nIFDSIM=" + IFDSIMISO7816Terminal.class.getName() + "\n"
        + "[HCITerminal]\nIFDSIM=" + IFDSIMHCITerminal.class.getName() + "\n"
        + "[Terminal/Aliases]\nCard=IFDSIM/Contact\nHci=IFDSIM/Swp\n"
        + "[HCITerminal/IFDSIM]\nStartIFDSIM=ONCE\n"
        + "[APDUTerminal/IFDSIM]\nStartIFDSIM=ONCE\nSaveJournal=true\nJournalFile=" + journal + "\n"
        + "[APDUTerminal/IFDSIM/Contact]\nTerminalIndex=1\n"
        + "[TestCases]\n" + IFDSIMCardTestCase.class.getName() + "\n" + IFDSIMContactlessTestCase.class.getName() + "\n";
  }

  @Test
  public void virtualCardsWithJournal() throws Exception {
    VopSocketCard card = new VopSocketCard();
    // Started with 0 as the port; the port actually in use is read back with getPort.
    card.start(0);
    try {
      System.setProperty("ifdsim.socketCard", "127.0.0.1:" + card.getPort());
      File dir = folder.newFolder();
      TestState state = TRexRuns.run(dir, config(new File(dir, "journal")));
      TRexRuns.assertPassed(dir, state);
      // The saved journal takes the JournalFile base name with a suffix and .txt, so the filter
      // finds it; one ISO terminal means exactly one such file.
      File[] journals = dir.listFiles((d, name) -> name.startsWith("journal_") && name.endsWith(".txt"));
      assertEquals(1, journals.length);
      String journal = new String(Files.readAllBytes(journals[0].toPath()), StandardCharsets.UTF_8);
      assertTrue(journal, journal.contains("> 00 A4 00 0C 02 3F 00"));
    } finally {
      card.stop();
    }
  }

  @Test
  public void spiVirtualCard() throws Exception {
    VopSocketCard card = new VopSocketCard();
    card.start(0);
    try {
      System.setProperty("ifdsim.socketCard", "127.0.0.1:" + card.getPort());
      File dir = folder.newFolder();
      File journal = new File(dir, "journal");
      // The same kind of run with the SPI terminal alone; its Frequency of 1000000 shows up in the
      // journal's activate line.
      TestState state = TRexRuns.run(dir, "[APDUTerminal]\nIFDSIM=" + IFDSIMSPITerminal.class.getName() + "\n"
          + "[Terminal/Aliases]\nCard=IFDSIM/Spi\n"
          + "[APDUTerminal/IFDSIM]\nStartIFDSIM=ONCE\nSaveJournal=true\nJournalFile=" + journal + "\n"
          + "[APDUTerminal/IFDSIM/Spi]\nTerminalIndex=1\nFrequency=1000000\n"
          + "[TestCases]\n" + IFDSIMCardTestCase.class.getName() + "\n");
      TRexRuns.assertPassed(dir, state);
      File[] journals = dir.listFiles((d, name) -> name.startsWith("journal_") && name.endsWith(".txt"));
      String text = new String(Files.readAllBytes(journals[0].toPath()), StandardCharsets.UTF_8);
      assertTrue(text, text.contains("activate: NAD 21, 1000000 Hz") && text.contains("> 00 A4 00 0C 02 3F 00"));
    } finally {
      card.stop();
    }
  }

  @Test
  public void noSimulatorToConnectTo() throws Exception {
    // Binds a loopback port and closes the socket at once, so the port is free with nothing
    // listening and the connection to IFDSIM fails.
    try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      System.setProperty("ifdsim.socketCard", "127.0.0.1:" + closed.getLocalPort());
    }
    File dir = folder.newFolder();
    TestState state = TRexRuns.run(dir, config(new File(dir, "journal")));
    assertTrue(state.toString(), state.hasFailed());
    assertTrue(TRexRuns.log(dir).contains("failed to connect to IFDSIM"));
  }
}

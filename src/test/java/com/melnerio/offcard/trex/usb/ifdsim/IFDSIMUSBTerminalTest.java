/*
 * Starts a VOP socket card and tells IFDSIM its address through the system property
 * ifdsim.socketCard. It then starts an IFDSIM process with USB card 0 and runs TRex's IFDSIM USB
 * terminal with IFDSIMUSBTestCase inside a USBTestScenario. IFDSIM already runs before TRex does,
 * and the configuration sets StartIFDSIM=NEVER.
 */
package com.melnerio.offcard.trex.usb.ifdsim;

import static org.junit.Assert.assertEquals;

import com.melnerio.ifdsim.api.Ifdsim;
import com.melnerio.offcard.trex.core.TestState;
import com.melnerio.offcard.trex.smartcard.TRexRuns;
import com.melnerio.offcard.trex.usb.USBTestScenario;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import vopcard.VopSocketCard;

/**
 * TRex's IFDSIM USB terminal on a running IFDSIM whose card 0 is a USB (ICCD) card; the
 * stand-in's card carries the APDUs to the VOP socket card.
 */
public class IFDSIMUSBTerminalTest {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  @Test
  public void usbCardOfARunningIfdsim() throws Exception {
    VopSocketCard card = new VopSocketCard();
    card.start(0);
    // The port is only known after start, so the property is set after card.start and before
    // IFDSIM is started.
    System.setProperty("ifdsim.socketCard", "127.0.0.1:" + card.getPort());
    // the IFDSIM operator's part: IFDSIM runs with a USB card, the terminal's card 0
    long pid = Ifdsim.startProcessAndConnect("");
    // The test requires createCard to return 0 before TRex is run at all.
    assertEquals(0, Ifdsim.createCard(0, "", "TERM_USB", "UsbCard"));
    Ifdsim.getUsbVirtualCard(0);
    try {
      File dir = folder.newFolder();
      TestState state = TRexRuns.run(dir, "[USBTerminal]\nIFDSIM=" + IFDSIMUSBTerminal.class.getName() + "\n"
          + "[Terminal/Aliases]\nUSBTerminal=IFDSIM/Usb\n"
          + "[USBTerminal/IFDSIM]\nStartIFDSIM=NEVER\n"
          + "[TestCases]\n" + USBTestScenario.class.getName() + " {\n" + IFDSIMUSBTestCase.class.getName() + "\n}\n");
      TRexRuns.assertPassed(dir, state);
    } finally {
      // Cleanup goes in reverse order of setup: IFDSIM's card 0 and process first, then the
      // property, then the socket card, and it runs even when the TRex run fails.
      Ifdsim.connect(0);
      Ifdsim.deleteCard(0);
      Ifdsim.stopProcess(pid);
      System.clearProperty("ifdsim.socketCard");
      card.stop();
    }
  }
}

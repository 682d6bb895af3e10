package com.melnerio.offcard.trex.usb.vopsocket;

import static org.junit.Assert.assertFalse;

import com.melnerio.offcard.trex.core.TestState;
import com.melnerio.offcard.trex.smartcard.TRexRuns;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import vopcard.VopSocketCard;

/**
 * TRex's USB test scenario with the VOP socket USB terminal on the VOP socket card.
 */
public class VOPSocketUSBTerminalTest {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  private TestState run(File dir, int port) throws Exception {
    return TRexRuns.run(dir, "[USBTerminal]\nVOPUSB=" + VOPSocketUSBTerminal.class.getName() + "\n"
        + "[Terminal/Aliases]\nUSBTerminal=VOPUSB\n"
        + "[USBTerminal/VOPUSB]\nHost=127.0.0.1\nPort=" + port + "\n"
        + "[TestCases]\n" + IccdBulkApduTestCase.class.getName() + "\n");
  }

  @Test
  public void iccdBulkApdus() throws Exception {
    VopSocketCard card = new VopSocketCard();
    card.start(0);
    try {
      File dir = folder.newFolder();
      TestState state = run(dir, card.getPort());
      TRexRuns.assertPassed(dir, state);
      assertFalse(card.getCard().isPowered());
    } finally {
      card.stop();
    }
  }

  @Test
  public void noCardServer() throws Exception {
    VopSocketCard card = new VopSocketCard();
    card.start(0);
    int port = card.getPort();
    card.stop();
    File dir = folder.newFolder();
    assertFalse(run(dir, port).hasPassed());
  }
}

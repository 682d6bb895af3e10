package com.melnerio.offcard.trex.usb.vopsocket;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.melnerio.offcard.trex.core.TestState;
import com.melnerio.offcard.trex.smartcard.TRexRuns;
import com.melnerio.offcard.trex.smartcard.vopsocket.VOPSocketTerminalTest;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import vopcard.GpCard;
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
  public void replyOf256Bytes() throws Exception {
    // the card answers SELECT with 254 data bytes and 9000: 256 bytes in the XfrBlock reply
    VopSocketCard card = new VopSocketCard(new GpCard() {
      @Override
      public byte[] process(byte[] apdu) {
        if (apdu[1] != (byte) 0xA4) {
          return super.process(apdu);
        }
        byte[] response = new byte[256];
        response[254] = (byte) 0x90;
        return response;
      }
    });
    card.start(0);
    try {
      File dir = folder.newFolder();
      TRexRuns.assertPassed(dir, run(dir, card.getPort()));
    } finally {
      card.stop();
    }
  }

  @Test
  public void cardServerClosesTheConnection() throws Exception {
    // the card server goes away instead of answering the SELECT: the run fails on the closed
    // connection
    VopSocketCard card = VOPSocketTerminalTest.startClosingOnSelect();
    try {
      File dir = folder.newFolder();
      assertFalse(run(dir, card.getPort()).hasPassed());
      assertTrue(TRexRuns.log(dir), TRexRuns.log(dir).contains("connection closed by the VOP socket"));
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

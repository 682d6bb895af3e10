/*
 * Every command here must match the recorded log that VirtualTerminalTest replays, and the
 * expected values 500 and 0x10000 come from that log. The errors below are raised by the response
 * handlers that the test registers, not by this code.
 */
package com.melnerio.offcard.trex.smartcard.virtual;

import com.melnerio.offcard.trex.core.Result;
import com.melnerio.offcard.trex.core.TestCase;
import com.melnerio.offcard.trex.smartcard.iso7816.APDUCommand;
import com.melnerio.offcard.trex.smartcard.iso7816.APDUSession;
import com.melnerio.offcard.trex.smartcard.iso7816.APDUTerminal;
import com.melnerio.offcard.trex.smartcard.iso7816.ATR;
import com.melnerio.offcard.trex.smartcard.iso7816.CardMuteException;
import com.melnerio.offcard.trex.smartcard.iso7816.ISO7816Protocol;
import com.melnerio.offcard.trex.smartcard.melnerio.GDJavaCardCommandSet;

/**
 * On the replayed card of terminal "Card": the recorded ATR and SELECT, the card's debug commands
 * (free stack, free space), a 6FA5 answer that the assert handler turns into the card's assertion
 * info, and the mute status word 6600; on a new connection, a recorded command that lies behind the
 * last one found and beyond the reach of the forward search.
 */
public class ReplayTestCase extends TestCase {

  /**
   * The same issuer security domain AID as in CardExchangeTestCase.
   */
  static final byte[] ISD = { (byte) 0xA0, 0, 0, 0, 3, 0, 0, 0 };

  @Override
  public Result focus() {
    APDUSession card = APDUTerminal.getInstanceByAlias("Card").createSession(getContext());
    ATR atr = card.connect();
    atr.checkProtocols(ISO7816Protocol.T0, ISO7816Protocol.T1);
    card.transmit(new APDUCommand("SELECT ISD", 0x00, 0xA4, 0x04, 0x00, 0x00, ISD)).checkOK();
    GDJavaCardCommandSet debug = getContext().createCommandSet(GDJavaCardCommandSet.class);
    assert debug.getFreeStack(card) == 500;
    assert debug.getFreeSpace(card, GDJavaCardCommandSet.MemoryType.MEMORY_PERSISTENT) == 0x10000;

    String assertion = null;
    try {
      // AutoAssertHandler turns the 6FA5 answer into an AssertionError whose message carries the
      // card's assertion info; the catch keeps that message for the check below.
      card.transmit(new APDUCommand("TRIGGER", 0x80, 0x10, 0x00, 0x00, 0x00));
    } catch (AssertionError e) {
      assertion = e.getMessage();
    }
    assert assertion != null && assertion.contains("Component 1(0x01), Module 2(0x02), Line 42(0x002A)") : assertion;

    Exception mute = null;
    try {
      // The 6600 answer makes VirtualCardMuteHandler throw CardMuteException, so the catch takes
      // any Exception and the type is checked afterwards.
      card.transmit(new APDUCommand("READ BINARY", 0x00, 0xB0, 0x00, 0x00, 0x10));
    } catch (Exception e) {
      // thrown undeclared by the handler
      mute = e;
    }
    assert mute instanceof CardMuteException : mute;
    card.disconnect();

    card.connect();
    card.transmit(new APDUCommand("GET ASSERTION INFO", 0x90, 0x5A, 0x00, 0x00, 0x04)).checkOK();
    assert debug.getFreeSpace(card, GDJavaCardCommandSet.MemoryType.MEMORY_PERSISTENT) == 0x10000;
    card.disconnect();
    return Result.OK;
  }
}

/*
 * Opens an HCI session on the terminal aliased "Swp", creates and opens a pipe to the connectivity
 * gate, sends one event and disconnects. HCISessionTest looks for this event's bytes in the
 * journal.
 */
package com.melnerio.offcard.trex.smartcard.etsi;

import com.melnerio.offcard.trex.core.Result;
import com.melnerio.offcard.trex.core.TestCase;

/**
 * On the SWP card of terminal "Swp": connects an HCI session and sends an event on its
 * connectivity gate (EVT_CONNECTIVITY).
 */
public class HCISessionTestCase extends TestCase {

  @Override
  public Result focus() {
    HCISession session = HCITerminal.getInstanceByAlias("Swp").createSession(getContext());
    session.connect();
    HCIGateSession<?> connectivity = session.getConnectivity(HCISession.PipeHandling.CREATE_AND_OPEN_PIPE);
    assert connectivity.getGate() == 0x41 : connectivity.getGate();
    // Event code 0x10 with type bits 01 gives header 0x50, followed by the data 01 02.
    connectivity.transmit(new HCIEvent(0x10, (byte) 0x01, (byte) 0x02));
    session.disconnect();
    return Result.OK;
  }
}

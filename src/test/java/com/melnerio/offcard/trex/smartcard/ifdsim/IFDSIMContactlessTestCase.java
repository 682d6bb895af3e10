/*
 * Opens an HCI session on alias "Hci", takes from it a type A contactless card emulation session
 * whose pipe is created and opened on the way, and sends the SELECT MF of IFDSIMCardTestCase
 * through that session.
 */
package com.melnerio.offcard.trex.smartcard.ifdsim;

import com.melnerio.offcard.trex.core.Result;
import com.melnerio.offcard.trex.core.TestCase;
import com.melnerio.offcard.trex.smartcard.etsi.HCISession;
import com.melnerio.offcard.trex.smartcard.etsi.HCITerminal;
import com.melnerio.offcard.trex.smartcard.iso7816.APDUCommand;
import com.melnerio.offcard.trex.smartcard.iso7816.APDUSession;

/**
 * On the SWP card of HCI terminal "Hci": a type A contactless card emulation selects the MF.
 */
public class IFDSIMContactlessTestCase extends TestCase {

  @Override
  public Result focus() {
    HCISession hci = HCITerminal.getInstanceByAlias("Hci").createSession(getContext());
    hci.connect();
    // The emulation session exists only within the connected HCI session, so it is closed first
    // and the HCI session last.
    APDUSession cce = hci.getContactlessCardEmulation(HCISession.RFTechnology.TYPE_A, HCISession.PipeHandling.CREATE_AND_OPEN_PIPE);
    cce.connect();
    cce.transmit(new APDUCommand(IFDSIMCardTestCase.SELECT_MF)).checkOK();
    cce.disconnect();
    hci.disconnect();
    return Result.OK;
  }
}

/*
 * An IccdBulkTestCase that leaves power-on and power-off of the ICC to its base class through two
 * flags. focus checks the device descriptor, the ATR held in iccdBulkResponse and the answer to a
 * SELECT by AID. The checks are Java asserts.
 */
package com.melnerio.offcard.trex.usb.vopsocket;

import com.melnerio.offcard.trex.core.Depends;
import com.melnerio.offcard.trex.core.Result;
import com.melnerio.offcard.trex.smartcard.iso7816.APDUCommand;
import com.melnerio.offcard.trex.smartcard.iso7816.APDUResponse;
import com.melnerio.offcard.trex.usb.USBTestScenario;
import com.melnerio.offcard.trex.usb.iccd.bulk.IccdBulkTestCase;

/**
 * In the USB test scenario of terminal "USBTerminal": ICCD bulk power on (ATR), a SELECT in an
 * XfrBlock, power off.
 */
@Depends(USBTestScenario.class)
public class IccdBulkApduTestCase extends IccdBulkTestCase {

  /**
   * AID sent as the SELECT's data field; package-private.
   */
  static final byte[] ISD = { (byte) 0xA0, 0, 0, 0, 3, 0, 0, 0 };

  /**
   * The flags are set in the constructor so they are in place before the base class runs its steps
   * around focus.
   */
  public IccdBulkApduTestCase() {
    autoIccPowerOn = true;
    autoIccPowerOff = true;
  }

  @Override
  public Result focus() {
    assert dataMgr.getDeviceDescriptor().getDeviceClass() == 0 && dataMgr.getDeviceDescriptor().getNumConfig() == 1;
    // The power-on response holds the ATR, whose first byte must be 0x3B.
    assert iccdBulkResponse.getResponseData().getByte(0) == 0x3B : iccdBulkResponse.getResponseData();
    APDUResponse fci = cmdSet.sendApdu(new APDUCommand("SELECT ISD", 0x00, 0xA4, 0x04, 0x00, 0x00, ISD)).checkOK();
    // More than 10 data bytes are required, so an answer holding only a status word fails here
    // even though checkOK accepted it.
    assert fci.getDataFieldLength() > 10 : fci;
    return Result.OK;
  }
}

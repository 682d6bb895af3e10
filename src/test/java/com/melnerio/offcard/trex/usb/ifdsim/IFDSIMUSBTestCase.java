/*
 * A USBTestCase whose focus first sends standard requests through the inherited cmdSet. It then
 * switches the inherited session to bulk transfers for ICCD commands and switches back to control
 * transfers before returning. All checks are Java asserts, so they only take effect with
 * assertions enabled.
 */
package com.melnerio.offcard.trex.usb.ifdsim;

import com.melnerio.offcard.trex.core.Result;
import com.melnerio.offcard.trex.smartcard.iso7816.APDUCommand;
import com.melnerio.offcard.trex.usb.USBException;
import com.melnerio.offcard.trex.usb.USBSession;
import com.melnerio.offcard.trex.usb.USBTestCase;
import com.melnerio.offcard.trex.usb.iccd.bulk.IccdBulkCommandSet;

/**
 * On the USB terminal of the scenario: reads the device descriptor, asks for a string descriptor
 * the device does not have (stalled), powers the ICC on and selects its MF over ICCD bulk transfers.
 */
public class IFDSIMUSBTestCase extends USBTestCase {

  @Override
  public Result focus() {
    // Byte 1 of a USB descriptor is its type, and 0x01 is the type of a device descriptor.
    assert cmdSet.sendGetDeviceDescriptorRequest().getByte(1) == 0x01;
    try {
      cmdSet.sendGetStringDescriptor(1);
      // Reached only if the request returned normally, which fails the test case.
      assert false : "string descriptor 1 answered";
    } catch (USBException e) {
      assert e.getErrorCode() == 0x302 : e;
    }
    session.setTransferMode(USBSession.TRANSFER_MODE_BULK);
    IccdBulkCommandSet iccd = getContext().createCommandSet(IccdBulkCommandSet.class, session);
    iccd.sendIccPowerOn();
    iccd.sendApdu(new APDUCommand(new byte[] { 0x00, (byte) 0xA4, 0x00, 0x0C, 0x02, 0x3F, 0x00 })).checkOK();
    session.setTransferMode(USBSession.TRANSFER_MODE_CONTROL);
    return Result.OK;
  }
}

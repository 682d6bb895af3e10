/*
 * Parses a USB interface descriptor, prints its fields together with class, subclass and protocol
 * names from USBUtil, and checks it. The constructor copies bytes 2 through 8 into fields and then
 * runs doContentCheck, which reports each failure through addErrorMessage. A USBUtil lookup marks
 * a code it does not list by returning text that starts with "==> WARNING: ". getPrintable and
 * doContentCheck use the same lookups, so an unlisted code shows up in both.
 */
package com.melnerio.offcard.trex.usb.descriptor;

import com.melnerio.ifdsim.api.SCData;
import com.melnerio.offcard.trex.usb.USBUtil;

/** Class for Interface Descriptor */
public class InterfaceDescriptor extends BaseDescriptor {

  short bInterfaceNumber = 0;
  short bAlternateSettings = 0;
  short bNumEndpoints = 0;
  short bInterfaceClass = 0;
  short bInterfaceSubClass = 0;
  short bInterfaceProtocol = 0;
  short iInterface = 0;

  /** Constructor which parses the given descriptor data */
  public InterfaceDescriptor(SCData scd) {
    super(scd);
    bInterfaceNumber = getByte(2);
    bAlternateSettings = getByte(3);
    bNumEndpoints = getByte(4);
    bInterfaceClass = getByte(5);
    bInterfaceSubClass = getByte(6);
    bInterfaceProtocol = getByte(7);
    iInterface = getByte(8);
    // The check runs last because it reads the fields filled above; its result becomes
    // contentValid.
    contentValid = doContentCheck();
  }

  @Override
  public String getPrintable() {
    // Names are fetched even for unlisted codes, so any warning text appears inline in the
    // printout.
    String baseClassName = USBUtil.getBaseClassName(bInterfaceClass);
    String subClassName = USBUtil.getSubClassName(bInterfaceClass, bInterfaceSubClass);
    String protocolName =
        USBUtil.getProtocolName(bInterfaceClass, bInterfaceSubClass, bInterfaceProtocol);

    StringBuilder sbIfd = new StringBuilder(512); // Interface text buffer

    sbIfd.append("\n    === INTERFACE DESCRIPTOR ===");
    sbIfd.append("\n    Length of Descriptor = " + byte2hex(getDescriptorLength()));
    sbIfd.append("\n    Descriptor Type = " + byte2hex(getDescriptorType()));
    sbIfd.append("\n    Interface Number = " + byte2hex(getInterfaceNumber()));
    sbIfd.append("\n    Alternate Settings = " + byte2hex(getAlternateSettings()));
    sbIfd.append("\n    Number of Endpoints = " + byte2hex(getNumEndpoints()));
    sbIfd.append(
        "\n    Interface Class = " + byte2hex(getInterfaceClass()) + ", " + baseClassName);
    sbIfd.append(
        "\n    Interface Subclass = " + byte2hex(getInterfaceSubClass()) + ", " + subClassName);
    sbIfd.append(
        "\n    Interface Protocol = " + byte2hex(getInterfaceProtocol()) + ", " + protocolName);
    sbIfd.append("\n    Interface String Index = " + byte2hex(getIInterface()));

    return sbIfd.toString();
  }

  public short getAlternateSettings() {
    return bAlternateSettings;
  }

  public short getInterfaceClass() {
    return bInterfaceClass;
  }

  public short getInterfaceNumber() {
    return bInterfaceNumber;
  }

  public short getInterfaceProtocol() {
    return bInterfaceProtocol;
  }

  public short getInterfaceSubClass() {
    return bInterfaceSubClass;
  }

  public short getNumEndpoints() {
    return bNumEndpoints;
  }

  public short getIInterface() {
    return iInterface;
  }

  /**
   * Every check runs and reports its failure. Class 0 only requires subclass 0. Any other class is
   * looked up in USBUtil by class, subclass and protocol, and then tested for class/subclass
   * consistency.
   */
  @Override
  protected boolean doContentCheck() {
    contentCheckDone = true;
    contentValid = true;
    String errMsg = "";
    // Check for the various error cases
    String msg_lengthCheck001 =
        String.format("Length error: number of indicated bytes (value=%d)"
            + " != number of bytes received (value=%d)",
            bLength,
            bData.length);
    if (!lengthCheck()) {
      addErrorMessage(msg_lengthCheck001);
    }
    String errMsg_bDescType002 = "Descriptor type (value=0x%02X) is not INTERFACE (0x04)";
    errMsg = String.format(errMsg_bDescType002, bDescriptorType);
    if (bDescriptorType != 0x04) {
      addErrorMessage(errMsg);
    }
    String errMsg_bLength011 = "Length of Descriptor (value=0x%02X) is not > 0x08";
    errMsg = String.format(errMsg_bLength011, bLength);
    // 9 bytes is the minimum accepted here, so bLength 8 is reported.
    if (getLength() < 9) {
      addErrorMessage(errMsg);
    }
    // Class 0 skips all USBUtil lookups, e.g. class 0 with subclass 0x01 yields this single
    // message and nothing more.
    if (bInterfaceClass == 0) {
      String errMsg_bInterfaceSubClass001 =
          "Interface Sub Class (value=0x%02X) is not 0x00 for Interface Class = 0";
      errMsg = String.format(errMsg_bInterfaceSubClass001, bInterfaceSubClass);
      if (bInterfaceSubClass != 0) {
        addErrorMessage(errMsg);
      }
    } else {
      String errMsg_bInterfaceClass002 =
          "Interface Device class 0x%02X must be listed in USB-IF";
      errMsg = String.format(errMsg_bInterfaceClass002, bInterfaceClass);
      String resultBaseClassName =
          USBUtil.getBaseClassName(bInterfaceClass);
      if (resultBaseClassName.startsWith("==> WARNING: ")) {
        addErrorMessage(errMsg);
      }
      String errMsg_bInterfaceSubClass003 =
          "Interface Device sub class 0x%02X for device class 0x%02x must" + " be listed in USB-IF";
      errMsg = String.format(errMsg_bInterfaceSubClass003, bInterfaceSubClass, bInterfaceClass);
      String resultSubClassName = USBUtil.getSubClassName(bInterfaceClass, bInterfaceSubClass);
      if (resultSubClassName.startsWith("==> WARNING: ")) {
        addErrorMessage(errMsg);
      }
      String errMsg_bInterfaceProtocol004 =
          "Interface Device protocol 0x%02X" + " for sub class 0x%02X," + " device class 0x%02X"
              + " not listed in USB-IF";
      errMsg =
          String.format(errMsg_bInterfaceProtocol004, bInterfaceProtocol, bInterfaceSubClass,
              bInterfaceClass);
      String resultProtocolName =
          USBUtil.getProtocolName(bInterfaceClass, bInterfaceSubClass, bInterfaceProtocol);
      if (resultProtocolName.startsWith("==> WARNING: ")) {
        addErrorMessage(errMsg);
      }
      // The boolean is ignored because the helper has already reported the failure through
      // addErrorMessage.
      checkClassAndSubClass(bInterfaceClass, bInterfaceSubClass); // return value not used
    }
    return contentValid;
  }

  /**
   * Unlike the other checks, here the USBUtil warning text itself becomes the error message; the
   * method returns false only when that text starts with the warning prefix.
   */
  private boolean checkClassAndSubClass(short bInterfaceClass2, short bInterfaceSubClass2) {
    String consistenCheckResult =
        USBUtil.checkClassAndSubClass(bInterfaceClass2, bInterfaceSubClass2);
    if (consistenCheckResult.startsWith("==> WARNING: ")) {
      addErrorMessage(consistenCheckResult);
      return false;
    }
    return true;
  }
}

/*
 * Parses a USB endpoint descriptor from the bytes held by the base class, formats it as indented
 * text, and checks it against per-speed rules. Both constructors call initFields to copy bytes 2,
 * 3, 4 and 6 into fields before doContentCheck reads them. The one-argument constructor runs only
 * the generic byte checks. The four-argument constructor first records bcdUSB and a speed
 * category, then sets doAdditionalContentCheck, which turns on the transfer-type checks of packet
 * size, interval and reserved bits. Each failed check is passed to addErrorMessage, and
 * contentValid holds the result of the check.
 */
package com.melnerio.offcard.trex.usb.descriptor;

import com.melnerio.ifdsim.api.SCData;

/** Class for Endpoint Descriptor */
public class EndpointDescriptor extends BaseDescriptor {

  short bEndpointAdress = 0; // D0..D3 Enpoint number, D4..D6 reserved, D7 IN(1) or OUT(0)
  short bmAttributes = 0; // D0..D1 Transfer Type: 0=control / 1=isochr.  / 2=Bulk  / 3=Interrupt
  int wMaxPacketSize = 0;
  /**
   * Polling interval byte read from offset 6; the interrupt and isochronous checks bound it
   * differently for each category.
   */
  short bIntervall = 0;
  /**
   * USB version given to the four-argument constructor; it stays 0 otherwise and is read only by
   * the reserved-attribute-bit check.
   */
  int bcdUSB = 0;
  /**
   * Speed category chosen in the four-argument constructor; 0xFF matches none of the CV_
   * constants, so every category switch in doContentCheck takes its default branch.
   */
  int category = 0xFF;
  /**
   * Becomes true only in the four-argument constructor and gates every category-dependent check.
   */
  boolean doAdditionalContentCheck = false;

  // Values for category
  private static final int CV_LOW = 0x00;
  private static final int CV_FULL_1X = 0x01;
  private static final int CV_FULL_2X = 0x02;
  private static final int CV_HIGH = 0x03;

  /**
   * Values returned by getDirection, taken from bit D7 of the endpoint address.
   */
  public static final int EP_DIRECTION_OUT = 0x00; // Endpoint goes from host to device
  public static final int EP_DIRECTION_IN = 0x01; // Endpoint goes from device to host

  /**
   * Only the generic checks apply here, because category and bcdUSB keep their defaults and
   * doAdditionalContentCheck stays false.
   */
  public EndpointDescriptor(SCData scd) {
    super(scd);
    initFields();
    contentValid = doContentCheck();
  }

  /**
   * Parses and checks the descriptor using a USB version, a speed type and a configuration type.
   */
  public EndpointDescriptor(SCData scd, int version, short usbType, int boTp) {
    super(scd);
    initFields();
    this.bcdUSB = version;
    // A boTp outside 1..4 throws DescriptorParseException before any category is chosen.
    if (boTp != 1 && boTp != 2 && boTp != 3 && boTp != 4) {
      throw new DescriptorParseException("Wrong Configuration Descriptor type!", 2);
    }
    // Set "category", low/full/high depending on the given USB type and configuration type
    if (usbType == 0) {
      // usbType 0 maps to CV_LOW whatever boTp is.
      category = CV_LOW;
    }
    // usbType 1 sets a category only for boTp 2. A version below 0x200 (e.g. 0x110) gives
    // CV_FULL_1X, and 0x200 or above gives CV_FULL_2X. With boTp 1, 3 or 4 the category stays
    // 0xFF.
    if (usbType == 1) {
      if (boTp == 7) {
        category = CV_HIGH;
      }
      if (boTp == 2) {
        if (version < 0x200) {
          category = CV_FULL_1X;
        } else {
          category = CV_FULL_2X;
        }
      }
    }
    // usbType 2 gets CV_HIGH for boTp 2 and CV_FULL_2X for boTp 1, 3 or 4.
    if (usbType == 2) {
      if (boTp == 2) {
        category = CV_HIGH;
      } else {
        category = CV_FULL_2X;
      }
    }
    // Set only after category and bcdUSB are known, because doContentCheck reads both when this
    // flag is on.
    doAdditionalContentCheck = true;
    contentValid = doContentCheck();
  }

  /**
   * Copies fields from fixed offsets: 2 is the address, 3 the attributes, 4 the two-byte max
   * packet size and 6 the interval. It must run before doContentCheck, which reads these fields
   * rather than the raw bytes.
   */
  private void initFields() {
    bEndpointAdress = getByte(2);
    bmAttributes = getByte(3);
    wMaxPacketSize = getShort(4);
    bIntervall = getByte(6);
  }

  @Override
  public String getPrintable() {
    StringBuilder sbEps = new StringBuilder(512); // Endpoint text buffer

    sbEps.append("\n    === ENDPOINT DESCRIPTOR ===");
    sbEps.append("\n    Length of Descriptor = " + byte2hex(getDescriptorLength()));
    sbEps.append("\n    Descriptor Type = " + byte2hex(getDescriptorType()));
    sbEps.append("\n    Endpoint adress = " + byte2hex(getEndpointAdress()));
    sbEps.append("\n    Attributes = " + byte2hex(getAttributes()));
    String transferText = "Transfer Type = " + byte2hex(getTransferType());
    // Isochronous, bulk and interrupt endpoints get "(IN)" or "(OUT)" appended from getDirection;
    // control endpoints get only the type name.
    switch (getTransferType()) {
      case 0:
        transferText += " ==> Control";
        break;
      case 1:
        transferText += " ==> Isochronous";
        if (getDirection() == 1) {
          transferText += "(IN)";
        } else {
          transferText += "(OUT)";
        }
        break;
      case 2:
        transferText += " ==> Bulk";
        if (getDirection() == 1) {
          transferText += "(IN)";
        } else {
          transferText += "(OUT)";
        }
        break;
      case 3:
        transferText += " ==> Interrupt";
        if (getDirection() == 1) {
          transferText += "(IN)";
        } else {
          transferText += "(OUT)";
        }
        break;
      default:
        break;
    }
    sbEps.append("\n        " + transferText);
    sbEps.append("\n    Max Packet Size = " + short2hex(getMaxPacketSize()));
    sbEps.append("\n    Intervall = " + byte2hex(getIntervall()));

    return sbEps.toString();
  }

  public short getEndpointAdress() {
    return bEndpointAdress;
  }

  public short getIntervall() {
    return bIntervall;
  }

  public short getAttributes() {
    return bmAttributes;
  }

  public int getMaxPacketSize() {
    return wMaxPacketSize;
  }

  /**
   * Keeps bits D0..D1 only, e.g. bmAttributes 0x05 gives 1 (isochronous) and 0x0E gives 2 (bulk);
   * the is...Transfer predicates below compare this value.
   */
  public short getTransferType() {
    return (short) (bmAttributes & 0x03);
  }

  public boolean isControlTransfer() {
    return getTransferType() == 0;
  }

  public boolean isIsochronousTransfer() {
    return getTransferType() == 1;
  }

  public boolean isBulkTransfer() {
    return getTransferType() == 2;
  }

  public boolean isInterruptTransfer() {
    return getTransferType() == 3;
  }

  /**
   * Method to decode the direction of the endpoint
   *
   * @return 0 or 1 if everything is ok, -1 in case of reserved values
   */
  public short getDirection() {
    // Only bit D7 is tested: 0x81 masks to 0x80 and yields EP_DIRECTION_IN, while 0x01 masks to
    // 0x00 and yields EP_DIRECTION_OUT.
    switch (bEndpointAdress & 0x80) {
      case 0x00:
        return EP_DIRECTION_OUT;
      case 0x80:
        return EP_DIRECTION_IN;
      default:
        return -1; // should not happen...
    }
  }

  /**
   * Runs the checks in sequence and reports each failure through addErrorMessage instead of
   * stopping at the first one. contentValid is reset to true at the start and returned at the end.
   * The first five checks apply to every endpoint, and the rest run only when
   * doAdditionalContentCheck is set.
   */
  @Override
  protected boolean doContentCheck() {
    contentCheckDone = true;
    contentValid = true;
    String errMsg = "";
    String msg_lengthCheck =
        String.format("Length error: number of indicated bytes (value=%d)"
            + " != number of bytes received (value=%d)",
            bLength,
            bData.length);
    if (!lengthCheck()) {
      addErrorMessage(msg_lengthCheck);
    }
    String errMsg_bLength001 = "bLength < 0x07";
    errMsg =
        String.format("Length of Descriptor (value=0x%02X) is not >= 0x07",
            bLength);
    if (bLength < 7) {
      addErrorMessage(errMsg);
    }
    String errMsg_bDescType002 = "Descriptor type not ENDPOINT";
    errMsg =
        String.format("Descriptor type (value=0x%02X) is not ENDPOINT (0x05)",
            bDescriptorType);
    // 0x05 is the endpoint descriptor type code.
    if (bDescriptorType != 0x05) {
      addErrorMessage(errMsg);
    }
    String errMsg_bmEndpointAdress004 = "Endpoint address (value=0x%02X) has to be not 0x00|0x80";
    errMsg =
        String.format(errMsg_bmEndpointAdress004, getEndpointAdress());
    // Addresses 0x00 and 0x80 both carry endpoint number 0, one for OUT and one for IN, and both
    // are reported.
    if ((getEndpointAdress() == 0x00) || (getEndpointAdress() == 0x80)) {
      addErrorMessage(errMsg);
    }
    String errMsg_bmAttributes005 = "Bits D6-D7 of Attributes (value=0x%02X) are not 0x00";
    // The message shows the two reserved bits shifted down, e.g. bmAttributes 0xC2 reports 0x03.
    errMsg = String.format(errMsg_bmAttributes005, (bmAttributes & 0xC0) >> 6);
    if ((bmAttributes & 0xC0) != 0) {
      addErrorMessage(errMsg);
    }
    String errMsg_wMaxPacketSize006 = "Bits D13-D15 of MaxPacketSize (value=0x%04X) are not 0x0000";
    // The message shows the top three bits shifted down, e.g. 0x2040 reports 0x01.
    errMsg =
        String.format(errMsg_wMaxPacketSize006, (wMaxPacketSize & 0xE000) >> 13);
    if ((wMaxPacketSize & 0xE000) != 0) {
      addErrorMessage(errMsg);
    }
    // check that only is called in specific context
    if (doAdditionalContentCheck) {
      // Additional check for reserved attribute bits
      String errMsg_bmAttributesMoreBits007 = "Bits D2-D5 of Attributes (value=0x%02X) are not 0x00";
      errMsg =
          String.format(errMsg_bmAttributesMoreBits007, bmAttributes);
      // Bits D2-D5 are tolerated only when bcdUSB is at least 0x200 and the endpoint is
      // isochronous. For example, 0x0D with bcdUSB 0x200 passes, but the same byte with bcdUSB
      // 0x110 is reported, and so is 0x0E (bulk).
      if ((bmAttributes & 0x3C) != 0) {
        if ((!(bcdUSB >= 0x0200)) || (!(isIsochronousTransfer()))) {
          addErrorMessage(errMsg);
        }
      }
      // Additional Check for endpoints
      String errMsg_wMaxPacketSizeMoreBits008 = "Bits D11-D12 of MaxPacketSize (value=0x%04X) are not 0x0000";
      errMsg =
          String.format(errMsg_wMaxPacketSizeMoreBits008,
              (wMaxPacketSize & 0x1800) >> 11);
      // Bits D11-D12 are accepted only for CV_HIGH interrupt and isochronous endpoints; every
      // other category reports them, including the unset 0xFF. E.g. 0x1840 masks to 0x1800 and
      // shows 3 in the message.
      if ((wMaxPacketSize & 0x1800) != 0) {
        switch (category) {
          case CV_LOW: {
            addErrorMessage(errMsg);
            break;
          }
          case CV_FULL_1X: {
            addErrorMessage(errMsg);
            break;
          }
          case CV_FULL_2X: {
            addErrorMessage(errMsg);
            break;
          }
          case CV_HIGH: {
            if (isControlTransfer() || isBulkTransfer()) {
              addErrorMessage(errMsg);
            }
            break;
          }
          default:
            addErrorMessage(errMsg);
            break;
        }
      }
      // Additional Checks for endpoint types and host (low/full/high),
      // os (version 1.x/2.x)
      // Check for control endpoints
      if (isControlTransfer()) {
        String errMsg_wMaxPacketSizeCTL009 = "MaxPacketSize (value=0x%04X) is not 0x08";
        switch (category) {
          case CV_LOW: {
            errMsg =
                String.format(errMsg_wMaxPacketSizeCTL009, wMaxPacketSize);
            if (wMaxPacketSize != 0x08) {
              addErrorMessage(errMsg);
            }
            break;
          }
          case CV_FULL_1X: {
            errMsg_wMaxPacketSizeCTL009 = "MaxPacketSize (value=0x%04X) is not 0x08|0x10|0x20|0x40";
            errMsg =
                String.format(errMsg_wMaxPacketSizeCTL009, wMaxPacketSize);
            if (wMaxPacketSize != 0x08 && wMaxPacketSize != 0x10 && wMaxPacketSize != 0x20
                && wMaxPacketSize != 0x40) {
              addErrorMessage(errMsg);
            }
            break;
          }
          case CV_FULL_2X: {
            errMsg_wMaxPacketSizeCTL009 = "MaxPacketSize (value=0x%04X) is not 0x08|0x10|0x20|0x40";
            errMsg =
                String.format(errMsg_wMaxPacketSizeCTL009, wMaxPacketSize);
            if (wMaxPacketSize != 0x08 && wMaxPacketSize != 0x10 && wMaxPacketSize != 0x20
                && wMaxPacketSize != 0x40) {
              addErrorMessage(errMsg);
            }
            break;
          }
          case CV_HIGH: {
            errMsg_wMaxPacketSizeCTL009 = "MaxPacketSize (value=0x%04X) is not 0x40";
            errMsg =
                String.format(errMsg_wMaxPacketSizeCTL009, wMaxPacketSize);
            if (wMaxPacketSize != 0x40) {
              addErrorMessage(errMsg);
            }
            break;
          }
          default:
            break;
        }
      }
      // check for bulk endpoints
      if (isBulkTransfer()) {
        String errMsg_wMaxPacketSizeBLK010 = "MaxPacketSize (value=0x%04X) is not 0x08|0x10|0x20|0x40";
        switch (category) {
          case CV_LOW: {
            addErrorMessage("Illegal Low Speed for Bulk Transfer");
            break;
          }
          case CV_FULL_1X: {
            errMsg_wMaxPacketSizeBLK010 = "MaxPacketSize (value=0x%04X) is not 0x08|0x10|0x20|0x40";
            errMsg =
                String.format(errMsg_wMaxPacketSizeBLK010, wMaxPacketSize);
            if (wMaxPacketSize != 0x08 && wMaxPacketSize != 0x10 && wMaxPacketSize != 0x20
                && wMaxPacketSize != 0x40) {
              addErrorMessage(errMsg);
            }
            break;
          }
          case CV_FULL_2X: {
            errMsg =
                String.format(errMsg_wMaxPacketSizeBLK010, wMaxPacketSize);
            if (wMaxPacketSize != 0x08 && wMaxPacketSize != 0x10 && wMaxPacketSize != 0x20
                && wMaxPacketSize != 0x40) {
              addErrorMessage(errMsg);
            }
            break;
          }
          case CV_HIGH: {
            errMsg_wMaxPacketSizeBLK010 = "MaxPacketSize (value=0x%04X) is not 0x200";
            errMsg =
                String.format(errMsg_wMaxPacketSizeBLK010, wMaxPacketSize);
            if (wMaxPacketSize != 0x200) {
              addErrorMessage(errMsg);
            }
            break;
          }
          default:
            break;
        }
      }
      // check for interrupt endpoints
      if (isInterruptTransfer()) {
        String errMsg_bIntervallINT011 = "Intervall (value=0x%02X)";
        String errMsg_wMaxPacketSizeINT012 = "MaxPacketSize (value=0x%04X) is not";
        switch (category) {
          case CV_LOW: {
            errMsg_bIntervallINT011 += " is not > 0x09";
            errMsg_wMaxPacketSizeINT012 += " < 0x09";
            errMsg =
                String.format(errMsg_bIntervallINT011, bIntervall);
            if (bIntervall <= 0x09) {
              addErrorMessage(errMsg);
            }
            errMsg =
                String.format(errMsg_wMaxPacketSizeINT012, wMaxPacketSize);
            if (wMaxPacketSize > 0x08) {
              addErrorMessage(errMsg);
            }
            break;
          }
          case CV_FULL_1X: {
            errMsg_bIntervallINT011 += " has to be greater 0x00";
            errMsg_wMaxPacketSizeINT012 += " <= 0x40";
            errMsg =
                String.format(errMsg_bIntervallINT011, bIntervall);
            if (bIntervall == 0x00) {
              addErrorMessage(errMsg);
            }
            errMsg =
                String.format(errMsg_wMaxPacketSizeINT012, wMaxPacketSize);
            if (wMaxPacketSize > 0x40) {
              addErrorMessage(errMsg);
            }
            break;
          }
          case CV_FULL_2X: {
            errMsg_bIntervallINT011 += " has to be greater 0x00";
            errMsg_wMaxPacketSizeINT012 += " <= 0x40";
            errMsg =
                String.format(errMsg_bIntervallINT011, bIntervall);
            if (bIntervall == 0x00) {
              addErrorMessage(errMsg);
            }
            errMsg =
                String.format(errMsg_wMaxPacketSizeINT012, wMaxPacketSize);
            if (wMaxPacketSize > 0x40) {
              addErrorMessage(errMsg);
            }
            break;
          }
          case CV_HIGH: {
            errMsg_bIntervallINT011 += " is not in interval [1..15]";
            errMsg_wMaxPacketSizeINT012 += " <= 0x400";
            errMsg =
                String.format(errMsg_bIntervallINT011, bIntervall);
            if ((bIntervall < 1) || (bIntervall > 15)) {
              addErrorMessage(errMsg);
            }
            errMsg =
                String.format(errMsg_wMaxPacketSizeINT012, wMaxPacketSize);
            if (wMaxPacketSize > 0x400) {
              addErrorMessage(errMsg);
            }
            break;
          }
          default:
            break;
        }
      }
      // check for isochronous endpoints
      if (isIsochronousTransfer()) {
        String errMsg_bIntervallISO011 = "Intervall (value=0x%02X)";
        String errMsg_wMaxPacketSizeISO012 = "MaxPacketSize (value=0x%04X) is not";
        switch (category) {
          case CV_LOW: {
            addErrorMessage("Illegal Low Speed for Isochronous Transfer");
            break;
          }
          case CV_FULL_1X: {
            errMsg_bIntervallISO011 += " is not 0x01";
            errMsg_wMaxPacketSizeISO012 += " < 0x400";
            errMsg =
                String.format(errMsg_bIntervallISO011, bIntervall);
            if (bIntervall != 0x01) {
              addErrorMessage(errMsg);
            }
            errMsg =
                String.format(errMsg_wMaxPacketSizeISO012, wMaxPacketSize);
            if (wMaxPacketSize > 0x3FF) {
              addErrorMessage(errMsg);
            }
            break;
          }
          case CV_FULL_2X: {
            errMsg_bIntervallISO011 += " is not in interval [1..16]";
            errMsg_wMaxPacketSizeISO012 += " < 0x400";
            errMsg =
                String.format(errMsg_bIntervallISO011, bIntervall);
            if ((bIntervall < 1) || (bIntervall > 16)) {
              addErrorMessage(errMsg);
            }
            errMsg =
                String.format(errMsg_wMaxPacketSizeISO012, wMaxPacketSize);
            if (wMaxPacketSize > 0x3FF) {
              addErrorMessage(errMsg);
            }
            break;
          }
          case CV_HIGH: {
            errMsg_bIntervallISO011 += " is not in interval [1..16]";
            errMsg_wMaxPacketSizeISO012 += " < 0x400";
            errMsg =
                String.format(errMsg_bIntervallISO011, bIntervall);
            if ((bIntervall < 1) || (bIntervall > 16)) {
              addErrorMessage(errMsg);
            }
            errMsg =
                String.format(errMsg_wMaxPacketSizeISO012, wMaxPacketSize);
            if (wMaxPacketSize > 0x400) {
              addErrorMessage(errMsg);
              break;
            }
            break;
          }

          default:
            break;
        }
      }
    }
    return contentValid;
  }
}

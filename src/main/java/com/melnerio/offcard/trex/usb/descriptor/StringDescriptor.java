/*
 * Decodes a USB string descriptor from a USBResponse and checks it. Index 0 is treated as the list
 * of language IDs and every other index as text. The constructor builds the display value, stores
 * the index and then runs doContentCheck; both the length rules and the getPrintable layout branch
 * on that index.
 */
package com.melnerio.offcard.trex.usb.descriptor;

import com.melnerio.offcard.trex.usb.USBResponse;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

/** Class for String Descriptor */
public class StringDescriptor extends BaseDescriptor {
  /**
   * String index of the language ID descriptor
   */
  public static final int LANGUAGE_DESCRIPTOR = 0;

  String value = "";
  int index = 0;
  @SuppressFBWarnings(value = "URF_UNREAD_FIELD", justification = "keep for future extensions")
  int languageID = 0;

  /**
   * @param response response that contains String Descriptor
   * @param INDEX string index
   */
  public StringDescriptor(USBResponse response, final int INDEX) {
    super(response);
    StringBuilder sb = new StringBuilder();
    // Language list: each two-byte value from offset 2 onward is shown in hex, followed by two
    // spaces.
    if (INDEX == LANGUAGE_DESCRIPTOR) {
      for (int i = 2; i < getLength(); i += 2) {
        sb.append(short2hex(getShort(i)) + "  ");
      }
      value = sb.toString();
    } else { // description strings
      char data;
      for (int i = 2; i < getLength(); i += 2) {
        data = (char) getShort(i);
        if (Character.isISOControl(data)) {
          sb.append(String.format("(\\u%04X)", getShort(i)));
        } else {
          sb.append(String.format("%c", getShort(i)));
        }
      }
    }
    value = sb.toString();
    // Assigned before doContentCheck because that check picks its length rules from index. The
    // check's return value is dropped since it also stores its result in contentValid.
    this.index = INDEX;
    doContentCheck();
  }

  @Override
  public String getPrintable() {
    if (this.index == LANGUAGE_DESCRIPTOR) { // String(0) => LangaugeID(s)
      return getPrintableLangDesc();
    }
    // String(=>1) => real String
    return getPrintableStringDesc();
  }

  private String getPrintableLangDesc() {

    StringBuilder sbString = new StringBuilder(512); // StringDescriptor(0) text buffer

    sbString.append("\n    === LANGUAGE DESCRIPTOR ===");
    sbString.append("\n    Length of Descriptor = " + byte2hex(getDescriptorLength()));
    sbString.append("\n    Descriptor Type = " + byte2hex(getDescriptorType()));
    sbString.append("\n    Language(s) = " + value);
    return sbString.toString();
  }

  private String getPrintableStringDesc() {

    StringBuilder sbString = new StringBuilder(512); // StringDescriptor text buffer

    sbString.append("\n    === STRING DESCRIPTOR(" + this.index + ") ===");
    sbString.append("\n    Length of Descriptor = " + byte2hex(getDescriptorLength()));
    sbString.append("\n    Descriptor Type = " + byte2hex(getDescriptorType()));
    sbString.append("\n    Value = " + value);
    return sbString.toString();
  }

  public String getValue() {
    return value;
  }
  
  /**
   * The type must be 0x03. Index 0 needs at least 4 bytes and an even length (bLength 5 is
   * reported as odd); other indices need at least 2 bytes.
   */
  @Override
  protected boolean doContentCheck() {
    contentCheckDone = true; // not very useful, if this method has been
    // called ;)
    contentValid = true;
    String errMsg = ""; // holds check description of the current test
    String errMsg_bDescType002 = "Descriptor type (value=0x%02X) is not STRING (0x03)";
    errMsg = String.format(errMsg_bDescType002, bDescriptorType);
    if (bDescriptorType != 0x03) {
      addErrorMessage(errMsg);
    }
    String msg_lengthCheck001 =
        String.format("Length error: number of indicated bytes (value=%d)"
            + " != number of bytes received (value=%d)",
            bLength,
            bData.length);
    if (!lengthCheck()) {
      addErrorMessage(msg_lengthCheck001);
    }
    if (index == LANGUAGE_DESCRIPTOR) {
      String errMsg_bLength010 =
          "Length of Descriptor (value=0x%02X) is not >= 0x04";
      errMsg =
          String.format(errMsg_bLength010, bLength);
      if (bLength < 4) {
        addErrorMessage(errMsg);
      }
      String errMsg_bLength008 =
          "Length of Descriptor (value=0x%02X)" + " is not a multiple of 2";
      errMsg =
          String.format(errMsg_bLength008, bLength);
      if ((bLength % 2) != 0) {
        addErrorMessage(errMsg);
      }
    } else {
      String errMsg_bLength010 =
          "Length of Descriptor (value=0x%02X) is not >= 0x02";
      errMsg =
          String.format(errMsg_bLength010, bLength);
      if (bLength < 2) {
        addErrorMessage(errMsg);
      }
    }
    return contentValid;
  }
}

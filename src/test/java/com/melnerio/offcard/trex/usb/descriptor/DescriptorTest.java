/*
 * Builds descriptors from hex strings: a DeviceDescriptor from an 18-byte USBResponse, and a
 * ConfigurationDescriptor from the bytes of a whole configuration. Content problems of a device
 * descriptor do not throw; they are collected and reported by isContentValid and getErrorMessages.
 * A nested descriptor that runs past the data makes the ConfigurationDescriptor constructor throw
 * a DescriptorParseException.
 */
package com.melnerio.offcard.trex.usb.descriptor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

import com.melnerio.ifdsim.api.SCData;
import com.melnerio.offcard.trex.usb.USBResponse;

/**
 * Parsing and validation of USB device and configuration descriptors of an ICCD reader.
 */
public class DescriptorTest {

  @Test
  public void deviceDescriptorValidation() {
    // USB 2.0, full speed, vendor 0x1061, product 0x0001, 64 byte endpoint 0, one configuration
    DeviceDescriptor device = new DeviceDescriptor(new USBResponse(SCData.parseString(
        "12 01 00 02 00 00 00 40 61 10 01 00 00 01 01 02 03 01").toByteArray()), (short) 1);
    // The collected messages are the assertion message, so a failure shows why the content was
    // judged invalid.
    assertTrue(device.getErrorMessages(), device.isContentValid());
    // The vendor ID is read least significant byte first: the bytes 61 10 at offsets 8 and 9 give
    // 0x1061.
    assertEquals(0x1061, device.getIdVendor());
    assertEquals(1, device.getNumConfig());

    // unknown vendor, and a length byte that does not match the 18 bytes received
    DeviceDescriptor unknown = new DeviceDescriptor(new USBResponse(SCData.parseString(
        "11 01 00 02 00 00 00 40 43 10 01 00 00 01 01 02 03 01").toByteArray()), (short) 1);
    // Validation goes on after the first fault, so the vendor message and the length message end
    // up in one string.
    assertFalse(unknown.isContentValid());
    assertTrue(unknown.getErrorMessages(), unknown.getErrorMessages().contains("USB-IF"));
    assertTrue(unknown.getErrorMessages(), unknown.getErrorMessages().contains("Length of Descriptor (value=0x11) is not 0x12"));
  }

  @Test
  public void configurationWithInterfaceAndBulkEndpoints() {
    // configuration (32 bytes in all), smart card interface with two endpoints, bulk in and out
    SCData data = SCData.parseString("09 02 20 00 01 01 00 80 32 09 04 00 00 02 0B 00 00 00"
        + " 07 05 81 02 40 00 00 07 05 02 02 40 00 00");
    // The total length 32 comes from bytes 2 and 3, 20 00, read least significant byte first, and
    // equals the 9 + 9 + 7 + 7 bytes of data.
    ConfigurationDescriptor configuration = new ConfigurationDescriptor(data, 0x0200, (short) 1, 2);
    assertEquals(1, configuration.getNumInterfaces());
    assertEquals(32, configuration.getTotalLength());
    // The list holds only the nested descriptors, in order of appearance: one interface and two
    // endpoints give 3, without the configuration header.
    assertEquals(3, configuration.getDescriptors().size());
    assertTrue(configuration.getDescriptors().get(0) instanceof InterfaceDescriptor);

    try {
      // the interface descriptor claims 9 bytes, only 5 follow
      new ConfigurationDescriptor(SCData.parseString("09 02 0E 00 01 01 00 80 32 09 04 00 00 02"), 0x0200, (short) 1, 2);
      fail("truncated descriptor accepted");
    } catch (DescriptorParseException e) {
      // The error code separates a wrong length from other parse failures.
      assertEquals(DescriptorParseException.ERROR_WRONG_LENGTH, e.getErrorCode());
    }
  }
}

package com.melnerio.offcard.trex.smartcard.globalplatform;

import com.melnerio.offcard.trex.smartcard.iso7816.APDUResponse;

import java.util.Arrays;

/**
 * This class represents the SCP03 standard response mac transformer.
 */
public class SCP03MACResponseTransformer extends
    SCP03AbstractMACTransformer<APDUResponse> implements MACResponseTransformer {

  /**
   * Constructs a new {@code SCP03MACResponseTransformer} with a given key.
   * 
   * @param key
   *          the byte array containing the MAC key
   */
  public SCP03MACResponseTransformer(byte[] key) {
    super(key);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public synchronized APDUResponse transform(APDUResponse response) {
    APDUResponse result = response;

    int dataLen = response.getDataFieldLength();
    // Responses with fewer than 8 data bytes are passed on without any MAC check.
    if (dataLen >= 8) {
      byte[] respData = response.getDataField();
      dataLen = respData.length - 8;
      byte[] c_mac = Arrays
          .copyOf(macChainingValue, macChainingValue.length + dataLen + 2);
      System.arraycopy(respData, 0, c_mac, macChainingValue.length, dataLen);
      c_mac[macChainingValue.length + dataLen] = response.getSW1();
      c_mac[macChainingValue.length + dataLen + 1] = response.getSW2();

      byte[] mac = cmac(c_mac);

      // compare calculated mac and given mac in response
      for (int i = 0; i < 8; i++) {
        // The first 8 bytes of the CMAC must match the last 8 bytes of the data field; a mismatch
        // throws.
        if (mac[i] != respData[dataLen + i]) {
          throw new IllegalArgumentException(
              "The MAC of this RAPDU is corrupted");
        }
      }
      // The MAC is stripped and the status word kept.
      result = new APDUResponse(response.getTiming(), response.getSW(), Arrays
          .copyOf(respData, dataLen));
    }
    return result;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public synchronized SCP03MACResponseTransformer clone() {
    return (SCP03MACResponseTransformer) super.clone();
  }
}

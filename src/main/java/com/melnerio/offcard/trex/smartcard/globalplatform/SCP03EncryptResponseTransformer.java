/*
 * Decrypts the data field of a response APDU with AES in CBC mode, using an IV derived from the
 * current command counter, then strips the ISO 9797-1 method 2 padding. The context gives this
 * transformer and the command encrypt transformer the same counter storage, so the counter used
 * here is the one left by the last command sent.
 */
package com.melnerio.offcard.trex.smartcard.globalplatform;

import com.melnerio.offcard.trex.smartcard.iso7816.APDUResponse;

import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;

/**
 * This class represents the SCP03 standard response encrypt transformer.
 */
public class SCP03EncryptResponseTransformer extends
    SCP03AbstractEncryptTransformer<APDUResponse> implements
    EncryptResponseTransformer {

  /**
   * Constructs a new {@code SCP03EncryptResponseTransformer} with a given key.
   * 
   * @param key
   *          the byte array containing the encryption key
   */
  public SCP03EncryptResponseTransformer(byte[] key) {
    super(key);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public synchronized APDUResponse transform(APDUResponse response) {
    APDUResponse result = response;

    int dataLen = response.getDataFieldLength();
    try {
      // A response with an empty data field passes through unchanged.
      if (dataLen > 0) {
        byte[] respData = response.getDataField();

        // calculate Start Initial Chaining Vector for Encryption
        byte[] icvInput = new byte[16];
        byte[] ctrBA = counter.toByteArray();
        // Only the low 8 counter bytes are kept; they are right-aligned in the 16-byte block.
        if (ctrBA.length > 8) {
          ctrBA = Arrays.copyOfRange(ctrBA, ctrBA.length - 8, ctrBA.length);
        }
        System.arraycopy(ctrBA, 0, icvInput, icvInput.length - ctrBA.length,
            ctrBA.length);
        // Setting byte 0 to 0x80 separates the response IV input from the command one, e.g.
        // counter 1 gives 80 00 … 00 01.
        icvInput[0] = (byte) 0x80;
        icvCipher.init(Cipher.ENCRYPT_MODE, key);
        byte[] iv = icvCipher.doFinal(icvInput);

        encCipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(iv));
        byte[] decryptedData = encCipher.doFinal(respData);

        // strip the ISO 9797-1 method 2 padding
        int encOffset = decryptedData.length - 1;
        // Scans back from the end to the last 0x80 byte, which marks where the padding starts.
        while ((encOffset >= 0) && (decryptedData[encOffset] != (byte) 0x80)) {
          encOffset--;
        }

        byte[] plain = Arrays.copyOf(decryptedData, encOffset);

        result = new APDUResponse(response.getTiming(), response.getSW(), plain);
      }
    } catch (GeneralSecurityException e) {
      throw new IllegalStateException(e);
    }

    return result;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public synchronized SCP03EncryptResponseTransformer clone() {
    return (SCP03EncryptResponseTransformer) super.clone();
  }
}

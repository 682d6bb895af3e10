package com.melnerio.offcard.trex.smartcard.globalplatform;

import com.melnerio.offcard.trex.core.data.Bytes;
import com.melnerio.offcard.trex.smartcard.iso7816.APDUCommand;
import com.melnerio.offcard.xtrex.util.CryptoUtils;

import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.spec.IvParameterSpec;

/**
 * This class represents the SCP03 standard command encrypt transformer.
 */
public class SCP03EncryptTransformer extends
    SCP03AbstractEncryptTransformer<APDUCommand> implements EncryptTransformer {

  /** Buffered data in case of command chaining */
  private Bytes chainingBuffer = new Bytes();

  /**
   * INS of the command chain to detect command chaining and recognize if the
   * chaining buffer can be reused for the next command
   */
  private byte chainingINS;

  /**
   * Constructs a new {@code SCP03EncryptTransformer} with a given key.
   * 
   * @param key
   *          the byte array containing the encryption key
   */
  public SCP03EncryptTransformer(byte[] key) {
    super(key);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public synchronized APDUCommand transform(APDUCommand command) {
    APDUCommand result = command;

    // Interindustry commands are sent in plain text and leave the counter unchanged.
    if (!command.isInterindustry()) {
      try {
        byte[] cmdData;
        // P1 bit 8 set marks a chained command that more blocks will follow.
        if (GPCommandChainingUtils.useAmendementECommandChaining()
            && ((command.getP1() & 0x80) != 0)
            && GPCommandChainingUtils.isCommandChainingEnabledINS(command)) {
          // amendment E command chaining - needs card support
          if ((chainingINS == 0) || (chainingINS != command.getINS())) {
            // use a new IV for new command chain
            if (chainingINS != 0) {
              // revert the counter increment of the abandoned command chain
              counter.decrement();
            }
            // reset any previously buffered value
            resetCommandChaining();

            // initCipher increments the counter, so a whole chain uses a single counter value.
            initCipher();
            // remember chaining status
            chainingINS = command.getINS();
          }

          // buffer every 16 bytes block of data and encrypt them
          chainingBuffer.append(command.getDataField());
          // Only whole 16-byte blocks are taken; for example, 40 buffered bytes give a 32-byte
          // range.
          byte[] buffer = chainingBuffer.extractRange(0,
              chainingBuffer.getLength() & ~0xf).toByteArray();

          // update keeps the CBC state in the cipher, so the ciphertext chains across the APDUs of
          // the chain.
          cmdData = encCipher.update(buffer);
          result = command.clone().setDataField(cmdData);
        } else {
          // This is the last command of a running chain; it is finished with doFinal without a new
          // counter increment.
          if ((chainingINS != 0) && (chainingINS == command.getINS())) {
            // continue multiple commands with command chaining
            chainingBuffer.append(command.getDataField());
            cmdData = chainingBuffer.toByteArray();
          } else {
            // Together with the increment in initCipher, the command reuses the counter value the
            // abandoned chain had taken.
            if (chainingINS != 0) {
              // revert the counter increment of the abandoned command chain
              counter.decrement();
            }
            initCipher();
            // get the data field of the command
            cmdData = command.getDataField();
          }

          // commandchaining is finished, the chaining buffer may also be reset
          // if GP data is sent in multiple commands but not using command
          // chaining
          resetCommandChaining();

          // An empty data field is left unencrypted, but the counter has still been incremented.
          // ISO 9797-1 method 2 padding always appends 0x80, so 5 bytes become 16 and 16 become
          // 32.
          if (cmdData.length > 0) {
            byte[] paddedBuffer = CryptoUtils.iso9797m2Pad(cmdData, 16);

            cmdData = encCipher.doFinal(paddedBuffer);
            result = command.clone().setDataField(cmdData);
          }
        }
      } catch (GeneralSecurityException e) {
        // Undoes the increment made by initCipher so that the counter matches the card again.
        counter.decrement(); // revert the counter increment
        throw new IllegalStateException(e);
      } catch (CloneNotSupportedException e) {
        counter.decrement(); // revert the counter increment
        throw new IllegalStateException(e);
      }
    }

    return result;
  }

  /**
   * initialize ENCCipher for encryption
   * 
   * @throws InvalidKeyException
   * @throws BadPaddingException
   * @throws IllegalBlockSizeException
   * @throws InvalidAlgorithmParameterException
   */
  private void initCipher() throws InvalidAlgorithmParameterException,
      InvalidKeyException, BadPaddingException, IllegalBlockSizeException {
    // calculate Start Initial Chaining Vector for Encryption
    counter.increment();
    // The counter is incremented before it is used, so with a counter starting at 0 the first
    // command encrypts with counter 1. The last 8 counter bytes, right-aligned, are encrypted with
    // the session key to form the IV.
    byte[] icvInput = new byte[16];
    byte[] ctrBA = counter.toByteArray();
    if (ctrBA.length > 8) {
      ctrBA = Arrays.copyOfRange(ctrBA, ctrBA.length - 8, ctrBA.length);
    }
    System.arraycopy(ctrBA, 0, icvInput, icvInput.length - ctrBA.length,
        ctrBA.length);
    icvCipher.init(Cipher.ENCRYPT_MODE, key);
    byte[] iv = icvCipher.doFinal(icvInput);
    encCipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public synchronized SCP03EncryptTransformer clone() {
    SCP03EncryptTransformer copy = (SCP03EncryptTransformer) super.clone();
    // The copy gets its own buffer, so chain state in the clone and the original evolves
    // independently.
    copy.chainingBuffer = new Bytes(chainingBuffer);
    copy.chainingINS = chainingINS;
    return copy;
  }

  /**
   * Reset command chaining.
   */
  protected void resetCommandChaining() {
    // chainingINS 0 means that no chain is active.
    chainingBuffer.clear();
    chainingINS = 0;
  }

}

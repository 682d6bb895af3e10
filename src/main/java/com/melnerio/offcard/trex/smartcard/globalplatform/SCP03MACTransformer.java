package com.melnerio.offcard.trex.smartcard.globalplatform;

import com.melnerio.offcard.trex.core.data.Bytes;
import com.melnerio.offcard.trex.smartcard.iso7816.APDUCommand;

import java.util.Arrays;

/**
 * This class represents the SCP03 standard command mac transformer.
 */
public class SCP03MACTransformer extends SCP03AbstractMACTransformer<APDUCommand>
    implements MACTransformer {

  /** Buffered data in case of command chaining */
  private Bytes chainingBuffer = new Bytes();

  /**
   * INS of the command chain to detect command chaining and recognize if the
   * chaining buffer can be reused for the next command
   */
  private byte chainingINS;

  /**
   * Constructs a new {@code SCP03MACTransformer} with a given key.
   * 
   * @param key
   *          the byte array containing the MAC key
   */
  public SCP03MACTransformer(byte[] key) {
    super(key);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public synchronized APDUCommand transform(APDUCommand command) {
    APDUCommand result = command;

    if (!command.isInterindustry()) {
      try {
        // A non-empty buffer keeps the chain going even after P1 bit 8 clears; this is how the
        // last command of a chain is recognised.
        if (GPCommandChainingUtils.useAmendementECommandChaining()
            && (((command.getP1() & 0x80) != 0) || (!chainingBuffer.isEmpty()))
            && GPCommandChainingUtils.isCommandChainingEnabledINS(command)) {
          // handle command chaining according to amendement E
          if ((chainingINS != 0) && (chainingINS != command.getINS())) {
            // new chaining collides with running chain - reset buffered data
            // and start new chaining
            resetCommandChaining();
          }
          // append new data for command chain
          chainingBuffer.append(command.getDataField());

          // P1 bit 8 clear marks the last command, so the MAC covers the data of the whole chain.
          if ((command.getP1() & 0x80) == 0) {
            // last command of chain -> calculate MAC over chaining buffer
            // and reset chaining data afterwards
            result = calculateMAC(command, chainingBuffer.toByteArray());

            resetCommandChaining();
          } else {
            // not the last command - remember chaining status and return APDU
            // with new CLA and data field
            chainingINS = command.getINS();

            // update CLA
            result = command.clone().setCLA(command.getCLAWithSM(true));
          }
        } else {
          // simply calculate MAC from command according to specification over
          // CLA|INS|P1|P2|Lc|DataField
          result = calculateMAC(command, command.getDataField());

          // In case the card doesn't support command chaining, but sent the GP
          // data in multiple command APDUs, all MAC issues are resolved.
          // Due to this fact the chaining buffer and the chaining flags may
          // also be reseted.
          resetCommandChaining();
        }

      } catch (CloneNotSupportedException e) {
        // can only be the clone of APDUCommand/Bytes
        throw new IllegalStateException(e);
      }
    }

    return result;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public synchronized SCP03MACTransformer clone() {
    SCP03MACTransformer clone = (SCP03MACTransformer) super.clone();
    clone.chainingBuffer = new Bytes(chainingBuffer);
    clone.chainingINS = chainingINS;

    return clone;
  }

  /**
   * Reset command chaining.
   */
  protected void resetCommandChaining() {
    // chainingINS 0 means that no chain is active.
    chainingBuffer.clear();
    chainingINS = 0;
  }

  /**
   * Calculate the MAC for a given command and set the successfully signed
   * command according to the new MAC chaining value.
   * 
   * @param command
   *          command to calculate and set the MAC
   * @param cmdData
   *          data buffer of command
   * @return signed command with MAC
   * @throws CloneNotSupportedException
   *           if {@code command} is not cloneable
   */
  private APDUCommand calculateMAC(APDUCommand command, byte[] cmdData)
      throws CloneNotSupportedException {
    boolean useExtendMACinput = false;
    // Lc includes the 8 MAC bytes, so extended length starts above 247 data bytes; for example,
    // 250 bytes give Lc 258.
    if (cmdData.length + 8 > 255) {
      useExtendMACinput = true;
    }

    int cmdDataLen = cmdData.length;
    // Layout is chaining value (16) | CLA INS P1 P2 | Lc (1 or 3 bytes) | data; for example, 10
    // data bytes give 16 + 5 + 10 = 31 bytes.
    byte[] c_mac = Arrays.copyOf(macChainingValue, 16
        + (useExtendMACinput ? 7 : 5) + cmdDataLen);

    c_mac[16] = command
        .getCLAWithLcAndSM(0, true);

    c_mac[17] = command.getINS();

    c_mac[18] = command.getP1();

    c_mac[19] = command.getP2();

    if (!useExtendMACinput) {
      // Lc counts the 8 MAC bytes that get appended to the data field.
      c_mac[20] = (byte) (cmdDataLen + 8);
    } else {
      // set extended field
      c_mac[20] = 0;
      c_mac[21] = (byte) ((cmdDataLen + 8) >> 8 & 0xff);
      c_mac[22] = (byte) (cmdDataLen + 8 & 0xff);
    }

    System.arraycopy(cmdData, 0, c_mac,
        useExtendMACinput ? 23 : 21, cmdDataLen);

    byte[] mac = cmac(c_mac);

    // The full 16-byte CMAC becomes the new chaining value, which the response verifier shares,
    // while only the first 8 bytes are sent.
    System.arraycopy(mac, 0, macChainingValue, 0, macChainingValue.length);

    // finally add CMAC to the data field of the APDU
    return command.clone().setCLA(command.getCLAWithSM(true))
        .appendData(Arrays.copyOf(macChainingValue, 8));
  }
}

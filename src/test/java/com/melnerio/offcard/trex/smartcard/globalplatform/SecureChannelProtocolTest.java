/*
 * Checks that the command set opens SCP01 and SCP03 channels at the signed level against cards
 * that implement these protocols themselves. SecureChannelCard handles INITIALIZE UPDATE and the
 * checking and unwrapping of C-MACs. Each subclass supplies its own session key derivation, MAC
 * chaining and cryptograms. signedChannel runs SecureChannelTestCase against one such card and
 * then counts the MACs that the card verified.
 */
package com.melnerio.offcard.trex.smartcard.globalplatform;

import static org.junit.Assert.assertTrue;

import com.melnerio.offcard.trex.core.TestState;
import com.melnerio.offcard.trex.smartcard.TRexRuns;

import java.io.File;
import java.util.Arrays;

import javax.crypto.Cipher;

import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.macs.CMac;
import org.bouncycastle.crypto.params.KeyParameter;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import vopcard.GpCard;
import vopcard.VopSocketCard;

public class SecureChannelProtocolTest {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  /**
   * Hex form of STATIC_KEY, passed into the command set configuration so that host and card share
   * the same static keys.
   */
  static final String KEY = "404142434445464748494A4B4C4D4E4F";
  static final byte[] STATIC_KEY = { 0x40, 0x41, 0x42, 0x43, 0x44, 0x45, 0x46, 0x47, 0x48, 0x49, 0x4A, 0x4B, 0x4C, 0x4D, 0x4E, 0x4F };
  /**
   * The card challenge is fixed, so only the host challenge varies between sessions.
   */
  static final byte[] CARD_CHALLENGE = { 1, 2, 3, 4, 5, 6, 7, 8 };

  /**
   * An issuer security domain with its own secure channel protocol (static keys 40..4F): it answers
   * INITIALIZE UPDATE, checks the C-MAC of EXTERNAL AUTHENTICATE and of the commands after it, and
   * hands these on without it.
   */
  abstract static class SecureChannelCard extends GpCard {
    /**
     * Set by INITIALIZE UPDATE; until then no command is checked for a MAC.
     */
    byte[] hostChallenge;
    /**
     * Counts the C-MACs that matched, EXTERNAL AUTHENTICATE included.
     */
    int macsChecked;

    /** Starts a session; returns the INITIALIZE UPDATE response data. */
    abstract byte[] initializeUpdate();

    /** Returns the C-MAC of the command header and data and chains it. */
    abstract byte[] mac(byte[] command);

    abstract byte[] hostCryptogram();

    @Override
    public byte[] process(byte[] apdu) {
      if (apdu[0] == (byte) 0x80 && apdu[1] == 0x50) {
        // The data start at offset 5, after header and Lc, and their 8 bytes are the host
        // challenge.
        hostChallenge = Arrays.copyOfRange(apdu, 5, 13);
        byte[] data = initializeUpdate();
        // The response is the data followed by status 90 00; copyOf leaves the final byte at zero.
        byte[] response = Arrays.copyOf(data, data.length + 2);
        response[data.length] = (byte) 0x90;
        return response;
      }
      // A command without bit 0x04 in CLA, or one that arrives before any INITIALIZE UPDATE, goes
      // to the card unchanged.
      if ((apdu[0] & 0x04) == 0 || hostChallenge == null) {
        return super.process(apdu);
      }
      int lc = apdu[4] & 0xFF;
      // The last 8 of the Lc data bytes are the C-MAC, computed over the header and the data
      // before it. For example, EXTERNAL AUTHENTICATE with Lc 16 is MACed over its first 13 bytes
      // and compared with bytes 13 to 20; a mismatch returns 6982.
      if (!Arrays.equals(mac(Arrays.copyOf(apdu, 5 + lc - 8)), Arrays.copyOfRange(apdu, 5 + lc - 8, 5 + lc))) {
        return new byte[] { 0x69, (byte) 0x82 };
      }
      macsChecked++;
      byte[] data = Arrays.copyOfRange(apdu, 5, 5 + lc - 8);
      if (apdu[1] == (byte) 0x82) {
        // For EXTERNAL AUTHENTICATE, 9000 when the data equal the expected host cryptogram,
        // otherwise 6300.
        return Arrays.equals(data, hostCryptogram()) ? new byte[] { (byte) 0x90, 0 } : new byte[] { 0x63, 0 };
      }
      // Rebuilds the command as if sent without secure messaging: bit 0x04 of CLA is cleared, Lc
      // loses the 8 MAC bytes and any Le is dropped. A command left without data is cut to its
      // 4-byte header.
      byte[] plain = Arrays.copyOf(apdu, 5 + data.length);
      plain[0] = (byte) (apdu[0] & ~0x04);
      plain[4] = (byte) data.length;
      System.arraycopy(data, 0, plain, 5, data.length);
      return super.process(data.length == 0 ? Arrays.copyOf(plain, 4) : plain);
    }
  }

  /** SCP01 (i=05): DES3 session keys, full triple DES MACs, the C-MAC chained as ICV. */
  static final class Scp01Card extends SecureChannelCard {
    byte[] sessionEnc;
    byte[] sessionMac;
    byte[] icv;

    @Override
    byte[] initializeUpdate() {
      // SCP01 derivation data: card challenge bytes 4 to 7, host challenge 0 to 3, card challenge
      // 0 to 3, then host challenge 4 to 7.
      byte[] derivation = new byte[16];
      System.arraycopy(CARD_CHALLENGE, 4, derivation, 0, 4);
      System.arraycopy(hostChallenge, 0, derivation, 4, 4);
      System.arraycopy(CARD_CHALLENGE, 0, derivation, 8, 4);
      System.arraycopy(hostChallenge, 4, derivation, 12, 4);
      sessionEnc = cipher("DESede/ECB/NoPadding", Cipher.ENCRYPT_MODE, STATIC_KEY, null, derivation);
      sessionMac = cipher("DESede/ECB/NoPadding", Cipher.ENCRYPT_MODE, STATIC_KEY, null, derivation);
      icv = new byte[8];
      // 28 bytes in all: 10 bytes of key diversification data left zero, key version 01 at byte
      // 10, protocol 01 at byte 11, the card challenge from byte 12 and the card cryptogram from
      // byte 20.
      byte[] response = new byte[28];
      response[10] = 0x01;
      response[11] = 0x01;
      System.arraycopy(CARD_CHALLENGE, 0, response, 12, 8);
      // Card cryptogram: the MAC with the session ENC key and a zero ICV over the host challenge
      // followed by the card challenge.
      System.arraycopy(fullMac(sessionEnc, new byte[8], concat(hostChallenge, CARD_CHALLENGE)), 0, response, 20, 8);
      return response;
    }

    @Override
    byte[] mac(byte[] command) {
      // Each MAC becomes the ICV of the next, so commands must be checked in the order they were
      // sent.
      return icv = fullMac(sessionMac, icv, command);
    }

    @Override
    byte[] hostCryptogram() {
      // The host cryptogram reverses the order: card challenge, then host challenge.
      return fullMac(sessionEnc, new byte[8], concat(CARD_CHALLENGE, hostChallenge));
    }
  }

  /** SCP03 (i=00, AES-128): keys and cryptograms derived with AES-CMAC, the C-MAC chained. */
  static final class Scp03Card extends SecureChannelCard {
    byte[] context;
    byte[] sessionMac;
    byte[] chaining;

    @Override
    byte[] initializeUpdate() {
      // The 16-byte context is the host challenge followed by the card challenge. derive reads it,
      // so it is set before any derivation.
      context = concat(hostChallenge, CARD_CHALLENGE);
      sessionMac = derive(STATIC_KEY, 0x06, 128);
      chaining = new byte[16];
      // 29 bytes in all: key version 30 at byte 10, protocol 03 at byte 11, parameter i 00 at byte
      // 12, the card challenge from byte 13 and the card cryptogram from byte 21.
      byte[] response = new byte[29];
      response[10] = 0x30;
      response[11] = 0x03;
      System.arraycopy(CARD_CHALLENGE, 0, response, 13, 8);
      // The card cryptogram uses derivation constant 00 and the S-MAC key, 64 bits long.
      System.arraycopy(derive(sessionMac, 0x00, 64), 0, response, 21, 8);
      return response;
    }

    @Override
    byte[] mac(byte[] command) {
      // CMAC over the previous 16-byte chaining value followed by the command. The full value is
      // kept for the next command; only its first 8 bytes are compared.
      chaining = cmac(sessionMac, concat(chaining, command));
      return Arrays.copyOf(chaining, 8);
    }

    @Override
    byte[] hostCryptogram() {
      // The host cryptogram uses constant 01 instead of 00.
      return derive(sessionMac, 0x01, 64);
    }

    /** Derivation of SCP03: CMAC over 11 zero bytes, constant, 00, length in bits, counter 01, context. */
    byte[] derive(byte[] key, int constant, int bits) {
      // With a 16-byte context the block is 32 bytes. For 64 bits, bytes 13 and 14 are 00 40 and
      // the result is cut to 8 bytes; for 128 bits they are 00 80 and all 16 bytes are kept.
      byte[] data = new byte[16 + context.length];
      data[11] = (byte) constant;
      data[13] = (byte) (bits >> 8);
      data[14] = (byte) bits;
      data[15] = 1;
      System.arraycopy(context, 0, data, 16, context.length);
      return Arrays.copyOf(cmac(key, data), bits / 8);
    }

    static byte[] cmac(byte[] key, byte[] data) {
      // AES CMAC from Bouncy Castle; doFinal writes one 16-byte block.
      CMac mac = new CMac(new AESEngine());
      mac.init(new KeyParameter(key));
      mac.update(data, 0, data.length);
      byte[] result = new byte[16];
      mac.doFinal(result, 0);
      return result;
    }
  }

  private void signedChannel(SecureChannelCard secureChannelCard) throws Exception {
    VopSocketCard card = new VopSocketCard(secureChannelCard);
    card.start(0);
    try {
      File dir = folder.newFolder();
      TestState state = TRexRuns.run(dir, GlobalPlatformCommandSetTest.cardConfig(card, KEY)
          + "[TestCases]\n" + SecureChannelTestCase.class.getName() + "\n");
      TRexRuns.assertPassed(dir, state);
      // Three MACs: EXTERNAL AUTHENTICATE and the two GET DATA commands of SecureChannelTestCase.
      assertTrue(secureChannelCard.macsChecked == 3);
    } finally {
      card.stop();
    }
  }

  @Test
  public void scp01SignedChannel() throws Exception {
    signedChannel(new Scp01Card());
  }

  @Test
  public void scp03SignedChannel() throws Exception {
    signedChannel(new Scp03Card());
  }
}

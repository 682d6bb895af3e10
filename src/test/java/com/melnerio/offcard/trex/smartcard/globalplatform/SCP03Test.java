package com.melnerio.offcard.trex.smartcard.globalplatform;

import static org.junit.Assert.assertTrue;

import com.melnerio.offcard.trex.core.TestState;
import com.melnerio.offcard.trex.smartcard.TRexRuns;

import java.io.File;
import java.util.Arrays;

import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.macs.CMac;
import org.bouncycastle.crypto.params.KeyParameter;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import vopcard.GpCard;
import vopcard.VopSocketCard;

public class SCP03Test {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  static final String KEY = "404142434445464748494A4B4C4D4E4F";

  /**
   * An issuer security domain speaking SCP03 (i=00, AES-128 keys 40..4F): INITIALIZE UPDATE and
   * EXTERNAL AUTHENTICATE, then commands with a C-MAC, which it checks and hands on without it.
   */
  static final class Scp03Card extends GpCard {
    static final byte[] STATIC_KEY = { 0x40, 0x41, 0x42, 0x43, 0x44, 0x45, 0x46, 0x47, 0x48, 0x49, 0x4A, 0x4B, 0x4C, 0x4D, 0x4E, 0x4F };
    byte[] context;
    byte[] sessionMac;
    byte[] chaining = new byte[16];
    int macsChecked;

    @Override
    public byte[] process(byte[] apdu) {
      int ins = apdu[1] & 0xFF;
      if (apdu[0] == (byte) 0x80 && ins == 0x50) {
        byte[] cardChallenge = { 1, 2, 3, 4, 5, 6, 7, 8 };
        context = Arrays.copyOfRange(apdu, 5, 5 + 16);
        System.arraycopy(cardChallenge, 0, context, 8, 8);
        sessionMac = derive(STATIC_KEY, 0x06, 128);
        chaining = new byte[16];
        byte[] response = new byte[29 + 2];
        response[10] = 0x30;
        response[11] = 0x03;
        System.arraycopy(cardChallenge, 0, response, 13, 8);
        System.arraycopy(derive(sessionMac, 0x00, 64), 0, response, 21, 8);
        response[29] = (byte) 0x90;
        return response;
      }
      if ((apdu[0] & 0x04) == 0 || sessionMac == null) {
        return super.process(apdu);
      }
      int lc = apdu[4] & 0xFF;
      byte[] input = new byte[16 + 5 + lc - 8];
      System.arraycopy(chaining, 0, input, 0, 16);
      System.arraycopy(apdu, 0, input, 16, 5 + lc - 8);
      chaining = cmac(sessionMac, input);
      if (!Arrays.equals(Arrays.copyOf(chaining, 8), Arrays.copyOfRange(apdu, 5 + lc - 8, 5 + lc))) {
        return new byte[] { 0x69, (byte) 0x82 };
      }
      macsChecked++;
      byte[] data = Arrays.copyOfRange(apdu, 5, 5 + lc - 8);
      if (ins == 0x82) {
        return Arrays.equals(data, derive(sessionMac, 0x01, 64)) ? new byte[] { (byte) 0x90, 0 } : new byte[] { 0x63, 0 };
      }
      byte[] plain = Arrays.copyOf(apdu, 5 + data.length);
      plain[0] = (byte) (apdu[0] & ~0x04);
      plain[4] = (byte) data.length;
      System.arraycopy(data, 0, plain, 5, data.length);
      return super.process(plain.length == 5 && plain[4] == 0 ? Arrays.copyOf(plain, 4) : plain);
    }

    /** Derivation of SCP03: CMAC over 11 zero bytes, constant, 00, length in bits, counter 01, context. */
    byte[] derive(byte[] key, int constant, int bits) {
      byte[] data = new byte[16 + context.length];
      data[11] = (byte) constant;
      data[13] = (byte) (bits >> 8);
      data[14] = (byte) bits;
      data[15] = 1;
      System.arraycopy(context, 0, data, 16, context.length);
      return Arrays.copyOf(cmac(key, data), bits / 8);
    }

    static byte[] cmac(byte[] key, byte[] data) {
      CMac mac = new CMac(new AESEngine());
      mac.init(new KeyParameter(key));
      mac.update(data, 0, data.length);
      byte[] result = new byte[16];
      mac.doFinal(result, 0);
      return result;
    }
  }

  @Test
  public void signedChannelWithAesKeys() throws Exception {
    Scp03Card scp03Card = new Scp03Card();
    VopSocketCard card = new VopSocketCard(scp03Card);
    card.start(0);
    try {
      File dir = folder.newFolder();
      TestState state = TRexRuns.run(dir, GlobalPlatformCommandSetTest.cardConfig(card, KEY)
          + "[TestCases]\n" + SecureChannelTestCase.class.getName() + "\n");
      assertTrue(state + "\n" + TRexRuns.log(dir), state.hasPassed());
      assertTrue(scp03Card.macsChecked == 3);
    } finally {
      card.stop();
    }
  }
}

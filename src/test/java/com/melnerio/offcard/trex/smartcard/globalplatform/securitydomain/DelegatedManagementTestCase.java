/*
 * Runs delegated management over SCP02, with DES token, receipt and DAP generators keyed by fixed
 * keys that SecurityDomainTest's card also reads. The load, the install, the applet delete and the
 * package delete each yield a receipt. The load file cipher is then checked offline by decrypting
 * its output with the JCE.
 */
package com.melnerio.offcard.trex.smartcard.globalplatform.securitydomain;

import com.melnerio.offcard.trex.core.Result;
import com.melnerio.offcard.trex.smartcard.globalplatform.GlobalPlatformCommandSet;
import com.melnerio.offcard.trex.smartcard.globalplatform.IssuerSecurityDomainTestCase;
import com.melnerio.offcard.trex.smartcard.iso7816.AID;
import com.melnerio.offcard.trex.smartcard.iso7816.APDUSession;
import com.melnerio.offcard.trex.smartcard.javacard.JCApplet;
import com.melnerio.offcard.trex.smartcard.javacard.JCApplicationManager;
import com.melnerio.offcard.trex.smartcard.javacard.JCPackage;

import java.io.IOException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * On the card of terminal "Card", over SCP02: loads the CAP file named by the key CapFile of
 * [TestCase/DelegatedManagementTestCase] with a DES DAP, installs and deletes with DES tokens and
 * checks the DES receipts of the card; ciphers a load file with the DES load file cipher.
 */
public class DelegatedManagementTestCase extends IssuerSecurityDomainTestCase {

  /**
   * Each key is 16 consecutive byte values starting at its first byte; for example, key(0x10) is
   * 10 11 ... 1F.
   */
  static final byte[] TOKEN_KEY = key(0x10);
  static final byte[] RECEIPT_KEY = key(0x20);
  static final byte[] DAP_KEY = key(0x30);
  static final byte[] CIPHER_KEY = key(0x50);

  static byte[] key(int first) {
    byte[] key = new byte[16];
    for (int i = 0; i < key.length; i++) {
      key[i] = (byte) (first + i);
    }
    return key;
  }

  /**
   * Turns a 16-byte key K1K2 into K1K2K1, the 24 bytes that DESede in the JCE expects.
   */
  static byte[] threeKey(byte[] key) {
    byte[] threeKey = Arrays.copyOf(key, 24);
    System.arraycopy(key, 0, threeKey, 16, 8);
    return threeKey;
  }

  @Override
  public Result focus() {
    GlobalPlatformCommandSet gp = getContext().createCommandSet(GlobalPlatformCommandSet.class);
    APDUSession card = connect(gp);
    AID isd = gp.getIssuerSecurityDomainAID();
    try {
      APDUSession secure = gp.openSecureChannel(card);
      // The DAP generator is bound to the ISD AID, which the card finds again in the E2 block of
      // the load data.
      JCApplicationManager manager = gp.createApplicationManager(new DESTokenGenerator(TOKEN_KEY), new DESReceiptVerifier(RECEIPT_KEY),
          SHA1LoadFileHashGenerator.SHA1_HASH_GENERATOR, new DESDAPGenerator(isd, DAP_KEY), null, isd);
      JCPackage jcPackage = manager.loadCAPFile(secure, capFile);
      JCApplet applet = jcPackage.install(secure, jcPackage.getAppletClasses()[0]);
      // The applet is deleted before its package; each DELETE carries its own token and gets its
      // own receipt.
      applet.delete(secure);
      jcPackage.delete(secure);

      // the load file cipher encrypts the ISO 9797 method 2 padded load file, zero ICV
      byte[] loadFile = jcPackage.toByteArray();
      byte[] ciphered = new DESLoadFileCipher(CIPHER_KEY).cipherLoadFile(loadFile);
      Cipher cipher = Cipher.getInstance("DESede/CBC/NoPadding");
      // Zero IV and no padding in the JCE, so any padding seen after decryption comes from
      // DESLoadFileCipher.
      cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(threeKey(CIPHER_KEY), "DESede"), new IvParameterSpec(new byte[8]));
      byte[] plain = cipher.doFinal(ciphered);
      // The first padding byte after the load file bytes must be 80.
      assert Arrays.equals(Arrays.copyOf(plain, loadFile.length), loadFile) && plain[loadFile.length] == (byte) 0x80;
    } catch (IOException e) {
      throw new IllegalStateException(e);
    } catch (java.security.GeneralSecurityException e) {
      throw new IllegalStateException(e);
    }
    card.disconnect();
    return Result.OK;
  }
}

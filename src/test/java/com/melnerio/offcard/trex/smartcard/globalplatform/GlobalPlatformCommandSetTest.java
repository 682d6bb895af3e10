/*
 * Runs GlobalPlatform test cases against a simulated card over a socket. cardConfig adds the ISD
 * AID and one key value for ENC, MAC and DEK to the socket terminal configuration. Each test
 * checks both the run result and the card state afterwards.
 */
package com.melnerio.offcard.trex.smartcard.globalplatform;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.melnerio.offcard.trex.core.TestState;
import com.melnerio.offcard.trex.smartcard.TRexRuns;
import com.melnerio.offcard.trex.smartcard.javacard.CapFiles;
import com.melnerio.offcard.trex.smartcard.vopsocket.VOPSocketTerminalTest;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import vopcard.VopSocketCard;

public class GlobalPlatformCommandSetTest {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  public static String cardConfig(VopSocketCard card) {
    // Keys 40 to 4F, with which the card content and secure channel runs pass; other values such
    // as 50 to 5F make the card cryptogram check fail.
    return cardConfig(card, "404142434445464748494A4B4C4D4E4F");
  }

  public static String cardConfig(VopSocketCard card, String keys) {
    // The same key string goes to all three key entries, so a test can only vary them together.
    return VOPSocketTerminalTest.terminalConfig(card)
        + "[CommandSet/GlobalPlatformCommandSet]\nIssuerSecurityDomainAID=A000000003000000\n"
        + "SecureChannelEncryptionKey=" + keys + "\n"
        + "SecureChannelMACKey=" + keys + "\n"
        + "DataEncryptionKey=" + keys + "\n";
  }

  @Test
  public void loadInstallDeleteOverSecureChannel() throws Exception {
    VopSocketCard card = new VopSocketCard();
    card.start(0);
    try {
      File dir = folder.newFolder();
      TestState state = TRexRuns.run(dir, cardConfig(card)
          + "[TestCase/CardContentTestCase]\nCapFile=" + CapFiles.write(folder.newFolder(), 0xDECAFFED) + "\n"
          + "[TestCases]\n" + CardContentTestCase.class.getName() + "\n");
      TRexRuns.assertPassed(dir, state);
      // PUT KEY in CardContentTestCase left a key set under 0x30 on the card.
      assertTrue(card.getCard().getKeySets().containsKey(0x30));
    } finally {
      card.stop();
    }
  }

  @Test
  public void otherKeysGiveWrongCardCryptogram() throws Exception {
    VopSocketCard card = new VopSocketCard();
    card.start(0);
    try {
      File dir = folder.newFolder();
      TestState state = TRexRuns.run(dir, cardConfig(card, "505152535455565758595A5B5C5D5E5F")
          + "[TestCase/CardContentTestCase]\nCapFile=" + CapFiles.write(folder.newFolder(), 0xDECAFFED) + "\n"
          + "[TestCases]\n" + CardContentTestCase.class.getName() + "\n");
      // With keys 50 to 5F the card cryptogram cannot be verified, so the run fails and the log
      // records the reason.
      assertFalse(state.hasPassed());
      assertTrue(TRexRuns.log(dir).contains("failed to verify card cryptogram"));
      // The registry still holds a single entry, because the run stopped before any CAP file was
      // loaded.
      assertTrue(card.getCard().getRegistry().size() == 1);
    } finally {
      card.stop();
    }
  }

  @Test
  public void incrementalHostChallengeLeavesDefaultAlone() throws Exception {
    VopSocketCard card = new VopSocketCard();
    card.start(0);
    try {
      File dir = folder.newFolder();
      TestState state = TRexRuns.run(dir, cardConfig(card)
          + "[TestCases]\n" + SecureChannelTestCase.class.getName() + "\n");
      TRexRuns.assertPassed(dir, state);
      // The run must leave the shared DEFAULT_HOST_CHALLENGE array as eight zero bytes, so no
      // session writes its challenges into it.
      assertArrayEquals(new byte[8], GlobalPlatformCommandSet.DEFAULT_HOST_CHALLENGE);
    } finally {
      card.stop();
    }
  }
}

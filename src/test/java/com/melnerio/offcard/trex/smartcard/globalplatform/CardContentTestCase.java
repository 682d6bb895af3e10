/*
 * Walks the card content lifecycle on the issuer security domain within one secure session: load,
 * install, status, delete, status again, then PUT KEY. Every command after openSecureChannel goes
 * through the secure session, not the plain one.
 */
package com.melnerio.offcard.trex.smartcard.globalplatform;

import com.melnerio.offcard.trex.core.Result;
import com.melnerio.offcard.trex.smartcard.globalplatform.key.GPDESKey;
import com.melnerio.offcard.trex.smartcard.iso7816.APDUSession;
import com.melnerio.offcard.trex.smartcard.javacard.JCApplet;
import com.melnerio.offcard.trex.smartcard.javacard.JCApplicationManager;
import com.melnerio.offcard.trex.smartcard.javacard.JCPackage;

import java.io.IOException;

/**
 * On the card of terminal "Card": opens an SCP02 secure channel to the issuer security domain,
 * loads and installs the CAP file named by the key CapFile of [TestCase/CardContentTestCase],
 * gets the status of the registry, deletes the package with its applet and puts key set 0x30.
 */
public class CardContentTestCase extends IssuerSecurityDomainTestCase {

  @Override
  public Result focus() {
    GlobalPlatformCommandSet gp = getContext().createCommandSet(GlobalPlatformCommandSet.class);
    APDUSession card = connect(gp);
    try {
      APDUSession secure = gp.openSecureChannel(card);
      JCApplicationManager manager = gp.createApplicationManager();
      JCPackage jcPackage = manager.loadCAPFile(secure, capFile);
      JCApplet applet = jcPackage.install(secure, jcPackage.getAppletClasses()[0]);
      // The status must succeed before deletion, which shows that the installed applet is in the
      // registry.
      gp.getStatusOfApplication(secure, applet).checkOK();
      jcPackage.delete(secure);
      // After the package is deleted together with its applet, 6A88 shows that the applet is no
      // longer found.
      gp.getStatusOfApplication(secure, applet).checkSW(0x6A88);
      GPDESKey key = new GPDESKey(new byte[] { 0x30, 0x31, 0x32, 0x33, 0x34, 0x35, 0x36, 0x37, 0x38, 0x39, 0x3A, 0x3B, 0x3C, 0x3D, 0x3E, 0x3F });
      // Each of the three key data fields carries the key 30 to 3F, and the answer must hold at
      // least one data byte. GlobalPlatformCommandSetTest checks afterwards that key set 0x30
      // exists.
      gp.putKey(secure, 0x00, 0x30, 0x01, new KeyDataField(key, true), new KeyDataField(key, true), new KeyDataField(key, true))
          .checkOK().checkDataFieldMinLength(1);
    } catch (IOException e) {
      // focus declares no checked exception, so I/O failures are rethrown unchecked.
      throw new IllegalStateException(e);
    }
    card.disconnect();
    return Result.OK;
  }
}

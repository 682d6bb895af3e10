/*
 * Opens a channel at SecurityLevel.SIGNED to the selected ISD and sends GET DATA 9F7F twice
 * through it. SecureChannelProtocolTest relies on exactly these commands following EXTERNAL
 * AUTHENTICATE when it expects three checked MACs.
 */
package com.melnerio.offcard.trex.smartcard.globalplatform;

import com.melnerio.offcard.trex.core.Result;
import com.melnerio.offcard.trex.smartcard.iso7816.APDUSession;

import java.io.IOException;

/**
 * On the card of terminal "Card": opens a signed secure channel (the protocol the card names in its
 * INITIALIZE UPDATE response) and reads the CPLC through it.
 */
public class SecureChannelTestCase extends IssuerSecurityDomainTestCase {

  @Override
  public Result focus() {
    GlobalPlatformCommandSet gp = getContext().createCommandSet(GlobalPlatformCommandSet.class);
    APDUSession card = connect(gp);
    try {
      SecureChannelAPDUSession secure = gp.openSecureChannel(card, SecurityLevel.SIGNED);
      assert secure.getSecurityLevel() == SecurityLevel.SIGNED;
      gp.getData(secure, 0x9F, 0x7F, 0x00).checkOK().checkDataFieldMinLength(3);
      // The second GET DATA needs the MAC chain to carry on correctly past the first command.
      gp.getData(secure, 0x9F, 0x7F, 0x00).checkOK();
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
    card.disconnect();
    return Result.OK;
  }
}

/*
 * Shares configuration and connection setup among the test cases on the issuer security domain.
 * configure keeps the CapFile value for focus to use. connect has to come before any
 * GlobalPlatform command, because those commands assume that the ISD is selected.
 */
package com.melnerio.offcard.trex.smartcard.globalplatform;

import com.melnerio.offcard.trex.core.ConfigSection;
import com.melnerio.offcard.trex.core.Configurable;
import com.melnerio.offcard.trex.core.Configuration;
import com.melnerio.offcard.trex.core.TestCase;
import com.melnerio.offcard.trex.smartcard.iso7816.APDUSession;
import com.melnerio.offcard.trex.smartcard.iso7816.APDUTerminal;

/**
 * Base of the test cases on the issuer security domain of the card of terminal "Card"; the key
 * CapFile of [TestCase/&lt;simple class name&gt;] names the CAP file they load, if any.
 */
public abstract class IssuerSecurityDomainTestCase extends TestCase implements Configurable {

  protected String capFile;

  @Override
  public void configure(ConfigSection section, Configuration configuration) {
    capFile = section.getValue("CapFile");
  }

  /**
   * Connects to the card and selects its issuer security domain.
   */
  protected APDUSession connect(GlobalPlatformCommandSet gp) {
    // Each call opens a new session, which the caller disconnects.
    APDUSession card = APDUTerminal.getInstanceByAlias("Card").createSession(getContext());
    card.connect();
    gp.selectIssuerSecurityDomain(card).checkOK();
    return card;
  }
}

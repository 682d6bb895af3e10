package com.melnerio.offcard.gp.card.components;

import com.melnerio.offcard.gp.util.GpVersion;
import com.melnerio.offcard.terminal.IChannel;
import com.melnerio.offcard.util.Aid;
import com.melnerio.offcard.util.IProperties;

/**
 * Implementation for the Issuer Security Domain, version 2.1.1.
 */
public class Gp211IssuerSecurityDomain extends GpIssuerSecurityDomain {

  public Gp211IssuerSecurityDomain(IChannel channel, Aid aid) {
    super(channel, aid);
    // Do not send the key version in P2 of the INITIALIZE UPDATE APDU
    IProperties cloneProps = (IProperties)getGpVersion().getProperties().clone();
    cloneProps.setBooleanProperty("Cmd.InitializeUpdate.P2Kid", false);
    GpVersion version = new GpVersion(cloneProps);
    // The superclass version is replaced.
    getApduBuilder().setVersion(version);
  }

}

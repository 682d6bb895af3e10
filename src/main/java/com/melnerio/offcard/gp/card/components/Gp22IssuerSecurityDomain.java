package com.melnerio.offcard.gp.card.components;

import com.melnerio.offcard.gp.util.GpVersion;
import com.melnerio.offcard.terminal.IChannel;
import com.melnerio.offcard.util.Aid;
import com.melnerio.offcard.util.IProperties;

/**
 * Implementation for the Issuer Security Domain, version 2.2.
 */
public class Gp22IssuerSecurityDomain extends GpIssuerSecurityDomain {
  // TODO: Consider pre-filling with default keys in order 
  // to support INSTALL [personalize] without any previous PUT KEY.

  public Gp22IssuerSecurityDomain(IChannel channel, Aid aid) {
    // The version this superclass sets is replaced below by one built on a clone of the V22
    // properties object.
    super(channel, aid);
    // Do not send the key version in P2 of the INITIALIZE UPDATE APDU
    IProperties cloneProps = (IProperties)GpVersion.V22.getProperties().clone();
    cloneProps.setBooleanProperty("Cmd.InitializeUpdate.P2Kid", false);
    GpVersion version = new GpVersion(cloneProps);
    // Only the P2 key version flag differs from V22.
    getApduBuilder().setVersion(version);
  }

}

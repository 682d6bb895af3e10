package com.melnerio.offcard.gp.card.components;

import com.melnerio.offcard.gp.util.GpVersion;
import com.melnerio.offcard.terminal.IChannel;
import com.melnerio.offcard.util.Aid;
import com.melnerio.offcard.util.IProperties;

/**
 * Implementation for the Issuer Security Domain, version 2.0.1.
 */
public class Gp201IssuerSecurityDomain extends GpIssuerSecurityDomain {

  public Gp201IssuerSecurityDomain(IChannel channel, Aid aid) {
    super(channel, aid);
    // Start from the GP 2.0.1 properties and mark the RSA key set
    // format of PUT KEY as not GP conformant
    IProperties cloneProps = (IProperties)GpVersion.V201.getProperties().clone();
    cloneProps.setBooleanProperty("Cmd.PutKey.KeySet.Dm.Rsa.NotGp", true);
    GpVersion version = new GpVersion(cloneProps);
    // This replaces the version set by the superclass constructor.
    _apduBuilder.setVersion(version);
  }

}

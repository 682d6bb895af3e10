package com.melnerio.offcard.gp.card.components;

import com.melnerio.offcard.gp.util.GpVersion;
import com.melnerio.offcard.terminal.IChannel;
import com.melnerio.offcard.util.Aid;
import com.melnerio.offcard.util.IProperties;

/** Implementation of interface Security Domains with emulation
 * of inconsistencies present in release 22.
 * 
 */
public class Gp22SecurityDomain extends GpSecurityDomain {

  public Gp22SecurityDomain(IChannel channel, Aid aid) {
    // The version set by this superclass constructor is replaced below by one built on a clone of
    // the V22 properties.
    super(channel, aid);
    // Do not send the key version in P2 of the INITIALIZE UPDATE APDU
    IProperties cloneProps = (IProperties)GpVersion.V22.getProperties().clone();
    // Command SET STATUS P2 uses inconsistent value for SdPersonalized
    cloneProps.setBooleanProperty("Cmd.SetStatus.P2SdPersonalized", true);
    cloneProps.setBooleanProperty("Cmd.InitializeUpdate.P2Kid", false);
    GpVersion version = new GpVersion(cloneProps);
    // Both overrides apply only to this instance's builder.
    getApduBuilder().setVersion(version);
  }
}

package com.melnerio.offcard.gp.card.components;

import com.melnerio.offcard.gp.util.GpVersion;
import com.melnerio.offcard.terminal.IChannel;
import com.melnerio.offcard.util.Aid;
import com.melnerio.offcard.util.IProperties;

/** Implementation of interface Security Domains with emulation
 * of inconsistencies present in release 211.
 * 
 */
public class Gp211SecurityDomain extends GpSecurityDomain {

  public Gp211SecurityDomain(IChannel channel, Aid aid) {
    super(channel, aid);
    // Do not send the key version in P2 of the INITIALIZE UPDATE APDU
    IProperties cloneProps = (IProperties)GpVersion.V211.getProperties().clone();
    // This also sets the SET STATUS P2 handling, which the comment above does not mention.
    cloneProps.setBooleanProperty("Cmd.SetStatus.P2SdPersonalized", true);
    cloneProps.setBooleanProperty("Cmd.InitializeUpdate.P2Kid", false);
    GpVersion version = new GpVersion(cloneProps);
    // The version set by the superclass is replaced.
    getApduBuilder().setVersion(version);
  }
}

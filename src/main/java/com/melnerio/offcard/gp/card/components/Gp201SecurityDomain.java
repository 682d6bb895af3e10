package com.melnerio.offcard.gp.card.components;

import com.melnerio.offcard.gp.util.GpVersion;
import com.melnerio.offcard.terminal.IChannel;
import com.melnerio.offcard.util.Aid;
import com.melnerio.offcard.util.IProperties;

/** Implementation of interface Security Domains with emulation
 * of inconsistencies present in release 201.
 * 
 */
public class Gp201SecurityDomain extends GpSecurityDomain {

  public Gp201SecurityDomain(IChannel channel, Aid aid) {
    super(channel, aid);
    // Start from the GP 2.0.1 properties and override the SET STATUS P2
    // and PUT KEY RSA key set handling
    IProperties osProps = (IProperties)GpVersion.V201.getProperties().clone();
    osProps.setBooleanProperty("Cmd.SetStatus.P2SdPersonalized", true);
    osProps.setBooleanProperty("Cmd.PutKey.KeySet.Dm.Rsa.NotGp", true);
    GpVersion gpVersion = new GpVersion(osProps);
    // The superclass version is replaced wholesale.
    getApduBuilder().setVersion(gpVersion);
  }
}

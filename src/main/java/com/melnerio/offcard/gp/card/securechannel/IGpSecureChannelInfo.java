/*
 * Exposes a secure channel's key diversification data, security level, implementation option and
 * protocol identifier.
 */
package com.melnerio.offcard.gp.card.securechannel;

import com.melnerio.offcard.util.Bytes;

public interface IGpSecureChannelInfo
{
  public Bytes getKeyDivData();

  public GpSecureChannel.SecurityLevel getSecurityLevel();
  
  public int getImplementationOption();
  
  public int getProtocolIdentifier();
}

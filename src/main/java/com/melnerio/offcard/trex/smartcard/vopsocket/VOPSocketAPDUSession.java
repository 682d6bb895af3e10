/*
 * Binds an APDU session on one logical channel to a VOP socket terminal, passing both unchanged to
 * the virtual base session.
 */
package com.melnerio.offcard.trex.smartcard.vopsocket;

import com.melnerio.offcard.trex.core.logging.LogFormat;
import com.melnerio.offcard.trex.smartcard.virtual.VirtualApduSession;

public class VOPSocketAPDUSession extends VirtualApduSession {
   public VOPSocketAPDUSession(VOPSocketTerminal terminal, @LogFormat(prefix = "logical_channel=")int logicalChannel) {
      super(terminal, logicalChannel);
   }
}

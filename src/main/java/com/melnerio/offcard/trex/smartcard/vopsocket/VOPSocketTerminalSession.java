/*
 * Opens a terminal-level session for a VOP socket terminal, passing the terminal unchanged to the
 * virtual base session.
 */
package com.melnerio.offcard.trex.smartcard.vopsocket;

import com.melnerio.offcard.trex.smartcard.virtual.VirtualTerminalSession;

public class VOPSocketTerminalSession extends VirtualTerminalSession {
   public VOPSocketTerminalSession(VOPSocketTerminal terminal) {
      super(terminal);
   }
}

/*
 * Authenticates an applet without asking the listener, using the cached key set version and the
 * base class's key repository and security level.
 */
package com.melnerio.offcard.gp.open;

import com.melnerio.offcard.gp.card.components.IGpApplet;
import com.melnerio.offcard.terminal.TerminalException;

/**
 * Opens the secure channel with the key set version cached for the applet (0, the card's
 * default, when none is cached), looking the keys up in the key repository.
 */
public class AutomaticAuthenticationStrategy
	extends AuthenticationStrategy
{
	public void authenticate(IGpApplet applet)
		throws TerminalException
	{
		// A negative cached value, e.g. -1, becomes 0.
		int keySetVersion = Math.max(applet.getKeySetCache().getKeySetVersion(), 0);
		applet.ensureSecured(keySetVersion, _keyRepository, _securityLevel);
	}
}

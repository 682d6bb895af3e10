/*
 * Shared state and retry loop for authentication strategies: subclasses read the repository and
 * security level set through the setters, and handleEvent lets the listener pick an action until
 * one authenticates the applet.
 */
package com.melnerio.offcard.gp.open;

import com.melnerio.offcard.gp.card.components.IGpApplet;
import com.melnerio.offcard.gp.card.securechannel.GpSecureChannel;
import com.melnerio.offcard.gp.keysets.GpKeyRepository;
import com.melnerio.offcard.gp.tasks.TaskCanceledException;
import com.melnerio.offcard.terminal.TerminalException;

/**
 * Base of the authentication strategies: holds the key repository the environment hands over,
 * the security level to open secure channels with (CMac unless set) and the listener that is
 * asked what to do when keys have to be chosen interactively.
 */
public abstract class AuthenticationStrategy
	implements IAuthenticationStrategy
{
	protected IAuthenticationListener _listener;
	/**
	 * Null until setKeyRepository is called; the setters check nothing.
	 */
	protected GpKeyRepository _keyRepository;
	protected GpSecureChannel.SecurityLevel _securityLevel = GpSecureChannel.SecurityLevel.CMac;

	public SecurityProtocol getSecurityProtocol()
	{
		return SecurityProtocol.GpScp;
	}

	public void setSecurityLevel(GpSecureChannel.SecurityLevel securityLevel)
	{
		_securityLevel = securityLevel;
	}

	public void setKeyRepository(GpKeyRepository keyRepository)
	{
		_keyRepository = keyRepository;
	}

	public void setAuthenticationListener(IAuthenticationListener listener)
	{
		_listener = listener;
	}

	/**
	 * The applet's AID, by its registered name where there is one.
	 */
	protected String getAppletName(IGpApplet applet)
	{
		// Returns the AID's string form.
		return applet.getAid().toString();
	}

	/**
	 * Asks the listener for an action and runs it against the applet, up to the given number of
	 * attempts. No listener or no action cancels; the last attempt's failure is passed on.
	 */
	protected void handleEvent(IGpApplet applet, IAuthenticationEvent event, int attempts)
		throws TerminalException
	{
		// No upper bound: the loop ends only on success, cancellation or a rethrown failure; with
		// attempts of 1 or less the first TerminalException is rethrown.
		for (int attempt = 1; ; attempt++) {
			// The listener is asked again on every attempt, so it can offer a different action
			// after a failure.
			IAuthenticationAction action = (_listener != null) ? _listener.authenticationEvent(event) : null;
			if (action == null) {
				throw new TaskCanceledException("authentication canceled: " + event.getDescription());
			}
			// Exceptions other than TerminalException leave at once without a retry.
			try {
				action.authenticate(applet);
				return;
			} catch (TerminalException ex) {
				if (attempt >= attempts) {
					throw ex;
				}
			}
		}
	}
}

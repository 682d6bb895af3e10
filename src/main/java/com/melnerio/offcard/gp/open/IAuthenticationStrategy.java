package com.melnerio.offcard.gp.open;

import com.melnerio.offcard.gp.card.components.IGpApplet;
import com.melnerio.offcard.gp.card.securechannel.GpSecureChannel;
import com.melnerio.offcard.gp.keysets.GpKeyRepository;
import com.melnerio.offcard.terminal.TerminalException;
import com.melnerio.offcard.util.Aid;

import java.util.EventListener;

/**
 * The interface to be implemented in order to describe an access specification for
 * GlobalPlatform card resources.
 * 
 */
public interface IAuthenticationStrategy {

	/**
	 * Notified when a component's security domain must be authenticated. The action it returns
	 * decides which credentials are presented to the card.
	 */
	public interface IAuthenticationListener extends EventListener {
		/**
		 * Announce when a component's security domain needs to be
		 * authenticated.
		 * @param event Object describing the event to be dispatched.
		 * @return Action specifying what to do.
		 */
		IAuthenticationAction authenticationEvent(IAuthenticationEvent event);
	}
	
	/**
	 * Passed to the authentication listener. It carries the AID of the component being processed
	 * and a readable description of the action that requires authentication.
	 */
	public interface IAuthenticationEvent {
		/**
		 * Retrieve the AID of the component that was intended to be processed.
		 * @return the component AID.
		 */
		Aid getAid();
		
		/**
		 * Retrieve a human-readable description of the event.
		 * @return description of the action due to which the authentication is required.
		 */
		String getDescription();
	}
		
	/**
	 * The authentication action. Specifies the credentials to be presented to
	 * the card in order to perform its action.
	 * 
	 */
	public interface IAuthenticationAction {
		
		/**
		 * Verify the status of a card resource and the access requirements.
		 * 
		 * @param requester The requesting applet.
		 * @throws TerminalException should the conditions for successful
		 *           authentication not be fulfilled.
		 */
		public void authenticate(IGpApplet requester)
			throws TerminalException;
	}

	/**
	 * Verify the status of a card resource and the access requirements.
	 * 
	 * @param requester The requesting applet.
	 * @throws TerminalException Should the conditions for successful
	 *             authentication not be fulfilled.
	 */
	public void authenticate(IGpApplet requester)
		throws TerminalException;
	
	/**
	 * Return the protocol which shall be used for an authentication.
	 * @return SecurityProtocol to be used.
	 */
	public SecurityProtocol getSecurityProtocol();
	
	/**
	 * Set the security level to be used.
	 * @param securityLevel The level.
	 */
	public void setSecurityLevel(GpSecureChannel.SecurityLevel securityLevel);
	
	/**
	 * Set the keyRepository to be used for the authentication action.
	 * @param keyRepository The repository.
	 */
	public void setKeyRepository(GpKeyRepository keyRepository);	
	
	/**
	 * Attach a listener which is notified in case a security domain
	 * needs to be authenticated.
	 * @param listener Listener to be attached.
	 */
	public void setAuthenticationListener(IAuthenticationListener listener);	
}

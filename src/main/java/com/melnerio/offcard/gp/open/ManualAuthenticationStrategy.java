/*
 * Rejects every automatic authentication attempt by throwing TaskCanceledException, which cancels
 * the running task.
 */
package com.melnerio.offcard.gp.open;

import com.melnerio.offcard.gp.card.components.IGpApplet;
import com.melnerio.offcard.gp.tasks.TaskCanceledException;

public class ManualAuthenticationStrategy
	extends AuthenticationStrategy
{
	@Override
	public void authenticate(IGpApplet applet)
	{
		throw new TaskCanceledException("automatic authentication canceled due to manual authentication settings");
	}
}

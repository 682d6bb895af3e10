/*
 * Holds an applet identifier and a description as an authentication event, both set once by the
 * constructor and only read back afterwards.
 */
package com.melnerio.offcard.gp.open;

import com.melnerio.offcard.util.Aid;

public class InitialAuthenticationEvent
	implements IAuthenticationStrategy.IAuthenticationEvent
{
	private Aid _aid;
	private String _description;

	public InitialAuthenticationEvent(Aid aid, String description)
	{
		_aid = aid;
		_description = description;
	}

	@Override
	public Aid getAid()
	{
		return _aid;
	}

	@Override
	public String getDescription()
	{
		return _description;
	}
}

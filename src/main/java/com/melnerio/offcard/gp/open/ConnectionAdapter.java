package com.melnerio.offcard.gp.open;

import com.melnerio.offcard.terminal.IChannel;

/**
 * The <i>ConnectionAdapter</i> class implements the IConnectionListener
 * interface as an adapter, i.e. all methods are empty implementations.
 * 
 */
public class ConnectionAdapter
	implements IConnectionListener {

	/**
	 * Subclasses override only the callbacks they need; the others do nothing.
	 */
	public void connected(IChannel newChannel) {
	}

	public void established(GpEnvironment cardEnvironment) {
	}

	public void released() {
	}
}

/*
 * Factory that lists card readers through a native SwpJni handle and opens channels and monitors
 * through the shared PcscSlotChannelManager. startup must run before listing or opening: it
 * creates the handle, applies the configuration and sets the started flag, which shutdown clears.
 * Scope and reader groups are set by reconfigure and read on each listing.
 */
package com.melnerio.offcard.terminal.pcsc.lite;

import com.melnerio.offcard.terminal.TerminalException;
import com.melnerio.offcard.terminal.lite.ChannelConfig;
import com.melnerio.offcard.terminal.lite.ICardChannel;
import com.melnerio.offcard.terminal.lite.ICardChannelFactory;
import com.melnerio.offcard.terminal.lite.IChannelConfig;
import com.melnerio.offcard.terminal.lite.IChannelMonitor;
import com.melnerio.offcard.terminal.pcsc.PcscException;
import com.melnerio.offcard.terminal.swp.SwpJni;
import com.melnerio.offcard.util.Legacy;

public class PcscCardChannelFactory implements ICardChannelFactory {

	/**
	 * Created on the first startup and kept across shutdown, so a restart reuses it.
	 */
	private SwpJni _pcsc;

	private volatile boolean _started;

	/**
	 * Reset to zero on every reconfigure before a new value is parsed.
	 */
	private volatile int _scope = 0;

	private static final String[] DEFAULT_GROUP = new String[]{"SCard$AllReaders"};

	private volatile String[] _groups = DEFAULT_GROUP;

	private void assertStarted() {
		if (!_started) {
			throw new IllegalStateException("factory not started");
		}
	}

	@Override
	public ChannelConfig[] getChannelList() throws PcscException {
		assertStarted();
		// A fresh context is taken for each listing and released in finally, even if listReaders
		// throws. A release failure is swallowed so it cannot hide the listing result.
		long context = _pcsc.establishContext(_scope);
		String[] names;
		try {
			names = _pcsc.listReaders(context, _groups);
		} finally {
			try {
				_pcsc.releaseContext(context);
			} catch (PcscException ignore) {
			}
		}
		// Each reader becomes a config named after it, with this class as creator so openChannel
		// accepts it, and with the scope as text.
		ChannelConfig[] ret = new ChannelConfig[names.length];
		for (int i = 0; i < ret.length; ++i) {
			ret[i] = new ChannelConfig(names[i]);
			ret[i].setCreator(this.getClass().getName());
			ret[i].setQuantity(1);
			ret[i].setParameter("Scope", SwpJni.Scope.toString(_scope));
		}
		return ret;
	}

	@Override
	public ICardChannel openChannel(IChannelConfig config) throws TerminalException {
        String creator = config.getCreator();
        // A null or empty creator is accepted; only a config from another creator is rejected, and
        // that check runs before the started check.
        if (creator != null && creator.length() > 0) {
            if (!this.getClass().getName().equals(creator)) {
                throw new IllegalArgumentException("creator mismatch");
            }
        }
        assertStarted();
        return PcscSlotChannelManager.getInstance().openChannel(config);
	}

	@Override
	public IChannelMonitor openMonitor(IChannelConfig config) throws TerminalException {
        String creator = config.getCreator();
        if (creator != null && creator.length() > 0) {
            if (!this.getClass().getName().equals(creator)) {
                throw new IllegalArgumentException("creator mismatch");
            }
        }
        assertStarted();
        return PcscSlotChannelManager.getInstance().openMonitor(config);
	}

	/**
	 * Parses a configuration of the form "scope|group1;group2;...".
	 */
	@Override
	public void reconfigure(String configString) {
		// Defaults are restored first, so a null string or a string with no '|' leaves the groups
		// at the all-readers default.
		_scope = 0;
		_groups = DEFAULT_GROUP;
		if (configString != null) {
			String[] tokens = Legacy.split(configString, "|");
			if (tokens.length > 0) {
				_scope = SwpJni.Scope.from(tokens[0]);
			}
			if (tokens.length > 1) {
				_groups = Legacy.split(tokens[1], ";");
			}
		}
	}

	@Override
	public void shutdown() {
		_started = false;
	}

	@Override
	public void startup(String configString) throws PcscException {
		if (_pcsc == null) {
			_pcsc = new SwpJni();
		}
		reconfigure(configString);
		_started = true;
	}

}

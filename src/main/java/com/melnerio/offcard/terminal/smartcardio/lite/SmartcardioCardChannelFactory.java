/*
 * Lists javax.smartcardio terminals as channel configs and opens channels and monitors through the
 * shared SmartcardioSlotChannelManager. Every call except reconfigure and startup requires startup
 * first. shutdown only clears the flag, so later calls throw IllegalStateException while channels
 * already opened stay as they are.
 */
package com.melnerio.offcard.terminal.smartcardio.lite;

import java.util.List;

import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.TerminalFactory;

import com.melnerio.offcard.terminal.TerminalException;
import com.melnerio.offcard.terminal.lite.ChannelConfig;
import com.melnerio.offcard.terminal.lite.ICardChannel;
import com.melnerio.offcard.terminal.lite.ICardChannelFactory;
import com.melnerio.offcard.terminal.lite.IChannelConfig;
import com.melnerio.offcard.terminal.lite.IChannelMonitor;

/**
 * Channel factory for the terminals of the JDK's javax.smartcardio (its default TerminalFactory,
 * PC/SC); it takes no configuration.
 */
public class SmartcardioCardChannelFactory implements ICardChannelFactory {

	/**
	 * Volatile so that a startup or shutdown on one thread is seen by calls on other threads
	 * without locking.
	 */
	private volatile boolean _started;

	private void assertStarted() {
		if (!_started) {
			throw new IllegalStateException("factory not started");
		}
	}

	private void assertCreator(IChannelConfig config) {
		String creator = config.getCreator();
		// A null or empty creator is accepted, so configs built by hand pass; only a non-empty
		// creator naming another class is rejected.
		if (creator != null && creator.length() > 0) {
			if (!this.getClass().getName().equals(creator)) {
				throw new IllegalArgumentException("creator mismatch");
			}
		}
	}

	@Override
	public ChannelConfig[] getChannelList() throws TerminalException {
		assertStarted();
		List<CardTerminal> terminals;
		try {
			// Each call asks the default TerminalFactory again, so the list reflects the readers
			// present at the time of the call.
			terminals = TerminalFactory.getDefault().terminals().list();
		} catch (CardException e) {
			throw new TerminalException(e);
		}
		// With no readers the result is an empty array; each config records this class name as its
		// creator, so it passes assertCreator when it is opened.
		ChannelConfig[] ret = new ChannelConfig[terminals.size()];
		for (int i = 0; i < ret.length; ++i) {
			ret[i] = new ChannelConfig(terminals.get(i).getName());
			ret[i].setCreator(this.getClass().getName());
			ret[i].setQuantity(1);
		}
		return ret;
	}

	@Override
	public ICardChannel openChannel(IChannelConfig config) throws TerminalException {
		// The creator is checked first, so a mismatched config throws IllegalArgumentException
		// even while the factory is stopped.
		assertCreator(config);
		assertStarted();
		return SmartcardioSlotChannelManager.getInstance().openChannel(config);
	}

	@Override
	public IChannelMonitor openMonitor(IChannelConfig config) throws TerminalException {
		assertCreator(config);
		assertStarted();
		return SmartcardioSlotChannelManager.getInstance().openMonitor(config);
	}

	@Override
	public void reconfigure(String configString) {
	}

	@Override
	public void shutdown() {
		_started = false;
	}

	@Override
	public void startup(String configString) {
		reconfigure(configString);
		_started = true;
	}
}

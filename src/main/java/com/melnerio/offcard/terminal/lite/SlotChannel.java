/*
 * Base class for one card slot. It holds at most one SlotCardChannel plus any number of
 * SlotChannelMonitors, and keeps the slot open while either exists. Subclasses implement the
 * internal* hooks that talk to the reader; most public methods call assertOpen and then delegate
 * to a hook. When a channel or monitor closes, or an error shows that the connection is gone,
 * releaseSlot or cleanupChannel invalidates the affected handles. Once nothing remains, they ask
 * the manager to close the slot. Wherever this class holds more than one lock, it takes them in
 * the order manager lock, _channelLock, _monitorLock.
 */
package com.melnerio.offcard.terminal.lite;

import com.melnerio.offcard.terminal.Channel;
import com.melnerio.offcard.terminal.ChannelClosedException;
import com.melnerio.offcard.terminal.ChannelStateException;
import com.melnerio.offcard.terminal.IController;
import com.melnerio.offcard.terminal.IResetInfo;
import com.melnerio.offcard.terminal.ITransportProtocolId;
import com.melnerio.offcard.terminal.TerminalException;
import com.melnerio.offcard.terminal.util.T0SenderDecorator;
import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.CommandApdu;
import com.melnerio.offcard.util.ReadWriteLock;
import com.melnerio.offcard.util.ResponseApdu;

import java.util.ArrayList;
import java.util.List;

public abstract class SlotChannel extends Channel
  implements IController
{

	protected SlotChannel(IChannelConfig config)
	{
		_channel = null;
		_channelLock = new ReadWriteLock();
		_monitorLock = new ReadWriteLock();
		_monitors = new ArrayList();
		_modifiableConfig = config.modifiableClone();
		_unmodifiableConfig = _modifiableConfig.unmodifiable();
		// Order matters here. The event decorator wraps whatever sender _currentSender held before
		// this line, and the T0 decorator wraps the event decorator. Only then is _currentSender
		// replaced, so a command reaches the T0 decorator before the event decorator.
		_apduEventGeneratorSender = new ApduEventGeneratorSenderDecorator(_unmodifiableConfig, _currentSender);
		_t0Sender = new T0SenderDecorator(_apduEventGeneratorSender);
		_currentSender = _t0Sender;
	}

	/**
	 * Registers on the generator that control() notifies and that sits in the sender chain.
	 */
	public void addChannelListener(IChannelListener listener)
	{
		_apduEventGeneratorSender.getGenerator().addListener(listener);
	}

	public void beginExclusive()
	throws TerminalException
	{
		assertOpen(false);
		internalBeginExclusive();
	}

	/**
	 * Decides, after a failure, whether the card channel is still usable. It returns false if the
	 * channel is still open, and true if the channel is gone but monitors keep the slot open. It
	 * throws ChannelClosedException if the slot has now been closed. Example: with no card channel
	 * and two monitors, it returns true on the fast path while holding only _monitorLock, without
	 * taking the manager lock.
	 */
	protected boolean cleanupChannel()
	throws ChannelClosedException
	{
		if(!_isOpen)
			throw new ChannelClosedException();
		if(_channel == null)
		{
			_monitorLock.lockWrite();
			try
			{
				if(!_monitors.isEmpty())
					return true;
			}
			finally
			{
				_monitorLock.unlock();
			}
		}
		// The manager lock is taken first and _isOpen is then tested again, because another thread
		// may have closed the slot after the unlocked test above.
		getManager().getLock().lockWrite();
		try
		{
			if(!_isOpen)
				throw new ChannelClosedException();
			_channelLock.lockWrite();
			try
			{
				_monitorLock.lockWrite();
				try
				{
					if(_channel == null)
					{
						if(_monitors.isEmpty())
						{
							managerCloseSlot();
							throw new ChannelClosedException();
						} else
						{
							return true;
						}
					}
					try
					{
						if(internalCheckChannelClosed())
						{
							invalidateChannel();
							if(_monitors.isEmpty())
							{
								managerCloseSlot();
								throw new ChannelClosedException();
							} else
							{
								return true;
							}
						} else
						{
							return false;
						}
					}
					catch(ChannelClosedException e)
					{
						// A ChannelClosedException here means the whole slot is gone, so the
						// channel and every monitor are dropped and the slot is closed before
						// rethrowing.
						invalidateChannel();
						invalidateMonitors();
						managerCloseSlot();
						throw e;
					}
				}
				finally
				{
					_monitorLock.unlock();
				}
			}
			finally
			{
				_channelLock.unlock();
			}
		}
		finally
		{
			getManager().getLock().unlock();
		}
	}

	/**
	 * Like releaseSlot, but it also asks internalCheckSlotClosed whether the slot itself has gone;
	 * used on paths that saw a ChannelClosedException.
	 */
	protected boolean cleanupSlot()
	{
		return releaseSlot(true);
	}

	/**
	 * Only the slot's current card channel can be closed, and each rejected case invalidates the
	 * passed handle first. On success the connection is disconnected with the disposition, the
	 * channel is cleared, and the slot is released if no monitor holds it.
	 */
	public void closeChannel(String disposition, SlotCardChannel channel)
	throws TerminalException
	{
		if(channel == null)
			throw new ChannelStateException("channel must not be null");
		try
		{
			_channelLock.lockWrite();
			try
			{
				// _state is cleared before any check, so even a rejected close drops the stored
				// channel state.
				_state = null;
				if(!_isOpen)
				{
					channel.invalidate();
					throw new ChannelStateException("channel not open");
				}
				if(_channel == null)
				{
					channel.invalidate();
					throw new ChannelStateException("card channel already closed");
				}
				if(_channel != channel)
				{
					channel.invalidate();
					throw new ChannelStateException("inconsistent channel state");
				}
				// If internalDisconnect throws, invalidateChannel is skipped and the channel stays
				// recorded.
				internalDisconnect(disposition);
				invalidateChannel();
			}
			finally
			{
				_channelLock.unlock();
			}
		}
		catch(ChannelStateException e)
		{
			throw e;
		}
		catch(ChannelClosedException e)
		{
			// cleanupSlot closes the slot and invalidates every handle if the subclass reports the
			// slot as gone.
			cleanupSlot();
			throw e;
		}
		catch(TerminalException e)
		{
			// Only internalDisconnect can raise this, and the channel is still recorded, so
			// releaseSlot returns true only if the slot was already closed; in that case the error
			// is rethrown wrapped in a ChannelClosedException.
			if(releaseSlot())
				throw new ChannelClosedException(e);
			else
				throw e;
		}
		catch(RuntimeException e)
		{
			throw e;
		}
		// Closes the slot when neither a card channel nor a monitor remains.
		releaseSlot();
	}

	/**
	 * The monitor is invalidated in the finally block even if it was missing from the list or the
	 * slot was closed, but the slot is released only after a successful removal.
	 */
	public void closeMonitor(SlotChannelMonitor monitor)
	throws ChannelStateException
	{
		if(monitor == null)
			throw new ChannelStateException("monitor must not be null");
		_monitorLock.lockWrite();
		try
		{
			assertOpen(false);
			if(!_monitors.remove(monitor))
				throw new ChannelStateException("inconsistent channel state");
		}
		finally
		{
			monitor.invalidate();
			_monitorLock.unlock();
		}
		releaseSlot();
	}

	void closeSlot()
	{
		// _isOpen is cleared before internalCloseSlot runs, so isAlive, isConnected,
		// cleanupChannel and releaseSlot treat the slot as closed from then on.
		_isOpen = false;
		internalCloseSlot();
	}

	public Bytes control(Bytes bytes)
	throws TerminalException
	{
		assertOpen(true);
		// Listeners get clones of the command before internalControl and of the response after it;
		// if internalControl throws, only the sent notification goes out.
		_apduEventGeneratorSender.getGenerator().notifyControlSent((Bytes)bytes.clone());
		Bytes response = internalControl(bytes);
		_apduEventGeneratorSender.getGenerator().notifyControlReceived((Bytes)response.clone());
		return response;
	}

	public void endExclusive()
	throws TerminalException
	{
		assertOpen(false);
		internalEndExclusive();
	}

	public ITransportProtocolId getActiveProtocol()
	{
		return _activeProtocol;
	}

	public IChannelConfig getChannelConfig()
	{
		return _unmodifiableConfig;
	}

	public IConnectionStatus getConnectionStatus()
	throws TerminalException
	{
		assertOpen(false);
		return internalGetConnectionStatus();
	}

	/**
	 * The manager's lock serialises slot closing here, and the manager's closeSlot is asked to
	 * close this slot.
	 */
	protected abstract SlotChannelManager getManager();

	public IResetInfo getResetInfo()
	{
		return _resetInfo;
	}

	public boolean getT0Handling()
	{
		return _t0Sender.isEnabled();
	}

	protected abstract void internalBeginExclusive()
	throws TerminalException;

	/**
	 * As cleanupChannel uses it: true means the card connection has ended, and throwing
	 * ChannelClosedException means the slot itself is gone.
	 */
	protected abstract boolean internalCheckChannelClosed()
	throws ChannelClosedException;

	/**
	 * When releaseSlot(true) gets true here, it invalidates every handle and closes the slot.
	 */
	protected abstract boolean internalCheckSlotClosed();

	protected abstract void internalCloseSlot();

	/**
	 * Called under _channelLock when no card channel exists; if it throws, no channel is recorded.
	 */
	protected abstract void internalConnect(IChannelConfig config)
	throws TerminalException;

	protected abstract Bytes internalControl(Bytes command)
	throws TerminalException;

	protected SlotCardChannel internalCreateChannel(IChannelConfig config)
	{
		return new SlotCardChannel(config, this);
	}

	protected SlotChannelMonitor internalCreateMonitor(IChannelConfig config)
	{
		return new SlotChannelMonitor(config, this);
	}

	/**
	 * Called under _channelLock, only for the current card channel.
	 */
	protected abstract void internalDisconnect(String disposition)
	throws TerminalException;

	protected abstract void internalEndExclusive()
	throws TerminalException;

	protected abstract IConnectionStatus internalGetConnectionStatus()
	throws TerminalException;

	protected abstract boolean internalIsAlive()
	throws TerminalException;

	protected abstract boolean internalIsCardPresent()
	throws TerminalException;

	protected abstract boolean internalIsConnected()
	throws TerminalException;

	protected abstract boolean internalWaitForCardAbsent(int timeout)
	throws TerminalException;

	protected abstract boolean internalWaitForCardPresent(int timeout)
	throws TerminalException;

	protected abstract boolean internalWaitForConnectionStatusChange(int timeout, IConnectionStatus status)
	throws TerminalException;

	/**
	 * Works with no channel recorded, in which case only the reset info, protocol and state are
	 * cleared. The handle is invalidated while _state is still set.
	 */
	protected void invalidateChannel()
	{
		if(_channel != null)
		{
			_channel.invalidate();
			_channel = null;
		}
		_resetInfo = null;
		_activeProtocol = null;
		_state = null;
	}

	/**
	 * Both callers hold _monitorLock; each monitor is invalidated before the list is emptied.
	 */
	private void invalidateMonitors()
	{
		for(SlotChannelMonitor monitor : (List<SlotChannelMonitor>)_monitors)
			monitor.invalidate();

		_monitors.clear();
	}

	public boolean isAlive()
	throws TerminalException
	{
		if(!_isOpen)
			return false;
		else
			return internalIsAlive();
	}

	public boolean isCardPresent()
	throws TerminalException
	{
		assertOpen(false);
		return internalIsCardPresent();
	}

	protected abstract boolean isCompatibleConfig(IChannelConfig config)
	throws ChannelStateException;

	public boolean isConnected()
	throws TerminalException
	{
		// Returns false without asking the subclass when the slot is closed or no card channel is
		// open; it reads both volatile fields without locking.
		if(!_isOpen)
			return false;
		if(_channel == null)
			return false;
		else
			return internalIsConnected();
	}

	private void managerCloseSlot()
	{
		// Any exception from the manager is swallowed, so cleanup paths still reach their own
		// return or throw.
		try
		{
			getManager().closeSlot(this);
		}
		catch(Exception e) { }
	}

	/**
	 * One card channel per slot: a second open fails with ChannelStateException. Example of the
	 * error mapping: with no monitors, if internalConnect throws a TerminalException, releaseSlot
	 * finds no channel and no monitor. It closes the slot and returns true, so the caller gets a
	 * ChannelClosedException wrapping the cause. With a monitor open, the original exception is
	 * rethrown instead.
	 */
	public ICardChannel openChannel(IChannelConfig config)
	throws TerminalException
	{
		try
		{
			_channelLock.lockWrite();
			try
			{
				assertOpen(true);
				if(_channel != null)
					throw new ChannelStateException("channel in use");
				// Connecting comes before the handle is created and stored, so a failed connect
				// leaves _channel null.
				internalConnect(config);
				_channel = internalCreateChannel(config);
				return _channel;
			}
			finally
			{
				_channelLock.unlock();
			}
		}
		catch(ChannelStateException e)
		{
			throw e;
		}
		catch(ChannelClosedException e)
		{
			cleanupSlot();
			throw e;
		}
		catch(TerminalException e)
		{
			if(releaseSlot())
				throw new ChannelClosedException(e);
			else
				throw e;
		}
		catch(RuntimeException e)
		{
			if(releaseSlot())
				throw new ChannelClosedException(e);
			else
				throw e;
		}
	}

	/**
	 * Any number of monitors can share the slot; each one is tracked so that closeMonitor and
	 * invalidateMonitors can find it.
	 */
	public IChannelMonitor openMonitor(IChannelConfig config)
	throws ChannelStateException
	{
		_monitorLock.lockWrite();
		try
		{
			assertOpen(false);
			SlotChannelMonitor monitor = internalCreateMonitor(config);
			_monitors.add(monitor);
			return monitor;
		}
		finally
		{
			_monitorLock.unlock();
		}
	}

	protected boolean releaseSlot()
	{
		return releaseSlot(false);
	}

	/**
	 * Returns true if the slot is closed, either already or by this call, and false while a card
	 * channel or monitor still holds it. _isOpen is tested without locks and then again under the
	 * manager lock, since another thread may close the slot in between. With checkSlotClosed set,
	 * a slot that the subclass reports as gone has every handle invalidated before it is closed.
	 */
	private boolean releaseSlot(boolean checkSlotClosed)
	{
		if(!_isOpen)
			return true;
		getManager().getLock().lockWrite();
		try
		{
			if(!_isOpen)
				return true;
			_channelLock.lockWrite();
			try
			{
				_monitorLock.lockWrite();
				try
				{
					if(_channel == null && _monitors.isEmpty())
					{
						managerCloseSlot();
						return true;
					}
					if(checkSlotClosed)
					{
						if(internalCheckSlotClosed())
						{
							invalidateChannel();
							invalidateMonitors();
							managerCloseSlot();
							return true;
						}
						if(_channel == null && _monitors.isEmpty())
						{
							managerCloseSlot();
							return true;
						}
					}
					return false;
				}
				finally
				{
					_monitorLock.unlock();
				}
			}
			finally
			{
				_channelLock.unlock();
			}
		}
		finally
		{
			getManager().getLock().unlock();
		}
	}

	public void removeAllChannelListeners()
	{
		_apduEventGeneratorSender.getGenerator().removeAllListeners();
	}

	public void removeChannelListener(IChannelListener listener)
	{
		_apduEventGeneratorSender.getGenerator().removeListener(listener);
	}

	public void setT0Handling(boolean enabled)
	{
		if(enabled)
			_t0Sender.enable();
		else
			_t0Sender.disable();
	}

	public boolean waitForCardAbsent(int timeout)
	throws TerminalException
	{
		assertOpen(false);
		return internalWaitForCardAbsent(timeout);
	}

	public boolean waitForCardPresent(int timeout)
	throws TerminalException
	{
		assertOpen(false);
		return internalWaitForCardPresent(timeout);
	}

	public boolean waitForConnectionStatusChange(int timeout, IConnectionStatus status)
	throws TerminalException
	{
		assertOpen(false);
		return internalWaitForConnectionStatusChange(timeout, status);
	}

	/**
	 * Sets envelope chaining on the same T0 decorator that setT0Handling enables and disables.
	 */
	public void enableT0EnvelopeChaining(boolean enabled)
	{
		_t0Sender.enableEnvelopeChaining(enabled);
	}

	public boolean isT0EnvelopeChaining()
	{
		return _t0Sender.isEnvelopeChaining();
	}

@Override
public ResponseApdu sendSimple(CommandApdu comm, Bytes args) {
	return null;
}

@Override
public CommandApdu appendMac(CommandApdu comm) {
	return null;
}

	/**
	 * Package-private; it sits inside the T0 decorator in the sender chain, and its generator
	 * holds the listeners.
	 */
	final ApduEventGeneratorSenderDecorator _apduEventGeneratorSender;
	/**
	 * The single open card channel, or null. It is written only under _channelLock, but
	 * isConnected and cleanupChannel's fast path read it without that lock.
	 */
	protected volatile SlotCardChannel _channel;
	protected final ReadWriteLock _channelLock;
	protected final ChannelConfig _modifiableConfig;
	protected final ReadWriteLock _monitorLock;
	/**
	 * Raw list of SlotChannelMonitor, touched only under _monitorLock.
	 */
	private final List _monitors;
	protected final IChannelConfig _unmodifiableConfig;
	/**
	 * This field and _activeProtocol are both reset to null by invalidateChannel.
	 */
	protected volatile IResetInfo _resetInfo;
	protected volatile ITransportProtocolId _activeProtocol;
	/**
	 * Wraps the event decorator and holds the T0 handling and envelope chaining switches.
	 */
	final T0SenderDecorator _t0Sender;
}

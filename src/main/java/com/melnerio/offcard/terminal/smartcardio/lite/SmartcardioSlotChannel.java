/*
 * Adapts one javax.smartcardio CardTerminal, found by the configured name, to the SlotChannel base
 * so that the lite terminal layer can connect to a card, send APDUs and control commands, reset
 * the card and watch card presence. Three pieces of state are shared across methods: the basic
 * CardChannel, a nesting counter for exclusive access, and the preferred protocol list kept from
 * connect so that reset can reuse it. The inherited _resetInfo and _activeProtocol are filled on
 * connect and cleared whenever the card is released. Most operations detect a dropped channel by
 * calling getChannelNumber, which throws once the channel is closed. They then pass failures
 * through smartcardioCleanup, which decides between ChannelClosedException and TerminalException.
 * Connection status changes are found by polling a mutable status object against fresh reads.
 */
package com.melnerio.offcard.terminal.smartcardio.lite;

import com.melnerio.offcard.terminal.Atr;
import com.melnerio.offcard.terminal.ChannelClosedException;
import com.melnerio.offcard.terminal.ChannelStateException;
import com.melnerio.offcard.terminal.TerminalException;
import com.melnerio.offcard.terminal.TerminalTimeoutException;
import com.melnerio.offcard.terminal.TransportProtocolId;
import com.melnerio.offcard.terminal.lite.IChannelConfig;
import com.melnerio.offcard.terminal.lite.IConnectionStatus;
import com.melnerio.offcard.terminal.lite.SlotCardChannel;
import com.melnerio.offcard.terminal.lite.SlotChannel;
import com.melnerio.offcard.terminal.lite.SlotChannelManager;
import com.melnerio.offcard.terminal.lite.SlotChannelMonitor;
import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.Stopwatch;
import com.melnerio.offcard.util.Util;

import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardNotPresentException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;
import javax.smartcardio.TerminalFactory;

/* -- SmartcardioSlotChannel ------------------------------------------- */

class SmartcardioSlotChannel extends SlotChannel
{
	private final CardTerminal _terminal;
	/**
	 * Sleep time in milliseconds between status polls in internalWaitForConnectionStatusChange.
	 */
	private final int _pollingInterval = 900;
	/**
	 * Basic channel of the connected card; null means there is no card connection. It is volatile
	 * because several checks read it without holding the write lock.
	 */
	private volatile CardChannel _smartcardioChannel;
	/**
	 * Nesting depth of exclusive sections. Only the change from 0 to 1 and from 1 to 0 touches the
	 * card, so three begins followed by three ends issue one beginExclusive and one endExclusive.
	 */
	private volatile int _exclusiveCount = 0;
	/**
	 * Kept from the last connect so that internalReset reconnects trying the same protocols in the
	 * same order.
	 */
	private volatile TransportProtocolId[] _preferredProtocols = null;


	SmartcardioSlotChannel(
		IChannelConfig config
	)
	{
		super(config);

		String terminalName = Util.assign(config.getName());

		// getTerminal returns null for a name the factory does not know, and the next line turns
		// that into IllegalArgumentException.
		_terminal = TerminalFactory.getDefault().terminals().getTerminal(terminalName);

		if (_terminal == null) throw new IllegalArgumentException("unknown terminal: " + config.getName());
	}

	/**
	 * Drops any exclusive hold on the card in a single call, whatever the nesting depth. Failures
	 * are swallowed, and in that case the count keeps its old value.
	 */
	private void assertEndExclusive()
	{
		if (_smartcardioChannel != null && _exclusiveCount > 0)
		{
			try
			{
				_smartcardioChannel.getCard().endExclusive();
				_exclusiveCount = 0;
			}
			catch (Exception e)
			{
			}
		}
	}

	/**
	 * Maps a disposition name to the flag for Card.disconnect, where true means reset. Only
	 * "Leave" maps to false. "Reset", "Unpower" and "Eject" all map to true, because disconnect
	 * offers only reset or no reset. Any other value, including null, throws.
	 */
	private boolean getDispositionResetMode(
		String disposition
	)
	{
		if ("Leave".equals(disposition)) return false;
		else if ("Reset".equals(disposition)) return true;
		else if ("Unpower".equals(disposition)) return true;
		else if ("Eject".equals(disposition)) return true;
		else throw new IllegalArgumentException("unsupported disposition: " + disposition);
	}

	/**
	 * Same mapping used for reset initialization, except that "Eject" is rejected here.
	 */
	private boolean getInitializationResetMode(
		String initialization
	)
	{
		if ("Leave".equals(initialization)) return false;
		else if ("Reset".equals(initialization)) return true;
		else if ("Unpower".equals(initialization)) return true;
		else throw new IllegalArgumentException("unknown initialization: " + initialization);
	}



	/* operations */



	@Override
	protected SlotChannelManager getManager()
	{
		return SmartcardioSlotChannelManager.getInstance();
	}

	@Override
	protected void internalBeginExclusive() throws TerminalException
	{
		try
		{
			// The write lock keeps changes to the exclusive count from interleaving with
			// internalEndExclusive and internalReset.
			_channelLock.lockWrite();
			try
			{
				assertOpen(false);

				if (_smartcardioChannel == null) throw new ChannelStateException("card channel is closed");

				// Only the outermost begin claims exclusive access on the card; nested calls just
				// raise the count.
				if (_exclusiveCount == 0) _smartcardioChannel.getCard().beginExclusive();

				++_exclusiveCount;
			}
			finally
			{
				_channelLock.unlock();
			}
		}
		catch (ChannelStateException e)
		{
			// Rethrown as it is, so that the general catch below does not wrap it.
			throw e;
		}
		catch (Exception e)
		{
			// If the channel turned out to be closed and cleanupChannel reports it cleaned up, the
			// caller gets ChannelClosedException; otherwise it gets a plain TerminalException.
			if (smartcardioCleanup(e)) throw new ChannelClosedException(e);

			throw new TerminalException(e);
		}
	}

	@Override
	protected boolean internalCheckChannelClosed()
	{
		if (_smartcardioChannel == null)
		{
			_exclusiveCount = 0;

			return true;
		}

		try
		{
			// Throws if the channel was closed, which sends control to the catch below.
			_smartcardioChannel.getChannelNumber();

			// An open channel with a card still present means the channel is not closed.
			if (_terminal.isCardPresent() == true) return false;

			assertEndExclusive();

			// The card was removed, so it is released. The result is true only if the disconnect
			// succeeded.
			return smartcardioReleaseCard();
		}
		catch (Exception e)
		{
			if (smartcardioIsCardChannelClosed(e))
			{
				assertEndExclusive();

				return smartcardioReleaseCard();
			}
		}

		// An exception not caused by a closed channel leaves all state untouched and reports the
		// channel as open.
		return false;
	}

	@Override
	protected boolean internalCheckSlotClosed()
	{
		try
		{
			if (false) throw (ChannelClosedException) null;

			// The result is ignored; the slot counts as closed only if a ChannelClosedException
			// escapes.
			internalCheckChannelClosed();
		}
		catch (ChannelClosedException e)
		{
			return true;
		}

		return false;
	}

	@Override
	protected void internalCloseSlot()
	{
		// Exclusive access is dropped before the disconnect, and the disconnect does not reset the
		// card.
		assertEndExclusive();

		smartcardioReleaseCard();
	}


	/**
	 * Connects to the card in the terminal <code>_terminal</code>.
	 * After this call the channel is in open state.
	 * The three member variables <code>_activeProtocol</code>, <code>_resetInfo</code> and
	 * <code>_smartcardioChannel</code> are set accordingly.
	 */

	@Override
	protected void internalConnect(
		IChannelConfig config
	)
		throws
			TerminalException
	{
		// Stored before connecting, so a later reset uses this list even if the connect below
		// fails.
		_preferredProtocols = config.getPreferredProtocols();

		// Waits up to the open timeout for a card to appear. Failures are ignored, because the
		// connect below reports a missing card itself.
		waitForCardToConnect(config);

		Card card = null;

		if (_preferredProtocols != null && _preferredProtocols.length > 0)
		{
			Exception stashedEx = null;

			// Tries the protocols in list order and keeps the first one that connects. With two
			// entries where the first fails and the second succeeds, the card is connected with
			// the second and the first failure is dropped.
			for (int i = 0; i < _preferredProtocols.length; ++i)
			{
				try
				{
					card = _terminal.connect(_preferredProtocols[i].toString());

					break; // for
				}
				catch (CardNotPresentException e)
				{
					// A missing card stops the loop at once and is reported as a timeout, without
					// trying the remaining protocols.
					throw new TerminalTimeoutException(e);
				}
				catch (Exception e1)
				{
					stashedEx = e1; // required to throw further below
				}
			}

			if (card == null)
			{
				// Only the failure from the last protocol tried is reported.
				if (stashedEx != null) throw new TerminalException(stashedEx);
				else
				{
					throw new TerminalException("preferred protocol(s) not supported");
				}
			}
		}
		else
		{
			try
			{
				// "*" lets the platform choose any protocol the card and reader support.
				card = _terminal.connect("*");
			}
			catch (CardNotPresentException e)
			{
				throw new TerminalTimeoutException(e);
			}
			catch (Exception e)
			{
				throw new TerminalException(e);
			}
		}
		try
		{
			// A fresh Card starts without exclusive access, so the count restarts at zero. If
			// anything here fails, the card is disconnected and all fields are cleared, so no
			// half-connected state remains.
			_smartcardioChannel = card.getBasicChannel();
			_exclusiveCount = 0;
			_resetInfo = new Atr(new Bytes(_smartcardioChannel.getCard().getATR().getBytes()));

			updateActiveProtocol();
		}
		catch (Exception e)
		{
			smartcardioReleaseCard(card);

			throw new TerminalException(e);
		}
	}

	@Override
	protected Bytes internalControl(
		Bytes data
	)
		throws
			TerminalException
	{
		// The first four bytes carry the control code, so shorter data cannot hold one.
		if (data.getLength() < 4) throw new IllegalArgumentException("control code not specified");

		if (_smartcardioChannel == null)
		{
			throw new TerminalException("control commands not supported without open card channel");
		}

		try
		{
			// Reads the leading four bytes as the control code; the bytes after them are sent as
			// the command payload.
			int controlCode = (int) data.getLong(0, 4);

			byte[] inputBytes = data.getMid(4, -1).toByteArray();
			byte[] outputBytes = _smartcardioChannel.getCard().transmitControlCommand(controlCode, inputBytes);

			return new Bytes(outputBytes);
		}
		catch (Exception e)
		{
			// The result is ignored, so a closed channel is still reported here as
			// TerminalException, not ChannelClosedException.
			smartcardioCleanup(e);

			throw new TerminalException(e);
		}
	}

	@Override
	protected SlotCardChannel internalCreateChannel(
		IChannelConfig config
	)
	{
		return new SmartcardioCardChannel(config, this);
	}

	@Override
	protected SlotChannelMonitor internalCreateMonitor(
		IChannelConfig config
	)
	{
		return new SmartcardioChannelMonitor(config, this);
	}

	@Override
	protected void internalDisconnect(
		String disposition
	)
		throws
			TerminalException
	{
		// The disposition is checked before the state, so an unknown value throws even when there
		// is no channel.
		boolean resetMode = getDispositionResetMode(disposition);

		if (_smartcardioChannel == null) throw new ChannelStateException("inconsistent channel state");

		assertEndExclusive();

		try
		{
			// On success the channel is dropped. On failure the catch probes the channel to tell a
			// closed channel apart from any other error.
			_smartcardioChannel.getCard().disconnect(resetMode);
			_exclusiveCount = 0;
			_smartcardioChannel = null;
		}
		catch (Exception e)
		{
			try
			{
				_smartcardioChannel.getChannelNumber();
			}
			catch (Exception e1)
			{
				_exclusiveCount = 0;
				_smartcardioChannel = null;

				// A closed channel is cleared and invalidated before being reported; a channel
				// that still responds keeps its state and yields TerminalException.
				invalidateChannel();

				throw new ChannelClosedException(e);
			}

			throw new TerminalException(e);
		}
	}

	@Override
	protected void internalEndExclusive() throws TerminalException
	{
		try
		{
			_channelLock.lockWrite();
			try
			{
				assertOpen(false);

				if (_smartcardioChannel == null) throw new ChannelStateException("card channel closed");

				// Only the last outstanding end releases the card; extra ends at zero are absorbed
				// by the guard below.
				if (_exclusiveCount == 1) _smartcardioChannel.getCard().endExclusive();

				if (_exclusiveCount > 0) --_exclusiveCount;
			}
			finally
			{
				_channelLock.unlock();
			}
		}
		catch (ChannelStateException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			if (smartcardioCleanup(e)) throw new ChannelClosedException(e);

			throw new TerminalException(e);
		}
	}

	@Override
	protected IConnectionStatus internalGetConnectionStatus() throws TerminalException
	{
		boolean present = false;
		boolean inUse = false;

		try
		{
			// inUse becomes true only when a card is present and the channel still answers
			// getChannelNumber.
			if (_terminal.isCardPresent() == true) // may throw exception
			{
				present = true;

				if (_smartcardioChannel != null)
				{
					try
					{
						_smartcardioChannel.getChannelNumber();

						inUse = true;
					}
					catch (Exception e)
					{
					}
				}
			}
		}
		catch (Exception e)
		{
			smartcardioCleanup(e);

			throw new TerminalException(e);
		}

		if (!inUse)
		{
			// A status without a usable channel also triggers the base class cleanup.
			cleanupChannel();
		}

		return new SmartcardioConnectionStatus(present, inUse);
	}

	@Override
	protected boolean internalIsAlive() throws TerminalException
	{
		boolean isCardPresent = false;

		try
		{
			// Returns true unless the presence query throws, or cleanupChannel throws after a card
			// is found missing.
			isCardPresent = _terminal.isCardPresent();
		}
		catch (Exception e)
		{
			throw new TerminalException(e);
		}

		if (isCardPresent == false)
		{
			try
			{
				cleanupChannel();
			}
			catch (Exception e)
			{
				return false;
			}
		}

		return true;
	}

	@Override
	protected boolean internalIsCardPresent() throws TerminalException
	{
		boolean present = false;

		try
		{
			present = _terminal.isCardPresent();
		}
		catch (Exception e)
		{
			throw new TerminalException(e);
		}

		if (present == false)
		{
			// Clears the channel state once the card is found to be gone.
			cleanupChannel();
		}

		return present;
	}

	@Override
	protected boolean internalIsConnected()
	{
		if (_smartcardioChannel == null) return false;

		try
		{
			_smartcardioChannel.getChannelNumber();

			if (_terminal.isCardPresent() == true) return true; // may throw exception
		}
		catch (Exception e)
		{
			try
			{
				// If the failure came from a closed channel and cleanup succeeded, the slot is not
				// connected; otherwise it is assumed to be connected.
				if (smartcardioCleanup(e)) return false; // a card channel instances exists but is invalid
			}
			catch (Exception e1)
			{
				return false;
			}

			return true; // card present?
		}
		try
		{
			// Reached when the card is absent but the channel still answers; a successful cleanup
			// then means not connected.
			if (cleanupChannel()) return false; // a card channel instance exists but is invalid
		}
		catch (Exception e)
		{
			return false;
		}

		return true; // card present?
	}

	@Override
	protected void internalReset(
		String initialization
	)
		throws
			TerminalException
	{
		// Checked before the lock is taken, so an unknown initialization throws without touching
		// the card.
		boolean resetMode = getInitializationResetMode(initialization);

		Card newCard;

		try
		{
			_channelLock.lockWrite();
			try
			{
				assertOpen(true);

				if (_smartcardioChannel == null) throw new ChannelStateException("card channel is closed");

				// Saved so exclusive access can be restored on the new connection. A count of 2
				// before the reset gives one beginExclusive on the new card and a count of 2
				// afterwards.
				int oldExclusiveCount = _exclusiveCount;

				assertEndExclusive();

				// Disconnects the old card, with or without reset according to the initialization,
				// before connecting again.
				_smartcardioChannel.getCard().disconnect(resetMode);

				_smartcardioChannel = null;
				_resetInfo = null;
				_activeProtocol = null;
				_exclusiveCount = 0;

				newCard = null;


				// Unlike internalConnect, a failure of every preferred protocol falls back to "*"
				// below. A missing card ends the reset as a closed channel.
				if (_preferredProtocols != null)
				{
					for (int i = 0; i < _preferredProtocols.length; ++i)
					{
						try
						{
							newCard = _terminal.connect(_preferredProtocols[i].toString());

							break; // for
						}
						catch (CardNotPresentException e)
						{
							invalidateChannel();

							throw new ChannelClosedException(e);
						}
						catch (Exception e1)
						{
						}
					}
				}

				if (newCard == null)
				{
					try
					{
						newCard = _terminal.connect("*");
					}
					catch (Exception e1)
					{
						invalidateChannel();

						throw new ChannelClosedException(e1);
					}
				}

				try
				{
					_smartcardioChannel = newCard.getBasicChannel();
					_exclusiveCount = 0;
					_resetInfo = new Atr(new Bytes(_smartcardioChannel.getCard().getATR().getBytes()));

					updateActiveProtocol();
				}
				catch (Exception e1)
				{
					smartcardioReleaseCard(newCard);

					invalidateChannel();

					throw new ChannelClosedException(e1);
				}

				// Restores the saved exclusive count only after the new channel is fully set up.
				if (oldExclusiveCount > 0)
				{
					_smartcardioChannel.getCard().beginExclusive();
					_exclusiveCount = oldExclusiveCount;
				}
			}
			finally
			{
				_channelLock.unlock();
			}
		}
		catch (ChannelStateException e)
		{
			throw e;
		}
		catch (ChannelClosedException e)
		{
			//Resets the slot back to an "out of use" state after unsuccesful reset.
			releaseSlot();

			throw e;
		}
		catch (Exception e)
		{
			// The channel is closed and was cleaned up, so the failure is reported as a closed
			// channel.
			if (smartcardioCleanup(e)) // a card channel instance exists but is invalid
			{
				throw new ChannelClosedException(e);
			}

			throw new TerminalException(e);
		}
	}

	@Override
	protected Bytes internalSend(Bytes command) throws TerminalException
	{
		if (_smartcardioChannel == null) throw new ChannelClosedException();

		try
		{
			// Only the first getLength bytes of the buffer form the APDU.
			CommandAPDU apduCmd = new CommandAPDU(command.getInternalBuffer(true), 0, command.getLength());
			ResponseAPDU apduResp = _smartcardioChannel.transmit(apduCmd);

			return new Bytes(apduResp.getBytes());
		}
		catch (Exception e)
		{
			if (smartcardioCleanup(e)) throw new ChannelClosedException(e);

			throw new TerminalException(e);
		}
	}

	@Override
	protected boolean internalWaitForCardAbsent(
		int timeoutMs
	)
		throws
			TerminalException
	{
		boolean absent = false;

		try
		{
			// Maps the timeout: a positive value is used as given, 0 becomes 1 ms, and a negative
			// value becomes 0, which javax.smartcardio treats as no limit. For example, -1 waits
			// indefinitely and 0 makes a single short check.
			long timeout = 1;

			if (timeoutMs > 0) timeout = timeoutMs;

			if (timeoutMs < 0) timeout = 0;

			absent = _terminal.waitForCardAbsent(timeout);
		}
		catch (Exception e)
		{
			throw new TerminalException(e);
		}

		if (absent == true)
		{
			// Card gone, so the channel state is cleared.
			cleanupChannel();
		}

		return absent;
	}

	@Override
	protected boolean internalWaitForCardPresent(
		int timeoutMs
	)
		throws
			TerminalException
	{
		boolean present = false;

		try
		{
			long timeout = 1;

			if (timeoutMs > 0) timeout = timeoutMs;

			if (timeoutMs < 0) timeout = 0;

			present = _terminal.waitForCardPresent(timeout);
		}
		catch (Exception e)
		{
			throw new TerminalException(e);
		}

		if (present == false)
		{
			// The wait ended without a card, so any stale channel state is cleared.
			cleanupChannel();
		}

		return present;
	}


	@Override
	protected boolean internalWaitForConnectionStatusChange(
		int timeoutMs,
		IConnectionStatus oldStatus
	)
		throws
			TerminalException
	{
		if (!(oldStatus instanceof SmartcardioConnectionStatus)) throw new IllegalArgumentException("Illegal connection status");

		SmartcardioConnectionStatus old = (SmartcardioConnectionStatus) oldStatus;
		Stopwatch sw = new Stopwatch();

		sw.start();

		// Checked once before any sleep, so a status that has already changed returns at once.
		if (updateConnectionStatus(old)) return true;

		// A negative timeout polls forever. With timeoutMs 2000 the checks fall at about 0, 900,
		// 1800 and 2700 ms, because the last sleep starts before the limit is reached.
		while (timeoutMs < 0 || sw.getElapsedTime() < timeoutMs)
		{
			try
			{
				// Interrupts are swallowed and polling continues.
				Thread.sleep(_pollingInterval);
			}
			catch (InterruptedException e)
			{
			}

			if (updateConnectionStatus(old)) return true;
		}

		return false;
	}

	@Override
	protected boolean isCompatibleConfig(
		IChannelConfig config
	)
		throws
			ChannelStateException
	{
		// A config with the same name and id refers to this slot. The same slot with a different
		// access mode throws instead of returning false.
		if (getChannelConfig().getName().equals(config.getName())
			&& getChannelConfig().getId() == config.getId())
		{
			if (getChannelConfig().getAccessMode().equals(config.getAccessMode()))
			{
				return true;
			}
			else
				throw new ChannelStateException("slot in use with different access mode");
		}

		return false;
	}

	/* helpers */

	private boolean smartcardioCleanup(
		Exception e
	)
		throws
			ChannelClosedException
	{
		// Returns true only when the channel is closed and cleanupChannel reports that it cleaned
		// up; the exception passed in is not examined.
		if (smartcardioIsCardChannelClosed(e)) return cleanupChannel();

		return false;
	}

	private boolean smartcardioIsCardChannelClosed(
		Exception e
	)
	{
		// No channel at all counts as closed.
		if (_smartcardioChannel == null) return true;

		try
		{
			_smartcardioChannel.getChannelNumber();
		}
		catch (Exception e1)
		{
			return true;
		}

		return false;
	}


	/**
	 * Disconnects without reset. If the disconnect fails it returns false and leaves every field
	 * unchanged; otherwise it clears the channel, the exclusive count, the ATR and the protocol.
	 */
	private boolean smartcardioReleaseCard()
	{
		if (_smartcardioChannel != null)
		{
			try
			{
				_smartcardioChannel.getCard().disconnect(false);
			}
			catch (Exception e)
			{
				return false;
			}

			_smartcardioChannel = null;
		}

		_exclusiveCount = 0;
		_resetInfo = null;
		_activeProtocol = null;

		return true;
	}

	/**
	 * Internal cleanup
	 */
	private void smartcardioReleaseCard(Card card)
	{
		try
		{
			// Errors are ignored, and the fields below are cleared in every case.
			card.disconnect(false);
		}
		catch (Exception e1)
		{
			//no harm
		}

		_smartcardioChannel = null;
		_exclusiveCount = 0;
		_resetInfo = null;
		_activeProtocol = null;
	}

	private void updateActiveProtocol()
	{
		// Set to Unknown first, so a protocol that from() rejects stays Unknown. Other exceptions
		// pass on to the caller's catch.
		_activeProtocol = TransportProtocolId.Unknown;

		try
		{
			_activeProtocol = TransportProtocolId.from(_smartcardioChannel.getCard().getProtocol());
		}
		catch (IllegalArgumentException e)
		{
			// protocol not known, keep Unknown
		}
	}

	private boolean updateConnectionStatus(
		SmartcardioConnectionStatus toStatus
	)
		throws
			TerminalException
	{
		SmartcardioConnectionStatus newStatus;

		// Takes a fresh reading, which may also clean up the channel as a side effect.
		newStatus = (SmartcardioConnectionStatus)internalGetConnectionStatus();

		if (toStatus.isPresent() != newStatus.isPresent()
			|| toStatus.isInUse() != newStatus.isInUse())
		{
			// Copies the new values into the caller's object, so that the next poll compares
			// against the latest state.
			toStatus.setPresent(newStatus.isPresent());
			toStatus.setInUse(newStatus.isInUse());

			return true;
		}
		return false;
	}
	
	private void waitForCardToConnect(IChannelConfig config)
	{
		//Give the card some time to connect if we want to be able to connect to it.
		int openTimeout = config.getOpenTimeout();
		// 0 skips the wait; a negative value passes 0, which means no time limit.
		if (openTimeout != 0)
		{
			try
			{
				_terminal.waitForCardPresent(openTimeout > 0 ? openTimeout : 0);
			}
			catch (Exception e)
			{
				//no harm
			}
		}
	}

	/* -- SmartcardioConnectionStatus ------------------------------------ */

	private class SmartcardioConnectionStatus implements IConnectionStatus
	{
		boolean _isPresent;
		boolean _isInUse;

	
		/* life-time */



		SmartcardioConnectionStatus(
			boolean present,
			boolean inUse
		)
		{
			_isPresent = present;
			_isInUse = inUse;
		}


		/* operations */



		@Override
		public Object clone()
		{
			try
			{
				// A shallow copy is enough because the status holds only two booleans.
				SmartcardioConnectionStatus result = (SmartcardioConnectionStatus) super.clone();

				return result;
			}
			catch (CloneNotSupportedException e)
			{
				throw new RuntimeException("internal error while cloning a PcctiConnectionStatus");
			}
		}

		
		/* access */
		

		@Override
		public boolean isInUse()
		{
			return _isInUse;
		}

		@Override
		public boolean isPresent()
		{
			return _isPresent;
		}

		void setInUse(
			boolean isInUse
		)
		{
			_isInUse = isInUse;
		}

		void setPresent(
			boolean isPresent
		)
		{
			_isPresent = isPresent;
		}
	}
}

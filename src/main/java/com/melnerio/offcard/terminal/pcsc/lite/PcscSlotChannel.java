package com.melnerio.offcard.terminal.pcsc.lite;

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
import com.melnerio.offcard.terminal.pcsc.PcscException;
import com.melnerio.offcard.terminal.swp.SwpJni;
import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.CommandApdu;
import com.melnerio.offcard.util.ResponseApdu;
import lombok.SneakyThrows;

/**
 * Slot channel over one PC/SC reader. It owns one PC/SC context for its whole life, and at most
 * one card handle (_hCard, 0 when none) at a time. The exclusive-transaction nesting depth is kept
 * in _exclusiveCount. Every path that drops the handle also resets the negotiated protocol and the
 * depth.
 */
class PcscSlotChannel extends SlotChannel
{
	//	static constants

	/**
		Reader state: In-Use (exclusive or in-use flag set).
	 */
	private static final int _ReaderStateInuse = (int) (0x80 | 0x100);

	//	private data

	/**
		PC/SC context.
	 */
	private final long _context;
	/**
		Current exclusive thread lock nesting level.
	 */
	private volatile int _exclusiveCount = 0;
	/**
		PC/SC card connection handle.
	 */
	private volatile long _hCard = 0;
	/**
		PC/SC JNI wrapper.
	 */
	private final SwpJni _pcsc;
	/**
		Current PC/SC communication protocol.
	 */
	private volatile int _pcscProtocol;
	/**
		Preferred communication protocols for card channel.
	 */
	private volatile int[] _preferredProtocols = null;
	/**
		PC/SC shared connection mode for accessing underlying reader.
	 */
	private final int _shareMode = PcscSlotChannel.getPcscSharedMode (getChannelConfig ().getAccessMode ());

	//	private helpers

	/**
		Converts an array of transport protocol identifiers (which may contain both T=0 and/or T=1)
		to the corresponding PC/SC protocol identifiers (with values 1 and/or 2). Other protocol
		identifiers are skipped.
		@param preferred An array of transport protocol identifiers indicating the preferred
		protocols for card connection.
		@return An array of PC/SC communication protocols (with values 1 and/or 2) for card
		connection, or <code>null</code> if no preferred protocols are specified.
	 */
	private static int[] getPcscPreferredProtocols (TransportProtocolId[] preferred)
	{
		if (preferred == null)
		{
			return null;
		}
		int ln = preferred.length;
		if (ln == 0)
		{
			return null;
		}
		else
		{
			// Two passes: the first sizes the array exactly, the second fills it in the caller's
			// order, so order is preference. Example: [T1, X, T0] gives a count of 2 and yields
			// [2, 1]. A list with no T0 or T1 yields an empty array, not null, and connecting then
			// fails with "preferred protocol(s) not supported".
			int count = 0;
			int lnJ = preferred.length;
			for (int j = 0; j < lnJ; j++)
			{
				if (preferred [j] == TransportProtocolId.T0 || preferred [j] == TransportProtocolId.T1)
				{
					count++;
				}
			}
			int[] protocols = new int[count];

			int i = 0;
			lnJ = preferred.length;
			for (int j = 0; j < lnJ; j++)
			{
				if (preferred [j] == TransportProtocolId.T0)
				{
					//	SCARD_PROTOCOL_T0
					protocols [i++] = 1;
				}
				else if (preferred [j] == TransportProtocolId.T1)
				{
					//	SCARD_PROTOCOL_T1
					protocols [i++] = 2;
				}
			}
			return protocols;
		}
	}

	/**
		Returns the PC/SC shared connection mode corresponding to the specified access mode.
		@param mode The access mode to be converted.
		@return The corresponding PC/SC shared connection mode.
		@throws IllegalArgumentException in case of an illegal access mode.
	 */
	private static int getPcscSharedMode (String mode)
	{
		// Comparison is exact and case-sensitive. Null or any other string throws. This runs from
		// a field initializer, so a bad access mode fails construction before a context is
		// established.
		if ("Shared".equals (mode))
		{
			//	SCARD_SHARE_SHARED
			return 2;
		}
		if ("Exclusive".equals (mode))
		{
			//	SCARD_SHARE_EXCLUSIVE
			return 1;
		}
		else
		{
			throw new IllegalArgumentException ("illegal access mode");
		}
	}

	//	object construction & destruction

	/**
		Constructs a PC/SC channel object for the specified PC/SC terminal.
		@param config The configuration of the card (slot) channel.
	 */
	PcscSlotChannel (IChannelConfig config)
	throws
		PcscException
	{
		// Instance field initializers, including _shareMode, run right after this call, so
		// getChannelConfig() must already be usable here.
		super (config);
		_pcsc = new SwpJni ();
		String sScope = config.getParameter ("Scope");
		int scope = SwpJni.Scope.from (sScope);
		_context = _pcsc.establishContext (scope);
		try
		{
			// Probe with timeout 0 so an unknown reader name fails construction. On failure the
			// context is released so it does not leak. Errors from that release are ignored so the
			// original exception reaches the caller.
			_pcsc.getStatus (_context, 0, getChannelConfig ().getName (), 0);
		}
		catch (PcscException e)
		{
			try
			{
				_pcsc.releaseContext (_context);
			}
			catch (PcscException e2)
			{
				// Nop
			}
			throw e;
		}
	}

	//	private helpers

	/**
		Unconditionally ends the exclusive access to the smart card channel.
	 */
	private void assertEndExclusive ()
	{
		// Ends the PC/SC transaction once, however deep the nesting is. Errors are ignored. The
		// depth is zeroed even without a card handle, so this is safe to call on any teardown
		// path.
		if (_hCard != 0)
		{
			if (_exclusiveCount > 0)
			{
				try
				{
					//	SCARD_LEAVE_CARD
					_pcsc.endTransaction (_hCard, 0);
				}
				catch (Exception e)
				{
					// Nop
				}
			}
		}
		_exclusiveCount = 0;
	}

	/**
		Converts a disposition action to the corresponding PC/SC reset mode.
		@param disposition The disposition action.
		@return The corresponding PC/SC reset mode.
		@throws IllegalArgumentException in case of a unknown disposition.
	 */
	private int getDispositionResetMode (String disposition)
	{
		// Mapped reset modes: Leave 0, Reset 1, Unpower 2, Eject 3. Matching is case-sensitive,
		// and null throws IllegalArgumentException.
		if ("Leave".equals (disposition))
		{
			return 0;
		}
		if ("Reset".equals (disposition))
		{
			return 1;
		}
		else
		{
			if ("Unpower".equals (disposition))
			{
				return 2;
			}
			else
			{
				if ("Eject".equals (disposition))
				{
					return 3;
				}
				else
				{
					throw new IllegalArgumentException ("unsupported disposition: " + disposition);
				}
			}
		}
	}

	/**
		Converts an initialization action (provided as property parameter) to the corresponding PC/SC
		reset mode.
		@param initialization The initialization action.
		@return The corresponding PC/SC reset mode.
		@throws IllegalArgumentException in case of a unknown initialization action.
	 */
	private int getInitializationResetMode (String initialization)
	{
		// Same codes as the disposition mapping, but "Eject" is not accepted as an initialization.
		if ("Leave".equals (initialization))
		{
			return 0;
		}
		if ("Reset".equals (initialization))
		{
			return 1;
		}
		else
		{
			if ("Unpower".equals (initialization))
			{
				return 2;
			}
			else
			{
				throw new IllegalArgumentException ("unknown initialization: " + initialization);
			}
		}
	}

	//	inherited from SlotChannel

	/**
		Returns the slot channel manager instance responsible for PC/SC slot channels.
		@return The PC/SC slot channel manager instance.
	 */
	@Override
	protected SlotChannelManager getManager ()
	{
		return PcscSlotChannelManager.getInstance ();
	}

	/**
		Starts an exclusive sequence of slot channel commands. Multiple exclusive sequences may be
		nested if executed within the same thread.
	 */
	@Override
	protected void internalBeginExclusive ()
	throws
		ChannelClosedException,
		ChannelStateException,
		PcscException
	{
		try
		{
			// The write lock keeps the depth check, beginTransaction and the increment atomic with
			// respect to other lock users.
			_channelLock.lockWrite ();
			try
			{
				//	ensure slot channel is open
				assertOpen (false);
				if (_hCard == 0)
				{
					throw new ChannelStateException ("card channel is closed");
				}
				// Only the outermost begin opens a PC/SC transaction. Example: three nested begins
				// call beginTransaction once and leave the depth at 3. If beginTransaction throws,
				// the depth is not incremented.
				if (_exclusiveCount == 0)
				{
					//	lock card in this channel
					_pcsc.beginTransaction (_hCard);
				}
				_exclusiveCount++;
			}
			finally
			{
				_channelLock.unlock ();
			}
		}
		catch (PcscException e)
		{
			// A true cleanup result means local connection state was torn down, so the caller sees
			// ChannelClosedException. pcscCleanup may also throw that itself when the slot is
			// gone.
			if (pcscCleanup (e))
			{
				throw new ChannelClosedException (e);
			}
			else
			{
				throw e;
			}
		}
	}

	/**
		Checks whether a slot channel has been closed by the infrastructure.
		@return True if the channel has been closed, false otherwise.
		@throws ChannelClosedException in case of other closing exceptions that may be raised by
		the implementation (e.g. I/O error).
	 */
	@Override
	protected boolean internalCheckChannelClosed ()
	throws
		ChannelClosedException
	{
		// Without a handle there is nothing to query. The protocol and depth are reset so later
		// calls start from a clean state.
		if (_hCard == 0)
		{
			//	internal connection reset
			_pcscProtocol = 0;
			_exclusiveCount = 0;
			//	there is no connection here
			return true;
		}
		try
		{
			int[] state = new int[1];
			_pcsc.status (_hCard, state);
			switch (state [0])
			{
			//	powered, negotiable, specific
			case 4:
			case 5:
			case 6:
				//	still alive...
				//	we don't know details about the connection, it may have been reset
				//	or reconnected....
				return false;

			// Any state other than 4, 5 or 6 counts as lost. The transaction is ended before the
			// handle is released, because ending needs the handle.
			default:
				//	close out card channel
				assertEndExclusive ();
				//	release pcsc connection
				pcscReleaseCard ();
				//	connection dropped
				return true;
			}
		}
		catch (PcscException e)
		{
			// Slot loss propagates as an exception. Card loss is absorbed locally and reported as
			// closed. Any other PC/SC error is treated as still alive.
			if (e.isSlotChannelClosed ())
			{
				throw new ChannelClosedException (e);
			}
			else
			{
				if (e.isCardChannelClosed ())
				{
					//	close out card channel
					assertEndExclusive ();
					//	release pcsc connection
					pcscReleaseCard ();
					//	connection dropped
					return true;
				}
				//	alive
				return false;
			}
		}
	}

	/**
		Checks whether a slot channel has been closed by the infrastructure.
		@return True if the channel has been closed, false otherwise.
	 */
	@Override
	protected boolean internalCheckSlotClosed ()
	{
		try
		{
			int s = _pcsc.getStatus (_context, 0, getChannelConfig ().getName (), 0);
			// Neither in-use bit (0x80 | 0x100 = 0x180) is set, so no connection to the reader
			// exists, including ours, and any open card channel is stale. This still returns
			// false; only slot loss returns true.
			if ((s & _ReaderStateInuse) == 0)
			{
				if (_channel != null) // connection dropped
				{
					assertEndExclusive ();
					pcscReleaseCard ();
					invalidateChannel ();
				}
			}
		}
		catch (PcscException e2)
		{
			//	slot channel may have been closed
			if (e2.isSlotChannelClosed ())
			{
				//	slot has been lost
				return true;
			}
			else if (e2.isCardChannelClosed ())
			{
				if (_channel != null) // connection dropped
				{
					assertEndExclusive ();
					pcscReleaseCard ();
					invalidateChannel ();
				}
			}
		}
		return false;
	}

	/**
		Closes a slot. the slot is also disconnected if necessary.
	 */
	@Override
	protected void internalCloseSlot ()
	{
		// Order matters: the transaction ends, then the card is disconnected, then the context is
		// released, since the handle belongs to the context.
		assertEndExclusive ();
		pcscReleaseCard ();
		if (_context != 0)
		{
			try
			{
				_pcsc.releaseContext (_context);
			}
			catch (Exception e1)
			{
				// Nop
			}
		}
	}

	/**
		Initializes and establishes a card channel.
		@param config The channel configuration to be used for establishing the channel.
		@throws TerminalException is a terminal error occurs (e.g. unsupported protocols, insufficient
		resources etc.)
	 */
	@Override
	@SneakyThrows
	protected void internalConnect (IChannelConfig config)
	{
		// Recomputed from the current config on every connect. internalReset reuses the stored
		// list.
		_preferredProtocols = PcscSlotChannel.getPcscPreferredProtocols (getChannelConfig ().getPreferredProtocols ());
		// Blocks up to the open timeout for a card. Its failures are ignored, and connect below
		// reports them.
		waitForCardToConnect (config);
		int[] protocol = new int[1];
		if (_preferredProtocols != null)
		{
			PcscException err = null;
			// Tries each preferred protocol in order, and the first success wins. No card aborts
			// at once with a timeout, and slot loss with ChannelClosedException. Other errors move
			// on to the next protocol, and only the last error is kept.
			for (int i = 0; i < _preferredProtocols.length; i++)
			{
				try
				{
					protocol [0] = _preferredProtocols [i];
					_hCard =
						_pcsc.connect (
							this._context,
							this.getChannelConfig ().getName (),
							_shareMode,
							protocol);
					_exclusiveCount = 0;
					//	setup reset info
					_resetInfo = new Atr (_pcsc.status (_hCard, null));
					//	update active transport protocol
					updateActiveProtocol (protocol [0]);
					//	scan succeeded
					err = null;
					break;
				}
				catch (PcscException e)
				{
					//	cleanup pcsc connection
					pcscReleaseCard ();
					if (e.noSmartCard ())
					{
						throw new TerminalTimeoutException (e);
					}
					if (e.isSlotChannelClosed ())
					{
						throw new ChannelClosedException (e);
					}
					err = e;
				}
			}
			// No protocol succeeded. The last PC/SC error is rethrown if there was one. Otherwise
			// the list was empty.
			if (_hCard == 0)
			{
				if (err != null)
				{
					throw err;
				}
				else
				{
					throw new TerminalException ("preferred protocol(s) not supported");
				}
			}
		}
		else
		{
			try
			{
				//	SCARD_PROTOCOL_T0 | SCARD_PROTOCOL_T1
				protocol [0] = 3;
				// updateActiveProtocol reads protocol[0] after this call, so the value connect
				// leaves there decides the active protocol. A value of 3 left unchanged maps to
				// Unknown.
				_hCard =
					_pcsc.connect (
						this._context,
						this.getChannelConfig ().getName (),
						_shareMode,
						protocol);
				_exclusiveCount = 0;
				//	setup reset info
				_resetInfo = new Atr (_pcsc.status (_hCard, null));
				//	update active transport protocol
				updateActiveProtocol (protocol [0]);
				//	scan succeeded
			}
			catch (PcscException e)
			{
				//	cleanup pcsc connection
				pcscReleaseCard ();
				if (e.noSmartCard ())
				{
					throw new TerminalTimeoutException (e);
				}
				if (e.isSlotChannelClosed ())
				{
					throw new ChannelClosedException (e);
				}
				throw e;
			}
		}
	}

	/**
		Performs an implementation defined control operation.
		@param controlSequence The data describing the control operation to be performed.
		@return An optional response from the control operation.
		@throws IllegalArgumentException in case of invalid control sequence.
		@throws TerminalException in case of other terminal errors.
	 */
	@Override
	protected Bytes internalControl (Bytes controlSequence)
	throws
		TerminalException
	{
		// The first 4 bytes are the control code, and the remainder from offset 4 is the data. The
		// cast keeps the low 32 bits, so FF FF FF FF becomes -1. Fewer than 4 bytes is rejected
		// before the handle is checked.
		if (controlSequence.getLength () < 4)
		{
			throw new IllegalArgumentException ("control code not specified");
		}
		if (_hCard != 0)
		{
			try
			{
				int controlCode = (int) controlSequence.getLong (0, 4);
				Bytes data = controlSequence.getMid (4, -1);
				return _pcsc.control (_hCard, controlCode, data);
			}
			catch (PcscException e)
			{
				// The cleanup result is ignored. The original PC/SC error is rethrown either way,
				// while non-PC/SC failures are wrapped.
				pcscCleanup (e);
				throw e;
			}
			catch (Exception e)
			{
				throw new TerminalException (e);
			}
		}
		else
		{
			throw
				new TerminalException (
					"control commands not supported without open card channel");
		}
	}

	/**
		Creates a new logical channel to the card inserted into this card slot.
		@param config Configuration data for the new logical channel.
		@return The newly created logical channel.
	 */
	@Override
	protected SlotCardChannel internalCreateChannel (IChannelConfig config)
	{
		return new PcscCardChannel (config, this);
	}

	/**
		Creates a new slot channel monitor on this slot channel.
		@param config Configuration data for the new channel monitor.
		@return The newly created slot monitor.
	 */
	@Override
	protected SlotChannelMonitor internalCreateMonitor (IChannelConfig config)
	{
		return new PcscChannelMonitor (config,  this);
	}

	/**
		Disconnects a card connection.
		@param disposition The disposition action.
		@throws IllegalArgumentException in case of invalid disposition values.
		@throws ChannelClosedException if the card channel has been closed meanwhile.
		@throws ChannelStateException if there is no card connection.
		@throws PcscException in case of other PC/SC errors.
	 */
	@Override
	protected void internalDisconnect (String disposition)
	throws
		ChannelClosedException,
		ChannelStateException,
		PcscException
	{
		// Validated before the handle check, so an unknown disposition throws
		// IllegalArgumentException even without a connection.
		int mode = getDispositionResetMode (disposition);
		if (_hCard != 0)
		{
			assertEndExclusive ();
			try
			{
				_pcsc.disconnect (_hCard, mode);
				_hCard = 0;
				_pcscProtocol = 0;
			}
			catch (PcscException e)
			{
				// Only a card-closed error clears the handle. Other errors leave _hCard set so the
				// caller may retry.
				if (e.isCardChannelClosed ())
				{
					_hCard = 0;
					_pcscProtocol = 0;
					invalidateChannel ();
					throw new ChannelClosedException (e);
				}
				else
				{
					throw e;
				}
			}
		}
		else
		{
			throw new ChannelStateException ("inconsistent channel state");
		}
	}

	/**
		Ends this exclusive sequence of slot channel commands.
	 */
	@Override
	protected void internalEndExclusive ()
	throws
		ChannelClosedException,
		ChannelStateException,
		PcscException
	{
		try
		{
			_channelLock.lockWrite ();
			try
			{
				//	ensure channel is open
				assertOpen (false);
				if (_hCard == 0)
				{
					throw new ChannelStateException ("card channel closed");
				}
				// Only the last nested end releases the PC/SC transaction, and the depth never
				// drops below 0. If endTransaction throws, the depth is not decremented.
				if (_exclusiveCount == 1)
				{
					//	SCARD_LEAVE_CARD
					_pcsc.endTransaction (_hCard, 0);
				}
				if (_exclusiveCount > 0)
				{
					_exclusiveCount--;
				}
			}
			finally
			{
				_channelLock.unlock ();
			}
		}
		catch (PcscException e)
		{
			if (pcscCleanup (e))
			{
				throw new ChannelClosedException (e);
			}
			else
			{
				throw e;
			}
		}
	}

	/**
		Returns the connection status of the currently opened card channel.
		@return The connection status of the card channel or of the corresponding slot channel.
		@throws ChannelClosedException if the slot or card channel is currently closed or cannot
		be accessed.
		@throws PcscException in case of PC/SC errors.
	 */
	@Override
	protected IConnectionStatus internalGetConnectionStatus ()
	throws
		ChannelClosedException,
		PcscException
	{
		int state = pcscGetStatus ();
		return new PcscConnectionStatus (state);
	}

	/**
		Gets a value indicating whether the channel currently is alive and usable.
		@return <code>true</code> if the channel is alive and usable; otherwise, <code>false</code>.
	 */
	@Override
	protected boolean internalIsAlive ()
	throws
		PcscException
	{
		// Only ChannelClosedException means not alive. Other PC/SC errors propagate to the caller.
		try
		{
			pcscGetStatus ();
			return true;
		}
		catch (ChannelClosedException e)
		{
			return false;
		}
	}

	/**
		Indicates whether a card is currently present in this card slot.
		@return True if a card is present, false otherwise.
		@throws ChannelClosedException in case of I/O errors.
		@throws PcscException in case of PC/SC errors.
	 */
	@Override
	protected boolean internalIsCardPresent ()
	throws
		ChannelClosedException,
		PcscException
	{
		int state = pcscGetStatus ();
		//	SCARD_STATE_PRESENT
		return (state & 0x20) == 0x20;
	}

	/**
		Gets a value indicating whether the channel is currently connected.
		@return <code>true</code> if the channel is currently connected; otherwise, <code>false</code>.
		@throws TerminalException in case of other terminal errors.
	 */
	@Override
	protected boolean internalIsConnected ()
	throws
		TerminalException
	{
		if (_hCard != 0)
		{
			try
			{
				int[] state = new int[1];
				_pcsc.status (_hCard, state);
				switch (state [0])
				{
				//	powered, negotiable, specific
				case 4:
				case 5:
				case 6:
					//	still alive...
					//	we don't know details about the connection, it may have been reset
					//	or reconnected....
					return true;

				default:
					//	seems to be dead
					break;
				}
			}
			catch (PcscException e1)
			{
				try
				{
					// False means the error did not indicate a closed channel, so the connection
					// is still reported. An exception from cleanup means the slot is already gone.
					if (pcscCleanup (e1) == false)
					{
						return true;	//	nevertheless - still alive
					}
					//	connection dropped
					return false;
				}
				catch (Exception e)
				{
					//	slot channel already closed.
					return false;
				}
			}
			catch (Exception e2)
			{
				throw new TerminalException ("status information not available", e2);
			}
			// Reached only for states other than 4, 5 or 6. The cleanup result decides whether the
			// connection is still counted.
			try
			{
				if (cleanupChannel () == false)
				{
					return true;	//	nevertheless - still alive
				}
				// else connection dropped.
			}
			catch (Exception e)
			{
				//	slot channel already closed.
				return false;
			}
		}
		// else we don't have a connection yet.
		return false;
	}

	/**
		Performs a warm reset of the card without closing the card channel.
		@param initialization The initialization action.
		@throws IllegalArgumentException in case of invalid initialization values.
		@throws ChannelClosedException if the slot channel is currently closed or cannot be accessed.
		@throws TerminalException in case of other terminal errors.
	 */
	@Override
	protected void internalReset (String initialization)
	throws
		TerminalException
	{
		// Validated before taking the lock, so a bad value never touches the connection.
		int mode = getInitializationResetMode (initialization);
		try
		{
			_channelLock.lockWrite ();
			try
			{
				//	ensure card is open
				assertOpen (true);
				if (_hCard == 0)
				{
					throw new ChannelStateException ("card channel is closed");
				}
				//	retrieve current locks
				int exclusive = _exclusiveCount;

				//	end all open transactions
				assertEndExclusive ();

				//	reset connection
				boolean connected = false;
				// The depth is saved before assertEndExclusive zeroes it, and restored after
				// reconnect.
				int[] pcscProtocol = new int[1];
				if (_preferredProtocols != null)
				{
					// Preferred protocols are tried in order. Slot loss aborts the reset, and any
					// other failure moves on to the next one.
					for (int i = 0; i < _preferredProtocols.length; i++)
					{
						try
						{
							pcscProtocol [0] = _preferredProtocols [i];
							_pcsc.reconnect (_hCard, _shareMode, mode, pcscProtocol);
							//	setup reset info
							_resetInfo = new Atr (_pcsc.status (_hCard, null));
							//	update active transport protocol
							updateActiveProtocol (pcscProtocol [0]);
							//	scan succeeded
							connected = true;
							break;
						}
						catch (PcscException se)
						{
							if (se.isSlotChannelClosed ())
							{
								throw se;
							}
							// else try next protocol.
						}
						catch (Exception e)
						{
							// previous protocol didn't work => Try if next is available.
						}
					}
				}
				// Falls back to T0|T1 when no preferred protocol worked or none were configured. A
				// failure here propagates.
				if (connected == false)
				{
					//	SCARD_PROTOCOL_T0 | SCARD_PROTOCOL_T1
					pcscProtocol [0] = 3;
					_pcsc.reconnect (_hCard, _shareMode, mode, pcscProtocol);
					//	setup reset info
					_resetInfo = new Atr (_pcsc.status (_hCard, null));
					//	update active transport protocol
					updateActiveProtocol (pcscProtocol [0]);
					//	scan succeeded
				}
				// Reconnect ended all transactions, so one beginTransaction re-locks the card and
				// the old depth is restored so later ends balance. Example: a depth of 2 gives one
				// begin call and a count of 2.
				if (exclusive > 0)
				{
					_pcsc.beginTransaction (_hCard);
					_exclusiveCount = exclusive;
				}
			}
			finally
			{
				_channelLock.unlock ();
			}
		}
		catch (ChannelStateException cse)
		{
			/*
			Rethrow specific exceptions before they are converted by the following catch clauses below,
			as this would otherwise change the exception type into generic TerminalException.
			 */
			throw cse;
		}
		catch (PcscException e)
		{
			if (pcscCleanup (e))
			{
				throw new ChannelClosedException (e);
			}
			else
			{
				throw e;
			}
		}
		catch (Exception e1)
		{
			// rethrow any other internal exceptions as TerminalExceptions
			throw new TerminalException (e1);
		}
	}

	/**
		Sends a ISO 7816 raw command (i.e. APDU or TPDU) and returns the response received.
		@param command The data field sent to the card.
		@return The data field received from the card.
		@throws ChannelClosedException if this channel has been closed.
		@throws PcscException in case of system errors.
	 */
	@Override
	protected Bytes internalSend (Bytes command)
	throws
		ChannelClosedException,
		PcscException
	{
		if (_hCard == 0)
		{
			throw new ChannelClosedException ();
		}
		Bytes clonedCommand = null;
		try
		{
			//	For T=0, commands with both data and Le are re-encoded via CommandApdu
			//	before transmission.
			if (_pcscProtocol == 1 && command.getLength () > 5)
			{
				// Only raw commands on T=0 (protocol 1) longer than 5 bytes are parsed. Unparsable
				// input is sent unchanged. The parsed data is zero-filled right after encoding,
				// and the re-encoded bytes in finally, even when transmit fails.
				try
				{
					CommandApdu cmdApdu = new CommandApdu (command);
					if (cmdApdu.getData ().getLength () > 0 && cmdApdu.isLePresent ())
					{
						clonedCommand = cmdApdu.toBytes ();
					}
					cmdApdu.getData ().zeroFill ();
				}
				catch (Exception e)
				{
					// Nop
				}
			}
			Bytes cmdToUse =
				clonedCommand != null ? clonedCommand : command;
			return _pcsc.transmit (_hCard, _pcscProtocol, cmdToUse);
		}
		catch (PcscException e)
		{
			if (pcscCleanup (e))
			{
				throw new ChannelClosedException (e);
			}
			else
			{
				throw e;
			}
		}
		finally
		{
			if (clonedCommand != null)
			{
				clonedCommand.zeroFill ();
			}
		}
	}

	/**
		Sends a ISO 7816 command APDU and returns the response received.
		@param command The command APDU sent to the card.
		@return The response APDU received from the card.
		@throws ChannelClosedException if this channel has been closed.
		@throws TerminalException in case of other terminal errors.
	 */
	@Override
	protected ResponseApdu internalSend (CommandApdu command)
	throws
		TerminalException
	{
		if (_hCard == 0)
		{
			throw new ChannelClosedException ();
		}
		Bytes bytes = null;
		try
		{
			//	For T=0, commands with both data and Le are encoded from a copy of the APDU
			//	whose data is wiped afterwards.
			if (_pcscProtocol == 1
				&& (command.getData ().getLength () > 0 && command.isLePresent ()))
			{
				CommandApdu cmdApdu = (CommandApdu) command.clone ();
				bytes = cmdApdu.toBytes ();
				cmdApdu.getData ().zeroFill ();
			}
			else
			{
				bytes = command.toBytes ();
			}
			// The encoded bytes are zero-filled in finally on every path, whichever branch
			// produced them.
			return ResponseApdu.createChecked (_pcsc.transmit (_hCard, _pcscProtocol, bytes));
		}
		catch (PcscException e)
		{
			if (pcscCleanup (e))
			{
				throw new ChannelClosedException (e);
			}
			else
			{
				throw e;
			}
		}
		catch (TerminalException e)
		{
			throw e;
		}
		finally
		{
			if (bytes != null)
			{
				bytes.zeroFill ();
			}
		}
	}

	/**
		Modal method that blocks the current context until a card has been removed or no card has been
		present at all.
		@param timeout Timeout in milliseconds to wait.
		@return True if the card has been removed, false otherwise.
		@throws ChannelClosedException in case of I/O errors.
		@throws PcscException in case of PC/SC errors.
	 */
	@Override
	protected boolean internalWaitForCardAbsent (int timeout)
	throws
		ChannelClosedException,
		PcscException
	{
		int state = 0;
		try
		{
			state =
				_pcsc.getStatus (
					_context,
					0,
					getChannelConfig ().getName (),
					state);
			// Blocks only while a card is present. If none is present, this returns true without
			// waiting. Passing the first state back lets the second call return once it differs.
			// Any negative timeout is passed as -1.
			if ((state & 0x20) == 0x20)
			{
				if (timeout < 0)
				{
					timeout = -1;
				}
				state =
					_pcsc.getStatus (
						_context,
						timeout,
						getChannelConfig ().getName (),
						state);
			}
		}
		catch (PcscException e)
		{
			pcscCleanup (e);
			throw e;
		}
		// No in-use bit is set, so our card connection no longer exists and local card state is
		// cleaned up.
		if ((state & _ReaderStateInuse) == 0)
		{
			cleanupChannel ();
		}
		return ((state & 0x20) != 0x20);
	}

	/**
		Modal method that blocks the current context until a card has been inserted.
		@param timeout Timeout in milliseconds to wait.
		@return True if the card has been inserted, false otherwise.
		@throws ChannelClosedException in case of I/O errors.
		@throws PcscException in case of PC/SC errors.
	 */
	@Override
	protected boolean internalWaitForCardPresent (int timeout)
	throws
		ChannelClosedException,
		PcscException
	{
		int state = 0;
		try
		{
			state =
				_pcsc.getStatus (
					_context,
					0,
					getChannelConfig ().getName (),
					state);
			// Mirror of the absent case: blocks only while no card is present, passing the last
			// state so a change ends the wait.
			if ((state & 0x20) != 0x20)
			{
				if (timeout < 0)
				{
					timeout = -1;
				}
				state =
					_pcsc.getStatus (
						this._context,
						timeout,
						this.getChannelConfig ().getName (),
						state);
			}
		}
		catch (PcscException e)
		{
			pcscCleanup (e);
			throw e;
		}
		if ((state & _ReaderStateInuse) == 0)
		{
			cleanupChannel ();
		}
		return ((state & 0x20) == 0x20);
	}

	/**
		Modal method that blocks the current context until the connection status changes.
		@param timeout Timeout in milliseconds to wait.
		@param connectionStatus Reference to the hardware card connection status, updated
		if a status change has occurred.
		@return True if the connection status has changed, false otherwise.
		@throws ChannelClosedException in case of I/O errors.
		@throws PcscException in case of PC/SC errors.
	 */
	@Override
	protected boolean internalWaitForConnectionStatusChange (
		int timeout,
		IConnectionStatus connectionStatus)
	throws
		ChannelClosedException,
		PcscException
	{
		// Only status objects from internalGetConnectionStatus are accepted. The object is updated
		// in place, and only when the state changed.
		if (connectionStatus instanceof PcscConnectionStatus == false)
		{
			throw new IllegalArgumentException ("Illegal connection status");
		}
		PcscConnectionStatus pcscConnStatus = (PcscConnectionStatus) connectionStatus;
		if (timeout < 0)
		{
			timeout = -1;
		}
		int oldStatus = pcscConnStatus.getEncoding ();
		int newStatus = 0;
		try
		{
			newStatus =
				_pcsc.getStatus (this._context, timeout, this.getChannelConfig ().getName (), oldStatus);
		}
		catch (PcscException e)
		{
			pcscCleanup (e);
			throw e;
		}
		if ((newStatus & _ReaderStateInuse) == 0)
		{
			cleanupChannel ();
		}
		if (oldStatus != newStatus)
		{
			pcscConnStatus.setEncoding (newStatus);
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
		Used for comparing the current active channel configuration with a new configuration. This
		is used when a new slot channel object is created for the same native PC/SC terminal.
		@param config The new channel configuration to compare.
		@return True if the configuration is compatible with the current active channel
		configuration. If they are incompatible this method returns false.
		@throws ChannelStateException if the new configuration is incompatible with the current
		active channel configuration in terms of strict channel demands.
	 */
	@Override
	protected boolean isCompatibleConfig (IChannelConfig config)
	throws
		ChannelStateException
	{
		// A reader is reused only if both name and id match. A match with a different access mode
		// throws instead of returning false.
		if (getChannelConfig ().getName ().equals (config.getName ()))
		{
			if (getChannelConfig ().getId () == config.getId ())
			{
				if (getChannelConfig ().getAccessMode ().equals (config.getAccessMode ()))
				{
					return true;
				}
				else
				{
					throw new ChannelStateException ("slot in use with different access mode");
				}
			}
		}
		return false;
	}

	//	private helpers

	/**
		Cleans up a PC/SC connection in case of an occurred PC/SC exception. In case of slot
		being closed the maximum cleanup is executed.
		@param e The PC/SC exception that has been occurred.
		@throws ChannelClosedException if a maximum cleanup has been executed.
		@return True is a clean up has been executed, false otherwise.
	 */
	private boolean pcscCleanup (PcscException e)
	throws
		ChannelClosedException
	{
		// Slot lost: if cleanupSlot reports a full cleanup, this throws. Otherwise it reports
		// whether the card channel is gone. Card lost: the channel cleanup result is returned.
		// Other errors change nothing and return false.
		if (e.isSlotChannelClosed ())
		{
			if (cleanupSlot ())
			{
				throw new ChannelClosedException (e);
			}
			else
			{
				return _channel == null;
			}
		}
		else
		{
			if (e.isCardChannelClosed ())
			{
				return cleanupChannel ();
			}
			else
			{
				return false;
			}
		}
	}

	/**
		Returns the current status of the PC/SC reader underlying this channel.
		@return The current status of the PC/SC reader underlying this channel.
		@throws PcscException in case of PC/SC errors.
	 */
	private int pcscGetStatus ()
	throws
		ChannelClosedException,
		PcscException
	{
		// A zero timeout makes this a non-blocking poll.
		int state = 0;
		try
		{
			state =
				_pcsc.getStatus (
					_context,
					0,
					getChannelConfig ().getName (),
					state);
		}
		catch (PcscException e)
		{
			pcscCleanup (e);
			throw e;
		}
		if ((state & _ReaderStateInuse) == 0)
		{
			cleanupChannel ();
		}
		return state;
	}

	/**
		Cleans up PC/SC data regarding the channel.
	 */
	private void pcscReleaseCard ()
	{
		if (_hCard != 0)
		{
			try
			{
				//	SCARD_LEAVE_CARD
				_pcsc.disconnect (_hCard, 0);
			}
			catch (Exception e)
			{
				// Nop
			}
			_hCard = 0;
		}
		// State is reset even without a handle, so repeated calls are harmless. Disconnect errors
		// are ignored so teardown always finishes.
		_pcscProtocol = 0;
		_exclusiveCount = 0;
		_resetInfo = null;
		_activeProtocol = null;
	}

	/**
		Converts a PC/SC active protocol identifier and updates the internal data structure.
		@param pcscProtocol The PC/SC protocol to translate.
	 */
	private void updateActiveProtocol (int pcscProtocol)
	{
		// The raw value is kept even when unknown. The send paths test _pcscProtocol == 1 for T=0,
		// so an unknown value such as 3 sends commands unchanged.
		_pcscProtocol = pcscProtocol;
		_activeProtocol = TransportProtocolId.Unknown;
		switch (_pcscProtocol)
		{
		case 1:
			_activeProtocol = TransportProtocolId.T0;
			break;

		case 2:
			_activeProtocol = TransportProtocolId.T1;
			break;

		default:
			// Just jump over unknown protocol.
			break;
		}
	}

	/**
	 * A zero open timeout skips waiting. A negative one is passed as -1. Errors are swallowed
	 * because connecting afterwards reports them.
	 */
	private void waitForCardToConnect (IChannelConfig config)
	{

		int timeout = config.getOpenTimeout ();
		if (timeout != 0)
		{
			try
			{
				int state = 0;
				state = _pcsc.getStatus (this._context, 0, this.getChannelConfig ().getName (), state);
				if ((state & 0x20) == 0)
				{
					if (timeout < 0)
					{
						timeout = -1;
					}
					state =
						_pcsc.getStatus (this._context, timeout, this.getChannelConfig ().getName (), state);
				}
			}
			catch (Exception e)
			{
				// ignored - a failure shows up when connecting afterwards.
			}
		}
	}


	//	inner classes

	/**
		Implementation of {@link IConnectionStatus} for PC/SC connections.
	 */
	private class PcscConnectionStatus implements IConnectionStatus
	{
		//	Members

		int _encoding;

		//	Methods

		PcscConnectionStatus (int stat)
		{
			_encoding = stat;
		}

		/**
			Creates a copy of this connection status.
			@return A reference to a copy of the object this method was called on.
		 */
		@Override
		public Object clone ()
		{
			try
			{
				return super.clone ();
			}
			catch (CloneNotSupportedException e)
			{
				throw new RuntimeException ("internal error while cloning a PcctiConnectionStatus");
			}
		}

		int getEncoding ()
		{
			return _encoding;
		}

		/**
			Gets a value indicating whether the card channel represented by this connection status
			is currently in use by other processes or thread contexts.
			@return <code>true</code> if the card channel is in use; otherwise, <code>false</code>.
		 */
		@Override
		public boolean isInUse ()
		{
			// True if either in-use bit (0x80 or 0x100) is set.
			if ((_encoding & PcscSlotChannel._ReaderStateInuse) != 0)
			{
				return true;
			}
			else
			{
				return false;
			}
		}

		/**
			Gets a value indicating whether a card is currently present in the slot represented
			by this connection status.
			@return <code>true</code> if a card is present in the slot; otherwise, <code>false</code>.
		 */
		@Override
		public boolean isPresent ()
		{
			if ((_encoding & 0x20) == 0x20)
			{
				return true;
			}
			else
			{
				return false;
			}
		}

		void setEncoding (int stat)
		{
			_encoding = stat;
		}
	}
}

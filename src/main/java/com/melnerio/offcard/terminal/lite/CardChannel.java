package com.melnerio.offcard.terminal.lite;

import com.melnerio.offcard.terminal.Channel;
import com.melnerio.offcard.terminal.ChannelStateException;
import com.melnerio.offcard.terminal.IResetInfo;
import com.melnerio.offcard.terminal.ITransportProtocolId;
import com.melnerio.offcard.terminal.TerminalException;
import com.melnerio.offcard.terminal.TransportProtocolId;
import com.melnerio.offcard.terminal.util.T0SenderDecorator;
import com.melnerio.offcard.util.Bytes;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Represents a card channel, that is a direct connection to an object
 * providing access to a smartcard.
 */
public abstract class CardChannel extends Channel implements ICardChannel
{
	protected ITransportProtocolId _activeProtocol;
	ApduEventGeneratorSenderDecorator _apduEventGeneratorSender;
	protected ChannelConfig _modifiableConfig;
	protected IResetInfo _resetInfo;
	T0SenderDecorator _t0Sender;
	protected IChannelConfig _unmodifiableConfig;

	/** Opens a channel of the desired type. Used by CardChannelFactory classes
	 * 
	 * NOTE: This static method must not be called by the application,
	 * unless you know what you are doing
	 */
	public static ICardChannel open(IChannelConfig channelConfig)	throws TerminalException
	{
		String creatorClassName = channelConfig.getCreator();

		// The creator must be a class name ending in "CardChannel"; null is rejected here.
		if ((creatorClassName == null) || !creatorClassName.endsWith("CardChannel"))
			throw new IllegalArgumentException("no card channel class specified");
		try
		{
			Class channelClass = Class.forName(creatorClassName);
			// The class must have a public static open(IChannelConfig); it is invoked with a null
			// receiver.
			Method method = channelClass.getMethod("open",
				new Class[] {IChannelConfig.class});
			return (ICardChannel)method.invoke(null, new Object[] {channelConfig});
		}
		catch(InvocationTargetException ex)
		{
			// Exceptions thrown inside open are unwrapped. TerminalException and RuntimeException
			// pass through unchanged, and any other checked throwable becomes
			// IllegalArgumentException.
			Throwable target = ex.getTargetException();
			if (target instanceof TerminalException)
				throw (TerminalException)target;
			else if (target instanceof RuntimeException)
				throw (RuntimeException)target;
			else
				throw new IllegalArgumentException("invocation exception: " + target.getMessage());
		}
		catch (Exception ex)
		{
			// Covers a missing class or method, access errors, and a result that is not an
			// ICardChannel. Exceptions thrown from the catch above are not caught here.
			throw new IllegalArgumentException("invalid or not accessible card channel class specified: " + ex.getMessage());
		}
	}
	
	/**
	 * Creates a channel object.
	 * 
	 * @param channelConfig the expected channel configuration
	 * @param resetInfo     information sent by the card on reset. Sub-classes
	 *                      must pass the received reset info here; it must not be null.
	 */
	protected CardChannel(IChannelConfig channelConfig, IResetInfo resetInfo)
	{
		// A null reset info is rejected before any field is set.
		if (resetInfo == null)
			throw new NullPointerException();
			
		// Stays Unknown until a subclass assigns the negotiated protocol.
		_activeProtocol = TransportProtocolId.Unknown;
		_modifiableConfig = channelConfig.modifiableClone();
		// getChannelConfig and all APDU events use this unmodifiable view. _modifiableConfig is
		// for the subclass's own changes.
		_unmodifiableConfig = _modifiableConfig.unmodifiable();
		_resetInfo = resetInfo;
		// Same order as IfdsimChannel: the T0 decorator is outermost and the event generator wraps
		// the previous sender. Listeners see the APDUs that T=0 handling actually passes down.
		_apduEventGeneratorSender = new ApduEventGeneratorSenderDecorator(_unmodifiableConfig, _currentSender);
		_t0Sender = new T0SenderDecorator(_apduEventGeneratorSender);
		_currentSender = _t0Sender;
	}
	
    /**
     * Adds a channel listener and starts notifying it about events for the channel.
     * <p>
     * Adding an APDU listener may cause extra overhead for transferring the
     * data, since a new buffer must be created for each APDU transferred.
     * 
     * @param listener the channel listener to add
     */
    public void addApduListener(IChannelListener listener)
    {
    	_apduEventGeneratorSender.getGenerator().addListener(listener);
    }

    /**
     * Begins an exclusive access sequence to the card 
     */
	public void beginExclusive() throws ChannelStateException
	{
		// assertOpen throws ChannelStateException on a closed channel before any subclass hook
		// runs.
		assertOpen();
		internalBeginExclusive();
	}

	/**
	 * Closes the channel.
	 * 
	 * @param disposition describes the action to take at close. The value must be
	 *                    one of the disposition constants and is interpreted
	 *                    correspondingly.
	 */
	public void close(String disposition) throws ChannelStateException
	{
		assertOpen();
		internalClose(disposition);
	}
	
	/**
	 * Sends a device-specific control command to the card interface device.
	 * <p>
	 * This is a low-level method. The caller must know the control code as well
	 * as the layout of the input and output buffers.
	 * 
	 * @param data the device-specific control command
	 * @return     the response bytes from the card interface device
	 */
	public Bytes control(Bytes data) throws ChannelStateException
	{
		assertOpen();

	    // notify registered listeners of the control data
		_apduEventGeneratorSender.getGenerator().notifyControlSent((Bytes)data.clone());
		// Control data bypasses the sender chain, so T=0 handling never applies. Only
		// IControlListener instances get these events, and listeners see clones. If
		// internalControl throws, no received event is sent.
		Bytes response = internalControl(data);
		_apduEventGeneratorSender.getGenerator().notifyControlReceived((Bytes)response.clone());
		return response;
	}
	
	/**
	 * Gets an object representing the configuration for the connection.
	 */
	public IChannelConfig getChannelConfig()
	{
		// Callers always get the unmodifiable view, never _modifiableConfig.
		return _unmodifiableConfig;
	}

	/**
	 * End the exclusive access to the card that was set by beginExclusive.
	 */
	public void endExclusive() throws ChannelStateException
	{
		assertOpen();
		internalEndExclusive();
	}

	public ITransportProtocolId getActiveProtocol()
	{
		return _activeProtocol;
	}

	public IResetInfo getResetInfo()
	{
		return _resetInfo;
	}
	
	/**
	 * @return a flag indicating whether T=0 APDU handling is enabled for Send commands. 
	 */
	public boolean getT0Handling()
	{
		return _t0Sender.isEnabled();
	}
	
	// internal method
	protected abstract void internalBeginExclusive();

	/**
	 * Closes the connection and releases all resources.
	 * Inheritance interface.
	 */
	protected abstract void internalClose(String disposition);

	/**
	 * Sends the given command to the connected device.
	 * Inheritance interface.
	 *
	 * @param data
	 *            the binary data to send
	 * @return the binary response data
	 */
	protected abstract Bytes internalControl(Bytes data);
	protected abstract void internalEndExclusive();

	/**
	 * Checks whether this connection is still open.
	 *
	 * @return <code>true</code> if and only if connection is open
	 */
	protected abstract boolean internalIsAlive();

	public boolean isAlive()
	{
		// A closed channel reports false without asking the subclass.
		if (!_isOpen)
			return false;

		return internalIsAlive();
	}

	/**
	 * Removes all APDU listeners
	 */
	public void removeAllApduListeners()
	{
		_apduEventGeneratorSender.getGenerator().removeAllListeners();
	}

	/**
	 * Removes an APDU listener. 
	 * 
	 * @param listener the APDU listener to remove
	 */
	public void removeApduListener(IChannelListener listener)
	{
		_apduEventGeneratorSender.getGenerator().removeListener(listener);
	}

	/**
	 * Enables or disables T=0 APDU handling.
	 * 
	 * @param enable a flag indicating whether the T=0 APDU handling should be enabled 
	 *               for Send commands.
	 */
	public void setT0Handling(boolean enable)
	{
		if (enable)
			_t0Sender.enable();
		else
			_t0Sender.disable();
	}

	/**
	 * Enables or disables automatic chaining of data sent in envelope commands.
	 * 
	 * @param enable a flag indicating whether chaining should be enabled.
	 * Specify {@code true} to enable; {@code false} to disable.
	 */	
	public void enableT0EnvelopeChaining(boolean enable)
	{
		_t0Sender.enableEnvelopeChaining(enable);
	}

	/**
	 * @return a flag indicating whether chaining of the data sent in an envelope command
	 *          is enabled.
	 */
	public boolean isT0EnvelopeChaining()
	{
		return _t0Sender.isEnvelopeChaining();
	}
	
	/**
	 * Constants to control the channel close operation
	 */
	public abstract static class Disposition
	{
		/**
		 * The specified disposition constant for the session close operation
		 */
		public static final String Reset = "Reset";

		/**
		 * The specified disposition constant for the session close operation
		 */
		public static final String Unpower = "Unpower";

		/**
		 * The specified disposition constant for the session close operation
		 */
		public static final String Leave = "Leave";

		/**
		 * The specified disposition constant for the session close operation
		 */
		public static final String Eject = "Eject";
	}
}

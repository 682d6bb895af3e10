package com.melnerio.offcard.terminal.ifdsim;

import com.melnerio.ifdsim.api.Card;
import com.melnerio.ifdsim.api.SCData;
import com.melnerio.offcard.terminal.Atr;
import com.melnerio.offcard.terminal.Channel;
import com.melnerio.offcard.terminal.IResetInfo;
import com.melnerio.offcard.terminal.TerminalException;
import com.melnerio.offcard.terminal.lite.ApduEventGeneratorSenderDecorator;
import com.melnerio.offcard.terminal.lite.IApduListener;
import com.melnerio.offcard.terminal.util.T0SenderDecorator;
import com.melnerio.offcard.util.Bytes;

public class IfdsimChannel extends Channel
{
	ApduEventGeneratorSenderDecorator _apduEventGeneratorSender;

	Card _card;
	T0SenderDecorator _t0Sender;

	public IfdsimChannel(Card card)
	{
		if (card == null)
			throw new NullPointerException("card must not be null");
		_card = card;
		// Wraps the sender that Channel had set up. The configuration is null, so every ApduEvent
		// from this channel has a null configuration.
		_apduEventGeneratorSender = new ApduEventGeneratorSenderDecorator(null, _currentSender);
		_t0Sender = new T0SenderDecorator(_apduEventGeneratorSender);
		// The chain is now T0 decorator, then event generator, then the previous sender. Listeners
		// therefore see each APDU as the T=0 layer passes it down, not the caller's original
		// request.
		_currentSender = _t0Sender;
	}

	/**
	 * Adds an APDU listener and starts notifying it about APDUs sent and received.
	 * 
	 * @param listener the APDU listener to add
	 */
	public void addApduListener(IApduListener listener)
	{
		_apduEventGeneratorSender.getGenerator().addListener(listener);
	}

	@Override public IResetInfo getResetInfo()
	{
		// Builds a new Atr from the card on every call; nothing is cached.
		return new Atr(new Bytes(_card.getATR().toShortArray()));
	}

	/**
	 * Returns the status of T=0 APDU handling.
	 * 
	 * @return a flag indicating whether the T=0 APDU handling is enabled for Send commands. If enabled, 
	 * the responses to GetResponse APDUs are retrieved automatically by the channel.
	 */
	public boolean getT0Handling()
	{
		return _t0Sender.isEnabled();
	}

	@Override protected void internalReset(String initialization)
	{
		// Leave does nothing. Reset and Unpower wrap card failures in TerminalException, and any
		// other value throws IllegalArgumentException.
		if (Initialization.Leave.equals(initialization))
		{
			// nothing to do here
		}
		else if (Initialization.Reset.equals(initialization))
			try { _card.reset(); } catch(Exception ex) { throw sneakyThrow(new TerminalException(ex)); }
		else if (Initialization.Unpower.equals(initialization))
			try { _card.deactivate(); _card.activate(); } catch(Exception ex) { throw sneakyThrow(new TerminalException(ex)); }
		else
			throw new IllegalArgumentException("unknown initialization");
	}

	@Override protected Bytes internalSend(Bytes data)
	{
		try
		{
			// Bytes and SCData are converted through short arrays in both directions.
			return new Bytes(_card.send(new SCData(data.toShortArray())).toShortArray());
		}
		catch(Exception ex)
		{
			// internalSend does not declare TerminalException, so sneakyThrow rethrows it
			// unchecked. Callers still receive an actual TerminalException.
			throw sneakyThrow(new TerminalException(ex));
		}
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
	public void removeApduListener(IApduListener listener)
	{
		_apduEventGeneratorSender.getGenerator().removeListener(listener);
	}

	/**
	 * Enables or disables T=0 APDU handling.
	 * 
	 * @param enable a flag indicating whether the T=0 APDU handling should be enabled 
	 *               for Send commands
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

	// throws a checked exception from a method that does not declare it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		// The cast to T is erased at runtime, so the throwable propagates unchanged. The method
		// never returns; its return type only lets callers write "throw sneakyThrow(...)".
		throw (T)thrown;
	}
}

/*
 * Implements the protocol-3 secure channel over a terminal channel. Commands are encrypted with a
 * counter-based block and then C-MACed; responses have their R-MAC checked and are decrypted,
 * depending on the level. _counter is shared by command encryption, response decryption and
 * decryptData. responseCheckSCP03 advances it in a finally block, so the command and response of
 * one exchange use the same counter value. initializeAuthentication must run while the level is
 * None.
 */
package com.melnerio.offcard.gp.card.securechannel;

import com.melnerio.offcard.gp.card.apdu.IGpApduBuilder;
import com.melnerio.offcard.gp.keysets.IGpSecureChannelKeySet;
import com.melnerio.offcard.terminal.IChannel;
import com.melnerio.offcard.terminal.TerminalException;
import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.CommandApdu;
import com.melnerio.offcard.util.ResponseApdu;

import java.math.BigInteger;

public class GpSecureChannel03 extends GpSecureChannel
{
	private static final BigInteger COUNTER_INCREMENT = new BigInteger("1", 10);

	/**
	 * A BigInteger cannot overflow; getCounter keeps only the low 16 bytes of its byte form.
	 */
	protected BigInteger _counter  = new BigInteger("0", 10);

	public GpSecureChannel03(IChannel channel, Bytes secureChannelData, IGpApduBuilder apduBuilder)
	{
		super(channel, secureChannelData, apduBuilder);
		// This 16-byte ICV is what verifyResponseMac receives for each response.
		_icv = new Bytes(16);

		// The option comes from byte 12 of the secure channel data; its bits 0x20 and 0x40 gate
		// the Mac, CEncMac and EncMac levels in assertSecurityLevel.
		_implementationOption = secureChannelData.get(12);
	}

	@Override
	protected void assertSecurityLevel(GpSecureChannel.SecurityLevel level)
	{
		if (level == SecurityLevel.Authenticated)
		{
			return;
		}
		if (level == SecurityLevel.CMac)
		{
			return;
		}
		if (level == SecurityLevel.CEncCMac)
		{
			return;
		}
		// Mac and CEncMac need bit 0x20, while EncMac needs both 0x20 and 0x40: option 0x60 or
		// 0x70 passes, but 0x20 alone does not.
		if (level == SecurityLevel.Mac && (_implementationOption & 0x20) == 0x20)
		{
			return;
		}
		if (level == SecurityLevel.CEncMac && (_implementationOption & 0x20) == 0x20)
		{
			return;
		}
		if (level == SecurityLevel.EncMac && (_implementationOption & 0x60) == 0x60)
		{
			return;
		}
		throw new IllegalArgumentException("Security level " + level + " not supported");
	}

	// 16 byte encryption counter block; the response variant has 0x80 as first byte
	protected Bytes getCounter(boolean flag)
	{
		// The byte form is left-padded with zeros to 16 bytes. For a counter whose byte form is
		// the single byte 05, the result is 15 zero bytes then 05, and with flag set it becomes 80
		// 00 … 00 05.
		Bytes encCounter = new Bytes(_counter, false);
		// adjust to 16 bytes, not required for counter < 2^128
		if (encCounter.getLength() > 16)
		{
			encCounter.remove(0, encCounter.getLength() - 16);
		}
		if (encCounter.getLength() < 16)
		{
			encCounter.insert(0, 16 - encCounter.getLength(), 0);
		}
		if (flag)
		{
			encCounter.set(0, 0x80);
		}
		return encCounter;
	}

	@Override
	public int getProtocolIdentifier()
	{
		return 3;
	}

	public ResponseApdu getVerifiedResponse(ResponseApdu apdu)
			throws GpSecureChannelException
	{
		// Empty data is returned without a MAC check.
		if (apdu.getData().getLength() == 0)
		{
			return apdu;
		}

		// remove mac array

		Bytes macdData = _sessionKeys.verifyResponseMac(apdu.toBytes(), _icv);
		// create modified apdu
		apdu = new ResponseApdu(macdData, apdu.getStatusWord());
		return apdu;
	}

	@Override
	public void initializeAuthentication(IGpSecureChannelKeySet keySet)
	{
		if (_level != SecurityLevel.None)
		{
			throw new IllegalStateException("secure channel already open");
		}
		if (_sessionKeys != null)
		{
			throw new IllegalStateException("secure channel key set already established");
		}
		_sessionKeys = new GpSecureChannel03SessionKeys(keySet, _secureChannelData);
	}

	@Override
	protected ResponseApdu internalSend(CommandApdu commandApdu) throws TerminalException
	{
		CommandApdu adjustedApdu = commandApdu;

		// only encrypt if data exists
		if (_level.usesCEnc() && commandApdu.getData().getLength() > 0)
		{
			// E(data)
			Bytes encrypted = _sessionKeys.encryptCommandData(commandApdu.getData(), getCounter(false));
			adjustedApdu.getData().assign(encrypted);
		}

		if (_level.usesCMac())
		{
			adjustedApdu = getCMacApdu(adjustedApdu);
		}

		ResponseApdu response = _channel.send(adjustedApdu);

		// Besides checking the response, this also advances the counter.
		return responseCheckSCP03(response);
	}

	@Override
	protected void setSecurityLevel(SecurityLevel level)
	{
		// The level is stored without validation, since assertSecurityLevel does the checks; the
		// length set below is 24 with C-MAC and C-ENC, 8 with C-MAC only, and 0 otherwise.
		_level = level;	

		if (level.usesCMac())
		{
			if (level.usesCEnc())
			{
				_apduBuilder.setMaxSecureDataLength(24);
			}
			else
			{
				_apduBuilder.setMaxSecureDataLength(8);
			}
		}
		else
		{
			_apduBuilder.setMaxSecureDataLength(0);
		}


	}

	@Override
	public Bytes decryptData(Bytes encData)
	{
		// Decrypts with the flagged counter block of the current counter, then advances the
		// counter when the level uses C-ENC.
		Bytes data = _sessionKeys.decryptResponseData(encData, getCounter(true));
		if (_level.usesCEnc() & _level.usesCEnc())
			_counter = _counter.add(COUNTER_INCREMENT);

		return data;
	}

	@Override
	protected ResponseApdu internalChainingSend(CommandApdu commandApdu, Bytes lastBlockData)
			throws TerminalException
	{
		commandApdu = (CommandApdu) commandApdu.clone();
		Bytes cmdData = commandApdu.getData();

		if (_level.usesCEnc() && commandApdu.getData().getLength() > 0)
		{
			Bytes encrypted = _sessionKeys.encryptCommandData(cmdData, getCounter(false));
			commandApdu.getData().assign(encrypted);
		}

		// Last-block data is appended only at C-MAC levels; the CLA update sets bit 0x04 and
		// clears the two low bits, so 0x80 becomes 0x84.
		if (_level.usesCMac() && lastBlockData != null && lastBlockData.getLength() > 0)
		{
			cmdData.append(lastBlockData);
			commandApdu.getData().assign(cmdData);
			commandApdu.setCla((commandApdu.getCla() | 4) & 0xFC);
		}

		ResponseApdu response = _channel.send(commandApdu);

		return responseCheckSCP03(response);
	}

	private ResponseApdu responseCheckSCP03(ResponseApdu response)
			throws GpSecureChannelException
	{
		try
		{
			// The R-MAC check runs before decryption, so the MAC is verified over the response as
			// received.
			if (_level.usesRMac())
			{
				response = getVerifiedResponse(response);
			}

			if (_level.usesREnc() && response.getData().getLength() > 0)
			{
				Bytes decrypted = _sessionKeys.decryptResponseData(response.getData(), getCounter(true));
				response.getData().assign(decrypted);
			}
		}	
		finally
		{
			// The counter advances when the level name is CEncMac, Mac or CEncCMac, or at any
			// level when the status word is not 0x6310: CMac with 9000 advances, CMac with 6310
			// does not. Being in finally, this also runs when verification throws.
			if ((_level.toString().equalsIgnoreCase("CEncMac") || 
					(_level.toString().equalsIgnoreCase("Mac") || (_level.toString().equalsIgnoreCase("CEncCMac")) || 
							response.getStatusWord() != 0x6310))) 
				_counter = _counter.add(COUNTER_INCREMENT);	
		}

		return response;
	}

}

/*
 * Wraps a terminal channel as a GlobalPlatform secure channel with protocol identifier 2.
 * initializeAuthentication must run first, while the level is still None, because it builds the
 * session keys that the later steps rely on. Once a level is set, each command goes through
 * appendMac, which adds a C-MAC and may encrypt the data. It also stores the ICV that the next MAC
 * chains from. Chained sends take a separate path that encrypts the data and appends
 * caller-supplied chain data, and responses are returned as received.
 */
package com.melnerio.offcard.gp.card.securechannel;

import com.melnerio.offcard.gp.card.apdu.IGpApduBuilder;
import com.melnerio.offcard.gp.keysets.IGpSecureChannelKeySet;
import com.melnerio.offcard.terminal.IChannel;
import com.melnerio.offcard.terminal.TerminalException;
import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.CommandApdu;
import com.melnerio.offcard.util.ResponseApdu;

public class GpSecureChannel02 extends GpSecureChannel
{

	public GpSecureChannel02(IChannel channel, Bytes secureChannelData, IGpApduBuilder apduBuilder)
	{
		super(channel, secureChannelData, apduBuilder);
		// The option is read from the hex property Scp.Option of the card's GP version and
		// defaults to 0x15; bit 0x10 of it decides below whether ICVs are encrypted.
		assignImplementationOption(_apduBuilder.getGpVersion().getProperties().getHexIntProperty("Scp.Option", 0x15));
	}

	@Override
	protected void assertSecurityLevel(GpSecureChannel.SecurityLevel level)
	{
		if (level == GpSecureChannel.SecurityLevel.Authenticated)
		{
			return;
		}
		if (level == GpSecureChannel.SecurityLevel.CMac)
		{
			return;
		}
		if (level == GpSecureChannel.SecurityLevel.CEncCMac)
		{
			return;
		}
		if (level == GpSecureChannel.SecurityLevel.Mac)
		{
			return;
		}
		if (level == GpSecureChannel.SecurityLevel.CEncMac)
		{
			return;
		}
		if (level == GpSecureChannel.SecurityLevel.EncMac)
		{
			return;
		}
		throw new IllegalArgumentException("Security level " + level + " not supported");
	}

	@Override
	public int getProtocolIdentifier()
	{
		return 2;
	}

	@Override
	public void initializeAuthentication(IGpSecureChannelKeySet keySet)
	{
		// Session keys can be set up only once per instance and only before any level is reached,
		// since nothing here clears _sessionKeys.
		if (_level != SecurityLevel.None)
		{
			throw new IllegalStateException("secure channel already open");
		}
		if (_sessionKeys != null)
		{
			throw new IllegalStateException("secure channel key set already established");
		}
		_sessionKeys = new GpSecureChannel02SessionKeys(keySet, _secureChannelData);
	}

	@Override
	protected ResponseApdu internalSend(CommandApdu commandApdu) throws TerminalException
	{
		commandApdu = appendMac(commandApdu);
		return _channel.send(commandApdu);
	}

	@Override
	public CommandApdu appendMac(CommandApdu commandApdu)
	{
		CommandApdu macApdu = commandApdu;
		if (_level == SecurityLevel.CMac || _level == SecurityLevel.CEncCMac)
		{
			macApdu = getCMacApdu(commandApdu);
			// The rightmost 8 bytes of the MACed data are taken as the MAC itself.
			Bytes mac = macApdu.getData().getRight(8);

			// With bit 0x10 set (the default 0x15 has it, since 0x15 & 0x10 = 0x10), the next ICV
			// is the MAC single-DES encrypted under the left half of the session C-MAC key;
			// otherwise the MAC is used as is.
			if ((_implementationOption & 0x10) == 0x10)
			{
				_icv = _sessionKeys.encryptIcv(mac);
			}
			else
			{
				_icv = mac;
			}

			// the plain command data is encrypted, then the MAC is appended
			if (_level == SecurityLevel.CEncCMac && commandApdu.getData().getLength() > 0)
			{
				Bytes cmdData = _sessionKeys.encryptCommandData(commandApdu.getData());
				cmdData.append(mac);
				macApdu.getData().assign(cmdData);
			}
		}

		return macApdu;
	}

	@Override
	public ResponseApdu internalChainingSend(CommandApdu commandApdu, Bytes chainData)
			throws TerminalException
	{
		// Works on a clone of the command; unlike appendMac, no MAC is computed here, and the
		// caller supplies chainData instead.
		commandApdu = (CommandApdu) commandApdu.clone();
		Bytes cmdData = commandApdu.getData();

		if (cmdData.getLength() > 0 && _level == SecurityLevel.CEncCMac)
		{
			cmdData = _sessionKeys.encryptCommandData(commandApdu.getData());
			commandApdu.getData().assign(cmdData);
		}

		if (chainData != null && chainData.getLength() > 0)
		{
			cmdData.append(chainData);
			commandApdu.getData().assign(cmdData);
			// Sets bit 0x04 and clears the two low bits of CLA: 0x80 becomes 0x84, and 0x81 also
			// becomes 0x84.
			commandApdu.setCla((commandApdu.getCla() | 4) & 0xFC);
			// chainData becomes the ICV for the next command, encrypted under the same bit-0x10
			// rule as in appendMac.
			if ((_implementationOption & 0x10) == 0x10)
			{
				_icv = _sessionKeys.encryptIcv(chainData);
			}
			else
			{
				_icv = chainData;
			}
		}

		return _channel.send(commandApdu);
	}

	@Override
	protected void setSecurityLevel(GpSecureChannel.SecurityLevel level)
	{
		// Each accepted level is stored and passed to the APDU builder as a maximum secure data
		// length: 0 for None and Authenticated, 8 for CMac, 16 for the four others; an unknown
		// level throws before _level changes.
		if (level == GpSecureChannel.SecurityLevel.None)
		{
			_level = level;
			_apduBuilder.setMaxSecureDataLength(0);
		}
		else if (level == GpSecureChannel.SecurityLevel.Authenticated)
		{
			_level = level;
			_apduBuilder.setMaxSecureDataLength(0);
		}
		else if (level == GpSecureChannel.SecurityLevel.CMac)
		{
			_level = level;
			_apduBuilder.setMaxSecureDataLength(8);
		}
		else if (level == GpSecureChannel.SecurityLevel.CEncCMac)
		{
			_level = level;
			_apduBuilder.setMaxSecureDataLength(16);
		}
		else if (level == GpSecureChannel.SecurityLevel.Mac)
		{
			_level = level;
			_apduBuilder.setMaxSecureDataLength(16);
		}
		else if (level == GpSecureChannel.SecurityLevel.CEncMac)
		{
			_level = level;
			_apduBuilder.setMaxSecureDataLength(16);
		}
		else if (level == GpSecureChannel.SecurityLevel.EncMac)
		{
			_level = level;
			_apduBuilder.setMaxSecureDataLength(16);
		}
		else
		{
			throw new IllegalArgumentException("Security level " + level + " not supported");
		}
	}

	@Override
	public Bytes decryptData(Bytes encData)
	{
		// Returns the input unchanged; no response decryption is done for this protocol.
		return encData;
	}

}

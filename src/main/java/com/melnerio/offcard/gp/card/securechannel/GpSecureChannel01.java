/*
 * Implements secure channel protocol 01 on the shared channel logic. It accepts only the
 * Authenticated, C-MAC and C-ENC plus C-MAC levels and builds SCP01 session keys from a key set.
 * On each protected send it appends a MAC, chains it into the next ICV and, at the encryption
 * level, enciphers the data. Each level change also tells the APDU builder how many bytes of
 * overhead to reserve.
 */
package com.melnerio.offcard.gp.card.securechannel;

import com.melnerio.offcard.gp.card.apdu.IGpApduBuilder;
import com.melnerio.offcard.gp.keysets.IGpSecureChannelKeySet;
import com.melnerio.offcard.terminal.IChannel;
import com.melnerio.offcard.terminal.TerminalException;
import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.CommandApdu;
import com.melnerio.offcard.util.IProperties;
import com.melnerio.offcard.util.ResponseApdu;

public class GpSecureChannel01 extends GpSecureChannel {
    public GpSecureChannel01(IChannel channel, Bytes secureChannelData, IGpApduBuilder apduBuilder)
    {
        super(channel, secureChannelData, apduBuilder);

		IProperties          properties       = _apduBuilder.getGpVersion().getProperties();

		// Scp.Option is read as hex and defaults to 0x05; the security domain data may still
		// override it.
		assignImplementationOption(properties.getHexIntProperty("Scp.Option", 0x05));
	}




	@Override
	protected void assertSecurityLevel(SecurityLevel securityLevel) {
		if (securityLevel == SecurityLevel.Authenticated) {
			;// ok
		} else if (securityLevel == SecurityLevel.CMac) {
			;// ok
		} else if (securityLevel == SecurityLevel.CEncCMac) {
			;// ok
		} else {
			throw new IllegalArgumentException("Security level " + securityLevel
					+ " not supported");
		}
	}

    @Override
    public int getProtocolIdentifier() {
        return Protocol.Scp01;
    }

    @Override
    public void initializeAuthentication(IGpSecureChannelKeySet keySet)
    {
		if (_level != SecurityLevel.None)
			throw new IllegalStateException("secure channel already open");
		if (_sessionKeys != null)
			throw new IllegalStateException(
					"secure channel key set already established");

		// If the key object's constructor throws, _sessionKeys stays null, so the array form of
		// initializeAuthentication can try the next key set.
		_sessionKeys = new GpSecureChannel01SessionKeys(keySet, _secureChannelData);
	}

    @Override
    protected ResponseApdu internalSend(CommandApdu apdu)
            throws TerminalException {
        ResponseApdu resp = null;
		CommandApdu cmdApdu = apdu;

		// Any other level, such as Authenticated reached here while encapsulated SCP03 is set,
		// sends the command unchanged.
		if ((_level == SecurityLevel.CMac) || (_level == SecurityLevel.CEncCMac)) {
			cmdApdu = getCMacApdu(cmdApdu);

			Bytes mac;
			// the MAC becomes the next ICV, encrypted first if implementation option bit 0x10 is set
			mac = cmdApdu.getData().getRight(8);

	        // With the default option 0x05, bit 0x10 is clear and the plain MAC becomes the ICV;
	        // with 0x15 it is first enciphered with the C-MAC key.
	        if((_implementationOption & 0x10) == 0x10)
	        	_icv = _sessionKeys.encryptIcv(mac);
	        else
	        	_icv = mac;

			// The MAC was computed over the plain data; only afterwards is the data replaced by
			// its ciphertext followed by that same MAC.
			if ((_level == SecurityLevel.CEncCMac) && (apdu.getData().getLength() > 0)) {
				// Empty commands shall not be encrypted in secure channel protocol '01'
				Bytes l = _sessionKeys.encryptCommandData(apdu.getData());
				l.append(mac);
				cmdApdu.getData().assign(l);
			}

		}
		resp = _channel.send(cmdApdu);

		return resp;
    }

    @Override
    protected void setSecurityLevel(SecurityLevel level)
    {
		// Overhead reserved per level is 0 for None and Authenticated, 8 for C-MAC and 16 for
		// C-ENC plus C-MAC; any other level throws.
		if (level == SecurityLevel.None)
    	{
			_level = level;
			_apduBuilder.setMaxSecureDataLength(0);
    	}
		else if (level == SecurityLevel.Authenticated)
		{
			_level = level;
			_apduBuilder.setMaxSecureDataLength(0);
		}
		else if (level == SecurityLevel.CMac)
		{
			_level = level;
			_apduBuilder.setMaxSecureDataLength(8);
		}
		else if (level == SecurityLevel.CEncCMac)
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
    public Bytes decryptData(Bytes data) {
		return data;
	}

    @Override
    protected ResponseApdu internalChainingSend(CommandApdu cmdApdu, Bytes origData) {
        return null;
    }
}

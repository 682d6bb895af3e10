/*
 * Holds a secure channel's security level, protocol identifier, implementation option and key
 * diversification data, set in the constructor and only read afterwards.
 */
package com.melnerio.offcard.gp.card.securechannel;

import com.melnerio.offcard.util.Bytes;

public class GpSecureChannelInfo implements IGpSecureChannelInfo {

    private int _protocolIdentifier;
	private int _implementationOption;
	private Bytes _keyDivData;
	private GpSecureChannel.SecurityLevel _securityLevel;

	public GpSecureChannelInfo(GpSecureChannel.SecurityLevel securityLevel, int protocolIdentifier, int implementationOption, Bytes keyDivData) {
		_securityLevel = securityLevel;
        _protocolIdentifier = protocolIdentifier;
        _implementationOption = implementationOption;
		// The Bytes reference is stored as passed, so later changes made through it show in
		// getKeyDivData.
		_keyDivData = keyDivData;
	}

    public int getImplementationOption() {
        return _implementationOption;
    }

    public Bytes getKeyDivData() {
		return _keyDivData;
	}

    public int getProtocolIdentifier() {
        return _protocolIdentifier;
    }

    public GpSecureChannel.SecurityLevel getSecurityLevel() {
		return _securityLevel;
	}
}

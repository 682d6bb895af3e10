/*
 * init receives the command set, key version and keys. establishSecureChannel builds a
 * SecureChannelAPDUSession from an APDU session, the host challenge and the INITIALIZE UPDATE
 * response.
 */
package com.melnerio.offcard.trex.smartcard.globalplatform;

import com.melnerio.offcard.trex.smartcard.iso7816.APDUResponse;
import com.melnerio.offcard.trex.smartcard.iso7816.APDUSession;

import java.io.IOException;

public interface SecureChannelProtocol {

	void init(GlobalPlatformCommandSet gpcs, byte keyVersion, byte[] udk, byte[] kek, byte[] dek);

	byte getID();

	SecureChannelAPDUSession establishSecureChannel(APDUSession apduSession, byte[] hostChallenge,
			APDUResponse initializeUpdateResponse, SecurityLevel securityLevel) throws IOException;

}

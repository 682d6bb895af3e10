/*
 * Defines the per-session secure-channel state, which is bound to one session. It holds the
 * security level, supplies session information, encrypts sensitive data and is cloned for each
 * session copy.
 */
package com.melnerio.offcard.trex.smartcard.globalplatform;

import com.melnerio.offcard.trex.core.data.ByteSequence;

public interface SecureChannelContext extends Cloneable {

	void setSession(SecureChannelAPDUSession sc);

	byte getID();

	SecurityLevel getSecurityLevel();

	void setSecurityLevel(SecurityLevel level);

	byte[] encryptSensitiveData(byte[] data, int offset, int length);

	SecureChannelContext clone() throws CloneNotSupportedException;

	ByteSequence getSessionInformation(SCSessionInfoType type);

}

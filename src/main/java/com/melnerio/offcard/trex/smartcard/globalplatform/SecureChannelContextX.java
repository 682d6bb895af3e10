/*
 * Extends SecureChannelContext with a flag that reports requiresExplicitKeyPlainLength.
 */
package com.melnerio.offcard.trex.smartcard.globalplatform;

public interface SecureChannelContextX extends SecureChannelContext {

	boolean requiresExplicitKeyPlainLength();

}

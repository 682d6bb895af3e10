/*
 * Runs the SCP03 handshake that follows an INITIALIZE UPDATE response. init stores copies of the
 * static keys and builds CMAC generators from the static ENC and MAC keys; it must run before
 * establishSecureChannel, which otherwise throws IllegalStateException. establishSecureChannel
 * parses the card's response and derives the ENC, MAC and RMAC session keys with the counter-mode
 * KDF that getDerivationData builds and deriveData runs. It then puts those keys into the
 * transformers of a new secure channel session, checks the card cryptogram and sends the host
 * cryptogram in EXTERNAL AUTHENTICATE.
 */
package com.melnerio.offcard.trex.smartcard.globalplatform;

import com.melnerio.offcard.trex.core.TRex;
import com.melnerio.offcard.trex.core.internal.ClassUtil;
import com.melnerio.offcard.trex.smartcard.iso7816.APDUResponse;
import com.melnerio.offcard.trex.smartcard.iso7816.APDUSession;
import com.melnerio.offcard.xtrex.util.StringUtil;

import java.io.IOException;
import java.util.Arrays;
import java.util.Objects;

/**
 * SCP '03' secure channel protocol.
 */
public final class SCP03 implements SecureChannelProtocol {
	
	/**
	 * Stays null until init runs, and establishSecureChannel uses it to detect that init was never
	 * called.
	 */
	private GlobalPlatformCommandSet gpCmdSet;
	/**
	 * Private copies of the caller's key arrays; the DEK key is passed unchanged into every
	 * session context.
	 */
	private byte[] staticENCkey, staticMACkey, staticDEKkey;
	/**
	 * Keyed with the static keys and used only to derive session keys, never to MAC commands.
	 */
	private SCP03MACTransformer
		encSessionKeyGenerator,
		macSessionKeyGenerator;
	
	/**
	 * 
	 * @see com.melnerio.offcard.trex.smartcard.globalplatform.SecureChannelProtocol#init(com.melnerio.offcard.trex.smartcard.globalplatform.GlobalPlatformCommandSet,
	 * byte, byte[], byte[], byte[])
	 */
	@Override
	public synchronized void init(final GlobalPlatformCommandSet gpCmdSet, final byte protocolId, final byte[] encKey, final byte[] macKey, final byte[] dekKey) {
		// Rejects any protocol byte other than 0x03 before storing anything, so a failed call
		// leaves earlier state intact.
		if (protocolId != getID())
			throw new IllegalArgumentException("Secure Channel Protocol ID must be 0x03 (is 0x" + StringUtil.toHexString(protocolId, 2) + ')');
		this.gpCmdSet = Objects.requireNonNull(gpCmdSet);
		// A null key array fails here with NullPointerException, after gpCmdSet has already been
		// replaced.
		staticENCkey = Arrays.copyOf(encKey, encKey.length);
		staticMACkey = Arrays.copyOf(macKey, macKey.length);
		staticDEKkey = Arrays.copyOf(dekKey, dekKey.length);
		encSessionKeyGenerator = new SCP03MACTransformer(staticENCkey);
		macSessionKeyGenerator = new SCP03MACTransformer(staticMACkey);
	}
	
	/**
	 * 
	 * @see com.melnerio.offcard.trex.smartcard.globalplatform.SecureChannelProtocol#getID()
	 */
	@Override
	public byte getID() {
		return 0x03;
	}
	
	/**
	 * @see com.melnerio.offcard.trex.smartcard.globalplatform.SecureChannelProtocol#establishSecureChannel(APDUSession,
	 * byte[], APDUResponse, SecurityLevel)
	 */
	@Override
	public synchronized SecureChannelAPDUSession establishSecureChannel(final APDUSession session, final byte[] hostChallenge, final APDUResponse resp, final SecurityLevel level) throws IOException {
		if (gpCmdSet == null)
			throw new IllegalStateException("not initialized (call init() first)");
		
		// Byte 12 is the implementation options byte, and its bit 0x10 adds a 3-byte sequence
		// counter; for example, options 0x70 expect 32 data bytes and 0x60 expect 29. Byte 11 must
		// echo protocol 0x03.
		resp.checkOK().checkDataByte(11, getID()).checkDataFieldLength((resp.getDataByte(12) & (byte)0x10) == 0x00 ? 29 : 32);
		
		// parse fields
		
		final byte[]
			keyDiversificationData = resp.getDataRange(0, 10),
			keyInformation = resp.getDataRange(10, 3),
			cardChallenge = resp.getDataRange(13, 8),
			cardCryptogram = resp.getDataRange(21, 8),
			sequenceCounter = (keyInformation[2] & 0x10) != 0x00 ? resp.getDataRange(29, 3) : null;
		
		// calculate session keys
		
		final int
			statENCkeyBitCount = staticENCkey.length * Byte.SIZE,
			statMACkeyBitCount = staticMACkey.length * Byte.SIZE;
		
		// The context is 16 bytes: the first 8 host challenge bytes, then the card challenge in
		// bytes 8 to 15, overwriting any longer host challenge tail.
		final byte[] context = Arrays.copyOf(hostChallenge, 16);
		System.arraycopy(cardChallenge, 0, context, 8, 8);
		
		final byte[]
			encSessionKey = deriveData(encSessionKeyGenerator, getDerivationData(0x04, statENCkeyBitCount, context)),
			macSessionKey = deriveData(macSessionKeyGenerator, getDerivationData(0x06, statMACkeyBitCount, context)),
			rmacSessionKey = deriveData(macSessionKeyGenerator, getDerivationData(0x07, statMACkeyBitCount, context));
		
		// This same instance goes into the session context and computes both cryptograms below.
		final SCP03MACTransformer macSessionKeyTransformer = new SCP03MACTransformer(macSessionKey);
		
		// The response MAC uses the RMAC key, while command encryption and response decryption
		// both use the ENC session key.
		final SCP03Context scpContext = new SCP03Context(
			macSessionKeyTransformer,
			new SCP03EncryptTransformer(encSessionKey),
			staticDEKkey,
			new SCP03MACResponseTransformer(rmacSessionKey),
			new SCP03EncryptResponseTransformer(encSessionKey)
		);
		
		// The session is created through the current test run's context, so establishSecureChannel
		// only works inside a running test.
		final SecureChannelAPDUSession secureChannelAPDUsession = TRex.getCurrentTestRun().getContext().createSession(SecureChannelAPDUSession.class, session, scpContext);

		// Stores the full response data, 29 bytes or 32 when a sequence counter is present. A null
		// counter is stored as is.
		scpContext.setSessionInformation(SCSessionInfoType.INITIALIZE_UPDATE_RESPONSE_DATA, resp.getDataRange(0, sequenceCounter == null ? 29 : 32));
		scpContext.setSessionInformation(SCSessionInfoType.KEY_DIVERSIFICATION_DATA, keyDiversificationData);
		scpContext.setSessionInformation(SCSessionInfoType.KEY_INFORMATION, keyInformation);
		scpContext.setSessionInformation(SCSessionInfoType.KEY_VERSION_NUMBER, keyInformation[0]);
		scpContext.setSessionInformation(SCSessionInfoType.SECURE_CHANNEL_PROTOCOL_IDENTIFIER, keyInformation[1]);
		scpContext.setSessionInformation(SCSessionInfoType.IMPLEMENTATION_OPTIONS, keyInformation[2]);
		scpContext.setSessionInformation(SCSessionInfoType.CARD_CHALLENGE, cardChallenge);
		scpContext.setSessionInformation(SCSessionInfoType.CARD_CRYPTOGRAM, cardCryptogram);
		scpContext.setSessionInformation(SCSessionInfoType.SEQUENCE_COUNTER, sequenceCounter);
		
		// mutual authentication: card cryptogram (CC) verification & host cryptogram (HC) calculation
		
		switch (level) {
			case AUTHENTICATED:
			case SIGNED:
			case ENCRYPTED:
			case FULLY_SIGNED:
			case ENCRYPTED_RESPONSE_SIGNED:
			case FULLY_ENCRYPTED: {
				
				// Derivation constant 0x00 with L = 64 gives an 8-byte cryptogram in one CMAC
				// round.
				final byte[]
					actualCardCryptogram = deriveData(macSessionKeyTransformer, getDerivationData(0x00, 64, context));
				
				// Derivation constant 0x01 gives the host cryptogram, again 8 bytes.
				final byte[]
					hostCryptogram = deriveData(macSessionKeyTransformer, getDerivationData(0x01, 64, context));
				
				// verify card cryptogram
				
				if (!Arrays.equals(actualCardCryptogram, cardCryptogram))
					throw new IOException("failed to verify card cryptogram (actual card cryptogram is " + StringUtil.toHexString(cardCryptogram, 2) + " but should be " + StringUtil.toHexString(actualCardCryptogram, 2) + ')');
				
				// EXTERNAL AUTHENTICATE is sent with security level SIGNED
				
				secureChannelAPDUsession.setSecurityLevel(SecurityLevel.SIGNED);
				
				// send host cryptogram in EXTERNAL AUTHENTICATE, then apply the requested security level
				
				gpCmdSet.externalAuthenticate(secureChannelAPDUsession, level.getBits(), 0x00, hostCryptogram, 0x00).checkOK();
				
				secureChannelAPDUsession.setSecurityLevel(level);
				
				break;
			}
			default:
				// Any level not listed above ends the handshake here, after the session was
				// already created but before EXTERNAL AUTHENTICATE.
				throw new IllegalStateException("failed to establish secure channel (unknown security level: " + level + ')');
		}
		
		return secureChannelAPDUsession;
	}
	
	@Override
	public String toString() {
		return ClassUtil.getSimpleClassName(getClass());
	}
	
	// private utility methods //
	
	/**
	 * Derives data using the NIST SP800-108 key derivation function in CMAC mode with a counter located after the label elements.
	 */
	private static byte[] deriveData(final SCP03MACTransformer mt, final byte[] derivationData) {
		// Bytes 13 and 14 hold L in bits. For example, 0x00 0x80 gives 128 / 8 = 16 bytes.
		final int l = (derivationData[13] << Byte.SIZE | (derivationData[14] & 0xFF) & 0xFFFF) / Byte.SIZE; // output length in bytes, read from the bit length field
		final byte[]
			out = new byte[l + (16 - 1) & ~(16 - 1)]; // round up to next multiple of the AES block size
		for (int i = 0, j = 1; i < l; i += 16) {
			// Byte 15 is the counter, starting at 1 and rising once per 16-byte CMAC block. The
			// caller's array is modified in place.
			derivationData[15] = (byte)j++;
			System.arraycopy(mt.cmac(derivationData), 0, out, i, 16);
		}
		// Cuts the whole blocks down to l bytes, so an 8-byte cryptogram keeps only the first half
		// of one CMAC.
		return Arrays.copyOf(out, l);
	}
	
	/**
	 * Returns the correct input for the NIST SP800-108 key derivation function.
	 */
	private static byte[] getDerivationData(final int constant, final int l, final byte[] context) {
		// Layout: bytes 0 to 10 stay zero as the label, byte 11 is the constant, byte 12 is a zero
		// separator, bytes 13 and 14 are L, byte 15 is the counter and the context follows; a
		// 16-byte context gives 32 bytes.
		final byte[] out = new byte[16 + context.length];
		// Accepts -128 to 255 so that the value fits into one byte after the cast.
		if (!(constant >= Byte.MIN_VALUE && constant <= 255))
			throw new IllegalArgumentException("value " + constant + '/' + "0x" + Integer.toHexString(constant).toUpperCase() + " too large for constant (has more than 8 significant bits)");
		out[11] = (byte)constant;
		out[13] = (byte)(l >> Byte.SIZE);
		out[14] = (byte)l;
		// out[15] = counter, set in deriveData
		System.arraycopy(context, 0, out, 16, context.length);
		return out;
	}
}

package com.melnerio.offcard.trex.smartcard.globalplatform;

import com.melnerio.offcard.trex.core.TRex;
import com.melnerio.offcard.trex.core.data.Bytes;
import com.melnerio.offcard.trex.core.internal.ClassUtil;
import com.melnerio.offcard.trex.smartcard.iso7816.APDUResponse;
import com.melnerio.offcard.trex.smartcard.iso7816.APDUSession;
import com.melnerio.offcard.xtrex.util.StringUtil;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.spec.IvParameterSpec;

/**
 * Implementation of the GlobalPlatform Secure Channel Protocol 02 (SCP02).
 * This class is thread-safe.
 */
public final class SCP02
implements SecureChannelProtocol
{
	/** GlobalPlatform card layer */
	private GlobalPlatformCommandSet gpCmdSet;

	/** The card's ENC key */
	private Key staticENCkey;

	/** The card's MAC key */
	private Key staticMACkey;

	/** The card's DEK key */
	private Key staticDEKkey;


	/**
	 * {@inheritDoc}
	 */
	public synchronized void init(GlobalPlatformCommandSet gpCmdSet,
	                              byte scpID,
	                              byte[] encKey,
	                              byte[] macKey,
	                              byte[] dekKey)
	{
		// The protocol ID is validated before the arguments are checked for null.
		if (scpID != 2) throw new IllegalArgumentException("Secure Channel Protocol ID must be 0x02 (is 0x" + StringUtil.toHexString(scpID, 2) + ')');
		if (gpCmdSet == null) throw new NullPointerException();
		if (encKey == null) throw new NullPointerException();
		if (macKey == null) throw new NullPointerException();
		if (dekKey == null) throw new NullPointerException();
		this.gpCmdSet = gpCmdSet;
		this.staticENCkey = new GPSecretKey(encKey, "DESede");
		this.staticMACkey = new GPSecretKey(macKey, "DESede");
		this.staticDEKkey = new GPSecretKey(dekKey, "DESede");
	}

	public byte getID()
	{
		return 2;
	}

	/**
	 * {@inheritDoc}
	 */
	public synchronized SecureChannelAPDUSession establishSecureChannel(APDUSession apduSession,
	                                                                    byte[] hostChallenge,
	                                                                    APDUResponse initializeUpdateResponse,
	                                                                    SecurityLevel securityLevel)
	throws IOException
	{
		// init must have been called first.
		if (gpCmdSet == null) throw new IllegalStateException("not initialized (call init() first)");

		// verify the status and the length of the data returned in the response data field
		initializeUpdateResponse
		.checkOK()
		.checkDataByte(11, 2)
		.checkDataFieldLength(28);

		final byte[] keyDiversificationData = initializeUpdateResponse.getDataRange(0, 10);
		final byte[] keyInformation = initializeUpdateResponse.getDataRange(10, 2);
		final byte[] sequenceCounter = initializeUpdateResponse.getDataRange(12, 2);
		final byte[] sequenceCounterAndCardChallenge = initializeUpdateResponse.getDataRange(12, 8);
		final byte[] cardCryptogram = initializeUpdateResponse.getDataRange(20, 8);

		try
		{
			Cipher cipher = Cipher.getInstance("DESede/CBC/NoPadding");

			// calculate the session keys from the sequence counter
			byte[] sessionENCkey = createSessionKey(cipher, staticENCkey, new byte[]{ (byte)0x01, (byte)0x82 }, sequenceCounter);
			byte[] sessionMACkey = createSessionKey(cipher, staticMACkey, new byte[]{ (byte)0x01, (byte)0x01 }, sequenceCounter);
			byte[] sessionDEKkey = createSessionKey(cipher, staticDEKkey, new byte[]{ (byte)0x01, (byte)0x81 }, sequenceCounter);

			Key sessionENCkeyKey = new GPSecretKey(sessionENCkey, "DESede");

			// create a (new) context instance used for this session
			SCP02Context scp02Context = new SCP02Context(
			        new SCP02MACTransformer(sessionMACkey),
			        new SCP02EncryptTransformer(sessionENCkey),
			        sessionDEKkey);
			SecureChannelAPDUSession secureChannelSession = TRex.getCurrentTestRun().getContext().createSession(SecureChannelAPDUSession.class, apduSession, scp02Context);

			// store the session information (initialize update response, diversification data etc.)
			scp02Context.setSessionInformation(SCSessionInfoType.INITIALIZE_UPDATE_RESPONSE_DATA, initializeUpdateResponse.getDataRange(0, 28));
			scp02Context.setSessionInformation(SCSessionInfoType.KEY_DIVERSIFICATION_DATA, keyDiversificationData);
			scp02Context.setSessionInformation(SCSessionInfoType.KEY_INFORMATION, keyInformation);
			// Single bytes are stored as one-byte arrays through the varargs parameter.
			scp02Context.setSessionInformation(SCSessionInfoType.KEY_VERSION_NUMBER, keyInformation[0]);
			scp02Context.setSessionInformation(SCSessionInfoType.SECURE_CHANNEL_PROTOCOL_IDENTIFIER, keyInformation[1]);
			// This value is a fixed constant and is not read from the response.
			scp02Context.setSessionInformation(SCSessionInfoType.IMPLEMENTATION_OPTIONS, (byte)0x15);
			scp02Context.setSessionInformation(SCSessionInfoType.CARD_CHALLENGE, new Bytes(sequenceCounterAndCardChallenge).getRange(2, 6).toByteArray());
			scp02Context.setSessionInformation(SCSessionInfoType.CARD_CRYPTOGRAM, cardCryptogram);
			scp02Context.setSessionInformation(SCSessionInfoType.SEQUENCE_COUNTER, new Bytes(sequenceCounterAndCardChallenge).getRange(0, 2).toByteArray());

			// Only authenticating levels are accepted. NO_SECURITY ends in the exception below,
			// after the session has already been created.
			switch (securityLevel)
			{
				case AUTHENTICATED:
				case SIGNED:
				case ENCRYPTED:
				{
					// calculate the expected card cryptogram and the host cryptogram
					byte[] expectedCardCryptogram = calculateCryptogram(cipher, sessionENCkeyKey, hostChallenge, sequenceCounterAndCardChallenge);
					final byte[] hostCryptogram = calculateCryptogram(cipher, sessionENCkeyKey, sequenceCounterAndCardChallenge, hostChallenge);

					// A mismatch stops the setup before EXTERNAL AUTHENTICATE is sent.
					if (!Arrays.equals(expectedCardCryptogram, cardCryptogram))
					{
						throw new IOException("failed to verify card cryptogram (actual card cryptogram is " + StringUtil.toHexString(cardCryptogram, 2) + " but should be " + StringUtil.toHexString(expectedCardCryptogram, 2) + ')');
					}

					// the external authenticate command is sent with MAC
					secureChannelSession.setSecurityLevel(SecurityLevel.SIGNED);

					// create and send the external authenticate command
					gpCmdSet.externalAuthenticate(secureChannelSession, securityLevel.getBits(), (byte)0x00, hostCryptogram, 0X00).checkOK();

					// upgrade to requested security level
					secureChannelSession.setSecurityLevel(securityLevel);

					break;
				}

				default:
				{
					throw new IllegalStateException("failed to establish secure channel (unknown security level: " + securityLevel + ')');
				}
			}

			return secureChannelSession;
		}
		catch (GeneralSecurityException e)
		{
			throw new IllegalStateException(e);
		}
	}


	// other methods
	// -------------

	/**
	 * See {@link Object#toString}.
	 */
	@Override
	public String toString()
	{
		return ClassUtil.getSimpleClassName(getClass());
	}

	/**
	 * Creates a GlobalPlatform SCP02 session key using {@link Cipher#doFinal}.
	 * @param cipher the cipher to use (must be {@code "DESede/CBC/NoPadding"})
	 * @param staticBaseKey the card key this session key is created from
	 * @param derivationData the 2-byte derivation constant of the key type
	 * @param sequenceCounter from the {@link SCSessionInfoType#INITIALIZE_UPDATE_RESPONSE_DATA}
	 * @return the resulting 16-byte session key
	 */
	private static byte[] createSessionKey(Cipher cipher,
	                                       Key staticBaseKey,
	                                       byte[] derivationData,
	                                       byte[] sequenceCounter)
	throws InvalidAlgorithmParameterException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException
	{
		// copyOf zero-fills up to 16 bytes. Example: counter 00 2A gives constant, then 00 2A,
		// then 12 zero bytes. Encrypting this from a zero IV yields the 16-byte key.
		byte[] sessionKey = Arrays.copyOf(derivationData, 16);
		System.arraycopy(sequenceCounter, 0, sessionKey, 2, 2);
		cipher.init(Cipher.ENCRYPT_MODE, staticBaseKey, new IvParameterSpec(new byte[8]));
		return cipher.doFinal(sessionKey);
	}

	/**
	 * Creates a GlobalPlatform cryptogram using {@link Cipher#update} and {@link Cipher#doFinal}.
	 * @param cipher the cipher to use (must be {@code "DESede/CBC/NoPadding"})
	 * @param sessionENCkey the card's session encryption key to use for calculation
	 * @param sequenceCounterOrHostCryptogramInput the first 8 bytes of the cryptogram input
	 * @param cardChallengeOrPadding the second 8 bytes of the cryptogram input
	 * @return the resulting cryptogram (always 8 bytes long)
	 */
	private static byte[] calculateCryptogram(Cipher cipher,
	                                          Key sessionENCkey,
	                                          byte[] sequenceCounterOrHostCryptogramInput,
	                                          byte[] cardChallengeOrPadding)
	throws InvalidAlgorithmParameterException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException
	{
		// The cipher is re-initialized on each call, so one instance can be reused for all
		// cryptograms.
		cipher.init(Cipher.ENCRYPT_MODE, sessionENCkey, new IvParameterSpec(new byte[8]));
		cipher.update(sequenceCounterOrHostCryptogramInput);
		cipher.update(cardChallengeOrPadding);
		// Each input is 8 bytes, so every update emits one full block. doFinal returns only the
		// last ciphertext block, which makes the result 8 bytes.
		return cipher.doFinal(new byte[]{ (byte)0x80, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00 });
	}

}

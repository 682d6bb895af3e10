/*
 * Implements the SCP01 handshake for a GlobalPlatform command set. `init` stores the command set
 * and the static ENC, MAC and DEK keys, and it must run before `establishSecureChannel`.
 * `establishSecureChannel` checks the INITIALIZE UPDATE response and derives 3DES session keys
 * from the card and host challenges. It then builds a session whose `SCP01Context` carries MAC and
 * encryption transformers and records the response fields as session information. Finally it
 * verifies the card cryptogram and completes mutual authentication with EXTERNAL AUTHENTICATE.
 * Both methods are synchronized because they share the stored keys and command set.
 */
package com.melnerio.offcard.trex.smartcard.globalplatform;

import com.melnerio.offcard.trex.core.TRex;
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
 * Secure Channel Protocol with ID {@code 01}.
 */
public final class SCP01 implements SecureChannelProtocol {

    private GlobalPlatformCommandSet gpCmdSet;
    private Key staticENCkey;
    private Key staticMACkey;
    private byte[] staticDEKkey;

    @Override
    public synchronized void init(GlobalPlatformCommandSet gpCmdSet,
                                  byte iSharlID,
                                  byte[] encKey,
                                  byte[] macKey,
                                  byte[] dekKey) {

        // sanity checks
        if (iSharlID != 0x01) {
            // Only protocol ID 0x01 is accepted; any other ID is rejected before any field is
            // assigned.
            throw new IllegalArgumentException(
                    "Secure Channel Protocol ID must be 0x01 (is 0x" + StringUtil.toHexString(iSharlID, 2) + ')');
        }
        // Calling `getClass()` forces a `NullPointerException` for a null argument before any
        // field is assigned.
        gpCmdSet.getClass(); // throws NPE
        encKey.getClass(); // throws NPE
        macKey.getClass(); // throws NPE

        this.gpCmdSet = gpCmdSet;
        // The raw static ENC and MAC bytes are wrapped as DESede keys, so they can be passed
        // straight to the JCE cipher during session key derivation.
        this.staticENCkey = new GPSecretKey(encKey, "DESede");
        this.staticMACkey = new GPSecretKey(macKey, "DESede");
        // The DEK bytes are copied, so later changes to the caller's array do not reach the
        // context built from them.
        this.staticDEKkey = Arrays.copyOf(dekKey, dekKey.length);
    }

    @Override
    public byte getID() {
        return 0x01;
    }

    @Override
    public synchronized SecureChannelAPDUSession establishSecureChannel(APDUSession apduSession,
                                                                        byte[] hostChallenge,
                                                                        APDUResponse initUpdateResponse,
                                                                        SecurityLevel securityLevel)
            throws IOException {

        // A null command set means `init` has not completed, so there are no static keys to derive
        // from.
        if (gpCmdSet == null) {
            throw new IllegalStateException("not initialized (call init() first)");
        }

        // check length and values of card's response
        initUpdateResponse//
                .checkOK()//
                .checkDataByte(11, 0x01) // using SCP 01
                .checkDataFieldLength(28);

        // INITIALIZE UPDATE response layout:
        // [0..9]   key diversification data
        // [10..11] key information (key version number, protocol ID)
        // [12..19] card challenge
        // [20..27] card cryptogram

        final byte[] internalData = initUpdateResponse.getDataRange(0, 10);
        // The slices follow the layout above. For example, the 8-byte card challenge starts at
        // offset 12 and the card cryptogram at offset 20, which is why the response must hold 28
        // bytes.
        final byte[] keyInformation = initUpdateResponse.getDataRange(10, 2);
        final byte[] cardChallenge = initUpdateResponse.getDataRange(12, 8);
        final byte[] cardCryptogram = initUpdateResponse.getDataRange(20, 8);

        // derivation data: card challenge [4..7] || host challenge [0..3] ||
        // card challenge [0..3] || host challenge [4..7]
        final byte[] derivationData = new byte[16];

        // With card challenge C0..C7 and host challenge H0..H7, the derivation data becomes C4..C7
        // H0..H3 C0..C3 H4..H7, which is 16 bytes or two DES blocks.
        System.arraycopy(cardChallenge, 4, derivationData, 0, 4);
        System.arraycopy(hostChallenge, 0, derivationData, 4, 4);
        System.arraycopy(cardChallenge, 0, derivationData, 8, 4);
        System.arraycopy(hostChallenge, 4, derivationData, 12, 4);

        try {
            // ECB without padding works because the derivation data is exactly two blocks. The
            // same cipher instance serves both session keys because `createSessionKey`
            // re-initializes it each time.
            Cipher des3 = Cipher.getInstance("DESede/ECB/NoPadding");
            final byte[] encSessionKey = createSessionKey(des3, staticENCkey, derivationData);
            final byte[] macSessionKey = createSessionKey(des3, staticMACkey, derivationData);

            final GPSecretKey sessionENC = new GPSecretKey(encSessionKey, "DESede");

            // Transformers and context for new session:
            final SCP01Context context = new SCP01Context( //
                    new SCP01MACTransformer(macSessionKey), //
                    new SCP01EncryptTransformer(encSessionKey), //
                    staticDEKkey);
            final SecureChannelAPDUSession scSession = TRex.getCurrentTestRun()//
                    .getContext()//
                    .createSession( //
                            SecureChannelAPDUSession.class, //
                            apduSession, //
                            context); //

            // The full 28-byte response and its parts are stored in the context so that later code
            // can query them by `SCSessionInfoType`.
            context.setSessionInformation(SCSessionInfoType.INITIALIZE_UPDATE_RESPONSE_DATA, initUpdateResponse.getDataRange(0, 28));
            context.setSessionInformation(SCSessionInfoType.KEY_DIVERSIFICATION_DATA, internalData);
            context.setSessionInformation(SCSessionInfoType.KEY_INFORMATION, keyInformation);
            context.setSessionInformation(SCSessionInfoType.KEY_VERSION_NUMBER, keyInformation[0]);
            context.setSessionInformation(SCSessionInfoType.SECURE_CHANNEL_PROTOCOL_IDENTIFIER, keyInformation[1]);
            context.setSessionInformation(SCSessionInfoType.IMPLEMENTATION_OPTIONS, (byte) 0x05);
            context.setSessionInformation(SCSessionInfoType.CARD_CHALLENGE, cardChallenge);
            context.setSessionInformation(SCSessionInfoType.CARD_CRYPTOGRAM, cardCryptogram);

            // Only these three levels lead to authentication. Any other level, including no
            // security, throws `IllegalStateException` after the session has been created.
            switch (securityLevel) {
                case AUTHENTICATED:
                case SIGNED:
                case ENCRYPTED:
                    Cipher cbccipher = Cipher.getInstance("DESede/CBC/NoPadding");
                    // The card cryptogram covers the host challenge followed by the card
                    // challenge. The host's own cryptogram for EXTERNAL AUTHENTICATE uses the
                    // reverse order.
                    final byte[] checkedCryptogram = calculateCryptogram(cbccipher, sessionENC, hostChallenge, cardChallenge);
                    final byte[] mutualCryptogram = calculateCryptogram(cbccipher, sessionENC, cardChallenge, hostChallenge);

                    // A mismatch throws `IOException` before EXTERNAL AUTHENTICATE is sent, so no
                    // host cryptogram reaches the card.
                    if (!Arrays.equals(checkedCryptogram, cardCryptogram)) {
                        throw new IOException("failed to verify card cryptogram" + //
                                " (actual card cryptogram is " + //
                                StringUtil.toHexString(cardCryptogram, 2) + //
                                " but should be " + //
                                StringUtil.toHexString(checkedCryptogram, 2) + ')');
                    }

                    // Mutual authentication:
                    scSession.setSecurityLevel(SecurityLevel.SIGNED);
                    // At this point the session is at SIGNED, so EXTERNAL AUTHENTICATE goes out
                    // with a MAC but without encryption. P1 carries the bits of the requested
                    // level, and `checkOK` throws if the card rejects the command.
                    gpCmdSet.externalAuthenticate( //
                            scSession, //
                            securityLevel.getBits(), 0x00, //
                            mutualCryptogram, 0x00) //
                            .checkOK();
                    // The requested security level takes effect only after the card has accepted
                    // EXTERNAL AUTHENTICATE.
                    scSession.setSecurityLevel(securityLevel);

                    break;

                default:
                    throw new IllegalStateException("failed to establish secure channel " + //
                            "(unknown security level: " + securityLevel + ')');
            }

            return scSession;

        } catch (GeneralSecurityException e) {
            // Cipher lookup and key or padding errors from the JCE are rethrown unchecked, which
            // keeps `IOException` for card-side failures.
            throw new IllegalStateException(e);

        }
    }

    @Override
    public String toString() {
        return ClassUtil.getSimpleClassName(getClass());
    }

    /**
     * Encrypts the 16-byte derivation data under a static key, producing a 16-byte 3DES session
     * key.
     */
    private static byte[] createSessionKey( //
                                            final Cipher des3, //
                                            final Key masterkey, //
                                            final byte[] derivationData)
            throws InvalidKeyException, BadPaddingException, IllegalBlockSizeException {

        des3.init(Cipher.ENCRYPT_MODE, masterkey);
        return des3.doFinal(derivationData);
    }

    /**
     * Computes an 8-byte cryptogram by 3DES-CBC over challenge1, challenge2 and one padding block,
     * which gives 24 bytes or three blocks in total.
     */
    private static byte[] calculateCryptogram( //
                                               final Cipher des3, //
                                               final Key key, //
                                               final byte[] challenge1, //
                                               final byte[] challenge2)
            throws InvalidAlgorithmParameterException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException {

        // zero IV
        des3.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(new byte[8]));
        // The output of these `update` calls is discarded, so only the last CBC block, returned by
        // `doFinal`, becomes the cryptogram.
        des3.update(challenge1);
        des3.update(challenge2);

        // The padding is 0x80 followed by zeros, filling a whole block after the 16 challenge
        // bytes, in the ISO/IEC 9797-1 method 2 style.
        final byte[] lastPaddingBlock = new byte[]{(byte) 0x80, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
        return des3.doFinal(lastPaddingBlock);
    }

}

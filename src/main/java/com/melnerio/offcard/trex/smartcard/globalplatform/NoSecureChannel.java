package com.melnerio.offcard.trex.smartcard.globalplatform;

import com.melnerio.offcard.trex.core.TRex;
import com.melnerio.offcard.trex.core.data.ByteSequence;
import com.melnerio.offcard.trex.core.data.Bytes;
import com.melnerio.offcard.trex.core.internal.ClassUtil;
import com.melnerio.offcard.trex.smartcard.iso7816.APDUResponse;
import com.melnerio.offcard.trex.smartcard.iso7816.APDUSession;

import java.util.Arrays;

/**
 * Implementation of a "no secure channel" secure channel protocol without any
 * security features.
 * <p>
 * No keys are used and no commands are sent; the created session passes
 * commands and responses unaltered.
 * </p>
 */
public final class NoSecureChannel implements SecureChannelProtocol {

    /**
     * Holds whatever id init received, and is 0 if init was never called. The context below always
     * reports 0x00, whatever this holds.
     */
    private byte secureChannelProtocolID;

    @Override
    public void init(GlobalPlatformCommandSet gpCmdSet, byte id, byte[] encKey, byte[] macKey, byte[] dekKey) {

        // no key agreement, so the keys are not needed

        this.secureChannelProtocolID = id;
    }

    @Override
    public byte getID() {
        return secureChannelProtocolID;
    }

    /**
     * The host challenge, the INITIALIZE UPDATE response and the security level are ignored. No
     * command is sent, and the session always runs at NO_SECURITY.
     */
    @Override
    public SecureChannelAPDUSession establishSecureChannel(APDUSession apduSession,
                                                           byte[] hostChallenge,
                                                           APDUResponse initUpdateResponse,
                                                           SecurityLevel securityLevel) {

        // return APDUSession where every command/response becomes unaltered

        return TRex//
                .getCurrentTestRun()//
                .getContext()//
                .createSession( //
                        SecureChannelAPDUSession.class, //
                        apduSession, //
                        NoSecureChannelContext.THE_INSTANCE);
    }

    @Override
    public String toString() {
        return ClassUtil.getSimpleClassName(getClass());
    }

    /**
     * Implementation of {@link SecureChannelContext} that does not secure the
     * transferred data.
     */
    public static final class NoSecureChannelContext implements SecureChannelContext {

        /** The singleton instance. */
        public static final SecureChannelContext THE_INSTANCE = new NoSecureChannelContext();

        private NoSecureChannelContext() {
        }

        @Override
        public void setSession(SecureChannelAPDUSession session) {
            // ignore
        }

        @Override
        public byte getID() {
            return 0x00;
        }

        @Override
        public SecurityLevel getSecurityLevel() {
            return SecurityLevel.NO_SECURITY;
        }

        /**
         * The level stays NO_SECURITY whatever is requested.
         */
        @Override
        public void setSecurityLevel(SecurityLevel securityLevel) {
            // ignore
        }

        @Override
        public byte[] encryptSensitiveData(byte[] data, int offset, int length) {
            // Returns a copy of the range at the same length. Because the length is unchanged,
            // KeyDataField writes no separate plain-length prefix for this context.
            return Arrays.copyOfRange(data, offset, offset + length);
        }

        /**
         * The context has no fields, so one shared instance can be handed out.
         */
        @Override
        public NoSecureChannelContext clone() {
            // singleton, no copy needed
            return this;
        }

        @Override
        public ByteSequence getSessionInformation(final SCSessionInfoType sessionInfoType) {

            final ByteSequence retVal;

            if (sessionInfoType == SCSessionInfoType.SECURE_CHANNEL_PROTOCOL_IDENTIFIER) {
                // Only the protocol identifier is answered, with 0. Every other info type gives
                // null, so callers must handle null.
                retVal = new Bytes(new Object[]{Integer.valueOf(0)});
            } else {
                retVal = null;
            }

            return retVal;
        }

        @Override
        public String toString() {
            return "NoSecureChannelContext";
        }

    }

}

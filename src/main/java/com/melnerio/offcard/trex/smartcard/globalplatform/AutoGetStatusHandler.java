/*
 * Merges a GET STATUS response that ends in SW 6310 with the next occurrence, so the caller sees
 * one response APDU. The data already returned is taken from the response, or fetched with GET
 * RESPONSE when the response has none. The previous GET STATUS is then sent again with bit 1 of P2
 * set, and the two results are concatenated. APDU sessions send it through the GlobalPlatform
 * command set, while other sessions transmit a copy of the command. Responses that don't match are
 * returned unchanged.
 */
package com.melnerio.offcard.trex.smartcard.globalplatform;

import com.melnerio.offcard.trex.core.Immutable;
import com.melnerio.offcard.trex.core.data.AbstractAutoResponseHandler;
import com.melnerio.offcard.trex.core.data.Session;
import com.melnerio.offcard.trex.smartcard.iso7816.APDUCommand;
import com.melnerio.offcard.trex.smartcard.iso7816.APDUResponse;
import com.melnerio.offcard.trex.smartcard.iso7816.APDUSession;
import com.melnerio.offcard.trex.smartcard.iso7816.ATR;

import java.util.Arrays;

/**
 * Enables automatic handling of GET STATUS responses with SW 6310 (more data available).
 * <p>
 * The data received so far is combined with the response to a follow-up GET STATUS command requesting the next
 * occurrence into a single response APDU.
 * </p>
 *
 */
@Immutable
public final class AutoGetStatusHandler
        extends
        AbstractAutoResponseHandler<Session<APDUCommand, APDUResponse, ATR>, APDUCommand, APDUResponse, ATR> {
    /**
     * The command set used to send the follow-up GET STATUS command.
     */
    private GlobalPlatformCommandSet gpCmdSet = getTestContext().createCommandSet(GlobalPlatformCommandSet.class);

    @Override
    public APDUResponse handleResponse(final Session<APDUCommand, APDUResponse, ATR> session, final APDUCommand prevCmd,
            final APDUCommand nextCmd, final APDUResponse prevResp, final APDUResponse nextResp) {
        // This is the result unless a merge replaces it.
        APDUResponse resp = prevResp != null ? prevResp : nextResp;

        // The status word and data are read from this response, which is nextResp when present.
        final APDUResponse execMode = nextResp != null ? nextResp : prevResp;

        if (execMode.getSW() == 0x6310 && nextCmd.getINS() == (byte) 0xF2 && prevCmd.getINS() == (byte) 0xF2) {
            // GET STATUS responded with more data available
            final byte[] intro;
            // With no data in the 6310 response, the data still has to be fetched.
            if (execMode.getDataFieldLength() == 0) {
                APDUResponse intro256 = session.transmit(new APDUCommand("GET RESPONSE [256 bytes]", 0x00, 0xC0, 0, 0, 256));
                // SW1 6C means the length was wrong and SW2 gives the right one. For example, 6C
                // 80 is retried with Le 128.
                if (intro256.getSW1() == 0x6C) {
                    intro256 = session.transmit(new APDUCommand("GET RESPONSE [" + (intro256.getSW2() & 0xFF) + " bytes]", 0x00, 0xC0, 0, 0,
                            intro256.getSW2() & 0xFF));
                }
                intro = intro256.checkOK().getDataField();
            } else {
                intro = execMode.checkSW(0x9000, 0x6310).getDataField();
            }
            APDUResponse setHistoryResp;
            try {
                // the command set is used for APDU sessions, other sessions get a copy of the command
                if (session instanceof APDUSession) {
                    // Setting bit 1 of P2 asks for the next occurrence, while P1, the data and Le
                    // are kept.
                    setHistoryResp = gpCmdSet.getStatus((APDUSession) session, prevCmd.getP1(), prevCmd.getP2() | 0x1, prevCmd.getDataField(),
                            prevCmd.getLE());
                } else {
                    setHistoryResp = session.transmit(prevCmd.clone().setP2(prevCmd.getP2() | 0x1));
                }
            } catch (final CloneNotSupportedException x) {
                // If cloning fails, an equivalent GET STATUS (INS F2) is built field by field.
                setHistoryResp = session.transmit(new APDUCommand(prevCmd.getName(), prevCmd.getCLA(), 0xF2, prevCmd.getP1(),
                        prevCmd.getP2() | 0x1, prevCmd.getLE(), prevCmd.getDataField()));
            }
            final int c;
            // With no earlier data there is nothing to merge, so resp stays as chosen above.
            if ((c = intro.length) > 0) {
                final int l = setHistoryResp.getLength();
                final byte[] b = Arrays.copyOf(intro, c + l);
                // The follow-up's full encoding, including its status word, goes after the earlier
                // data. For example, 20 bytes plus a 12-byte response gives 32 bytes ending in the
                // follow-up's SW.
                System.arraycopy(setHistoryResp.toByteArray(), 0, b, c, l);
                resp = new APDUResponse(execMode.getTiming().merge(setHistoryResp.getTiming()), b);
                // The merged response is marked transformed only if both parts are, and a mix of
                // the two throws.
                if (execMode.isTransformed() && setHistoryResp.isTransformed()) {
                    resp.setTransformed();
                } else if (execMode.isTransformed() != setHistoryResp.isTransformed()) {
                    throw new IllegalStateException("cannot combine " + (execMode.isTransformed() ? "" : "un")
                            + "transformed " + execMode + " with " + (setHistoryResp.isTransformed() ? "" : "un")
                            + "transformed " + setHistoryResp + " into a single response APDU");
                }
            }
        }
        return resp;
    }
}

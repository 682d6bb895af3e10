package com.melnerio.offcard.trex.smartcard.melnerio;

import com.melnerio.offcard.trex.core.data.AbstractAutoResponseHandler;
import com.melnerio.offcard.trex.core.data.Session;
import com.melnerio.offcard.trex.smartcard.iso7816.APDUCommand;
import com.melnerio.offcard.trex.smartcard.iso7816.APDUResponse;
import com.melnerio.offcard.trex.smartcard.iso7816.ATR;
import com.melnerio.offcard.xtrex.util.StringUtil;

/**
 * Implementation of {@link com.melnerio.offcard.trex.core.ResponseHandler} which calls "GET ASSERTION INFO" for
 * each response with SW 0x6FA5.
 */
public final class AutoAssertHandler
        extends
        AbstractAutoResponseHandler<Session<APDUCommand, APDUResponse, ATR>, APDUCommand, APDUResponse, ATR> {
    /**
     * Used to prevent (infinite) recursion.
     */
    private boolean assertOccurred = false;

    /**
     * @param session   the current session
     * @param prevCmd   the previous command
     * @param nextCmd   the next command (or <code>null</code> if generated/original response)
     * @param prevResp  the previous response (or <code>null</code> if generated command)
     * @param nextResp  the next response
     * @return the response that was handled
     */
    @Override
    public synchronized APDUResponse handleResponse(final Session<APDUCommand, APDUResponse, ATR> session, final APDUCommand prevCmd,
            final APDUCommand nextCmd, final APDUResponse prevResp, final APDUResponse nextResp) {
        // prevResp is preferred when present, and that same object is returned unchanged at the
        // end whether or not an assertion was reported.
        final APDUResponse resp = prevResp != null ? prevResp : nextResp;
        if (resp.getSW() == 0x6FA5) {
            // card responded with corresponding status word
            try {
                // The flag is set while GET ASSERTION INFO is in flight. If that command itself
                // answers 0x6FA5, this handler is re-entered and reports without transmitting
                // again, so it cannot recurse without bound.
                if (assertOccurred) {
                    // get assert info already executed, getting the assert info revealed an additional assert
                    assert false : "ASSERTION occurred on Card, getting assertion info caused another assertion, no further information available";
                } else {
                    // prevent recursion
                    assertOccurred = true;
                    session.reset();
                    final APDUResponse assertInfo = session.transmit(new APDUCommand("GET ASSERTION INFO", 0x90, 0x5A, 0, 0, 4))
                            .checkOK();
                    // The 4-byte reply requested by Le=4 holds the component in byte 0, the module
                    // in byte 1 and the line in bytes 2-3, all read unsigned.
                    final int component = assertInfo.getDataByteUnsigned(0);
                    final int module = assertInfo.getDataByteUnsigned(1);
                    final int line = assertInfo.getDataShortUnsigned(2);
                    assert false : "ASSERTION occurred on Card in Component " + component + "(0x" + StringUtil.toHexString(component, 2) + "), Module "
                            + module + "(0x" + StringUtil.toHexString(module, 2) + "), Line " + line + "(0x" + StringUtil.toHexString(line, 4) + ')';
                }
            } finally {
                // The flag is cleared in finally, so an AssertionError or a failing checkOK does
                // not leave it set, and a later 0x6FA5 is queried again.
                assertOccurred = false;
            }
        }
        // With Java assertions disabled, neither assert throws and the 0x6FA5 response simply
        // comes back here.
        return resp;
    }

    /**
     * Overridden to test for object type only.
     */
    @Override
    public boolean equals(final Object o) {
        // Any two instances compare equal, so an equality-based collection holds at most one of
        // these handlers.
        return (o instanceof AutoAssertHandler);
    }
}

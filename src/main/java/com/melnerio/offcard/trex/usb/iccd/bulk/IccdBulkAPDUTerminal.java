/*
 * Registers ICCD bulk as an APDU terminal type: it creates IccdBulkAPDUSession instances through
 * the test context and reports a fixed version string.
 */
package com.melnerio.offcard.trex.usb.iccd.bulk;

import com.melnerio.offcard.trex.core.TestContext;
import com.melnerio.offcard.trex.core.data.ByteCommand;
import com.melnerio.offcard.trex.core.data.ByteResponse;
import com.melnerio.offcard.trex.core.data.Session;
import com.melnerio.offcard.trex.core.logging.LogFormat;
import com.melnerio.offcard.trex.core.logging.NotLogged;
import com.melnerio.offcard.trex.smartcard.iso7816.APDUSession;
import com.melnerio.offcard.trex.smartcard.iso7816.APDUTerminal;

public class IccdBulkAPDUTerminal extends APDUTerminal<Session<ByteCommand, ByteResponse, ByteResponse>, ByteCommand, ByteResponse, ByteResponse> {

    protected IccdBulkAPDUTerminal(@LogFormat(prefix = "subtype=") String subtype) {
        super(subtype);
    }

    @Override
    public APDUSession createSession(TestContext context, int sessionID) {
        // The context builds the session, whose constructor then binds itself to the terminal
        // registered as "USBTerminal", not to this object.
        return context.createSession(IccdBulkAPDUSession.class, sessionID);
    }

    @NotLogged
    @Override
    public String getTerminalVersion() {
        return "ICCD Bulk APDU Terminal";
    }

}

/*
 * Presents one IFD-SIM multi-interface terminal as a combined contacted and contactless APDU
 * terminal. The constructor parses the four-part subtype, obtains the multi-interface terminal
 * from Factory, and builds one single-interface terminal for each part pair on top of it.
 * Configuration is forwarded to the multi-interface terminal. Closing is all-or-nothing: once any
 * of the three parts reports closed, isClosed closes the rest and this object, then drops all
 * three references.
 */
package com.melnerio.offcard.trex.smartcard.ifdsim;

import com.melnerio.offcard.trex.core.ConfigSection;
import com.melnerio.offcard.trex.core.Configurable;
import com.melnerio.offcard.trex.core.Configuration;
import com.melnerio.offcard.trex.core.Factory;
import com.melnerio.offcard.trex.core.TestContext;
import com.melnerio.offcard.trex.core.data.ByteCommand;
import com.melnerio.offcard.trex.core.data.ByteResponse;
import com.melnerio.offcard.trex.core.internal.ClassUtil;
import com.melnerio.offcard.trex.core.logging.LogFormat;
import com.melnerio.offcard.trex.core.logging.NotLogged;
import com.melnerio.offcard.trex.smartcard.iso7816.APDU_APDU_Terminal;

/**
 * Uses IFDSIM to combine two APDU terminals (a contacted and a contactless one) into a single APDU-APDU terminal.
 * 
 * The subtype has the form "&lt;APDU-terminal&gt;/&lt;terminal-type&gt;/&lt;APDU-terminal&gt;/&lt;terminal-type&gt;".
 */
public class IFDSIM_APDU_APDU_Terminal
    extends APDU_APDU_Terminal<IFDSIMTerminalSession, ByteCommand, ByteResponse, ByteResponse>
    implements Configurable {

    private IFDSIMMultiInterfaceTerminal ifdsimTerminal;
    private IFDSIMAPDUTerminal<?> contactedTerminal;
    private IFDSIMAPDUTerminal<?> contactlessTerminal;

    public IFDSIM_APDU_APDU_Terminal(@LogFormat(prefix = "subtype=") String subtype) {
        super(subtype);
        String me = ClassUtil.getSimpleClassName(getClass());
        // The split limit of 4 keeps any further slashes in the last part, so "a/b/c/d/e" gives
        // types[3] = "d/e"; fewer than four parts is rejected.
        String[] types = subtype.split("/", 4);
        if (types.length != 4) {
            throw new IllegalArgumentException(me + ": subtype \"" + subtype
                    + "\" is not of form \"<APDU-terminal>/<terminal-type>/<APDU-terminal>/<terminal-type>\"");
        }
        // The factory key combines this class's simple name with the full subtype.
        ifdsimTerminal = Factory.getInstance(IFDSIMMultiInterfaceTerminal.class, me + '|' + subtype);
        contactedTerminal = createSingleInterfaceTerminal(ifdsimTerminal, IFDSIMAPDUTerminal.class, types[0], types[1]);
        contactlessTerminal = createSingleInterfaceTerminal(ifdsimTerminal, IFDSIMAPDUTerminal.class, types[2], types[3]);
    }

    @Override
    @NotLogged
    public void configure(ConfigSection config, Configuration defaultConfig) {
        ifdsimTerminal.configure(config, defaultConfig);
    }

    @Override
    public synchronized void close() {
        // The finally block makes sure the base close runs and the references are cleared even if
        // closing a part throws; a failing base close is ignored.
        if (!isClosed()) {
            try {
                ifdsimTerminal.close();
                contactedTerminal.close();
                contactlessTerminal.close();
            } finally {
                try {
                    super.close();
                } catch (Exception ignore) {
                    // do nothing
                }
                ifdsimTerminal = null;
                contactedTerminal = null;
                contactlessTerminal = null;
            }
        }
    }

    @Override
    @NotLogged
    public synchronized boolean isClosed() {
        // super.isClosed() is tested first so that, once the references are null after closing,
        // the part checks are skipped and nothing is dereferenced.
        boolean closed = super.isClosed() || ifdsimTerminal.isClosed() || contactedTerminal.isClosed()
            || contactlessTerminal.isClosed();
        // A part closed elsewhere tears down the whole terminal here, so callers never get a
        // half-closed combined terminal.
        if (closed && !super.isClosed()) {
            try {
                if (!ifdsimTerminal.isClosed()) {
                    ifdsimTerminal.close();
                }
                if (!contactedTerminal.isClosed()) {
                    contactedTerminal.close();
                }
                if (!contactlessTerminal.isClosed()) {
                    contactlessTerminal.close();
                }
            } finally {
                try {
                    super.close();
                } catch (Exception ignore) {
                    // do nothing
                }
                ifdsimTerminal = null;
                contactedTerminal = null;
                contactlessTerminal = null;
            }
        }
        return closed;
    }

    @Override
    @NotLogged
    public synchronized String getTerminalVersion() {
        if (isClosed()) {
            throw new IllegalStateException(toString() + " is closed");
        }
        String version;
        try {
            String version1 = contactedTerminal.getTerminalVersion();
            String version2 = contactlessTerminal.getTerminalVersion();
            // If both interfaces report the same non-null version it is used, otherwise the
            // multi-interface terminal's version; any exception gives an empty string.
            if (version1 != null && version1.equals(version2)) {
                version = version1;
            } else {
                version = ifdsimTerminal.getTerminalVersion();
            }
        } catch (Exception ignore) {
            version = "";
        }
        return version;
    }

    @Override
    public synchronized IFDSIMTerminalSession createTerminalSession(TestContext ctx) {
        // Delegates to the inherited method while holding this object's lock.
        return super.createTerminalSession(ctx);
    }

    @Override
    @NotLogged
    public synchronized IFDSIMAPDUTerminal<?> getContactedInterface() {
        // The closed check may itself close this terminal when one part has been closed.
        if (isClosed()) {
            throw new IllegalStateException(toString() + " is closed");
        }
        return contactedTerminal;
    }

    @Override
    @NotLogged
    public synchronized IFDSIMAPDUTerminal<?> getContactlessInterface() {
        if (isClosed()) {
            throw new IllegalStateException(toString() + " is closed");
        }
        return contactlessTerminal;
    }

}

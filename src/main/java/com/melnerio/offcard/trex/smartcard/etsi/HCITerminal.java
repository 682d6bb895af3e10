package com.melnerio.offcard.trex.smartcard.etsi;

import com.melnerio.offcard.trex.core.TestContext;
import com.melnerio.offcard.trex.core.data.DataUnit;
import com.melnerio.offcard.trex.core.data.Response;
import com.melnerio.offcard.trex.core.data.Session;
import com.melnerio.offcard.trex.core.data.Terminal;

/**
 * HCITerminal models a terminal with an HCI interface, whose sessions are
 * {@link HCISession}s.
 *
 * @see Terminal
 * @see TestContext
 * @see HCISession
 */
public abstract class HCITerminal<
        TS extends Session<TC, TR, TI>,
        TC extends DataUnit,
        TR extends Response<TR, ?>,
        TI>
        extends Terminal<HCISession, HCICommand, HCIResponse, Object, TS, TC, TR, TI> {

    /**
     * Constructor for subclasses.
     *
     * @param name the name of the terminal
     */
    protected HCITerminal(String name) {
        super(name);
    }

    /**
     * Creates and returns a session to this terminal.
     *
     * @param testContext the context of the session
     * @see HCISession
     * @see HCITerminal#getInstance(String)
     */
    @Override
    public abstract HCISession createSession(TestContext testContext);

    /**
     * Returns the HCITerminal instance with the given name.
     *
     * @param name the HCITerminal name
     * @return the HCITerminal instance
     */
    public static final HCITerminal<?,?,?,?> getInstance(String name) {
        // The lookup is delegated to Terminal with HCITerminal.class; the wildcard result leaves
        // all four type parameters open to the caller.
        return Terminal.getInstance(name, HCITerminal.class);
    }

    /**
     * Returns the HCITerminal instance with the given alias.
     *
     * @param name the HCITerminal alias
     * @return the HCITerminal instance
     */
    public static final HCITerminal<?,?,?,?> getInstanceByAlias(String name) {
        // Same as getInstance, but the name is taken as an alias.
        return Terminal.getInstanceByAlias(name, HCITerminal.class);
    }
}

/*
 * Registers three card channel factories with the ChannelRegistry and then creates one
 * OffcardTerminal for each channel configuration the registry lists. PC/SC is added without a
 * match pattern, while the PC/CTI and VOP factories get patterns built from the OpenCard
 * parameters. Any TerminalException during registration is rethrown as CardTerminalException with
 * its message, which stops the remaining registrations and terminal creation; open and close do
 * nothing.
 */
package com.melnerio.offcard.terminal.opencard;

import com.melnerio.offcard.terminal.TerminalException;
import com.melnerio.offcard.terminal.lite.ChannelConfig;
import com.melnerio.offcard.terminal.lite.ChannelRegistry;
import com.melnerio.offcard.terminal.lite.RegexChannelConfigFilter;
import com.melnerio.offcard.terminal.pccti.lite.PcctiCardChannelFactory;
import com.melnerio.offcard.terminal.pcsc.lite.PcscCardChannelFactory;
import com.melnerio.offcard.terminal.vop.lite.VopCardChannelFactory;

import opencard.core.terminal.CardTerminalException;
import opencard.core.terminal.CardTerminalFactory;
import opencard.core.terminal.CardTerminalRegistry;

public class OffcardTerminalFactory implements CardTerminalFactory {
    /*
     * (non-Javadoc)
     * 
     * @see opencard.core.terminal.CardTerminalFactory#createCardTerminals(opencard.core
     * .terminal.CardTerminalRegistry, java.lang.String[])
     */
    public void createCardTerminals(CardTerminalRegistry registry, String[] params) throws CardTerminalException {
        ChannelRegistry creg = ChannelRegistry.getInstance();
        try {
            creg.add(new PcscCardChannelFactory(), null);
        } catch (TerminalException e) {
            throw new CardTerminalException(e.getMessage());
        }
        // Parameters beginning with "COM" go into the PC/CTI pattern, which always starts with
        // "MISC|"; every other parameter goes into the VOP pattern, each followed by '|'. Example:
        // params {"COM1", "SIM"} give "MISC|COM1|" and "SIM|", while an empty array leaves the VOP
        // pattern empty.
        StringBuffer pcctiMatch = new StringBuffer();
        pcctiMatch.append("MISC|");
        StringBuffer vopMatch = new StringBuffer();
        for (int i = 0; i < params.length; ++i) {
            if (params[i].startsWith("COM")) {
                pcctiMatch.append(params[i]);
                pcctiMatch.append('|');
            } else {
                vopMatch.append(params[i]);
                vopMatch.append('|');
            }
        }

        PcctiCardChannelFactory ccf = new PcctiCardChannelFactory();
        ccf.setFilter(new RegexChannelConfigFilter("VOP( 2)?", true));
        try {
            creg.add(ccf, pcctiMatch.toString());
        } catch (TerminalException e) {
            throw new CardTerminalException(e.getMessage());
        }
        try {
            creg.add(new VopCardChannelFactory(), vopMatch.toString());
        } catch (TerminalException e) {
            throw new CardTerminalException(e.getMessage());
        }
        // Terminals are created only after all three factories are registered, one per entry in
        // the registry's channel list.
        ChannelConfig[] list = creg.getChannelList();
        for (int i = 0; i < list.length; ++i) {
            registry.add(new OffcardTerminal(list[i]));
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see opencard.core.terminal.CardTerminalFactory#open()
     */
    public void open() {
    }

    /*
     * (non-Javadoc)
     * 
     * @see opencard.core.terminal.CardTerminalFactory#close()
     */
    public void close() {
    }

}

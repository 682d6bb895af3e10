/*
 * Exposes the ISO-over-SWP channel of a FullHCI terminal as an APDU terminal. Each instance gets
 * its FullHCI terminal from Factory, either standalone by name and subtype or under a
 * multi-interface parent. Sessions, closing and configuration are all forwarded to that terminal.
 */
package com.melnerio.offcard.trex.smartcard.ifdsim;

import com.melnerio.ifdsim.api.Card;
import com.melnerio.offcard.trex.core.ConfigSection;
import com.melnerio.offcard.trex.core.Configurable;
import com.melnerio.offcard.trex.core.Configuration;
import com.melnerio.offcard.trex.core.Factory;
import com.melnerio.offcard.trex.core.Reusable;
import com.melnerio.offcard.trex.core.TestContext;
import com.melnerio.offcard.trex.core.logging.LogFormat;
import com.melnerio.offcard.trex.core.logging.NotLogged;
import com.melnerio.offcard.trex.smartcard.iso7816.APDUSession;

@Reusable
public class IFDSIMISOoverSWPTerminal extends IFDSIMAPDUTerminal<Card> implements Configurable {
    private IFDSIMFullHCITerminal parentFullHCITerminal;

    protected IFDSIMISOoverSWPTerminal(String subtype) {
        super(Card.class, subtype);
        parentFullHCITerminal = Factory.getInstance("IFDSIM-FullHCI", IFDSIMFullHCITerminal.class, subtype);
    }

    protected IFDSIMISOoverSWPTerminal(
        IFDSIMMultiInterfaceTerminal parent,
        String subtype
    ) {
        super(parent, Card.class, subtype);
        parentFullHCITerminal = Factory.getInstance(IFDSIMFullHCITerminal.class, parent, subtype);
    }

    @Override
    public APDUSession createSession(TestContext context, @LogFormat(prefix = "logical_channel=") int logicalChannel) {
        // A FullHCI session is obtained from the FullHCI terminal, and its ISO-over-SWP session
        // for the given channel is returned.
        return parentFullHCITerminal.createSession(context).getISOoverSWPSession(context, logicalChannel);
    }

    @NotLogged
    @Override
    public String getTerminalVersion() {
        return new String("1.0");
    }

    @Override
    public void close() {
        // This terminal closes first, then its FullHCI terminal.
        super.close();
        parentFullHCITerminal.close();
    }

    @NotLogged
    @Override
    public void configure(ConfigSection section, Configuration configuration) {
        // Configuration goes only to the FullHCI terminal; this class applies none itself.
        parentFullHCITerminal.configure(section, configuration);
    }
}

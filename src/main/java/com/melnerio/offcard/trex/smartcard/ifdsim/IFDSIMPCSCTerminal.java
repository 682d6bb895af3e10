/*
 * Supplies IFDSIMPCSCAPDUSession objects for a PC/SC virtual card. The first session created
 * lazily gets a unique physical interface ID that is kept on the terminal, and every later session
 * of the same terminal reuses it.
 */
package com.melnerio.offcard.trex.smartcard.ifdsim;

import com.melnerio.ifdsim.api.Card;
import com.melnerio.offcard.trex.core.Reusable;
import com.melnerio.offcard.trex.core.TestContext;
import com.melnerio.offcard.trex.core.data.Session;
import com.melnerio.offcard.trex.core.logging.LogFormat;
import com.melnerio.offcard.trex.smartcard.iso7816.APDUSession;

/**
 * Terminal with a PC/SC virtual card.
 */
@Reusable
public class IFDSIMPCSCTerminal extends IFDSIMAPDUTerminal<Card> {

    /**
     * Constructor.
     * 
     * @param subtype type of terminal
     */
    public IFDSIMPCSCTerminal(@LogFormat(prefix = "subtype=") String subtype) {
        super(Card.class, subtype);
    }

    /**
     * Variant tied to a parent multi-interface terminal, which is passed to the base class
     * together with the card type.
     */
    protected IFDSIMPCSCTerminal(@LogFormat(prefix = "parent=") IFDSIMMultiInterfaceTerminal parent,
                                 @LogFormat(prefix = "subtype=") String subtype) {
        super(parent, Card.class, subtype);
    }

    @Override
    public APDUSession createSession(TestContext ctx, @LogFormat(prefix = "logical_channel=") int logicalChannel) {
        // A closed terminal must not hand out sessions.
        if (isClosed()) {
            throw new IllegalStateException(toString() + " is closed");
        }
        IFDSIMPCSCAPDUSession session = ctx.createSession(IFDSIMPCSCAPDUSession.class, this, logicalChannel);
        // Zero marks an ID not yet assigned.
        if (interfaceID == 0) {
            interfaceID = Session.createUniquePhysicalInterfaceID();
        }
        session.setPhysicalInterfaceID(interfaceID);
        return session;
    }

}

/*
 * Terminal for ISO 7816 virtual cards, either standalone by subtype or as a child of a
 * multi-interface terminal. Sessions are created through the test context, and every session from
 * one terminal gets the same physical interface ID, assigned when the first session is made.
 */
package com.melnerio.offcard.trex.smartcard.ifdsim;

import com.melnerio.ifdsim.api.Iso7816Card;
import com.melnerio.offcard.trex.core.Reusable;
import com.melnerio.offcard.trex.core.TestContext;
import com.melnerio.offcard.trex.core.data.Session;
import com.melnerio.offcard.trex.core.logging.LogFormat;
import com.melnerio.offcard.trex.smartcard.iso7816.APDUSession;

@Reusable
public class IFDSIMISO7816Terminal extends IFDSIMAPDUTerminal<Iso7816Card> {
    public IFDSIMISO7816Terminal(@LogFormat(prefix = "subtype=") String subtype) {
        super(Iso7816Card.class, subtype);
    }

    protected IFDSIMISO7816Terminal(
        @LogFormat(prefix = "parent=") IFDSIMMultiInterfaceTerminal parent,
        @LogFormat(prefix = "subtype=") String subtype
    ) {
        super(parent, Iso7816Card.class, subtype);
    }

    @Override
    public APDUSession createSession(TestContext context, @LogFormat(prefix = "logical_channel=") int logicalChannel) {
        // A closed terminal refuses new sessions with IllegalStateException.
        if (isClosed()) {
            throw new IllegalStateException(toString() + " is closed");
        }

        IFDSIMISO7816APDUSession session = context.createSession(IFDSIMISO7816APDUSession.class, this, logicalChannel);

        // Zero means no ID has been assigned yet; the ID is created once and reused, so all
        // sessions report one shared physical interface.
        if (interfaceID == 0) {
            interfaceID = Session.createUniquePhysicalInterfaceID();
        }
        session.setPhysicalInterfaceID(interfaceID);

        return session;
    }
}

/*
 * Binds the simulator APDU terminal to the Iso14443Card type and opens IFDSIMISO14443APDUSession
 * sessions on it. The public constructor makes a standalone terminal, while the protected one
 * attaches to a shared parent multi-interface terminal.
 */
package com.melnerio.offcard.trex.smartcard.ifdsim;

import com.melnerio.ifdsim.api.Iso14443Card;
import com.melnerio.offcard.trex.core.Reusable;
import com.melnerio.offcard.trex.core.TestContext;
import com.melnerio.offcard.trex.core.data.Session;
import com.melnerio.offcard.trex.core.logging.LogFormat;
import com.melnerio.offcard.trex.smartcard.iso7816.APDUSession;

@Reusable
public class IFDSIMISO14443Terminal extends IFDSIMAPDUTerminal<Iso14443Card>
{
    public IFDSIMISO14443Terminal(@LogFormat(prefix="subtype=") String subtype)
    {
      super(Iso14443Card.class, subtype);
    }
    
    protected IFDSIMISO14443Terminal(@LogFormat(prefix="parent=") IFDSIMMultiInterfaceTerminal parent, @LogFormat(prefix="subtype=") String subtype) {
      super(parent, Iso14443Card.class, subtype);
    }
    
    @Override
    public APDUSession createSession(TestContext context, @LogFormat(prefix="logical_channel=") int logicalChannelNumber)
    {
      if (isClosed()) {
        throw new IllegalStateException(toString() + " is closed");
      }
      IFDSIMISO14443APDUSession session = context.createSession(IFDSIMISO14443APDUSession.class, this, logicalChannelNumber);
      // Every session, whatever its logical channel, reports the same physical interface ID,
      // allocated on the first call.
      if (this.interfaceID == 0) {
        this.interfaceID = Session.createUniquePhysicalInterfaceID();
      }
      session.setPhysicalInterfaceID(this.interfaceID);
      return session;
    }
}

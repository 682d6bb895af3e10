/*
 * Creates full HCI sessions that carry the static pipe and timeout read from a config section
 * named after this terminal's section and subtype. Every session from one terminal gets the same
 * physical interface ID, which is allocated on the first createSession call. If configure has not
 * run, sessions get a static pipe of -1 and a timeout of 0.
 */
package com.melnerio.offcard.trex.smartcard.ifdsim;

import com.melnerio.offcard.trex.core.ConfigSection;
import com.melnerio.offcard.trex.core.Configurable;
import com.melnerio.offcard.trex.core.Configuration;
import com.melnerio.offcard.trex.core.Reusable;
import com.melnerio.offcard.trex.core.TestContext;
import com.melnerio.offcard.trex.core.data.Session;
import com.melnerio.offcard.trex.core.logging.LogFormat;
import com.melnerio.offcard.trex.core.logging.NotLogged;

@Reusable
public class IFDSIMFullHCITerminal extends IFDSIMHCITerminal implements Configurable {

    /**
     * Zero means no ID has been allocated yet. It is written only inside the synchronized
     * createSession.
     */
    private volatile int interfaceID = 0;
	private int timeout;
	private int staticPipe = -1;
	
    public IFDSIMFullHCITerminal(@LogFormat(prefix = "subtype=") String connectString) {
		super(connectString);
	}

    public IFDSIMFullHCITerminal(IFDSIMMultiInterfaceTerminal manager, @LogFormat(prefix = "subtype=") String connectString) {
		super(manager, connectString);
	}

	@Override
	public synchronized IFDSIMFullHCISession createSession(TestContext context) {
		if (isClosed()) {
			throw new IllegalStateException(toString() + " is closed");
		}
		IFDSIMFullHCISession fullHciSession = context.createSession(IFDSIMFullHCISession.class, this, staticPipe, timeout);
		// The first session allocates the ID, and later sessions reuse it, so all of them report
		// one physical interface.
		if (interfaceID == 0) {
            interfaceID = Session.createUniquePhysicalInterfaceID();
        }
        fullHciSession.setPhysicalInterfaceID(interfaceID);
		return fullHciSession;
	}

	@NotLogged
	@Override
	public void configure(ConfigSection configuration, Configuration parentConfiguration) {
		super.configure(configuration, parentConfiguration);
		// The sub-section name joins the section name and subtype, so a section "Reader" with
		// subtype "full" reads "Reader/full".
		ConfigSection myConfiguration = parentConfiguration.getSection(configuration.getName() + '/' + getSubType());
		// The defaults passed here are -1 for StaticPipe and 5000 for Timeout.
		staticPipe = myConfiguration.getValue("StaticPipe", -1);
		timeout = myConfiguration.getValue("Timeout", 5000);
	}

}

/*
 * Supplies IFDSIMSPIAPDUSession objects for an SPI virtual card. configure reads an SPI frequency
 * from the configuration, and createSession copies it into each new session. The first session
 * also lazily sets a unique physical interface ID that all later sessions of this terminal share.
 */
package com.melnerio.offcard.trex.smartcard.ifdsim;

import com.melnerio.ifdsim.api.SpiCard;
import com.melnerio.offcard.trex.core.ConfigSection;
import com.melnerio.offcard.trex.core.Configuration;
import com.melnerio.offcard.trex.core.Reusable;
import com.melnerio.offcard.trex.core.TestContext;
import com.melnerio.offcard.trex.core.data.Session;
import com.melnerio.offcard.trex.core.logging.LogFormat;
import com.melnerio.offcard.trex.core.logging.NotLogged;

@Reusable
public class IFDSIMSPITerminal extends IFDSIMAPDUTerminal<SpiCard> {

    /**
     * Holds 0 until configure runs, and -1 when the configuration has no Frequency entry.
     */
    private int frequency;

    /**
     * Constructor.
     *
     * @param subtype type of terminal
     */
    public IFDSIMSPITerminal(@LogFormat(prefix = "subtype=") String subtype) {
        super(SpiCard.class, subtype);
    }

    @Override
    public IFDSIMSPIAPDUSession createSession(TestContext ctx, @LogFormat(prefix = "logical_channel=") int logicalChannel) {
        if (isClosed()) {
            throw new IllegalStateException(toString() + " is closed");
        }
        IFDSIMSPIAPDUSession session = ctx.createSession(IFDSIMSPIAPDUSession.class, this, logicalChannel);
        if (interfaceID == 0) {
            interfaceID = Session.createUniquePhysicalInterfaceID();
        }
        session.setPhysicalInterfaceID(interfaceID);
        // The value is copied when the session is created, so a later configure call leaves
        // existing sessions unchanged.
        session.setSPIFrequency(frequency);

        return session;
    }

    @Override
    @NotLogged
    public void configure(ConfigSection config, Configuration defaultConfig) {
        super.configure(config, defaultConfig);

        // The section name joins the config name and subtype, so a section "T" with subtype "S" is
        // looked up as "T/S" in the default configuration.
        frequency = defaultConfig.getSection(config.getName() + '/' + getSubType()).getValue("Frequency",-1);
    }
}

/*
 * Binds the XML element names of the ATR, ATS, historical bytes and channel configuration model
 * classes to those classes in a given model registry.
 */
package com.melnerio.offcard.terminal.util;

import com.melnerio.offcard.terminal.Atr;
import com.melnerio.offcard.terminal.Ats;
import com.melnerio.offcard.terminal.HistoricalBytes;
import com.melnerio.offcard.terminal.lite.ChannelConfig;
import com.melnerio.offcard.util.ModelRegistry;

public class TerminalModelRegistrator implements ModelRegistry.IModelRegistrator {

    /**
     * Makes four register calls, each pairing one class's Xml.ElementName constant with that
     * class.
     */
    public void register(ModelRegistry registry) {
	registry.register(Atr.Xml.ElementName, Atr.class);
	registry.register(Ats.Xml.ElementName, Ats.class);
	registry.register(HistoricalBytes.Xml.ElementName, HistoricalBytes.class);
	registry.register(ChannelConfig.Xml.ElementName, ChannelConfig.class);
    }

}

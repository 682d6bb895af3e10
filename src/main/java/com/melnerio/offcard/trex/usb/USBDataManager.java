/*
 * Caches the device descriptor and the language string descriptor of one USBSession. Each value is
 * fetched lazily through the command set on first access and then reused. The setters replace a
 * cached value; setting null makes the next getter query the device again. configure is empty, so
 * configuration has no effect here.
 */
package com.melnerio.offcard.trex.usb;

import com.melnerio.offcard.trex.core.ConfigSection;
import com.melnerio.offcard.trex.core.Configurable;
import com.melnerio.offcard.trex.core.Configuration;
import com.melnerio.offcard.trex.core.DataManager;
import com.melnerio.offcard.trex.usb.descriptor.DeviceDescriptor;
import com.melnerio.offcard.trex.usb.descriptor.StringDescriptor;

public class USBDataManager extends DataManager<USBCommandSet> implements Configurable {

    private DeviceDescriptor deviceDescriptor = null;

    private StringDescriptor languageDescriptor = null;

    private USBSession session = null;

    public USBDataManager(USBSession aSession) {
        session = aSession;
    }

    public DeviceDescriptor getDeviceDescriptor() {

        if (deviceDescriptor == null) {
            // The request goes to the session stored in this manager, not to the session the
            // command set was built with.
            deviceDescriptor = getCommandSet().sendGetDeviceDescriptorRequest(session);
        }

        return deviceDescriptor;
    }

    public void setDeviceDescriptor(DeviceDescriptor newValue) {
        deviceDescriptor = newValue;
    }

    public StringDescriptor getLanguageDescriptor() {

        if (languageDescriptor == null) {
            languageDescriptor = getCommandSet().sendGetLanguageStringDescriptor(session);
        }

        return languageDescriptor;
    }

    public void setLanguageDescriptor(StringDescriptor newValue) {
        languageDescriptor = newValue;
    }

    @Override
    public void configure(ConfigSection section, Configuration configuration) {
    }

}

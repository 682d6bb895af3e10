/*
 * Sends standard USB control requests over a USBSession and turns the replies into descriptor
 * objects. Each send method gets a request from the shared USBRequestFactory, passes it to
 * session.transmit and wraps the USBResponse. Overloads without a session argument use the session
 * given to the constructor. The last request and response are kept in instance fields that every
 * send call overwrites.
 */
package com.melnerio.offcard.trex.usb;

import com.melnerio.offcard.trex.core.CommandSet;
import com.melnerio.offcard.trex.usb.descriptor.DeviceDescriptor;
import com.melnerio.offcard.trex.usb.descriptor.StringDescriptor;

public class USBCommandSet extends CommandSet {

    // USB request factory instance
    private USBRequestFactory factory = USBRequestFactory.getInstance();

    /**
     * Holds the last request sent and, in response, the last reply received; each send overwrites
     * them, so they only show the most recent call.
     */
    private USBRequest request;

    private USBResponse response;

    protected USBSession theSession = null;

    public USBCommandSet(USBSession session)
    {
        theSession = session;
    }

    public USBRequest getDeviceDescriptorRequest()
    {
        return factory.getDeviceDescriptorRequest();
    }

    public DeviceDescriptor sendGetDeviceDescriptorRequest()
    {
        return sendGetDeviceDescriptorRequest(theSession);
    }

    public DeviceDescriptor sendGetDeviceDescriptorRequest(USBSession session)
    {
        // The factory request asks for 18 bytes (wLength 0x12), and the whole response is handed
        // to DeviceDescriptor.
        request = this.getDeviceDescriptorRequest();
        response = session.transmit(request);
        return new DeviceDescriptor(response);
    }

    public USBRequest getStringDescriptorRequest(int aIndex)
    {
        return factory.getStringDescriptorRequest(aIndex);
    }

    public StringDescriptor sendGetLanguageStringDescriptor()
    {
        // Index 0 requests the language string descriptor; the factory still sets wIndex to 0x09,
        // 0x04 and wLength to 500 for it.
        return sendGetStringDescriptor(theSession, 0);
    }

    public StringDescriptor sendGetLanguageStringDescriptor(USBSession session)
    {
        return sendGetStringDescriptor(session, 0);
    }

    public StringDescriptor sendGetStringDescriptor(int aIndex)
    {
        return sendGetStringDescriptor(theSession, aIndex);
    }

    public StringDescriptor sendGetStringDescriptor(USBSession session, int aIndex)
    {
        request = this.getStringDescriptorRequest(aIndex);
        response = session.transmit(request);
        return new StringDescriptor(response, aIndex);
    }

    public USBRequest getSetConfigurationRequest(int configuration)
    {
        return factory.setConfigurationRequest(configuration);
    }

    public int sendSetConfiguration(int configuration)
    {
        return sendSetConfiguration(theSession, configuration);
    }

    public int sendSetConfiguration(USBSession session, int configuration)
    {
        request = this.getSetConfigurationRequest(configuration);
        // The response is discarded, and the method returns the configuration value it was given,
        // not one read back from the device.
        session.transmit(request);
        return configuration;
    }

    public USBDataManager createUSBDataManager(USBSession session) {
        // Delegates to the inherited createDataManager, passing USBDataManager.class and the
        // session.
        return createDataManager(USBDataManager.class, session);
    }

}

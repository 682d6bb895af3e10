/*
 * Builds USBRequest objects for standard device and hub control requests from one lazily created
 * shared instance. Each method creates a fresh zeroed request and sets bmRequestType, bRequest and
 * the low and high bytes of wValue, wIndex and wLength. Every descriptor request except the hub
 * descriptor goes through the private six-argument getDescriptorRequest. Lengths are passed as
 * separate low and high bytes, so 500 is given as 0xF4, 0x01.
 */
package com.melnerio.offcard.trex.usb;

public class USBRequestFactory {

    private static USBRequestFactory instance = null;

    private USBRequestFactory() {
        // NOP
    }

    /**
     * Return the one an only instance of this class
     * 
     * @return the shared factory instance
     */
    public static USBRequestFactory getInstance()
    {
        if (instance == null)
            instance = new USBRequestFactory();

        return instance;
    }

    public USBRequest getHubStatusRequest()
    {
        // Reuses the status layout with wIndex 0, then widens wLength from 2 to 4 bytes.
        USBRequest usbRequest = this.getStatusRequest(USBRequest.STATUS_HUB, 0);
        usbRequest.setWLength(0x04, 0x00);

        return usbRequest;
    }

    public USBRequest getPortStatusRequest(int portNo)
    {
        // The port number goes into the low byte of wIndex, and the high byte stays 0.
        USBRequest usbRequest = this.getStatusRequest(USBRequest.STATUS_PORT, portNo);
        usbRequest.setWLength(0x04, 0x00);

        return usbRequest;
    }

    /**
     * bmRequestType is used as given, for example STATUS_DEVICE; wValue is 0 and wLength defaults
     * to 2 bytes.
     */
    public USBRequest getStatusRequest(int requestType, int wIndex0) {
        USBRequest usbRequest = new USBRequest();
        usbRequest.setBmRequestType(requestType);
        usbRequest.setBRequest(USBRequest.REQUEST_GET_STATUS);
        usbRequest.setWValue(0, 0);
        usbRequest.setWIndex(wIndex0, 0);
        usbRequest.setWLength(0x02, 0x00);

        return usbRequest;
    }

    public USBRequest clearFeatureRequest(int featureSelector, int wIndex0) {
        return featureRequest(USBRequest.REQUEST_CLEAR_FEATURE, featureSelector, wIndex0);
    }

    public USBRequest setFeatureRequest(int featureSelector, int wIndex0)
    {
        return featureRequest(USBRequest.REQUEST_SET_FEATURE, featureSelector, wIndex0);
    }

    public USBRequest getDeviceDescriptorRequest()
    {
        // wLength 0x12 asks for 18 bytes.
        return this.getDescriptorRequest(USBRequest.DESCRIPTOR_DEVICE, 0, 0x12, 0);

    }

    public USBRequest getDeviceQualifierDescriptorRequest()
    {
        // wLength 0x0A asks for 10 bytes.
        return this.getDescriptorRequest(USBRequest.DESCRIPTOR_DEVICE_QUALIFIER, 0, 0x0A, 0);
    }

    /**
     * Get the Configuration descriptor with default size
     * 
     * @param aIndex
     * 
     * @return the request
     */
    public USBRequest getConfigurationDescriptorRequest(int aIndex)
    {
        // The default length is 9 bytes; the three-argument overload lets callers ask for more.
        return this.getDescriptorRequest(USBRequest.DESCRIPTOR_CONFIGURATION, aIndex, 0x09, 0);
    }

    /**
     * Get the Configuration descriptor with given size
     * 
     * @param aIndex
     * @param aSizeLow low byte of the requested length
     * @param aSizeHigh high byte of the requested length
     * 
     * @return the request
     */
    public USBRequest getConfigurationDescriptorRequest(int aIndex, int aSizeLow, int aSizeHigh)
    {
        return this.getDescriptorRequest(USBRequest.DESCRIPTOR_CONFIGURATION, aIndex, aSizeLow, aSizeHigh);
    }

    public USBRequest getOtherSpeedConfigurationDescriptorRequest()
    {
        return this.getDescriptorRequest(USBRequest.DESCRIPTOR_OTHERSPEED, 0, 0x09, 0);
    }

    public USBRequest getOtherSpeedConfigurationDescriptorRequest(int lengthLow, int lengthHigh)
    {
        return this.getDescriptorRequest(USBRequest.DESCRIPTOR_OTHERSPEED, 0, lengthLow, lengthHigh);
    }

    public USBRequest getStringDescriptorRequest()
    {
        // Uses index 0 and wIndex 0, with wLength 0x01F4, which allows up to 500 bytes.
        return this.getDescriptorRequest(USBRequest.DESCRIPTOR_STRING, 0, 0xF4, 0x01);
    }

    public USBRequest getStringDescriptorRequest(int index)
    {
        // wIndex is fixed to low 0x09 and high 0x04, the same bytes the next overload builds from
        // languageID 0x0409; wLength is 500.
        return this.getDescriptorRequest(USBRequest.DESCRIPTOR_STRING, index, 0x09, 0x04, 0xF4, 0x01);

    }

    public USBRequest getStringDescriptorRequest(int index, int languageID)
    {
        // Splits languageID into its low and high byte; for example, 0x0407 gives wIndex bytes 07
        // and 04.
        return this.getDescriptorRequest(USBRequest.DESCRIPTOR_STRING, index, languageID & 0xFF, languageID >> 8, 0xF4, 0x01);
    }

    public USBRequest getHubDescriptorRequest() {
        USBRequest usbRequest = new USBRequest();
        // Unlike the other descriptor requests, this one uses bmRequestType 0xA0 and builds wValue
        // directly: index 0 low, DESCRIPTOR_HUB high, with wLength 9.
        usbRequest.setBmRequestType(0xA0);
        usbRequest.setBRequest(USBRequest.REQUEST_GET_DESCRIPTOR);
        usbRequest.setWValue(0, USBRequest.DESCRIPTOR_HUB);
        usbRequest.setWIndex(0, 0);
        usbRequest.setWLength(0x09, 0);

        return usbRequest;
    }

    public USBRequest getDescriptorRequest(int descriptorType, int descriptorIndex, int lengthLow, int lengthHigh)
    {
        // This public four-argument form always uses wIndex 0; the six-argument overload is
        // private.
        return getDescriptorRequest(descriptorType, descriptorIndex, 0, 0, lengthLow, lengthHigh);
    }

    public USBRequest getConfigurationRequest()
    {
        USBRequest usbRequest = new USBRequest();
        usbRequest.setBmRequestType(0x80);
        usbRequest.setBRequest(USBRequest.REQUEST_GET_CONFIGURATION);
        usbRequest.setWValue(0, 0);
        usbRequest.setWIndex(0, 0);
        // The device answers GET_CONFIGURATION with one byte.
        usbRequest.setWLength(0x01, 0);

        return usbRequest;
    }

    public USBRequest setConfigurationRequest(int configValue)
    {
        USBRequest usbRequest = new USBRequest();

        usbRequest.setBmRequestType(0x00);
        usbRequest.setBRequest(USBRequest.REQUEST_SET_CONFIGURATION);
        // The configuration value goes into the low byte of wValue; there is no data stage, so
        // wLength is 0.
        usbRequest.setWValue(configValue, 0);
        usbRequest.setWIndex(0, 0);
        usbRequest.setWLength(0, 0);

        return usbRequest;
    }

    public USBRequest getInterfaceRequest(int interfaceNumer)
    {
        USBRequest usbRequest = new USBRequest();

        usbRequest.setBmRequestType(0x81);
        usbRequest.setBRequest(USBRequest.REQUEST_GET_INTERFACE);
        usbRequest.setWValue(0, 0);
        // The interface number goes into the low byte of wIndex, and one byte comes back.
        usbRequest.setWIndex(interfaceNumer, 0);
        usbRequest.setWLength(1, 0);

        return usbRequest;
    }

    public USBRequest setInterfaceRequest(int interfaceNumer, int alternateSetting)
    {
        USBRequest usbRequest = new USBRequest();

        usbRequest.setBmRequestType(0x01);
        usbRequest.setBRequest(USBRequest.REQUEST_SET_INTERFACE);
        // The alternate setting goes into the low byte of wValue, and the interface number into
        // the low byte of wIndex.
        usbRequest.setWValue(alternateSetting, 0);
        usbRequest.setWIndex(interfaceNumer, 0);
        usbRequest.setWLength(0, 0);

        return usbRequest;
    }

    /**
     * @param aDescriptorType
     * @param aIndex
     * @param aWIndexLow
     * @param aWIndexHigh
     * @param aLengthLow
     * @param aLengthHigh
     * @return the GET_DESCRIPTOR request
     */
    private USBRequest getDescriptorRequest(int aDescriptorType, int aIndex, int aWIndexLow, int aWIndexHigh, int aLengthLow, int aLengthHigh)
    {
        USBRequest usbRequest = new USBRequest();
        usbRequest.setBmRequestType(0x80);
        usbRequest.setBRequest(USBRequest.REQUEST_GET_DESCRIPTOR);

        // LSB = descriptor index, MSB = descriptor type.
        usbRequest.setWValue(aIndex, aDescriptorType);

        // wIndex, low byte first.
        usbRequest.setWIndex(aWIndexLow, aWIndexHigh);

        // wLength, low byte first.
        usbRequest.setWLength(aLengthLow, aLengthHigh);

        return usbRequest;
    }

    private USBRequest featureRequest(int aRequest, int selector, int index)
    {
        USBRequest usbRequest = new USBRequest();

        int bmRequestType = 0x00;
        int wIndex0 = 0x00;
        int wIndex1 = 0x00;

        // The selector picks recipient and wIndex: remote wakeup keeps bmRequestType 0 and wIndex
        // 0, test mode keeps 0 but copies index into wIndex, and endpoint halt uses 0x02 with
        // index in wIndex. Any other selector leaves all three at zero.
        switch (selector) {
        case USBRequest.FEATURE_DEVICE_REMOTE_WAKEUP:
            bmRequestType = 0x00;
            break;
        case USBRequest.FEATURE_DEVICE_TEST_MODE:
            bmRequestType = 0x00;
            // Splits index into its low and high byte; for example, 0x0400 gives wIndex0 0x00 and
            // wIndex1 0x04.
            wIndex0 = index & 0x000000FF;
            wIndex1 = (index & 0x0000FF00) >> 8;
            break;

        case USBRequest.FEATURE_ENDPOINT_HALT:
            bmRequestType = 0x02;
            wIndex0 = index & 0x000000FF;
            wIndex1 = (index & 0x0000FF00) >> 8;
        }

        usbRequest.setBmRequestType(bmRequestType);
        usbRequest.setBRequest(aRequest);
        // For example, setFeatureRequest(FEATURE_ENDPOINT_HALT, 0x81) yields bmRequestType 02,
        // bRequest 03, wValue 00 00, wIndex 81 00 and wLength 00 00.
        usbRequest.setWValue(selector, 0);
        usbRequest.setWIndex(wIndex0, wIndex1);
        usbRequest.setWLength(0, 0);

        return usbRequest;
    }

}

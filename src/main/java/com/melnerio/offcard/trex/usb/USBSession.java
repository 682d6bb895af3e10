package com.melnerio.offcard.trex.usb;

import com.melnerio.offcard.trex.core.ConfigSection;
import com.melnerio.offcard.trex.core.Configurable;
import com.melnerio.offcard.trex.core.Configuration;
import com.melnerio.offcard.trex.core.data.DataUnit;
import com.melnerio.offcard.trex.core.data.Session;
import com.melnerio.offcard.trex.usb.descriptor.DeviceDescriptor;
import com.melnerio.offcard.trex.usb.iccd.bulk.IccdBulkRequest;
import com.melnerio.offcard.trex.usb.iccd.bulk.IccdBulkResponse;

/**
 * Defines a USB Session Object.
 * 
 */
public abstract class USBSession extends Session<USBRequest, USBResponse,DeviceDescriptor> implements Configurable {

	/**
	 * Resolves to "Session/USBSession". configure reads its keys from this fixed section.
	 */
	private static final String SECTION_NAME = Session.class.getSimpleName() + '/' + USBSession.class.getSimpleName(); 


    /**
     * Transfer requests over control endpoint.
     */
    public static final int TRANSFER_MODE_CONTROL = 0;

    /**
     * Transfer requests over bulk endpoint.
     */
    public static final int TRANSFER_MODE_BULK = 1;

    /**
     * Configuration of transfer mode between host and device
     */
    protected int iMTransferMode = TRANSFER_MODE_CONTROL;

    /* ********************************** CONFIGURATION VARIABLES ********************************/

    protected static final String KEY_CONFIG = "CONFIG";

    /**
     * Configuration to be set in setConfiguration requests.
     */
    protected int configuration = 1;

    protected static final String KEY_EP_SEND = "EP_SEND";

    /**
     * Ordinary endpoint to send data to the device.
     */
    protected int epSend = 0;

    /**
     * The configuration key is "EP_RECV", not the constant's name.
     */
    protected static final String KEY_EP_RECEIVE = "EP_RECV";

    /**
     * Ordinary endpoint to receive data from the device.
     */
    protected int epReceive = 0;

    /* **********************************************************************************************************************/


    /**
     * Creates a new USBSession object
     */
    protected USBSession()
    {
        // Both endpoints default to 0.
        this(0,0);
    }

    /**
     * Creates a new USBSession object with given endpoint parameters.
     * 
     * @param epSend Endpoint over which requests are send.
     * @param epReceive Endpoint over which responses are received.
     */
    protected USBSession(int epSend, int epReceive)
    {
        // These values are only stored here. They reach the transport when setEndpoints() is
        // called.
        this.epSend = epSend;
        this.epReceive = epReceive;

    }

    /**
     * Sets transfer mode for connection.      
     * 
     * @param iMTransferMode
     * TRANSFER_MODE_CONTROL or TRANSFER_MODE_BULK
     */
    public void setTransferMode(int iMTransferMode) {
        // Any other value is ignored and the current mode stays unchanged.
        if ((iMTransferMode == TRANSFER_MODE_CONTROL) || (iMTransferMode == TRANSFER_MODE_BULK)) {
            this.iMTransferMode = iMTransferMode;
        }
    }

    /**
     * @param epSend
     * Ordinary endpoint to send data to the device.
     * @param epReceive
     * Ordinary endpoint to receive data from the device.
     */
    public abstract void setEndpoints(int epSend, int epReceive);

    /**
     * Sets the endpoints to the currently configured send and receive endpoints.
     */
    public void setEndpoints() {
        // Pushes the stored values, including any loaded by configure. Call configure first for
        // the configured endpoints to apply.
        setEndpoints(epSend, epReceive);
    }

    /**
     * @return  Ordinary endpoint to SEND data to the device.
     */
    public int getEpSend() {
        return epSend;
    }

    /**
     * @return  Ordinary endpoint to RECEIVE data from the device.
     */
    public int getEpReceive() {
        return epReceive;
    }

    @Override
    public void configure(ConfigSection section, Configuration configuration) {
		
    	// The section argument is not used. The current field values serve as defaults when a key
    	// is absent.
    	ConfigSection session = configuration.getSection(SECTION_NAME);


	    
        // The parameter named configuration shadows the field, so the field is only reachable
        // through "this".
        this.configuration = session.getValue(KEY_CONFIG, this.configuration);

        this.epSend =  session.getValue(KEY_EP_SEND,this.epSend);

        this.epReceive = session.getValue(KEY_EP_RECEIVE, this.epReceive);
		
	}

    /*
     * (non-Javadoc)
     * @see com.melnerio.offcard.trex.core.data.Session#connectRaw()
     */
    @Override
    protected abstract DeviceDescriptor connectRaw();

    /*
     * (non-Javadoc)
     * @see com.melnerio.offcard.trex.core.data.Session#resetRaw()
     */
    @Override
    protected abstract DeviceDescriptor resetRaw();

    public IccdBulkResponse transmit(IccdBulkRequest request) {
		// The request must be a USBRequest at runtime, or the cast throws ClassCastException. The
		// reply's raw data is rewrapped as an IccdBulkResponse.
		USBResponse usbResponse = transmit((USBRequest) (DataUnit) request);
		
		return new IccdBulkResponse(usbResponse.getScData());
	}

    @Override
    protected abstract USBResponse transmitRaw(USBRequest request);

	

}

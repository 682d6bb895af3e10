/*
 * Builds ICCD bulk messages through the shared IccdBulkRequestFactory and exchanges them on a USB
 * session: power on, power off, and XfrBlock carrying either an APDU or raw hex bytes. Each send
 * method has one form using the command set's own session and one taking an explicit session. Each
 * stores the last request, and most the response too, in fields that the next call overwrites.
 * Responses pass through checkOK, which compares command status and error byte with the expected
 * values using Java assert statements, so that check runs only when assertions are enabled.
 */
package com.melnerio.offcard.trex.usb.iccd.bulk;

import com.melnerio.ifdsim.api.SCData;
import com.melnerio.offcard.trex.core.ConfigSection;
import com.melnerio.offcard.trex.core.Configurable;
import com.melnerio.offcard.trex.core.Configuration;
import com.melnerio.offcard.trex.core.data.Timing;
import com.melnerio.offcard.trex.smartcard.iso7816.APDUCommand;
import com.melnerio.offcard.trex.smartcard.iso7816.APDUResponse;
import com.melnerio.offcard.trex.smartcard.iso7816.APDUTiming;
import com.melnerio.offcard.trex.usb.USBCommandSet;
import com.melnerio.offcard.trex.usb.USBSession;

/** The CommandSet for ICCD via BULK-In/Out transfer */
public class IccdBulkCommandSet extends USBCommandSet implements Configurable {

    /**
     * This singleton is shared by every command set, and each request it builds takes its
     * bSequence from the one static counter in IccdBulkRequest, which counts 0 to 127 and then
     * wraps to 0.
     */
    private IccdBulkRequestFactory factory = IccdBulkRequestFactory.getInstance();
    
    private IccdBulkRequest iccdBulkRequest = null;
    private IccdBulkResponse iccdBulkResponse = null;
    
    protected final static String KEY_ATS_PARAMETER = "parameters";

    protected final static String KEY_BULK_ENDPOINT_SEND = "BULK_EP_SEND";                                  
    protected final static String KEY_BULK_ENDPOINT_RECV = "BULK_EP_RECV";                                  
    public static final String KEY_ICCD_CONFIG = "ICCD_CONFIG";
            
    /**
     * By USB endpoint addressing, 0x02 is OUT endpoint 2 (host to device) and 0x81 is IN endpoint
     * 1 (bit 7 set); both stay in use until configure replaces them.
     */
    protected int EPSend             = 0x02;                                  
    protected int EPRecv             = 0x81;                                  

    
    /**
     * Create a new IccdBulkCommandSet for a session.
     * 
     * @param theSession the session to be used to send APDUs and receive 
     * responses. */
    public IccdBulkCommandSet(USBSession theSession) {
        super(theSession);
    }

    public IccdBulkResponse sendIccPowerOn() {
        return sendIccPowerOn(theSession);
    }
    
    public IccdBulkResponse sendIccPowerOn(USBSession session) {
        // send command
        iccdBulkRequest = getIccPowerOnRequest();
        iccdBulkResponse = session.transmit(iccdBulkRequest);

        return iccdBulkResponse.checkOK();
    }

    public IccdBulkRequest getIccPowerOnRequest() {
        return factory.getIccPowerOnRequest();
    }
    
    public APDUResponse sendApdu(APDUCommand command) {
        return sendApdu(theSession, command);
    }        
    
    public APDUResponse sendApdu(USBSession session, APDUCommand command) {
        // send command
        iccdBulkRequest = getXfrRequest(command);
        iccdBulkResponse = session.transmit(iccdBulkRequest).checkOK();
        
        // return response
        Timing theTime = iccdBulkResponse.getTiming();
        // Only the total time and its unit are carried over into the APDU timing.
        APDUTiming apduTime = new APDUTiming(theTime.getTotalTime(), theTime.getTimeUnit(), false);
        // The APDU response is everything after the 10-byte ICCD header, status word included, and
        // it is empty when the header's little-endian dwLength is zero. Example: dwLength bytes 02
        // 00 00 00 followed by 90 00 yield the response 90 00.
        return new APDUResponse(apduTime, iccdBulkResponse.getResponseData().toByteArray());
    }    

    public IccdBulkResponse sendXfrBlock(String bytes) {
        return sendXfrBlock(theSession, bytes);
    }
    
    public IccdBulkResponse sendXfrBlock(USBSession session, String bytes) {
        // send command
        iccdBulkRequest = getXfrRequest(bytes);
        return session.transmit(iccdBulkRequest).checkOK();
    }
    
    public IccdBulkRequest getXfrRequest(APDUCommand command) {
        if(command.getName() != null)
            logInfo("-> APDU: " + command.getName());
        return factory.getXfrBlockRequest(new SCData(command.toByteArray()));
    }    

    public IccdBulkRequest getXfrRequest(String bytes) {
        // bytes is a hex string in the same "%02X %02X ..." form that IccdBulkRequest itself
        // parses; the factory sets dwLength to the parsed size.
        return factory.getXfrBlockRequest(SCData.parseString(bytes));
    }    

    public IccdBulkResponse sendIccPowerOff() {
        return sendIccPowerOff(theSession);
    }
    
    public IccdBulkResponse sendIccPowerOff(USBSession session) {
        // send command
        iccdBulkRequest = factory.getIccPowerOffRequest();
        iccdBulkResponse = session.transmit(iccdBulkRequest);
        return iccdBulkResponse.checkOK();
    }

    public IccdBulkRequest getIccPowerOffRequest() {
        return factory.getIccPowerOffRequest();
    }

    public int getEPSend() {
        return EPSend;
    }

    public void setEPSend(int EPSend) {
        this.EPSend = EPSend;
    }

    public int getEPRecv() {
        return EPRecv;
    }

    public void setEPRecv(int EPRecv) {
        this.EPRecv = EPRecv;
    }

    @Override
    public void configure(ConfigSection configSection, Configuration config) {
    // take the endpoints from the session
    EPSend = theSession.getEpSend();
    EPRecv = theSession.getEpReceive();
    }
}

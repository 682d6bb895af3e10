package com.melnerio.offcard.trex.usb.iccd.bulk;

import com.melnerio.ifdsim.api.SCData;

/**
 * Factory to produce ICCD-Bulk Request objects for normaly used 
 * command structures like XFR_BLOCK etc..<br>
 *
 *    byte    bMessageType<br>
 *    byte    dwLength[4]<br>
 *    byte    bSlot<br>
 *    byte    bSequence<br>
 *    byte    byte7<br>
 *    byte    byte8<br>
 *    byte    byte9<br>
 *    byte[]  abData<br>
 * 
 * @see ICCD-Bulk spec.*/
public class IccdBulkRequestFactory {
    
    /**
     * Created lazily on first getInstance().
     */
    private static IccdBulkRequestFactory instance = null;
    
    /** The Singleton CTor*/
    private IccdBulkRequestFactory() {
    }
    
    /** @return the singleton factory instance
     */
    public static IccdBulkRequestFactory getInstance() {
        if(instance == null) {
            instance = new IccdBulkRequestFactory();
        }
        return instance;
    }

    public IccdBulkRequest getIccPowerOnRequest() {
        IccdBulkRequest theRequest = new IccdBulkRequest();
        theRequest.setMessageType(0x62);
        theRequest.setMessageLength(0);
        theRequest.setSlot(0);
        // Every factory call takes the next shared sequence number, even if the request is never
        // sent.
        theRequest.setSequence(IccdBulkRequest.nextSeqCtr());
        // remaining bytes not used with ICC card
        theRequest.setByte7(0x01);
        theRequest.setByte8(0x00);
        theRequest.setByte9(0x00);
        return theRequest;
    }

    public IccdBulkRequest getIccPowerOffRequest() {
        IccdBulkRequest theRequest = new IccdBulkRequest();
        theRequest.setMessageType(0x63);
        theRequest.setMessageLength(0);
        theRequest.setSlot(0);
        theRequest.setSequence(IccdBulkRequest.nextSeqCtr());
        // remaining bytes not used with ICC card
        theRequest.setByte7(0x00);
        theRequest.setByte8(0x00);
        theRequest.setByte9(0x00);
        return theRequest;
    }

    public IccdBulkRequest getXfrBlockRequest(SCData data) {
        // Checked only when assertions are enabled.
        assert data != null : "No data for XfrBlockRequest given!";
        IccdBulkRequest theRequest = new IccdBulkRequest();
        theRequest.setMessageType(0x6F);
        // dwLength counts only the payload, not the 10-byte header; byte8 and byte9 keep the
        // constructor's zero.
        theRequest.setMessageLength(data.size());
        theRequest.setSlot(0);
        theRequest.setSequence(IccdBulkRequest.nextSeqCtr());
        // remaining bytes not used with ICC card
        theRequest.setByte7(0);
        theRequest.setApdu(data);
        return theRequest;
    }
}

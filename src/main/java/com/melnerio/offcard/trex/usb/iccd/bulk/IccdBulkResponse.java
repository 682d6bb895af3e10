package com.melnerio.offcard.trex.usb.iccd.bulk;

import com.melnerio.ifdsim.api.SCData;
import com.melnerio.offcard.trex.usb.USBResponse;

/** Response class for ICCD-Bulk USB device 
 * 
 * 
 *    byte    bMessageType<br>
 *    byte    dwLength[4]<br>
 *    byte    bSlot<br>
 *    byte    bSequence<br>
 *    byte    bStatus<br>
 *    byte    bError<br>
 *    byte    bChainParameter<br>
 *    byte[]  abData<br>
 * 
 * @see Iccd spec.
 */
public class IccdBulkResponse extends USBResponse {
    // ICC status values
    public static final int ICC_PresentAndActive = 0x00;
    /**
     * ICC_ values are compared with getIccStatus() and CMD_ values with getCommandStatus(); both
     * are two-bit fields, so the IGNORE values 0xFF never come from them.
     */
    public static final int ICC_PresentNotActive = 0x01;
    public static final int ICC_NotPresent = 0x02;
    public static final int ICC_RFU = 0x03;
    public static final int ICC_IGNORE = 0xFF; 
    
    public static final int CMD_NoError = 0x00;
    public static final int CMD_Failed = 0x01;
    public static final int CMD_TimeExtension = 0x02;
    public static final int CMD_RFU = 0x03;
    public static final int CMD_IGNORE = 0xFF;

    /**
     * Compared with getError(), the raw error byte.
     */
    public static final int ERR_ICC_MUTE = 0xFE;
    public static final int ERR_XFR_OVERRUN = 0xFC;
    public static final int ERR_HARDWARE = 0xFB;
    public static final int ERR_IGNORE = 0x81;
        
    /** the Expected Status regarding CMD Status */
    short expStatus  = 0;
    /** the Expected Error Code */
    short expError   = 0;

    // Offsets in datafield //
    /** the message type byte offset */
    int offsetMessageType = 0;
    /** the message length dword byte offset (4 bytes length)*/
    int offsetLength = 1;
    /** the message slot number byte offset */
    int offsetSlot = 5;
    /** the message slot sequence byte offset (should increment)*/
    int offsetSequence    = 6;
    /** Status  Byte 7 message byte  like error etc.*/
    int offsetStatus = 7;
    /** Error Byte*/
    int offsetError = 8;
    /** Chain parameter byte*/
    int offsetChain = 9;
    /** ICCD-Bulk response header message header length*/
    int offsetData = 10; 

    // Constructors //
    /** Could be created with SCData byte array... calls parent */
    public IccdBulkResponse(SCData data) {
        // Getters read header bytes at offsets 0 to 9 and the payload from offset 10 on.
        super(data); 
    }
    
    /** Could be created with a byte array ... calls parent CTor. */
    public IccdBulkResponse(byte[] bytes) {
        super(bytes);
    }

    /**
     * Builds "ICC part, command part"; for CMD_Failed the raw error byte is added in decimal.
     */
    public String decodeStatus() {

        String statusMsg = "";
                
        short iccStatus = getIccStatus();
        switch(iccStatus) {
            case ICC_PresentAndActive:
                statusMsg = "USB-ICC is present and activated";
                break;
            case ICC_PresentNotActive:
                statusMsg = "USB-ICC is present but not activated";
                break;
            case ICC_NotPresent:
                statusMsg = "USB-ICC is virtually not present";
                break;
            case ICC_RFU:
                statusMsg = "Status RFU";
                break;
            default:
                statusMsg = String.format("Unknown Icc status 0x%x", iccStatus);
                break;
        }

        short cmdStatus = getCommandStatus();
        switch(cmdStatus) {
            case CMD_NoError:
                statusMsg += ", Processed without error";
                break;
            case CMD_Failed:
                statusMsg += ", Failed, Error condition = " + getError();
                break;
            case CMD_TimeExtension:
                statusMsg += ", Time extension is required";
                break;
            case CMD_RFU:
                statusMsg += "Command Status RFU";
                break;
            default:
                statusMsg = String.format("Unknown cmd status 0x%x", cmdStatus);
                break;
        }
        return statusMsg;
    }

    /** @return SW extracted from response bytes 
     * @assert Message length > 0 */
    public int getSW() {
        // Both checks are assertions and run only when assertions are enabled.
        assert (getMessageLength() > 0) : "Cannot get SW from response with no data";
        SCData responseData = scData.mid(offsetData, scData.size() - offsetData); 
        assert responseData.size() >= 2 : "Cannot get SW from response APDU with length<2";
        return responseData.getSW();
    }
        
    // getter only // 
    public short getMessageType() {
        return scData.getByte(this.offsetMessageType);
    }

    public long getMessageLength() {
        // dwLength is little-endian: bytes 02 01 00 00 at offsets 1 to 4 give 0x102 = 258.
        int result = scData.getByte(this.offsetLength + 1); // lower byte 1
        result = result << 8;
        result = result | scData.getByte(this.offsetLength); // lower byte 0
        int upperBytes = scData.getByte(this.offsetLength + 3); // larger 2 U byte 1
        upperBytes = upperBytes << 8;
        upperBytes |= scData.getByte(this.offsetLength + 2); // larger 2 U byte 0
        result |=  upperBytes << 16;
        return result;
    }

    public short getSlot() {
        return scData.getByte(this.offsetSlot);
    }

    public short getSequence() {
        return scData.getByte(this.offsetSequence);
    }

    public short getStatus() {
        return scData.getByte(this.offsetStatus);
    }

    public short getIccStatus() {
        // Low two bits of the status byte, e.g. 0x41 gives 1 (present, not active).
        return (short) (scData.getByte(this.offsetStatus) & 0x03);
    }

    public short getCommandStatus() {
        // Top two bits, e.g. 0x41 gives 1 (CMD_Failed); bits 2 to 5 are not read.
        return (short) ((scData.getByte(this.offsetStatus) & 0xC0) >> 6);
    }

    public short getError() {
        return scData.getByte(this.offsetError);
    }

    public short getChain() {
        return scData.getByte(this.offsetChain);
    }

    /** @return the APDU response string within status bytes without 9000*/
    public SCData getApdu() {
        SCData result = new SCData();
        // dwLength only decides between empty and non-empty; the payload is always every byte
        // after the header, and the last two (the status word) are cut.
        if(getMessageLength() > 0) {
            // length respects ICCD-Bulk header !!!!!
            SCData temp = scData.mid(offsetData, scData.size() - offsetData);
            result = temp.left(temp.size() - 2) ;
        }
        return result;
    }
    
    /** @return the APDU response string within status bytes including 9000*/
    public SCData getResponseData() {
        SCData result = new SCData();
        // Same rule as getApdu, but the status word is kept.
        if(getMessageLength() > 0) {
            // length respects ICCD-Bulk header !!!!!
            result = scData.mid(offsetData, scData.size() - offsetData);
        }
        return result;
    }
    
    // Command status setter & getter //
    public short getExpStatus() {
        return expStatus;
    }

    /**
     * Returns this for chaining, e.g.
     * setExpStatus(CMD_Failed).setExpError(ERR_ICC_MUTE).checkOK().
     */
    public IccdBulkResponse setExpStatus(int expStatus) {
        this.expStatus = (short) expStatus;
        return this;
    }

    public short getExpError() {
        return expError;
    }

    public IccdBulkResponse setExpError(int expError) {
        this.expError = (short) expError;
        return this;
    }
    
    /** @assert the received response with expected status */
    @Override
    public IccdBulkResponse checkOK() {
        // With the defaults of 0, command status "no error" and error byte 0 are expected; both
        // checks run only when assertions are enabled.
        assert (getCommandStatus() == expStatus) : "Command status != " + expStatus;
        assert (getError() == expError ) : "Error Code != " + expError;
        return this;
    }    
}

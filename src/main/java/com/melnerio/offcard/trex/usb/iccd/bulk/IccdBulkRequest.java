package com.melnerio.offcard.trex.usb.iccd.bulk;

import com.melnerio.ifdsim.api.SCData;
import com.melnerio.offcard.trex.usb.USBRequest;

/**
 * An ICCD-Bulk-Request class that encapsulates the SCData of an ICCD-Bulk
 * request, holds the data and offers get() and set() methods for
 * the individual fields.<br>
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
public class IccdBulkRequest extends USBRequest {
    /** size of the request header */
    private static final int IccdBulkRequestSize = 10;
    /** The sequence counter shared by all requests. */
    private static short seqCtr = 0;

    /** the message type byte offset in data array*/
    private short bMessageTypeOffset = 0;
    /** the message length dword byte offset (4 bytes length)*/
    private short dwLengthOffset     = 1;
    /** the message slot number byte offset */
    private short bSlotOffset        = 5;
    /** the message slot sequence byte offset (should increment)*/
    private short bSequenceOffset    = 6;
    /** byte7 offset of the ICCD-Bulk request header record*/
    private short byte7Offset        = 7;
    /** byte8 offset of the ICCD-Bulk request header record*/
    private short byte8Offset        = 8;
    /** byte9 offset of the ICCD-Bulk request header record*/
    private short byte9Offset        = 9;
    /** APDU length: used when adding the apdu bytes to the request */
    private int apduLength = 0;

    /**
     * Starts as a 10-byte all-zero header; abData is appended after it by setApdu.
     */
    public IccdBulkRequest() {
        data.setSize(IccdBulkRequestSize);
        for(int i = 0; i < IccdBulkRequestSize; ++i)
            data.setByte(i, 0);
    }

    @Override
    public SCData getSCData() {
        return data;
    }
    
    /** Resets the Sequence Counter */
    public static void resetSeqCtr() {
        seqCtr = 0;
    }  
    
    /** @deprecated use static call instead nextSeqCtr()*/
    @Deprecated
    public short getNextSeqCtr() {
        return nextSeqCtr();
    }

    /**
     * Yields 0, 1, ... 127 and then starts again at 0; the counter is static, so every request in
     * the process shares it.
     */
    public static short nextSeqCtr() {
        short sRet = seqCtr++;
        if(sRet >= 127)
            seqCtr = 0;             // reset
        return sRet;
    }

    /** the length as four hex bytes, least significant first */
    private String getLengthForRequest(long apduLength) {
        // Example: 300 (0x12C) gives "2C 01 00 00". Bits above 32 are dropped by the masks.
        return String.format("%02X %02X %02X %02X", 
                        (apduLength & 0x000000FF),
                        (apduLength & 0x0000FF00) >> 8,
                        (apduLength & 0x00FF0000) >> 16,
                        (apduLength & 0xFF000000L) >> 24);
    }
    
    public short getMessageType() {
        return data.getByte(this.bMessageTypeOffset);
    }

    public void setMessageType(int messageType) {
        data.setByte(this.bMessageTypeOffset, messageType);
    }

    public long getMessageLength() {
        return data.getInt(this.dwLengthOffset);
    }

    /**
     * Only writes the header field; it is not checked against the appended data.
     */
    public void setMessageLength(long messageLength) {
        SCData dwData = SCData.parseString(getLengthForRequest(messageLength));
        data.set(this.dwLengthOffset, dwData);
    }

    public short getSlot() {
        return data.getByte(this.bSlotOffset);
    }

    public void setSlot(int slot) {
        data.setByte(this.bSlotOffset, slot);
    }

    public short getSequence() {
        return data.getByte(this.bSequenceOffset);
    }

    public void setSequence(int sequence) {
        data.setByte(this.bSequenceOffset, sequence);
    }

    public short getByte7() {
        return data.getByte(this.byte7Offset);
    }

    public void setByte7(int nextByte) {
        data.setByte(this.byte7Offset, nextByte);
    }

    public short getByte8() {
        return data.getByte(this.byte8Offset);
    }

    public void setByte8(int nextByte) {
        data.setByte(this.byte8Offset, nextByte);
    }

    public short getByte9() {
        return data.getByte(this.byte9Offset);
    }
    
    public void setByte9(int nextByte) {
        data.setByte(this.byte9Offset, nextByte);
    }
    
    public SCData getApdu() {
        // Returns the block from the latest setApdu; empty before any call.
        return data.right(this.apduLength);
    }

    public void setApdu(byte ...abytes) {
        setApdu(new SCData(abytes));
    }

    /**
     * Each call appends after earlier data, but apduLength and getApdu cover only the latest
     * block.
     */
    public void setApdu(SCData scdata) {
        data.append(scdata);
        this.apduLength = scdata.size();
    }

    @Override
    public byte[] toByteArray() {
        return getSCData().toByteArray();
    }

    //TODO: Interface using 32Bit intead 64bit. Think about it...
    @Override
    public int getLength() {
        // Returns header plus data bytes, not dwLength, e.g. 15 for an XfrBlock carrying 5 bytes.
        // Each call prints a line to standard error.
        System.err.println("Calling IccdBulkRequest.getLenght() => getMessageLength() intendet???");
        return getSCData().size();
    }
}

/*
 * Wraps the bytes a USB transfer returned in an SCData, together with a Timing that defaults to a
 * new instance when none is given. Length, byte array and hex string forms all read from that
 * buffer. checkOK never rejects a response and simply returns this.
 */
package com.melnerio.offcard.trex.usb;

import com.melnerio.ifdsim.api.SCData;
import com.melnerio.offcard.trex.core.data.Response;
import com.melnerio.offcard.trex.core.data.Timing;

public class USBResponse extends Response<USBResponse,Timing> {
    
    protected SCData  scData  = null;

    /**
     * Returns the buffer itself; USBSession uses it to build an IccdBulkResponse from a
     * control-path reply.
     */
    public SCData getScData() {
    	return scData;
    }

    
    public USBResponse(SCData data) {
        super(new Timing());
        scData = data;
    }

    public USBResponse(SCData data, Timing timing) {
        super(timing);
        scData = data;
    }

    public USBResponse(byte[] data)
    {
        super(new Timing());
        scData = new SCData(data);
    }

    public USBResponse(byte[] data, Timing timing)
    {
        super(timing);
        scData = new SCData(data);
    }

    /*
     * (non-Javadoc)
     * @see com.melnerio.offcard.trex.core.data.DataUnit#getLength()
     */
    @Override
    public int getLength()
    {
        return scData.size();
    }

    @Override
    public byte[] toByteArray()
    {
        return scData.toByteArray();
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < scData.size(); i++)
        {
            // Uses the same format as USBRequest.toString: two hex digits per byte, separated by
            // single spaces.
            sb.append(String.format(" %02X", scData.getByte(i)));
        }
        return sb.toString().trim();
    }


	/* (non-Javadoc)
	 * @see com.melnerio.offcard.trex.core.data.Response#checkOK()
	 */
	@Override
	public USBResponse checkOK() {
		// does nothing here
		return this;
	}


    
}

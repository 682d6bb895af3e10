/*
 * Holds a continuous-processing setting in one of two modes and converts it to and from a short
 * byte encoding. A one-byte encoding selects the application mode, where 01 disables and 02
 * enables processing. A two-byte encoding selects the OPEN mode and carries a timeout instead.
 * assign clears and then parses bytes, toBytes writes the same layout back, and isEmpty reports
 * the settings that carry no meaningful value.
 */
package com.melnerio.offcard.gp.util;

import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.IBytesSerializable;

public class ContinuousProcessing
implements IBytesSerializable
{
	/**
	 * Upper bound for the timeout, checked by setTimeoutValue.
	 */
	private int MAX_TIMEOUT_VALUE = 65535;
	
	
	private int timeoutValue;
	/**
	 * True selects the two-byte timeout form in toBytes and toString; false selects the one-byte
	 * enable or disable form.
	 */
	private boolean requestedByOpen;
	private boolean enableContinuousProcessing;
	
	public ContinuousProcessing()
	{
		timeoutValue = 0;
		requestedByOpen = false;
		enableContinuousProcessing = false;
	}
	
	public ContinuousProcessing(Bytes bytes)
	{
		this.assign(bytes);
	}

	public boolean isRequestedByOpen() {
		return requestedByOpen;
	}

	public int getTimeoutValue() {
		return timeoutValue;
	}

	public boolean isEnabledContinuousProcessing() {
		return enableContinuousProcessing;
	}
	
	public void setRequestedByOpen(boolean requestedByOpen) {
		this.requestedByOpen = requestedByOpen;
	}

	public void setTimeoutValue(int timeoutValue) {
		// Accepts 0 through 65535 inclusive; any value outside throws before the field changes.
		if (timeoutValue > MAX_TIMEOUT_VALUE || timeoutValue < 0){
			throw new IllegalArgumentException("Illegal parameter - must be > 0 and smaller 65535");
		}
		this.timeoutValue = timeoutValue;
	}

	public void enableContinuousProcessing(boolean enableContinuousProcessing) {
		this.enableContinuousProcessing = enableContinuousProcessing;
	}

	public void assign(Bytes bytes){
		// clear zeroes the timeout and the enable flag only, so on null or empty input
		// requestedByOpen keeps its previous value.
		this.clear();
		if (bytes == null || bytes.isEmpty())
			return;
		if (bytes.getLength()>2)
			throw new IllegalArgumentException("Illegal parameter");
		// One byte selects application mode: 0x01 gives disabled, 0x02 enabled, and any other byte
		// is rejected.
		if (bytes.getLength() == 1){
			switch (bytes.get(0)){
			case 0x01:
				this.enableContinuousProcessing = false;
				break;
			case 0x02:
				this.enableContinuousProcessing = true;
				break;
			default:
				throw new IllegalArgumentException("Illegal parameter");
			}
			this.requestedByOpen = false;
			this.timeoutValue = 0;
		}
		
		else{
			// Two bytes select OPEN mode, and the whole value is read as the timeout through
			// toInt.
			this.requestedByOpen = true;
			this.enableContinuousProcessing = false;
			this.timeoutValue = bytes.toInt();
		}
	}
	
	public void clear(){
		this.timeoutValue = 0;
		this.enableContinuousProcessing = false;
	}
	
	public boolean isEmpty(){
		// OPEN mode with a zero timeout, or application mode with processing disabled, both count
		// as empty.
		if (this.requestedByOpen && this.timeoutValue == 0)
			return true;
		if (!this.requestedByOpen && !this.enableContinuousProcessing)
			return true;
		return false;
	}
	
	public Bytes toBytes(){
		Bytes tempBytes = new Bytes ();
		if (requestedByOpen){
			// A zero OPEN timeout encodes as no bytes at all.
			if (timeoutValue == 0)
				return tempBytes;
			// The fixed length of two bytes makes assign's length test choose OPEN mode when the
			// output is read back.
			tempBytes.setLength(2);
			tempBytes.setLong(0, timeoutValue, 2);
		}
		else {
			if (enableContinuousProcessing)
				tempBytes.append(2);
			else
				tempBytes.append(1);
		}
		return tempBytes;
	}


	public String toString(){
		StringBuffer sb = new StringBuffer();
		sb.append("Continuous Processing value: \r\n");
		if (requestedByOpen){
			sb.append("for OPEN \r\n");
			sb.append("Timeout: \r\n" + this.getTimeoutValue());
		}
		else {
			sb.append("for Application \r\n");
			sb.append("Continuous processing is \r\n");
			if (enableContinuousProcessing)
				sb.append("enabled: \r\n");
			else
				sb.append("disabled: \r\n");
		}
		return sb.toString();
	}
}

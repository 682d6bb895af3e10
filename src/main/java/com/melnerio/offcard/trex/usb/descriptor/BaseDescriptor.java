package com.melnerio.offcard.trex.usb.descriptor;

import com.melnerio.ifdsim.api.SCData;
import com.melnerio.offcard.trex.usb.USBResponse;
import com.melnerio.offcard.trex.usb.USBUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * <b><b>Base USB descriptor. Parent class for all other descriptors</b></b>
 */
public class BaseDescriptor extends USBResponse {

	// Base descriptor fields
	protected short bLength = 0;
	protected short bDescriptorType = 0;       
	/**
	 * Holds one element per received data byte. All getters below index into this array.
	 */
	protected short[] bData;					// raw descriptor data

	protected short bDeviceSpeed = 1;
	protected boolean contentValid = true;		 // true if all for this object relevant data are valid.
	/**
	 * Lets isContentValid() run the check only once.
	 */
	protected boolean contentCheckDone = false;  // true if doContentCheck() was done the first time.
	protected List<String>  errorMessages = new ArrayList<String>();	// detailed error messages

	//***********************************************************************************************
	//   C O N S T R U C T O R
	//***********************************************************************************************
	/**
	 * Instantiates a new BaseDescriptor.
	 *
	 * @param response USBResponse data
	 */
	public BaseDescriptor(USBResponse response) {
		this(response.getScData());
	}
	
	//***********************************************************************************************
	//   C O N S T R U C T O R
	//***********************************************************************************************
	/**
	 * Instantiates a new BaseDescriptor.
	 *
	 * @param scData the SCData
	 */
	public BaseDescriptor(SCData scData) {
		this(scData, false);
	}

	//***********************************************************************************************
	//   C O N S T R U C T O R
	//***********************************************************************************************
	/**
	 * Instantiates a new BaseDescriptor. 
	 * Extracts the base descriptor attributes (bLength, bDescriptorType) from the specified data.
	 *
	 * @param scData the SCData
	 * @param checkContent Set to true, if the content check should be done immediately.
	 */
	protected BaseDescriptor(SCData scData, boolean checkContent) {
		super(scData);
		bData = scData.toShortArray();
		// Bytes 0 and 1 are read without a bounds check here. Data shorter than two bytes makes
		// the array access throw.
		bLength = getByte(0);
		bDescriptorType = getByte(1);

		// An override of doContentCheck() called from here runs before the subclass's own fields
		// are initialised. doContentCheck sets contentCheckDone itself, so isContentValid() will
		// not repeat the check.
		if( checkContent )  // perform a test.
			contentValid = doContentCheck();
	}
	
	//***********************************************************************************************
	/** Gets the descriptor length. */
	public short getDescriptorLength() {
		return bLength;
	}
	//***********************************************************************************************
	/** Gets the descriptor type. */
	public short getDescriptorType() {
		return bDescriptorType;
	}
	
	//***********************************************************************************************
	/** Gets a value indicating whether descriptor data is consistent. */
	public boolean isContentValid() {
		// Lazy check: the first call runs doContentCheck(), and later calls return the cached
		// flag. addErrorMessage(String) can still clear that flag afterwards.
		if( !contentCheckDone ) {
			contentValid = doContentCheck();
			contentCheckDone = true;
		}
		return contentValid;
	}
	
	//***********************************************************************************************
	/**
	 * Make consistency checks of the descriptor fields and calculate additional data.
	 */
	protected boolean doContentCheck() {
		contentCheckDone = true;
		contentValid = false;
		// bLength is the first data byte. For example, 9 bytes of data must start with 0x09.
		if(bLength == bData.length) {
		    contentValid = true;
		}else {
			// Example output for 7 received bytes that declare 9: "bLength(0x0009) !=
			// bData.length(0x0007)".
			String sMsg = String.format("Length check error: bLength(0x%04X) != bData.length(0x%04X)", bLength, bData.length);
			errorMessages.add(sMsg);
		}
		return contentValid;
	}

	//***********************************************************************************************
	/** Gets the length of the response data is equal the length of the descriptor. */
	public boolean lengthCheck() {
		return (bLength == bData.length);
	}
	
	//***********************************************************************************************
	//   G E T T E R
	//***********************************************************************************************
	/**
	 * Gets one byte from data at position specified by index.
	 *
	 * @param index the index
	 * @return the value
	 */
	public short getByte(int index) {
		// Plain Java asserts only fire when assertions are enabled. Otherwise an out-of-range
		// index throws ArrayIndexOutOfBoundsException.
		assert index < bData.length : "Descriptor GetByte Error: index=" + (index + 1) + " allowed Len=" + bData.length;
		return bData[index];
	}

	//***********************************************************************************************
	/** 
	 * Gets two bytes (short) from data at position specified by index.
	 * @param index the index
	 * @return the value
	 */
	public int getShort(int index) {
		// Needs two bytes, index and index+1, inside the data.
		if(index < bData.length - 1){
			// Little-endian: the bytes 0x34 0x12 at index give 0x1234.
			return 	(bData[index + 1] << 8 | 
					 bData[index]  );
		}else {
			throw new RuntimeException(	"Descriptor GetShort Error: index=" + (index + 1) + " allowed Len=" + (bData.length - 1));
		}
	}

	//***********************************************************************************************
	/**
	 * Gets four bytes (int) from data at position specified by index.
	 *
	 * @param index the index
	 * @return the value
	 */
	public long getInt(int index) {
		if(index < bData.length - 3){
			// Two little-endian shorts combined: the bytes 78 56 34 12 give 0x12345678.
			return 	(getShort(index + 2) << 16 | 
					 getShort(index)  );
				 
		}else {
			throw new RuntimeException(	"Descriptor GetInt Error: index=" + (index + 1) + " allowed Len=" + (bData.length - 3));
		}
	}

	//***********************************************************************************************
	//   C O N V E R S I O N
	//***********************************************************************************************

	/**
	 * Gets the high byte from short. 
	 *
	 * @param hs the hs
	 * @return the hi byte
	 */
	protected short getHighByte(int hs) {
		return USBUtil.getHighByte(hs);
	}

	//***********************************************************************************************
	/**
	 * Gets the low byte.
	 *
	 * @param value the value
	 * @return the lo byte
	 */
	protected short getLowByte(int value) {
		return USBUtil.getLowByte(value);
	}

	//***********************************************************************************************
	/**
	 * Convert one byte to String with hex value.
	 *
	 * @param abyte the abyte
	 * @return the string
	 */
	public String byte2hex(short abyte) {
		return USBUtil.byte2hex(abyte);
	}

	//***********************************************************************************************
	/** Convert short to String with hex value.
	 *
	 * @param ashort the ashort
	 * @return the string
	 */
	public String short2hex(int ashort) {
		return USBUtil.short2hex(ashort);
	}
	
	//***********************************************************************************************
	/** Convert int to String with hex value.
	 *
	 * @param anInt the int value
	 * @return the string
	 */
	public String int2hex(long anInt) {
		return USBUtil.int2hex( anInt );
	}
	
	//***********************************************************************************************
	//   T O - S T R I N G
	//***********************************************************************************************
	/**
	 * Returns a string representation of the object. In general, the toString method returns a string 
	 * that "textually represents" this object.
	 *
	 * @return a string representation of the object.
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < bData.length; i++) {
			// Each element becomes two hex digits and a space, for example "09 02 ".
			sb.append(String.format("%02X ", bData[i]));
		}
		return sb.toString();
	}
	
	//***********************************************************************************************
	/** Returns formated descriptor data. */
	public String getPrintable() {
		StringBuilder sb = new StringBuilder(512);
        sb.append("\n    === BASE DESCRIPTOR ===");
		sb.append("\n    Length of Descriptor = " + byte2hex(getDescriptorLength()));
		sb.append("\n    Descriptor Type = " + byte2hex(getDescriptorType()));
		sb.append("\n    Data = " + this.toString());  
		
		return sb.toString();
	}
	
	//***********************************************************************************************
	//   ERROR MESSAGES
	//***********************************************************************************************

	/** Add an error message to the list. */
	public void addErrorMessage(String msg) {
		// Unlike the list overload, this overload also marks the descriptor invalid.
		contentValid = false;
		errorMessages.add(msg);
	}

	//***********************************************************************************************
	//***********************************************************************************************
	/** Add an errormessage List. Useful, if all errors of a child object should be copied to the parent object.*/
	public void addErrorMessage(List<String> msgList) {
		// Does not change contentValid.
		errorMessages.addAll(msgList);
	}

	//***********************************************************************************************
	/** 
	 * Provide a list of all detected error messages from the descriptor data.
	 */
	public List<String> getErrorMessageList() {
		// Returns the live list, so callers that add to it change this descriptor's messages.
		return errorMessages;
	}

	//***********************************************************************************************
	/** 
	 * Provide a list of all detected error messages (see getErrorMessageList()) as one String with the form:
	 * <br>, \n   ==> X1, \n   ==> X2, \n   ==> X3, ....
	 */
	public String getErrorMessages() {
		StringBuffer sb = new StringBuffer();
		for(String msg : errorMessages) {
			// Entries that already start with ", " are appended unchanged, so joined child output
			// is not prefixed twice. ["A"] gives ", \n   ==> A".
			if( msg.startsWith(", ")){
				sb.append(msg);
			}else {
				sb.append(", \n   ==> " + msg);
			}
		}
		return sb.toString();
	}
}

package com.melnerio.offcard.trex.usb.descriptor;

import com.melnerio.ifdsim.api.SCData;
import com.melnerio.offcard.trex.usb.descriptor.specific.ClassSpecificDescriptor;
import com.melnerio.offcard.trex.usb.descriptor.specific.HidDescriptor;
import com.melnerio.offcard.trex.usb.descriptor.specific.SmartCardDescriptor;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.ArrayList;
import java.util.List;

/**
 * <b><b>USB configuration descriptor (or other speed configuration descriptor)
 * together with its interface, endpoint and class-specific sub-descriptors.</b></b>
 */
public class ConfigurationDescriptor extends BaseDescriptor {

	// local variables
	int wTotalLength = 0;
	short bNumInterfaces = 0;
	short bConfigurationValue = 0;
	short iConfiguration = 0;
	short bmAttributes = 0;
	short maxPower = 0;
	int configDescType = 0;
	@SuppressFBWarnings(value="URF_UNREAD_FIELD", justification="keep for future extensions")
	short usbPortSpeed = 0;
	int bcdUSB = 0;				//  USB spec version.

	int nrOfInterfaceDesc = 0;
	/**
	 * Slot 0 counts endpoints that appear before any interface, and slot n counts those of the
	 * n-th interface. More than 1023 interfaces would overflow the array.
	 */
	int[] nrOfEndpoints = new int[1024];
	int interfaceIndex = 0;       // index to the current interface

	//Array for all SubDescriptors (e.g. EndpointDescriptor,InterfaceDescriptor)
	private List<BaseDescriptor>  descriptors = new ArrayList<BaseDescriptor>(); 

	//***********************************************************************************************
	//   C O N S T R U C T O R
	//***********************************************************************************************
	/**
	 * Instantiates a new ConfigurationDescriptor object.
	 *
	 * @param response the response
	 * @param usbVersion the usb version
	 * @param usbPortSpeed the usb port speed
	 * @param configDescType the kind of configuration descriptor
	 */
	public ConfigurationDescriptor(SCData response, int usbVersion, short usbPortSpeed, int configDescType) {
		super(response);

		// Fixed offsets 2..8 of the 9-byte header. The data must hold at least 9 bytes or the
		// getters fail.
		wTotalLength = getShort(2);
		bNumInterfaces = getByte(4);
		bConfigurationValue = getByte(5);
		iConfiguration = getByte(6);
		bmAttributes = getByte(7);
		maxPower = getByte(8);

		this.bcdUSB = usbVersion;
		this.usbPortSpeed = usbPortSpeed;
		this.configDescType = configDescType;

		int ix = 0;

		short interfaceClass = 0;
		short interfaceProtocol = 0;

		// There could be different elements in the payload if current configuration is indicated:
		// instead of returning only 9 bytes, it may also contain some interface or endpoint descriptors
		// or some Class-specific and/or vendor-specific descriptors.	
		switch (configDescType) {
		// For types 2 and 4 the whole hierarchy is expected. Receiving more bytes than
		// wTotalLength declares is rejected, with error code -1.
		case 2:
		case 4:
			if (wTotalLength < response.size()) {
				throw new DescriptorParseException(
					String.format("ConfigurationDescriptor Parse error: wTotalLength (value=%d) "
						+ "!= received size (value=%d)", wTotalLength, response.size() ), -1);
			}
			break;
		default:
			break;
		}

		short subDescLen = 0;
		// The walk starts at offset 0, so the configuration header itself is the first element;
		// the case for types 2 and 7 skips it.
		while (ix < response.size()) {
			subDescLen = response.getByte(ix);

			// check for invalid length.
			if ((ix + subDescLen) > response.size()) {
				throw new DescriptorParseException(
					"ConfigurationDescriptor Parse error: wrong length specified or received.",
					DescriptorParseException.ERROR_WRONG_LENGTH );
			}
			
			SCData ba = response.mid(ix, subDescLen);

			// check for invalid arg.
			if (ba.size() <= 1) {
				throw new DescriptorParseException(
					"ConfigurationDescriptor Parse error: length of descriptor has to be greater 1",
						DescriptorParseException.ERROR_WRONG_LENGTH );
			}

			// retrieve the descriptor type.
			short subDescType = ba.getByte(1);

			// process interface, endpoint and functional descriptors.
			switch (subDescType) {
			case 2:		// configuration
			case 7:		// other speed configuration
				break;

			case 4:		// interface
				// create a new interface descriptor.
				InterfaceDescriptor intfDes = new InterfaceDescriptor(ba);
				descriptors.add(intfDes);
				nrOfInterfaceDesc++;
				// Increased before any endpoints are counted, so the first interface's endpoints
				// go to slot 1.
				interfaceIndex++;

				// remember interface class for processing
				// functional descriptors
				interfaceClass = intfDes.getInterfaceClass();
				intfDes.getInterfaceSubClass();
				interfaceProtocol = intfDes.getInterfaceProtocol();
				break;
			case 5:		// endpoint
				// create a new endpoint descriptor.
				EndpointDescriptor epDescr = new EndpointDescriptor(ba, bcdUSB, usbPortSpeed, configDescType);
				descriptors.add(epDescr);
				// Endpoints are credited to the most recently seen interface.
				nrOfEndpoints[interfaceIndex]++;
				break;
			default:
				// check for class-specific descriptor or vendor-specific
				if (ClassSpecificDescriptor.isDeviceDescriptorValid(interfaceClass, subDescType)) {
					if (interfaceClass == 3) {			// HID
						if (subDescType == 33) {
							HidDescriptor inter = new HidDescriptor(ba);
							descriptors.add(inter);
						}
					} else if (interfaceClass == 11) {	// smart card
						if (subDescType == 33) {
							SmartCardDescriptor inter = null;
							// Interface protocols 1 and 2 select the two-argument constructor with
							// 2.
							if (interfaceProtocol == 1 || 
								interfaceProtocol == 2) {
								inter = new SmartCardDescriptor(ba, 2);
							} else {
								inter = new SmartCardDescriptor(ba);
							}
							descriptors.add(inter);
						}
					} else { // not HID or smart card
						ClassSpecificDescriptor classSpecific = new ClassSpecificDescriptor(
								interfaceClass, ba);
						descriptors.add(classSpecific);
					}
				} else {
					// unknown Descriptors...
					String warn = String.format(
							"Unknown Descriptor type 0x%02X for Interface Class 0x%02X",
							subDescType, interfaceClass);
					System.err.println(warn);
					// checkContent is true here, so a length mismatch is recorded right away.
					BaseDescriptor desc = new BaseDescriptor(ba, true);
					descriptors.add(desc);
				}
				break;
			}
			// Advances by the element's own length byte. This always moves forward because lengths
			// of 0 or 1 were rejected above.
			ix += subDescLen;  // advance index to next element.
		}

		// Runs after the sub-descriptor list is built, because the check inspects that list. It
		// cannot run from the super constructor, since the header fields were not parsed yet.
		contentValid = doContentCheck();
	}

	//***********************************************************************************************
	//   P U B L I C    M E T H O D S
	//***********************************************************************************************
	
	//***********************************************************************************************
	/** Returns formated descriptor data. */
	@Override
	public String getPrintable() {

		String descTypeString = "CONFIGURATION DESCRIPTOR";
        if (getDescriptorType() == 7)
            		descTypeString = "OTHER SPEED CONFIGURATION DESCRIPTOR";
		
		StringBuilder sb = new StringBuilder(512);
		sb.append("\n    === " + descTypeString + " ===");
		sb.append("\n    Length of Descriptor = " + byte2hex(getDescriptorLength()));
		sb.append("\n    Descriptor Type = " + byte2hex(getDescriptorType()));
		sb.append("\n    Total length of all Descriptors = " + short2hex(getTotalLength()));

		sb.append("\n    Number of Interfaces = " + byte2hex(getNumInterfaces()));
		sb.append("\n    Configuration value = " + byte2hex(getConfigurationValue()));
		sb.append("\n    String Index for Configuration = " + byte2hex(getIConfiguration()));
		sb.append("\n    Attributes = " + byte2hex(getAttributes()));
		sb.append("\n        SelfPoweredDevice = " + isSelfPowered());
		sb.append("\n        Remote-Wakeup = " + isRemoteWakeup());
				
		// MaxPower is in 2 mA units: 0x32 (50) prints "100mA".
		sb.append("\n    Max Power = " + byte2hex(getMaxPower()) + " ==> " + getMaxPower() * 2 + "mA");
		
		if (nrOfInterfaceDesc > 0) {
			sb.append("\n    Number of Interface Descriptors = " + nrOfInterfaceDesc);
		}

		// Starts at 1 to match the slot numbering used by interfaceIndex in nrOfEndpoints.
		int nrIntf = 1;
		for(BaseDescriptor desc : getDescriptors() ) {
			sb.append(desc.getPrintable());
			if (desc instanceof InterfaceDescriptor) {
				sb.append("\n    Number of Endpoit Descriptors for Interface["
						+ nrIntf + "] = " + nrOfEndpoints[nrIntf]);
				nrIntf++;
			}
		}
		return sb.toString();
	}

	//***********************************************************************************************
	/** Gets the configuration value. */
	public short getConfigurationValue() {
		return bConfigurationValue;
	}
	
	//***********************************************************************************************
	/** Gets the attributes. */
	public short getAttributes() {
		return bmAttributes;
	}
	
	//***********************************************************************************************
	/** Gets the number of interfaces. */
	public short getNumInterfaces() {
		return bNumInterfaces;
	}

	//***********************************************************************************************
	/** Gets the sub-descriptors. */
	public List<BaseDescriptor> getDescriptors() {
		return descriptors;
	}

	//***********************************************************************************************
	/** Gets the i configuration index. */
	public short getIConfiguration() {
		return iConfiguration;
	}

	//***********************************************************************************************
	/** Gets the max power. */
	public short getMaxPower() {
		return maxPower;
	}
	
	//***********************************************************************************************
	/** Gets the total length of all returned data. */
	public int getTotalLength() {
		return wTotalLength;
	}

	//***********************************************************************************************
	/** Gets a value indicating whether configuration is self powered.
	 *	This value must be <b>true</b>, if the device has no host power supply.
	 */
	public boolean isSelfPowered() {
		boolean selfpowered = false;
		// Bit 6 of bmAttributes. With 0xE0, both this and remote wakeup are true.
		if((getAttributes() & 0x40) > 0)
			selfpowered = true;
		return selfpowered;
	}

	//***********************************************************************************************
	/** Gets a value indicating whether remote wakeup is supported. 
	 *	This value must be <b>true</b>, if the device can wake up the host by self.
	 */
	public boolean isRemoteWakeup() {
		boolean wakup = false;
		// Bit 5 of bmAttributes.
		if((getAttributes() & 0x20) > 0)
			wakup = true;
		return wakup;
	}
	
	//***********************************************************************************************
	/**
	 * Make consistency checks of the descriptor fields and calculate additional data.
	 */
	@Override
	protected boolean doContentCheck() {
		// Starts valid. Every addErrorMessage(String) below clears the flag.
		contentValid = true;
		contentCheckDone = true;
		String sMsg = "";
		short value = 0;
		
		// The message is built in advance and used only if the check fails.
		sMsg = String.format("Length of Descriptor (value=0x%02X) is not 0x09", bLength);
		if(  bLength != 9 ) {
			addErrorMessage(sMsg);
		}

		// Types 1 and 2 must carry CONFIGURATION (2), and types 3 and 4 must carry OTHER SPEED
		// CONFIGURATION (7).
		if(configDescType == 1 || 
		   configDescType == 2 )
		{
			sMsg = String.format("Descriptor type (value=0x%02X) is not CONFIGURATION (0x02)", bDescriptorType);
			if(  bDescriptorType != 2 ) {
				addErrorMessage(sMsg);
			}
		}
		
		if( configDescType == 3 ||
			configDescType == 4) 
		{
			sMsg = String.format("Descriptor type (value=0x%02X) is not OTHERSPEED CONFIGURATION (0x07)", bDescriptorType);
			if(bDescriptorType != 7){
				addErrorMessage(sMsg);
			}
		}

		////////////
		// Configuration Descriptor
		//
		// bNumInterfaces
		// - Must be greater than zero
		// bConfigurationValue
		// - Must be greater than zero
		// bmAttributes
		// - bits d0-d4 must be zero
		// - bit d7 must be one for USB 2.0 and above
		// bMaxPower
		// - A device or configuration with value of zero must be self-powered
		//  
		////////////

		sMsg = String.format("Number of Interfaces (value=0x%02X) must be greater than 0", bNumInterfaces);
		if( bNumInterfaces == 0){
			addErrorMessage(sMsg);
		}
	
		sMsg = String.format("Configuration Value (value=0x%02X) must be greater than 0", bConfigurationValue);
		if( bConfigurationValue == 0){
			addErrorMessage(sMsg);
		}

    	// 0xC0 passes, while 0xC1 fails and reports the value 0x01.
    	value = (short) (bmAttributes & 0x1F);
    	sMsg = String.format("Bits D0-D4 of Attributes (value=0x%02X) is not 0x00", value);
    	if( value > 0 ) {
    		addErrorMessage(sMsg);
    	}
	
    	value = (short) ((bmAttributes & 0x80) >> 7);
    	sMsg = String.format("Bit D7 of Attributes (value=0x%01X) is not 0x1", value);
    	// D7 is required for any bcdUSB above 0x0100, for example 0x0110 or 0x0200.
    	if( bcdUSB > 0x100 && (bmAttributes & 0x80) == 0 ) {
    		addErrorMessage(sMsg);
    	}
	
    	sMsg = String.format("Device with MaxPower = 0 must be self powered");
    	if( getMaxPower() == 0 && !isSelfPowered() ) {
    		addErrorMessage(sMsg);
    	}
	
		short interfaceCount = 0;
		short endpointCount = 0;
		short nrEndpointsDesc = 0;
	    
		// sub-descriptors are only checked for types 2 and 4
		if(configDescType != 1 && 
		   configDescType != 3 ){
			
			// Get the number of interfaces & Endpoints
			for (BaseDescriptor desc : descriptors) {

				// The child's joined String is passed, not its list, so the String overload also
				// marks this descriptor invalid.
				if( !desc.isContentValid() )
					addErrorMessage(desc.getErrorMessages());
				
				if (desc instanceof InterfaceDescriptor) {
					InterfaceDescriptor intDesc = (InterfaceDescriptor) desc;
					// Summed over every interface descriptor, including alternate settings, to
					// match all endpoint descriptors found.
					nrEndpointsDesc += intDesc.getNumEndpoints();
					// Only alternate setting 0 is counted, so alternates of one interface are not
					// counted twice against bNumInterfaces.
					if(intDesc.getAlternateSettings()==0)
						interfaceCount += 1;
					
				} else if (desc instanceof EndpointDescriptor){
					endpointCount++;
				}
			}
	    
			// Check for mass storage with bulk in/out endpoints
			int ix = 0;
			int i = 0;
			boolean hasIn = false;
			boolean hasOut = false;
			for (ix=0; ix<descriptors.size(); ix++) {
				BaseDescriptor desc = descriptors.get(ix);
				if (desc instanceof InterfaceDescriptor) {
	    			// Numbers interfaces from 1 for the error message.
	    			i += 1;
					// Scans the endpoints after each mass storage interface (class 8), up to the
					// next interface, for a bulk (type 2) OUT (0) endpoint and a bulk IN (1)
					// endpoint.
					if (((InterfaceDescriptor) desc).getInterfaceClass() == 8) {	// mass storage
						hasIn = false;
						hasOut = false;
						ix += 1;
						while (ix < descriptors.size()) {
							desc = descriptors.get(ix);
							if (desc instanceof EndpointDescriptor) {
								if (((EndpointDescriptor) desc).getTransferType()== 2){	// bulk
									if ((((EndpointDescriptor) desc).getDirection()) == 0)  {
										hasOut = true;
									}
									else if (((EndpointDescriptor) desc).getDirection() == 1){
										hasIn = true;
									}
									if (hasIn && hasOut)
										break;
								}
								ix++;
							}
							else if (desc instanceof InterfaceDescriptor){
								// Steps back so the outer loop's ix++ lands on that next interface
								// again.
								ix--;
								break;
							}
    						else
    							ix++;
    					}
	    				if (!(hasIn && hasOut)) {
	    					sMsg = String.format(
								"Mass Storage Interface (Interface %d) does not define at " +
								"least one Bulk In/Out Endpoints", i);
							addErrorMessage(sMsg);
	    				}
					}
				}
			}

			// Check Interface count
	    
			sMsg = String.format("Number of Interfaces found (value=%d) != Number of Interfaces in " +
								"Descriptor (value=%d)", interfaceCount, bNumInterfaces);
			if( interfaceCount != bNumInterfaces ) {
				addErrorMessage(sMsg);
			}	
		
			// Check Endpoint count
			sMsg = String.format("Number of Endpoints found (value=%d) != Number of Endpoints in " +
								"Descriptor (value=%d)", endpointCount, nrEndpointsDesc);
				
			if( endpointCount != nrEndpointsDesc ) {
				addErrorMessage(sMsg);
			}
		}

		return contentValid;
	}

}

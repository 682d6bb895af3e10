package com.melnerio.offcard.trex.usb;

import com.melnerio.offcard.trex.core.Result;
import com.melnerio.offcard.trex.core.TestContext;
import com.melnerio.offcard.trex.core.TestScenario;
import com.melnerio.offcard.trex.usb.descriptor.DeviceDescriptor;

/**
 * USB TestScenario
 * base class for all USB testscenarios
 * in the init() method the USB session, command set and data manager are created;
 * the session is connected in preprocessing() and disconnected in postprocessing().
 * Access to the session, the USB command set and USB data manager object is done through protected members.
 */
public class USBTestScenario extends TestScenario {
	//***********************************************************************************************
	//   I N S T A N C E   F I E L D S
	//***********************************************************************************************
	/** 
	 * reference to the active session
	 * shortcut to access the USB session used to connect to the USB terminal.
	 */
	protected USBSession session = null;

    /**
     * shortcut to access the USB command set.
     */
    protected USBCommandSet cmdSet = null;

    /**
     * shortcut to access the USB data manager (USBDataManager)
     */
    protected USBDataManager dataMgr = null;

	//***********************************************************************************************
	//   I N I T I A L I Z A T I O N
	//***********************************************************************************************
	@Override
	public void init(TestContext context) {
		super.init(context);
        // The session comes from the terminal registered under the alias "USBTerminal". The
        // command set and data manager are built on this session, so it must be created first.
        session = USBTerminal.getInstanceByAlias("USBTerminal").createSession(context);
        cmdSet = context.createCommandSet(USBCommandSet.class, session);
        dataMgr = cmdSet.createUSBDataManager(session);
	}

    // ===========================================================================
    // P R E   P R O C E S S I N G

    @Override
    public Result preprocessing() {
        super.preprocessing();

		logInfo(" ===> USB Session Connect");
		// connect() returns the device descriptor. It is stored in the data manager so it stays
		// available after preprocessing.
		DeviceDescriptor dd = session.connect();
		dataMgr.setDeviceDescriptor(dd);

        logDebug(dd.getPrintable());
		
		return Result.OK;
	}

	//***********************************************************************************************
	//   P O S T - P R O C E S S I N G
	//***********************************************************************************************
	@Override
	public Result postprocessing() {
		// The parent post-processing runs first and its result is what this method returns. The
		// session is disconnected whatever that result is.
		Result res = super.postprocessing();
	    
		logInfo(" ===> USB Session Disconnect");
		session.disconnect();
		
		
		return res;
	}
	
}

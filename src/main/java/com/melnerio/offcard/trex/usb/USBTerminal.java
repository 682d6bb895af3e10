package com.melnerio.offcard.trex.usb;

import com.melnerio.offcard.trex.core.TestContext;
import com.melnerio.offcard.trex.core.data.DataUnit;
import com.melnerio.offcard.trex.core.data.Response;
import com.melnerio.offcard.trex.core.data.Session;
import com.melnerio.offcard.trex.core.data.Terminal;
import com.melnerio.offcard.trex.core.logging.Final;
import com.melnerio.offcard.trex.usb.descriptor.DeviceDescriptor;

/**
 * A terminal whose own session type is USBSession. TS, TC, TR and TI describe a second session
 * layer that is passed through to Terminal.
 */
public abstract class USBTerminal<TS extends Session<TC, TR, TI>, TC extends DataUnit, TR extends Response<TR,?>, TI>
        extends Terminal<USBSession, USBRequest, USBResponse, DeviceDescriptor, TS, TC, TR, TI>{

    protected USBTerminal(String aName) {
    	super(aName);
    }

    @Override
    @Final
    public USBSession createSession(TestContext testContext) {
        // Uses endpoints 0 and 0, the same defaults as USBSession(). This method is marked @Final,
        // so subclasses supply their sessions through the three-argument overload.
        return createSession(testContext, 0, 0);   
    }

    public abstract USBSession createSession(TestContext testContext, int epSend, int epReceive);
    

    /**
     * Returns the Terminal with the given name.
     * 
     * @param aName
     * name of the Terminal
     * 
     * @return Terminal, or <code>null</code> if no matching Terminal object
     *         exists.
     */
    public static final USBTerminal<?,?,?,?> getInstance(String aName) {
        // The lookup only matches USBTerminal instances and returns null when no terminal has that
        // name.
        return Terminal.getInstance(aName, USBTerminal.class);
    }

    /**
     * Returns the Terminal with the given alias name.
     * 
     * @param aAlias
     * alias name of the Terminal
     * 
     * @return Terminal, or <code>null</code> if no matching Terminal object
     *         exists.
     */
    public static final USBTerminal<?,?,?,?> getInstanceByAlias(String aAlias) {
        return Terminal.getInstanceByAlias(aAlias, USBTerminal.class);
    }

}

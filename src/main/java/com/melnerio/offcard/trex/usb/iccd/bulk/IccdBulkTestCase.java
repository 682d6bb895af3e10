/*
 * Base class for ICCD bulk USB tests. Before the test body it switches the session to transfer
 * mode 1 with the command set's endpoints, and it can power the card on before focus and off after
 * it. Afterwards it restores mode 0 and endpoints 0. Subclasses set the auto flags and override
 * focus.
 */
package com.melnerio.offcard.trex.usb.iccd.bulk;

import com.melnerio.offcard.trex.core.Result;
import com.melnerio.offcard.trex.core.TestContext;
import com.melnerio.offcard.trex.usb.USBTestCase;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

public class IccdBulkTestCase extends USBTestCase { 
    protected IccdBulkCommandSet cmdSet;
    protected @SuppressFBWarnings(value = "URF_UNREAD_PUBLIC_OR_PROTECTED_FIELD", justification = "for use by subclasses") IccdBulkRequest   iccdBulkRequest  = null;
    protected IccdBulkResponse  iccdBulkResponse = null;

    protected boolean autoIccPowerOn = false;
    protected boolean autoIccPowerOff = false;
    
    @Override
    public void init(TestContext context) { 
        super.init(context);
        cmdSet = context.createCommandSet(IccdBulkCommandSet.class, session);
    }
    
    @Override
    public Result preprocessing() {
        super.preprocessing();
        
        session.setTransferMode(1);
        
        // The endpoints come from the command set, which configure fills from the session;
        // otherwise they stay at 0x02 and 0x81.
        session.setEndpoints(cmdSet.getEPSend(), cmdSet.getEPRecv());
        if(autoIccPowerOn){
            logStep("Send automatic IccPowerOn");
            iccdBulkResponse = cmdSet.sendIccPowerOn();
            logInfo("ATR: " + iccdBulkResponse.getResponseData());
            logInfo("Status: " + iccdBulkResponse.decodeStatus());
        }
        return Result.OK;
    }    
    
    // overwrite in function test body
    @Override
    public Result focus() {
        return Result.OK;
    }

    @Override
    public Result postprocessing() {
        if(autoIccPowerOff) {
            logStep("Send automatic IccPowerOff");
            iccdBulkResponse = cmdSet.sendIccPowerOff();
            logInfo("Status: " + iccdBulkResponse.decodeStatus());
        }
        // Power-off runs first because it still needs the endpoints and transfer mode that these
        // lines clear.
        session.setTransferMode(0);
        session.setEndpoints(0, 0);
        return super.postprocessing();
    }  
}

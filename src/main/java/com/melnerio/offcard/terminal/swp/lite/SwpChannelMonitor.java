package com.melnerio.offcard.terminal.swp.lite;

import com.melnerio.offcard.terminal.TerminalException;
import com.melnerio.offcard.terminal.lite.IChannelConfig;
import com.melnerio.offcard.terminal.lite.IChannelMonitor;
import com.melnerio.offcard.terminal.lite.SlotChannelMonitor;

public class SwpChannelMonitor extends SlotChannelMonitor {
    

	/**
	 * Open the SWP channel monitor to the referenced terminal.
	 * @param config object containing the subclass specific configuration
	 * @return the instance that implements the interface
	 * @throws TerminalException if opening the monitor fails.
	 */
     public static IChannelMonitor open(IChannelConfig config) throws TerminalException {
    	 // Opening goes through the SwpSlotChannelManager singleton, which creates the monitor.
    	 return SwpSlotChannelManager.getInstance().openMonitor(config);	
     }
    
    /**
     * Package-private, so monitors are created only inside this package, for example by the
     * manager.
     */
    SwpChannelMonitor(IChannelConfig config, SwpSlotChannel channel) {
    	super(config, channel);
    }
   

}

package com.melnerio.offcard.terminal.ota;

import com.melnerio.offcard.terminal.ISender;

/**
 * Interface for card terminal callback functions with send capability.
 * This interface handles terminal specific callback requests.
 */
public interface ICallBackSender extends ISender,ICallBackUser {
		
}

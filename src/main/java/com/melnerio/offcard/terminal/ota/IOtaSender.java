package com.melnerio.offcard.terminal.ota;

import com.melnerio.offcard.gp.card.ota.IOta;

/**
 * Interface for the OTA layer 2 functions with 
 * ICallBack connection capability.
 */
public interface IOtaSender extends IOta, ICallBackSender {

}

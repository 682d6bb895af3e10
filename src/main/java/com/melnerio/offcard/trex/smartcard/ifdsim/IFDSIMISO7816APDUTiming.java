/*
 * Converts the virtual card's reported sending, working and receiving times, given in
 * microseconds, into the command, processing and response nanosecond fields of APDUTiming, after
 * the wall-clock stop.
 */
package com.melnerio.offcard.trex.smartcard.ifdsim;

import com.melnerio.ifdsim.api.CommandTimings;
import com.melnerio.offcard.trex.smartcard.iso7816.APDUTiming;

import java.util.concurrent.TimeUnit;

class IFDSIMISO7816APDUTiming extends APDUTiming {
    synchronized void stop(CommandTimings timing, int terminalType, int protocol) {
        super.stop();

        int sendingTime = timing.sendingTime;
        int workingTime = timing.workingTime;
        int receivingTime = timing.receivingTime;

        // If all three reported times are zero or less, only the wall-clock measurement from
        // super.stop remains, and the total is not recomputed.
        if (sendingTime > 0 || workingTime > 0 || receivingTime > 0) {
            if (protocol == 0 && terminalType == 0 && workingTime > 16777100 && workingTime < 16777799) {
                /*
                 * with terminal type 0 and protocol 0, a processing time in this range is not taken
                 * as precise timing
                 */
            } else {
                this.preciseTiming = true;
                // Each part is replaced only when positive; for example, a workingTime of 2500 µs
                // becomes processingTimeNanos 2,500,000.
                if (sendingTime > 0) {
                    this.commandTimeNanos = TimeUnit.NANOSECONDS.convert(sendingTime, TimeUnit.MICROSECONDS);
                }
                if (workingTime > 0) {
                    this.processingTimeNanos = TimeUnit.NANOSECONDS.convert(workingTime, TimeUnit.MICROSECONDS);
                }
                if (receivingTime > 0) {
                    this.responseTimeNanos = TimeUnit.NANOSECONDS.convert(receivingTime, TimeUnit.MICROSECONDS);
                }
            }
            // The total is recomputed in the skipped-range case too.
            updateTotalTime();
        }
    }
}

package com.melnerio.offcard.terminal.spe;

import java.util.EventListener;

/**
 * Receives events raised during SPE PIN entry. The boolean returned by speEvent decides whether
 * the PIN operation goes on.
 */
public interface ISpeEventListener
    extends EventListener
{

    /**
     * Describes a SPE event.
     */
    static abstract class SpeEventType
    {
        /**
         * These are plain int codes rather than an enum, so speEvent gets the raw int. Compare it
         * against these constants.
         */
        public static final int Aborted              = 0x40;
        public static final int Cancel               = 0x1B;
        public static final int CorrectionBackspace  = 0x08;
        public static final int Digit                = 0x2B;
        public static final int DigitsCleared        = 0x0A;
        public static final int EnterOk              = 0x0D;
        public static final int None                 = 0x00;
        public static final int Timeout              = 0x0E;
    }

    /**
     * Is called by the according SPE to announce, that an event for the SPE
     * occurred.<br>
     * 
     * @param type Specifies the type of the event that occurred.
     * See {@link com.melnerio.offcard.terminal.spe.ISpeEventListener.SpeEventType}
     * for valid values.
     * 
     * @return true, if the ongoing PIN operation should continue,
     * false if it should be aborted.
     * 
     */
    boolean speEvent(int type);

}

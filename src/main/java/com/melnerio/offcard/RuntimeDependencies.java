package com.melnerio.offcard;

/**
 * Runtime type references of OFFCARD: names of classes that are used
 * without a compile time dependency. These constants should be used by
 * factories and others which create objects of these runtime types.
 * 
 */
public abstract class RuntimeDependencies
{

    /**
     * Held as strings so that this module needs no compile time reference to the telco classes.
     */
    public abstract class Telco {
        public static final String OtassChannelDecorator = "com.melnerio.offcard.telco.otass.OtassChannelDecorator";
    }
    
    /**
     * Class names of the HTTP OTA types.
     */
    public abstract class HttpOta {
        /**
         * These names must match the real package and class names exactly. A rename of the target
         * class is not caught by the compiler and only fails when the name is resolved at runtime.
         */
        public static final String CloseHttpSessionTask = "com.melnerio.offcard.httpota.tasks.CloseHttpSessionTask";

        public static final String HttpChannelDecorator = "com.melnerio.offcard.httpota.HttpChannelDecorator";

        public static final String HttpParameters = "com.melnerio.offcard.httpota.HttpParameters";

        public static final String OpenHttpSessionTask = "com.melnerio.offcard.httpota.tasks.OpenHttpSessionTask";

        public static final String TriggerSmsParameters = "com.melnerio.offcard.httpota.sms.TriggerSmsParameters";

        public static final String HttpOtaModelRegistrator = "com.melnerio.offcard.httpota.util.HttpOtaModelRegistrator";
    }

}

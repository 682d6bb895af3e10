package com.melnerio.offcard.terminal.spe;

/**
 * The string values are the keys themselves, so changing one changes what is looked up.
 * MaxSizeReached, TimeoutOccured and ValidationKeyPressed share names with the
 * SpeValidationCondition bits.
 */
public abstract class SpePropertyKeys
{
	// property keys, will be used at according string property implementation
	
    /** 
     * Abort flag.
     */
    public static final String Abort = "Abort";

    /** 
     * Whether different timeouts are used.
     */
    public static final String DifferentTimeouts = "DifferentTimeouts";

    /** 
     * Display of the SPE.
     */
    public static final String Display = "Display";

    /** 
     * Number of characters per line of the display.
     */
    public static final String DisplayCharsPerLine = "DisplayCharsPerLine";

    /**
     * Number of lines of the display.
     */
    public static final String DisplayLines = "DisplayLines";

    /** 
     * Whether the max PIN length was reached.
     */
    public static final String MaxSizeReached = "MaxSizeReached";

    /** 
     * PIN modify operation.
     */
    public static final String ModifyPin = "ModifyPin";

    /** 
     * SPE events.
     */
    public static final String SpeEvents = "SpeEvents";

    /** 
     * Whether a timeout occured.
     */
    public static final String TimeoutOccured = "TimeoutOccured";

    /** 
     * Bit mask of the condition why the enter phase of the PIN has been terminated.
     */
    public static final String ValidationCondition = "ValidationCondition";

    /** 
     * Whether the validation key has been pressed.
     */
    public static final String ValidationKeyPressed = "ValidationKeyPressed";

    /** 
     * PIN verify operation.
     */
    public static final String VerifyPin = "VerifyPin";
}

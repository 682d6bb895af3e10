package com.melnerio.offcard.trex.core;

/**
 * Interface to enable custom diagnostics.
 */
public interface Loggable {

    /**
     * Log an <emphasis>error</emphasis> diagnostics message.
     * 
     * @param label label of the message.
     */
    void logError(String label);

    /**
     * Log a <emphasis>warning</emphasis> diagnostics message.
     * 
     * @param label label of the message.
     */
    void logWarning(String label);

    /**
     * Log an <emphasis>informational</emphasis> diagnostics message.
     * 
     * @param label label of the message.
     */
    void logInfo(String label);

    /**
     * Log a <emphasis>debugging</emphasis> diagnostics message.
     * 
     * @param label label of the message.
     */
    void logDebug(String label);
}

package com.melnerio.offcard.trex.core;

/**
 * Return type of test element preprocessing.
 */
public enum Result {
    /** Element result is fine. */
    OK
}

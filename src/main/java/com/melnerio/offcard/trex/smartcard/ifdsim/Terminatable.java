/*
 * Declares one terminate operation, visible only within this package.
 */
package com.melnerio.offcard.trex.smartcard.ifdsim;

interface Terminatable
{
//******************************************************************************
//                                    METHODS
//******************************************************************************

    /**
     * Terminate operation.
     */
    void terminate();
}

package com.melnerio.offcard.trex.core.monitor;

import com.melnerio.offcard.trex.core.TestElementAnchor;

/**
 * Adds a parameter-change callback to TestMonitor. AbstractTestMonitor implements it as a no-op.
 */
public interface TestMonitorX extends TestMonitor {
    
    /**
     * Gets called when the set of (new) parameter values has been changed for the anchored element.
     * @param anchor the anchor identifying the element that has acquired the new parameters
     */
    void parameterValuesChanged (TestElementAnchor anchor);

}

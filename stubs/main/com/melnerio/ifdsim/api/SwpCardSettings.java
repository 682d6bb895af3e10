// Stand-in for the IFDSIM simulator's client API (not served): settings of an SWP card.
package com.melnerio.ifdsim.api;

/**
 * Timeouts (ms) and power mode of an {@link SwpCard}.
 */
public class SwpCardSettings {
    public int ackTimeout = 5000;
    public int cceActivationTimeout = 500;
    public int cceCmdResponseTimeout = 5000;
    public int connectionTimeout = 5000;
    public boolean lowPowerActivation;

    SwpCardSettings copy() {
        SwpCardSettings copy = new SwpCardSettings();
        copy.ackTimeout = ackTimeout;
        copy.cceActivationTimeout = cceActivationTimeout;
        copy.cceCmdResponseTimeout = cceCmdResponseTimeout;
        copy.connectionTimeout = connectionTimeout;
        copy.lowPowerActivation = lowPowerActivation;
        return copy;
    }
}

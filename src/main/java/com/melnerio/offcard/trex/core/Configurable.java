package com.melnerio.offcard.trex.core;

import java.io.FileNotFoundException;
import java.net.UnknownHostException;

/**
 * <code>Configurable</code> offers access to configuration information for configurable instances.
 */

public interface Configurable
{
    /**
     * Configures this instance using the given configuration section.
     *
     * @param section
     * Settings from the matching configuration section.
     * @param config
     * Configuration providing access to all configuration parameters.
     * @throws FileNotFoundException
     * if a needed file cannot be found.
     * @throws UnknownHostException
     * if a needed host cannot be resolved.
     */
    public abstract void configure(ConfigSection section, Configuration config) throws FileNotFoundException,
        UnknownHostException;
}

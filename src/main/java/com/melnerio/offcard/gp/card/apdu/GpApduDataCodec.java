package com.melnerio.offcard.gp.card.apdu;

import com.melnerio.offcard.gp.util.GpVersion;

/**
 * <code>GpApduDataCodec</code> is the base class for codec related to GlobalPlatform APDUs.
 *
 */
public abstract class GpApduDataCodec
{
    /**
     * A reference to the APDU builder that knows the GlobalPlatform framework version.
     */
    protected IGpApduBuilder _apduBuilder;
    
    /**
     * Returns the reference to the GP version.
     *
     * @return reference
     */
    public GpVersion getGpVersion()
    {
        // Without a builder the version defaults to V211, so codecs can be queried before
        // setApduBuilder.
        return _apduBuilder != null ? _apduBuilder.getGpVersion() : GpVersion.V211;
    }
    
    /**
     * Sets the APDU builder that knows the GlobalPlatform framework version.
     *
     * @param apduBuilder APDU builder, mandatory
     */
    public void setApduBuilder(IGpApduBuilder apduBuilder)
    {
        _apduBuilder = apduBuilder;
        // Subclasses recompute version-dependent state each time. The builder is assigned first so
        // that updateProperties sees it.
        updateProperties();
    }
    
    /**
     * Updates properties to reflect the GlobalPlatform framework version.
     */
    public abstract void updateProperties();
}

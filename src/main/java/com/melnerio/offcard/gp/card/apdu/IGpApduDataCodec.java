package com.melnerio.offcard.gp.card.apdu;

import com.melnerio.offcard.gp.util.GpVersion;

/**
 * Common base of the data encoders. Each one reads its settings from the GpVersion properties in
 * updateProperties.
 */
public interface IGpApduDataCodec {
	/**
	 * Get the version of the associated GP specification.
	 */
	public abstract GpVersion getGpVersion();

	/**
	 * Set the associated APDU builder.
	 */
	public abstract void setApduBuilder(IGpApduBuilder apduBuilder);

	/**
	 * Update the settings from the properties of the associated GP version.
	 */
	void updateProperties();
}

/*
 * Turns a string-keyed parameter map into the data field of each INSTALL command variant, and
 * builds a GpToken for the Load block and for the extradition, install, make-selectable and
 * registry-update variants; personalization and install-alias have an encoder but no token method
 * here. As an IGpApduDataCodec it is tied to an APDU builder and a GP version whose properties
 * updateProperties reloads.
 */
package com.melnerio.offcard.gp.card.apdu;

import com.melnerio.offcard.gp.keysets.GpToken;
import com.melnerio.offcard.util.Bytes;

import java.util.Map;

public interface IInstallDataEncoder extends IGpApduDataCodec {
	public abstract Bytes encodeInstallForExtraditionData(
			Map<String, Object> parameters);

	public abstract Bytes encodeInstallForInstallData(
			Map<String, Object> parameters, boolean makeSelectable);

	public abstract Bytes encodeInstallForLoadData(
			Map<String, Object> parameters);

	public abstract Bytes encodeInstallForMakeSelectableData(
			Map<String, Object> parameters);

	public abstract Bytes encodeInstallForPersonalizationData(
			Map<String, Object> parameters);

	/**
	 * The only encoder in this interface that also takes a chaining flag.
	 */
	public abstract Bytes encodeInstallForInstallAliasData(
			Map<String, Object> parameters, boolean chaining);

	public abstract Bytes encodeInstallForRegistryUpdateData(
			Map<String, Object> parameters);

	/**
	 * Create a GpToken for the Load data block.
	 * 
	 * @param parameters
	 *            the Load parameter map
	 */
	public abstract GpToken createLoadToken(Map<String, Object> parameters);

	public abstract GpToken createInstallForExtraditionToken(
			Map<String, Object> parameters);

	public abstract GpToken createInstallForInstallToken(
			Map<String, Object> parameters, boolean makeSelectable);

	public abstract GpToken createInstallForMakeSelectableToken(
			Map<String, Object> parameters);

	public abstract GpToken createInstallForRegistryUpdateToken(
			Map<String, Object> parameters);
}

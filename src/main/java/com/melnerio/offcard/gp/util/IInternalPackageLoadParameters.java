package com.melnerio.offcard.gp.util;

/**
 * Package load param names that must not be exposed via dap or dec structure.
 */
public abstract class IInternalPackageLoadParameters {

	/**
	 * Raw bytes of the related cap file
	 */
	public static final String loadFileData = "loadFileData";

	/**
	 * Load token value
	 */
	public static final String loadTokenValue = "Load token value";
	
}

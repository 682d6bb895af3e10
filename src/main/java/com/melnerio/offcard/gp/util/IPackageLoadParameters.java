package com.melnerio.offcard.gp.util;

/**
 * This defines the parameter names and their allowed values that can be used
 * in for loading a executable load file (package)
 */
public abstract class IPackageLoadParameters {

	/** 
	 * DAP information
	 */
	public static final String dap = "DAP";

	/**
	 * CAP file
	 */
	public static final String capFile = "CapFile";

	/**
	 * Confidential file
	 */
	public static final String confidentialFile = "confidentialFile";

	/**
	 * Package AID (CAP AID)
	 */
	public static final String packageAid = "packageAid";

	/**
	 * Security domain AID
	 */
	public static final String securityDomainAid = "Security Domain AID";

	/**
	 * Delegated Management (DM) Security domain AID
	 */
	public static final String delegatedManagementSecurityDomainAid = "Delegated Management Security Domain AID";

	/**
	 * Load file data block hash algorithm
	 */
	public static final String loadFileDataBlockHashAlgo = "Load File Data Block Hash Algo";

	/**
	 * Non volatile code space limit (C6)
	 */
	public static final String c6 = "Non volatile code space limit (C6)";

	/**
	 * Volatile data space limit (C7)
	 */
	public static final String c7 = "Volatile data space limit (C7)";

	/**
	 * Non volatile data space limit (C8)
	 */
	public static final String c8 = "Non volatile data space limit (C8)";

	/**
	 * Load parameters field
	 */
	public static final String loadParametersField = "Load parameters field";

	/**
	 * Load token
	 */
	public static final String loadToken = "Load token";

	/**
	 * Confidential loading key set
	 */
	public static final String confidentialLoadingKeySet = "Confidential loading key set";

	/**
	 * Flag to force data block hash computation
	 */
	public static final String forceLoadFileDataBlockHash = "Force load file data block hash";
}

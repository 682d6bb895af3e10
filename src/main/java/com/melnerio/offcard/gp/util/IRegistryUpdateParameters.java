package com.melnerio.offcard.gp.util;

/**
 * This defines the parameter names and their allowed values that can be used
 * in for updating the GP registry data
 * 
 */
public abstract class IRegistryUpdateParameters
{

	/**
	 * Security domain AID
	 */
	public static final String securityDomainAid = "Security Domain AID";

	/**
	 * Applet instance AID
	 */
	public static final String appletInstanceAid = "Applet Instance AID";

	/**
	 * Security domain the applet is associated with
	 */
	public static final String associatedSecurityDomainAid = "Associated Security Domain AID";

	/**
	 * Applet instance privileges
	 */
	public static final String applicationPrivileges = "Application Privileges";

	/**
	 * Contactless protocol parameters (A0)
	 */
	public static final String a0 = "Contactless Protocol Parameters (A0)";

	/**
	 * User interface parameters (A1)
	 */
	public static final String a1 = "User Interface Parameters (A1)";

	/**
	 * Cumulative granted volatile memory (82)
	 */
	public static final String tag82 = "Cumulative Granted Volatile Memory (82)";

	/**
	 * Cumulative granted non volatile memory (83)
	 */
	public static final String tag83 = "Cumulative Granted Non Volatile Memory (83)";

	/**
	 * NFC specific install parameters (FE)
	 */
	public static final String fe = "NFC specific install parameters (FE)";

	/**
	 * Registry update parameters field
	 */
	public static final String registryUpdateParametersField = "Registry update parameters field";

	/**
	 * Registry update token
	 */
	public static final String registryUpdateToken = "Registry update token";

	/**
	 * BER length codec algorithm.
	 */
	public static final String berLengthCodec = "BER Length Codec";
}

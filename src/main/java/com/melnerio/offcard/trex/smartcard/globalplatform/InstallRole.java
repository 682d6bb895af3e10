package com.melnerio.offcard.trex.smartcard.globalplatform;

/**
 * An enumeration type for describing which roles an {@link InstallParameters} object is restricted to. Whether a
 * token may be inserted into an InstallParameters object is checked against the token's {@link AppropriateFor}
 * annotation by {@link InstallParameters}.
 *
 * @see AppropriateFor
 * @see InstallParameters
 */
@SuppressWarnings("unused")
public enum InstallRole {
	/**
	 * Ignore any annotation; every token is accepted.
	 */
	ANY,
	LOAD,
	/**
	 * Restricting to INSTALL without ANY makes the roles-only constructor start with an empty 0xC9
	 * parameter.
	 */
	INSTALL,
	MAKE_SELECTABLE,
	EXTRADITION,
	REGISTRY_UPDATE;
}

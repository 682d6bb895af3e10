package com.melnerio.offcard.gp.open;

/**
 * The interface implemented by proxies of card components, like applets,
 * packages, security domains.
 * 
 */
public interface ICardComponentProxy {

	/**
	 * Retrieve user-defined data associated with the proxy instance.
	 * 
	 * @param key The map key for the user data.
	 * @return The user data associated with the key or null if nothing.
	 */
	public Object getMiscData(String key);
	

	/**
	 * Access the type ID of the card component.
	 * 
	 * @return The type Id.
	 */
	public String getTypeId();

	/**
	 * Set user-defined data associated with the proxy instance.
	 * 
	 * @param key
	 * @param data
	 */
	public void setMiscData(String key, Object data);
}

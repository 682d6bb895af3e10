package com.melnerio.offcard.gp.open;

/**
 * Supply information about the initial key version and the
 * initial key index of a card.
 */
public interface IInitialKeyInfoProvider {
	/**
	 * Retrieve the initial key version the card.
	 * @return The initial key version.
	 */
	int getInitialKeySetVersion();

	/**
	 * Retrieve the initial key index of the card.
	 * @return The initial key index.
	 */
	int getInitialKeyIndex();
}

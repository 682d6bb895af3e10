package com.melnerio.offcard.gp.open;

import java.util.EventListener;

/**
 * The ICardComponentListener interface specifies the methods to implement by
 * listeners interested in card component changes.
 */
public interface ICardComponentListener
	extends EventListener {

	/**
	 * A card component in the card environment has changed.
	 * 
	 * @param event Information about the event.
	 */
	public void cardComponentChanged(CardComponentEvent event);
}

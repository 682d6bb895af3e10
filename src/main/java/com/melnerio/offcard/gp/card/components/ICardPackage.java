package com.melnerio.offcard.gp.card.components;

/**
 * Interface abstracting a package available in the card.
 */
public interface ICardPackage extends ICardComponent {
}

package com.melnerio.offcard.gp.card.components;

import com.melnerio.offcard.util.Aid;

/**
 * Implementation of module package component instances.
 * 
 */
public class CardPackage extends CardComponent implements ICardPackage {
  /**
   * A package holds only an AID and properties; it has no channel and sends nothing.
   */
  public CardPackage(Aid aid) {
    super(aid);
  }
}

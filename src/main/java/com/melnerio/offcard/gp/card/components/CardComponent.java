package com.melnerio.offcard.gp.card.components;

import com.melnerio.offcard.util.Aid;
import com.melnerio.offcard.util.IProperties;

/**
 * Common base class for all card components.
 * 
 */
public class CardComponent implements ICardComponent {
  /**
   * This instance is never replaced; setAid and the constructor copy into it with assign.
   */
  protected Aid _aid = new Aid();
  
  ICardComponentProperties _properties = null;

  /**
   *
   * @param aid Component identification.
   */
  public CardComponent(Aid aid) {
    _aid.assign(aid);
    // The default properties hold only the constructor's AID argument.
    _properties = new CardComponentProperties(aid);
  }

  /** @see ICardComponent */
  public void configure(IProperties props) {
    // Override with for this instance specific properties.
    // Default implementation does nothing - subclasses may override.
    return;
  }

  /** @see ICardComponent */
  public Aid getAid() {
    // A clone is returned, so callers cannot change this component's AID through it.
    return (Aid)_aid.clone();
  }

  /** @see ICardComponent */
  public ICardComponentProperties getProperties() {
    return _properties;
  }

  /** @see ICardComponent */
  public void setAid(Aid aid) {
    _aid.assign(aid);
  }

  /** @see ICardComponent */
  public void setProperties(ICardComponentProperties props) {
    // Null resets to default properties holding only the current AID.
    _properties = (props != null) ? props :
                                    new CardComponentProperties(_aid);
  }

  /** @see ICardComponent */
  public String toString() {
    return _aid.toString();
  }
}

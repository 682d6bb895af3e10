package com.melnerio.offcard.util;

/**
 * Provides a conversion to {@link Bytes}.
 */
public interface IBytesSerializable {
  /**
   * Returns the byte representation of this object.
   * 
   * @return New Bytes object containing required fields arranged to standard
   * format.
   */
  public Bytes toBytes();
}

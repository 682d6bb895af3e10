package com.melnerio.offcard.util;

import java.io.Serializable;

/**
 * This interface which objects which are containers for Bytes can be implemented.
 */
public interface IBytesContentProvider extends IXmlNsSerializable, Serializable 
{

  /**
   * Minimum length reported by the container; fill uses only as much input as it needs.
   */
  int getMinContainerLength();
  /**
   * Fills <code>Bytes</code> with binary content and modifies the state of the Object under test
   * accordingly. If there is less data wihtin <code>Bytes</code> than needed, only the needed amount
   * of data is used.
   * 
   * @param data_ - Source of binary content
   */
  void fill(Bytes data_);
}

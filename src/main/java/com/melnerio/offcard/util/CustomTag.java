package com.melnerio.offcard.util;

/**
 * Special <code>Tag</code> with a fixed minimum length, so that a <code>Tag</code> with
 * equal or generally smaller length is from outside always regarded as an <code>CustomTag</code>
 * of minimum length. If this <code>Tag</code> is from outside detached, the remembered fixed 
 * minimum length may change.
 */
public class CustomTag extends Tag {
  /**
   * getSize never reports less than this. It is set from the number of bytes the tag was parsed
   * from.
   */
  private int _minLength;
  
  
  /**
   * Creates the <code>CustomTag</code> with fixed minimum length. If the created tag is from outside
   * detached, then its length as remembered as minimum length.  
   * 
   * @param bytes_ tag byte representation for detaching. 
   */
  public CustomTag(Bytes bytes_) {
    super(bytes_);
    
    _minLength = bytes_.getLength();
  }


  /**
   * Creates the new instance from the byte buffer starting at the given index. The index
   * is advanced behind the parsed tag; the parsed tag length is remembered as minimum length.
   * 
   * @param bytes_ tag byte representation.
   * @param reference_ reference to the current index, updated on return.
   */
  public CustomTag(Bytes bytes_, int[] reference_) {
    // Relies on the overridden from(Bytes, int) to record the parsed length as minimum.
    reference_[0] = from(bytes_, reference_[0]);
  }
  
  
  /**
   * Creates a new instance with the given data.
   * 
   * @param tagClass The tag class
   * @param tagNumber The tag number
   * @param isConstructed Describes if the tag is constructed or primitive
   * @param minLength - fixed minimum length. 
   */
  public CustomTag(int tagClass, int tagNumber, boolean isConstructed, int minLength) {
    set(tagClass, tagNumber, isConstructed);
    _minLength = minLength;
  }

  
  /**
   * Creates a new instance with the given hexadecimal String representation.
   */
  public CustomTag(String hexString_) {
    from(hexString_);
  }


  /**
   * Sets a new tag representation from the specified byte buffer representation. Its fixed minimum
   * length is the length of the byte buffer.   
   */
  public Tag from(Bytes bytes_) {
    super.from(bytes_);
    _minLength = bytes_.getLength();
    
    return this;
  }
  
  
  public int from(Bytes bytes_, int idx_) {
    int endIdx = super.from(bytes_, idx_);

    // Example: idx_ 4 with the tag ending at 6 gives a minimum length of 2.
    _minLength = endIdx - idx_;
    
    return endIdx;
  }
  
  public int getSize()
  {
    int tlvSize = super.getSize();
    // A tag that needs 1 byte but was read from 2 reports 2, so re-encoding keeps the original
    // width.
    int myLen = Math.max(_minLength, tlvSize);
    
    return myLen;
  }
}

package com.melnerio.offcard.util;

/**
 * Interface which describes ways to format the content of a byte buffer to a string.
 */
public interface IBytesFormatter {
  /**
   * Returns a formatted string of the given byte buffer.
   * 
   * @param bytes_ byte buffer to be formatted.
   * @return formatted string.
   */
  String format(Bytes bytes_);
}

package com.melnerio.offcard.util;

/**
 * Container of response messages.
 */
public interface IResponseMessages {
  /**
   * Returns the response message.
   * 
   * @param resultCode_ result code.
   * @return response message. 
   */
  String getResponseMessage(int resultCode_);
}

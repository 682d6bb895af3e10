package com.melnerio.offcard.trex.smartcard.globalplatform;

/**
 * This enumeration covers the Information relevant to the successful created
 * session, which are the initialize update response and the secure channel
 * session information.
 *
 */
public enum SCSessionInfoType {
  /**
   * Read back through getSessionInformation, which returns null for a type that was never set.
   */
  INITIALIZE_UPDATE_RESPONSE_DATA,
  KEY_DIVERSIFICATION_DATA,
  KEY_INFORMATION,
  KEY_VERSION_NUMBER,
  SECURE_CHANNEL_PROTOCOL_IDENTIFIER,
  IMPLEMENTATION_OPTIONS,
  /** the card challenge input for calculating the session keys */
  CARD_CHALLENGE,
  /** the card cryptogram input for calculating the session keys */
  CARD_CRYPTOGRAM,
  /** the sequence counter from the Initialize Update Response */
  SEQUENCE_COUNTER

}

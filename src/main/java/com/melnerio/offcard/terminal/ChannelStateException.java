package com.melnerio.offcard.terminal;

/**
 * Exception class to indicate that an invalid protocol sequence was attempted.
 *
 */
public class ChannelStateException extends TerminalException {

  /**
   * Serial version uid.
   */
  private static final long serialVersionUID = -853319961789410214L;

  /**
   * Creates an empty ChannelStateException.
   */
  public ChannelStateException() {
    super();
  }

  /**
   * Creates an ChannelStateException with the given message.
   *
   * @param message The exception message.
   */
  public ChannelStateException(String message) {
    // Thrown by Channel.assertOpen with the message "channel not open".
    super(message);
  }

  /**
   * Creates an ChannelStateException with the given message and cause.
   *
   * @param message The exception message.
   * @param cause The exception cause.
   */
  public ChannelStateException(String message, Throwable cause) {
    super(message, cause);
  }

  /**
   * Creates an ChannelStateException with the given exception. If the
   * given exception is null, an empty message is used.
   *
   * @param cause The cause exception.
   */
  public ChannelStateException(Exception cause) {
    // A null cause gives an empty message instead of calling toString on null.
    super(cause == null ? "" : cause.toString(), cause);
  }

}

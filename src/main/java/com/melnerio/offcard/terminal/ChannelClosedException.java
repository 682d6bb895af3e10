package com.melnerio.offcard.terminal;

/**
 * Exception class to indicate that a channel is closed.
 *
 */
public class ChannelClosedException extends TerminalException {

  /**
   * Serial version uid.
   */
  private static final long serialVersionUID = -6741547135963106771L;

  /**
   * Creates an empty ChannelClosedException.
   */
  public ChannelClosedException() {
    // Used when a channel is closed.
    super();
  }

  /**
   * Creates an ChannelClosedException with the given message.
   *
   * @param message The exception message.
   */
  public ChannelClosedException(String message) {
    super(message);
  }

  /**
   * Creates an ChannelClosedException with the given message and cause.
   *
   * @param message The exception message.
   * @param cause The exception cause.
   */
  public ChannelClosedException(String message, Throwable cause) {
    super(message, cause);
  }

  /**
   * Creates an ChannelClosedException with the given exception. If the
   * given exception is null, an empty message is used.
   *
   * @param cause The cause exception.
   */
  public ChannelClosedException(Exception cause) {
    // A null cause gives an empty message instead of calling toString on null.
    super(cause == null ? "" : cause.toString(), cause);
  }

}

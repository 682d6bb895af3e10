package com.melnerio.offcard.trex.core.internal;

/**
 * This error indicates that an exception occurred inside a method and the method has failed.
 */
public final class MethodFailedError extends RuntimeError {
  static final long serialVersionUID = 8673672017919701774L;

  /** Default constructor of a method failed error. */
  public MethodFailedError() {
  }

  /**
   * Constructor with an added {@code cause} exception.
   * @param cause The exception which has been thrown.
   */
  public MethodFailedError(final Throwable cause) {
    // The cause is passed up to Error, which takes the cause's toString as the message.
    super(cause);
  }
}

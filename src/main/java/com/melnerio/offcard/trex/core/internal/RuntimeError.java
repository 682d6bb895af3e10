package com.melnerio.offcard.trex.core.internal;

/**
 * Extends Error, not RuntimeException, so handlers for Exception or RuntimeException do not catch
 * it or its subclasses.
 */
public class RuntimeError extends Error {
  static final long serialVersionUID = 6387824670834858693L;

  /** Initializes a {@code RuntimeError} with {@code null} as its error message string and with no cause. */
  public RuntimeError() {
  }
	
  /**
   * Constructs a {@code RuntimeError} with the specified detail message.
   *
   * @param message The detail message (which is saved for later retrieval by the {@link #getMessage()} method).
   */
  public RuntimeError(final String message) {
    // The message may be null; no cause is set.
    super(message);
  }
	
  /**
   * Constructs a {@code RuntimeError} with the specified cause.
   *
   * @param cause The cause (which is saved for later retrieval by the {@link #getCause()} method).
   */
  public RuntimeError(final Throwable cause) {
    // Error(Throwable) takes the cause's toString as message, or null when the cause is null.
    super(cause);
  }
	
  /**
   * Constructs a {@code RuntimeError} with the specified detail message and
   * a cause.
   *
   * @param message The detail message (which is saved for later retrieval
   *         by the {@link #getMessage()} method).
   * @param cause The cause (which is saved for later retrieval by the
   *         {@link #getCause()} method).  (A <tt>null</tt> value is
   *         permitted, and indicates that the cause is nonexistent or
   *         unknown.)
   */
   public RuntimeError(final String message, final Throwable cause) {
     super(message, cause);
   }
}

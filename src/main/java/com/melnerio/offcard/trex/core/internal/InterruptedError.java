package com.melnerio.offcard.trex.core.internal;

import com.melnerio.offcard.trex.core.logging.NotLogged;

/**
 * This class should be used to identify an interrupted thread inside its run method
 * and won't generate a report.
 */
@NotLogged
public final class InterruptedError extends RuntimeError {
  /**
   * Extends Error through RuntimeError, so handlers that catch only Exception let it pass while a
   * thread's run method unwinds.
   */
  static final long serialVersionUID = 4848493679623822076L;

  /** Default constructor of a thread interrupted error. */
  public InterruptedError() {
  }

  /**
   * Constructor with an additional {@code message}.
   * @param message The additional message.
   */
  public InterruptedError(final String message) {
    super(message);
  }
}

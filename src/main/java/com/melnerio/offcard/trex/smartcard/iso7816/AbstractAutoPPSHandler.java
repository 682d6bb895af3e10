/*
 * Serves as a base for automatic PPS handlers. It rethrows every exception it is given, and for
 * classes that ClassUtil reports as immutable, clone returns the instance itself and equals treats
 * all instances as equal. hashCode depends only on the class, which keeps it consistent with
 * equals.
 */
package com.melnerio.offcard.trex.smartcard.iso7816;

import com.melnerio.offcard.trex.core.internal.ClassUtil;

import java.io.IOException;

/**
 * {@link AutoPPSHandler} base class: exceptions are passed on unhandled, immutable handlers are
 * shared instead of copied.
 *
 * @param <S> the session type
 */
public abstract class AbstractAutoPPSHandler<S extends APDUSession> implements AutoPPSHandler<S> {

  /**
   * Subclasses override only the callbacks they need.
   */
  protected AbstractAutoPPSHandler() {
    /* intentionally empty */
  }

  /**
   * Does not handle the exception: the IOException, if given, else the RuntimeException is
   * rethrown.
   */
  @Override
  public PPS handleException(final S session, final PPS requested, final IOException ioe,
      final RuntimeException e) throws IOException {
    // The IOException takes precedence when both are given; if both are null, throw null raises a
    // NullPointerException.
    if (ioe != null) {
      throw ioe;
    }
    throw e;
  }

  @SuppressWarnings("unchecked")
  @Override
  public AutoPPSHandler<S> clone() {
    try {
      // For a class that is not immutable, Object.clone makes a shallow copy; if the class does
      // not support cloning, the resulting CloneNotSupportedException is rethrown unchecked.
      return ClassUtil.isImmutable(getClass()) ? this : (AutoPPSHandler<S>) super.clone();
    } catch (CloneNotSupportedException cnse) {
      throw new IllegalStateException(cnse);
    }
  }

  @Override
  public boolean equals(final Object object) {
    // Distinct instances are equal only when they share an immutable class.
    return object != null
        && (this == object || (getClass() == object.getClass() && ClassUtil.isImmutable(getClass())));
  }

  @Override
  public final int hashCode() {
    // Final and per class, so all instances that equals can match share one hash code, and
    // subclasses cannot break that contract.
    return getClass().hashCode();
  }

  @Override
  public String toString() {
    return getClass().getSimpleName();
  }
}

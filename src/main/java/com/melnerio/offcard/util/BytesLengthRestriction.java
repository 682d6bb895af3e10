package com.melnerio.offcard.util;

/** Restrictions limiting the length of given Bytes objects. */
public class BytesLengthRestriction extends BytesRestriction {

private static final long serialVersionUID = -5654969546014672056L;
  /** Minimum length. */
  protected int _minLength;
  /** Maximum length. */
  protected int _maxLength;

  /**
   * Constructor.
   * 
   * @param minLength
   *          Minimum length for member object.
   * @param maxLength
   *          Maximum length for member object.
   * @param isFinal
   *          Flag indicating whether the established restriction cannot be removed.
   */
  public BytesLengthRestriction(int minLength, int maxLength, boolean isFinal) {
    super(isFinal, false);
    _minLength = minLength;
    _maxLength = maxLength;
    _isFinal = isFinal;
  }

  /** Checks the current length of supplied target. */
  public void check(Bytes target) {
    assertLength(target.getLength());
  }

  /** Checks the length of supplied target after the operation. */
  protected void check(Bytes target, Operation src) {
    // A Delete carries a negative change. For example, length 10 with Delete of 3 is checked as 7.
    assertLength(target.getLength() + src._length);
  }

  /** Checks the length of supplied target after all operations. */
  protected void check(Bytes target, Operation[] src) {
    int length = target.getLength();
    // Only the length after all operations is checked. Intermediate lengths outside the range are
    // not rejected.
    for (int i = 0; i < src.length; i++)
      length += src[i]._length;
    assertLength(length);
  }

  /**
   * Checks whether the supplied new object length is correct. Otherwise an Exception is thrown. May be re-implemented to
   * perform custom checks.
   * 
   * @param newLength
   *          Length of target object after an insert or delete operation.
   * @throws RestrictionException
   *           if length restriction is violated.
   */
  protected void assertLength(int newLength) {
    // Both bounds are inclusive. With 0..16, a length of 16 passes and 17 throws.
    if ((newLength < _minLength) || (newLength > _maxLength))
      throw new RestrictionException("length restriction violated");
  }
}

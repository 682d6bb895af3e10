package com.melnerio.offcard.util;

/** Restriction preventing content modification. */
public class BytesReadOnlyRestriction extends BytesRestriction {

private static final long serialVersionUID = 6739721693508104931L;
  /** Instance of restriction that cannot be removed. */
  private static BytesReadOnlyRestriction _finalInstance = null;
  /** Instance of restriction that can be removed again. */
  private static BytesReadOnlyRestriction _nonfinalInstance = null;

  /**
   * Get singleton instance of this restriction.
   * 
   * @param isFinal
   *          Flag indicating whether established restriction cannot be removed.
   * @return Predefined restriction object.
   */
  public static BytesReadOnlyRestriction getInstance(boolean isFinal) {
    // Two shared instances, one per finality, created on first use. Their flags are fixed at
    // construction, so sharing them between Bytes objects is possible.
    if (isFinal) {
      // restriction cannot be removed
      if (_finalInstance == null)
        _finalInstance = new BytesReadOnlyRestriction(true);
      return _finalInstance;
    }
    // restriction may be removed
    if (_nonfinalInstance == null)
      _nonfinalInstance = new BytesReadOnlyRestriction(false);
    return _nonfinalInstance;
  }

  /**
   * Constructor.
   * 
   * @param isFinal
   *          Flag indicating whether established restriction cannot be removed.
   */
  public BytesReadOnlyRestriction(boolean isFinal) {
    // disableAccess is true, so checkInternalAccess always throws for this restriction.
    super(isFinal, true);
  }

  /**
   * Without exception, as there is no additional information available for
   * the check.
   */
  public void check(Bytes target) {}

  /**
   * Performs a check on target content modification(s). Only operations of
   * length 0 are allowed, any other operation will lead to runtime Exception
   * RestrictionException.
   * 
   * @param target
   *          Object to be modified.
   * @param src
   *          Operation to be performed on target object.
   * @throws RestrictionException
   *           if operation changes the content length.
   */
  protected void check(Bytes target, Operation src) {
	  // Any operation that changes the length is rejected. An operation with a length change of 0
	  // passes.
	  if (src._length != 0)
		  throw new RestrictionException("content modification restricted");
  }

  /**
   * Performs a check on target content modification(s). Only operations of
   * length 0 are allowed, any other operation will lead to runtime Exception
   * RestrictionException.
   * 
   * @param target
   *          Object to be modified.
   * @param src
   *          Operations to be performed on target object.
   * @throws RestrictionException
   *           if an operation changes the content length.
   */
  protected void check(Bytes target, Operation[] src) {
	// Each operation is checked on its own. An insert of 2 plus a delete of 2 is rejected even
	// though the net length is unchanged.
	for (int i = 0; i < src.length; i++)
	  if (src[i]._length != 0)
		throw new RestrictionException("content modification restricted");
  }
}

package com.melnerio.offcard.trex.core;

/**
 * The most basic unit of test execution to which activities like verification and focusing are
 * related.
 */
public abstract class TestCase extends TestElement {

  /**
   * Returns a new TestCase instance.
   */
  protected TestCase() {}

  /**
   * This implementation is empty.
   * 
   * @see com.melnerio.offcard.trex.core.TestElement#init(com.melnerio.offcard.trex
   *      .core.TestContext)
   */
  @Override
  public void init(final TestContext context) {}

  /**
   * This implementation does nothing but return {@link Result#OK}.
   * 
   * @return {@code OK}
   * @see com.melnerio.offcard.trex.core.TestElement#preprocessing()
   */
  @Override
  public Result preprocessing() {
    return Result.OK;
  }

  /**
   * Will execute the actual activity of the test.
   * <p>
   * This method is intended to focus on the actual test of the subject of the test thus it is the
   * only mandatory method of a test case.
   * 
   * @return {@link Result#OK} on success
   */
  public abstract Result focus();

  /**
   * Will verify that component state modifications during {@link #focus()} are as expected.
   * <p>
   * This implementation does nothing but return {@link Result#OK}.
   * 
   * @return {@code OK}
   */
  public Result verification() {
    // The anchor calls this only when focus() ended without a failure, so an override may rely on
    // the state focus() left behind. The returned value is checked only inside an assert
    // statement, so a result other than OK is noticed only when assertions are enabled.
    return Result.OK;
  }

  /**
   * This implementation does nothing but return {@link Result#OK}.
   * 
   * @return {@code OK}
   * @see com.melnerio.offcard.trex.core.TestElement#postprocessing()
   */
  @Override
  public Result postprocessing() {
    return Result.OK;
  }

}

package com.melnerio.offcard.trex.core;

/**
 * Base class of all test preparations.
 */
public abstract class TestPreparation extends TestElement {

    /**
     * Sole constructor.
     */
    protected TestPreparation() {
    }

    /**
     * Default implementation which does nothing.
     */
    @Override
    public void init(TestContext context) {
    }

    /**
     * Default implementation which does nothing and will return {@link Result#OK} to indicate success.
     */
    @Override
    public Result preprocessing() {
        // Subclasses override only the hooks they need; the defaults make an unimplemented hook a
        // successful no-op.
        return Result.OK;
    }

    /**
     * Default implementation which does nothing and will return {@link Result#OK} to indicate success.
     */
    @Override
    public Result postprocessing() {
        return Result.OK;
    }
}

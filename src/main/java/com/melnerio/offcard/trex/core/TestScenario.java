package com.melnerio.offcard.trex.core;

/**
 * Base class of all scenarios.
 */
public abstract class TestScenario extends TestElement {

    /**
     * Sole constructor.
     */
    protected TestScenario() {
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
        return Result.OK;
    }

    /**
     * Default implementation which does nothing and will return {@link Result#OK} to indicate success.
     */
    public Result preprocessingPerChild() {
        // Runs before each accepted, non-parameterized child; the scenario anchor emits monitor
        // events and invocation logs only when a subclass overrides it.
        return Result.OK;
    }

    /**
     * Default implementation which does nothing and will return {@link Result#OK} to indicate success.
     */
    public Result postprocessingPerChild() {
        // Runs after each child even when that child failed; its failures then neither change the
        // scenario's state nor stop the loop.
        return Result.OK;
    }

    /**
     * Default implementation which does nothing and will return {@link Result#OK} to indicate success.
     */
    @Override
    public Result postprocessing() {
        return Result.OK;
    }

    /**
     * Determines whether this scenario will continue execution after one of its child elements has failed.
     *
     * @return <em>true</em> if execution may continue, <em>false</em> otherwise. The default implementation
     * returns <em>true</em>.
     */
    public boolean continueAfterFailedChild() {
        // Returning false stops the loop at the first failed child; remaining not-executed
        // children are marked NOT_EXECUTED_SKIPPED.
        return true;
    }
}

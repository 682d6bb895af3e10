/*
 * Computes 2 + 3 into a field in focus and logs it, and verification asserts that the stored sum
 * is 5. Verification therefore depends on focus having run first.
 */
package demo;

import com.melnerio.offcard.trex.core.Result;
import com.melnerio.offcard.trex.core.TestCase;
import com.melnerio.offcard.trex.core.documentation.Description;
import com.melnerio.offcard.trex.core.documentation.TestID;

/**
 * A test case that passes.
 */
@TestID("Example.Passing")
@Description("Adds two numbers and checks the sum.")
public class PassingTest extends TestCase {

    private int sum;

    @Override
    public Result focus() {
        this.sum = 2 + 3;
        logInfo("2 + 3 = " + this.sum);
        return Result.OK;
    }

    @Override
    public Result verification() {
        assert this.sum == 5 : "2 + 3 is not " + this.sum;
        return Result.OK;
    }
}

/*
 * Stores 2 + 2 in a field during focus, and verification asserts that the stored value equals 5.
 * Verification reads what focus stored, so it fails with a message showing 4.
 */
package demo;

import com.melnerio.offcard.trex.core.Result;
import com.melnerio.offcard.trex.core.TestCase;
import com.melnerio.offcard.trex.core.documentation.Description;
import com.melnerio.offcard.trex.core.documentation.TestID;

/**
 * A test case that fails in its verification.
 */
@TestID("Example.Failing")
@Description("Expects 2 + 2 to be 5, which it is not.")
public class FailingTest extends TestCase {

    private int sum;

    @Override
    public Result focus() {
        this.sum = 2 + 2;
        return Result.OK;
    }

    @Override
    public Result verification() {
        assert this.sum == 5 : "2 + 2 is " + this.sum + ", not 5";
        return Result.OK;
    }
}

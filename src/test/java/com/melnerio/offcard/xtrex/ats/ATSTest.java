/*
 * Runs TRex in a JVM of its own with a configuration whose sections list A as required, B as not
 * required, C as not allowed and A as the reduced requirement set. Four test cases carry @Requires
 * expressions that decide whether they run. The outcome is read from the log file that
 * CoreLoggingHandler writes into the temporary folder.
 */
package com.melnerio.offcard.xtrex.ats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melnerio.offcard.trex.core.Result;
import com.melnerio.offcard.trex.core.TRex;
import com.melnerio.offcard.trex.core.TRexTest;
import com.melnerio.offcard.trex.core.TestCase;
import com.melnerio.offcard.trex.smartcard.TRexRuns;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Requirement-based selection: @Requires with RequiresAcceptor, ATS.requires, and the reduced
 * requirement set. ATS reads its sections once per JVM, so the run has a JVM of its own.
 */
public class ATSTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Runs and is one of the two OK cases in the summary.
     */
    @Requires("A")
    public static class NeedsA extends TestCase {
        @Override
        public Result focus() {
            return Result.OK;
        }
    }

    /**
     * Not run; the log lists it under NOT_EXECUTED_NOT_ACCEPTED.
     */
    @Requires("A+B")
    public static class NeedsAAndB extends TestCase {
        @Override
        public Result focus() {
            return Result.OK;
        }
    }

    /**
     * Not run; the log lists it under NOT_EXECUTED_NOT_ALLOWED.
     */
    @Requires("#C")
    public static class NeedsCNotAllowed extends TestCase {
        @Override
        public Result focus() {
            return Result.OK;
        }
    }

    /**
     * Runs and is the other OK case; inside focus ATS.requires evaluates expressions against the
     * configured sets while the test runs.
     */
    @Requires("A,B")
    public static class AsksB extends TestCase {
        @Override
        public Result focus() {
            // B is configured as not required, so this must be false; the log records the call as
            // @Requires("B")=false.
            assert !ATS.requires("B");
            assert ATS.requires("(B,A)+A");
            return Result.OK;
        }
    }

    @Test
    public void requirementsSelectTheTestCases() throws Exception {
        File dir = folder.newFolder();
        File config = new File(dir, "ats.cfg");
        // Sections and their entries go one per line; the [Monitoring] entry adds
        // ReducedRequirementSetController to the run.
        Files.write(config.toPath(), ("[Logging/Handlers]\ncom.melnerio.offcard.xtrex.coretest.CoreLoggingHandler\n"
                + "[Logging/CoreLoggingHandler]\nOutputConsole=false\nOutputFile=log.txt\n"
                + "[Monitoring]\n" + ReducedRequirementSetController.class.getName() + '\n'
                + "[ATS/Required]\nA\n[ATS/NotRequired]\nB\n[ATS/NotAllowed]\nC\n[ATS/ReducedRequirementSet]\nA\n"
                + "[TestCases]\n" + NeedsA.class.getName() + '\n' + NeedsAAndB.class.getName() + '\n'
                + NeedsCNotAllowed.class.getName() + '\n' + AsksB.class.getName() + '\n').getBytes(StandardCharsets.UTF_8));
        // The first element of the result must be 0 here, while the run with a failing
        // verification in LogEngineHandlerTest gives 1.
        Object[] result = TRexTest.java(dir, TRex.class.getName(), config.getPath());
        String log = TRexRuns.log(dir);
        assertEquals(log, 0, result[0]);
        // Nested class names contain $, which the log shows as a dot.
        assertTrue(log, log.contains("NOT_EXECUTED_NOT_ACCEPTED:\n    " + NeedsAAndB.class.getName().replace('$', '.')));
        // not in the reduced requirement set
        assertTrue(log, log.contains("NOT_EXECUTED_NOT_ALLOWED:\n    " + NeedsCNotAllowed.class.getName().replace('$', '.')));
        assertTrue(log, log.contains("@Requires(\"B\")=false"));
        // Four cases with two OK and two not executed mean that neither skipped case ran.
        assertTrue(log, log.contains("Test Cases:      4 total (2 OK,  0 OK/Warning,  0 Failed,  2 Not Executed)"));
    }
}

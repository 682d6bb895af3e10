/*
 * Exercises the test-authoring annotations by running small nested test classes through
 * TRexRuns.run and then checking two things: the shared EXECUTED list, to which each focus and
 * hook appends its own name, and the plain-text log of the run. Each test clears EXECUTED first,
 * because the list is static and keeps entries from earlier runs in the same JVM. Order assertions
 * compare positions in EXECUTED, so a name must be added exactly once for them to mean anything.
 * Outcomes that leave no entry, such as a disabled child, a timeout or a stopped run, are checked
 * through strings in the log.
 */
package com.melnerio.offcard.trex.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melnerio.offcard.trex.smartcard.TRexRuns;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The test-authoring API as a run uses it: a scenario with nested cases, @Depends, @Before,
 * @Disabled, @Parameter values of a ParameterTestCase, @Timeout, and AbortTestController.
 */
public class AuthoringTest {

    /**
     * Gives each test a fresh directory for trex.cfg and log.txt, so logs from earlier tests never
     * mix in.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Collections.synchronizedList keeps concurrent appends consistent; every focus and hook of
     * the nested classes writes here.
     */
    static final List<String> EXECUTED = Collections.synchronizedList(new ArrayList<String>());

    /**
     * Its nested static classes are its children. Slow exceeds its timeout, so the run as a whole
     * is expected to end in FAILED_CHILD_FAILED.
     */
    public static class Suite extends TestScenario {

        @Override
        public Result preprocessing() {
            // The test asserts that "Suite" is at index 0, so the scenario's preprocessing must
            // run before any child's focus.
            EXECUTED.add("Suite");
            return Result.OK;
        }

        public static class First extends TestCase {
            @Override
            public Result focus() {
                EXECUTED.add("First");
                return Result.OK;
            }
        }

        /**
         * AfterFirst must run after First; the test checks this by the index of each name in
         * EXECUTED.
         */
        @Depends(First.class)
        public static class AfterFirst extends TestCase {
            @Override
            public Result focus() {
                EXECUTED.add("AfterFirst");
                return Result.OK;
            }
        }

        /**
         * BeforeFirst is declared after First but must run before it; the annotation, not the
         * declaration order, decides.
         */
        @Before(First.class)
        public static class BeforeFirst extends TestCase {
            @Override
            public Result focus() {
                EXECUTED.add("BeforeFirst");
                return Result.OK;
            }
        }

        /**
         * focus must never run, so "Off" never reaches EXECUTED; the test asserts that it is
         * absent.
         */
        @Disabled(reason = "not ready")
        public static class Off extends TestCase {
            @Override
            public Result focus() {
                EXECUTED.add("Off");
                return Result.OK;
            }
        }

        /**
         * The three values "1,2,3" give three executions, with value set to 1, 2 and 3, which add
         * Values1, Values2 and Values3.
         */
        public static class Values extends ParameterTestCase<ParameterTestCounter> {
            @Parameter(values = "1,2,3")
            public int value;

            @Override
            public Result focus() {
                EXECUTED.add("Values" + this.value);
                return Result.OK;
            }
        }

        /**
         * The 300 ms limit is far below the 5000 ms sleep, so the log is expected to show
         * FAILED_TIMEOUT for this case.
         */
        @Timeout(duration = 300, unit = TimeUnit.MILLISECONDS)
        public static class Slow extends TestCase {
            @Override
            public Result focus() {
                EXECUTED.add("Slow");
                try {
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                    // Catching InterruptedException clears the interrupt flag; setting it again
                    // keeps the interruption visible to code that runs after focus.
                    Thread.currentThread().interrupt();
                }
                return Result.OK;
            }
        }
    }

    /**
     * Abstract base that declares a single-valued parameter named value, which Bad hides with a
     * field of its own.
     */
    public abstract static class ValueBase extends TestCase {
        @Parameter(values = "1")
        public int value;
    }

    /** Runs its hooks around each child; its first child's parameters cannot be set up. */
    public static class PerChild extends TestScenario {

        /**
         * Adds "pre" before each child that gets its hooks;
         * childAfterAFailedParameterizationGetsBothHooks expects it only around Good.
         */
        @Override
        public Result preprocessingPerChild() {
            EXECUTED.add("pre");
            return Result.OK;
        }

        @Override
        public Result postprocessingPerChild() {
            EXECUTED.add("post");
            return Result.OK;
        }

        /** Its field hides the parameter of the same name in ValueBase. */
        public static class Bad extends ValueBase {
            @Parameter(values = "2")
            public int value;

            @Override
            public Result focus() {
                EXECUTED.add("Bad");
                return Result.OK;
            }
        }

        public static class Good extends TestCase {
            @Override
            public Result focus() {
                EXECUTED.add("Good");
                return Result.OK;
            }
        }
    }

    /** Asks AbortTestController to stop the run. */
    public static class Abort extends TestCase {
        @Override
        public Result focus() {
            try {
                // The file is the stop signal: it is created in java.io.tmpdir, which
                // abortTestControllerStopsTheRun points at its own folder for the run. If the file
                // already exists, createNewFile returns false and the result is ignored.
                new File(System.getProperty("java.io.tmpdir"), "TrexAbort.txt").createNewFile();
            } catch (java.io.IOException e) {
                // focus cannot throw the checked IOException, so it is rethrown unchecked.
                throw new IllegalStateException(e);
            }
            return Result.OK;
        }
    }

    @Test
    public void abortTestControllerStopsTheRun() throws Exception {
        EXECUTED.clear();
        File dir = folder.newFolder();
        String tmpDir = System.getProperty("java.io.tmpdir");
        // the abort file lives in the run's temporary directory, here one of this test
        System.setProperty("java.io.tmpdir", dir.getPath());
        try {
            // AbortTestController is listed under [Monitoring], and Abort comes before First, so
            // the stop request exists before First would start.
            TRexRuns.run(dir, "[Monitoring]\ncom.melnerio.offcard.xtrex.coretest.AbortTestController\n[TestCases]\n"
                    + Abort.class.getName() + '\n' + Suite.First.class.getName() + '\n');
        } finally {
            // Restores the property even if the run throws, so later tests see the JVM's own
            // temporary directory again.
            System.setProperty("java.io.tmpdir", tmpDir);
        }
        String log = TRexRuns.log(dir);
        // Abort adds nothing and First never runs, so any entry at all means the stop did not
        // work.
        assertTrue(log, EXECUTED.isEmpty());
        // The log writes nested class names with '.' where getName has '$', hence the replace.
        assertTrue(log, log.contains("NOT_EXECUTED_NOT_ALLOWED:\n    " + Suite.First.class.getName().replace('$', '.')));
    }

    @Test
    public void childAfterAFailedParameterizationGetsBothHooks() throws Exception {
        EXECUTED.clear();
        File dir = folder.newFolder();
        TRexRuns.run(dir, "[TestCases]\n" + PerChild.class.getName() + '\n');
        String log = TRexRuns.log(dir);
        // Bad's parameter setup fails, so neither its hooks nor its focus run; Good still gets
        // both hooks, giving exactly pre, Good, post.
        assertEquals(log, Arrays.asList("pre", "Good", "post"), EXECUTED);
    }

    @Test
    public void scenarioWithNestedCasesAndAnnotations() throws Exception {
        EXECUTED.clear();
        File dir = folder.newFolder();
        TestState state = TRexRuns.run(dir, "[TestCases]\n" + Suite.class.getName() + '\n');
        String log = TRexRuns.log(dir);
        // Only Slow fails (by timeout), yet the whole run reports FAILED_CHILD_FAILED.
        assertEquals(log, TestState.FAILED_CHILD_FAILED, state);
        assertEquals(log, "Suite", EXECUTED.get(0));
        assertTrue(log, EXECUTED.indexOf("BeforeFirst") < EXECUTED.indexOf("First"));
        assertTrue(log, EXECUTED.indexOf("First") < EXECUTED.indexOf("AfterFirst"));
        assertTrue(log, EXECUTED.contains("Values1") && EXECUTED.contains("Values2") && EXECUTED.contains("Values3"));
        assertTrue(log, !EXECUTED.contains("Off"));
        assertTrue(log, log.contains("$( TestCaseResult: FAILED_TIMEOUT )$"));
        assertTrue(log, log.contains("NOT_EXECUTED -> NOT_EXECUTED_NOT_ACCEPTED"));
    }
}

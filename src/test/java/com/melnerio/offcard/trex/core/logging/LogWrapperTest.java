/*
 * Checks that LogWrapper.newInstance returns an instance of a generated subclass whose calls are
 * written to the run's log. One test wraps the nested Counter from a test case run in-process. The
 * other writes and compiles two sources at test time, one class to wrap and one test case that
 * wraps it, then runs that case from a .classpath of two entries. The assertions cover the trace
 * lines for construction, for a call with its arguments, for a return value and for a thrown
 * exception.
 */
package com.melnerio.offcard.trex.core.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melnerio.offcard.trex.core.Result;
import com.melnerio.offcard.trex.core.TestCase;
import com.melnerio.offcard.trex.core.TestState;
import com.melnerio.offcard.trex.smartcard.TRexRuns;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.tools.ToolProvider;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * LogWrapper generates and compiles a subclass that traces every call into the run's log.
 */
public class LogWrapperTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    public static class Counter {
        private int value;

        /**
         * The boxed Integer parameter is matched by newInstance(Counter.class, 5), where 5 is
         * autoboxed.
         */
        public Counter(Integer start) {
            this.value = start;
        }

        public int add(int amount) {
            this.value += amount;
            return this.value;
        }

        public int fail() {
            throw new IllegalArgumentException("no");
        }
    }

    public static class UsesCounter extends TestCase {
        @Override
        public Result focus() {
            try {
                Counter counter = LogWrapper.newInstance(Counter.class, 5);
                // The simple name must start with WRAPPER_PREFIX, which shows that the object is
                // the generated subclass and not a plain Counter.
                assert counter.getClass().getSimpleName().startsWith(LogWrapper.WRAPPER_PREFIX) : counter.getClass().getName();
                // Start value 5 plus 3 gives 8, which the log must also show as the traced return
                // value.
                assert counter.add(3) == 8;
                // The IllegalArgumentException must pass through the wrapper unchanged to be
                // caught below as the expected outcome.
                counter.fail();
            } catch (IllegalArgumentException e) {
                return Result.OK;
            } catch (Exception e) {
                // Any other exception from creating or calling the wrapper fails the case.
                throw new IllegalStateException(e);
            }
            // Reached only if fail() returned normally through the wrapper.
            throw new IllegalStateException("fail() returned");
        }
    }

    /**
     * A class of a test set's .classpath of two entries is wrapped: the wrapper's compiler gets the
     * entries joined with the path separator of this machine.
     */
    @Test
    public void wrapsAClassOfATwoEntryClassPath() throws Exception {
        File dir = folder.newFolder();
        // a class name of its own, so no wrapper compiled before is reused
        String name = "Adder" + System.nanoTime();
        File sources = new File(dir, "src");
        sources.mkdirs();
        new File(dir, "lib").mkdirs();
        // The class to wrap, in package wrapped, whose add(2, 3) is expected to trace a return
        // value of 5.
        Files.write(new File(sources, name + ".java").toPath(), ("package wrapped;\npublic class " + name
                + " { public int add(int a, int b) { return a + b; } }\n").getBytes(StandardCharsets.UTF_8));
        Files.write(new File(sources, "UsesAdder.java").toPath(), ("package wrapped;\n"
                + "public class UsesAdder extends com.melnerio.offcard.trex.core.TestCase {\n"
                + "  public com.melnerio.offcard.trex.core.Result focus() {\n"
                + "    try { assert com.melnerio.offcard.trex.core.logging.LogWrapper.newInstance(" + name + ".class).add(2, 3) == 5; }\n"
                + "    catch (Exception e) { throw new IllegalStateException(e); }\n"
                + "    return com.melnerio.offcard.trex.core.Result.OK;\n  }\n}\n").getBytes(StandardCharsets.UTF_8));
        // Both sources are compiled into dir/classes against the test class path, so UsesAdder can
        // call LogWrapper.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", new File(dir, "classes").getPath(),
                "-cp", System.getProperty("java.class.path"), new File(sources, name + ".java").getPath(),
                new File(sources, "UsesAdder.java").getPath()));
        // classes and lib, separated by ';', are the two entries; lib is an existing but empty
        // directory.
        TestState state = TRexRuns.run(dir, "[TestCases]\n.classpath=classes;lib\nwrapped.UsesAdder\n");
        String log = TRexRuns.log(dir);
        assertEquals(log, TestState.PASSED_OK, state);
        assertTrue(log, log.contains("5 <- " + name + ".add()"));
    }

    @Test
    public void wrappedCallsAreTraced() throws Exception {
        File dir = folder.newFolder();
        TestState state = TRexRuns.run(dir, "[TestCases]\n" + UsesCounter.class.getName() + '\n');
        String log = TRexRuns.log(dir);
        assertEquals(log, TestState.PASSED_OK, state);
        // Construction is traced with its argument, a call with "~" and its arguments, a return
        // with "value <-", and an exception with "<<==".
        assertTrue(log, log.contains("new LogWrapperTest.Counter(5)"));
        assertTrue(log, log.contains("~ LogWrapperTest.Counter.add(3)"));
        assertTrue(log, log.contains("8 <- LogWrapperTest.Counter.add()"));
        assertTrue(log, log.contains("IllegalArgumentException <<== LogWrapperTest.Counter.fail()"));
    }
}

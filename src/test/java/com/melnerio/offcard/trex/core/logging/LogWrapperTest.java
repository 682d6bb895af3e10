package com.melnerio.offcard.trex.core.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melnerio.offcard.trex.core.Result;
import com.melnerio.offcard.trex.core.TestCase;
import com.melnerio.offcard.trex.core.TestState;
import com.melnerio.offcard.trex.smartcard.TRexRuns;

import java.io.File;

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
                assert counter.getClass().getSimpleName().startsWith(LogWrapper.WRAPPER_PREFIX) : counter.getClass().getName();
                assert counter.add(3) == 8;
                counter.fail();
            } catch (IllegalArgumentException e) {
                return Result.OK;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            throw new IllegalStateException("fail() returned");
        }
    }

    @Test
    public void wrappedCallsAreTraced() throws Exception {
        File dir = folder.newFolder();
        TestState state = TRexRuns.run(dir, "[TestCases]\n" + UsesCounter.class.getName() + '\n');
        String log = TRexRuns.log(dir);
        assertEquals(log, TestState.PASSED_OK, state);
        assertTrue(log, log.contains("new LogWrapperTest.Counter(5)"));
        assertTrue(log, log.contains("~ LogWrapperTest.Counter.add(3)"));
        assertTrue(log, log.contains("8 <- LogWrapperTest.Counter.add()"));
        assertTrue(log, log.contains("IllegalArgumentException <<== LogWrapperTest.Counter.fail()"));
    }
}

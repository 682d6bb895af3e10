/*
 * Runs TRex in-process for tests. It writes trex.cfg into the directory, with a logging handler
 * that writes log.txt placed in front of the caller's configuration, then calls configure, init,
 * setupTestElements, run and cleanup on one TRex instance, in that order. The final state comes
 * from cleanup. log and assertPassed read log.txt from the same directory, so they refer to the
 * last run made there.
 */
package com.melnerio.offcard.trex.smartcard;

import static org.junit.Assert.assertTrue;

import com.melnerio.offcard.trex.core.TRex;
import com.melnerio.offcard.trex.core.TRexTest;
import com.melnerio.offcard.trex.core.TestState;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;

/**
 * Runs TRex the way {@link TRex#main(String...)} does, without its System.exit: writes the given
 * configuration into a file and returns the state of the whole run.
 */
public final class TRexRuns {

    private TRexRuns() {
    }

    /**
     * @param directory folder for the configuration file and the log (log.txt)
     * @param config the configuration; the log handler section is added in front
     */
    public static TestState run(File directory, String config) throws IOException {
        File configFile = new File(directory, "trex.cfg");
        // Console output is turned off, and the log goes to directory/log.txt, which log reads
        // back.
        String handler = "[Logging/Handlers]\ncom.melnerio.offcard.xtrex.coretest.CoreLoggingHandler\n"
            + "[Logging/CoreLoggingHandler]\nOutputConsole=false\nOutputFile=" + new File(directory, "log.txt") + "\n";
        // The handler sections come first, so any later section in the caller's text follows them
        // in the file.
        Files.write(configFile.toPath(), (handler + config).getBytes(StandardCharsets.UTF_8));
        TRex testRun = TRex.createTestRun();
        testRun.configure(configFile, new HashSet<String>(), new HashSet<String>());
        testRun.init();
        testRun.setupTestElements(new HashSet<String>());
        testRun.run();
        // The state of the whole run, as returned by cleanup.
        return testRun.cleanup();
    }

    /**
     * Returns the log of the last run in the directory.
     */
    public static String log(File directory) throws IOException {
        return TRexTest.read(new File(directory, "log.txt"));
    }

    /**
     * Asserts that the run passed; the failure message is the state and the log of the run.
     */
    public static void assertPassed(File directory, TestState state) throws IOException {
        // Passes when TestState.hasPassed is true; the message holds the state and the full log
        // for diagnosis.
        assertTrue(state + "\n" + log(directory), state.hasPassed());
    }
}

/*
 * Runs TRex in a JVM of its own with LogEngineHandler next to CoreLoggingHandler and a test case
 * whose verification fails, then reads the core log. The log must show the handler added as a test
 * monitor and the external command its header runs. It must also show the state change to
 * FAILED_VERIFICATION and no error from the handler.
 */
package com.melnerio.offcard.xtrex.logEngine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melnerio.offcard.trex.core.TRex;
import com.melnerio.offcard.trex.core.TRexTest;
import com.melnerio.offcard.trex.smartcard.TRexRuns;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * LogEngineHandler named in a configuration handles the run's log records; its header asks
 * cleartool (the stand-in of stubs/bin) for the ClearCase view.
 */
public class LogEngineHandlerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void handlesTheRunsRecords() throws Exception {
        File dir = folder.newFolder();
        File config = new File(dir, "engine.cfg");
        // ResultDetailsByTestState names FAILED_VERIFICATION, the state the failing test case
        // reaches.
        Files.write(config.toPath(), ("[Logging/Handlers]\ncom.melnerio.offcard.xtrex.coretest.CoreLoggingHandler\n"
                + LogEngineHandler.class.getName() + "\n[Logging/CoreLoggingHandler]\nOutputConsole=false\nOutputFile=log.txt\n"
                + "[Logging/LogEngineHandler]\nResultDetailsByTestState=FAILED_VERIFICATION\n"
                + "[TestCases]\n" + TRexTest.FailingVerification.class.getName() + '\n').getBytes(StandardCharsets.UTF_8));
        Object[] result = TRexTest.java(dir, TRex.class.getName(), config.getPath());
        String log = TRexRuns.log(dir);
        // The failing verification makes the first element of the result 1 instead of 0.
        assertEquals(log, 1, result[0]);
        assertTrue(log, log.contains("TestContext.addTestMonitor(LogEngineHandler)"));
        // The exact command line the header runs appears in the log as an INFO line.
        assertTrue(log, log.contains("INFO: Exec: cleartool lsstream -fmt %[project]Xp"));
        assertTrue(log, log.contains("EXECUTING -> FAILED_VERIFICATION"));
        // No line starting with "ERROR: failed to" may appear, so the handler reported no failure
        // during the run.
        assertTrue(log, !log.contains("ERROR: failed to"));
    }
}

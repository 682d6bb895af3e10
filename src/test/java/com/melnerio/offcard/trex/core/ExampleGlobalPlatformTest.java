/*
 * Runs the "gp" test set of the example configuration in a separate JVM against a VOP socket card,
 * through TRexTest.exampleOnTheVopSocketCard. It then checks for exit code 0, a secure-channel
 * EXTERNAL AUTHENTICATE APDU in the log, the case's TestCaseID line and a passed summary.
 */
package com.melnerio.offcard.trex.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The example's test set "gp" (examples/trex/trex-vop.cfg): the GlobalPlatform command set on the
 * VOP socket card, run by TRex.main.
 */
public class ExampleGlobalPlatformTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void secureChannelAndStatusOnTheVopSocketCard() throws Exception {
        File dir = folder.newFolder();
        Object[] result = TRexTest.exampleOnTheVopSocketCard(dir, "-ts", "gp");
        String log = TRexTest.read(new File(dir, "trex-log.txt"));
        // result[0] is the exit code and result[1] is the child's console output, which is
        // prepended to the log in the failure message.
        assertEquals(result[1].toString() + log, 0, result[0]);
        assertTrue(log, log.contains(">==> APDU: EXTERNAL AUTHENTICATE [SCP02"));
        assertTrue(log, log.contains("$( TestCaseID: Example.GlobalPlatform )$"));
        assertTrue(log, log.contains("Test Result   : 0 Error(s)  -  PASSED  (PASSED_OK)"));
    }
}

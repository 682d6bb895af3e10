package com.melnerio.offcard.trex.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import vopcard.VopSocketCard;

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
        TRexTest.example(dir);
        VopSocketCard card = new VopSocketCard();
        card.start(0);
        try {
            File config = new File(dir, "vop.cfg");
            Files.write(config.toPath(), ("#Include trex-vop.cfg\n[Terminal/VOP]\nPort=" + card.getPort() + '\n').getBytes(StandardCharsets.UTF_8));
            Object[] result = TRexTest.java(dir, TRex.class.getName(), config.getPath(), "-ts", "gp", "-o", dir.getPath());
            String log = TRexTest.read(new File(dir, "trex-log.txt"));
            assertEquals(result[1].toString() + log, 0, result[0]);
            assertTrue(log, log.contains(">==> APDU: EXTERNAL AUTHENTICATE [SCP02"));
            assertTrue(log, log.contains("$( TestCaseID: Example.GlobalPlatform )$"));
            assertTrue(log, log.contains("Test Result   : 0 Error(s)  -  PASSED  (PASSED_OK)"));
        } finally {
            card.stop();
        }
    }
}

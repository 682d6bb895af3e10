/*
 * Writes a CAP file with CapFiles into one temporary folder and runs CapFileTestCase on it from
 * another. One run uses the expected magic and must pass; the other uses 0xCAFEBABE and expects
 * the parser to reject the header.
 */
package com.melnerio.offcard.trex.smartcard.javacard;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.melnerio.offcard.trex.core.TestState;
import com.melnerio.offcard.trex.smartcard.TRexRuns;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class JCPackageTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private TestState parse(File capFile, File dir) throws Exception {
        // The path goes under the key CapFile of [TestCase/CapFileTestCase], where
        // CapFileTestCase.configure reads it.
        return TRexRuns.run(dir, "[TestCase/CapFileTestCase]\nCapFile=" + capFile + "\n"
            + "[TestCases]\n" + CapFileTestCase.class.getName() + "\n");
    }

    @Test
    public void createFromCAPFileParsesComponents() throws Exception {
        File dir = folder.newFolder();
        TestState state = parse(CapFiles.write(folder.newFolder(), 0xDECAFFED), dir);
        TRexRuns.assertPassed(dir, state);
    }

    @Test
    public void malformedHeaderIsRejected() throws Exception {
        File dir = folder.newFolder();
        TestState state = parse(CapFiles.write(folder.newFolder(), 0xCAFEBABE), dir);
        assertFalse(state.hasPassed());
        assertTrue(TRexRuns.log(dir).contains("header component does not start with magic number DECAFFED"));
    }
}

/*
 * Runs TRex with HTMLTestSpecificationCreator as a monitor on one documented test case. It then
 * reads index.html and the test's own page from the output folder and checks the log to show that
 * the Focus step never ran.
 */
package com.melnerio.offcard.xtrex.coretest;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.melnerio.offcard.trex.core.documentation.TestDescriptionTest;
import com.melnerio.offcard.trex.smartcard.TRexRuns;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * HTMLTestSpecificationCreator writes the test specification of a test set; with ExecuteTests=false
 * nothing runs.
 */
public class HTMLTestSpecificationCreatorTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void writesTheSpecificationWithoutExecuting() throws Exception {
        File dir = folder.newFolder();
        File spec = folder.newFolder("spec");
        // The returned TestState is ignored; with ExecuteTests=false the case counts as not
        // executed, which the log checks below cover.
        TRexRuns.run(dir, "[Monitoring]\n" + HTMLTestSpecificationCreator.class.getName() + '\n'
                + "[Monitoring/HTMLTestSpecificationCreator]\nCreateTestSpecification=true\nExecuteTests=false\n"
                + "OutputDirectory=" + spec + '\n'
                + "[TestCases]\n" + TestDescriptionTest.Documented.class.getName() + '\n');
        String index = new String(Files.readAllBytes(new File(spec, "index.html").toPath()), StandardCharsets.UTF_8);
        // The page name is the one the index links to for DOC-1.
        String test = new String(Files.readAllBytes(new File(spec, "1_DOC_1.html").toPath()), StandardCharsets.UTF_8);
        assertTrue(index, index.contains("<A HREF=\"1_DOC_1.html\">DOC-1</A>"));
        assertTrue(test, test.contains("Doc.Select.001"));
        assertTrue(test, test.contains("Selects an application by its AID."));
        assertTrue(test, test.contains("REQ-9"));
        String log = TRexRuns.log(dir);
        // No Focus test step in the log shows the case never ran, and the NOT_EXECUTED list names
        // it as Doc.Select.001, the same name found on its page.
        assertFalse(log, log.contains("$( TestStep: Focus )$"));
        assertTrue(log, log.contains("NOT_EXECUTED:\n    Doc.Select.001"));
    }
}

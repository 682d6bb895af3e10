/*
 * Runs two test cases that carry documentation annotations and checks the text that follows the
 * "$( TestSpecification )$" marker in the log. Documented covers the plain annotations: ID, short
 * ID, author, requirements, references, and descriptions on the class, focus and verification.
 * Tabled uses the nested markup in @Description strings. The assertions expect {@t/{@r/{@e to come
 * out as bar-separated table cells and {@l/{@o as "* " list items, each element closed by @}.
 */
package com.melnerio.offcard.trex.core.documentation;

import static org.junit.Assert.assertTrue;

import com.melnerio.offcard.trex.core.Result;
import com.melnerio.offcard.trex.core.TestCase;
import com.melnerio.offcard.trex.smartcard.TRexRuns;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The documentation annotations of a test case, as the run logs them in plain text.
 */
public class TestDescriptionTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @TestID("Doc.Select.001")
    @TestShortID("DOC-1")
    @Author("Test Author")
    @CoveredRequirements({ "REQ-7", "REQ-9" })
    @References("ISO/IEC 7816-4, 11.1.1")
    @Description("Selects an application by its AID.")
    public static class Documented extends TestCase {
        @Override
        @Description("Sends SELECT with the AID.")
        public Result focus() {
            return Result.OK;
        }

        @Override
        @Description("The card answers 9000.")
        public Result verification() {
            return Result.OK;
        }
    }

    /** Tables holding lists, lists holding tables, and a table too wide for its columns. */
    @Description("{@t {@r {@e a @} {@e b @} {@e c @} {@e d @} {@e e @} {@e f @} {@e g @} {@e h @} {@e i @} {@e j @} {@e k @}"
            + " {@e l @} {@e m @} {@e n @} {@e o @} {@e p @} {@e q @} {@e r @} {@e s @} {@e t @} {@e u @} {@e v @} {@e w @}"
            + " {@e SelectByNameWithoutAnyBreakInIt @} @} @}")
    public static class Tabled extends TestCase {
        @Override
        @Description("{@t {@r {@e Steps: {@l {@o select @} {@o read @} @} @} {@e Result @} @} @}")
        public Result focus() {
            return Result.OK;
        }

        @Override
        @Description("{@l {@o Answer: {@t {@r {@e SW @} {@e 9000 @} @} @} @} @}")
        public Result verification() {
            return Result.OK;
        }
    }

    @Test
    public void runLogsTheTestSpecification() throws Exception {
        File dir = folder.newFolder();
        TRexRuns.run(dir, "[TestCases]\n" + Documented.class.getName() + '\n' + Tabled.class.getName() + '\n');
        String log = TRexRuns.log(dir);
        // Only the part after the marker is checked, so matching text earlier in the log cannot
        // satisfy the assertions.
        String spec = log.substring(log.indexOf("$( TestSpecification )$"));
        assertTrue(spec, spec.contains("ID:       Doc.Select.001"));
        assertTrue(spec, spec.contains("SHORT-ID: DOC-1"));
        assertTrue(spec, spec.contains("Test Author"));
        assertTrue(spec, spec.contains("REQ-7") && spec.contains("REQ-9"));
        assertTrue(spec, spec.contains("ISO/IEC 7816-4, 11.1.1"));
        assertTrue(spec, spec.contains("Selects an application by its AID."));
        assertTrue(spec, spec.contains("Sends SELECT with the AID."));
        assertTrue(spec, spec.contains("The card answers 9000."));
        // A table nested inside a list entry and a list nested inside a table cell must both
        // render; this line is the row of Tabled.focus's table.
        assertTrue(spec, spec.contains("|Steps:|Result|"));
        assertTrue(spec, spec.contains("* select"));
        assertTrue(spec, spec.contains("|SW|9000|"));
        // "elec" is a piece of SelectByNameWithoutAnyBreakInIt; finding it alone between bars
        // means the overly wide cell was split rather than kept whole on one row.
        assertTrue(spec, spec.contains("|elec|"));
    }
}

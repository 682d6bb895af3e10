/*
 * Lets a user stop a run by creating TrexAbort.txt in the directory named by the java.io.tmpdir
 * system property. Each execution check looks for the file until it appears, and then every later
 * element is refused.
 */
package com.melnerio.offcard.xtrex.coretest;

import com.melnerio.offcard.trex.core.TestElementAnchor;
import com.melnerio.offcard.trex.core.monitor.AbstractTestController;

import java.io.File;

public class AbortTestController extends AbstractTestController {

    private boolean allow = true;
    private String property = "java.io.tmpdir";
    private String tempDir = "";
    private File abortFile = null;

    public AbortTestController() {
        tempDir = System.getProperty(property);
        abortFile = new File(tempDir + "/TrexAbort.txt");
    }

    @Override
    public boolean allowExecution(TestElementAnchor testElement) {
        if (this.allow) {
            // Once allow turns false it stays false, so the file is not checked again and deleting
            // it does not resume the run.
            this.allow = !abortFile.exists();
            if (!this.allow) {
                System.out.println(
                        " =====> Abort following test cases due to user request!");
            }
        }
        return this.allow;
    }
}

/*
 * Runs HCIMessagesTestCase in a fresh temporary directory through the TRex runner, with a
 * configuration that lists only that test case, and requires the run to pass.
 */
package com.melnerio.offcard.trex.smartcard.etsi;

import com.melnerio.offcard.trex.core.TestState;
import com.melnerio.offcard.trex.smartcard.TRexRuns;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class HCIMessageTest {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  @Test
  public void messagesTarsAndToolkitParameters() throws Exception {
    File dir = folder.getRoot();
    TestState state = TRexRuns.run(dir, "[TestCases]\n" + HCIMessagesTestCase.class.getName() + "\n");
    TRexRuns.assertPassed(dir, state);
  }
}

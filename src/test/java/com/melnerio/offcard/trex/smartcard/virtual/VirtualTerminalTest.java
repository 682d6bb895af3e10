/*
 * Runs ReplayTestCase on a VirtualTerminal whose session class is VirtualRun, with
 * VirtualCardMuteHandler and AutoAssertHandler registered as response handlers.
 */
package com.melnerio.offcard.trex.smartcard.virtual;

import com.melnerio.offcard.trex.core.TestState;
import com.melnerio.offcard.trex.smartcard.TRexRuns;
import com.melnerio.offcard.trex.smartcard.melnerio.AutoAssertHandler;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * TRex with the virtual terminal replaying a recorded card session (src/test/resources/replay),
 * the card mute handler and the assert handler.
 */
public class VirtualTerminalTest {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  @Test
  public void replaysTheRecordedSession() throws Exception {
    File dir = folder.newFolder();
    // The log path is made absolute from the JVM's working directory, so it does not depend on
    // where TRex resolves relative paths.
    TestState state = TRexRuns.run(dir, "[APDUTerminal]\nVirtual=" + VirtualTerminal.class.getName() + "\n"
        + "[Terminal/Aliases]\nCard=Virtual/Replay\n"
        + "[APDUTerminal/Virtual/Replay]\nVirtualSession=" + VirtualRun.class.getName() + "\n"
        + "InputFile=" + new File("src/test/resources/replay/card.log").getAbsolutePath() + "\n"
        + "[Session/APDUSession]\nResetMode=RESET_ONLY\n"
        + "[Session/APDUSession/AutoResponseHandlers]\n" + VirtualCardMuteHandler.class.getName() + "\n"
        + AutoAssertHandler.class.getName() + "\n"
        + "[TestCases]\n" + ReplayTestCase.class.getName() + "\n");
    TRexRuns.assertPassed(dir, state);
  }
}

/*
 * Starts a loopback HTTP server, points the [Session/HTTPClientSession] section at its port and
 * runs HTTPExchangeTestCase in-process. On failure, the assertion shows the run's state and log.
 */
package com.melnerio.offcard.trex.net.http;

import com.melnerio.offcard.trex.core.TestState;
import com.melnerio.offcard.trex.smartcard.TRexRuns;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class HTTPClientSessionTest {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  @Test
  public void getAndPostAgainstLoopbackServer() throws Exception {
    // try-with-resources closes the server once the run and its check are done.
    try (LoopbackHttpServer server = new LoopbackHttpServer()) {
      File dir = folder.getRoot();
      TestState state = TRexRuns.run(dir, "[Session/HTTPClientSession]\nHost=127.0.0.1\nPort=" + server.getPort() + "\n"
          + "[TestCases]\n" + HTTPExchangeTestCase.class.getName() + "\n");
      TRexRuns.assertPassed(dir, state);
    }
  }
}

package com.melnerio.offcard.trex.net.http;

import static org.junit.Assert.assertEquals;

import com.melnerio.offcard.trex.core.TestState;
import com.melnerio.offcard.trex.net.http.impl.TestHttpClientConnection;
import com.melnerio.offcard.trex.net.http.wrapper.HttpRequestLineWrapper;
import com.melnerio.offcard.trex.smartcard.TRexRuns;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.apache.http.params.BasicHttpParams;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class HTTPClientSessionTest {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  @Test
  public void getAndPostAgainstLoopbackServer() throws Exception {
    try (LoopbackHttpServer server = new LoopbackHttpServer()) {
      File dir = folder.getRoot();
      TestState state = TRexRuns.run(dir, "[Session/HTTPClientSession]\nHost=127.0.0.1\nPort=" + server.getPort() + "\n"
          + "[TestCases]\n" + HTTPExchangeTestCase.class.getName() + "\n");
      TRexRuns.assertPassed(dir, state);
    }
  }

  @Test
  public void printingARequestLineKeepsTheVersionAConnectionSends() throws Exception {
    InetAddress loopback = InetAddress.getLoopbackAddress();
    TestHttpClientConnection conn = new TestHttpClientConnection();
    try (ServerSocket server = new ServerSocket(0, 1, loopback);
        Socket client = new Socket(loopback, server.getLocalPort());
        Socket peer = server.accept()) {
      conn.bind(client, new BasicHttpParams());
      conn.setProtocolVersionString("HTTP/1.0");
      // another request line is printed after the version is set and before the request is sent
      assertEquals("GET /other HTTP/0.9", new HttpRequestLineWrapper("GET", "/other", "HTTP/0.9").toString());
      conn.sendRequestHeader(new HTTPRequest("GET", "/status", "HTTP/1.0"));
      conn.flush();
      BufferedReader reader = new BufferedReader(new InputStreamReader(peer.getInputStream(), StandardCharsets.US_ASCII));
      assertEquals("GET /status HTTP/1.0", reader.readLine());
    } finally {
      conn.setProtocolVersionString(null);
      conn.shutdown();
    }
  }
}

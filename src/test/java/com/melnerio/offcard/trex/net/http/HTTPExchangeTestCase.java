/*
 * Runs inside a TRex run: it takes an HTTPClientSession from the context and sends a GET and then
 * a POST to the loopback server. It checks the status, the headers and the body of each response.
 */
package com.melnerio.offcard.trex.net.http;

import com.melnerio.offcard.trex.core.Result;
import com.melnerio.offcard.trex.core.TestCase;

import java.nio.charset.StandardCharsets;

import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;

/**
 * Sends a GET and a POST over an {@link HTTPClientSession} configured in [Session/HTTPClientSession]
 * and checks the answers of the loopback server.
 */
public class HTTPExchangeTestCase extends TestCase {

  @Override
  public Result focus() {
    // The session's host and port come from the [Session/HTTPClientSession] section of the run's
    // configuration.
    HTTPClientSession session = getContext().createSession(HTTPClientSession.class);
    session.connect();
    HTTPRequest get = new HTTPRequest(Method.GET, "/status");
    get.addHeader(new BasicHeader(HeaderFieldName.HOST.toString(), session.getHostName()));
    // Expects status OK, a text/plain body and exactly "GET /status\n", in US-ASCII.
    session.transmit(get).checkOK().checkHeader(HeaderFieldName.CONTENT_TYPE, "text/plain").checkEntityEqual(new StringEntity("GET /status\n", StandardCharsets.US_ASCII));

    // Connects again only if the session is no longer connected after the first exchange.
    if (!session.isConnected()) {
      session.connect();
    }
    HTTPRequest post = new HTTPRequest(Method.POST, "/echo");
    post.addHeader(new BasicHeader(HeaderFieldName.HOST.toString(), session.getHostName()));
    // Content-Length 5 matches the five bytes of "hello".
    post.addHeader(new BasicHeader(HeaderFieldName.CONTENT_LENGTH.toString(), "5"));
    post.setEntity(new ByteArrayEntity("hello".getBytes()));
    // Expects status 200 and a body that contains "hello".
    session.transmit(post).checkOK(200).checkEntityContains(new StringEntity("hello", StandardCharsets.US_ASCII));
    session.disconnect();
    return Result.OK;
  }
}

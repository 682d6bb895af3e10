/*
 * Wraps an Apache HttpCore response together with its timing so tests can run chained checks on
 * it, such as checkOK().checkHeader(...). Each check reads the wrapped response's status line,
 * headers or entity, raises a Java assertion on a mismatch and returns this. The HttpResponse
 * interface methods all delegate to the same wrapper, so setters and checks see one shared state.
 * The protocol version that checkOK expects comes from a static default shared by all instances.
 * Checks fail only when the JVM runs with assertions enabled; otherwise they return silently.
 */
package com.melnerio.offcard.trex.net.http;

import com.melnerio.offcard.trex.core.data.ByteSequence;
import com.melnerio.offcard.trex.core.data.Response;
import com.melnerio.offcard.trex.core.data.Timing;
import com.melnerio.offcard.trex.net.http.wrapper.HttpResponseWrapper;

import java.io.IOException;
import java.util.Arrays;
import java.util.Locale;

import org.apache.http.Header;
import org.apache.http.HeaderIterator;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.ProtocolVersion;
import org.apache.http.StatusLine;
import org.apache.http.impl.EnglishReasonPhraseCatalog;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class HTTPResponse extends Response<HTTPResponse, Timing> implements HttpResponse {
  // ************************************************************************************** TYPES AND DEFINITIONS
  public static final ProtocolVersion HTTP_1_0 = new ProtocolVersion("HTTP", 1, 0);
  public static final ProtocolVersion HTTP_1_1 = new ProtocolVersion("HTTP", 1, 1);

  /**
   * Shared by every instance; each checkOK variant compares against it, so changing it affects all
   * later checks.
   */
  static ProtocolVersion defProtocolVersion = HTTP_1_1;

  // ************************************************************************************** PRIVATE FIELDS
  private HttpResponseWrapper response;

  // ************************************************************************************** CONSTRUCTOR
  HTTPResponse(Timing timing, HttpResponse response) {
    super(timing);
    // The raw response is held only through this wrapper; every getter, setter and check below
    // goes through it.
    this.response = new HttpResponseWrapper(response);
  }

  public HTTPResponse(Timing timing, HTTPResponse response) {
    // Pairs the new timing with the response already wrapped by the other instance; the other
    // instance's timing is not carried over.
    this(timing, response.response);
  }

  // ************************************************************************************** STATIC METHODS
  static void setDefaultProtocolVersion(ProtocolVersion version) {
    // Takes effect for checkOK on every instance, including ones already built.
    defProtocolVersion = version;
  }

  // ************************************************************************************** CHECKS
  @Override
  public HTTPResponse checkOK() {
    // The status must be exactly 200, and the protocol version must equal the static default,
    // which is HTTP/1.1 unless changed.
    return checkStatusCode(200).checkProtocolVersion(defProtocolVersion);
  }

  public HTTPResponse checkOK(int expected) {
    return checkStatusCode(expected).checkProtocolVersion(defProtocolVersion);
  }

  public HTTPResponse checkOK(int... expected) {
    // Passes if the status matches any of the listed codes; for example, checkOK(200, 204) accepts
    // a 204 response.
    return checkStatusCode(expected).checkProtocolVersion(defProtocolVersion);
  }

  public HTTPResponse checkStatusCode(int expected) {
    int actual = response.getStatusLine().getStatusCode();
    // Reason phrases come from the English catalog by code, not from the response's own status
    // line, so the message shows standard text such as 404 => Not Found.
    assert actual == expected : "Wrong Status Code: " + actual + " => " + EnglishReasonPhraseCatalog.INSTANCE.getReason(actual, null) + " != " + expected + " => " + EnglishReasonPhraseCatalog.INSTANCE.getReason(expected, null);
    return this;
  }

  public HTTPResponse checkStatusCode(int... expected) {
    int actual = response.getStatusLine().getStatusCode();
    // Returns on the first matching code; an empty argument list matches nothing and always fails.
    for (int e : expected)
      if (actual == e)
        return this;
    assert false : "Wrong Status Code: " + actual + " => " + EnglishReasonPhraseCatalog.INSTANCE.getReason(actual, null);
    return this;
  }

  public HTTPResponse checkStatusCodeNotEqual(int forbidden) {
    int actual = response.getStatusLine().getStatusCode();
    assert actual != forbidden : "Wrong Status Code: " + actual + " => " + EnglishReasonPhraseCatalog.INSTANCE.getReason(actual, null) + " not allowed!";
    return this;
  }

  public HTTPResponse checkStatusCodeNotEqual(int... expected) {
    int actual = response.getStatusLine().getStatusCode();
    // Every listed code is forbidden; an empty list passes.
    for (int e : expected)
      assert actual != e : "Wrong Status Code: " + actual + " => " + EnglishReasonPhraseCatalog.INSTANCE.getReason(actual, null) + " not allowed!";
    return this;
  }

  public HTTPResponse checkForClientError() {
    int actual = response.getStatusLine().getStatusCode();
    // Integer division keeps only the hundreds digit: 404 / 100 = 4 passes, while 500 / 100 = 5
    // fails.
    assert (actual / 100) == 4 : "Wrong Status Code: " + actual + " is not a Client Error 4xx";
    return this;
  }

  public HTTPResponse checkForServerError() {
    int actual = response.getStatusLine().getStatusCode();
    assert (actual / 100) == 5 : "Wrong Status Code: " + actual + " is not a Server Error 5xx";
    return this;
  }

  public HTTPResponse checkProtocolVersion(ProtocolVersion version) {
    ProtocolVersion protocol = response.getStatusLine().getProtocolVersion();
    // compareToVersion returns 0 only when the major and minor numbers are equal, so HTTP/1.0
    // checked against HTTP/1.1 fails.
    assert protocol.compareToVersion(version) == 0 : "Wrong Protocol Version: " + this.getProtocolVersion().toString() + " != " + version.toString();
    return this;
  }

  public HTTPResponse checkEntityPresent() {
    assert response.getEntity() != null : "No Entity present";
    return this;
  }

  public HTTPResponse checkEntityNotPresent() {
    assert response.getEntity() == null : "Entity present";
    return this;
  }

  public HTTPResponse checkEntityEqual(HttpEntity expected) {
    byte[] e = null;
    byte[] a = null;
    try {
      // EntityUtils reads each entity's content stream, so a non-repeatable entity is consumed
      // here and cannot be read again.
      e = EntityUtils.toByteArray(getEntity());
      a = EntityUtils.toByteArray(expected);
    } catch (IOException e1) {
      assert false : "Cannot convert Entity to ByteArray";
    }
    assert Arrays.equals(e, a) : "Entities are not equal";
    return this;
  }

  public void checkEntityContains(HttpEntity expected) {
    String e = null;
    String a = null;
    try {
      // Both entities are decoded to strings with the charset from their content type, and the
      // expected text may appear anywhere in the actual body.
      e = EntityUtils.toString(getEntity());
      a = EntityUtils.toString(expected);
    } catch (IOException e1) {
      assert false : "Cannot convert Entity to ByteArray";
    }
    assert e.contains(a) : "Entity does not contain required Entity";
  }

  public HTTPResponse checkHeader(HeaderFieldName name, String value) {
    return checkHeader(name.toString(), value, false);
  }

  public HTTPResponse checkHeader(HeaderFieldName name, String value, boolean ignoreCase) {
    return checkHeader(name.toString(), value, ignoreCase);
  }

  public HTTPResponse checkHeader(String name, String value) {
    return checkHeader(name, value, false);
  }

  public HTTPResponse checkHeader(String name, String value, boolean ignoreCase) {
    // Presence is asserted first, so a missing header gives a clearer message than a value
    // mismatch.
    assert response.containsHeader(name) : "Header field " + name + " not present";
    // A header may repeat; the check passes if any one occurrence has the wanted value, such as
    // when only the second of two Vary headers matches.
    for (Header header : response.getHeaders(name))
      if (ignoreCase) {
        if (header.getValue().equalsIgnoreCase(value))
          return this;
      } else {
        if (header.getValue().equals(value))
          return this;
      }

    // Reached only when no occurrence of the header had the wanted value.
    assert false : "Header " + name + " : " + value + " not present";
    return this;
  }

  public HTTPResponse checkForHeader(String name) {
    assert response.containsHeader(name) : "Header field " + name + " not present";
    return this;
  }

  // unsupported checks
  @Override
  public HTTPResponse checkExact(byte... expected) {
    // The response is not treated as a raw byte sequence, so the byte, string and length members
    // inherited from Response are rejected.
    throw new UnsupportedOperationException();
  }

  @Override
  public HTTPResponse checkExact(ByteSequence expected) {
    throw new UnsupportedOperationException();
  }

  @Override
  public HTTPResponse checkExact(HTTPResponse expected) {
    // check status code
    assert response.getStatusLine().getStatusCode() == expected.response.getStatusLine().getStatusCode() : "Status Code not equal";

    // check reason phrase
    assert response.getStatusLine().getReasonPhrase().hashCode() == expected.response.getStatusLine().getReasonPhrase().hashCode() : "Reason Phrase not equal";

    // check protocol version
    assert response.getStatusLine().getProtocolVersion().compareToVersion(expected.getProtocolVersion()) == 0 : "Protocol version not equal";

    // check headers
    assert response.getAllHeaders().length == expected.response.getAllHeaders().length : "Number of headers not equal";
    // After the count check, headers are compared pairwise by position, so the same headers in a
    // different order fail.
    for (int i = 0; i < response.getAllHeaders().length; i++) {
      Header header1 = response.getAllHeaders()[i];
      Header header2 = expected.response.getAllHeaders()[i];
      assert header1.getName().hashCode() == header2.getName().hashCode();
      assert header1.getValue().hashCode() == header2.getValue().hashCode();
    }

    // check entity
    HttpEntity entity1 = response.getEntity();
    HttpEntity entity2 = expected.response.getEntity();

    // Two absent entities count as equal, and exactly one present fails; otherwise the bodies are
    // compared byte for byte.
    if (!(entity1 == null && entity2 == null)) {
      assert entity1 != null && entity2 != null : "one entity is set, the other one is empty";
      // checkEntityEqual reads this response's entity as the actual value and compares it with the
      // expected entity passed in.
      checkEntityEqual(expected.response.getEntity());
    }

    return this;
  }

  @Override
  public HTTPResponse checkExact(String expected) {
    throw new UnsupportedOperationException();
  }

  @Override
  public int getLength() {
    throw new UnsupportedOperationException();
  }

  @Override
  public byte[] toByteArray() {
    throw new UnsupportedOperationException();
  }

  // ************************************************************************************** HTTP Response interface
  @Override
  public HttpEntity getEntity() {
    return response.getEntity();
  }

  @Override
  public Locale getLocale() {
    return response.getLocale();
  }

  public ProtocolVersion getProtocolVersion() {
    return response.getProtocolVersion();
  }

  protected String getReasonPhrase() {
    // Looks up the standard English phrase for the current status code in the response's locale,
    // ignoring any phrase set on the status line.
    return EnglishReasonPhraseCatalog.INSTANCE.getReason(this.getStatusLine().getStatusCode(), this.getLocale());
  }

  protected String getReasonPhrase(int statusCode) {
    return EnglishReasonPhraseCatalog.INSTANCE.getReason(statusCode, this.getLocale());
  }

  @Override
  public StatusLine getStatusLine() {
    return response.getStatusLine();
  }

  @Override
  public void setEntity(HttpEntity entity) {
    // Mutators write through to the wrapped response, so later checks see the changes.
    response.setEntity(entity);
  }

  public void setLocale(Locale loc) {
    response.setLocale(loc);
  }

  public void setReasonPhrase(String reason) {
    response.setReasonPhrase(reason);
  }

  public void setStatusCode(int code) {
    response.setStatusCode(code);
  }

  public void setStatusLine(ProtocolVersion ver, int code, String reason) {
    response.setStatusLine(ver, code, reason);
  }

  public void setStatusLine(ProtocolVersion ver, int code) {
    response.setStatusLine(ver, code);
  }

  public void setStatusLine(StatusLine statusline) {
    response.setStatusLine(statusline);
  }

  public void addHeader(Header header) {
    response.addHeader(header);
  }

  public void addHeader(String name, String value) {
    response.addHeader(name, value);
  }

  @Override
  public boolean containsHeader(String name) {
    return response.containsHeader(name);
  }

  @Override
  public Header[] getAllHeaders() {
    return response.getAllHeaders();
  }

  @Override
  public Header getFirstHeader(String name) {
    return response.getFirstHeader(name);
  }

  @Override
  public Header[] getHeaders(String name) {
    return response.getHeaders(name);
  }

  @Override
  public Header getLastHeader(String name) {
    return response.getLastHeader(name);
  }

  @Override
  public HttpParams getParams() {
    return response.getParams();
  }

  public HeaderIterator headerIterator() {
    return response.headerIterator();
  }

  public HeaderIterator headerIterator(String name) {
    return response.headerIterator(name);
  }

  public void removeHeader(Header header) {
    response.removeHeader(header);
  }

  public void removeHeaders(String name) {
    response.removeHeaders(name);
  }

  public void setHeader(Header header) {
    response.setHeader(header);
  }

  public void setHeader(String name, String value) {
    response.setHeader(name, value);
  }

  public void setHeaders(Header[] headers) {
    response.setHeaders(headers);
  }

  @Override
  public void setParams(HttpParams params) {
    response.setParams(params);
  }

  @Override
  public String toString() {
    // Only the status line is shown; headers and body are left out.
    return response.getStatusLine().toString();
  }

  @Override
  public String toLogString() {
    return super.toLogString();
  }
}

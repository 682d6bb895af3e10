package com.melnerio.offcard.trex.net.http.impl;

import org.apache.http.impl.DefaultHttpClientConnection;
import org.apache.http.impl.entity.EntitySerializer;
import org.apache.http.impl.io.HttpRequestWriter;
import org.apache.http.io.HttpMessageWriter;
import org.apache.http.io.SessionOutputBuffer;
import org.apache.http.params.HttpParams;

/**
 * Wrapper for HttpClientConnection, which enables Invalid HTTP messages to be sent
 *
 */
public class TestHttpClientConnection extends DefaultHttpClientConnection {
	
	// Line formatter which can format invalid Protocol versions
	TestLineFormatter lineFormatter = TestLineFormatter.DEFAULT;
	
	/**
	 * The formatter is the shared TestLineFormatter.DEFAULT, so the version string set here
	 * applies to every connection and request line that formats through that instance. Null
	 * restores normal formatting.
	 */
	public void setProtocolVersionString(String protocolVersionString) {
		this.lineFormatter.setProtocolVersionString(protocolVersionString);
	}
	
	@Override
	/**
	 * Creates a Message Request Writer which uses a TestLineFormatter instead of Basic Line
	 * @return a message Request Writer
	 */
    protected HttpMessageWriter createRequestWriter(
    		final SessionOutputBuffer outbuffer,
            final HttpParams params) {
    	// The request line is written through the test formatter, so an override version string
    	// replaces the real version in the bytes that are sent.
    	return new HttpRequestWriter(outbuffer, this.lineFormatter, params);
    }

    @Override
    /**
     * Creates an entity serializer which uses a TestContentLengthStrategy
     */
    protected EntitySerializer createEntitySerializer() {
    	// Outgoing entities get their length handling from TestContentLengthStrategy instead of
    	// the default strategy.
    	return new EntitySerializer(new TestContentLengthStrategy());
    }

}

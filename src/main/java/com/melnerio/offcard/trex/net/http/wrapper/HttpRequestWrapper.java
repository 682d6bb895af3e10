/*
 * Builds entity-enclosing HTTP requests whose request line is an HttpRequestLineWrapper, so an
 * invalid protocol version string can travel with the request; each constructor only forwards its
 * arguments to the matching line-wrapper constructor.
 */
package com.melnerio.offcard.trex.net.http.wrapper;

import org.apache.http.ProtocolVersion;
import org.apache.http.message.BasicHttpEntityEnclosingRequest;

public class HttpRequestWrapper extends BasicHttpEntityEnclosingRequest {
	
	public HttpRequestWrapper(HttpRequestLineWrapper requestLine) {
		super(requestLine);
	}
	
	public HttpRequestWrapper(String method, String uri,
			ProtocolVersion version) {
		super(new HttpRequestLineWrapper(method, uri, version));
	}

	public HttpRequestWrapper(String sMethod, String sLine, String sVersion) {
			super(new HttpRequestLineWrapper(sMethod, sLine, sVersion));
	}

	/**
	 * shouldParse picks between parsing sVersion and using the default protocol version.
	 */
	public HttpRequestWrapper(String sMethod, String sLine, String sVersion,
			boolean shouldParse) {
			super(new HttpRequestLineWrapper(sMethod, sLine, sVersion, shouldParse));
	}

	

}

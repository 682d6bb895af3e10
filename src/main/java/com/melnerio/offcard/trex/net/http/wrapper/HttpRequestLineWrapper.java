package com.melnerio.offcard.trex.net.http.wrapper;

import com.melnerio.offcard.trex.net.http.HTTPRequest;
import com.melnerio.offcard.trex.net.http.HTTPUtil;
import com.melnerio.offcard.trex.net.http.impl.TestLineFormatter;

import org.apache.http.ProtocolVersion;
import org.apache.http.RequestLine;
import org.apache.http.message.BasicRequestLine;

/**
 * HttpRequestLineWrapper 
 * Can have invalid protocol versions
 *
 */

public class HttpRequestLineWrapper extends BasicRequestLine implements Cloneable, RequestLine { 
    
	// optional protocol string, null otherwise
	private String protocolVersionString = null;

	public HttpRequestLineWrapper(String method, String uri,
			ProtocolVersion version) {
		super(method, uri, version);
	}

	/**
	 * Skips parsing, so any text is accepted as the version. The base line holds the default
	 * ProtocolVersion and the raw string is kept for output.
	 */
	public HttpRequestLineWrapper(String sMethod, String sLine, String sVersion) {
		// note : do not parse twice...
		this(sMethod, sLine, sVersion, false);
		protocolVersionString = sVersion;
	}

	/**
	 * With shouldParse true, sVersion must be accepted by HTTPUtil.parseProtocolString. The raw
	 * string is kept for output either way.
	 */
	public HttpRequestLineWrapper(String sMethod, String sLine, String sVersion,
			boolean shouldParse) {
			// a test string is used, therefore a syntactically correct ProtocolVersion
			// must be used
			super(
					sMethod,
					sLine,
					(shouldParse ?
						HTTPUtil.parseProtocolString(sVersion) :
						HTTPRequest.getDefaultProtocolVersion()
					)
			);
			protocolVersionString = sVersion;
	}

    @Override
    public String toString() {
    	// This formats through a formatter of its own, so the shared DEFAULT formatter that the
    	// connections write with keeps its version. When this field is null, the base line format
    	// is used instead.
    	if (protocolVersionString == null)
    		return super.toString();
    	TestLineFormatter formatter = new TestLineFormatter();
    	formatter.setProtocolVersionString(protocolVersionString);
    	return formatter.formatRequestLine(null, this).toString();
    }

	/**
	 * Null when the line was built from a ProtocolVersion.
	 */
	public String getProtocolVersionString() {
		return protocolVersionString;
	}

    
}

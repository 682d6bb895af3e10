/*
 * Makes an HTTP request usable as this framework's data unit by forwarding every HttpCore request
 * operation to an internal request wrapper. The constructors normalise method, URI and version
 * into one of three wrapper constructors. A version given as a string, optionally with the
 * autoconvert flag, is passed on as is. Requests built without a version take the package-wide
 * default, which HTTPClientSession.configure can change.
 */
package com.melnerio.offcard.trex.net.http;

import com.melnerio.offcard.trex.core.data.DataUnit;
import com.melnerio.offcard.trex.net.http.wrapper.HttpRequestLineWrapper;
import com.melnerio.offcard.trex.net.http.wrapper.HttpRequestWrapper;

import org.apache.http.Header;
import org.apache.http.HeaderIterator;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.ProtocolVersion;
import org.apache.http.RequestLine;
import org.apache.http.params.HttpParams;

public class HTTPRequest extends DataUnit implements HttpEntityEnclosingRequest {
	
	/**
	 * Holds all state. Every header, entity and params call is forwarded to this object.
	 */
	private HttpRequestWrapper request;
	public static final ProtocolVersion HTTP_1_0 = new ProtocolVersion("HTTP", 1, 0);
    public static final ProtocolVersion HTTP_1_1 = new ProtocolVersion("HTTP", 1, 1);
    /**
     * Read when each request is built, so changing it later does not affect existing requests.
     */
    static ProtocolVersion defProtocolVersion = HTTP_1_1;

    /**
     * With no arguments the request is GET "index.html" at the current default version.
     */
    public HTTPRequest() {
    	this("GET", "index.html", HTTPRequest.defProtocolVersion);
    }
    
    public HTTPRequest(final String uri) {
    	this("GET", uri, HTTPRequest.defProtocolVersion);
    }

    /**
     * A Method value is turned into its method name with toString.
     */
    public HTTPRequest(final Method method, final String uri) {
        this(method.toString(), uri, HTTPRequest.defProtocolVersion);
    }

    public HTTPRequest(final Method method, final String uri, final ProtocolVersion version) {
        this(method.toString(), uri, version);
    }
    
    public HTTPRequest(final String method, final String uri) {
        this(method, uri, HTTPRequest.defProtocolVersion);
    }
    
    public HTTPRequest(final String method, final String uri, final ProtocolVersion version) {
        this.request = new HttpRequestWrapper(method, uri, version);
    }
    
    public HTTPRequest(final Method method, final String uri, final String version) {
        this(method.toString(), uri, version);
    }
    
    public HTTPRequest(final String method, final String uri, final String version) {
        this.request = new HttpRequestWrapper(method, uri, version);
    }
    
    public HTTPRequest(final Method method, final String uri, final String version,boolean autoconvert) {
        this(method.toString(), uri, version,autoconvert);
    }
    
    /**
     * The autoconvert flag is only forwarded to the wrapper.
     */
    public HTTPRequest(final String method, final String uri, final String version, boolean autoconvert) {
        this.request = new HttpRequestWrapper(method, uri, version, autoconvert);
    }
    
    private HTTPRequest(final HttpRequestLineWrapper requestline) {
    	this.request = new HttpRequestWrapper(requestline);
    }
    
    public static ProtocolVersion getDefaultProtocolVersion() {
		return defProtocolVersion;
	}

	/**
	 * Package-private, so only code in this package, such as HTTPClientSession.configure, can
	 * change the default.
	 */
	static void setDefaultProtocolVersion(ProtocolVersion defProtocolVersion) {
		HTTPRequest.defProtocolVersion = defProtocolVersion;
	}
    
    

	public ProtocolVersion getProtocolVersion() {
		return this.request.getProtocolVersion();
	}

	public RequestLine getRequestLine() {
		return this.request.getRequestLine();
	}

	public void addHeader(Header header) {
		this.request.addHeader(header);
	}

	@Override
	public void addHeader(String name, String value) {
		this.request.addHeader(name, value);
	}
	
	/**
	 * HeaderFieldName values are turned into header names with toString, so the typed and string
	 * overloads reach the same wrapper header.
	 */
	public void addHeader(HeaderFieldName name, String value){
		this.addHeader(name.toString(), value);
	}

	public boolean containsHeader(HeaderFieldName name) {
		return this.request.containsHeader(name.toString());
	}
	
	@Override
	public boolean containsHeader(String name) {
		return this.request.containsHeader(name);
	}

	public Header[] getAllHeaders() {
		return this.request.getAllHeaders();
	}

	public Header getFirstHeader(String name) {
		return this.request.getFirstHeader(name);
	}

	public Header[] getHeaders(String name) {
		return this.request.getHeaders(name);
	}

	public Header getLastHeader(String name) {
		return this.request.getLastHeader(name);
	}

	public HttpParams getParams() {
		return this.request.getParams();
	}

	public HeaderIterator headerIterator() {
		return this.request.headerIterator();
	}

	public HeaderIterator headerIterator(String name) {
		return this.request.headerIterator(name);
	}

	public void removeHeader(Header header) {
		this.request.removeHeader(header);
	}

	@Override
	public void removeHeaders(String name) {
		this.request.removeHeaders(name);
	}

	public void setHeader(Header header) {
		this.request.setHeader(header);
	}

	@Override
	public void setHeader(String name, String value) {
		this.request.setHeader(name, value);
	}

	public void setHeaders(Header[] headers) {
		this.request.setHeaders(headers);
	}

	public void setParams(HttpParams params) {
		this.request.setParams(params);
	}

	public boolean expectContinue() {
		return this.request.expectContinue();
	}

	public HttpEntity getEntity() {
		return this.request.getEntity();
	}

	public void setEntity(HttpEntity entity) {
		this.request.setEntity(entity);
	}

	/**
	 * The byte form of DataUnit is not supported here. Requests are sent through the HttpCore
	 * executor and are not serialized by this class.
	 */
	@Override
	public int getLength() {
	    throw new UnsupportedOperationException();
	}

	@Override
	public byte[] toByteArray() {
		throw new UnsupportedOperationException();
	}

	@Override
	public String toString() {
		// Shows only the request line text, without headers or entity.
		return this.request.getRequestLine().toString();
	}
	
	private String getEnc(){
		String enc = "";
		if (this.request.containsHeader(HeaderFieldName.CONTENT_ENCODING.toString())){
				enc = (this.request.getFirstHeader(HeaderFieldName.CONTENT_ENCODING.toString())).getValue();
		}		
		return enc;
	}	
	
	@Override
	public String toLogString() {
		return super.toLogString();
	}
}

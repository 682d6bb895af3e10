/*
 * Sends HTTP requests to one configured host through the HttpCore request executor and wraps each
 * reply, with its timing, as an HTTPResponse. The constructor wires one reusable connection, a
 * context, params and a processor that every call shares. configure sets the address, the
 * timeouts, the reuse policy and the static default protocol versions. connectRaw binds a fresh
 * socket to that connection. transmitRaw runs preProcess, execute and postProcess, then closes the
 * connection unless the reuse strategy keeps it alive.
 */
package com.melnerio.offcard.trex.net.http;

import com.melnerio.offcard.trex.core.ConfigSection;
import com.melnerio.offcard.trex.core.Configurable;
import com.melnerio.offcard.trex.core.Configuration;
import com.melnerio.offcard.trex.core.data.Session;
import com.melnerio.offcard.trex.core.data.Timing;
import com.melnerio.offcard.trex.core.logging.Form;
import com.melnerio.offcard.trex.core.logging.LogFormat;
import com.melnerio.offcard.trex.core.logging.NotLogged;
import com.melnerio.offcard.trex.net.http.impl.TestHttpClientConnection;
import com.melnerio.offcard.trex.net.http.wrapper.HttpRequestLineWrapper;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import lombok.SneakyThrows;

import org.apache.http.ConnectionReuseStrategy;
import org.apache.http.HttpException;
import org.apache.http.HttpResponse;
import org.apache.http.ProtocolVersion;
import org.apache.http.impl.DefaultConnectionReuseStrategy;
import org.apache.http.impl.NoConnectionReuseStrategy;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.BasicHttpProcessor;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestExecutor;

@SuppressWarnings("deprecation")
public class HTTPClientSession extends Session<HTTPRequest, HTTPResponse, Object> implements Configurable {
	protected static final String SECTION_NAME = Session.class.getSimpleName() + '/' + HTTPClientSession.class.getSimpleName();
	protected static final String HOST = "Host";
	protected static final String PORT = "Port";
	protected static final String CONNECT_TIMEOUT = "ConnectTimeout";
	protected static final String SO_TIMEOUT = "SoTimeout";
	protected static final String REUSE_CONNECTION = "ReUseConnection";
	protected static final String HTTP_PROTOCOL_SERVER = "ServerHTTPVersion";
	protected static final String HTTP_PROTOCOL_CLIENT = "ClientHTTPVersion";
	private static final String DEFAULT_HOST = "localhost";
	private static final int DEFAULT_PORT = 80;
	private static final int DEFAULT_TIMEOUT = 10 * 60 * 1000;
	private static final String DEFAULT_HTTP_PROTOCOL = "HTTP/1.1";

	/**
	 * This map is kept apart from SocketSession's, so IDs are shared only among HTTP client
	 * sessions. Access is synchronized on the map.
	 */
	private static final HashMap<String, Integer> interfaceIDs = new HashMap<String, Integer>();

	protected InetSocketAddress hostAddress;
	protected int connectTimeout;
	@SuppressFBWarnings(value = "NM_FIELD_NAMING_CONVENTION", justification = "cannot change name for backwards compatibility")
	protected int UrlMaxLen = 1024;
	protected ProtocolVersion clientProtocolVersion;
	protected ProtocolVersion serverProtocolVersion;
	/**
	 * Stays false unless the config section sets ReUseConnection. While false, configure replaces
	 * the reuse strategy with one that never keeps the connection.
	 */
	protected boolean bReUseConnection = false;
	
	private TestHttpClientConnection conn = null;
	private ConnectionReuseStrategy connStrategy = null;
	private HttpContext context = null;
	private HttpParams params = null;
	private BasicHttpProcessor httpproc = null;
	private HttpRequestExecutor httpexecutor = null;


	/**
	 * The connection is stored in the context under HTTP_CONNECTION so the executor and processor
	 * can reach it. The context starts with no parent.
	 */
	public HTTPClientSession() {
		super();
		this.params = new BasicHttpParams();
		this.httpproc = new BasicHttpProcessor();
		this.httpexecutor = new HttpRequestExecutor();
		this.context = new BasicHttpContext(null);
		this.conn = new TestHttpClientConnection();
		// Default strategy until configure or setConnStrategy replaces it.
		this.connStrategy =  new DefaultConnectionReuseStrategy();
		this.context.setAttribute(ExecutionContext.HTTP_CONNECTION, this.conn);
	}




	@NotLogged
	public String getHostName() {
		return hostAddress.getHostName();
	}

	@NotLogged
	public String getHostIP() {
		return hostAddress.getAddress().getHostAddress();
	}

	@NotLogged
	public int getPort() {
		return hostAddress.getPort();
	}

	@NotLogged
	public int getUrlMaxLen() {
		return UrlMaxLen;
	}

	@NotLogged
	public boolean isReUseConnection() {
		return bReUseConnection;
	}

	@NotLogged
	public ConnectionReuseStrategy getConnStrategy() {
		return connStrategy;
	}

	public void setConnStrategy(@LogFormat(format = Form.SIMPLE_CLASS_NAME) ConnectionReuseStrategy connStrategy) {
		this.connStrategy = connStrategy;
	}


	@Override
	@SneakyThrows
	protected Object connectRaw() {
		if (isConnected()) {
			disconnect();
		}
		try {
			// A connection that is already open is kept. Otherwise a new socket is opened and the
			// timeouts are put into params before bind receives them.
			if (!this.conn.isOpen()){
				Socket socket = new Socket(hostAddress.getAddress(), hostAddress.getPort());
				this.params.setIntParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, connectTimeout);
				this.params.setIntParameter(CoreConnectionPNames.SO_TIMEOUT, timeoutPacket);
				this.conn.bind(socket, this.params);
			}
		} catch (final IOException e) {
			// The connection is closed before the failure is rethrown.
			disconnectRaw();
			throw e;
		}
		return null;
	}

	@Override
	protected void disconnectRaw() {
		// Only the underlying connection is closed. The conn object stays so the next connectRaw
		// can bind a new socket to it.
		if (this.conn!=null){
			if ((this.conn.isOpen()) ){
				try {
					this.conn.close();
		        } catch (final IOException ignored) {
		            // ignored
		        }
			}
		}

	}

	@Override
	@NotLogged
	public boolean isConnected() {
		if (this.conn!=null){
			return this.conn.isOpen();
		}else{
			return false;
		}
	}

	@Override
	protected Object resetRaw() {
		throw new UnsupportedOperationException();
	}

	@Override
	protected HTTPResponse transmitRaw(HTTPRequest command) throws IOException {
		HTTPResponse response = null;
		// The time is measured in microseconds from before preProcess until after postProcess, so
		// it includes request processing, the network round trip and response processing.
		final Timing timing = new Timing(TimeUnit.MICROSECONDS);
		timing.start();
		try {
			this.httpexecutor.preProcess(command, this.httpproc, this.context);
			// When the request line is a wrapper, its protocol version string is handed to the
			// connection before execute.
			if (command.getRequestLine() instanceof HttpRequestLineWrapper){
				String version =  ((HttpRequestLineWrapper) command.getRequestLine()).getProtocolVersionString();
				this.conn.setProtocolVersionString(version);
			}
			@SuppressWarnings("deprecation")	
			HttpResponse r = this.httpexecutor.execute(command, this.conn, this.context);
			r.setParams(this.params);
			this.httpexecutor.postProcess(r, this.httpproc, this.context);
			timing.stop();
			response = new HTTPResponse(timing, r);
			// With NoConnectionReuseStrategy, keepAlive is false every time, so each exchange ends
			// with a disconnect and the next one needs a reconnect.
			if (!this.connStrategy.keepAlive(r, this.context)) {
				disconnect();
            }
		} catch (HttpException e) {
			// HTTP protocol errors are wrapped, so callers only see IOException from this method.
			throw new IOException(e);
		}
		return response;
	}


	@Override
	@NotLogged
	@SneakyThrows
	public void configure(final ConfigSection config, final Configuration configuration) {
		final boolean timeoutEnabled = getTestContext().isTimeoutEnabled();
		final ConfigSection section = configuration.getSection(SECTION_NAME);
		if (hostAddress == null) {
			hostAddress = new InetSocketAddress(InetAddress.getByName(section.getValue(HOST, DEFAULT_HOST)),
					section.getValue(PORT, DEFAULT_PORT));
			this.context.setAttribute(ExecutionContext.HTTP_TARGET_HOST, hostAddress.toString());
			int id;
			final String key = hostAddress.toString();
			synchronized (interfaceIDs) {
				if (interfaceIDs.containsKey(key)) {
					id = interfaceIDs.get(key);
				} else {
					id = 0;
				}
				if (id == 0) {
					id = createUniquePhysicalInterfaceID();
					interfaceIDs.put(key, id);
				}
			}
			physicalInterfaceID = id;
		}
		connectTimeout = timeoutEnabled ? section.getValue(CONNECT_TIMEOUT, DEFAULT_TIMEOUT) : 0;
		timeoutPacket = timeoutEnabled ? section.getValue(SO_TIMEOUT, DEFAULT_TIMEOUT) : 0;
		// When reuse is enabled, the strategy set earlier is kept, which is the default strategy
		// or whatever setConnStrategy installed.
		bReUseConnection = section.getValue(REUSE_CONNECTION, false);
		if (!bReUseConnection){
			this.setConnStrategy(new NoConnectionReuseStrategy());
		}
		// These are static defaults on HTTPResponse and HTTPRequest. Configuring any session
		// changes them for every object created afterwards in the JVM, but objects already built
		// keep their version.
		this.serverProtocolVersion = HTTPUtil.parseProtocolString(section.getValue(HTTP_PROTOCOL_SERVER, DEFAULT_HTTP_PROTOCOL));
		HTTPResponse.setDefaultProtocolVersion(this.serverProtocolVersion);
		this.clientProtocolVersion = HTTPUtil.parseProtocolString(section.getValue(HTTP_PROTOCOL_CLIENT, DEFAULT_HTTP_PROTOCOL));
		HTTPRequest.setDefaultProtocolVersion(this.clientProtocolVersion);
	}	
}

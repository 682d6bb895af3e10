/*
 * Base for sessions that exchange data units over one TCP socket. The target address comes from
 * the explicit constructor or, when none was given, from the "Session/SocketSession" config
 * section in configure. Either path gives each distinct address one physical interface ID, shared
 * across instances. connectRaw opens the socket with the stored timeouts and wraps its streams.
 * disconnectRaw tears them down. Subclasses supply transmitRaw, which reads from in and writes to
 * out while the session is connected.
 */
package com.melnerio.offcard.trex.net;

import com.melnerio.offcard.trex.core.ConfigSection;
import com.melnerio.offcard.trex.core.Configurable;
import com.melnerio.offcard.trex.core.Configuration;
import com.melnerio.offcard.trex.core.data.DataUnit;
import com.melnerio.offcard.trex.core.data.Response;
import com.melnerio.offcard.trex.core.data.Session;
import com.melnerio.offcard.trex.core.internal.ClassUtil;
import com.melnerio.offcard.trex.core.logging.LogFormat;
import com.melnerio.offcard.trex.core.logging.NotLogged;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.HashMap;

import lombok.SneakyThrows;

public abstract class SocketSession<C extends DataUnit, R extends Response<R, ?>>
		extends Session<C, R, Object>
		implements Configurable {

	protected static final String SECTION_NAME = Session.class.getSimpleName() + '/' + SocketSession.class.getSimpleName();
	protected static final String HOST = "Host";
	protected static final String PORT = "Port";
	protected static final String CONNECT_TIMEOUT = "ConnectTimeout";
	protected static final String SO_TIMEOUT = "SoTimeout";

	private static final String DEFAULT_HOST = "localhost";
	private static final int DEFAULT_PORT = 0;
	/**
	 * 10 * 60 * 1000 = 600000 ms, that is 10 minutes, used for both the connect and the read
	 * timeout.
	 */
	private static final int DEFAULT_TIMEOUT = 10 * 60 * 1000;

	/**
	 * Maps an address string to its interface ID for all SocketSession instances in the JVM.
	 * Access is guarded by synchronizing on the map itself.
	 */
	private static final HashMap<String, Integer> interfaceIDs = new HashMap<String, Integer>();

	protected InetSocketAddress hostAddress;
	protected int connectTimeout;
	protected Socket socket;
	protected BufferedInputStream in;
	protected OutputStream out;

	protected SocketSession() {
		// used for implicit configuration
	}

	/**
	 * The host name is resolved here, so an unknown name fails construction with
	 * UnknownHostException.
	 */
	protected SocketSession(@LogFormat(prefix = "host=") final String hostName, @LogFormat(prefix = "port=") final int portNo) throws UnknownHostException {
		hostAddress = new InetSocketAddress(InetAddress.getByName(hostName), portNo);
		int id;
		final String key = hostAddress.toString();
		synchronized (interfaceIDs) {
			if (interfaceIDs.containsKey(key)) {
				id = interfaceIDs.get(key);
			} else {
				id = 0;
			}
			// An ID of 0 counts as "not yet assigned", so a missing key and a stored 0 both get a
			// fresh ID.
			if (id == 0) {
				id = createUniquePhysicalInterfaceID();
				interfaceIDs.put(key, id);
			}
		}
		physicalInterfaceID = id;
	}

	@Override
	@NotLogged
	public void configure(final ConfigSection config, final Configuration configuration)
			throws UnknownHostException {
		// When the test context disables timeouts, both timeouts become 0, which makes Socket wait
		// without limit.
		final boolean timeoutEnabled = getTestContext().isTimeoutEnabled();
		final ConfigSection section = configuration.getSection(SECTION_NAME);
		// hostAddress is only null after the no-arg constructor, so an address given to the
		// constructor is never replaced by config values.
		if (hostAddress == null) {
			hostAddress = new InetSocketAddress(InetAddress.getByName(section.getValue(HOST, DEFAULT_HOST)),
					section.getValue(PORT, DEFAULT_PORT));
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
	}

	@NotLogged
	public String getHostName() {
		return hostAddress.getHostName();
	}

	@NotLogged
	public int getPort() {
		return hostAddress.getPort();
	}

	@NotLogged
	public int getConnectTimeout() {
		return connectTimeout;
	}

	public void setConnectTimeout(@LogFormat(postfix = " ms") final int connectTimeout) {
		if (connectTimeout < 0) {
			throw new IllegalArgumentException("timeout value (" + connectTimeout + ") may not be negative");
		}
		// With timeouts disabled the new value is validated but silently dropped, and the field
		// keeps 0.
		if (getTestContext().isTimeoutEnabled()) {
			this.connectTimeout = connectTimeout;
		}
	}

	@NotLogged
	public int getSoTimeout() {
		return timeoutPacket;
	}

	public void setSoTimeout(@LogFormat(postfix = " ms") final int timeout) {
		if (timeout < 0) {
			throw new IllegalArgumentException("timeout value (" + timeout + ") may not be negative");
		}
		if (getTestContext().isTimeoutEnabled()) {
			this.timeoutPacket = timeout;
		}
	}

	@Override
	@SneakyThrows
	protected Object connectRaw() {
		// Reconnecting an open session first closes the existing socket.
		if (isConnected()) {
			disconnect();
		}
		try {
			socket = new Socket();
			socket.connect(hostAddress, connectTimeout);
			socket.setSoTimeout(timeoutPacket);
			in = new BufferedInputStream(socket.getInputStream(), 32768);
			out = socket.getOutputStream();
		} catch (final IOException e) {
			// A failed connect or stream setup releases the partly opened socket before the
			// exception is rethrown.
			disconnectRaw();
			throw e;
		}
		return null;
	}

	@Override
	@SuppressFBWarnings(value = "DE_MIGHT_IGNORE", justification = "do not bother users with exceptions when cleaning up socket")
	protected void disconnectRaw() {
		// Both directions are shut down before close. Errors at each step are ignored so cleanup
		// always runs to the end.
		if (socket != null) {
			if (socket.isConnected()) {
				try {
					socket.shutdownInput();
				} catch (final IOException ignored) {
					// ignored
				}
				try {
					socket.shutdownOutput();
				} catch (final IOException ignored) {
					// ignored
				}
			}
			if (!socket.isClosed()) {
				try {
					socket.close();
				} catch (final IOException ignored) {
					// ignored
				}
			}
			// Clearing the fields is what makes isConnected false afterwards, because
			// Socket.isConnected stays true after a socket is closed.
			socket = null;
			in = null;
			out = null;
		}
	}

	@Override
	@NotLogged
	public boolean isConnected() {
		return socket != null && socket.isConnected();
	}

	@Override
	protected Object resetRaw() {
		throw new UnsupportedOperationException();
	}

	@Override
	protected abstract R transmitRaw(C command);

	@Override
	public String toString() {
		return ClassUtil.getSimpleClassName(getClass()) + '[' + hostAddress.toString() + ']';
	}
}

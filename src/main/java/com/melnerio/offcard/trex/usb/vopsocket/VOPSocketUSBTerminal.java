package com.melnerio.offcard.trex.usb.vopsocket;

import com.melnerio.offcard.trex.core.ConfigSection;
import com.melnerio.offcard.trex.core.Configurable;
import com.melnerio.offcard.trex.core.Configuration;
import com.melnerio.offcard.trex.core.TestContext;
import com.melnerio.offcard.trex.core.logging.NotLogged;
import com.melnerio.offcard.trex.usb.USBRequest;
import com.melnerio.offcard.trex.usb.USBResponse;
import com.melnerio.offcard.trex.usb.USBSession;
import com.melnerio.offcard.trex.usb.USBTerminal;
import com.melnerio.offcard.trex.usb.descriptor.DeviceDescriptor;
import com.melnerio.offcard.xtrex.util.StringUtil;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import lombok.SneakyThrows;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Arrays;

/**
 * A VOP USB over socket connection terminal implementation.
 */
@Deprecated
public class VOPSocketUSBTerminal extends USBTerminal<USBSession, USBRequest, USBResponse, DeviceDescriptor>
		implements Configurable {

	/** VOP commands. */
	private static final byte OK = (byte) 0x20;
	/**
	 * These bytes go over the socket as single-byte commands; OK is the success reply.
	 */
	private static final byte[] POWER_OFF = new byte[] { 0x41 };

	static final byte[] RESET = new byte[] { 0x42 };

	static final byte[] POWER_ON_AND_RESET = new byte[] { 0x43 };

	/**
	 * One of these is sent whenever the command target changes, before the command itself.
	 */
	private static final byte[] OP_SOCKET_PROTOCOL = new byte[] { (byte) 0xC0 };
	private static final byte[] PROPRIETARY_PROTOCOL = new byte[] { (byte) 0xC1 };

	/** VOP Socket host. */
	private String host = null;

	/** VOP Socket port. */
	private int port = 0;

	/** VOP connection socket. */
	private Socket socket = null;

	/** VOP command input stream. */
	private InputStream in = null;

	/** VOP command output stream. */
	private OutputStream out = null;

	/** current command target */
	private CommandTarget currentTarget = null;

	/** true if the card has been activted */
	private boolean isPowered = false;
	
	/**
	 * One shared receive buffer of 131072 bytes, used only inside synchronized send(). Callers get
	 * a copy, never the buffer itself.
	 */
	private byte[] buffer = new byte[131072];
	
	/**
	 * Creates a VOP USB over socket connection.
	 * 
	 * @param name
	 *            the terminal name
	 */
	public VOPSocketUSBTerminal(String name) {
		super(name);
	}

	@Override
	@NotLogged
	public void configure(ConfigSection configSection, Configuration configuration) {
		host = configSection.getValue("Host", "127.0.0.1");
		port = configSection.getValue("Port", 2000);
	}

	@Override
	@NotLogged
	public String getTerminalVersion() {
		return "VOP-Socket[" + host + ':' + port + ']';
	}

	@Override
	public USBSession createSession(TestContext context, int sendEndpoint, int receiveEndpoint) {
		return context.createSession(VOPSocketUSBSession.class, this, sendEndpoint, receiveEndpoint);
	}

	@SneakyThrows
	synchronized byte[] send(final CommandTarget target, final byte[] command) {
		if (!isConnected()) {
			throw new IOException("terminal is not connected.");
		}
		// handle protocol switching
		if (target != currentTarget) {
			// The switch byte is sent only when the target changes. currentTarget is updated only
			// after an OK reply, so a failed switch is tried again on the next send.
			byte[] protocol;
			switch (target) {
			case SMARTCARD:
				protocol = OP_SOCKET_PROTOCOL;
				break;
			case TERMINAL:
				protocol = PROPRIETARY_PROTOCOL;
				break;
			default:
				throw new IllegalStateException("unknown command target: " + target.name());
			}
			out.write(protocol);
			// At end of stream read() returns -1, which becomes (byte) 0xFF; that is not OK and is
			// reported by error().
			buffer[0] = (byte) in.read();
			if (buffer[0] == OK) {
				currentTarget = target;
			} else {
				error(buffer[0]);
			}
		}
		
		out.write(command);
		// The reply is read until no further bytes are immediately available, at most the buffer
		// size, since TCP may deliver it in several pieces. End of stream means the peer closed.
		int length = 0;
		do {
			int read = in.read(buffer, length, buffer.length - length);
			if (read < 0) {
				throw new IOException("connection closed by the VOP socket");
			}
			length += read;
		} while (in.available() > 0 && length < buffer.length);
		byte[] reply = Arrays.copyOf(buffer, length);
		// A power-on reset answered with OK leaves the card powered, so powerCardOff sends POWER_OFF.
		if (command == POWER_ON_AND_RESET && reply.length > 0 && reply[0] == OK) {
			isPowered = true;
		}
		return reply;
	}

	@SneakyThrows
	synchronized void connect() {
		// Calling connect() while already connected does nothing.
		if (!isConnected()) {
			try {
				socket = new Socket(host, port);
				in = socket.getInputStream();
				// The socket starts in smartcard mode, so the target is set to match and the first
				// smartcard command sends no switch byte.
				out = socket.getOutputStream();
				// VOP Sockets start in Op Socket Mode
				currentTarget = CommandTarget.SMARTCARD;
				isPowered = false;
			} catch (IOException e) {
				// Whatever was opened before the failure is closed and nulled, then the original
				// exception is rethrown.
				if (out != null) {
					try {
						out.close();
					} catch (IOException ignored) {
						// do not bother user with exceptions during cleanup
					}
					out = null;
				}
				if (in != null) {
					try {
						in.close();
					} catch (IOException ignored) {
						// do not bother user with exceptions during cleanup
					}
					in = null;
				}
				if (socket != null) {
					try {
						socket.close();
					} catch (IOException ignored) {
						// do not bother user with exceptions during cleanup
					}
					socket = null;
				}
				throw e;
			}
		}
	}

	synchronized boolean isConnected() {
		// Socket.isConnected() stays true after the peer closes; it only tells that a connect
		// succeeded.
		return socket != null && socket.isConnected();
	}

	@SuppressFBWarnings(value = "DE_MIGHT_IGNORE", justification = "do not bother users with exceptions when cleaning up socket")
	synchronized void disconnect() {
		if (isConnected()) {
			// Must run before the streams close, because powering off sends a command over the
			// socket.
			try {
				powerCardOff();
			} finally {
			try {
				out.close();
			} catch (IOException ignored) {
				// do not bother user with exceptions during cleanup
			}
			try {
				in.close();
			} catch (IOException ignored) {
				// do not bother user with exceptions during cleanup
			}
			try {
				socket.close();
			} catch (IOException ignored) {
				// do not bother user with exceptions during cleanup
			}
			in = null;
			// Nulling the socket makes isConnected() false, so connect() can open a new one.
			out = null;
			socket = null;
			}
		}
	}

	synchronized void powerCardOff() {
		// POWER_OFF is sent only while isPowered is true, and its reply must start with OK.
		if (isPowered) {
			byte[] response = send(CommandTarget.SMARTCARD, POWER_OFF);
			if (response[0] != OK) {
				error(response[0]);
			}
			isPowered = false;
		}
	}

	synchronized boolean isCardPowered() {
		return isPowered;
	}
	
	/**
	 * Always throws an IOException whose message starts with the two-digit hex code of the error
	 * byte.
	 */
	@SneakyThrows
	static void error(byte error) {
		StringBuilder sb = new StringBuilder(StringUtil.toHexString(error, 2)).append(" - ");
		switch (error) {
		case (byte) 0x21:
			sb.append("card present");
			break;
		case (byte) 0xE5:
			sb.append("parity error");
			break;
		case (byte) 0xE4:
			sb.append("protocol error");
			break;
		case (byte) 0xE3:
			sb.append("card has been removed");
			break;
		case (byte) 0xE2:
			sb.append("card is absent");
			break;
		case (byte) 0xE1:
			sb.append("card is not responding");
			break;
		case (byte) 0xE0:
			sb.append("unable to perform management function");
			break;
		default:
			sb.append("unknown error");
		}
		throw new IOException(sb.toString());
	}

	/**
	 * The target of a command bytestream
	 */
	enum CommandTarget {
		/** commands targeted at smartcard */
		SMARTCARD,
		/** commands targeted at smartcard terminal */
		TERMINAL;
	}
}

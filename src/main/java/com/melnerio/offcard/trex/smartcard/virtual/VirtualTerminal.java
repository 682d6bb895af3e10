/*
 * Emulates a terminal by loading the VirtualSession class named in configuration and forwarding
 * every byte exchange to it. configure must run first to set the section and class name. connect
 * then creates the session, lets it connect and performs a reset that turns the reply into an ATR.
 * The ATR's protocol is kept in currentProtocol until a PPS exchange or disconnect changes it.
 * send2Card and send2Terminal both go through the session's transmitRaw, so the session tells card
 * and terminal commands apart by their bytes, and the static active field exposes the terminal
 * being connected to the session it loads.
 */
package com.melnerio.offcard.trex.smartcard.virtual;

import com.melnerio.offcard.trex.core.ConfigSection;
import com.melnerio.offcard.trex.core.Configurable;
import com.melnerio.offcard.trex.core.Configuration;
import com.melnerio.offcard.trex.core.Reusable;
import com.melnerio.offcard.trex.core.TestContext;
import com.melnerio.offcard.trex.core.data.ByteCommand;
import com.melnerio.offcard.trex.core.data.ByteResponse;
import com.melnerio.offcard.trex.core.data.Session;
import com.melnerio.offcard.trex.core.data.VirtualSession;
import com.melnerio.offcard.trex.core.logging.LogUtil;
import com.melnerio.offcard.trex.smartcard.iso7816.APDUSession;
import com.melnerio.offcard.trex.smartcard.iso7816.APDUTerminal;
import com.melnerio.offcard.trex.smartcard.iso7816.ATR;
import com.melnerio.offcard.trex.smartcard.iso7816.ATRTiming;
import com.melnerio.offcard.trex.smartcard.iso7816.CardMuteException;
import com.melnerio.offcard.trex.smartcard.iso7816.ISO7816Protocol;
import com.melnerio.offcard.trex.smartcard.iso7816.PPS;
import com.melnerio.offcard.xtrex.util.StringUtil;

import java.io.IOException;
import java.util.Arrays;

/**
 * A terminal <-> card emulator.
 *
 */
@Reusable
public class VirtualTerminal extends APDUTerminal<VirtualTerminalSession, ByteCommand, ByteResponse, ByteResponse> implements Configurable, VirtualTerminalIf {
	/**
	 * Fully qualified class name of the session implementation, read from the VirtualSession
	 * setting.
	 */
	protected String virtualSession;
	/**
	 * Non-null while connected: set by connect and cleared by disconnect.
	 */
	protected VirtualSession externalInterfaceSession;
	
	protected ConfigSection configSection;

    /**
     * Protocol announced by the last ATR or negotiated by the last PPS; null after configure or
     * disconnect.
     */
    protected volatile ISO7816Protocol currentProtocol;
	protected volatile int interfaceID;
	
	/**
	 * Assigned on the first terminal session and shared by all later ones.
	 */
	protected volatile int terminalInterfaceID = 0;
	/**
	 * Set by createSession from the session's reset type; when true, connect uses a warm reset
	 * even for a fresh connection.
	 */
	protected boolean warmResetOnly;

	protected VirtualTerminal(String terminalVersion) {
		super(terminalVersion);
	}

	/**
	 * Returns the configuration section belonging to this terminal.
	 * @return the configuration section
	 */
	public ConfigSection getConfigSection() {
		return configSection;
	}

	/**
	 * Get the instance of this terminal that is currently in use.
     * @return the VirtualTerminal instance
	 */
	public static VirtualTerminal getActiveInstance() {
		return active;
	}
	
	/**
	 * Holds the last terminal that began connecting, so a loaded session can reach its
	 * configuration during connectRaw.
	 */
	protected static VirtualTerminal active = null;
	
	protected VirtualSession initExternalInterfaceSession() {
		try {
			String error = null;
			// Set before instantiation so the new session, and the connectRaw called on it next,
			// see this terminal.
			active = this;
			try {
				// Loaded through the configuration's class loader; any reflection failure is kept
				// as the message of the CardMuteException below.
				externalInterfaceSession = Class.forName(virtualSession, true, configSection.getClassLoader()).asSubclass(VirtualSession.class).getConstructor().newInstance();
			} catch (Exception e) {
				error = e.toString();
			}
			if (externalInterfaceSession == null)
				throw new CardMuteException(error);
			
			return externalInterfaceSession;
		}
		catch (Throwable throwable) {
			throw sneakyThrow(throwable);
		}
	}

	// interface Configurable
	@Override
	public void configure(ConfigSection configSection, Configuration configuration) {
		// With a subtype, settings come from the section named '<name>/<subtype>'; for example
		// 'Terminal/Virtual' with subtype 'X' reads 'Terminal/Virtual/X'.
		if (getSubType() != null)
			configSection = configuration.getSection(configSection.getName() + '/' + getSubType());

		this.configSection = configSection;

		virtualSession = configSection.getValue("VirtualSession", (String)null);
		assert virtualSession != null : "Configure the VirtualSession property under the [Terminal/Virtual] section of the configuration file"; 
		
		// Cleared so no protocol is reported until the next reset.
		currentProtocol = null;
	}

	@Override
	public String getTerminalVersion() {
		return virtualSession;
	}
	// Interface VirtualTerminalIf
	@Override
	public ISO7816Protocol getProtocol() {
		return currentProtocol;
	}

	@Override
	public APDUSession createSession(TestContext testContext, int physicalInterfaceID) {
		// Created lazily, once per terminal.
		if (interfaceID == 0)
			interfaceID = Session.createUniquePhysicalInterfaceID();

		APDUSession smartcardSession = testContext.createSession(VirtualApduSession.class, this, physicalInterfaceID);
		warmResetOnly = smartcardSession.getResetType() == APDUSession.ResetType.WARM_RESET;
		return smartcardSession;
	}

	@Override
	public synchronized VirtualTerminalSession createTerminalSession(TestContext testContext) {
		VirtualTerminalSession session = testContext.createSession(VirtualTerminalSession.class, this);
		if (terminalInterfaceID == 0)
			terminalInterfaceID = Session.createUniquePhysicalInterfaceID();
		session.setPhysicalInterfaceID(terminalInterfaceID);
		return session;
	}

	// Interface VirtualTerminalIf
	@Override
	public boolean isConnected() {
		return externalInterfaceSession != null;
	}

	// Interface VirtualTerminalIf
	@Override
	public synchronized ATR connect() {
		// Decided before connecting: a terminal already connected, or one whose session asked for
		// warm resets, gets a warm reset; otherwise a fresh connection gets a cold one.
		APDUSession.ResetType resetType = isConnected() || warmResetOnly ? APDUSession.ResetType.WARM_RESET : APDUSession.ResetType.COLD_RESET;
		if (!isConnected()) {
			externalInterfaceSession = initExternalInterfaceSession();
			// The session prepares itself here (VirtualRun parses its recorded log) before the
			// reset below.
			externalInterfaceSession.connectRaw();
		}
		return reset(resetType == APDUSession.ResetType.COLD_RESET);
	}

	// Interface VirtualTerminalIf
	@Override
	public synchronized ATR reset(boolean isColdReset) {
		if (isColdReset)
			send2Terminal(VOP_POWER_OFF);
		// Called for its effect on the session; the ATR comes from the reply to the reset command
		// below, not from this return value.
		externalInterfaceSession.resetRaw();
		ByteResponse response = send2Terminal(isColdReset ? VOP_POWER_ON_AND_RESET : VOP_RESET);
		// error always throws, so the code below only runs with a reply.
		if (response == null)
			error(VOP_NOT_SUPPORTED);
		byte[] responseData = response.toByteArray();
		
		ATRTiming atrTiming = new ATRTiming(response.getTiming().getTotalTime(), response.getTiming().getTimeUnit(), response.getTiming().isPrecise(), isColdReset ? APDUSession.ResetType.COLD_RESET : APDUSession.ResetType.WARM_RESET);
		// strip the leading status byte
		byte[] atrData = Arrays.copyOfRange(responseData, 1, responseData.length);
		ATR atr = new ATR(atrTiming, atrData);
		
		// The protocol the ATR announces applies until a PPS exchange changes it.
		currentProtocol = atr.getProtocolAfterATR();
		return atr;
	}

	// Interface VirtualTerminalIf
	@Override
	public synchronized PPS handlePps(PPS proposedPPS) {
		PPS pps = null;
		// The PPS request goes out as card data, not as a terminal command.
		ByteResponse responseData = send2Card(proposedPPS.toByteArray());
		byte[] data = responseData.toByteArray();
		// A reply shorter than two bytes is taken as a status byte and raised through error, which
		// always throws.
		if (data.length < 2) {
			error(data[0]);
		}
		pps = new PPS(responseData.getTiming(), data);
		
		currentProtocol = pps.getProtocol();
		return pps;
	}

	// Interface VirtualTerminalIf
	@Override
	public synchronized void disconnect() {
		// Calling this while not connected does nothing.
		if (!isConnected())
			return;

		externalInterfaceSession.disconnectRaw();
		externalInterfaceSession = null;
		currentProtocol = null;
	}

	// Interface VirtualTerminalIf
	@Override
	public void setPacketTimeout(int singlePacketTimeout) {
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void close() {
		// A terminal that is already closed returns at once, so close can be called twice.
		if (isClosed())
			return;

		// The finally block makes the base class close even if disconnect throws.
		try {
			disconnect();
		} finally {
			super.close();
		}
	}

	/**
	 * Send a command to the card.
	 * @param commandData the datastream to the card.
	 * @return response datastream from the card
	 */
	@Override
	public synchronized ByteResponse send2Card(byte[] commandData) {
		try {
			// Both send methods throw IOException through sneakyThrow when no session exists,
			// although neither declares it.
			if (!isConnected())
				throw new IOException("terminal is not connected.");
			// Fewer than four bytes cannot hold an ISO 7816 command header (CLA, INS, P1, P2); the
			// data is still sent.
			if (commandData.length < 4)
				LogUtil.logWarning("Trying to send data to card with data length < 4.");

			ByteCommand byteCommand = new ByteCommand(commandData);
			ByteResponse response = externalInterfaceSession.transmitRaw(byteCommand);
			return response;
		}
		catch (Throwable throwable) {
			throw sneakyThrow(throwable);
		}
	}

	/**
	 * Send a command to the terminal.
	 * @param commandData the datastream to the terminal.
	 * @return response datastream from the terminal
	 */
	@Override
	public synchronized ByteResponse send2Terminal(byte[] commandData) {
		try {
			if (!isConnected())
				throw new IOException("terminal is not connected.");
			// Terminal commands in VirtualTerminalIf are single bytes, so longer data is logged as
			// proprietary but still sent.
			if (commandData.length > 1)
				LogUtil.logInfo("Trying to send proprietary command/ data to terminal.");

			ByteCommand byteCommand = new ByteCommand(commandData);
			ByteResponse response = externalInterfaceSession.transmitRaw(byteCommand);
			return response;
		}
		catch (Throwable throwable) {
			throw sneakyThrow(throwable);
		}
	}

	/**
	 * Throw an exception with readable error message.
	 * @param vopStatus Operational status code from a VOP (status byte in virtualApduSession).
     * @throws CardMuteException with a terminal errorcode that relates to a number of possible reactions
	 */
	public static void error(byte vopStatus) {
		try {
			// The message reads as the status in hex, ' - ', then the text; codes not listed
			// below, including VOP_OK, get 'unknown error'.
			StringBuilder errorMessage = new StringBuilder(StringUtil.toHexString(vopStatus, 2)).append(" - ");
			switch (vopStatus) {
			case VOP_NOT_SUPPORTED:
				errorMessage.append("unable to perform management function");
				break;
			case VOP_CARD_PRESENT:
				errorMessage.append("card present");
				break;
			case VOP_POWER:
				errorMessage.append("card is not responding");
				break;
			case VOP_CARD_ABSENT:
				errorMessage.append("card is absent");
				break;
			case VOP_CARD_REMOVED:
				errorMessage.append("card has been removed");
				break;
			case VOP_PROTOCOL_ERROR:
				errorMessage.append("protocol error");
				break;
			case VOP_PARITY_ERROR:
				errorMessage.append("parity error");
				break;
			default:
				errorMessage.append("unknown error");
			}
			// Thrown for every status, so callers use this only on failure.
			throw new CardMuteException(errorMessage.toString());
		}
		catch (Throwable throwable) {
			throw sneakyThrow(throwable);
		}
	}

	// rethrows checked exceptions without declaring them
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}

/*
 * Connects one HCI gate to a simulated terminal's HCI session. Outgoing commands, events and
 * proprietary messages go through the session's gate receiver for this gate, and incoming ones go
 * to a registered listener. The constructor checks the pipe handling mode and the terminal
 * protocol. Of the protocols checked, only 33 is served: 30–32 are rejected as unsupported and any
 * other value as unknown. Setting a listener starts three daemon threads, one per message kind.
 * Each thread blocks on the gate receiver and hands what arrives to the listener while holding
 * listenerLock; a command also gets the listener's response sent back. Whenever the protocol is
 * read, the session object is used as the lock.
 */
package com.melnerio.offcard.trex.smartcard.ifdsim;

import com.melnerio.offcard.trex.core.logging.LogFormat;
import com.melnerio.offcard.trex.core.logging.LogUtil;
import com.melnerio.offcard.trex.core.logging.NotLogged;
import com.melnerio.offcard.trex.smartcard.etsi.HCICommand;
import com.melnerio.offcard.trex.smartcard.etsi.HCIEvent;
import com.melnerio.offcard.trex.smartcard.etsi.HCIGateSession;
import com.melnerio.offcard.trex.smartcard.etsi.HCIListener;
import com.melnerio.offcard.trex.smartcard.etsi.HCIProprietary;
import com.melnerio.offcard.trex.smartcard.etsi.HCIResponse;
import com.melnerio.offcard.trex.smartcard.etsi.HCISession;

import java.io.IOException;

public class IFDSIMHCIGateSession extends HCIGateSession<IFDSIMHCISession> {
	
	// ----- internal state -----
	
	final IFDSIMHCISession hciSession;
	final int gate;
	final String name;
	/**
	 * Volatile because the listener threads read it without holding this object's monitor;
	 * setListener writes it under that monitor.
	 */
	volatile HCIListener listener;
	/**
	 * Held by each listener thread while it checks the listener and delivers or parks a message,
	 * so a delivery and the parking decision happen as one step.
	 */
	final Object listenerLock = new Object();
	private CommandListener commandListener;
	private EventListener eventListener;
	private ProprietaryListener proprietaryListener;
	
	/**
	 * A message that arrived while no listener was set is parked here. The next thread of the same
	 * kind delivers it before it reads anything new.
	 */
	HCICommand pendingCommand;
	HCIEvent pendingEvent;
	HCIProprietary pendingProprietary;
	
	// ----- constructor -----
	
	public IFDSIMHCIGateSession(IFDSIMHCISession hciSession, int gate, String purpose, @LogFormat(prefix="create/open_pipes=") HCISession.PipeHandling createAndOpenPipes) {
		this.hciSession = hciSession;
		this.gate = gate;
		this.name = purpose;
		
		// check that protocol supports gates/pipes
		this.physicalInterfaceID = hciSession.getPhysicalInterfaceID();
		// Holding the session lock means both checks below see the same protocol value.
		synchronized (hciSession) {
			// The close and delete modes are always rejected. NONE, CREATE_PIPE and OPEN_PIPE are
			// rejected only under protocol 33. CREATE_AND_OPEN_PIPE matches no case and always
			// passes.
			switch (createAndOpenPipes) {
			case NONE:
			case CREATE_PIPE:
			case OPEN_PIPE:
				if (this.hciSession.terminal.getProtocol() == 33) {
					throw new IllegalArgumentException("invalid pipe handling parameter: "+createAndOpenPipes+" (must be "+HCISession.PipeHandling.CREATE_AND_OPEN_PIPE+" when \"Protocol=CEM\")");
				}
				break;
			case CLOSE_PIPE:
			case DELETE_PIPE:
			case CLOSE_AND_DELETE_PIPE:
				throw new IllegalArgumentException("invalid pipe handling parameter: "+createAndOpenPipes);
			}
			// This check is separate from the pipe check. Protocols 30–32 give
			// UnsupportedOperationException; any value other than 30–33 gives
			// IllegalStateException, with the protocol name appended when one is known.
			switch (this.hciSession.terminal.getProtocol()) {
			case 30:
			case 31:
			case 32:
				throw new UnsupportedOperationException("protocol not (yet) supported: "+IFDSIMMultiInterfaceTerminal.getIFDSIMProtocolName(this.hciSession.terminal.getProtocol()));			
			case 33: {
				break;
			}
			default: {
				StringBuilder msg = new StringBuilder("unknown protocol: ").append(this.hciSession.terminal.getProtocol());
				String className = IFDSIMMultiInterfaceTerminal.getIFDSIMProtocolName(this.hciSession.terminal.getProtocol());
				if (className != null) {
					msg.append(" (").append(className).append(')');
				}
				throw new IllegalStateException(msg.toString());
			}
			}
		}
	}
	
	// ----- operations -----
	
	@Override
	public int getGate() {
		return gate;
	}
	
	@Override
	public synchronized void setListener(HCIListener listener) {
		// The outgoing listener's physical interface ID is reset to 0 before it is replaced. This
		// happens even when the same listener is set again.
		if (this.listener != null) {
			this.listener.setPhysicalInterfaceID(0);
		}
		// A null listener stops all three threads and drops them. A later non-null listener then
		// creates new threads.
		if (listener == null) {
			if (commandListener != null) {
				commandListener.terminate();
				commandListener = null;
			}
			if (eventListener != null) {
				eventListener.terminate();
				eventListener = null;
			}
			if (proprietaryListener != null) {
				proprietaryListener.terminate();
				proprietaryListener = null;
			}
		}
		this.listener = listener;
		// Threads are only created when missing. Replacing one non-null listener with another
		// keeps the running threads, and they pick up the new listener on their next read.
		if (listener != null) {
			listener.setPhysicalInterfaceID(physicalInterfaceID);
			if (commandListener == null) {
				commandListener = new CommandListener();
			}
			if (eventListener == null) {
				eventListener = new EventListener();
			}
			if (proprietaryListener == null) {
				proprietaryListener = new ProprietaryListener();
			}
		}
	}
	
	@Override
	protected Object connectRaw() {
		// Connects only when not yet connected, so repeated calls do nothing. The check and the
		// connect are done under the session lock so they cannot interleave with another caller.
		synchronized (hciSession) {
			if (!hciSession.isConnected()) {
				hciSession.connect();
			}
		}
		return null;
	}
	
	@Override
	protected void disconnectRaw() {
		hciSession.disconnect();
	}
	
	@Override
	public @NotLogged boolean isConnected() {
		return hciSession.isConnected();
	}
	
	@Override
	protected Object resetRaw() {
		synchronized (hciSession) {
			// A terminal with no virtual card counts as not connected, and the reset is refused.
			if (hciSession.terminal.getVirtualCard(false) == null) {
				throw new IllegalStateException("terminal is not connected");
			}
			hciSession.reset();
		}
		return null;
	}
	
	@Override
	protected HCIResponse transmitRaw(HCICommand command) {
		try {
			int protocol;
			// Only the protocol read is done under the session lock; the send below runs without
			// it.
			synchronized (hciSession) {
				protocol = hciSession.terminal.getProtocol();
			}
			switch (protocol) {
			case 33:
				// An IOException passes through unchanged. Any other failure is wrapped in an
				// IOException that names the command.
				try {
					return hciSession.getGateReceiver(gate).send(command);
				}
				catch (IOException ioe) {
					throw ioe;
				}
				catch (Exception e) {
					throw new IOException("failed to send APDU "+command, e);
				}
			case 30:
			case 31:
			case 32:
				throw new UnsupportedOperationException("protocol not (yet) supported: "+IFDSIMMultiInterfaceTerminal.getIFDSIMProtocolName(protocol));
			default: {
				StringBuilder msg = new StringBuilder("unknown protocol: ").append(protocol);
				String className = IFDSIMMultiInterfaceTerminal.getIFDSIMProtocolName(protocol);
				if (className != null) {
					msg.append(" (").append(className).append(')');
				}
				throw new IllegalStateException(msg.toString());
			}
			}
		}
		catch (Throwable t) {
			// Catches every throwable, including the IOException above, and rethrows it unchecked,
			// because this method declares no checked exceptions.
			throw sneakyThrow(t);
		}
	}
	
	/**
	 * Same flow as the command variant, except no response is expected. The method returns after a
	 * protocol-33 send.
	 */
	@Override
	protected void transmitRaw(HCIEvent event) {
		try {
			int protocol;
			synchronized (hciSession) {
				protocol = hciSession.terminal.getProtocol();
			}
			switch (protocol) {
			case 33:
				try {
					hciSession.getGateReceiver(gate).send(event);
				}
				catch (IOException ioe) {
					throw ioe;
				}
				catch (Exception e) {
					throw new IOException("failed to send HCI event "+event, e);
				}
				return;
			case 30:
			case 31:
			case 32:
				throw new UnsupportedOperationException("protocol not (yet) supported: "+IFDSIMMultiInterfaceTerminal.getIFDSIMProtocolName(protocol));
			default: {
				StringBuilder msg = new StringBuilder("unknown protocol: ").append(protocol);
				String className = IFDSIMMultiInterfaceTerminal.getIFDSIMProtocolName(protocol);
				if (className != null) {
					msg.append(" (").append(className).append(')');
				}
				throw new IllegalStateException(msg.toString());
			}
			}
		}
		catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}
	
	/**
	 * Same flow as the event variant, applied to proprietary messages.
	 */
	@Override
	protected void transmitRaw(HCIProprietary message) {
		try {
			int protocol;
			synchronized (hciSession) {
				protocol = hciSession.terminal.getProtocol();
			}
			switch (protocol) {
			case 33:
				try {
					hciSession.getGateReceiver(gate).send(message);
				}
				catch (IOException ioe) {
					throw ioe;
				}
				catch (Exception e) {
					throw new IOException("failed to send HCI proprietary message "+message, e);
				}
				return;
			case 30:
			case 31:
			case 32:
				throw new UnsupportedOperationException("protocol not (yet) supported: "+IFDSIMMultiInterfaceTerminal.getIFDSIMProtocolName(protocol));
			default: {
				StringBuilder msg = new StringBuilder("unknown protocol: ").append(protocol);
				String className = IFDSIMMultiInterfaceTerminal.getIFDSIMProtocolName(protocol);
				if (className != null) {
					msg.append(" (").append(className).append(')');
				}
				throw new IllegalStateException(msg.toString());
			}
			}
		}
		catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}
	
	// rethrows checked exceptions without declaring them
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// Because of type erasure, the cast to T is not checked at run time. The original
		// throwable, checked or not, is thrown as is. The method never returns normally; the
		// RuntimeException return type only lets callers write "throw sneakyThrow(t)".
		throw (T) thrown;
	}
	
	// ----- backend implementation -----
	
	abstract class BasicListener extends Thread {
		volatile boolean goOn = true;
		BasicListener(String threadName) {
			// Daemon threads do not keep the JVM alive after the other threads end.
			setDaemon(true);
			setName(threadName);
			// The thread starts from within the constructor, so the subclass fields must be ready
			// before this super call. The inner classes declare no fields.
			start();
		}
		/**
		 * Clearing goOn ends the loop at its next check. The interrupt is meant to wake a thread
		 * blocked in a receive call.
		 */
		void terminate() {
			goOn = false;
			interrupt();
			Thread.yield();
		}
	}
	
	class CommandListener extends BasicListener {
		CommandListener() {
			
			super("IFDSIM "+IFDSIMHCIGateSession.this.name+" Command Listener");
		}
		@Override
		public void run() {
			while (goOn) {
				int protocol;
				synchronized (hciSession) {
					protocol = hciSession.terminal.getProtocol();
				}
				// For protocols 30–32 or an unknown value, the thread logs the error and starts
				// the loop again at once, without waiting.
				switch (protocol) {
				case 30:
				case 31:
				case 32:
					LogUtil.logError(
						"error in HCI listener: protocol not (yet) supported: "+IFDSIMMultiInterfaceTerminal.getIFDSIMProtocolName(protocol),
						new UnsupportedOperationException("protocol not (yet) supported: "+IFDSIMMultiInterfaceTerminal.getIFDSIMProtocolName(protocol)));
					continue;
				case 33:
					break;
				default: {
					StringBuilder msg = new StringBuilder("unknown protocol: ").append(protocol);
					String className = IFDSIMMultiInterfaceTerminal.getIFDSIMProtocolName(protocol);
					if (className != null) {
						msg.append(" (").append(className).append(')');
					}
					LogUtil.logError("error in HCI listener", new IllegalStateException(msg.toString()));
					continue;
				}
				}
				try {
					// recycle pending command
					HCICommand command = pendingCommand;
					
					// wait for command
					if (command == null) {
						command = hciSession.getGateReceiver(gate).receiveCommand(0);
					}
					// A null result receives nothing for this round and goes back to the goOn
					// check.
					if (command == null) {
						continue;
					}
					
					synchronized (listenerLock) {
						// distribute command
						HCIListener listener = IFDSIMHCIGateSession.this.listener;
						if (listener != null) {
							pendingCommand = null;
							// The listener's response goes back through the same gate receiver.
							HCIResponse response = listener.receiveRaw(command);
							hciSession.getGateReceiver(gate).send(response);
						}
						else {
							// With no listener set, the command is kept for later, and this thread
							// ends after the current iteration.
							pendingCommand = command;
							// terminate, will start again upon next listener assignment
							goOn = false;
						}
					}
				}
				catch (Throwable t) {
					String details = t.getMessage();
					try {
						LogUtil.logError("error in HCI listener"+(details == null ? "" : (": "+details)), t);
					}
					catch (Throwable t2) {
						// ignore
					}
				}
			}
		}
	}
	
	class EventListener extends BasicListener {
		EventListener() {
			super("IFDSIM "+IFDSIMHCIGateSession.this.name+" Event Listener");
		}
		@Override
		public void run() {
			while (goOn) {
				int protocol;
				synchronized (hciSession) {
					protocol = hciSession.terminal.getProtocol();
				}
				switch (protocol) {
				case 30:
				case 31:
				case 32:
					LogUtil.logError(
						"error in HCI listener: protocol not (yet) supported: "+IFDSIMMultiInterfaceTerminal.getIFDSIMProtocolName(protocol),
						new UnsupportedOperationException("protocol not (yet) supported: "+IFDSIMMultiInterfaceTerminal.getIFDSIMProtocolName(protocol)));
					continue;
				case 33:
					break;
				default: {
					StringBuilder msg = new StringBuilder("unknown protocol: ").append(protocol);
					String className = IFDSIMMultiInterfaceTerminal.getIFDSIMProtocolName(protocol);
					if (className != null) {
						msg.append(" (").append(className).append(')');
					}
					LogUtil.logError("error in HCI listener", new IllegalStateException(msg.toString()));
					continue;
				}
				}
				
				try {
					// recycle pending event
					HCIEvent event = pendingEvent;
					
					// wait for event
					if (event == null) {
						event = hciSession.getGateReceiver(gate).receiveEvent(0);
					}
					if (event == null) {
						continue;
					}
					
					synchronized (listenerLock) {
						// distribute event
						HCIListener listener = IFDSIMHCIGateSession.this.listener;
						if (listener != null) {
							pendingEvent = null;
							// An exception from the listener falls through to the catch below,
							// which logs it. The event is not parked again.
							listener.receiveRaw(event);
						}
						else {
							pendingEvent = event;
							// terminate, will start again upon next listener assignment
							goOn = false;
						}
					}
				}
				catch (Throwable t) {
					String details = t.getMessage();
					try {
						LogUtil.logError("error in HCI listener"+(details == null ? "" : (": "+details)), t);
					}
					catch (Throwable t2) {
						// ignore
					}
				}
			}
		}
	}
	
	class ProprietaryListener extends BasicListener {
		ProprietaryListener() {
			super("IFDSIM "+IFDSIMHCIGateSession.this.name+" Proprietary Message Listener");
		}
		@Override
		public void run() {
			while (goOn) {
				int protocol;
				synchronized (hciSession) {
					protocol = hciSession.terminal.getProtocol();
				}
				switch (protocol) {
				case 30:
				case 31:
				case 32:
					LogUtil.logError(
						"error in HCI listener: protocol not (yet) supported: "+IFDSIMMultiInterfaceTerminal.getIFDSIMProtocolName(protocol),
						new UnsupportedOperationException("protocol not (yet) supported: "+IFDSIMMultiInterfaceTerminal.getIFDSIMProtocolName(protocol)));
					continue;
				case 33:
					break;
				default: {
					StringBuilder msg = new StringBuilder("unknown protocol: ").append(protocol);
					String className = IFDSIMMultiInterfaceTerminal.getIFDSIMProtocolName(protocol);
					if (className != null) {
						msg.append(" (").append(className).append(')');
					}
					LogUtil.logError("error in HCI listener", new IllegalStateException(msg.toString()));
					continue;
				}
				}
				
				try {
					// recycle pending message
					HCIProprietary message = pendingProprietary;
					
					// wait for message
					if (message == null) {
						message = hciSession.getGateReceiver(gate).receiveProprietary(0);
					}
					if (message == null) {
						continue;
					}
					
					synchronized (listenerLock) {
						// distribute message
						HCIListener listener = IFDSIMHCIGateSession.this.listener;
						if (listener != null) {
							pendingProprietary = null;
							listener.receiveRaw(message);
						}
						else {
							// With no listener set, the message is parked and this thread ends
							// after the current iteration.
							pendingProprietary = message;
							// terminate, will start again upon next listener assignment
							goOn = false;
						}
					}
				}
				catch (Throwable t) {
					String details = t.getMessage();
					try {
						LogUtil.logError("error in HCI listener"+(details == null ? "" : (": "+details)), t);
					}
					catch (Throwable t2) {
						// ignore
					}
				}
			}
		}
	}

	// ----- finalization -----
	
	@Override
	@NotLogged
	public synchronized IFDSIMHCIGateSession clone() throws CloneNotSupportedException {
	    // Always throws: instances are not clonable.
	    throw new CloneNotSupportedException(IFDSIMHCIGateSession.class.getSimpleName());
	}
	
	@Override
	protected void finalize() throws Throwable {
		// Setting a null listener on finalization stops the three threads, if any, before the
		// superclass finalizer runs.
		setListener(null);
		super.finalize();
	}
	
}

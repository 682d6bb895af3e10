/*
 * Wraps an APDU session in a secure-channel session that owns a private clone of it. This
 * wrapper's own transformers and handlers process the traffic, while raw connect, reset,
 * disconnect and transmit calls are forwarded by reflection to the clone. A bound
 * SecureChannelContext supplies the security level, session information and sensitive-data
 * encryption. Reset, clock, voltage, protocol and divider settings are kept on the inner session
 * once it exists. Cloning a wrapper also clones its inner session and context, and rebinds the new
 * context to the copy.
 */
package com.melnerio.offcard.trex.smartcard.globalplatform;

import com.melnerio.offcard.trex.core.data.AutoResponseHandler;
import com.melnerio.offcard.trex.core.data.ByteSequence;
import com.melnerio.offcard.trex.core.data.Transformer;
import com.melnerio.offcard.trex.core.internal.Reflector;
import com.melnerio.offcard.trex.core.logging.LogFormat;
import com.melnerio.offcard.trex.core.logging.NotLogged;
import com.melnerio.offcard.trex.smartcard.iso7816.APDUCommand;
import com.melnerio.offcard.trex.smartcard.iso7816.APDUResponse;
import com.melnerio.offcard.trex.smartcard.iso7816.APDUSession;
import com.melnerio.offcard.trex.smartcard.iso7816.ATR;
import com.melnerio.offcard.trex.smartcard.iso7816.AutoPPSHandler;
import com.melnerio.offcard.trex.smartcard.iso7816.ISO7816Protocol;
import com.melnerio.offcard.trex.smartcard.iso7816.LogicalChannelTransformer;
import com.melnerio.offcard.trex.smartcard.iso7816.PPS;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Iterator;

public class SecureChannelAPDUSession extends APDUSession {
	/**
	 * Receives the raw operations and the reset settings. It stays null until the constructor
	 * assigns it, which is why the settings methods check it.
	 */
	private APDUSession session;
	private SecureChannelContext context;

	public SecureChannelAPDUSession(APDUSession session, SecureChannelContext context) {
		// The logical channel number comes from the wrapped session's LogicalChannelTransformer,
		// or is 0 when it has none.
		super(
				session.getCommandTransformer(LogicalChannelTransformer.class) != null ? ((LogicalChannelTransformer) session
						.getCommandTransformer(LogicalChannelTransformer.class)).getChannelNumber()
						: 0);

		try {
			// When the argument is itself a secure-channel session, its inner session is cloned
			// instead, so raw calls never pass through a second wrapper.
			this.session = session instanceof SecureChannelAPDUSession ? ((SecureChannelAPDUSession) session).session.clone()
					: session.clone();
		} catch (CloneNotSupportedException e) {
			throw new UnsupportedOperationException("failed to clone " + session.toString(), e);
		}
		this.transmitPPSRaw = null;
		this.transmitAPDURaw = null;
		this.resetRaw = null;
		this.disconnectRaw = null;
		this.connectRaw = null;
		this.context = context;
		// Binds the context to this wrapper; clone repeats the binding for each copy.
		this.context.setSession(this);
		this.physicalInterfaceID = this.session.getPhysicalInterfaceID();
		// The inner clone and this wrapper both get each remove call with null before the copying
		// below. The copies are taken from the session argument, not from the clone.
		this.session.removeCommandTransformers(null);
		this.session.removeResponseTransformers(null);
		this.session.removeAutoResponseHandlers(null);
		this.session.removePPSTransformers(null);
		this.session.removeAutoPPSHandlers(null);
		this.removeCommandTransformers(null);
		this.removeResponseTransformers(null);
		this.removeAutoResponseHandlers(null);
		this.removePPSTransformers(null);
		this.removeAutoPPSHandlers(null);
		for (Iterator commandTransformers = session.commandTransformers(); commandTransformers.hasNext();) {
			this.addCommandTransformer(((Transformer) commandTransformers.next()).clone());
		}
		// MACTransformer and EncryptTransformer copies are dropped by class after copying, and the
		// matching response transformers are dropped the same way below.
		this.removeCommandTransformers(MACTransformer.class);
		this.removeCommandTransformers(EncryptTransformer.class);

		for (Iterator responseTransformers = session.responseTransformers(); responseTransformers.hasNext();) {
			this.addResponseTransformer(((Transformer) responseTransformers.next()).clone());
		}
		this.removeResponseTransformers(MACResponseTransformer.class);
		this.removeResponseTransformers(EncryptResponseTransformer.class);

		for (Iterator autoResponseHandlers = session.autoResponseHandlers(); autoResponseHandlers.hasNext();) {
			this.addAutoResponseHandler(((AutoResponseHandler) autoResponseHandlers.next()).clone());
		}

		for (Iterator ppsTransformers = session.ppsTransformers(); ppsTransformers.hasNext();) {
			this.addPPSTransformer(((Transformer) ppsTransformers.next()).clone());
		}

		for (Iterator autoPPSHandlers = session.autoPPSHandlers(); autoPPSHandlers.hasNext();) {
			this.addAutoPPSHandler(((AutoPPSHandler) autoPPSHandlers.next()).clone());
		}

	}

	/**
	 * The value is set on both this wrapper and the inner session. The null check covers calls
	 * made before the constructor assigns the inner session, such as from the superclass
	 * constructor.
	 */
	public void setPacketTimeout(int packetTimeout) {
		super.setPacketTimeout(packetTimeout);
		if (this.session != null) {
			this.session.setPacketTimeout(packetTimeout);
		}

	}

	@NotLogged
	public SecureChannelContext getContext() {
		return this.context;
	}

	@NotLogged
	public SecurityLevel getSecurityLevel() {
		return this.context.getSecurityLevel();
	}

	public void setSecurityLevel(SecurityLevel level) {
		this.context.setSecurityLevel(level);
	}

	public ByteSequence getSessionInformation(SCSessionInfoType type) {
		return this.context.getSessionInformation(type);
	}

	/**
	 * Reflective handle, resolved on first use and then cached; each raw method has its own field.
	 */
	private Method connectRaw;

	@NotLogged
	protected ATR connectRaw() {
		try {
			if (this.connectRaw == null) {
				this.connectRaw = this.resolveSessionMethod("connectRaw");
			}

			// Reflector.invoke reports failures as IllegalStateException. When the cause is an
			// InvocationTargetException, the inner session's own IOException or RuntimeException
			// is rethrown as is; any other failure stays wrapped.
			try {
				return (ATR) Reflector.invoke(this.connectRaw, this.session);
			} catch (IllegalStateException e) {
				if (e.getCause() instanceof InvocationTargetException) {
					Throwable cause = e.getCause().getCause();
					if (cause instanceof IOException) {
						throw (IOException) cause;
					} else if (cause instanceof RuntimeException) {
						throw (RuntimeException) cause;
					} else {
						throw e;
					}
				} else {
					throw e;
				}
			}
		} catch (Throwable t) {
			// sneakyThrow lets an IOException escape even though connectRaw declares none.
			throw sneakyThrow(t);
		}
	}

	private Method disconnectRaw;

	@NotLogged
	protected void disconnectRaw() {
		try {
			if (this.disconnectRaw == null) {
				this.disconnectRaw = this.resolveSessionMethod("disconnectRaw");
			}

			try {
				// Failures are unwrapped the same way as in connectRaw.
				Reflector.invoke(this.disconnectRaw, this.session);
			} catch (IllegalStateException e) {
				if (e.getCause() instanceof InvocationTargetException) {
					Throwable cause = e.getCause().getCause();
					if (cause instanceof IOException) {
						throw (IOException) cause;
					} else if (cause instanceof RuntimeException) {
						throw (RuntimeException) cause;
					} else {
						throw e;
					}
				} else {
					throw e;
				}
			}
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	/**
	 * There is no null check here, unlike the settings methods; it always reads the inner session.
	 */
	@NotLogged
	public boolean isConnected() {
		return this.session.isConnected();
	}

	private Method resetRaw;

	@NotLogged
	protected ATR resetRaw() {
		try {
			if (this.resetRaw == null) {
				this.resetRaw = this.resolveSessionMethod("resetRaw");
			}

			try {
				return (ATR) Reflector.invoke(this.resetRaw, this.session);
			} catch (IllegalStateException e) {
				if (e.getCause() instanceof InvocationTargetException) {
					Throwable cause = e.getCause().getCause();
					if (cause instanceof IOException) {
						throw (IOException) cause;
					} else if (cause instanceof RuntimeException) {
						throw (RuntimeException) cause;
					} else {
						throw e;
					}
				} else {
					throw e;
				}
			}
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	/**
	 * This getter and the setters below use the inherited state while the inner session is still
	 * null, and the inner session's state afterwards.
	 */
	@NotLogged
	public synchronized ResetMode getResetMode() {
		return this.session == null ? super.getResetMode() : this.session.getResetMode();
	}

	public synchronized void setResetMode(ResetMode mode) {
		if (this.session == null) {
			super.setResetMode(mode);
		} else {
			this.session.setResetMode(mode);
		}

	}

	@NotLogged
	public synchronized ResetType getResetType() {
		return this.session == null ? super.getResetType() : this.session.getResetType();
	}

	public synchronized void setResetType(ResetType type) {
		if (this.session == null) {
			super.setResetType(type);
		} else {
			this.session.setResetType(type);
		}

	}

	@NotLogged
	public synchronized int getClock() {
		return this.session == null ? super.getClock() : this.session.getClock();
	}

	public synchronized void setClock(@LogFormat(postfix = " kHz") int clock) {
		if (this.session == null) {
			super.setClock(clock);
		} else {
			this.session.setClock(clock);
		}

	}

	@NotLogged
	public synchronized int getVoltage() {
		return this.session == null ? super.getVoltage() : this.session.getVoltage();
	}

	public synchronized void setVoltage(@LogFormat(postfix = " mV") int voltage) {
		if (this.session == null) {
			super.setVoltage(voltage);
		} else {
			this.session.setVoltage(voltage);
		}

	}

	@NotLogged
	public synchronized ISO7816Protocol getProtocol() {
		return this.session == null ? super.getProtocol() : this.session.getProtocol();
	}

	public synchronized void setProtocol(ISO7816Protocol protocol) {
		if (this.session == null) {
			super.setProtocol(protocol);
		} else {
			this.session.setProtocol(protocol);
		}

	}

	@NotLogged
	public synchronized int getDivider() {
		return this.session == null ? super.getDivider() : this.session.getDivider();
	}

	public synchronized void setDivider(int divider) {
		if (this.session == null) {
			super.setDivider(divider);
		} else {
			this.session.setDivider(divider);
		}

	}

	@NotLogged
	public synchronized UnsupportedResetBehavior getUnsupportedResetBehavior() {
		return this.session == null ? super.getUnsupportedResetBehavior() : this.session.getUnsupportedResetBehavior();
	}

	public synchronized void setUnsupportedResetBehavior(UnsupportedResetBehavior unsupportedResetBehavior) {
		if (this.session == null) {
			super.setUnsupportedResetBehavior(unsupportedResetBehavior);
		} else {
			this.session.setUnsupportedResetBehavior(unsupportedResetBehavior);
		}

	}

	/**
	 * All seven parameters go to the inner session in a single call once it exists.
	 */
	public synchronized void setResetParameters(ResetMode resetMode, ResetType resetType,
			@LogFormat(postfix = " kHz") int clock, @LogFormat(postfix = " mV") int voltage,
			ISO7816Protocol protocol, @LogFormat(prefix = "divider ") int divider,
			@LogFormat(prefix = "unsupported-reset-behavior ") UnsupportedResetBehavior unsupportedResetBehavior) {
		if (this.session == null) {
			super.setResetParameters(resetMode, resetType, clock, voltage, protocol, divider, unsupportedResetBehavior);
		} else {
			this.session.setResetParameters(resetMode, resetType, clock, voltage, protocol, divider,
					unsupportedResetBehavior);
		}

	}

	@NotLogged
	public SecureChannelAPDUSession clone() throws CloneNotSupportedException {
		// super.clone copies fields shallowly, so the inner session and the context are cloned
		// here. The context is then rebound, because otherwise the copy's context would still
		// point at this wrapper.
		SecureChannelAPDUSession clone = (SecureChannelAPDUSession) super.clone();
		clone.session = this.session.clone();
		clone.context = this.context.clone();
		clone.context.setSession(clone);
		return clone;
	}

	private Method transmitAPDURaw;

	@NotLogged
	protected APDUResponse transmitRaw(APDUCommand apduCommand) throws IOException {
		// This method declares IOException, so the unwrapped cause can be thrown without
		// sneakyThrow.
		if (this.transmitAPDURaw == null) {
			// Passing APDUCommand as the parameter type selects this overload rather than the PPS
			// one.
			this.transmitAPDURaw = this.resolveSessionMethod("transmitRaw", new Class[] { APDUCommand.class });
		}

		try {
			return (APDUResponse) Reflector.invoke(this.transmitAPDURaw, this.session, new Object[] { apduCommand });
		} catch (IllegalStateException e) {
			if (e.getCause() instanceof InvocationTargetException) {
				Throwable cause = e.getCause().getCause();
				if (cause instanceof IOException) {
					throw (IOException) cause;
				} else if (cause instanceof RuntimeException) {
					throw (RuntimeException) cause;
				} else {
					throw e;
				}
			} else {
				throw e;
			}
		}
	}

	private Method transmitPPSRaw;

	@NotLogged
	protected PPS transmitRaw(PPS pps) throws IOException {
		if (this.transmitPPSRaw == null) {
			// Passing PPS as the parameter type selects the PPS overload.
			this.transmitPPSRaw = this.resolveSessionMethod("transmitRaw", new Class[] { PPS.class });
		}

		try {
			return (PPS) Reflector.invoke(this.transmitPPSRaw, this.session, new Object[] { pps });
		} catch (IllegalStateException e) {
			if (e.getCause() instanceof InvocationTargetException) {
				Throwable cause = e.getCause().getCause();
				if (cause instanceof IOException) {
					throw (IOException) cause;
				} else if (cause instanceof RuntimeException) {
					throw (RuntimeException) cause;
				} else {
					throw e;
				}
			} else {
				throw e;
			}
		}
	}

	public byte[] encryptSensitiveData(byte[] bytes) {
		// Encrypts the whole array, from offset 0 to its length. A null array throws
		// NullPointerException when its length is read.
		return this.context.encryptSensitiveData(bytes, 0, bytes.length);
	}

	public byte[] encryptSensitiveData(byte[] bytes, int offset, int length) {
		return this.context.encryptSensitiveData(bytes, offset, length);
	}

	/**
	 * Walks from the inner session's runtime class up through its superclasses and returns the
	 * first accessible method with the given name and parameter types. An IllegalStateException
	 * from Reflector counts as not found in that class. Reflection is needed because Java lets
	 * code in another package call a protected method only through a reference of the caller's own
	 * type.
	 */
	private Method resolveSessionMethod(String methodname, Class<?>... parametertypes) {
		Class c;
		Method method;
		for (c = this.session.getClass(), method = null; method == null; c = c.getSuperclass()) {
			try {
				method = Reflector.getAccessibleMethod(c, methodname, parametertypes);
			} catch (IllegalStateException e) {
			}
		}

		return method;
	}

	// rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// T is inferred as RuntimeException at call sites, so the checked exception needs no
		// throws clause. The return type exists only so callers can write throw.
		throw (T) thrown;
	}
}

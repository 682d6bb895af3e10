/*
 * Java front end to a native PC/CTI library: each public method forwards to a private native
 * method of the same name in upper camel case and converts the result, turning byte arrays into
 * Bytes and the terminal list into a String array. The library is loaded once per class, and the
 * constructor triggers that load if no earlier one succeeded, so an instance exists only after a
 * successful load. Nested classes hold the int modes and flags passed to these calls.
 */
package com.melnerio.offcard.terminal.pccti;

import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.Legacy;
import com.melnerio.offcard.util.Util;

import java.util.Arrays;

/**
 * Class for accessing the native CSI for PC/CTI
 */
public class PcctiJni {

	/**
	 * Static, so one successful load serves every instance; it stays false if loading throws,
	 * letting the next constructor call retry.
	 */
	private static boolean _libraryLoaded = false;

	/**
	 * UnsatisfiedLinkError is an Error rather than an Exception, so it needs its own catch; each
	 * failure kind becomes a PcctiException with a distinct message, and the flag is set only
	 * after the load returns.
	 */
	public static void loadLibrary() throws PcctiException {
		try {
			Util.loadLibrary(PcctiJni.class, "PcctiJni");
			_libraryLoaded = true;
		} catch (UnsatisfiedLinkError ex) {
			throw new PcctiException("Native PC/CTI library not found");
		} catch (SecurityException ex) {
			throw new PcctiException(
					"Loading native PC/CTI library caused a security exception");
		} catch (Exception ex) {
			throw new PcctiException("Failed to load native PC/CTI library");
		}
	}

	public PcctiJni() throws PcctiException {
		ensureLibraryLoaded();
	}

	public void close(int cth) throws PcctiException {
		try {
			Close(cth);
		} catch (PcctiException ex) {
			throw ex;
		} catch (Exception ex) {
			// Non-PC/CTI exceptions keep only their message here and get ErrorCode.Undefined, so
			// isChannelClosed reports false for them; native PcctiExceptions above are rethrown
			// unchanged.
			throw new PcctiException(ex.getMessage());
		}
	}

	private native void Close(int cth) throws PcctiException;

	/**
	 * The returned value is what the other methods take as cth.
	 */
	public int createHandle(int portType, int portNumber) throws PcctiException {
		try {
			return CreateHandle(portType, portNumber);
		} catch (PcctiException ex) {
			throw ex;
		} catch (Exception ex) {
			throw new PcctiException(ex.getMessage());
		}
	}

	private native int CreateHandle(int type, int number) throws PcctiException;

	public void deleteHandle(int cth) throws PcctiException {
		try {
			DeleteHandle(cth);
		} catch (PcctiException ex) {
			throw ex;
		} catch (Exception ex) {
			throw new PcctiException(ex.getMessage());
		}
	}

	private native void DeleteHandle(int cth) throws PcctiException;

	public void ejectIcc(int cth, int feedbackMode, int ejectMode)
			throws PcctiException {
		try {
			EjectIcc(cth, feedbackMode, ejectMode);
		} catch (PcctiException ex) {
			throw ex;
		} catch (Exception ex) {
			throw new PcctiException(ex.getMessage());
		}
	}

	private native void EjectIcc(int cth, int feedbackMode, int ejectMode) throws PcctiException;

	private void ensureLibraryLoaded() throws PcctiException {
		if (!_libraryLoaded) {
			loadLibrary();
		}
	}

	public String[] getCtList(int listMode) throws PcctiException {
		try {
			// The native call returns one string; splitting on newline gives one array entry per
			// line.
			return Legacy.split(GetCtList(listMode), "\n");
		} catch (PcctiException ex) {
			throw ex;
		} catch (Exception ex) {
			throw new PcctiException(ex.getMessage());
		}
	}

	private native String GetCtList(int listMode) throws PcctiException;

	public int iccStatus(int cth) throws PcctiException {
		try {
			return IccStatus(cth);
		} catch (PcctiException ex) {
			throw ex;
		} catch (Exception ex) {
			throw new PcctiException(ex.getMessage());
		}
	}

	private native int IccStatus(int cth) throws PcctiException;

	public int initEx(String portName, int accessMode) throws PcctiException {
		try {
			return InitEx(portName, accessMode);
		} catch (PcctiException ex) {
			throw ex;
		} catch (Exception ex) {
			throw new PcctiException(ex.getMessage());
		}
	}

	private native int InitEx(String communicationName, int accessMode) throws PcctiException;

	public Bytes requestIcc(int cth, int requestMode) throws PcctiException {
		try {
			return new Bytes(RequestIcc(cth, requestMode),false);
		} catch (PcctiException ex) {
			throw ex;
		} catch (Exception ex) {
			throw new PcctiException(ex.getMessage());
		}
	}

	private native byte[] RequestIcc(int cth, int requestMode) throws PcctiException;

	public Bytes reset(int cth) throws PcctiException {
		try {
			return new Bytes(Reset(cth),false);
		} catch (PcctiException ex) {
			throw ex;
		} catch (Exception ex) {
			throw new PcctiException(ex.getMessage());
		}
	}

	private native byte[] Reset(int cth) throws PcctiException;

	/**
	 * A null command is rejected before any native call. The finally block zero-fills the array
	 * obtained from toByteArray whether Send returns or throws.
	 */
	public Bytes send(int cth, Bytes command) throws PcctiException {
		if (command == null) {
			throw new PcctiException("illegal command parameter");
		}
		byte[] commandAsByteArray = command.toByteArray();
		try {
			byte[] response=Send(cth, commandAsByteArray);
			return new Bytes(response,false);
		} catch (PcctiException ex) {
			throw ex;
		} catch (Exception ex) {
			throw new PcctiException(ex.getMessage());
		}finally{
			//clear temporary command buffer
			Arrays.fill(commandAsByteArray,(byte)0);
		}
	}

	private native byte[] Send(int cth, byte[] command) throws PcctiException;

	public void setAccessControl(int cth, int feature, int timeout)
			throws PcctiException {
		try {
			SetAccessControl(cth, feature, timeout);
		} catch (PcctiException ex) {
			throw ex;
		} catch (Exception ex) {
			throw new PcctiException(ex.getMessage());
		}
	}

	private native void SetAccessControl(int cth, int feature, int timeout) throws PcctiException;

	/**
	 * SetTimeout (16) lies above the 0 to 3 range of the other values, so its bit never overlaps
	 * theirs.
	 */
	public abstract static class AccessControl {

		public static final int Unlock = 0;
		public static final int Lock = 1;
		public static final int UnlockAll = 2;
		public static final int LockAll = 3;

		public static final int SetTimeout = (1 << 4);
	}

	/**
	 * TerminalServer is bit 14 while Exclusive and Shared differ only in bit 0, so the flag shares
	 * no bits with either mode.
	 */
	public abstract static class AccessMode {

		public static final int TerminalServer = (1 << 14);
		public static final int Exclusive = 0;
		public static final int Shared = 1;
	}

	/**
	 * EjectIcc is 0, with no flag bits set; Beep, Blink, KeepIcc and LeaveIcc each occupy one bit
	 * (1, 2, 4, 8).
	 */
	public abstract static class EjectMode {

		public static final int EjectIcc = (0 << 0);

		public static final int Beep = (1 << 0);
		public static final int Blink = (1 << 1);

		public static final int KeepIcc = (1 << 2);
		public static final int LeaveIcc = (1 << 3);
	}

	public abstract static class ListMode {

		public static final int All = (1 << 0) - 1;
		/**
		 * Pcsc, Ctapi and Misc are the single bits 1, 2 and 4.
		 */
		public static final int Pcsc = (1 << 0x00);
		public static final int Ctapi = (1 << 0x01);
		public static final int Misc = (1 << 0x02);
	}

	/**
	 * Ok shares 0 with IccRequested and StateErr shares 2 with IccNotRequested, so a returned
	 * value alone cannot tell these pairs apart.
	 */
	public abstract static class Status {

		public static final int IccRequested = 0;
		public static final int NoIcc = 1;
		public static final int IccNotRequested = 2;

		public static final int StateErr = 2;
		public static final int Ok = 0;
	}
}

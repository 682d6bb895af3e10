/*
 * Exposes PC/SC smart-card operations to Java through native methods, with one private native
 * method behind each public wrapper. Each wrapper checks the arguments it cares about and forwards
 * to its native counterpart. It rethrows SwpException unchanged and wraps any other exception in a
 * new SwpException, so callers see only one exception type. Handles are plain longs:
 * establishContext yields the context handle that connect, listReaders, getStatus,
 * getStatusChange, cancel and releaseContext take. connect yields the card handle used by the
 * transaction, transmit, control, attribute, status, reconnect and disconnect calls. The first
 * constructor call that finds the static flag unset loads the native library.
 */
package com.melnerio.offcard.terminal.swp;

import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.Legacy;
import com.melnerio.offcard.util.Util;

import java.util.Arrays;

/**
 * JNI wrapper to the native PC/SC library.
 */

public class SwpJni {

    /**
     * Codes passed as the disposition argument of endTransaction.
     */
    public abstract static class Disposition {

        public static final int Leave = 0x0000;
        public static final int Reset = 0x0001;
        public static final int Unpower = 0x0002;
        public static final int Eject = 0x0003;

    }

    /**
     * Protocol codes for connect and reconnect; the values are distinct bits, so several can be
     * ORed into one int.
     */
    public abstract static class Protocol {

        public static final int T0 = 0x0001;
        public static final int T1 = 0x0002;
        public static final int Raw = 0x00010000;

    }

    /**
     * Bit flags describing a reader's state; getStatus and getStatusChange test the Unknown bit of
     * the state word read back from native code.
     */
    public abstract static class ReaderState {

        public static final int Unaware = 0x0000;
        public static final int Ingore = 0x0001;
        public static final int Changed = 0x0002;
        public static final int Unknown = 0x0004;
        public static final int Unavailable = 0x0008;
        public static final int Empty = 0x0010;
        public static final int Present = 0x0020;
        public static final int AtrMatch = 0x0040;
        public static final int Exclusive = 0x0080;
        public static final int Inuse = 0x0100;
        public static final int Mute = 0x0200;
        public static final int Unpowered = 0x0400;

    }

    /**
     * Context scope codes for establishContext, with a text form that the channel factory stores
     * as a configuration parameter.
     */
    public abstract static class Scope {

        public static final int User = 0x0000;
        public static final int Terminal = 0x0001;
        public static final int System = 0x0002;

        /**
         * Matching ignores case and falls back to User for any other text, including null, so
         * "system" gives System and "foo" gives User.
         */
        public static int from(String scope) {
            int result = User;
            if ("Terminal".equalsIgnoreCase(scope)) {
                result = Terminal;
            } else if ("System".equalsIgnoreCase(scope)) {
                result = System;
            }
            return result;
        }

        /**
         * Inverse of from for the three known codes; any other int yields an empty string rather
         * than an exception.
         */
        public static String toString(int scope) {
            String result = "";
            switch (scope) {
                case User:
                    result = "User";
                    break;
                case Terminal:
                    result = "Terminal";
                    break;
                case System:
                    result = "System";
                    break;
                default:
                    break;
            }
            return result;
        }

    }

    /**
     * Sharing modes for connect and reconnect, stored as sequential codes rather than bit flags.
     */
    public abstract static class ShareMode {

        public static final int Exclusive = 0x0001;
        public static final int Shared = 0x0002;
        public static final int Direct = 0x0003;

    }

    /**
     * Card status codes; the values are sequential, so compare them with == rather than by
     * masking.
     */
    public abstract static class Status {

        public static final int Unknown = 0x00;
        public static final int Absent = 0x01;
        public static final int Present = 0x02;
        public static final int Swallowed = 0x03;
        public static final int Powered = 0x04;
        public static final int Negotiable = 0x05;
        public static final int Specific = 0x06;

    }

    /**
     * Static across instances and set only after a successful load, so a failed attempt leaves it
     * false and the next constructor tries again.
     */
    private static boolean _libraryLoaded = false;

    /**
     * Turns each kind of loading failure into an SwpException whose message names that kind; the
     * caught exception itself is not passed on.
     */
    private static void loadLibrary() throws SwpException {
        try {
            Util.loadLibrary(SwpJni.class, "SwpJni");
            _libraryLoaded = true;
        } catch (UnsatisfiedLinkError e) {
            throw new SwpException("Native PC/SC library not found");
        } catch (SecurityException e) {
            throw new SwpException("Loading native PC/SC library caused a security exception");
        } catch (Exception e) {
            throw new SwpException("Failed to load native PC/SC library");
        }
    }

    /**
     * Throws SwpException if the native library cannot be loaded, so no instance exists without
     * it.
     */
    public SwpJni() throws SwpException {
        if (!_libraryLoaded) {
            loadLibrary();
        }
    }

    private native void BeginTransaction(long card) throws SwpException;

    public void beginTransaction(long card) throws SwpException {
        try {
            BeginTransaction(card);
        } catch (SwpException e) {
            throw e;
        } catch (Exception e) {
            throw new SwpException(e);
        }
    }

    private native void Cancel(long context) throws SwpException;

    public void cancel(long context) throws SwpException {
        try {
            Cancel(context);
        } catch (SwpException e) {
            throw e;
        } catch (Exception e) {
            throw new SwpException(e);
        }
    }

    private native long Connect(long context, String readerName, int shareMode, int[] protocol) throws SwpException;

    /**
     * Rejects a null reader name and a null or empty protocol array before native code sees them;
     * the returned long is the card handle.
     */
    public long connect(long context, String readerName, int shareMode, int[] protocol) throws SwpException {
        if (readerName == null) {
            throw new SwpException("illegal readerName parameter");
        }
        if (protocol == null || protocol.length < 1) {
            throw new SwpException("illegal protocol parameter");
        }
        try {
            return Connect(context, readerName, shareMode, protocol);
        } catch (SwpException e) {
            throw e;
        } catch (Exception e) {
            throw new SwpException(e);
        }
    }

    private native byte[] Control(long card, int controlCode, byte[] data) throws SwpException;

    /**
     * A null data argument is forwarded as a null array rather than rejected, and the native
     * result is wrapped in Bytes as returned.
     */
    public Bytes control(long card, int controlCode, Bytes data) throws SwpException {
        try {
            byte[] inData = null;
            if (data != null) {
                inData = data.toByteArray(true);
            }
            byte[] outData = Control(card, controlCode, inData);
            return new Bytes(outData);
        } catch (SwpException e) {
            throw e;
        } catch (Exception e) {
            throw new SwpException(e);
        }
    }

    private native void Disconnect(long card, int reset) throws SwpException;

    public void disconnect(long card, int reset) throws SwpException {
        try {
            Disconnect(card, reset);
        } catch (SwpException e) {
            throw e;
        } catch (Exception e) {
            throw new SwpException(e);
        }
    }

    private native void EndTransaction(long card, int disposition) throws SwpException;

    public void endTransaction(long card, int disposition) throws SwpException {
        try {
            EndTransaction(card, disposition);
        } catch (SwpException e) {
            throw e;
        } catch (Exception e) {
            throw new SwpException(e);
        }
    }

    private native long EstablishContext(int scope) throws SwpException;

    public long establishContext(int scope) throws SwpException {
        try {
            return EstablishContext(scope);
        } catch (SwpException e) {
            throw e;
        } catch (Exception e) {
            throw new SwpException(e);
        }
    }

    private native byte[] GetAttrib(long card, int attrNum) throws SwpException;

    public Bytes getAttrib(long card, int attrNum) throws SwpException {
        try {
            byte[] attr = GetAttrib(card, attrNum);
            return new Bytes(attr);
        } catch (SwpException e) {
            throw e;
        } catch (Exception e) {
            throw new SwpException(e);
        }
    }

    private native int GetStatus(long context, int timeout, String readerName, int status) throws SwpException;

    /**
     * Answers through the GetStatusChange native with a two-element array. Slot 0 carries the
     * caller's state in and is read back afterwards, and slot 1 decides whether that read-back is
     * used. If slot 1 is nonzero after the call, the read-back state is returned, unless its
     * Unknown bit is set, which throws. Example: status 0x0010 with slot 1 left at 0 returns
     * 0x0010; with slot 1 nonzero and slot 0 read back as 0x0022 it returns 0x0022; a read-back of
     * 0x0004 throws. The ATR returned by the native call is ignored.
     */
    public int getStatus(long context, int timeout, String readerName, int status) throws SwpException {
        if (readerName == null) {
            throw new SwpException("illegal reader name parameter");
        }
        try {
            int[] statusArr = new int[2];
            statusArr[0] = status;
            GetStatusChange(context, timeout, readerName, statusArr);
            int result = status;
            if (statusArr[1] != 0) {
                if ((statusArr[0] & SwpJni.ReaderState.Unknown) == SwpJni.ReaderState.Unknown) {
                    throw new SwpException("Unknown PC/SC reader", 0x80100009);
                }
                result = statusArr[0];
            }
            return result;
        } catch (SwpException e) {
            throw e;
        } catch (Exception e) {
            throw new SwpException(e);
        }
    }

    private native byte[] GetStatusChange(long context, int timeout, String readerName, int[] status) throws SwpException;

    /**
     * Follows the same protocol as getStatus, but the caller owns the status array (at least two
     * elements) and reads the updated state from it. The return value is the ATR, or null when the
     * native call returns none.
     */
    public Bytes getStatusChange(long context, int timeout, String readerName, int[] status) throws SwpException {
        if (readerName == null) {
            throw new SwpException("illegal reader name parameter");
        }
        if (status == null || status.length < 2) {
            throw new SwpException("illegal status parameter");
        }
        try {
            Bytes result = null;
            byte[] atr = GetStatusChange(context, timeout, readerName, status);
            if (status[1] != 0) {
                if ((status[0] & SwpJni.ReaderState.Unknown) == SwpJni.ReaderState.Unknown) {
                    throw new SwpException("Unknown PC/SC reader", 0x80100009);
                }
            }
            if (atr != null) {
                result = new Bytes(atr);
            }
            return result;
        } catch (SwpException e) {
            throw e;
        } catch (Exception e) {
            throw new SwpException(e);
        }
    }

    private native String ListReaders(long context, String group) throws SwpException;

    /**
     * Encodes groups as one string with each name followed by a NUL and then one extra NUL, so
     * {"A","B"} becomes A, NUL, B, NUL, NUL. A null array sends null instead. The native result is
     * split by Legacy.split with NUL and newline as the delimiter text.
     */
    public String[] listReaders(long context, String[] groups) throws SwpException {
        try {
            String group = null;
            if (groups != null) {
                StringBuffer sb = new StringBuffer();
                for (int i = 0; i < groups.length; i++) {
                    sb.append(groups[i]).append('\0');
                }
                sb.append('\0');
                group = sb.toString();
            }
            String result = ListReaders(context, group);
            String[] readers = Legacy.split(result, "\0\n");
            return readers;
        } catch (SwpException e) {
            // Only this error code becomes an empty result; every other SwpException propagates.
            if (e.errorCode() == 0x8010002e) {
                // no readers available
                return new String[0];
            }
            throw e;
        } catch (Exception e) {
            throw new SwpException(e);
        }
    }

    private native void Reconnect(long card, int shareMode, int initialization, int[] protocol) throws SwpException;

    /**
     * Uses the same protocol check as connect; the card handle is reused, so nothing is returned.
     */
    public void reconnect(long card, int shareMode, int initialization, int[] protocol) throws SwpException {
        if (protocol == null || protocol.length < 1) {
            throw new SwpException("illegal protocol parameter");
        }
        try {
            Reconnect(card, shareMode, initialization, protocol);
        } catch (SwpException e) {
            throw e;
        } catch (Exception e) {
            throw new SwpException(e);
        }
    }

    private native void ReleaseContext(long context) throws SwpException;

    public void releaseContext(long context) throws SwpException {
        try {
            ReleaseContext(context);
        } catch (SwpException e) {
            throw e;
        } catch (Exception e) {
            throw new SwpException(e);
        }
    }

    private native byte[] Status(long card, int[] status) throws SwpException;

    /**
     * The status array is forwarded without checks, and the returned bytes are wrapped in Bytes as
     * they come back.
     */
    public Bytes status(long card, int[] status) throws SwpException {
        try {
            byte[] statusArr = Status(card, status);
            return new Bytes(statusArr);
        } catch (SwpException e) {
            throw e;
        } catch (Exception e) {
            throw new SwpException(e);
        }
    }

    private native byte[] Transmit(long card, int protocol, byte[] command) throws SwpException;

    /**
     * The command is converted to a plain array outside the try so the finally block can always
     * reach it. That array is zero-filled after the native call, whether the call succeeds or
     * throws, so the command bytes do not remain in it. A failure during conversion is not wrapped
     * in SwpException.
     */
    public Bytes transmit(long card, int protocol, Bytes command) throws SwpException {
        if (command == null) {
            throw new SwpException("illegal command parameter");
        }
        byte[] data = command.toByteArray(true);
        try {
            byte[] result = Transmit(card, protocol, data);
            return new Bytes(result);
        } catch (SwpException e) {
            throw e;
        } catch (Exception e) {
            throw new SwpException(e);
        } finally {
            Arrays.fill(data, (byte) 0);
        }
    }

}

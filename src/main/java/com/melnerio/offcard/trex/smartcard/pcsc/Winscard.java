/*
 * Loads the PC/SC library through openLib and describes its functions with Java types whose native
 * width is chosen per platform when the class is initialised. Results come back as Dword. Output
 * parameters are by-reference objects that allocate native memory of the matching width and are
 * read back through getValue after the call. The three protocol control structures are read from
 * globals the library exports, so they can be passed to SCardTransmit.
 */
package com.melnerio.offcard.trex.smartcard.pcsc;

import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import com.sun.jna.FunctionMapper;
import com.sun.jna.IntegerType;
import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.NativeLibrary;
import com.sun.jna.Platform;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;
import com.sun.jna.ptr.ByReference;

/**
 * Binding of the system's PC/SC library (winscard.dll on Windows, the PCSC framework on Mac,
 * libpcsclite elsewhere) over JNA, with the C types of that platform: DWORD and LONG are 32 bits on
 * Windows and Mac, C longs on pcsclite; the handles are pointer sized except on Mac.
 */
public final class Winscard {

    private Winscard() {
    }

    /**
     * 4 on Windows and Mac. Elsewhere it is Native.LONG_SIZE, which is 8 on 64-bit Linux, matching
     * pcsclite's C long.
     */
    private static final int DWORD_SIZE = Platform.isWindows() || Platform.isMac() ? 4 : Native.LONG_SIZE;

    /**
     * Mac uses 32-bit handles even on 64-bit systems; elsewhere handles are as wide as a pointer.
     */
    private static final int HANDLE_SIZE = Platform.isMac() ? 4 : Native.POINTER_SIZE;

    /** DWORD, also used for the LONG results of the functions. */
    public static class Dword extends IntegerType {
        private static final long serialVersionUID = 1L;

        public Dword() {
            this(0L);
        }

        public Dword(long value) {
            // Unsigned, so a 4-byte result such as 0x80100002 reads as a positive long;
            // WinscardConstants needs its intValue() to find a name.
            super(DWORD_SIZE, value, false);
        }
    }

    /** SCARDCONTEXT */
    public static class SCardContext extends IntegerType {
        private static final long serialVersionUID = 1L;

        public SCardContext() {
            this(0L);
        }

        public SCardContext(long value) {
            // Signed, unlike Dword.
            super(HANDLE_SIZE, value, true);
        }
    }

    /** SCARDHANDLE */
    public static class SCardHandle extends IntegerType {
        private static final long serialVersionUID = 1L;

        public SCardHandle() {
            this(0L);
        }

        public SCardHandle(long value) {
            super(HANDLE_SIZE, value, true);
        }
    }

    /** Reads and writes an integer of the given size at the referenced memory. */
    private abstract static class IntegerByReference extends ByReference {
        private final int size;

        IntegerByReference(int size, long value) {
            // Allocates size bytes of native memory for the library to write into.
            super(size);
            this.size = size;
            set(value);
        }

        long get() {
            // A 4-byte read is masked to its unsigned value, e.g. an int of -1 gives 4294967295;
            // an 8-byte read is returned as is.
            return size == 8 ? getPointer().getLong(0) : getPointer().getInt(0) & (size == 4 ? 0xFFFFFFFFL : -1L);
        }

        void set(long value) {
            if (size == 8) {
                getPointer().setLong(0, value);
            } else {
                // The cast keeps the low 32 bits, which is all a 4-byte slot holds.
                getPointer().setInt(0, (int) value);
            }
        }
    }

    /** LPDWORD */
    public static class DwordByReference extends IntegerByReference {
        public DwordByReference() {
            this(new Dword());
        }

        public DwordByReference(Dword value) {
            super(DWORD_SIZE, value.longValue());
        }

        public Dword getValue() {
            return new Dword(get());
        }

        public void setValue(Dword value) {
            set(value.longValue());
        }
    }

    /** LPSCARDCONTEXT */
    public static class SCardContextByReference extends IntegerByReference {
        public SCardContextByReference() {
            super(HANDLE_SIZE, 0L);
        }

        public SCardContext getValue() {
            return new SCardContext(get());
        }
    }

    /** LPSCARDHANDLE */
    public static class SCardHandleByReference extends IntegerByReference {
        public SCardHandleByReference() {
            super(HANDLE_SIZE, 0L);
        }

        public SCardHandle getValue() {
            return new SCardHandle(get());
        }
    }

    /** SCARD_IO_REQUEST: protocol and length of the protocol control information. */
    public static class ScardIoRequest extends Structure {
        public Dword dwProtocol;
        public Dword cbPciLength;

        public ScardIoRequest() {
            super();
        }

        /** The library's own (read-only) structure: read, never written back. */
        public ScardIoRequest(Pointer p) {
            super(p);
            // Without this, JNA would copy the Java fields into the library's memory each time the
            // structure is passed. read() copies the library's values into the fields once.
            setAutoWrite(false);
            read();
        }

        @Override
        protected List<String> getFieldOrder() {
            // Must follow the C declaration order, since JNA lays the fields out in this order.
            return List.of("dwProtocol", "cbPciLength");
        }
    }

    /** The functions of the PC/SC library that PCSCTerminal calls. */
    public interface WinscardLibrary extends Library {
        /**
         * Method names must equal the exported C names after the Windows mapper is applied. Every
         * call returns the LONG result code as a Dword.
         */
        Dword SCardEstablishContext(Dword dwScope, Pointer pvReserved1, Pointer pvReserved2,
                SCardContextByReference phContext);

        Dword SCardConnect(SCardContext hContext, String szReader, Dword dwShareMode, Dword dwPreferredProtocols,
                SCardHandleByReference phCard, DwordByReference pdwActiveProtocol);

        Dword SCardReconnect(SCardHandle hCard, Dword dwShareMode, Dword dwPreferredProtocols, Dword dwInitialization,
                DwordByReference pdwActiveProtocol);

        Dword SCardDisconnect(SCardHandle hCard, Dword dwDisposition);

        Dword SCardStatus(SCardHandle hCard, ByteBuffer szReaderName, DwordByReference pcchReaderLen,
                DwordByReference pdwState, DwordByReference pdwProtocol, ByteBuffer pbAtr, DwordByReference pcbAtrLen);

        Dword SCardTransmit(SCardHandle hCard, ScardIoRequest pioSendPci, ByteBuffer pbSendBuffer, Dword cbSendLength,
                ScardIoRequest pioRecvPci, ByteBuffer pbRecvBuffer, DwordByReference pcbRecvLength);

        Dword SCardControl(SCardHandle hCard, Dword dwControlCode, ByteBuffer pbSendBuffer, Dword cbSendLength,
                ByteBuffer pbRecvBuffer, Dword cbRecvLength, DwordByReference lpBytesReturned);
    }

    /** The loaded library and its protocol control information for T=0, T=1 and raw. */
    public static class WinscardLibInfo {
        public final WinscardLibrary lib;
        public final ScardIoRequest SCARD_PCI_T0;
        public final ScardIoRequest SCARD_PCI_T1;
        public final ScardIoRequest SCARD_PCI_RAW;

        WinscardLibInfo(WinscardLibrary lib, ScardIoRequest t0, ScardIoRequest t1, ScardIoRequest raw) {
            this.lib = lib;
            this.SCARD_PCI_T0 = t0;
            this.SCARD_PCI_T1 = t1;
            this.SCARD_PCI_RAW = raw;
        }
    }

    /**
     * Loads the platform's PC/SC library. Windows exports the string functions with an "A" suffix
     * (ANSI), which the function mapper adds.
     */
    public static WinscardLibInfo openLib() {
        // On Mac the framework is loaded by absolute path; elsewhere the versioned name
        // libpcsclite.so.1 is loaded.
        String libraryName = Platform.isWindows() ? "winscard"
                : Platform.isMac() ? "/System/Library/Frameworks/PCSC.framework/PCSC" : "libpcsclite.so.1";
        Map<String, Object> options = Collections.emptyMap();
        if (Platform.isWindows()) {
            // Only SCardConnect and SCardStatus take strings here, so only they get the A suffix;
            // the others, such as SCardTransmit, keep their names.
            FunctionMapper mapper = (library, method) -> method.getName().equals("SCardConnect")
                    || method.getName().equals("SCardStatus") ? method.getName() + "A" : method.getName();
            options = Collections.singletonMap(Library.OPTION_FUNCTION_MAPPER, mapper);
        }
        // The library is also opened as a NativeLibrary because exported variables can't be
        // reached through an interface of functions. The same options are passed, so both views
        // agree.
        NativeLibrary nativeLibrary = NativeLibrary.getInstance(libraryName, options);
        WinscardLibrary lib = Native.load(libraryName, WinscardLibrary.class, options);
        // getGlobalVariableAddress throws UnsatisfiedLinkError if a symbol is absent. A library
        // lacking any of the three therefore fails here, not at the first transmit.
        return new WinscardLibInfo(lib,
                new ScardIoRequest(nativeLibrary.getGlobalVariableAddress("g_rgSCardT0Pci")),
                new ScardIoRequest(nativeLibrary.getGlobalVariableAddress("g_rgSCardT1Pci")),
                new ScardIoRequest(nativeLibrary.getGlobalVariableAddress("g_rgSCardRawPci")));
    }
}

/*
 * Fixed lookup table from PC/SC status codes to the names of their C constants. It is filled once
 * in the static initialiser and then made read-only, so callers can turn a failing result code
 * into readable text.
 */
package com.melnerio.offcard.trex.smartcard.pcsc;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Names of the PC/SC result codes (SCARD_S_, SCARD_F_, SCARD_E_, SCARD_W_, SCARD_P_), keyed by the
 * code as a signed int.
 */
public final class WinscardConstants {

    private WinscardConstants() {
    }

    /**
     * Keys are the codes as signed ints, so a lookup needs the int form of a result.
     * Dword.intValue() of 0x80100002 finds SCARD_E_CANCELLED, while a boxed Long with the same
     * bits does not. Codes not listed give null.
     */
    public static final Map<Integer, String> ERROR_TO_VARIABLE_NAME;

    static {
        // A plain HashMap, so the listing order is not kept when the map is iterated.
        Map<Integer, String> names = new HashMap<Integer, String>();
        // Success is zero, the only non-negative key.
        names.put(0x00000000, "SCARD_S_SUCCESS");
        // Hex literals above 0x7FFFFFFF are negative int constants in Java, e.g. 0x80100001 is
        // -2146435071, and they are boxed as Integer.
        names.put(0x80100001, "SCARD_F_INTERNAL_ERROR");
        names.put(0x80100002, "SCARD_E_CANCELLED");
        names.put(0x80100003, "SCARD_E_INVALID_HANDLE");
        names.put(0x80100004, "SCARD_E_INVALID_PARAMETER");
        names.put(0x80100005, "SCARD_E_INVALID_TARGET");
        names.put(0x80100006, "SCARD_E_NO_MEMORY");
        names.put(0x80100007, "SCARD_F_WAITED_TOO_LONG");
        names.put(0x80100008, "SCARD_E_INSUFFICIENT_BUFFER");
        names.put(0x80100009, "SCARD_E_UNKNOWN_READER");
        names.put(0x8010000A, "SCARD_E_TIMEOUT");
        names.put(0x8010000B, "SCARD_E_SHARING_VIOLATION");
        names.put(0x8010000C, "SCARD_E_NO_SMARTCARD");
        names.put(0x8010000D, "SCARD_E_UNKNOWN_CARD");
        names.put(0x8010000E, "SCARD_E_CANT_DISPOSE");
        names.put(0x8010000F, "SCARD_E_PROTO_MISMATCH");
        names.put(0x80100010, "SCARD_E_NOT_READY");
        names.put(0x80100011, "SCARD_E_INVALID_VALUE");
        names.put(0x80100012, "SCARD_E_SYSTEM_CANCELLED");
        names.put(0x80100013, "SCARD_F_COMM_ERROR");
        names.put(0x80100014, "SCARD_F_UNKNOWN_ERROR");
        names.put(0x80100015, "SCARD_E_INVALID_ATR");
        names.put(0x80100016, "SCARD_E_NOT_TRANSACTED");
        names.put(0x80100017, "SCARD_E_READER_UNAVAILABLE");
        names.put(0x80100018, "SCARD_P_SHUTDOWN");
        names.put(0x80100019, "SCARD_E_PCI_TOO_SMALL");
        names.put(0x8010001A, "SCARD_E_READER_UNSUPPORTED");
        names.put(0x8010001B, "SCARD_E_DUPLICATE_READER");
        names.put(0x8010001C, "SCARD_E_CARD_UNSUPPORTED");
        names.put(0x8010001D, "SCARD_E_NO_SERVICE");
        names.put(0x8010001E, "SCARD_E_SERVICE_STOPPED");
        names.put(0x8010001F, "SCARD_E_UNEXPECTED");
        names.put(0x80100020, "SCARD_E_ICC_INSTALLATION");
        names.put(0x80100021, "SCARD_E_ICC_CREATEORDER");
        // 0x80100022 is not in the table, so its lookup returns null.
        names.put(0x80100023, "SCARD_E_DIR_NOT_FOUND");
        names.put(0x80100024, "SCARD_E_FILE_NOT_FOUND");
        names.put(0x80100025, "SCARD_E_NO_DIR");
        names.put(0x80100026, "SCARD_E_NO_FILE");
        names.put(0x80100027, "SCARD_E_NO_ACCESS");
        names.put(0x80100028, "SCARD_E_WRITE_TOO_MANY");
        names.put(0x80100029, "SCARD_E_BAD_SEEK");
        names.put(0x8010002A, "SCARD_E_INVALID_CHV");
        names.put(0x8010002B, "SCARD_E_UNKNOWN_RES_MNG");
        names.put(0x8010002C, "SCARD_E_NO_SUCH_CERTIFICATE");
        names.put(0x8010002D, "SCARD_E_CERTIFICATE_UNAVAILABLE");
        names.put(0x8010002E, "SCARD_E_NO_READERS_AVAILABLE");
        names.put(0x8010002F, "SCARD_E_COMM_DATA_LOST");
        names.put(0x80100030, "SCARD_E_NO_KEY_CONTAINER");
        names.put(0x80100031, "SCARD_E_SERVER_TOO_BUSY");
        // Codes 0x80100032 to 0x80100064 are not in the table; the warnings start at 0x80100065.
        names.put(0x80100065, "SCARD_W_UNSUPPORTED_CARD");
        names.put(0x80100066, "SCARD_W_UNRESPONSIVE_CARD");
        names.put(0x80100067, "SCARD_W_UNPOWERED_CARD");
        names.put(0x80100068, "SCARD_W_RESET_CARD");
        names.put(0x80100069, "SCARD_W_REMOVED_CARD");
        names.put(0x8010006A, "SCARD_W_SECURITY_VIOLATION");
        names.put(0x8010006B, "SCARD_W_WRONG_CHV");
        names.put(0x8010006C, "SCARD_W_CHV_BLOCKED");
        names.put(0x8010006D, "SCARD_W_EOF");
        names.put(0x8010006E, "SCARD_W_CANCELLED_BY_USER");
        names.put(0x8010006F, "SCARD_W_CARD_NOT_AUTHENTICATED");
        // Only the wrapper is published, so put on the public map throws
        // UnsupportedOperationException.
        ERROR_TO_VARIABLE_NAME = Collections.unmodifiableMap(names);
    }
}

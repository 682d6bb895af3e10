/*
 * Maps the two-byte status words a card returns to readable text, with one table per
 * GlobalPlatform command. Each shared constant is built once at class initialization from a flat
 * array of alternating code and text. The constructor loads the general entries first and the
 * command's own entries second into a private map, and getResponseMessage looks the code up there.
 * Callers pick the table for the command they sent and pass the status word as an int.
 */
package com.melnerio.offcard.gp.util;

import com.melnerio.offcard.util.IResponseMessages;

import java.util.HashMap;
import java.util.Map;

/**
 * The status word meanings the GlobalPlatform card specification gives for each command. A
 * command's table holds its own codes plus the general ones; unknown codes give null.
 */
public class GpResponseMessages implements IResponseMessages {

    /**
     * Must stay declared above the command tables: static fields initialize in text order and
     * every constructor call reads this array, so moving it below them would leave it null at that
     * point.
     */
    private static final Object[] General = {
        0x6400, "no specific diagnosis",
        0x6700, "wrong length in Lc",
        0x6881, "logical channel not supported or is not active",
        0x6982, "security status not satisfied",
        0x6985, "conditions of use not satisfied",
        0x6A86, "incorrect P1 P2",
        0x6D00, "invalid instruction",
        0x6E00, "invalid class",
    };

    public static final IResponseMessages DELETE = new GpResponseMessages(new Object[] {
        0x6200, "application has been logically deleted",
        0x6581, "memory failure",
        0x6A80, "incorrect values in command data",
        0x6A88, "referenced data not found",
    });

    public static final IResponseMessages GET_DATA = new GpResponseMessages(new Object[] {
        0x6A88, "referenced data not found",
    });

    public static final IResponseMessages GET_STATUS = new GpResponseMessages(new Object[] {
        0x6310, "more data available",
        0x6A80, "incorrect values in command data",
        0x6A88, "referenced data not found",
    });

    public static final IResponseMessages INITIALIZE_UPDATE = new GpResponseMessages(new Object[] {
        0x6A88, "referenced data not found",
    });

    public static final IResponseMessages INSTALL = new GpResponseMessages(new Object[] {
        0x6581, "memory failure",
        0x6A80, "incorrect parameters in data field",
        0x6A84, "not enough memory space",
        0x6A88, "referenced data not found",
    });

    public static final IResponseMessages LOAD = new GpResponseMessages(new Object[] {
        0x6581, "memory failure",
        0x6A84, "not enough memory space",
    });

    public static final IResponseMessages PUT_KEY = new GpResponseMessages(new Object[] {
        0x6581, "memory failure",
        0x6A80, "wrong data",
        0x6A84, "not enough memory space",
        0x6A88, "referenced data not found",
        0x9484, "algorithm not supported",
        0x9485, "invalid key check value",
    });

    public static final IResponseMessages SELECT = new GpResponseMessages(new Object[] {
        0x6283, "card life cycle state is CARD_LOCKED",
        0x6A81, "function not supported, e.g. card life cycle state is CARD_LOCKED",
        0x6A82, "selected application or file not found",
    });

    public static final IResponseMessages SET_STATUS = new GpResponseMessages(new Object[] {
        0x6A80, "incorrect values in command data",
        0x6A88, "referenced data not found",
    });

    public static final IResponseMessages STORE_DATA = new GpResponseMessages(new Object[] {
        0x6A80, "incorrect values in command data",
        0x6A84, "not enough memory space",
        0x6A88, "referenced data not found",
    });

    /**
     * Keys are boxed Integer codes and values are String texts; each instance owns its map, and
     * only the constructor writes to it.
     */
    private Map _messages = new HashMap();

    /**
     * @param messages pairs of status word and text
     */
    private GpResponseMessages(Object[] messages) {
        // General entries go in first, so a command entry with the same code replaces the general
        // text, since HashMap.put overwrites an existing key.
        put(General);
        put(messages);
    }

    private void put(Object[] messages) {
        // Steps by two over code/text pairs; an array of odd length throws
        // ArrayIndexOutOfBoundsException when it reads past its last code.
        for (int i = 0; i < messages.length; i += 2) {
            _messages.put(messages[i], messages[i + 1]);
        }
    }

    public String getResponseMessage(int resultCode) {
        // Boxing the int gives an Integer equal to the autoboxed keys, so a lookup of 0x6A88 in
        // GET_DATA finds its text.
        return (String) _messages.get(Integer.valueOf(resultCode));
    }
}

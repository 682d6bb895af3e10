/*
 * Writes error, debug and info messages to the Android log under one fixed tag, putting the level
 * name in front of each; Crypto reports caught exceptions through errorLog.
 */
package com.com.forpro.guard.tools;

import android.util.Log;

public class Logger {

    private static final String LOGTAG = "QuickMove";

    public static void errorLog(String msg) {
        String tag = "Error: ";

        Log.e(LOGTAG, tag + msg);
    }

    public static void debugLog(String msg) {
        String tag = "Debug: ";

        Log.d(LOGTAG, tag + msg);
    }

    public static void infoLog(String msg) {
        String tag = "Info: ";

        Log.i(LOGTAG, tag + msg);
    }
}

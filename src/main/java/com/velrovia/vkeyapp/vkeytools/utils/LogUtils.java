/*
 * Sets up file logging under the app's private files directory and forwards log calls to Logger2.
 * init should run first: it resolves a "log" subdirectory path and hands it to Logger2.init at
 * Verbose level, or writes only an Android error log when no path resolves. The level wrappers
 * pass their arguments straight through, with no filtering or formatting of their own.
 */
package com.velrovia.vkeyapp.vkeytools.utils;

import android.content.Context;
import android.util.Log;

import com.pridevik.core.LogLevel;
import com.pridevik.core.Logger2;

import java.io.File;

public class LogUtils {

    private static final String TAG = LogUtils.class.getSimpleName();

    public static native void accessStaticMethod(String logPath, String tag);

    public static native void accessStaticMethod(String logPath, String tag, boolean value);

    private static final String LOG_DIR_NAME = "log";

    public static void init(Context context) {

        String logPath = logPath(context);

        if (CheckNull.stringIsNull(logPath)) {

            Log.e(TAG, "set the log path fail");

        } else {

            Logger2.init(logPath, null, LogLevel.Verbose);
        }
    }

    /**
     * 获取日志目录
     */
    private static String logPath(Context context) {
        // Any exception from the file calls becomes a null return, so init reports failure through
        // Log.e instead of throwing.
        try {

            if (CheckNull.objectIsNull(context)) return null;

            File dir = context.getFilesDir();

            if (!dir.isDirectory()) return null;

            if (!dir.exists() && !dir.mkdirs()) return null;

            // Only the path of the "log" child is built; this method does not create that
            // subdirectory.
            dir = new File(dir, LOG_DIR_NAME);

            return dir.getAbsolutePath();

        } catch (Exception e) {

            e.printStackTrace();

            return null;
        }
    }

    public static void d(String moduleName, String text, boolean fromNative) {
        Logger2.debug(moduleName, text, fromNative);
    }

    public static void v(String moduleName, String text, boolean fromNative) {
        Logger2.verbose(moduleName, text, fromNative);
    }

    public static void i(String moduleName, String text, boolean fromNative) {
        Logger2.info(moduleName, text, fromNative);
    }

    public static void i(String moduleName, String text, Throwable e) {
        Logger2.info(moduleName, text, e);
    }

    public static void w(String moduleName, String text) {
        Logger2.warn(moduleName, text);
    }

    public static void w(String moduleName, String text, Throwable e) {
        Logger2.warn(moduleName, text, e);
    }

    public static void e(String moduleName, String text) {
        Logger2.error(moduleName, text);
    }

    public static void e(String moduleName, String text, Throwable e) {
        Logger2.error(moduleName, text, e);
    }
}

package com.ixtenix.funnetworks.util;

import android.util.Log;

/**
 * Log front end: messages are formatted with String.format when arguments are given, and a
 * Throwable as the last argument is logged with its stack trace.
 */
public class Logger {

    private static final String DEFAULT_TAG = "FunNetworks";

    public static boolean isDebugEnabled() {
        return true;
    }

    public static void verbose(String tag, String msg, Object... args) {
        log(Log.VERBOSE, tag, msg, args);
    }

    public static void debug(String msg, Object... args) {
        log(Log.DEBUG, DEFAULT_TAG, msg, args);
    }

    public static void debug(String tag, String msg, Object... args) {
        log(Log.DEBUG, tag, msg, args);
    }

    public static void warning(String tag, String msg, Object... args) {
        log(Log.WARN, tag, msg, args);
    }

    public static void error(String tag, String msg, Object... args) {
        log(Log.ERROR, tag, msg, args);
    }

    private static void log(int priority, String tag, String msg, Object... args) {
        String text = String.valueOf(msg);
        Throwable t = null;
        if (args != null && args.length > 0) {
            if (args[args.length - 1] instanceof Throwable) {
                t = (Throwable) args[args.length - 1];
            }
            try {
                text = String.format(text, args);
            } catch (Exception e) {
                // the message keeps its placeholders
            }
        }
        if (t != null) {
            text += '\n' + Log.getStackTraceString(t);
        }
        Log.println(priority, tag == null ? DEFAULT_TAG : tag, text);
    }
}

/*
 * Thin wrappers over android.util.Log; String.valueOf turns a null message into the text "null".
 */
package cn.norrovia.base;

import android.util.Log;

/**
 * The SDK's log, on android.util.Log.
 */
public class ULLog {
    public static void i(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void d(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }
}

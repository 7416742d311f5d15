package com.track.sdk.utils;

/**
 * Stand-in for the Jinke tracking plugin's log switch, which LoadClass.setDebuggable reaches: the
 * stand-in's log lines (TrackApps.log) go to the Android log while it is on, as from the start.
 */
public class LogUtils {
    private static boolean debuggable = true;

    public static void setDebuggable(boolean isDebug) {
        debuggable = isDebug;
    }

    public static boolean isDebuggable() {
        return debuggable;
    }
}

package com.track.sdk;

import android.content.Context;
import android.os.SystemClock;

/**
 * Stand-in for the page-tracking class of the Jinke tracking plugin, loaded by LoadClass with the
 * plugin: the page started last, and its time when it ends, logged under the plugin's tag.
 */
public class TrackGA {
    private static String page;
    private static long startedAt;

    public static void onPageStart(Context context, String name) {
        page = name;
        startedAt = SystemClock.elapsedRealtime();
        TrackApps.log("onPageStart " + name);
    }

    public static void onPageEnd() {
        if (page == null) {
            TrackApps.log("onPageEnd: no page started");
            return;
        }
        TrackApps.log("onPageEnd " + page + " after " + (SystemClock.elapsedRealtime() - startedAt) + " ms");
        page = null;
    }
}

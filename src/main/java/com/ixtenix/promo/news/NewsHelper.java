package com.ixtenix.promo.news;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Tracks the news sessions. A session opens on resume and ends on a pause that does not keep the
 * services; it counts as new only when the previous one ended at least SESSION_TIMEOUT_MILLIS
 * ago (or never ended), so a short trip out of the app continues the same session.
 */
public class NewsHelper {
    public static final String PREFS = "promoNews";
    public static final String PREFS_SESSION_END = "sessionEnd";
    public static final long SESSION_TIMEOUT_MILLIS = 30 * 60 * 1000L;

    private final SharedPreferences prefs;
    private boolean sessionOpen;

    public NewsHelper(Context context) {
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Opens the session if none is open. Returns true when this begins a new session.
     */
    public boolean startSession() {
        if (sessionOpen) {
            return false;
        }
        sessionOpen = true;
        long end = prefs.getLong(PREFS_SESSION_END, 0);
        return end == 0 || System.currentTimeMillis() - end >= SESSION_TIMEOUT_MILLIS;
    }

    public void endSession() {
        if (sessionOpen) {
            sessionOpen = false;
            prefs.edit().putLong(PREFS_SESSION_END, System.currentTimeMillis()).apply();
        }
    }
}

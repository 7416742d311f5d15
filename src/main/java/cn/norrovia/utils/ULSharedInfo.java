/*
 * Reads and writes booleans in named private SharedPreferences through one shared instance.
 */
package cn.norrovia.utils;

import android.content.Context;

/**
 * Values kept in the app's SharedPreferences, by preferences name and key.
 */
public class ULSharedInfo {
    private static final ULSharedInfo instance = new ULSharedInfo();

    public static ULSharedInfo getInstance() {
        return instance;
    }

    public boolean getBoolean(Context context, String spName, String key, boolean def) {
        return context.getSharedPreferences(spName, Context.MODE_PRIVATE).getBoolean(key, def);
    }

    public void setBoolean(Context context, String spName, String key, boolean value) {
        // apply writes to disk asynchronously, but a getBoolean right afterwards already sees the
        // new value.
        context.getSharedPreferences(spName, Context.MODE_PRIVATE).edit().putBoolean(key, value).apply();
    }
}

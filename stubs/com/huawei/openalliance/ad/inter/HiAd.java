// Stand-in for Huawei's ads kit (HiAd): the kit's entry point, keeping the settings the app gives it.
package com.huawei.openalliance.ad.inter;

import android.content.Context;
import android.util.Log;

public class HiAd {
    private static HiAd instance;
    private boolean logEnabled;
    private int logLevel = Log.INFO;

    private HiAd() {
    }

    public static synchronized HiAd getInstance(Context context) {
        if (instance == null) {
            instance = new HiAd();
        }
        return instance;
    }

    public static HiAd getInnerInstance(Context context) {
        return getInstance(context);
    }

    public void initLog(boolean enable, int level) {
        logEnabled = enable;
        logLevel = level;
        if (enable) {
            Log.println(level, "HiAd", "log level " + level);
        }
    }

    /** Personalised ads on or off. */
    public void enableUserInfo(boolean enable) {
        if (logEnabled) {
            Log.println(logLevel, "HiAd", "enableUserInfo " + enable);
        }
    }
}

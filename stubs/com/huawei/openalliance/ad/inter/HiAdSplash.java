// Stand-in for Huawei's ads kit (HiAdSplash): splash settings of the kit.
package com.huawei.openalliance.ad.inter;

import android.content.Context;

public class HiAdSplash {
    private static HiAdSplash instance;
    private int sloganDefTime = 2000;

    public static synchronized HiAdSplash getInstance(Context context) {
        if (instance == null) {
            instance = new HiAdSplash();
        }
        return instance;
    }

    /** Milliseconds a splash ad stays on screen before it dismisses itself. */
    public void setSloganDefTime(int millis) {
        sloganDefTime = millis;
    }

    public int getSloganDefTime() {
        return sloganDefTime;
    }
}

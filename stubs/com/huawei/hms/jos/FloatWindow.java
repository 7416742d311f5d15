package com.huawei.hms.jos;

import android.app.Activity;

/**
 * Stand-in for Huawei's game float window (buoy): only records whether it is shown.
 */
public final class FloatWindow {
    private static boolean shown;

    private FloatWindow() {
    }

    public static void show(Activity activity) {
        shown = true;
    }

    public static void hide(Activity activity) {
        shown = false;
    }

    public static boolean isShown() {
        return shown;
    }
}

package com.ixtenix.talkingfriends.jinke;

import android.content.Context;

/**
 * Density helper: a(context, dp) gives the pixels for dp on this screen, rounded.
 */
public final class b {
    public static int a(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    private b() {
    }
}

// Stand-in for Huawei's ads kit (no network): not part of the real kit. The plain ads of this stand-in answer
// through here: a run or test asks for no fill, and acts as the user on the ad last put on screen.
package com.huawei.openalliance.ad.inter;

import android.os.Handler;
import android.os.Looper;

import com.huawei.openalliance.ad.inter.data.RewardAd;

import java.util.ArrayList;
import java.util.List;

public final class AdStandIn {
    /** Error code of a load that finds no ad. */
    public static final int NO_FILL = 204;

    /** What a shown ad does when the user acts on it. */
    public interface Shown {
        void userClick();

        void userClose();
    }

    private static boolean noFill = Boolean.getBoolean("hiad.nofill");
    private static long latency = Long.getLong("hiad.latency", 0L);
    private static final List<Shown> onScreen = new ArrayList<>();
    private static Handler handler;

    private AdStandIn() {
    }

    /** Every load after this call fails with NO_FILL (true) or answers an ad (false). */
    public static void setNoFill(boolean value) {
        noFill = value;
    }

    /** Milliseconds a load takes before it answers. */
    public static void setLatency(long millis) {
        latency = millis;
    }

    public static boolean isNoFill() {
        return noFill;
    }

    /** Runs an answer of the kit on the main thread, after the load latency. */
    public static void answer(Runnable r) {
        later(r, latency);
    }

    public static void later(Runnable r, long millis) {
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }
        handler.postDelayed(r, millis);
    }

    public static void cancel(Runnable r) {
        if (handler != null) {
            handler.removeCallbacks(r);
        }
    }

    public static void shown(Shown ad) {
        onScreen.remove(ad);
        onScreen.add(ad);
    }

    public static void gone(Shown ad) {
        onScreen.remove(ad);
    }

    private static Shown top() {
        return onScreen.isEmpty() ? null : onScreen.get(onScreen.size() - 1);
    }

    /** The user clicks the ad on top of the screen; false when none is shown. */
    public static boolean click() {
        Shown ad = top();
        if (ad != null) {
            ad.userClick();
        }
        return ad != null;
    }

    /** The user closes (or skips) the ad on top of the screen; false when none is shown. */
    public static boolean close() {
        Shown ad = top();
        if (ad != null) {
            ad.userClose();
        }
        return ad != null;
    }

    /** The reward video on top of the screen plays to its end; false when none is shown. */
    public static boolean playToEnd() {
        Shown ad = top();
        if (ad instanceof RewardAd) {
            ((RewardAd) ad).playToEnd();
            return true;
        }
        return false;
    }

    /** The reward video on top of the screen breaks off with the given codes; false when none is shown. */
    public static boolean failPlayback(int errorCode, int extra) {
        Shown ad = top();
        if (ad instanceof RewardAd) {
            ((RewardAd) ad).fail(errorCode, extra);
            return true;
        }
        return false;
    }

    /** Forgets every shown ad (between runs). */
    public static void reset() {
        onScreen.clear();
        noFill = false;
        latency = 0L;
    }
}

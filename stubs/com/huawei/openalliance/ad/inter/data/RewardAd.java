// Stand-in for Huawei's ads kit: a loaded reward video. It plays when a run calls AdStandIn.playToEnd, and
// closes when a run calls AdStandIn.close (before the end: no reward).
package com.huawei.openalliance.ad.inter.data;

import android.content.Context;
import android.os.SystemClock;

import com.huawei.openalliance.ad.inter.AdStandIn;
import com.huawei.openalliance.ad.inter.listeners.IRewardAdStatusListener;

public class RewardAd implements IRewardAd, AdStandIn.Shown {
    /** A loaded ad may be shown within an hour. */
    private static final long VALID_FOR = 60 * 60 * 1000L;

    private final String adId;
    private final long loadedAt = SystemClock.elapsedRealtime();
    private boolean shown;
    private boolean ended;
    private IRewardAdStatusListener listener;

    public RewardAd(String adId) {
        this.adId = adId;
    }

    @Override
    public boolean isValid() {
        return adId != null && !adId.isEmpty();
    }

    @Override
    public boolean isExpired() {
        return SystemClock.elapsedRealtime() - loadedAt > VALID_FOR;
    }

    @Override
    public boolean hasShown() {
        return shown;
    }

    @Override
    public void setMute(boolean mute) {
    }

    @Override
    public void show(Context context, final IRewardAdStatusListener l) {
        if (shown) {
            return;
        }
        shown = true;
        listener = l;
        AdStandIn.shown(this);
        AdStandIn.later(new Runnable() {
            @Override
            public void run() {
                listener.onAdShown();
            }
        }, 0);
    }

    @Override
    public void userClick() {
        listener.onAdClicked();
    }

    public void playToEnd() {
        if (!ended) {
            ended = true;
            listener.onAdCompleted();
            listener.onRewarded();
        }
    }

    @Override
    public void userClose() {
        AdStandIn.gone(this);
        listener.onAdClosed();
    }

    /** Playback breaks with the given codes; the ad stays on screen until the user closes it. */
    public void fail(int errorCode, int extra) {
        listener.onAdError(errorCode, extra);
    }
}

// Stand-in for Huawei's ads kit (InterstitialAd): one full-screen ad, loaded then shown, no network.
package com.huawei.openalliance.ad.inter;

import android.content.Context;

import com.huawei.openalliance.ad.inter.listeners.InterstitialAdListener;

public class InterstitialAd implements AdStandIn.Shown {
    private String adId;
    private InterstitialAdListener listener;
    private boolean loaded;

    public InterstitialAd(Context context) {
    }

    public void setAdId(String adId) {
        this.adId = adId;
    }

    public void setAdListener(InterstitialAdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        AdStandIn.answer(new Runnable() {
            @Override
            public void run() {
                if (AdStandIn.isNoFill() || adId == null || adId.isEmpty()) {
                    listener.onAdFailed(AdStandIn.NO_FILL);
                } else {
                    loaded = true;
                    listener.onAdLoaded();
                }
            }
        });
    }

    public boolean isLoaded() {
        return loaded;
    }

    /** Shows the loaded ad; the ad is used up. */
    public void show() {
        if (!loaded) {
            return;
        }
        loaded = false;
        AdStandIn.shown(this);
        AdStandIn.later(new Runnable() {
            @Override
            public void run() {
                listener.onAdOpened();
                listener.onAdImpression();
            }
        }, 0);
    }

    @Override
    public void userClick() {
        listener.onAdClicked();
        listener.onAdLeave();
    }

    @Override
    public void userClose() {
        AdStandIn.gone(this);
        listener.onAdClosed();
    }
}

// Stand-in for Huawei's ads kit (InterstitialAdListener): callbacks of an interstitial ad.
package com.huawei.openalliance.ad.inter.listeners;

public interface InterstitialAdListener {
    void onAdLoaded();

    void onAdFailed(int errorCode);

    void onAdOpened();

    void onAdImpression();

    void onAdClicked();

    void onAdLeave();

    void onAdClosed();
}

// Stand-in for Huawei's ads kit (BannerAdListener): callbacks of a banner view.
package com.huawei.openalliance.ad.inter.listeners;

public interface BannerAdListener {
    void onAdLoaded();

    void onAdFailedToLoad(int errorCode);

    void onAdClosed();
}

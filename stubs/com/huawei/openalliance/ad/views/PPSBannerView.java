// Stand-in for Huawei's ads kit (PPSBannerView): a banner view showing a plain coloured ad, no network.
package com.huawei.openalliance.ad.views;

import android.content.Context;
import android.graphics.Color;
import android.widget.FrameLayout;

import com.huawei.openalliance.ad.inter.AdStandIn;
import com.huawei.openalliance.ad.inter.data.BannerSize;
import com.huawei.openalliance.ad.inter.listeners.BannerAdListener;

public class PPSBannerView extends FrameLayout implements AdStandIn.Shown {
    private String adId;
    private BannerSize bannerSize = BannerSize.BANNER;
    private BannerAdListener listener;

    public PPSBannerView(Context context) {
        super(context);
    }

    public void setAdId(String adId) {
        this.adId = adId;
    }

    public void setBannerSize(BannerSize size) {
        bannerSize = size;
    }

    /**
     * Ignored in this stub: the seconds are never kept and a loaded banner never reloads, whereas
     * the kit's banner refreshes itself at this interval.
     */
    public void setBannerRefresh(long seconds) {
    }

    public void setAdListener(BannerAdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        AdStandIn.answer(new Runnable() {
            @Override
            public void run() {
                if (AdStandIn.isNoFill() || adId == null || adId.isEmpty()) {
                    listener.onAdFailedToLoad(AdStandIn.NO_FILL);
                    return;
                }
                float density = getResources().getDisplayMetrics().density;
                setMinimumHeight((int) (bannerSize.getHeight() * density));
                setBackgroundColor(Color.rgb(0x1e, 0x88, 0xe5));
                AdStandIn.shown(PPSBannerView.this);
                listener.onAdLoaded();
            }
        });
    }

    @Override
    public void userClick() {
    }

    /** The user taps the banner's close button. */
    @Override
    public void userClose() {
        AdStandIn.gone(this);
        listener.onAdClosed();
    }
}

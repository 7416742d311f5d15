// Stand-in for Huawei's ads kit (PPSSplashView): a splash ad view, no network. A loaded ad shows while the
// view is attached and dismisses itself after the splash display time, or when a run closes it.
package com.huawei.openalliance.ad.views;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.huawei.openalliance.ad.beans.parameter.AdSlotParam;
import com.huawei.openalliance.ad.inter.AdStandIn;
import com.huawei.openalliance.ad.inter.HiAdSplash;
import com.huawei.openalliance.ad.inter.listeners.AdActionListener;
import com.huawei.openalliance.ad.inter.listeners.AdListener;

public class PPSSplashView extends FrameLayout implements AdStandIn.Shown {
    private AdSlotParam slotParam;
    private int sloganResId;
    private View logo;
    private AdListener adListener;
    private AdActionListener actionListener;
    private boolean showing;

    private final Runnable dismiss = new Runnable() {
        @Override
        public void run() {
            userClose();
        }
    };

    public PPSSplashView(Context context) {
        super(context);
    }

    public PPSSplashView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdSlotParam(AdSlotParam param) {
        slotParam = param;
    }

    public void setSloganResId(int resId) {
        sloganResId = resId;
    }

    public void setLogo(View view) {
        logo = view;
    }

    /**
     * An empty body here: the resource is dropped, while the kit's splash view shows this logo in
     * its bottom area.
     */
    public void setLogoResId(int resId) {
    }

    /**
     * Also empty here: the kit shows this media name beside the logo, and this stub shows nothing.
     */
    public void setMediaNameResId(int resId) {
    }

    public void setAdListener(AdListener listener) {
        adListener = listener;
    }

    public void setAdActionListener(AdActionListener listener) {
        actionListener = listener;
    }

    /** Shows the slogan, then the ad when one is found; with no ad, the load fails. */
    public void loadAd() {
        if (sloganResId != 0) {
            setBackgroundResource(sloganResId);
        }
        AdStandIn.answer(new Runnable() {
            @Override
            public void run() {
                if (AdStandIn.isNoFill() || slotParam == null || slotParam.getAdIds().isEmpty()) {
                    adListener.onAdFailedToLoad(AdStandIn.NO_FILL);
                    return;
                }
                adListener.onAdLoaded();
                if (!isAttachedToWindow()) {
                    return;
                }
                showing = true;
                setBackgroundColor(Color.rgb(0xfb, 0x8c, 0x00));
                if (logo != null) {
                    logo.setVisibility(VISIBLE);
                }
                AdStandIn.shown(PPSSplashView.this);
                if (actionListener != null) {
                    actionListener.onAdShowed();
                }
                AdStandIn.later(dismiss, HiAdSplash.getInstance(getContext()).getSloganDefTime());
            }
        });
    }

    @Override
    public void userClick() {
        if (showing && actionListener != null) {
            actionListener.onAdClick();
        }
    }

    /** The user skips the ad, or its time is up. */
    @Override
    public void userClose() {
        if (!showing) {
            return;
        }
        showing = false;
        AdStandIn.cancel(dismiss);
        AdStandIn.gone(this);
        adListener.onAdDismissed();
    }
}

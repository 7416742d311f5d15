/*
 * Abstract base for the interstitial news view; it only hands the activity and view id to
 * NewsSoftViewHelper.
 */
package com.ixtenix.promo.news;

import android.app.Activity;

/**
 * Interstitial news view.
 */
public abstract class InterstitialNewsSoftViewHelper extends NewsSoftViewHelper {
    public InterstitialNewsSoftViewHelper(Activity activity, int viewId) {
        super(activity, viewId);
    }
}

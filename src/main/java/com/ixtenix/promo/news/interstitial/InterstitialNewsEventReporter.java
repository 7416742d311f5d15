package com.ixtenix.promo.news.interstitial;

import com.ixtenix.promo.news.NewsEventReporter;

/**
 * Interstitial news events, named "interstitial-...".
 */
public class InterstitialNewsEventReporter extends NewsEventReporter {
    /**
     * Fixes the kind, giving event names such as "interstitial-shown" and "interstitial-click".
     */
    public InterstitialNewsEventReporter() {
        super("interstitial");
    }
}

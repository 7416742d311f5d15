package com.ixtenix.promo.news.interstitial;

import com.ixtenix.promo.news.NewsManager;

import org.json.JSONObject;

/**
 * Interstitial news is not prepared on grid ready; fetchInterstitial reads the last grid data
 * and caches its images.
 */
public class InterstitialNewsManager extends NewsManager {
    protected InterstitialNewsDataParser interstitialNewsDataParser;

    public void setInterstitialNewsDataParser(InterstitialNewsDataParser interstitialNewsDataParser) {
        this.interstitialNewsDataParser = interstitialNewsDataParser;
    }

    @Override
    public void onGridData(JSONObject gridData) {
    }

    public void fetchInterstitial() {
        load(newsGridDataProxy.getGridData());
    }

    @Override
    protected void onNewsReadyChanged() {
        // Readiness is asked for when showing; the game is not told.
    }
}

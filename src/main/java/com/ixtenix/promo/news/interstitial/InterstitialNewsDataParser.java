package com.ixtenix.promo.news.interstitial;

import com.ixtenix.promo.news.NewsDataParser;

/**
 * Reads the grid reply's "interstitialNews" section.
 */
public class InterstitialNewsDataParser extends NewsDataParser {
    @Override
    protected String getSectionName() {
        return SECTION_INTERSTITIAL;
    }
}

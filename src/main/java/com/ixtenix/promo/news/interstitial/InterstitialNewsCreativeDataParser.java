package com.ixtenix.promo.news.interstitial;

import com.ixtenix.promo.news.NewsCreativeDataParser;

/**
 * Interstitial news creatives carry the common fields only.
 */
public class InterstitialNewsCreativeDataParser extends NewsCreativeDataParser {
}

package com.ixtenix.promo.news.interstitial;

import com.ixtenix.promo.news.NewsInteraction;

/**
 * Interstitial news interaction.
 */
public class InterstitialNewsInteraction extends NewsInteraction {
}

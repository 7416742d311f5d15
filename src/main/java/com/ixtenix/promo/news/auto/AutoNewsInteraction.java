package com.ixtenix.promo.news.auto;

import com.ixtenix.promo.news.NewsContext;
import com.ixtenix.promo.news.NewsInteraction;

/**
 * Auto news interaction: once shown, the auto news is not offered again this session.
 */
public class AutoNewsInteraction extends NewsInteraction {
    @Override
    public void shown(NewsContext newsContext) {
        super.shown(newsContext);
        ((AutoNewsManager) newsManager).setNewsShown();
    }
}

package com.ixtenix.promo.news;

import com.ixtenix.promo.news.ui.NewsPageFragment;

/**
 * Told by a news page when its creative has been set.
 */
public interface OnNewsPageController {
    void onCreativeSet(NewsPageFragment page);

    void onPanoramicCreativeSet(NewsPageFragment page);
}

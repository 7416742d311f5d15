package com.ixtenix.promo.news;

import com.ixtenix.promo.news.ui.NewsPageFragment;

/**
 * Told which news page is the primary (visible) one once its creative is shown.
 */
public interface OnNewsViewController {
    void onPrimaryPage(NewsPageFragment page);
}

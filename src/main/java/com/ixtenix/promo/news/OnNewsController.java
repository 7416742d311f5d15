package com.ixtenix.promo.news;

/**
 * What the news pages report back to the plugin: a creative clicked, the news closed.
 */
public interface OnNewsController {
    void onNewsCreativeClicked(NewsInteraction newsInteraction, NewsContext newsContext, NewsCreativeHandler ch);

    void onNewsClosed(NewsManager newsManager);
}

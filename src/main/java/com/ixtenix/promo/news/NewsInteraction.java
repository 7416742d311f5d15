/*
 * Sits between the news pages and one kind's reporter: each user action is forwarded as one event,
 * and a click also opens the creative's link in another activity. The manager and reporter are
 * injected through setters, and subclasses extend single steps, as auto news does on shown.
 */
package com.ixtenix.promo.news;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.ixtenix.funnetworks.util.Logger;

/**
 * What the user does with one news kind: the news shown, creatives seen and clicked, closed.
 */
public class NewsInteraction {
    /**
     * Taken from the runtime class, so log lines carry the subclass's name.
     */
    protected final String TAG = getClass().getSimpleName();
    protected NewsManager newsManager;
    protected NewsEventReporter newsEventReporter;

    public void setNewsManager(NewsManager newsManager) {
        this.newsManager = newsManager;
    }

    public NewsManager getNewsManager() {
        return newsManager;
    }

    public void setNewsEventReporter(NewsEventReporter newsEventReporter) {
        this.newsEventReporter = newsEventReporter;
    }

    public void shown(NewsContext newsContext) {
        newsEventReporter.shown(newsContext);
    }

    public void creativeShown(NewsContext newsContext, NewsCreativeHandler handler) {
        newsEventReporter.creativeShown(newsContext, handler);
    }

    /** Reports the click and opens the creative's URL; a creative without one only reports. */
    public void clicked(NewsContext newsContext, NewsCreativeHandler handler, Activity activity) {
        // The click is reported before the URL is checked, so creatives without a link still count
        // as clicked.
        newsEventReporter.clicked(newsContext, handler);
        String url = handler.getCreativeData().getClickUrl();
        if (url == null || url.length() == 0) {
            return;
        }
        // startActivity throws when no app can handle the URI; the exception is caught and logged
        // so a bad link does not break the page.
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception e) {
            Logger.warning(TAG, "Cannot open " + url, e);
        }
    }

    public void closed(NewsContext newsContext) {
        newsEventReporter.closed(newsContext);
    }
}

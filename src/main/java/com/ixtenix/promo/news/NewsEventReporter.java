/*
 * Turns each step of a news kind's life (data error, ready, image error, shown, creative seen or
 * clicked, closed) into one call to send, which builds one event and hands it to the tracker. The
 * kind is fixed at construction, while the context and tracker come through setters, and any event
 * raised before both are set is dropped rather than queued.
 */
package com.ixtenix.promo.news;

import android.content.Context;

import com.ixtenix.funnetworks.analytics.bigquery.BigQueryEvent;
import com.ixtenix.funnetworks.analytics.bigquery.BigQueryTracker;
import com.ixtenix.funnetworks.grid.GridManager;

/**
 * Sends one news kind's BigQuery events in the "promo-news" group, named "<kind>-<event>",
 * with the news id as p2 and the creative id as p5.
 */
public class NewsEventReporter {
    protected final String kind;
    protected Context context;
    protected NewsGridDataProxy newsGridDataProxy;
    protected BigQueryTracker bqTracker;

    public NewsEventReporter(String kind) {
        this.kind = kind;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void setNewsGridDataProxy(NewsGridDataProxy newsGridDataProxy) {
        this.newsGridDataProxy = newsGridDataProxy;
    }

    public void setBigQueryTracker(BigQueryTracker bqTracker) {
        this.bqTracker = bqTracker;
    }

    /**
     * No news id exists when the section could not be parsed, so p2 stays null and the exception's
     * text goes into p5 in place of a creative id; a null exception is sent as "null".
     */
    public void dataError(Exception e) {
        send("data-error", null, String.valueOf(e));
    }

    public void ready(NewsContext newsContext) {
        send("ready", newsContext.getId(), null);
    }

    public void imageError(NewsContext newsContext) {
        send("image-error", newsContext.getId(), null);
    }

    public void shown(NewsContext newsContext) {
        send("shown", newsContext.getId(), null);
    }

    public void creativeShown(NewsContext newsContext, NewsCreativeHandler handler) {
        send("creative-shown", newsContext.getId(), handler.getCreativeData().getId());
    }

    public void clicked(NewsContext newsContext, NewsCreativeHandler handler) {
        send("click", newsContext.getId(), handler.getCreativeData().getId());
    }

    public void closed(NewsContext newsContext) {
        send("closed", newsContext.getId(), null);
    }

    /**
     * Example: kind "auto" with event "creative-shown" gives the event name "auto-creative-shown",
     * with p2 the news id and p5 the creative id.
     */
    protected void send(String event, String p2, String p5) {
        // Returning instead of throwing lets the reporter be called before its setup is finished;
        // such events are simply lost.
        if (bqTracker == null || context == null) {
            return;
        }
        BigQueryEvent.Builder builder = new BigQueryEvent.Builder(GridManager.BQ_EVENT_GID_PROMO_NEWS, kind + "-" + event);
        builder.setP2(p2);
        builder.setP5(p5);
        bqTracker.addEvent(builder.build(context), false);
    }
}

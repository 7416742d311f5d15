/*
 * Each grid reply arrives through onGridData, goes through the kind's parser and, when it carries
 * a news id not already ready or loading, gets handlers whose images are downloaded on one
 * background thread; the outcome is posted back to the main thread. Two fields hold the state:
 * loadingNewsContext is the news being cached and currentNewsContext the one ready to show. Only
 * the most recent load can become current, while a reply without news clears the current one at
 * once. init needs the proxy set first, and subclasses hook into onNewsPending and
 * onNewsReadyChanged.
 */
package com.ixtenix.promo.news;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.promo.news.creative.image.PromoCreativeImageHandlerPool;
import com.ixtenix.talkingfriends.event.EventBus;

import org.json.JSONObject;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Keeps one news kind's current news. The kind's section is parsed from the grid data, its
 * creative images are cached in the background, and the news is ready once they all are.
 */
public abstract class NewsManager {
    public static final int EVENT_NEWS_READY = -23;
    public static final int EVENT_NEWS_PENDING = -24;
    public static final int EVENT_MANUAL_NEWS_BUTTON_READY = -26;

    /**
     * Static, so every manager of every kind shares this one thread: downloads run one at a time,
     * in the order queued, and never on the main thread.
     */
    private static final ExecutorService imageLoader = Executors.newSingleThreadExecutor();

    protected final String TAG = getClass().getSimpleName();
    /**
     * Bound to the main looper so results from the loader thread are handled on the main thread,
     * where the state fields are changed.
     */
    protected final Handler mainHandler = new Handler(Looper.getMainLooper());

    protected Context context;
    protected NewsGridDataProxy newsGridDataProxy;
    protected NewsDataParser newsDataParser;
    protected NewsEventReporter newsEventReporter;
    protected PromoCreativeImageHandlerPool imageHandlerPool;

    protected NewsContext currentNewsContext;
    /**
     * Set only while a new news's images are being fetched; onImagesLoaded compares against it by
     * identity to drop results that a newer reply has superseded.
     */
    private NewsContext loadingNewsContext;

    public void setContext(Context context) {
        this.context = context;
    }

    public void setNewsGridDataProxy(NewsGridDataProxy newsGridDataProxy) {
        this.newsGridDataProxy = newsGridDataProxy;
    }

    public void setNewsDataParser(NewsDataParser newsDataParser) {
        this.newsDataParser = newsDataParser;
    }

    public void setNewsEventReporter(NewsEventReporter newsEventReporter) {
        this.newsEventReporter = newsEventReporter;
    }

    public void setImageHandlerPool(PromoCreativeImageHandlerPool imageHandlerPool) {
        this.imageHandlerPool = imageHandlerPool;
    }

    public void init() {
        newsGridDataProxy.addNewsManager(this);
    }

    public boolean isNewsReady() {
        return currentNewsContext != null;
    }

    public NewsContext getCurrentNewsContext() {
        return currentNewsContext;
    }

    /** Called by the proxy with each new grid reply (null when there is none). */
    public void onGridData(JSONObject gridData) {
        load(gridData);
    }

    protected void load(JSONObject gridData) {
        NewsContext newsContext;
        try {
            newsContext = newsDataParser.parse(gridData);
        } catch (Exception e) {
            Logger.warning(TAG, "News section not readable", e);
            // A parse error is reported and then treated like a reply with no news, which clears
            // what was ready.
            newsEventReporter.dataError(e);
            newsContext = null;
        }

        if (newsContext == null) {
            // Forgetting the loading context makes its result be ignored when it arrives.
            loadingNewsContext = null;
            // Listeners hear only a real change: if nothing was ready, no event fires.
            if (currentNewsContext != null) {
                currentNewsContext = null;
                onNewsReadyChanged();
            }
            return;
        }
        // The same news is already ready (or on its way): nothing to do.
        NewsContext known = loadingNewsContext != null ? loadingNewsContext : currentNewsContext;
        // Example: current "n1" and a reply with "n1" again returns here, with no new download.
        // With "n1" loading and "n2" arriving, known is "n1", so "n2" replaces the load. With "n2"
        // loading while "n1" is current, a reply with "n1" does load again, since only the loading
        // one is compared.
        if (known != null && newsContext.getId().equals(known.getId())) {
            return;
        }

        // Handlers are built on the calling thread before the task is queued, so the loader thread
        // only reads the list.
        createHandlers(newsContext);
        loadingNewsContext = newsContext;
        onNewsPending(true);
        final NewsContext loading = newsContext;
        imageLoader.execute(new Runnable() {
            @Override
            public void run() {
                final boolean cached = loadImages(loading);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onImagesLoaded(loading, cached);
                    }
                });
            }
        });
    }

    protected void createHandlers(NewsContext newsContext) {
        for (NewsCreativeData creative : newsContext.getCreatives()) {
            newsContext.getCreativeHandlers().add(new NewsCreativeHandler(creative,
                    imageHandlerPool.getImageHandler(context, creative.getImageUrl())));
        }
    }

    /** Runs on the loader thread. True when every creative image is cached. */
    protected boolean loadImages(NewsContext newsContext) {
        boolean cached = true;
        for (NewsCreativeHandler handler : newsContext.getCreativeHandlers()) {
            // The non-short-circuit &= still tries every image after an earlier failure, so one
            // run caches as many images as it can.
            cached &= handler.getImageHandler().load();
        }
        return cached;
    }

    private void onImagesLoaded(NewsContext newsContext, boolean cached) {
        // Identity, not id: a newer load, or a reply without news, set the field to something
        // else.
        if (loadingNewsContext != newsContext) {
            return; // replaced by newer grid data meanwhile
        }
        loadingNewsContext = null;
        onNewsPending(false);
        // On failure the previous current news stays ready and only image-error is reported; since
        // the failed news is neither loading nor current, a later reply with the same id retries
        // it.
        if (cached) {
            currentNewsContext = newsContext;
            newsEventReporter.ready(newsContext);
            onNewsReadyChanged();
        } else {
            newsEventReporter.imageError(newsContext);
        }
    }

    protected void onNewsPending(boolean pending) {
    }

    protected void onNewsReadyChanged() {
        Logger.debug(TAG, "News ready: %s", isNewsReady());
        // Fires whether news became ready or stopped being ready, with no payload; receivers ask
        // isNewsReady.
        EventBus.getInstance().fireEvent(EVENT_NEWS_READY, null);
    }
}

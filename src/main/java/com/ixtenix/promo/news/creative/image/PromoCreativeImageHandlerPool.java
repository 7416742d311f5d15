/*
 * Keeps one handler per URL, so creatives of different kinds that share an image download and
 * cache it once. Handlers are never removed, and the cache pool must be set before the first
 * getImageHandler call.
 */
package com.ixtenix.promo.news.creative.image;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * One image handler per URL, shared by all news kinds and backed by the cache pool.
 */
public class PromoCreativeImageHandlerPool {
    private PromoCreativeImageCachePool cachePool;
    private final Map<String, PromoCreativeImageHandler> handlers = new HashMap<String, PromoCreativeImageHandler>();

    public void setCachePool(PromoCreativeImageCachePool cachePool) {
        this.cachePool = cachePool;
    }

    /**
     * The check and put happen under one lock, so two threads asking for a new URL cannot create
     * two handlers for it.
     */
    public synchronized PromoCreativeImageHandler getImageHandler(Context context, String url) {
        PromoCreativeImageHandler handler = handlers.get(url);
        if (handler == null) {
            handler = new PromoCreativeImageHandler(cachePool.getCache(context, url));
            handlers.put(url, handler);
        }
        return handler;
    }
}

/*
 * Maps each image URL to one cache object for the process, so every handler for that URL writes
 * and reads the same file in the app's cache folder.
 */
package com.ixtenix.promo.news.creative.image;

import android.content.Context;

import com.ixtenix.funnetworks.util.Util;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * One cache file per image URL, under the app's cache folder "promo-news".
 */
public class PromoCreativeImageCachePool {
    public static final String DIR = "promo-news";

    private final Map<String, PromoCreativeImageCache> caches = new HashMap<String, PromoCreativeImageCache>();

    /**
     * Synchronized so concurrent calls for one URL get the same cache object, whose synchronized
     * store then serializes writes to that file.
     */
    public synchronized PromoCreativeImageCache getCache(Context context, String url) {
        PromoCreativeImageCache cache = caches.get(url);
        if (cache == null) {
            // The same URL always gives the same path, so a file stored in an earlier run counts
            // as cached again.
            File file = new File(new File(context.getCacheDir(), DIR), Util.SHA1(url));
            cache = new PromoCreativeImageCache(url, file);
            caches.put(url, cache);
        }
        return cache;
    }
}

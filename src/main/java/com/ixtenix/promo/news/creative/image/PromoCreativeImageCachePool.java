package com.ixtenix.promo.news.creative.image;

import android.content.Context;

import java.io.File;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

/**
 * One cache file per image URL, under the app's cache folder "promo-news".
 */
public class PromoCreativeImageCachePool {
    public static final String DIR = "promo-news";

    private final Map<String, PromoCreativeImageCache> caches = new HashMap<String, PromoCreativeImageCache>();

    public synchronized PromoCreativeImageCache getCache(Context context, String url) {
        PromoCreativeImageCache cache = caches.get(url);
        if (cache == null) {
            File file = new File(new File(context.getCacheDir(), DIR), fileName(url));
            cache = new PromoCreativeImageCache(url, file);
            caches.put(url, cache);
        }
        return cache;
    }

    private static String fileName(String url) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(url.getBytes("UTF-8"));
            return String.format("%040x", new BigInteger(1, digest));
        } catch (Exception e) {
            return Integer.toHexString(url.hashCode());
        }
    }
}

package com.ixtenix.promo.news.creative.image;

import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.Util;

import java.net.URL;
import java.net.URLConnection;

/**
 * Downloads one creative image into its cache and hands out the cached bytes.
 */
public class PromoCreativeImageHandler {
    private static final String TAG = "PromoCreativeImageHandler";
    private static final int TIMEOUT_MILLIS = 15000;

    private final PromoCreativeImageCache cache;

    public PromoCreativeImageHandler(PromoCreativeImageCache cache) {
        this.cache = cache;
    }

    public PromoCreativeImageCache getCache() {
        return cache;
    }

    /** The cached image bytes, or null when the image is not cached. */
    public byte[] getData() {
        return cache.getData();
    }

    /**
     * Blocks while downloading, so it runs off the UI thread. Returns true when the image is cached.
     */
    public boolean load() {
        if (cache.isCached()) {
            return true;
        }
        try {
            URLConnection connection = new URL(cache.getUrl()).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            byte[] data = Util.readAll(connection.getInputStream());
            if (data.length == 0) {
                return false;
            }
            cache.store(data);
            return true;
        } catch (Exception e) {
            Logger.warning(TAG, "Image download failed: " + cache.getUrl(), e);
            return false;
        }
    }
}

/*
 * Pairs one parsed creative with the shared image handler for its image URL, so pages and
 * reporters reach both the creative's ids and its cached bytes through one object.
 */
package com.ixtenix.promo.news;

import com.ixtenix.promo.news.creative.image.PromoCreativeImageHandler;

/**
 * A creative together with the handler of its cached image.
 */
public class NewsCreativeHandler {
    private final NewsCreativeData creativeData;
    private final PromoCreativeImageHandler imageHandler;

    public NewsCreativeHandler(NewsCreativeData creativeData, PromoCreativeImageHandler imageHandler) {
        this.creativeData = creativeData;
        this.imageHandler = imageHandler;
    }

    public NewsCreativeData getCreativeData() {
        return creativeData;
    }

    public PromoCreativeImageHandler getImageHandler() {
        return imageHandler;
    }

    /**
     * Reads the cache file on each call, so this stays null until the handler's load has
     * downloaded and stored the image.
     */
    public byte[] getImageData() {
        return imageHandler.getData();
    }
}

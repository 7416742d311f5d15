package com.ixtenix.promo.news;

/**
 * One creative of a news item: its image and where a click leads.
 */
public class NewsCreativeData {
    private final String id;
    private final String imageUrl;
    private final String clickUrl;

    public NewsCreativeData(String id, String imageUrl, String clickUrl) {
        this.id = id;
        this.imageUrl = imageUrl;
        this.clickUrl = clickUrl;
    }

    public String getId() {
        return id;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getClickUrl() {
        return clickUrl;
    }
}

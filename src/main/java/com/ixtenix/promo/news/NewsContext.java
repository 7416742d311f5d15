package com.ixtenix.promo.news;

import java.util.ArrayList;
import java.util.List;

/**
 * One news item of a kind as read from the grid: its creatives and, once the manager has set
 * them up, their handlers.
 */
public class NewsContext {
    private final String id;
    private final List<NewsCreativeData> creatives;
    private final Object data;
    private final List<NewsCreativeHandler> creativeHandlers = new ArrayList<NewsCreativeHandler>();

    public NewsContext(String id, List<NewsCreativeData> creatives, Object data) {
        this.id = id;
        this.creatives = creatives;
        this.data = data;
    }

    public String getId() {
        return id;
    }

    public List<NewsCreativeData> getCreatives() {
        return creatives;
    }

    /** The kind's own data (ManualNewsData for manual news), or null. */
    public Object getData() {
        return data;
    }

    public List<NewsCreativeHandler> getCreativeHandlers() {
        return creativeHandlers;
    }
}

package com.ixtenix.promo.news;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads one entry of a news section's "creatives": "id" and "imageUrl" (required), "clickUrl".
 */
public class NewsCreativeDataParser {
    public NewsCreativeData parse(JSONObject creative) throws JSONException {
        return new NewsCreativeData(creative.getString("id"), creative.getString("imageUrl"),
                creative.optString("clickUrl", null));
    }
}

/*
 * Turns one creative JSON object into a ManualNewsCreativeData by letting the parent parser read
 * the common fields, then adding the two button fields.
 */
package com.ixtenix.promo.news.manual;

import com.ixtenix.promo.news.NewsCreativeData;
import com.ixtenix.promo.news.NewsCreativeDataParser;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Manual creatives add "buttonImageUrl" and "buttonEffect" (both optional).
 */
public class ManualNewsCreativeDataParser extends NewsCreativeDataParser {
    @Override
    public NewsCreativeData parse(JSONObject creative) throws JSONException {
        // The parent's result serves only as a carrier: its three values are copied into the
        // manual subtype, so callers can cast what parse returns.
        NewsCreativeData common = super.parse(creative);
        // optString with a null fallback gives null for an absent key, which ManualNewsManager
        // treats as no button image.
        return new ManualNewsCreativeData(common.getId(), common.getImageUrl(), common.getClickUrl(),
                creative.optString("buttonImageUrl", null), creative.optString("buttonEffect", null));
    }
}

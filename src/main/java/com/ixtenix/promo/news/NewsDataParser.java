package com.ixtenix.promo.news;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads one kind's section of the grid reply into a news context: {"id": ..., "creatives": [...]}.
 * A reply without the section, or a section without creatives, gives no news.
 */
public abstract class NewsDataParser {
    public static final String SECTION_AUTO = "autoNews";
    public static final String SECTION_MANUAL = "manualNews";
    public static final String SECTION_INTERSTITIAL = "interstitialNews";

    protected NewsCreativeDataParser creativeDataParser;

    public void setCreativeDataParser(NewsCreativeDataParser creativeDataParser) {
        this.creativeDataParser = creativeDataParser;
    }

    protected abstract String getSectionName();

    /** The kind's own data kept in the context; none by default. */
    protected Object parseData(JSONObject section) throws JSONException {
        return null;
    }

    public NewsContext parse(JSONObject gridData) throws JSONException {
        JSONObject section = gridData == null ? null : gridData.optJSONObject(getSectionName());
        if (section == null) {
            return null;
        }
        JSONArray array = section.getJSONArray("creatives");
        List<NewsCreativeData> creatives = new ArrayList<NewsCreativeData>();
        for (int i = 0; i < array.length(); i++) {
            creatives.add(creativeDataParser.parse(array.getJSONObject(i)));
        }
        if (creatives.isEmpty()) {
            return null;
        }
        return new NewsContext(section.getString("id"), creatives, parseData(section));
    }
}

/*
 * Builds manual news' own data from its reply section. A present placements array becomes a new
 * policy holding each entry. An absent array leaves the policy null, which ManualNewsManager
 * reports as the default placement.
 */
package com.ixtenix.promo.news.manual;

import com.ixtenix.promo.news.NewsDataParser;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the grid reply's "manualNews" section; its optional "placements" array is the placement
 * policy.
 */
public class ManualNewsDataParser extends NewsDataParser {
    @Override
    protected String getSectionName() {
        return SECTION_MANUAL;
    }

    @Override
    protected Object parseData(JSONObject section) throws JSONException {
        // Null and empty differ here: an empty array gives a policy with no placements, whose
        // string is empty rather than "default".
        ManualNewsPlacementPolicy policy = null;
        JSONArray placements = section.optJSONArray("placements");
        if (placements != null) {
            policy = new ManualNewsPlacementPolicy();
            for (int i = 0; i < placements.length(); i++) {
                // Repeated entries collapse, since the policy keeps a set in first-seen order.
                policy.add(placements.getString(i));
            }
        }
        return new ManualNewsData(policy);
    }
}

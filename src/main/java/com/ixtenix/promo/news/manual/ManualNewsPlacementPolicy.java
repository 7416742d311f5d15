package com.ixtenix.promo.news.manual;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The placements manual news may open on. DEFAULT is the game's news button.
 */
public class ManualNewsPlacementPolicy {
    public static final String DEFAULT = "default";

    private final Set<String> placements = new LinkedHashSet<String>();

    public void add(String placementId) {
        placements.add(placementId);
    }

    public boolean contains(String placementId) {
        return placements.contains(placementId);
    }

    /** The placements, comma separated. */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (String placement : placements) {
            sb.append(sb.length() > 0 ? "," : "").append(placement);
        }
        return sb.toString();
    }
}

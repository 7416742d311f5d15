/*
 * Adds manual news state to the shared interaction: a non-classic flag, the placement the news
 * opened on, and a record of creatives seen. creativeShown fills that record, and
 * getRecommendedUpcomingButtonHandler reads it to pick the next button. The shown and button
 * methods cast the inherited reporter, so it must be a ManualNewsEventReporter or they throw
 * ClassCastException.
 */
package com.ixtenix.promo.news.manual;

import com.ixtenix.promo.news.NewsContext;
import com.ixtenix.promo.news.NewsCreativeHandler;
import com.ixtenix.promo.news.NewsInteraction;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Manual news interaction. The recommended button is the one of the first creative not yet seen
 * in the pager, or the first one once all have been seen.
 */
public class ManualNewsInteraction extends NewsInteraction {
    private boolean nonClassicEnabled;
    private String placementId;
    /**
     * Keys join news id and creative id as "newsId/creativeId", so a creative seen in one news
     * does not count for another; nothing here ever removes a key.
     */
    private final Set<String> seenCreatives = new HashSet<String>();

    public void setNonClassicEnabled(boolean nonClassicEnabled) {
        this.nonClassicEnabled = nonClassicEnabled;
    }

    public boolean isNonClassicEnabled() {
        return nonClassicEnabled;
    }

    /**
     * Read by shown, so it has to be set before shown runs for the event to name the placement.
     */
    public void setPlacementId(String placementId) {
        this.placementId = placementId;
    }

    /** The shown event names the placement the news opened on (none for the button). */
    @Override
    public void shown(NewsContext newsContext) {
        ((ManualNewsEventReporter) newsEventReporter).shown(newsContext, placementId);
    }

    @Override
    public void creativeShown(NewsContext newsContext, NewsCreativeHandler handler) {
        super.creativeShown(newsContext, handler);
        seenCreatives.add(newsContext.getId() + "/" + handler.getCreativeData().getId());
    }

    public ManualNewsButtonHandler getRecommendedUpcomingButtonHandler(NewsContext newsContext) {
        List<ManualNewsButtonHandler> handlers = ((ManualNewsData) newsContext.getData()).getButtonHandlers();
        for (ManualNewsButtonHandler handler : handlers) {
            // Example: with handlers for creatives a, b and c, where a and c are seen, b is
            // returned; once all three are seen the loop finds none and a, the first, is returned.
            if (!seenCreatives.contains(newsContext.getId() + "/" + handler.getCreativeData().getId())) {
                return handler;
            }
        }
        // Null when the news has no button handlers at all.
        return handlers.isEmpty() ? null : handlers.get(0);
    }

    public void buttonShown(ManualNewsButtonHandler handler) {
        ((ManualNewsEventReporter) newsEventReporter).buttonShown(handler);
    }

    public void buttonClicked(ManualNewsButtonHandler handler) {
        ((ManualNewsEventReporter) newsEventReporter).buttonClicked(handler);
    }

    public void buttonTextureLoadFailed(NewsContext newsContext, ManualNewsButtonHandler handler) {
        ((ManualNewsEventReporter) newsEventReporter).buttonTextureLoadFailed(newsContext, handler);
    }
}

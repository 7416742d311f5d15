/*
 * Sends manual news events through the parent reporter under the name manual. Each method passes
 * an event name, a news id or null, and a placement or creative id.
 */
package com.ixtenix.promo.news.manual;

import com.ixtenix.promo.news.NewsContext;
import com.ixtenix.promo.news.NewsEventReporter;

/**
 * Manual news events, named "manual-...", with the button's own events.
 */
public class ManualNewsEventReporter extends NewsEventReporter {
    public ManualNewsEventReporter() {
        super("manual");
    }

    public void shown(NewsContext newsContext, String placementId) {
        // The placement id is whatever the interaction holds, and may be null if none was set.
        send("shown", newsContext.getId(), placementId);
    }

    public void buttonShown(ManualNewsButtonHandler handler) {
        // Button events carry no news id; the creative id alone tells which button.
        send("button-shown", null, handler.getCreativeData().getId());
    }

    public void buttonClicked(ManualNewsButtonHandler handler) {
        send("button-click", null, handler.getCreativeData().getId());
    }

    public void buttonTextureLoadFailed(NewsContext newsContext, ManualNewsButtonHandler handler) {
        // A texture failure may come without a news context, so the news id is sent as null
        // instead of being read from it.
        send("button-texture-error", newsContext == null ? null : newsContext.getId(),
                handler.getCreativeData().getId());
    }
}

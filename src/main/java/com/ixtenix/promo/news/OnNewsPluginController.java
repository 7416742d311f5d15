package com.ixtenix.promo.news;

/**
 * The game's side of the news plugin: readiness, the manual news button and close events.
 */
public interface OnNewsPluginController {
    /** filePath is the cached button image, "default" for the default image; both null hide the button. */
    void onManualNewsBtnUpdate(String filePath, String buttonEffect);

    void onNewsClosed(NewsManager newsManager);

    void onNewsCanceled();

    void onAutoNewsReady(boolean ready);

    /** The placements manual news can open on, comma separated; empty when it is not ready. */
    void onManualNewsReady(String placementsReady);

    void onAutoNewsPending(boolean pending);

    /** True clears the auto news shown state at start, so it can be offered again. */
    boolean onAutoNewsResetOnStart();
}

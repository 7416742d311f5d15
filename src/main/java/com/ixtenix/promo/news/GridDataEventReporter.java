package com.ixtenix.promo.news;

import android.content.Context;

import com.ixtenix.funnetworks.analytics.bigquery.BigQueryEvent;
import com.ixtenix.funnetworks.analytics.bigquery.BigQueryTracker;
import com.ixtenix.funnetworks.grid.GridManager;

import org.json.JSONObject;

/**
 * Sends the promo news BigQuery events about the app's side: sessions, the first scene, the news
 * sections found in the grid reply; queued events go to the backend on resume and pause.
 */
public class GridDataEventReporter {
    private BigQueryTracker bqTracker;
    private Context context;

    public void setBigQueryTracker(BigQueryTracker bqTracker) {
        this.bqTracker = bqTracker;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void init() {
    }

    public void onNewSession() {
        send("session-start", null, null);
    }

    public void onFirstSceneInit() {
        send("first-scene-init", null, null);
    }

    public void onAppResume() {
        if (bqTracker != null) {
            bqTracker.sendEventsToBackend(false, false);
        }
    }

    public void onAppPause(boolean keepServices) {
        if (bqTracker != null) {
            bqTracker.sendEventsToBackend(!keepServices, false);
        }
    }

    /** Reports which news sections the grid reply carries (p2), or that it has none. */
    public void onGridData(JSONObject gridData) {
        StringBuilder kinds = new StringBuilder();
        String[] sections = {NewsDataParser.SECTION_AUTO, NewsDataParser.SECTION_MANUAL,
                NewsDataParser.SECTION_INTERSTITIAL};
        for (String section : sections) {
            if (gridData != null && gridData.has(section)) {
                kinds.append(kinds.length() > 0 ? "," : "").append(section);
            }
        }
        send(kinds.length() > 0 ? "data-ready" : "data-empty", kinds.toString(), null);
    }

    protected void send(String event, String p2, String p5) {
        if (bqTracker == null || context == null) {
            return;
        }
        BigQueryEvent.Builder builder = new BigQueryEvent.Builder(GridManager.BQ_EVENT_GID_PROMO_NEWS, event);
        builder.setP2(p2);
        builder.setP5(p5);
        bqTracker.addEvent(builder.build(context), false);
    }
}

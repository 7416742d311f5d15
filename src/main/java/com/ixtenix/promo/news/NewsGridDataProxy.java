package com.ixtenix.promo.news;

import android.content.Context;

import com.ixtenix.funnetworks.grid.GridManager;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.Util;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Hands the news managers the grid reply that GridManager stored. On grid ready the stored reply
 * is read again and every registered manager gets it.
 */
public class NewsGridDataProxy {
    private static final String TAG = "NewsGridDataProxy";

    private Context context;
    private GridDataEventReporter gridDataEventReporter;
    private final List<NewsManager> managers = new ArrayList<NewsManager>();
    private JSONObject gridData;

    public void setContext(Context context) {
        this.context = context;
    }

    public void setGridDataEventReporter(GridDataEventReporter gridDataEventReporter) {
        this.gridDataEventReporter = gridDataEventReporter;
    }

    public void init() {
        managers.clear();
        gridData = null;
    }

    public void addNewsManager(NewsManager manager) {
        managers.add(manager);
    }

    /** The last grid reply read, or null before the grid is ready or when it can't be read. */
    public JSONObject getGridData() {
        return gridData;
    }

    public void onGridReady() {
        try {
            String reply = Util.retrieveData(context, GridManager.FILE_JSON_RESPONSE);
            gridData = reply == null ? null : new JSONObject(reply);
        } catch (Exception e) {
            Logger.warning(TAG, "Stored grid reply not readable", e);
            gridData = null;
        }
        if (gridDataEventReporter != null) {
            gridDataEventReporter.onGridData(gridData);
        }
        for (NewsManager manager : managers) {
            manager.onGridData(gridData);
        }
    }
}

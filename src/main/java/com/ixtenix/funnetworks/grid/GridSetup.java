package com.ixtenix.funnetworks.grid;

import android.content.Context;
import android.view.View;

import com.ixtenix.funnetworks.GridRefreshReason;
import com.ixtenix.funnetworks.util.Logger;

/**
 * Decides when the grid is downloaded: one download at a time, once GRID_CHECK_INTERVAL_MILLIS
 * have passed since the last one, or at once for any refresh reason but NONE.
 */
public class GridSetup {

    private static final String TAG = "GridSetup";

    private final GridManager gridManager;
    private boolean checking;

    public GridSetup(GridManager gridManager) {
        this.gridManager = gridManager;
    }

    public synchronized void checkGrid(String pid, GridRefreshReason reason) {
        if (checking) {
            Logger.debug(TAG, "Grid download already running");
            return;
        }
        long lastGridDownload = gridManager.activity.getSharedPreferences(GridManager.PREFS, Context.MODE_PRIVATE).getLong("lastGridDownload", 0);
        if (reason == GridRefreshReason.NONE && System.currentTimeMillis() - lastGridDownload < GridManager.GRID_CHECK_INTERVAL_MILLIS) {
            Logger.debug(TAG, "Grid still fresh");
            return;
        }
        checking = true;
        gridManager.setupGrid(pid, reason);
    }

    /**
     * Ends the running check and tells the grid-ready callback.
     */
    public void downloadFinished() {
        synchronized (this) {
            checking = false;
        }
        GridManager.OnGridReadyCallback callback = gridManager.getOnGridReadyCallback();
        if (callback != null) {
            callback.onGridReady();
        }
    }

    /**
     * Shows the activity's grid button, when it has one.
     */
    public void showGridButton() {
        gridManager.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                View button = gridManager.activity.findViewById(gridManager.gridButtonId);
                if (button != null) {
                    button.setVisibility(View.VISIBLE);
                }
            }
        });
    }
}

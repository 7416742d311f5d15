package com.ixtenix.funnetworks.consent;

import android.content.Context;

import com.ixtenix.funnetworks.grid.ConsentGrid;

import org.json.JSONObject;

/**
 * Holds the consent settings the grid sent, reloading them when a new grid brings them.
 */
public class ConsentTool {

    private static ConsentTool instance;

    private final Context context;
    private JSONObject consentGrid;

    private ConsentTool(Context context) {
        this.context = context;
        consentGrid = ConsentGrid.load(context);
    }

    public static synchronized ConsentTool getInstance(Context context) {
        if (instance == null) {
            instance = new ConsentTool(context.getApplicationContext());
        }
        return instance;
    }

    public synchronized void onReceiveNewGrid() {
        consentGrid = ConsentGrid.load(context);
    }
}

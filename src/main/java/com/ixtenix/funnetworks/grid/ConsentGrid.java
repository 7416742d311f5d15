package com.ixtenix.funnetworks.grid;

import android.content.Context;

import org.json.JSONObject;

/**
 * The consent settings ("pC"."iGC") of the last grid reply.
 */
public class ConsentGrid {

    static final String PREF_CONSENT_GRID = "consentGrid";

    public static void onReceiveNewGrid(JSONObject iGC, Context context) {
        context.getSharedPreferences(GridManager.PREFS, Context.MODE_PRIVATE).edit().putString(PREF_CONSENT_GRID, iGC.toString()).apply();
    }
}

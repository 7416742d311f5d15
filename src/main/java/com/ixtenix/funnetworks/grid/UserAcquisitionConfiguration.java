package com.ixtenix.funnetworks.grid;

import android.content.Context;

import org.json.JSONObject;

/**
 * The user acquisition settings ("uAC") of the last grid reply, kept in the preferences.
 */
public class UserAcquisitionConfiguration {

    static final String PREF_UAC = "userAcquisitionConfiguration";

    public static void onReceiveNewGrid(JSONObject uAC, Context context) {
        context.getSharedPreferences(GridManager.PREFS, Context.MODE_PRIVATE).edit().putString(PREF_UAC, uAC.toString()).apply();
    }
}

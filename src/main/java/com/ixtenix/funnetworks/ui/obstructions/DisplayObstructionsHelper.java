package com.ixtenix.funnetworks.ui.obstructions;

import android.content.Context;

import com.ixtenix.funnetworks.util.Logger;

import org.json.JSONObject;

/**
 * The display obstructions (notches, cut-outs) config the grid sends as "dI"."dOI".
 */
public class DisplayObstructionsHelper {

    private static final String TAG = "DisplayObstructions";
    private static JSONObject config;

    /**
     * Takes the new config; null or unreadable text leaves none.
     */
    public static synchronized void initDisplayObstructionsOnRemoteConfigChange(Context context, String configJson) {
        config = null;
        if (configJson == null) {
            return;
        }
        try {
            config = new JSONObject(configJson);
        } catch (Exception e) {
            Logger.warning(TAG, "Bad display obstructions config: %s", configJson);
        }
    }
}

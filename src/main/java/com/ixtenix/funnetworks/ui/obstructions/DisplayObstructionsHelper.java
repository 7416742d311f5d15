package com.ixtenix.funnetworks.ui.obstructions;

import android.content.Context;

/**
 * The display obstructions (notches, cut-outs) config the grid sends as "dI"."dOI". Nothing in the
 * program lays out around it, so it is not kept.
 */
public class DisplayObstructionsHelper {

    public static synchronized void initDisplayObstructionsOnRemoteConfigChange(Context context, String configJson) {
    }
}

package com.ixtenix.funnetworks.consent;

import android.content.Context;

/**
 * Told when a new grid brought consent settings (ConsentGrid stores them); nothing in the program
 * reads them back.
 */
public class ConsentTool {

    private static ConsentTool instance;

    public static synchronized ConsentTool getInstance(Context context) {
        if (instance == null) {
            instance = new ConsentTool();
        }
        return instance;
    }

    public synchronized void onReceiveNewGrid() {
    }
}

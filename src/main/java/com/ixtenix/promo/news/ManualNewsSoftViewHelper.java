package com.ixtenix.promo.news;

import android.app.Activity;

/**
 * Manual news view. A non-classic show opens the news for a placement instead of the button.
 */
public abstract class ManualNewsSoftViewHelper extends NewsSoftViewHelper {
    protected boolean nonClassicEnabled;
    protected String placementId;

    public ManualNewsSoftViewHelper(Activity activity, int viewId) {
        super(activity, viewId);
    }

    @Override
    public void show() {
        if (!isShown()) {
            nonClassicEnabled = false;
            placementId = null;
            super.show();
        }
    }

    public void showNonClassic(String placementId) {
        if (!isShown()) {
            nonClassicEnabled = true;
            this.placementId = placementId;
            super.show();
        }
    }
}

/*
 * Abstract base for the auto news view; it only hands the activity and view id to
 * NewsSoftViewHelper.
 */
package com.ixtenix.promo.news;

import android.app.Activity;

/**
 * Auto news view.
 */
public abstract class AutoNewsSoftViewHelper extends NewsSoftViewHelper {
    public AutoNewsSoftViewHelper(Activity activity, int viewId) {
        super(activity, viewId);
    }
}

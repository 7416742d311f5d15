package com.ixtenix.promo.news;

import android.app.Activity;
import android.app.Dialog;

/**
 * The shown state of one news kind's view in the plugin's dialog. Subclasses open the view in
 * showInternal and close it in hideImpl. A show counts only when the view with viewId ended up
 * in the dialog.
 */
public abstract class NewsSoftViewHelper {
    protected final int viewId;
    protected Dialog dialog;
    private boolean shown;

    public NewsSoftViewHelper(Activity activity, int viewId) {
        this.viewId = viewId;
    }

    public void setDialog(Dialog dialog) {
        this.dialog = dialog;
    }

    public boolean isShown() {
        return shown;
    }

    public void show() {
        if (shown) {
            return;
        }
        shown = true;
        showInternal();
        shown = dialog != null && dialog.findViewById(viewId) != null;
    }

    protected void showInternal() {
    }

    public void hide() {
        if (!shown) {
            return;
        }
        shown = false;
        hideImpl();
    }

    public void hideImpl() {
    }

    /** Back closes the shown news. */
    public void onBackPressed() {
        hide();
    }
}

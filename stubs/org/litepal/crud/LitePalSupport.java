package org.litepal.crud;

import android.util.Log;

import org.litepal.LitePal;

/**
 * Stand-in for LitePal's model base class: save inserts the model's fields as a new row.
 */
public class LitePalSupport {

    public boolean save() {
        try {
            return LitePal.insert(this) != -1;
        } catch (Exception e) {
            Log.e("LitePal", "save failed", e);
            return false;
        }
    }
}

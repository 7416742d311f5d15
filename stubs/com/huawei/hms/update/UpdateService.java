package com.huawei.hms.update;

import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for Huawei's app-update service. The stand-in's store holds no newer version of any app.
 */
public final class UpdateService {
    private UpdateService() {
    }

    /** The update screen when the store holds a newer version, else null. */
    public static Intent checkAppUpdate(Context context) {
        return null;
    }
}

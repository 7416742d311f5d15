package com.huawei.hms.update;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;

/**
 * Stand-in for Huawei's app-update service. The stand-in's store keeps, on the device, the version code it offers
 * for this app; only setStoreVersionCode (a test's own call) sets it, and with none set the store holds no newer
 * version.
 */
public final class UpdateService {
    private static final String PREFS = "hms_update_store";
    private static final String KEY_VERSION_CODE = "storeVersionCode";

    private UpdateService() {
    }

    /** The version code the store offers for this app from now on. */
    public static void setStoreVersionCode(Context context, long versionCode) {
        prefs(context).edit().putLong(KEY_VERSION_CODE, versionCode).apply();
    }

    /**
     * The update screen (the store's details page of this app) when the store's version is newer than the installed
     * one, else null.
     */
    public static Intent checkAppUpdate(Context context) {
        long installed;
        try {
            installed = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).getLongVersionCode();
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
        if (prefs(context).getLong(KEY_VERSION_CODE, 0) <= installed) {
            return null;
        }
        return new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName()));
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}

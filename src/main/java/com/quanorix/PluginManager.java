package com.quanorix;

import android.content.Context;
import android.util.Log;

import com.quanorix.internal.Plugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Finds plugins by file name: in the app's plugin dir, or installed there from the assets the app
 * ships them in. Initialization loads the plugin once a process, so nothing is kept here.
 */
public class PluginManager {
    private static PluginManager instance;
    private final Context context;

    private PluginManager(Context context) {
        this.context = context;
    }

    public static synchronized PluginManager getInstance(Context context) {
        if (instance == null) {
            instance = new PluginManager(context);
        }
        return instance;
    }

    /**
     * Returns null when no file of that name is installed or shipped.
     */
    public synchronized Plugin getPlugin(String name) {
        File file = new File(context.getDir("plugin", Context.MODE_PRIVATE), name);
        if (!file.exists() && !install(name, file)) {
            return null;
        }
        return new Plugin(context, file);
    }

    private boolean install(String name, File file) {
        try (InputStream in = context.getAssets().open(name); OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return true;
        } catch (Exception e) {
            Log.i("LogUtils", "no plugin " + name + " : " + e);
            file.delete();
            return false;
        }
    }
}

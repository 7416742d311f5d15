package com.quanorix.internal;

import android.content.Context;

import dalvik.system.DexClassLoader;

import java.io.File;

/**
 * An installed plugin file and the class loader over it. The loader's parent is the app's own
 * loader, which it asks first.
 */
public class Plugin {
    private final DexClassLoader classLoader;

    public Plugin(Context context, File file) {
        File optimized = context.getDir("plugin_opt", Context.MODE_PRIVATE);
        classLoader = new DexClassLoader(file.getPath(), optimized.getPath(), null, context.getClassLoader());
    }

    public ClassLoader getClassLoader() {
        return classLoader;
    }
}

package com.quanorix;

/**
 * Hears the outcome of the plugin load started by Initialization.init.
 */
public interface LoaderListener {
    void onLoadSuccess();

    void onLoadFail();
}

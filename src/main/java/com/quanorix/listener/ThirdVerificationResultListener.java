package com.quanorix.listener;

/**
 * Hears the plugin's answer about a third-party verification handed to the plugin.
 */
public interface ThirdVerificationResultListener {
    void onSuccess(String result);

    void onFail(String result, int statusCode);
}

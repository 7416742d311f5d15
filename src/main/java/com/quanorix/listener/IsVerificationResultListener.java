package com.quanorix.listener;

/**
 * Hears the plugin's answer about the real-name state (or the verification info) asked for.
 */
public interface IsVerificationResultListener {
    void onSuccess(String result);

    void onFail(String result, int statusCode);
}

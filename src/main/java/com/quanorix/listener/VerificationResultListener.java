package com.quanorix.listener;

/**
 * Hears the plugin's answer about the ID card verification.
 */
public interface VerificationResultListener {
    void onSuccess(String result);

    void onFail(String result, int statusCode);
}

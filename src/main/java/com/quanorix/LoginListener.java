package com.quanorix;

/**
 * Hears the plugin's login and logout answers.
 */
public interface LoginListener {
    void onLoginSuccess(String mode, String accountName, int accountType, String openId, String accessToken);

    void onLogoutSuccess();

    void onError(int errorCode, String errorMsg);
}

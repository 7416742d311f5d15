package com.huawei.hms.account;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.util.UUID;

/**
 * Stand-in for Huawei's sign-in screen: signs in the device's local account (created on first use) and returns
 * its openId to the caller.
 */
public class SignInActivity extends Activity {
    private static final String KEY_LOCAL = "localOpenId";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences prefs = AccountService.prefs(this);
        String openId = prefs.getString(KEY_LOCAL, null);
        if (openId == null) {
            openId = UUID.randomUUID().toString();
            prefs.edit().putString(KEY_LOCAL, openId).apply();
        }
        setResult(RESULT_OK, new Intent().putExtra(AccountService.EXTRA_OPEN_ID, openId));
        finish();
    }
}

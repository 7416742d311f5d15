package com.huawei.hms.account;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

/**
 * Stand-in for Huawei's account service (HMS sign-in). A plain local account: SignInActivity signs it in and
 * returns its openId as the activity result; silent sign-in finds an account only after one has signed in once.
 */
public final class AccountService {
    public static final String EXTRA_OPEN_ID = "hms.account.openId";
    private static final String PREFS = "hms_account";
    private static final String KEY_SIGNED_IN = "signedInOpenId";

    private AccountService() {
    }

    /** The openId of the account signed in before on this device, or null. */
    public static String silentSignIn(Context context) {
        return prefs(context).getString(KEY_SIGNED_IN, null);
    }

    public static Intent getSignInIntent(Context context) {
        return new Intent(context, SignInActivity.class);
    }

    /** Reads the sign-in screen's result and remembers its account; null when nobody signed in. */
    public static String parseSignInResult(Context context, Intent data) {
        String openId = data == null ? null : data.getStringExtra(EXTRA_OPEN_ID);
        if (openId != null) {
            prefs(context).edit().putString(KEY_SIGNED_IN, openId).apply();
        }
        return openId;
    }

    static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}

package com.ixtenix.funnetworks.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixtenix.funnetworks.grid.GridManager;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * The user's country: one the user chose, else the one the grid reported, else the device's.
 * The grid's "sCCO" flag says whether a user may choose it.
 */
public class CountryManager {

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(GridManager.PREFS, Context.MODE_PRIVATE);
    }

    public static boolean isCountryCodeOverrideEnabled(Context context) {
        return prefs(context).getBoolean(GridManager.COUNTRY_CODE_OVERRIDE, true);
    }

    public static String getCountryCode(Context context) {
        SharedPreferences prefs = prefs(context);
        String code = prefs.getString(GridManager.COUNTRY_CODE_USER_OVERRIDE, null);
        if (code == null) {
            code = prefs.getString(GridManager.USER_COUNTRY_CODE, Locale.getDefault().getCountry());
        }
        return code;
    }

    /**
     * Keeps the user's choice when it is a known ISO country code; returns whether it was kept.
     */
    public static boolean saveUserCountryCode(Context context, String code) {
        if (code == null || !getValidCountryCodes().contains(code.toUpperCase(Locale.US))) {
            return false;
        }
        prefs(context).edit().putString(GridManager.COUNTRY_CODE_USER_OVERRIDE, code.toUpperCase(Locale.US)).apply();
        return true;
    }

    public static List<String> getValidCountryCodes() {
        return Arrays.asList(Locale.getISOCountries());
    }
}

package com.ixtenix.funnetworks.agegate;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixtenix.funnetworks.analytics.bigquery.BigQueryEvent;
import com.ixtenix.funnetworks.analytics.bigquery.BigQueryTracker;
import com.ixtenix.funnetworks.grid.GridManager;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.Util;
import com.ixtenix.talkingfriends.event.EventBus;

import org.json.JSONObject;

/**
 * The age gate: its state, the user's gender and year of birth, kept in the
 * "com.ixtenix.agegate" preferences. A state change fires event -1200 on the EventBus.
 */
public class AgeGateInfo {

    public static final String PREFS = "com.ixtenix.agegate";
    public static final int EVENT_AGE_GATE_STATE_CHANGED = -1200;
    private static final String TAG = "AgeGateInfo";
    private static final String KEY_STATE = "ageGateState";
    private static final String KEY_GENDER = "ageGateGender";
    private static final String KEY_YEAR = "ageGateYearOfBirth";

    private final Context context;

    public AgeGateInfo(Context context) {
        this.context = context.getApplicationContext();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static AgeGateState getAgeGateState(Context context) {
        try {
            return AgeGateState.valueOf(prefs(context).getString(KEY_STATE, AgeGateState.AGE_GATE_NOT_SHOWN.name()));
        } catch (IllegalArgumentException e) {
            return AgeGateState.AGE_GATE_NOT_SHOWN;
        }
    }

    public static boolean getStoredAgeGatePassed(Context context) {
        return getAgeGateState(context) == AgeGateState.AGE_GATE_PASSED;
    }

    /**
     * The gate may be passed when the grid switched it on ("ageScreen") and the user has not
     * answered it yet (an answer pending the grid's confirmation counts as answered).
     */
    public boolean canPassAge() {
        return context.getSharedPreferences(GridManager.PREFS, Context.MODE_PRIVATE).getBoolean(GridManager.JSON_AGE_SCREEN, false)
                && getAgeGateState(context) == AgeGateState.AGE_GATE_NOT_SHOWN;
    }

    /**
     * Stores the user's answer at the gate.
     */
    public void setAgeGateState(AgeGateState state, int yearOfBirth) {
        prefs(context).edit().putInt(KEY_YEAR, yearOfBirth).apply();
        changeState(state);
    }

    public GenderGateState getAgeGateUserGender() {
        return GenderGateState.fromCode(prefs(context).getInt(KEY_GENDER, -1));
    }

    public void setAgeGateUserGender(GenderGateState gender) {
        prefs(context).edit().putInt(KEY_GENDER, gender.code).apply();
    }

    /**
     * Takes the gender ("aGG") and year of birth ("aGBY") the last grid reply holds for the user
     * in "uD"; a pending gate is passed once the grid knows the year.
     */
    public void verifyAgeGateStateFromGrid(Context ctx, BigQueryTracker tracker) {
        JSONObject uD;
        try {
            String reply = Util.retrieveData(ctx, GridManager.FILE_JSON_RESPONSE);
            uD = reply == null ? null : new JSONObject(reply).optJSONObject(GridManager.FB_USER_DATA);
        } catch (Exception e) {
            Logger.warning(TAG, "No grid reply to verify against", e);
            return;
        }
        if (uD == null) {
            return;
        }
        if (uD.has(GridManager.FB_USER_DATA_AGE_GATE_GENDER)) {
            setAgeGateUserGender(GenderGateState.fromCode(uD.optInt(GridManager.FB_USER_DATA_AGE_GATE_GENDER, -1)));
        }
        if (uD.has(GridManager.FB_USER_DATA_AGE_GATE_YEAR_OF_BIRTH)) {
            int year = uD.optInt(GridManager.FB_USER_DATA_AGE_GATE_YEAR_OF_BIRTH, -1);
            prefs(context).edit().putInt(KEY_YEAR, year).apply();
            if (getAgeGateState(context) == AgeGateState.AGE_GATE_GRID_LIMIT_PENDING && changeState(AgeGateState.AGE_GATE_PASSED) && tracker != null) {
                BigQueryEvent.Builder builder = new BigQueryEvent.Builder("age-gate", "grid-verified");
                builder.setP1(String.valueOf(year));
                tracker.addEvent(builder.build(ctx));
            }
        }
    }

    private boolean changeState(AgeGateState state) {
        if (getAgeGateState(context) == state) {
            return false;
        }
        prefs(context).edit().putString(KEY_STATE, state.name()).apply();
        EventBus.getInstance().fireEvent(EVENT_AGE_GATE_STATE_CHANGED, state);
        return true;
    }
}

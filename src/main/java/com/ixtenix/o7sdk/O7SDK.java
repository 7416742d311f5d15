package com.ixtenix.o7sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.ixtenix.funnetworks.FunNetworks;
import com.ixtenix.funnetworks.GridRefreshReason;
import com.ixtenix.funnetworks.agegate.AgeGateInfo;
import com.ixtenix.funnetworks.agegate.AgeGateState;
import com.ixtenix.funnetworks.agegate.GenderGateState;
import com.ixtenix.funnetworks.analytics.bigquery.BigQueryEvent;
import com.ixtenix.funnetworks.analytics.bigquery.BigQueryTracker;
import com.ixtenix.funnetworks.grid.GridManager;
import com.ixtenix.funnetworks.util.CountryManager;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.Util;
import com.ixtenix.promo.news.NewsManager;
import com.ixtenix.promo.news.NewsPlugin;
import com.ixtenix.promo.news.OnNewsPluginController;
import com.ixtenix.promo.news.auto.AutoNewsManager;
import com.ixtenix.promo.news.manual.ManualNewsManager;
import com.ixtenix.talkingfriends.event.EventBus;

import java.util.List;

/**
 * The game's facade to the SDK: onCreate sets up the analytics tracker, the grid (checked against
 * the backend) and the cross-promotion news; the rest are the age, gender and country gates,
 * analytics events and the activity's lifecycle. The lifecycle is also fired on the EventBus.
 */
public class O7SDK {
    private static final String TAG = "O7SDK";

    public static final int MAIN_ACTIVITY_ON_RESUME = -1;
    public static final int MAIN_ACTIVITY_ON_PAUSE = -2;
    public static final int MAIN_ACTIVITY_ON_CREATE = -5;
    public static final int MAIN_ACTIVITY_ON_DESTROY = -6;
    public static final int MAIN_ACTIVITY_ON_ACTIVITY_RESULT_AFTER_RESUME = -9;
    public static final int BACKEND_CONFIGURATION_RESPONSE_READY = -1100;
    public static final int BACKEND_CONFIGURATION_RESPONSE_ERROR = -1101;

    private static boolean logsEnabled;
    private static Activity activity;
    private static BigQueryTracker bqTracker;
    private static GridManager gridManager;
    private static NewsPlugin newsPlugin;
    private static Intent pendingActivityResult;

    public static void setEnableLogs(boolean enabled) {
        logsEnabled = enabled;
    }

    private static void log(String msg, Object... args) {
        if (logsEnabled) {
            Logger.debug(TAG, msg, args);
        }
    }

    public static void onCreate(Activity main, final O7CrossPromoController controller) {
        activity = main;
        FunNetworks.init(main);
        bqTracker = new BigQueryTracker(main);
        GridManager.setBigQueryTracker(bqTracker);

        newsPlugin = new NewsPlugin(main);
        newsPlugin.initNews(new OnNewsPluginController() {
            @Override
            public void onManualNewsBtnUpdate(String filePath, String buttonEffect) {
                log("manual news button %s %s", filePath, buttonEffect);
            }

            @Override
            public void onNewsClosed(NewsManager newsManager) {
                if (controller == null) {
                    return;
                }
                if (newsManager instanceof AutoNewsManager) {
                    controller.onAutoNewsClosed();
                } else if (newsManager instanceof ManualNewsManager) {
                    controller.onManualNewsClosed();
                }
            }

            @Override
            public void onNewsCanceled() {
                log("news canceled");
            }

            @Override
            public void onAutoNewsReady(boolean ready) {
                if (controller != null) {
                    controller.onAutoNewsReady(ready);
                }
            }

            @Override
            public void onManualNewsReady(String placementsReady) {
                if (controller != null) {
                    controller.onManualNewsReady(placementsReady != null && placementsReady.length() > 0);
                }
            }

            @Override
            public void onAutoNewsPending(boolean pending) {
                log("auto news pending %s", pending);
            }

            @Override
            public boolean onAutoNewsResetOnStart() {
                return false;
            }
        }, bqTracker);

        gridManager = new GridManager(main, 0, System.currentTimeMillis());
        gridManager.setOnGridReadyCallback(new GridManager.OnGridReadyCallback() {
            @Override
            public void onGridReady() {
                Util.postOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        newsPlugin.onGridReady();
                    }
                });
            }
        });
        gridManager.setOnGridDownloadedCallback(new GridManager.OnGridDownloadedCallback() {
            @Override
            public void onGridDownloaded(boolean success) {
                EventBus.getInstance().fireEvent(BACKEND_CONFIGURATION_RESPONSE_READY, success);
            }

            @Override
            public void loadingStarted() {
            }
        });
        gridManager.setOnGridErrorCallback(new GridManager.OnGridErrorCallback() {
            @Override
            public void onGridError(String errorMsg) {
                EventBus.getInstance().fireEvent(BACKEND_CONFIGURATION_RESPONSE_ERROR, errorMsg);
            }
        });
        EventBus.getInstance().fireEvent(MAIN_ACTIVITY_ON_CREATE, main);

        // A grid stored by an earlier start serves the news until the check brings a new one.
        try {
            if (Util.retrieveData(main, GridManager.FILE_JSON_RESPONSE) != null) {
                newsPlugin.onGridReady();
            }
        } catch (Exception e) {
            Logger.warning(TAG, "Stored grid not readable", e);
        }
        gridManager.gridCheck();
    }

    /**
     * The news plugin onCreate made (null before): the game opens manual and auto news through it,
     * passes back presses and the first scene's start, and gives its manual news interaction to a
     * PromoGridButtonController.
     */
    public static NewsPlugin getNewsPlugin() {
        return newsPlugin;
    }

    /**
     * The privacy policy the grid names ("pC"."pPU"), or null when it named none (or before
     * onCreate); with
     * appendCountry the user's country code is added as parameter "cc".
     */
    public static String getPrivacyURL(boolean appendCountry) {
        String url = activity == null ? null : prefs().getString(GridManager.PRIVACY_POLICY_URL, null);
        if (url == null || !appendCountry) {
            return url;
        }
        return Uri.parse(url).buildUpon().appendQueryParameter("cc", getCountryCode()).build().toString();
    }

    public static boolean isCountryCodeOverrideEnabled() {
        return CountryManager.isCountryCodeOverrideEnabled(activity);
    }

    public static List<String> getValidCountryCodes() {
        return CountryManager.getValidCountryCodes();
    }

    public static String getCountryCode() {
        return CountryManager.getCountryCode(activity);
    }

    /** Keeps the country when override is allowed and the code is valid, and reports it. */
    public static boolean saveCountryAndSendEvent(String countryCode, Context context) {
        if (!CountryManager.isCountryCodeOverrideEnabled(context) || !CountryManager.saveUserCountryCode(context, countryCode)) {
            return false;
        }
        addAndSendEvent("country-set", "settings", null, countryCode, null, null, null, null, null, false);
        return true;
    }

    public static String getUDIDHash(Context context) {
        return Util.getUDID(context, true);
    }

    /** 1 when the grid switched the age gate on and the user has not answered it yet, else 0. */
    public static int mustShowAgeGate(Context context) {
        return new AgeGateInfo(context).canPassAge() ? 1 : 0;
    }

    /**
     * The year answered at the gate: passed on the device, pending until a grid reply confirms it.
     */
    public static void setUserBirthYear(Context context, int year) {
        new AgeGateInfo(context).setAgeGateState(AgeGateState.AGE_GATE_GRID_LIMIT_PENDING, year);
        addAndSendEvent("birth-year", "age-gate", null, String.valueOf(year), null, null, null, null, null, false);
    }

    public static boolean isAgeGatePassed() {
        return AgeGateInfo.getStoredAgeGatePassed(activity);
    }

    /** The gender gate shows while no gender has been chosen. */
    public static boolean mustShowGenderGate() {
        return gridManager.getAgeGateInfo().getAgeGateUserGender() == GenderGateState.NOT_SET;
    }

    /** 0 other, 1 male, 2 female; the grid is fetched again for the new gender. */
    public static void setUserGender(int gender) {
        gridManager.getAgeGateInfo().setAgeGateUserGender(GenderGateState.fromCode(gender));
        addAndSendEvent("gender", "age-gate", null, String.valueOf(gender), null, null, null, null, null, false);
        gridManager.gridCheck(GridRefreshReason.GENDER_CHANGE);
    }

    /** Queues one analytics event and sends the queue at once. */
    public static void addAndSendEvent(String eventId, String groupId, Long elapsedTime, String p1, String p2,
                                       String p3, String p4, String p5, String customData, boolean highPriority) {
        BigQueryEvent.Builder builder = new BigQueryEvent.Builder(groupId, eventId);
        builder.setElapsedTime(elapsedTime);
        builder.setP1(p1);
        builder.setP2(p2);
        builder.setP3(p3);
        builder.setP4(p4);
        builder.setP5(p5);
        builder.setCustomData(customData);
        bqTracker.addEvent(builder.build(activity), highPriority);
        bqTracker.sendEventsToBackend(true);
    }

    public static void onResume(Activity main) {
        log("onResume");
        EventBus.getInstance().fireEvent(MAIN_ACTIVITY_ON_RESUME, main);
        newsPlugin.onAppResume();
        if (pendingActivityResult != null) {
            Intent result = pendingActivityResult;
            pendingActivityResult = null;
            EventBus.getInstance().fireEvent(MAIN_ACTIVITY_ON_ACTIVITY_RESULT_AFTER_RESUME, result);
        }
        gridManager.gridCheck();
    }

    public static void onPause(Activity main) {
        log("onPause");
        EventBus.getInstance().fireEvent(MAIN_ACTIVITY_ON_PAUSE, main);
        newsPlugin.onAppPause(false);
    }

    public static void onDestroy() {
        log("onDestroy");
        EventBus.getInstance().fireEvent(MAIN_ACTIVITY_ON_DESTROY, activity);
    }

    /** Results are handed on after the activity has resumed. */
    public static void onActivityResult(Activity main, int requestCode, int resultCode, Intent data) {
        log("onActivityResult %d %d", requestCode, resultCode);
        pendingActivityResult = data != null ? data : new Intent();
    }

    private static android.content.SharedPreferences prefs() {
        return activity.getSharedPreferences(GridManager.PREFS, Context.MODE_PRIVATE);
    }
}

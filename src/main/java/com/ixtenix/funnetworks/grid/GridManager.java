/*
 * Downloads the remote grid configuration on a background thread, writes its many sections into
 * the "prefs" preference file and into data files, and offers static getters that read those
 * values back for the rest of the app. setupGrid queues downloadGridDataAsynch, which calls
 * downloadGridData again while the reply carries a generated UID, at most five times. It then
 * fires the video gallery callback and refreshes the age gate. downloadGridData builds a POST body
 * from custom, user and push data and tries each host in the static hpl list twice. On success it
 * stages preference edits, rewrites the host list and service URLs, and notifies listeners on the
 * UI thread. Host lists, cached JSON strings, gts and the BigQuery tracker are static and shared
 * by all instances, so a GridManager must be constructed and setBigQueryTracker called before a
 * download can succeed.
 */
package com.ixtenix.funnetworks.grid;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.text.TextUtils;
import android.util.Pair;
import android.webkit.WebView;

import com.ixtenix.funnetworks.AppConfig;
import com.ixtenix.funnetworks.FunNetworks;
import com.ixtenix.funnetworks.GridRefreshReason;
import com.ixtenix.funnetworks.R;
import com.ixtenix.funnetworks.agegate.AgeGateInfo;
import com.ixtenix.funnetworks.agegate.AgeGateState;
import com.ixtenix.funnetworks.agegate.GenderGateState;
import com.ixtenix.funnetworks.analytics.bigquery.BigQueryEvent;
import com.ixtenix.funnetworks.analytics.bigquery.BigQueryTracker;
import com.ixtenix.funnetworks.consent.ConsentTool;
import com.ixtenix.funnetworks.push.DisabledNotifications;
import com.ixtenix.funnetworks.push.PushHandler;
import com.ixtenix.funnetworks.ui.obstructions.DisplayObstructionsHelper;
import com.ixtenix.funnetworks.util.CountryManager;
import com.ixtenix.funnetworks.util.DebugUtils;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.NonObfuscatable;
import com.ixtenix.funnetworks.util.RESTClient;
import com.ixtenix.funnetworks.util.Util;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instance state is the Activity, the GridSetup that drives checks, the button id and the listener
 * callbacks; most data lives in static fields so that the static downloadGridData and the static
 * getters can share it with instances.
 */
public class GridManager {

    public static final String TAG = "GridManager";
    public static final String TAG_GRID = "Grid";

    /**
     * PREFS is "prefs", the same file name most methods here open through the literal "prefs", so
     * both spellings read and write one preference file; changing either alone would split the
     * stored data.
     */
    @Deprecated
    public static final String PREFS = "prefs";
    public static final String PREFS_FB = "FB_SHARED_PREFS_01";
    public static final String PREFS_PUZZLE = "prefs_puzzle";
    public static final String PREFS_WHEEL = "prefs_wheel";
    /**
     * Key under which downloadGridData stores the reply's gts value and from which getGts loads it
     * when nothing is cached.
     */
    public static final String PREFS_JSON_GTS = "gts";

    public static final String PREFS_VIDEO_GALLERY_BADGE_TIMESTAMP = "videoGalleryBadgeTimestamp";
    public static final String PREFS_VIDEO_GALLERY_BADGE_SHOWN_TIMESTAMP = "videoGalleryBadgeShownTimestamp";
    public static final String PREFS_VIDEO_GALLERY_BADGE = "videoGalleryBadge";
    public static final String PREFS_VIDEO_GALLERY_REDIRECT_URL = "videoGalleryRedirectUrl";
    public static final String PREFS_VIDEO_GALLERY_REDIRECT_URL_CHILD_UNSAFE = "vGRUCS";
    public static final String PREFS_VIDEO_LIST_TIMESTAMP = "prefs_vgTs";

    public static final String FILE_JSON_RESPONSE = "jsonResponse";
    public static final String FILE_JSON_RESPONSE_UNITY = "jsonResponseUnity";

    /**
     * 24 h is 24*60*60*1000 = 86,400,000 ms and 18 h is 64,800,000 ms, the same 18 hours that
     * showFreeGridAtStartup computes inline; the debug interval of 60,000 ms is one minute.
     */
    public static final long GRID_CHECK_INTERVAL_MILLIS = 86400000L;
    public static final long GRID_SHOW_INTERVAL_MILLIS = 64800000L;
    public static long gridCheckIntervalMillisDebug = 60000L;

    /**
     * Same path that downloadGridData appends to the base URL when sDL has no eUs;
     * downloadGridData writes the literal, not this constant.
     */
    public static final String eventsFallback = "/rest/data/1/events";

    /**
     * These short names are the exact keys used in the request body, the reply JSON and the
     * preference file, but downloadGridData writes the literals rather than the constants, so
     * renaming one side without the other separates reader and writer.
     */
    public static final String UDID_HASH = "uH";
    public static final String USER_COUNTRY_CODE = "cC";
    public static final String GRID_PUSH_NOTIFICATION_STATE = "gPS";
    public static final String COUNTRY_CODE_USER_OVERRIDE = "ccUserOverride";
    public static final String COUNTRY_CODE_OVERRIDE = "sCCO";
    public static final String ERROR_REPORT = "cR";
    public static final String FB_USER_DATA = "uD";
    public static final String FB_USER_DATA_AGE_RANGE = "aR";
    public static final String FB_USER_DATA_GENDER = "g";
    public static final String FB_USER_DATA_AGE_GATE_GENDER = "aGG";
    public static final String FB_USER_DATA_AGE_GATE_YEAR_OF_BIRTH = "aGBY";
    public static final String FB_USER_DATA_SUBSCRIPTION_BUNDLE_ENABLED = "sB";
    public static final String SWAMPATTACK_UPSELL = "iUE";
    public static final String SWAMPATTACK_SPECIAL_OFFERS = "specialOffers";
    public static final String IS_PAYING_USER = "iPU";
    public static final String CANCEL_SUBSCRIPTION_KEY = "sTC";
    public static final String SWAMPATTACK_IAPENABLED = "iD";
    public static final String SWAMPATTACK_ABTESTGROUP = "lRC";
    public static final String SWAMPATTACK_MIN_STEP_FOR_MULTIPLAYER = "mSFM";
    public static final String SWAMPATTACK_BASE_MULTIPLAYER_DIFFICULTY = "bMD";

    public static final String SWAMPATTACK_DOWNLOAD_CONTENT_INDEX = "dCI";
    public static final String SWAMPATTACK_CDN_DOWNLOAD_ALL = "cDA";
    public static final String SWAMPATTACK_CANCEL_DOWNLOAD_AVAILABLE = "cDAv";

    public static final String PUZZLES_DOWNLOAD_BASE_URL = "puzzlesDownloadBaseUrl";
    public static final String PUZZLES_PACKS = "puzzlesPacks";
    public static final String PUZZLES_BUNDLE_PACKS = "bundleSpecialOffers";
    public static final String EXTERNAL_GAMES = "externalGames";
    public static final String GROOVERACER_PACKS_ON_SALE = "packsOnSale";
    /**
     * Same literal "iapuPacks" that downloadGridData writes to prefs; getIapuPacks reads it
     * through this constant.
     */
    private static final String IAPU_PACKS = "iapuPacks";
    public static final String GROOVERACER_BUNDLE = "bundleOffers";

    public static final String SWAMPATTACK_MAX_REWARDED_ADS = "maxRewardedAds";
    public static final String SWAMPATTACK_REWARDED_ADS_TIME_FRAME_IN_SEC = "rewardedAdsTimeFrameInSec";

    public static final String JSON_BALANCE_AND_STOCK = "balanceAndStock";

    private static final String JSON_USE_APP_CIRCLE = "useAppCircle";

    public static final String JSON_APPBASE_URL_OVERRIDE_PREF = "appbaseUrlOverride";
    public static final String JSON_EVENTS_URL_OVERRIDE_PREF = "eventsUrlOverride";
    public static final String JSON_MESSENGERBASE_URL_OVERRIDE_PREF = "messengerbaseUrlOverride";

    public static final String JSON_TOILET_PAPER_TEXTURE_LINK = "tissueBackgroundUrl";

    public static final String JSON_DEVICE_INFO = "dI";
    public static final String JSON_DISPLAY_OBSTRUCTIONS_INFO = "dOI";

    public static final String JSON_TOP_LIST = "topList";
    public static final String JSON_NEW_LIST = "newList";

    public static final String JSON_ADDON_DLBASEURL = "dlBaseUrl";
    public static final String JSON_ADDON_LIST = "grid.addOnList";
    public static final String JSON_ADDON_WITHDRAWN_LIST = "addonWithdrawnList";
    public static final String JSON_ADDON_CATEGORY_LIST = "grid.addOnCategoryList";
    public static final String JSON_ADDON_SHOW_CATEGORIES = "storeInventory.showCategories";
    public static final String JSON_ADDON_LIMIT = "addonLimit";
    public static final String JSON_ADDON_ADDITIONAL_BACKGROUNDS = "additionalBackgrounds";
    public static final String JSON_GA_sRGA = "sRGA";

    public static final String JSON_LINK_SHARING_LIST = "androidLinkShare";
    public static final String JSON_IMAGE_SHARING_LIST = "androidImageShare";
    public static final String JSON_INVITE_SHARING_LIST = "androidInviteShare";
    public static final String JSON_VIDEO_SENDING_LIST = "androidVideoSend";
    public static final String JSON_VIDEO_SHARING_LIST = "androidVideoShare";

    public static final String REWARD_TARGET_GAMES = "rewardTargetGames";

    public static final String CLIMBER_PRICES = "climberPrices";

    public static final String JSON_VIDEO_LIST = "videoLists";

    public static final String JSON_PROMO_VIDEOS = "promoVideos";

    public static final String JSON_WHEEL_REWARD_NORMAL = "wheelRewardNormal";
    public static final String JSON_WHEEL_REWARD_PUSH = "wheelRewardPush";

    public static final String JSON_DISABLE_NOTIFICATIONS = "dNs";

    public static final String JSON_INFO_WEBSITE_URL = "infoWebsiteUrl";
    public static final String JSON_INFO_SHOP_URL = "infoShopUrl";
    public static final String JIGTY_URL = "jigtyUrl";
    public static final String JSON_PUZZLE_BASE_URL = "postcardsBaseUrl";

    public static final String JSON_AGE_SCREEN = "ageScreen";
    public static final String JSON_AGE_SCREEN_RECORDING = "asrEnabled";
    public static final String JSON_AGE_OPT_IN = "adsAgeGateOptIn";
    public static final String JSON_REWARDED_PUSH_REQUEST = "rewardedPushRequest";

    public static final String JSON_ACTIVE_EVENT_GROUPS = "activeEventGroups";

    public static final String JSON_REPORTING_ID = "reportingId";

    public static final String JSON_SONGS_STORES = "songsStores";

    public static final String PRIVACY_POLICY_URL = "pPU";

    public static final String SEND_ERROR_REPORT_ENABLED = "eE";
    public static final String SEND_ANR_REPORT_ENABLED = "aNRE";
    public static final String SEND_NON_FATAL_REPORT_ENABLED = "nFTE";

    public static final String NATIVE_AD_LABEL = "nAALE";

    public static final String SHARING_PROMO_TEXT = "sharingPromoText";

    public static final String BQ_EVENT_GID_PROMO_NEWS = "promo-news";

    /**
     * Last parsed sDL object. downloadGridData reassigns it from the reply when it rebuilds the
     * host list, and otherwise only when it is still null, so a value can carry over from an
     * earlier download.
     */
    private static JSONObject SDLjson;

    /**
     * Set in the constructor from the default locale; selects hplCN or hplROW wherever a default
     * host list is needed.
     */
    private static boolean china;

    /**
     * Reset to false at the start of every download that has a UID and set true once a reply
     * arrives; setCustomPostJSON persists the custom body only while it is true.
     */
    private static boolean gridSuccess;

    /**
     * Ordered host list that downloadGridData tries; hplList is its comma-joined form as saved
     * through FunNetworks.setHplList, and hplCN and hplROW are the locale defaults filled in by
     * the constructor.
     */
    private static ArrayList<String> hpl;
    private static ArrayList<String> hplCN;
    private static String hplList;
    private static ArrayList<String> hplROW;

    /**
     * App version code, compared with the stored one to decide whether the saved host list can be
     * reused and stored again after each successful reply.
     */
    public static int vc;

    /**
     * Must be set through setBigQueryTracker: logPromoNewsBqEvent throws when it is null, and the
     * success path calls onGridLoad on it directly.
     */
    private static BigQueryTracker bqTracker = null;

    protected final Activity activity;
    public final GridSetup gridSetup;

    private OnGridDownloadedCallback onGridDownloadedCallback;
    private OnGridErrorCallback onGridErrorCallback;
    private OnGridReadyCallback onGridReadyCallback;
    private OnVideoGalleryReadyCallback onVideoGalleryReadyCallback;

    /**
     * Cached copy of the stored "gts"; null means unknown, either because no value is stored or
     * because it is negative.
     */
    private static Long gts = null;

    /**
     * Volatile because it is written on the download thread and read by isDownloading() from other
     * threads; it turns true once a download with a UID starts and false just before onComplete on
     * success.
     */
    private static volatile boolean isDownloading = false;

    protected final int gridButtonId;

    /**
     * Base of every request body; downloadGridData copies it through a toString round trip, so the
     * keys it adds never land in this shared object.
     */
    private static JSONObject customPostJSON = new JSONObject();

    /**
     * The four JSON strings below are filled lazily from prefs by their getters and replaced by
     * downloadGridData when a reply carries the matching section.
     */
    private static String adJsonString = null;

    private static String extJsonString = null;

    private static String iapuPacksJsonString = null;

    private static String cdnItemsConfigurationJsonString = null;

    /**
     * updateBanner, interstitialTimeout and rewardedClipsCaps live only in memory, so they are
     * null until a download in this process sets them.
     */
    private static String updateBanner = null;

    private static String interstitialTimeout = null;

    private static String rewardedClipsCaps = null;

    private static long mStartupTime = 0L;

    /**
     * Remembers the last app id that fell back to "default" in getPromoSharingText; being static,
     * it carries across calls and groups.
     */
    public static String oldId = "default";

    /**
     * One thread, so periodic ad-list fetches run one at a time and a second request waits for the
     * first.
     */
    private static ExecutorService periodicAdListFetchPool = Executors.newFixedThreadPool(1);

    private final AgeGateInfo mAgeGateInfo;

    /**
     * Reads prefs only while the cache is null; a missing stored value leaves the field null, so
     * later calls try prefs again until something is stored.
     */
    public static String getAdJsonString(Context context) {
        if (adJsonString == null) {
            SharedPreferences sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            adJsonString = sp.getString("adJsonString", null);
        }
        return adJsonString;
    }

    /**
     * Same lazy pattern as getAdJsonString, backed by the "extJsonString" key that
     * downloadGridData writes from the ext section.
     */
    public static String getExtJsonString(Context context) {
        if (extJsonString == null) {
            SharedPreferences sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            extJsonString = sp.getString("extJsonString", null);
        }
        return extJsonString;
    }

    /**
     * Same lazy pattern; the cached value is also replaced directly by downloadGridData when a
     * reply contains iapuPacks.
     */
    public static String getIapuPacks(Context context) {
        if (iapuPacksJsonString == null) {
            SharedPreferences sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            iapuPacksJsonString = sp.getString(IAPU_PACKS, null);
        }
        return iapuPacksJsonString;
    }

    /**
     * Same lazy pattern, backed by the cIsCs section that downloadGridData stores under this key.
     */
    public static String getCdnItemsConfigurationJsonString(Context context) {
        if (cdnItemsConfigurationJsonString == null) {
            SharedPreferences sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            cdnItemsConfigurationJsonString = sp.getString("cdnItemsConfigurationJsonString", null);
        }
        return cdnItemsConfigurationJsonString;
    }

    /**
     * Null until a download in this process saw an updateBanner object, and reset to null when a
     * reply lacks it or it fails to parse.
     */
    public static String getUpdateBanner() {
        return updateBanner;
    }

    /**
     * Rebuilds the static host lists on every construction, so the static downloadGridData depends
     * on a GridManager having been built first; mStartupTime is static as well and holds the value
     * from the latest instance.
     */
    public GridManager(final Activity activity, int gridButtonId, long startupTime) {
        this.activity = activity;
        this.gridButtonId = gridButtonId;
        mStartupTime = startupTime;

        this.gridSetup = new GridSetup(this);

        // WebView debugging is turned on only for debuggable builds on API 19 or later, where that
        // call exists; the try keeps a WebView failure from aborting construction.
        if (Build.VERSION.SDK_INT >= 19 && (activity.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            try {
                WebView.setWebContentsDebuggingEnabled(true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        mAgeGateInfo = new AgeGateInfo(activity);

        hpl = new ArrayList<String>();
        hplCN = new ArrayList<String>();

        hplROW = new ArrayList<String>();
        // Order matters: downloadGridData tries hosts in list order, two attempts each, so index 0
        // is the preferred host.
        hplCN.add(0, "https://apps2-hk.backend.example");
        hplCN.add(1, "https://apps2.backend.example");
        hplCN.add(2, "https://apps.backend.example");

        hplROW.add(0, "https://apps.backend.example");
        hplROW.add(1, "https://apps2.backend.example");

        // Compared in downloadGridData with the version stored after the last success, which tells
        // a first run, a reuse and an app update apart.
        vc = Util.getVersionCode(activity);

        // A default locale whose language code starts with "zh" makes this true; only the locale
        // at construction time counts.
        china = Locale.getDefault().getLanguage().startsWith("zh");
    }

    /**
     * Runs a check with no origin and no refresh reason; the overload below passes a reason, such
     * as the gender change raised after a download.
     */
    public void gridCheck() {
        gridSetup.checkGrid(null, GridRefreshReason.NONE);
    }

    public void gridCheck(GridRefreshReason refreshReason) {
        gridSetup.checkGrid(null, refreshReason);
    }

    /**
     * Delegates to canPassAge on the AgeGateInfo created in the constructor.
     */
    public boolean isAgeGateEnabled() {
        return mAgeGateInfo.canPassAge();
    }

    public AgeGateInfo getAgeGateInfo() {
        return mAgeGateInfo;
    }

    /**
     * Copied by putString, which stores the value when the reply has it and keeps the previous
     * stored value when it does not.
     */
    protected static String[] gridPutStringParams = new String[]{
            "promoVideoText",
            "sendFbFormat",
            "sendSmsFormat",
            "renrenPageId",
            "assetsURLPrefix",
            "iapFreeOffersCount",
            "reportingId",
    };

    /**
     * Like gridPutStringParams, but each value goes through FunNetworks.replaceApps2Maybe with the
     * chosen base URL before it is stored.
     */
    protected static String[] gridPutStringParamsApps = new String[]{
            "pnp",
    };

    /**
     * Copied by putStringContainsRemove: a key missing from the reply is removed from prefs, so a
     * stale value cannot outlive the grid that set it.
     */
    protected static String[] gridPutStringContainsRemoveParams = new String[]{
            "subscriptionEmail",
            "subscribed",
            "musicVideoName",
            "musicVideoTitle",
            "subscribedPush",
            "videoGalleryMaxAge",
            "videoGalleryBadge",
            "videoGalleryBadgeTimestamp",
            "rewardedPushRequest",
            "generatedUdid",
            "generatedUid",
            "videoButtonBadge"
    };

    /**
     * Removed when missing like the list above, and also passed through
     * FunNetworks.replaceApps2Maybe with the chosen base URL.
     */
    protected static String[] gridPutStringContainsRemoveParamsApps2 = new String[]{
            "aboutFBUrl",
            "aboutTWUrl",
            "promoVideoUrl",
            "promoVideoClickUrl",
            "promoVideoImpressionUrl",
            "fblIAP",
            "gridHtmlUrl",
            "musicVideoBuyUrl",
            "musicVideoFullVersionUrl",
            "musicVideoUrl",
            "musicVideoBuyLabel",
            "reportingUrl",
            "rateAppUrl",
            "videoGalleryHtmlUrl",
            "buttonShopUrl",
            "videoGalleryRedirectUrl",
            PREFS_VIDEO_GALLERY_REDIRECT_URL_CHILD_UNSAFE,
    };

    /**
     * Receives the stored adProviderPriority text, or null before any reply had it; setupGrid
     * passes false before the download, and downloadGridData passes true after it unless the UID
     * changed.
     */
    public interface AdProvidersCallback {
        void setupAdProviders(String adProviderPriority, boolean isFirstTimeSetup);
    }

    public interface VideoAdProvidersCallback {
        void setupVideoAdProviders(String videoAdProviderPriority, boolean isFirstTimeSetup);
    }

    public interface OnGridReadyCallback {
        void onGridReady();
    }

    /**
     * loadingStarted runs on the download thread, not the UI thread; onGridDownloaded runs on the
     * UI thread and receives the reply's firstInstall flag.
     */
    public interface OnGridDownloadedCallback {
        void onGridDownloaded(boolean success);
        void loadingStarted();
    }

    public interface OnVideoGalleryReadyCallback {
        void onVideoGalleryReady();
    }

    /**
     * Called on the UI thread with the exception message, and only when the download context is an
     * Activity.
     */
    public interface OnGridErrorCallback {
        void onGridError(String errorMsg);
    }

    /**
     * Returns this, so the setters can be chained right after the constructor.
     */
    public GridManager setAdProvidersCallback(AdProvidersCallback adProvidersCallback) {
        this.adProvidersCallback = adProvidersCallback;
        return this;
    }

    public GridManager setVideoAdProvidersCallback(VideoAdProvidersCallback videoAdProvidersCallback) {
        this.videoAdProvidersCallback = videoAdProvidersCallback;
        return this;
    }

    /**
     * Reads the priority that downloadGridData stored under "adProviderPriority"; a null callback
     * makes this a no-op, and a missing key gives null.
     */
    public static void setupAdProviders(AdProvidersCallback adProvidersCallback, final Context context, boolean isFirstTimeSetup) {
        if (adProvidersCallback == null) return;

        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String priority = prefs.getString("adProviderPriority", null);

        adProvidersCallback.setupAdProviders(priority, isFirstTimeSetup);
    }

    /**
     * Same as setupAdProviders, but reads the "videoAdProviders" key.
     */
    public static void setupVideoAdProviders(VideoAdProvidersCallback videoAdProvidersCallback, Context context, boolean isFirstTimeSetup) {
        if (videoAdProvidersCallback == null) return;

        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String priority = prefs.getString("videoAdProviders", null);

        videoAdProvidersCallback.setupVideoAdProviders(priority, isFirstTimeSetup);
    }

    protected AdProvidersCallback adProvidersCallback;

    protected VideoAdProvidersCallback videoAdProvidersCallback;

    /**
     * One thread per instance, so downloads queued by the same GridManager run in order; separate
     * instances have separate pools but share the static state.
     */
    private ExecutorService gridFetchPool = Executors.newFixedThreadPool(1);

    /**
     * Configures ad providers from the cached priority on the calling thread before the download,
     * so they work with the last known settings while the new grid loads.
     */
    public void setupGrid(final String pid, final GridRefreshReason refreshReason) {
        try {
            setupAdProviders(adProvidersCallback, activity, false);
            gridFetchPool.execute(new Runnable() {
                @Override
                public void run() {
                    // Signals the end of the download only once
                    Runnable onFinished = new Runnable() {
                        // downloadFinished must fire once per setupGrid: downloadGridData runs
                        // onComplete after each successful pass, possibly several times in the
                        // reload loop, and the finally below runs it again, so the counter ignores
                        // every call after the first.
                        private int run = 0;
                        public void run() {
                            if (run++ != 0)
                                return;

                            gridSetup.downloadFinished();
                        }
                    };

                    try {
                        downloadGridDataAsynch(pid, onFinished, refreshReason);
                    } finally {
                        // Guarantees downloadFinished even when no pass reaches onComplete, for
                        // example with no UID yet or with every host failing.
                        onFinished.run();
                    }
                }
            });
        } catch (Exception e) {
            Logger.error(TAG, "", e);
        }
    }

    /**
     * Repeats while downloadGridData reports a UID change. Example: results true, true, false give
     * three calls (loads goes 1, 2, then the loop ends on false); five true results stop after the
     * fifth call because ++loads reaches 5.
     */
    private void downloadGridDataAsynch(String pid, Runnable onFinished, GridRefreshReason refreshReason) {
        int maxLoads = 5;
        int loads = 0;
        boolean reload = true;
        try {
            do {
                // A timeout of 0 is passed through; the pid goes in as the origin used to build
                // the grid URL.
                reload = downloadGridData(adProvidersCallback, videoAdProvidersCallback, gridSetup, onGridDownloadedCallback, onGridErrorCallback, activity, pid, 0, onFinished, refreshReason);
            } while (reload  && ++loads < maxLoads);
        } catch (Exception e) {
            // Download failures are ignored here
        }

        // Runs whatever the download outcome, posted to the UI thread.
        if (onVideoGalleryReadyCallback != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onVideoGalleryReadyCallback.onVideoGalleryReady();
                }
            });
        }

        // Refresh the stored age gate state from the grid response
        if (AgeGateInfo.getAgeGateState(activity) == AgeGateState.AGE_GATE_PASSED
                || AgeGateInfo.getAgeGateState(activity) == AgeGateState.AGE_GATE_FAILED
                || AgeGateInfo.getAgeGateState(activity) == AgeGateState.AGE_GATE_GRID_LIMIT_PENDING) {
            Logger.debug(TAG, "Updating Age gate from grid");
            // The gender is captured before verification so that a change made from the grid data
            // can be detected afterwards.
            GenderGateState initialState = mAgeGateInfo.getAgeGateUserGender();
            mAgeGateInfo.verifyAgeGateStateFromGrid(activity, bqTracker);
            // Reload the grid when the gender has changed
            if (initialState != mAgeGateInfo.getAgeGateUserGender()) {
                // Starts a new check through GridSetup, which may queue another download on this
                // instance's pool after the current task ends.
                gridCheck(GridRefreshReason.GENDER_CHANGE);
            }
        }
    }

    /**
     * Returns -1 when the age gate has not passed or the stored year is negative; otherwise the
     * stored year of birth, so callers only need to test for a value below 0.
     */
    private static int getYearOfBirth(Activity activity) {
        if (!AgeGateInfo.getStoredAgeGatePassed(activity)) {
            Logger.debug("==077==", "Age gate not passed");
            return -1;
        }

        int yearOfBirth = FunNetworks.getAgeGateYearOfBirth(activity);
        Logger.debug("==077==", "yob = %s", yearOfBirth);
        if (yearOfBirth < 0) {
            Logger.debug("==077==", "Year of birth unknown");
            return -1;
        }

        return yearOfBirth;
    }

    private static int getAgeGateGender(Activity activity) {
        // Returns -1 when no gender has been stored in the "com.ixtenix.agegate" preferences.
        return activity.getSharedPreferences("com.ixtenix.agegate", Context.MODE_PRIVATE).getInt("ageGateGender", -1);
    }

	/**
	 * Returns true only when the reply carried generatedUid (see handleUDIDchange), which makes
	 * downloadGridDataAsynch request again; a missing UID, any failure and a normal success all
	 * return false. Every change to "prefs" is staged on edit and applied once near the end, so an
	 * exception before that point, for example a missing grid timestamp, drops all staged edits
	 * and goes to onGridErrorCallback. Writes through FunNetworks, Util.storeData, other editors
	 * or the static caches take effect immediately.
	 */
	public static boolean downloadGridData(AdProvidersCallback aCallback, VideoAdProvidersCallback aVideoCallback,
			GridSetup setup, OnGridDownloadedCallback onGridDownloadedCallback, OnGridErrorCallback onGridErrorCallback, Activity context,
			String origin, int timeoutInSeconds, Runnable onComplete, GridRefreshReason gridRefreshReason) {
		// Same file as PREFS and as the other "prefs" literals in this class.
		final String prefs = "prefs";

		boolean uidExists = FunNetworks.isUidAvailable();
		com.ixtenix.funnetworks.util.Logger.debug(TAG, "downloadGridData; uid exists: %s", uidExists);
		// Returns before isDownloading is set, so a call without a UID leaves no download state
		// behind.
		if (!uidExists) {
			com.ixtenix.funnetworks.util.Logger.debug(TAG, "Not fetching grid yet; uid null");
			return false;
		}

		isDownloading = true;

		if (onGridDownloadedCallback != null) {
			onGridDownloadedCallback.loadingStarted();
		}

		List<String> buttons = new LinkedList<String>();

		final SharedPreferences sharedPreferences = context.getSharedPreferences(prefs, Context.MODE_PRIVATE);
		JSONObject customPostParams = new JSONObject();
		try {
			// The toString round trip copies the static customPostJSON, so "iAs", "aMR", "uD" and
			// "gPS" never leak into it; if a put fails, the body goes out with what was added so
			// far.
			customPostParams = new JSONObject(customPostJSON.toString());
			customPostParams.put("iAs", Util.getIasJSONArray(context));
			customPostParams.put("aMR", Util.getReferrer(context));
		} catch (Exception e) {
			e.printStackTrace();
		}
		JSONObject userData = new JSONObject();
		// Age and gender data are sent only after the age gate passed; getYearOfBirth and
		// getAgeGateGender return -1 for "unknown", and such values are left out.
		boolean ageGatePassed = AgeGateInfo.getStoredAgeGatePassed(context);
		if (ageGatePassed) {
			SharedPreferences fbPrefs = context.getSharedPreferences("FB_SHARED_PREFS_01", Context.MODE_PRIVATE);
			try {
				int yearOfBirth = getYearOfBirth(context);
				if (yearOfBirth >= 0) {
					userData.put("aGBY", yearOfBirth);
				}
				int gender = getAgeGateGender(context);
				if (gender > -1) {
					userData.put("aGG", gender);
				}
				// The empty default makes a missing preference behave like an empty one, so
				// neither "g" nor "aR" is sent.
				String fbGender = fbPrefs.getString("g", "");
				if (fbGender != null && fbGender.length() > 0) {
					userData.put("g", fbGender);
				}
				String fbBirthday = fbPrefs.getString("aR", "");
				if (fbBirthday != null && fbBirthday.length() > 0) {
					userData.put("aR", fbBirthday);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		try {
			// "sB" is put unconditionally, so "uD" is normally present; "cC" is added only when
			// the country override is enabled and the code is not empty.
			userData.put("sB", FunNetworks.isSubscriptionBundleEnabled());
			if (CountryManager.isCountryCodeOverrideEnabled(context) && !TextUtils.isEmpty(CountryManager.getCountryCode(context))) {
				userData.put("cC", CountryManager.getCountryCode(context));
			}
			if (userData.length() > 0) {
				customPostParams.put("uD", userData);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		JSONObject pushState = new JSONObject();
		try {
			// The "t" value is built even when the token is null, but "gPS" is attached to the
			// body only when a token exists.
			String token = PushHandler.getFirebasePushNotificationToken(context);
			pushState.put("s", PushHandler.isUserOptedInPushNotifications(context));
			pushState.put("t", "FCM|" + token);
			if (token != null) {
				customPostParams.put("gPS", pushState);
			}
		} catch (JSONException e) {
			Logger.error(TAG, "Error creating pushState JSON object", e);
		}

		JSONObject replyObject = null;
		String failUrl = "";
		String postBody = customPostParams.toString();
		com.ixtenix.funnetworks.util.Logger.debug("==077==", "postBody = %s", postBody);

		SharedPreferences.Editor edit = sharedPreferences.edit();
		final Map<String, String> headers = new TreeMap<String, String>();

		headers.put("Content-Type", "application/json");

		long lastGridDownload = 0;
		long newsTs = 0;

		// In the development backend configuration newsTs stays 0, so the grid URL is built
		// without the stored news timestamp.
		if (DebugUtils.useDevelBeConfiguration() == false) {
			newsTs = sharedPreferences.getLong("newsTs", 0);
		}

		gridSuccess = false;

		StringBuilder errorText = new StringBuilder();
		// Checked once; the BigQuery download events below are logged only when this was true,
		// even if connectivity changes during the attempts.
		boolean online = Util.isOnline(context);

		Pair<String, String> udids;
		// Both UDID variants are captured before the request, so handleUDIDchange can report the
		// ids the device had when it asked.
		udids = new Pair<String, String>(Util.getUDID(context, false), Util.getUDID(context, true));
		// 0 means no download has finished yet; together with a stored version of 0 it marks the
		// first run below.
		lastGridDownload = sharedPreferences.getLong("lastGridDownload", 0);

		String baseUrl = FunNetworks.getBaseUrl(context);
		hplList = FunNetworks.getHplList(context);

		// Choice of hpl: the development server gives a single development host; a first run uses
		// the locale default list; the same version as stored reuses the saved comma list, unless
		// that list is just the development host; any other version, such as after an update,
		// resets to hplROW whatever the locale.
		if (FunNetworks.useDevelServer()) {// use development

			hpl.clear();
			hpl.add("be.outfit7.net");
			Logger.debug("Grid", "Dev backend enabled");
			FunNetworks.setEventsUrl(context, "be.outfit7.net/rest/data/1/events");
		} else
		// (RELEASE) use production
		{
			int storedVc = FunNetworks.getVC(context);
			if (lastGridDownload == 0 && storedVc == 0) {
				com.ixtenix.funnetworks.util.Logger.debug("Grid", "First run");
				if (china == true) {
					hpl.clear();
					hpl = new ArrayList<String>(hplCN);
				} else {
					hpl.clear();
					hpl = new ArrayList<String>(hplROW);
				}
			} else if (vc == storedVc) {
				hplList = FunNetworks.getHplList(context);
				// A saved list with no comma that contains the development host means development
				// mode was switched off after it was saved, so the default list is used again.
				if (!hplList.contains(",") && hplList.contains("be.outfit7.net")) {
					hpl.clear();
					if (china) {
						hpl = new ArrayList<String>(hplCN);
						Logger.debug("Grid", "Dev BE turned off, using CN");
					} else {
						hpl = new ArrayList<String>(hplROW);
						Logger.debug("Grid", "Dev BE turned off, using ROW");
					}
				} else {
					com.ixtenix.funnetworks.util.Logger.debug("Grid", "App not updated, old grid: %s", hplList);
					hpl.clear();
					// Rebuilds the list in saved order, for example "a,b" becomes [a, b].
					String[] temp = hplList.split(",");
					for (String tempString : temp) {
						hpl.add(tempString);

					}
				}
			} else {
				hpl.clear();
				hpl = new ArrayList<String>(hplROW);
			}
		}

		// Each host is tried twice before moving to the next one
		for (int i = 0; i < hpl.size() * 2; i++) {
			com.ixtenix.funnetworks.util.Logger.debug("Grid", "hpl size: %s", hpl.size());
			// Integer division pairs the attempts with hosts: with two hosts, i runs 0 to 3, and 0
			// and 1 pick index 0 while 2 and 3 pick index 1.
			int prefixIndex = (int) (Math.floor(i / 2));
			String prefix = hpl.get(prefixIndex);
			try {
				String requestUrl = FunNetworks.getGridUrl(lastGridDownload, newsTs, prefix, context, false, origin, gridRefreshReason);
				if (online)
					logPromoNewsBqEvent(context, "data-download-start", null, prefix);
				// A failure here throws, which skips the four updates below and moves on to the
				// next attempt.
				replyObject = RESTClient.getJSONObject(requestUrl, postBody, RESTClient.RequestType.POST, FunNetworks.getUserAgent(), errorText, false, headers, true);
				// The base URL and version are saved only after a reply arrived; the break stops
				// further attempts, so the first working host wins.
				FunNetworks.setBaseUrl(context, prefix);
				baseUrl = prefix;
				FunNetworks.setVC(context, vc);
				com.ixtenix.funnetworks.util.Logger.debug("Grid", "%s is selected", prefix);
				break;
			} catch (Exception ex) {
				// A JSONException counts as a parse error and anything else as a download error;
				// both carry a short stack summary from getGridParseError.
				if (online)
					logPromoNewsBqEvent(context, ex instanceof JSONException ? "data-parse-error" : "data-download-error", ex.toString() + getGridParseError(ex), prefix, true, true,
							true);
			}
		}
		// Stays false on failure, so the finally block still shows the grid button and sets up ad
		// providers.
		boolean udidChanged = false;
		try {
			if (replyObject == null) {
				// Throwing routes a failed download into the catch below, which reports the error
				// through onGridErrorCallback.
				throw new Exception("Grid could not be downloaded from GAE" + failUrl);
			} else {
				// Staged in prefs and cached at once through setGts, so the BigQuery events logged
				// later in this download already use the new gts as elapsed time.
				if (replyObject.has("gts")) {
					long gridTs = replyObject.getLong("gts");
					edit.putLong("gts", gridTs);
					setGts(gridTs);
				}
				// Log success if we have a connection
				if (online)
					logPromoNewsBqEvent(context, "data-download-ok", null, FunNetworks.getBaseUrl(context), false, true, false);
				gridSuccess = true;

				JSONObject jsonResponse = replyObject;

				// Plain string fields first; the four loops differ only in whether a missing key
				// is removed and whether the value is passed through replaceApps2Maybe.
				for (String param : gridPutStringParams) {
					putString(edit, baseUrl, jsonResponse, param, context);
				}

				for (String param : gridPutStringParamsApps) {
					putString(edit, baseUrl, jsonResponse, param, true, context);
				}

				for (String param : gridPutStringContainsRemoveParams) {
					putStringContainsRemove(sharedPreferences, edit, baseUrl, jsonResponse, param, context);
				}

				for (String param : gridPutStringContainsRemoveParamsApps2) {
					putStringContainsRemove(sharedPreferences, edit, baseUrl, jsonResponse, param, true, context);
				}

				// The key carries the version code, so version 57 stores "updateUrl57"; a URL
				// saved by an older version is never read after an update, and getUpdateUrl builds
				// the same key.
				putStringContainsRemove(sharedPreferences, edit, baseUrl, jsonResponse, "updateUrl", "updateUrl" + Util.getVersionCode(context), true, context);

				if (jsonResponse.has("sDL")) {
					// With the development server the host list stays as chosen above; only the
					// service URLs below are still taken from sDL.
					if (!FunNetworks.useDevelServer()) {
						try {
							com.ixtenix.funnetworks.util.Logger.debug("Grid", "Generating new hpl list");
							SDLjson = jsonResponse.getJSONObject("sDL");
							JSONArray ar = new JSONArray();

							// bUs may be an array or a single string; getJSONArray throws for a
							// string, and the catch wraps that string in a one-element array.
							try {
								ar = SDLjson.getJSONArray("bUs");
							} catch (JSONException e) {
								ar.put(SDLjson.getString("bUs"));
							}

							// Server hosts come first, then any defaults not already listed; for
							// example bUs [X] with hplROW [A, B] gives [X, A, B]. An empty bUs
							// keeps the current hpl.
							if (ar.length() != 0) {
								hpl.clear();
								hplList = "";
								for (int i = 0; i < ar.length(); i++) {
									hpl.add(i, String.valueOf(ar.get(i)));
								}
								if (china) {
									for (int i = 0; i < hplCN.size(); i++) {
										if (!hpl.contains(hplCN.get(i))) {
											hpl.add(hplCN.get(i));
										}
									}

								} else {
									for (int i = 0; i < hplROW.size(); i++) {
										if (!hpl.contains(hplROW.get(i))) {
											hpl.add(hplROW.get(i));
										}
									}
								}
							}
						}

						catch (JSONException ex) {
							// A malformed sDL falls back to hplROW whatever the locale.
							Logger.debug(TAG, "hpl list error");
							hpl.clear();
							hpl = new ArrayList<String>(hplROW);
							ex.printStackTrace();
						}
					}
					// Uses the first entry of eUs, whether it is an array or a single string;
					// otherwise the development events URL or the chosen base URL plus the events
					// path.
					String eventUrl;
					try {
						if (SDLjson == null) {
							SDLjson = jsonResponse.getJSONObject("sDL");
						}
						if (SDLjson.has("eUs")) {
							try {
								eventUrl = String.valueOf(SDLjson.getJSONArray("eUs").get(0));
							} catch (JSONException e) {
								eventUrl = SDLjson.getString("eUs");
							}
						} else if (FunNetworks.useDevelServer()) {
							eventUrl = "be.outfit7.net/rest/data/1/events";
						} else {
							eventUrl = FunNetworks.getBaseUrl(context) + "/rest/data/1/events";
						}

					} catch (JSONException ex) {
						Logger.debug(TAG, "events url override error");
						eventUrl = FunNetworks.getBaseUrl(context) + "/rest/data/1/events";
						ex.printStackTrace();
					}
					FunNetworks.setEventsUrl(context, eventUrl);

					// Same pattern for aBUs, falling back to the chosen base URL.
					String appBaseUrl;
					try {
						if (SDLjson == null) {
							SDLjson = jsonResponse.getJSONObject("sDL");
						}
						if (SDLjson.has("aBUs")) {
							try {
								appBaseUrl = String.valueOf(SDLjson.getJSONArray("aBUs").get(0));
							} catch (JSONException e) {
								appBaseUrl = SDLjson.getString("aBUs");
							}
						} else {
							appBaseUrl = FunNetworks.getBaseUrl(context);
						}
					} catch (JSONException ex) {
						Logger.debug(TAG, "appbase url override error");
						appBaseUrl = FunNetworks.getBaseUrl(context);
						ex.printStackTrace();
					}
					FunNetworks.setAppBaseUrl(context, appBaseUrl);

					// Same pattern for mBUs, falling back to the chosen base URL.
					String mBaseUrl;
					try {
						if (SDLjson == null) {
							SDLjson = jsonResponse.getJSONObject("sDL");
						}
						if (SDLjson.has("mBUs")) {
							try {
								mBaseUrl = String.valueOf(SDLjson.getJSONArray("mBUs").get(0));
							} catch (JSONException e) {
								mBaseUrl = SDLjson.getString("mBUs");
							}
						} else {
							mBaseUrl = FunNetworks.getBaseUrl(context);
						}
					} catch (JSONException ex) {
						Logger.debug(TAG, "messengerbus url override error");
						mBaseUrl = FunNetworks.getBaseUrl(context);
						ex.printStackTrace();
					}
					FunNetworks.setMessengerBaseUrl(context, mBaseUrl);
				} else if (china) {
					hpl = new ArrayList<String>(hplCN);
				} else {
					hpl = new ArrayList<String>(hplROW);
				}

				// Joins with commas, for example [A, B] gives "A,B", the format split again on the
				// next launch.
				hplList = "";
				for (int i = 0; i < hpl.size(); i++) {
					if (i == 0) {
						hplList += hpl.get(i);
					} else {
						hplList += "," + hpl.get(i);
					}
				}
				com.ixtenix.funnetworks.util.Logger.debug("Grid", "New hpl list: %s", hplList);

				// Saved at once through FunNetworks, independent of the staged edits, so the host
				// list survives even if later parsing fails.
				FunNetworks.setHplList(context, hplList);
				// Storing vc here makes the next launch take the "vc == storedVc" branch and reuse the
				// list just saved.
				FunNetworks.setVC(context, vc);

				// dOI stays null when dI or its dOI is missing, and the stored config is then
				// removed; dNs is touched only when dI exists.
				String dOI = null;
				if (jsonResponse.has("dI")) {
					JSONObject displayInfo = jsonResponse.getJSONObject("dI");
					if (displayInfo.has("dOI")) {
						dOI = displayInfo.getString("dOI");
					}

					if (displayInfo.has("dNs")) {
						edit.putString("dNs", displayInfo.getString("dNs"));
					} else {
						edit.remove("dNs");
					}
				}

				if (dOI != null) {
					edit.putString("displayObstructionsInfoConfigJson", dOI);
				} else if (sharedPreferences.contains("displayObstructionsInfoConfigJson")) {
					edit.remove("displayObstructionsInfoConfigJson");
				}

				// Called with null as well, so the display obstruction setup also learns that the
				// config was removed.
				DisplayObstructionsHelper.initDisplayObstructionsOnRemoteConfigChange(context, dOI);

				if (jsonResponse.has("uAC")) {
					UserAcquisitionConfiguration.onReceiveNewGrid(jsonResponse.getJSONObject("uAC"), context.getApplicationContext());
				}
				// The stored hash is removed when the reply lacks it, so getUdidHash returns null.
				if(!jsonResponse.has("uH")){
					edit.remove("uH");
				}else{
					edit.putString("uH", jsonResponse.getString("uH"));
				}
				// sCCO defaults to true when pC or its sCCO field is missing.
				if (!jsonResponse.has("pC")) {
					edit.putBoolean("sCCO", true);
				} else {
					JSONObject privacyConfiguration = jsonResponse.getJSONObject("pC");
					if (privacyConfiguration.has("sCCO")) {
						edit.putBoolean("sCCO", privacyConfiguration.getBoolean("sCCO"));
					} else {
						edit.putBoolean("sCCO", true);
					}
					// The consent grid is stored before ConsentTool is told, so the tool reads the
					// new configuration.
					if (privacyConfiguration.has("iGC")) {
						ConsentGrid.onReceiveNewGrid(privacyConfiguration.getJSONObject("iGC"), context.getApplicationContext());
						ConsentTool.getInstance(context.getApplicationContext()).onReceiveNewGrid();
					}
					if (privacyConfiguration.has("pPU")) {
						edit.putString("pPU", privacyConfiguration.getString("pPU"));
					}
				}
				if (jsonResponse.has("uD")) {
					JSONObject uD = jsonResponse.getJSONObject("uD");
					if (uD.has("cC")) {
						edit.putString("cC", uD.getString("cC"));
					}
				}

				// Kept only when more than one hour ahead (1000*60*60 = 3,600,000 ms): a value 30
				// minutes ahead removes the stored key, 2 hours ahead stores it as a string, and
				// an unparsable value also removes it.
				if (jsonResponse.has("nextGridTs")) {
					try {
						long gridTs = Long.parseLong(jsonResponse.getString("nextGridTs"));
						if (gridTs > System.currentTimeMillis() + 1000 * 60 * 60) {
							edit.putString("nextGridTs", "" + gridTs);
						} else if (sharedPreferences.contains("nextGridTs")) {
							edit.remove("nextGridTs");
						}
					} catch (Exception e) {
						e.printStackTrace();
						if (sharedPreferences.contains("nextGridTs")) {
							edit.remove("nextGridTs");
						}
					}
				} else if (sharedPreferences.contains("nextGridTs")) {
					edit.remove("nextGridTs");
				}

				// In memory only; a missing or non-object value clears it for this process.
				if (jsonResponse.has("updateBanner")) {
					try {
						updateBanner = jsonResponse.getJSONObject("updateBanner").toString();
					} catch (Exception e) {
						updateBanner = null;
					}
				} else {
					updateBanner = null;
				}

				// The top-level object takes priority; the ad section's first-call delay is used
				// below only when this stays null.
				if (jsonResponse.has("interstitialTimeout")) {
					try {
						interstitialTimeout = jsonResponse.getJSONObject("interstitialTimeout").toString();
					} catch (Exception e) {
						interstitialTimeout = null;
					}
				} else {
					interstitialTimeout = null;
				}

				// All three update fields must be present; otherwise all three are removed, so
				// callers never see a partial set.
				if (jsonResponse.has("updateTitle") && jsonResponse.has("updateAction") && jsonResponse.has("updateIcon")) {
					edit.putString("updateTitle", jsonResponse.getString("updateTitle"));
					edit.putString("updateAction", jsonResponse.getString("updateAction"));
					edit.putString("updateIcon", jsonResponse.getString("updateIcon"));
				} else {
					if (sharedPreferences.contains("updateTitle")) {
						edit.remove("updateTitle");
					}
					if (sharedPreferences.contains("updateAction")) {
						edit.remove("updateAction");
					}
					if (sharedPreferences.contains("updateIcon")) {
						edit.remove("updateIcon");
					}
				}

				// Reads the committed value, not the staged one, so this copies the previous
				// experimentId before the ga section replaces it.
				edit.putString("oldExperimentId", sharedPreferences.getString("experimentId", ""));
				if (!jsonResponse.has("ga")) {
					if (sharedPreferences.contains("sampled")) {
						edit.remove("sampled");
					}
					if (sharedPreferences.contains("trackAll")) {
						edit.remove("trackAll");
					}
					if (sharedPreferences.contains("experimentId")) {
						edit.remove("experimentId");
					}
					if (sharedPreferences.contains("splitIndex")) {
						edit.remove("splitIndex");
					}
					if (sharedPreferences.contains("sRGA")) {
						edit.remove("sRGA");
					}
				} else {
					JSONObject ga = jsonResponse.getJSONObject("ga");

					putStringContainsRemove(sharedPreferences, edit, baseUrl, ga, "sampled", context);
					putStringContainsRemove(sharedPreferences, edit, baseUrl, ga, "trackAll", context);
					putStringContainsRemove(sharedPreferences, edit, baseUrl, ga, "experimentId", context);
					putStringContainsRemove(sharedPreferences, edit, baseUrl, ga, "splitIndex", context);
					putStringContainsRemove(sharedPreferences, edit, baseUrl, ga, "sRGA", context);
				}

				if (!jsonResponse.has("ad")) {
					if (sharedPreferences.contains("o7Interstitials")) {
						edit.remove("o7Interstitials");
					}
					if (sharedPreferences.contains("adJsonString")) {
						edit.remove("adJsonString");
					}
				} else {
					JSONObject jsonAd = jsonResponse.getJSONObject("ad");

					// The static cache is replaced as well, so getAdJsonString returns the new
					// text without reading prefs again.
					adJsonString = jsonAd.toString();
					if (null != adJsonString) {
						edit.putString("adJsonString", adJsonString);
					}

					if (jsonAd.has("o7Interstitials")) {
						edit.putString("o7Interstitials", RESTClient.JSONArrayOrJSONObjectToJSONArray(jsonAd, "o7Interstitials").toString());
					} else if (sharedPreferences.contains("o7Interstitials")) {
						edit.remove("o7Interstitials");
					}

					// Fallback only when no top-level interstitialTimeout arrived: an
					// adDelayFirstInterstitialCallSec of 5 becomes the string "5", and a
					// non-integer value leaves it null.
					if (interstitialTimeout == null) {
						if (jsonAd.has("adDelayFirstInterstitialCallSec")) {
							try {
								interstitialTimeout = "" + jsonAd.getInt("adDelayFirstInterstitialCallSec");
							} catch (Exception e) {
								interstitialTimeout = null;
							}
						}
					}

					// Updated only inside the ad section; a reply without "ad" leaves the earlier
					// in-memory value unchanged.
					if (jsonAd.has("rewardedClipsCaps")) {
						try {
							rewardedClipsCaps = jsonAd.getJSONObject("rewardedClipsCaps").toString();
						} catch (Exception e) {
							rewardedClipsCaps = null;
						}
					} else {
						rewardedClipsCaps = null;
					}

				}
				// requiredConnectivity defaults to "none", but the news timestamp is required:
				// without it getLong throws, which aborts the whole update before edit.apply().
				if (!jsonResponse.has("news")) {
					Logger.warning(TAG, "Did not get news JSON!");
				} else {
					JSONObject news = jsonResponse.getJSONObject("news");
					Logger.warning(TAG, "Got news JSON: %s", news);
					putStringContainsRemove(sharedPreferences, edit, baseUrl, news, "fullScreenNewsHtmlUrl", true, context);
					putStringContainsRemove(sharedPreferences, edit, baseUrl, news, "newsId", true, context);
					putStringContainsRemove(sharedPreferences, edit, baseUrl, news, "closeUrl", true, context);
					putStringContainsRemove(sharedPreferences, edit, baseUrl, news, "appId", context);
					putStringContainsRemove(sharedPreferences, edit, baseUrl, news, "url", true, context);
					putStringContainsRemove(sharedPreferences, edit, baseUrl, news, "videoUrl", true, context);
					putStringContainsRemove(sharedPreferences, edit, baseUrl, news, "impUrl", true, context);
					try {
						edit.putString("requiredConnectivity", news.getString("requiredConnectivity"));
					} catch (Exception e) {
						edit.putString("requiredConnectivity", "none");
					}
					edit.putLong("timestamp", news.getLong("timestamp"));
					// Each downloaded news item starts as not shown, with its download time
					// recorded.
					edit.putBoolean("shown", false);
					edit.putLong("newsDownloaded", System.currentTimeMillis());
				}

				// Removed after every successful download, whatever the reply contains.
				if (sharedPreferences.contains("gridPage")) {
					edit.remove("gridPage");
				}

				// Only the id of each entry is kept: [{"id":"a"},{"x":1}] is stored as ["a"], the
				// second entry failing and being skipped.
				if (jsonResponse.has("eAs")) {
					JSONArray eAsArray = new JSONArray();
					JSONArray eASnew = RESTClient.JSONArrayOrJSONObjectToJSONArray(jsonResponse, "eAs");

					for (int k = 0; k < eASnew.length(); k++) {
						try {
							String id = eASnew.getJSONObject(k).getString("id");
							eAsArray.put(id);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					edit.putString("eAs", eAsArray.toString());
				} else {
					if (sharedPreferences.contains("eAs")) {
						edit.remove("eAs");
					}
				}

				// Stored under the privacyUpdate keys that isPrivacyUpdate and the update getters
				// read; any of them missing from nUB is removed.
				if (!jsonResponse.has("nUB")) {
					if (sharedPreferences.contains("privacyUpdateVersion")) {
						edit.remove("privacyUpdateVersion");
					}
					if (sharedPreferences.contains("privacyUpdateTitle")) {
						edit.remove("privacyUpdateTitle");
					}
					if (sharedPreferences.contains("privacyUpdateUrl")) {
						edit.remove("privacyUpdateUrl");
					}
				} else {
					JSONObject nUB = jsonResponse.getJSONObject("nUB");

					putStringContainsRemove(sharedPreferences, edit, baseUrl, nUB, "id", "privacyUpdateVersion", true, context);
					putStringContainsRemove(sharedPreferences, edit, baseUrl, nUB, "t", "privacyUpdateTitle", true, context);
					putStringContainsRemove(sharedPreferences, edit, baseUrl, nUB, "u", "privacyUpdateUrl", true, context);
				}

				// A reply without a grid section removes the stored buttons, so no stale icons are
				// offered.
				if (!jsonResponse.has("grid")) {
					Logger.warning(TAG, "Did not get new grid JSON!");
					if (sharedPreferences.contains("buttons")) {
						edit.remove("buttons");
					}
				} else {
					JSONObject grid = jsonResponse.getJSONObject("grid");
					Logger.warning(TAG, "Got new grid JSON: %s", grid);
					putStringContainsRemove(sharedPreferences, edit, baseUrl, grid, "fullScreenNewsHtmlUrl", "gridHtmlUrl", true, context);

					if (grid.has("buttons")) {
						JSONArray buttonArray = RESTClient.JSONArrayOrJSONObjectToJSONArray(grid, "buttons");

						edit.putString("buttons", buttonArray.toString());
						for (int i = 0; i < buttonArray.length(); i++) {
							// The icon size in each URL is swapped for the grid_button_size
							// resource, so with a value of 120 "icon60.png" becomes "icon120.png";
							// the resulting URLs are downloaded after the edits are applied.
							buttons.add(FunNetworks.replaceApps2Maybe(buttonArray.getString(i).replace("60.png", context.getString(R.string.grid_button_size) + ".png"), baseUrl, context));
						}
					} else if (sharedPreferences.contains("buttons")) {
						edit.remove("buttons");
					}

					// The grid timestamp is required and aborts the update when missing;
					// closeAfterClick defaults to true.
					edit.putLong("gridTs", grid.getLong("timestamp"));
					edit.putBoolean("gridCloseAfterClick", grid.optBoolean("closeAfterClick", true));
					// Read back by getABTestingConfiguration, which gives "NORMAL" when the key
					// was removed.
					if (grid.has("bP")) {
						edit.putString("bP", grid.getString("bP"));
					} else if (sharedPreferences.contains("bP")) {
						edit.remove("bP");
					}
				}

				// Not removed when absent, so setupAdProviders keeps using the last priority
				// received.
				if (jsonResponse.has("adProviderPriority")) {
					edit.putString("adProviderPriority", RESTClient.JSONArrayOrJSONObjectToJSONArray(jsonResponse, "adProviderPriority").toString());
				}
				if (jsonResponse.has("videoAdProviders")) {
					edit.putString("videoAdProviders", RESTClient.JSONArrayOrJSONObjectToJSONArray(jsonResponse, "videoAdProviders").toString());
				}

				if (jsonResponse.has("useAppCircle")) {
					edit.putBoolean("useAppCircle", jsonResponse.getBoolean("useAppCircle"));
				} else if (sharedPreferences.contains("useAppCircle")) {
					edit.remove("useAppCircle");
				}

				// The hash is SHA1 of the packs text plus the UDID, stored next to it;
				// isGridIntegrityOK recomputes it the same way.
				if (jsonResponse.has("iapuPacks")) {
					iapuPacksJsonString = RESTClient.JSONArrayOrJSONObjectToJSONArray(jsonResponse, "iapuPacks").toString();
					String iapuPacksH = Util.SHA1(iapuPacksJsonString + Util.getUDID(context, false));
					edit.putString("iapuPacks", iapuPacksJsonString);
					edit.putString("iapuPacksH", iapuPacksH);
				} else if (sharedPreferences.contains("iapuPacks")) {
					edit.remove("iapuPacks");
				}

				if (jsonResponse.has("songsStores")) {
					try {
						edit.putString("songsStores", RESTClient.JSONArrayOrJSONObjectToJSONArray(jsonResponse, "songsStores").toString());

					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				// dlBaseUrl and addOnNumberLimit are required: if either fails, the rest of the
				// inventory is skipped, puts already staged stay staged, and the local catch lets
				// the remaining sections continue.
				if (jsonResponse.has("storeInventory")) {
					try {
						JSONObject inventory = jsonResponse.getJSONObject("storeInventory");

						edit.putString("dlBaseUrl", inventory.getString("dlBaseUrl"));
						edit.putInt("addonLimit", inventory.getInt("addOnNumberLimit"));
						if (inventory.has("withdrawnAddOnIds")) {
							edit.putString("addonWithdrawnList", RESTClient.JSONArrayOrJSONObjectToJSONArray(inventory, "withdrawnAddOnIds").toString());
						}
						if (inventory.has("additionalBackgrounds")) {
							edit.putString("additionalBackgrounds", RESTClient.JSONArrayOrJSONObjectToJSONArray(inventory, "additionalBackgrounds").toString());
						}
						if (inventory.has("balanceAndStock")) {
							edit.putString("balanceAndStock", inventory.getJSONObject("balanceAndStock").toString());
						}
						if (inventory.has("categories")) {
							edit.putString("grid.addOnCategoryList", RESTClient.JSONArrayOrJSONObjectToJSONArray(inventory, "categories").toString());
						}
						if (inventory.has("addOns")) {
							// Add-ons go to data files, not prefs, written at once with a SHA1
							// hash of list plus UDID that isGridIntegrityOK checks.
							String newAddonList = RESTClient.JSONArrayOrJSONObjectToJSONArray(inventory, "addOns").toString();
							String newAddonListH = Util.SHA1(newAddonList + Util.getUDID(context, false));
							Util.storeData(context, "grid.addOnList", newAddonList);
							Util.storeData(context, "grid.addOnListH", newAddonListH);
						}
						if (inventory.has("showCategories")) {
							edit.putBoolean("storeInventory.showCategories", inventory.getBoolean("showCategories"));
						}

					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				// Both the stored key and the static cache follow the reply; on removal the static
				// cache keeps its current value for this process.
				if (!jsonResponse.has("cIsCs")) {
					if (sharedPreferences.contains("cdnItemsConfigurationJsonString")) {
						edit.remove("cdnItemsConfigurationJsonString");
					}
				} else {
					cdnItemsConfigurationJsonString = RESTClient.JSONArrayOrJSONObjectToJSONArray(jsonResponse, "cIsCs").toString();
					edit.putString("cdnItemsConfigurationJsonString", cdnItemsConfigurationJsonString);
				}

				if (!jsonResponse.has("ext")) {
					if (sharedPreferences.contains("extJsonString")) {
						edit.remove("extJsonString");
					}
				} else {
					// The raw ext text is cached and stored whole; the fields below are also
					// copied to their own keys for direct reads.
					JSONObject jsonExt = jsonResponse.getJSONObject("ext");
					extJsonString = jsonExt.toString();
					if (null != extJsonString) {
						edit.putString("extJsonString", extJsonString);
					}

					putStringContainsRemove(sharedPreferences, edit, baseUrl, jsonExt, "infoBuyUrl", true, context);
					putStringContainsRemove(sharedPreferences, edit, baseUrl, jsonExt, "eFN", true, context);
					putStringContainsRemove(sharedPreferences, edit, baseUrl, jsonExt, "sFN", true, context);
					putStringContainsRemove(sharedPreferences, edit, baseUrl, jsonExt, "iFN", true, context);
					putStringContainsRemove(sharedPreferences, edit, baseUrl, jsonExt, "dFN", true, context);
					putStringContainsRemove(sharedPreferences, edit, baseUrl, jsonExt, "aFN", true, context);
					putStringContainsRemove(sharedPreferences, edit, baseUrl, jsonExt, "cFN", true, context);
					putStringContainsRemove(sharedPreferences, edit, baseUrl, jsonExt, "yFN", true, context);
					if (jsonExt.has("promoVideos")) {
						edit.putString("promoVideos", RESTClient.JSONArrayOrJSONObjectToJSONArray(jsonExt, "promoVideos").toString());
					} else if (sharedPreferences.contains("promoVideos")) {
						edit.remove("promoVideos");
					}

					if (jsonExt.has("externalGames")) {
						edit.putString("externalGames", RESTClient.JSONArrayOrJSONObjectToJSONArray(jsonExt, "externalGames").toString());
					} else if (sharedPreferences.contains("externalGames")) {
						edit.remove("externalGames");
					}

					if (jsonExt.has("puzzlesPacks")) {
						edit.putString("puzzlesPacks", RESTClient.JSONArrayOrJSONObjectToJSONArray(jsonExt, "puzzlesPacks").toString());
					} else if (sharedPreferences.contains("puzzlesPacks")) {
						edit.remove("puzzlesPacks");
					}
					if (jsonExt.has("bundleSpecialOffers")) {
						edit.putString("bundleSpecialOffers", RESTClient.JSONArrayOrJSONObjectToJSONArray(jsonExt, "bundleSpecialOffers").toString());
					} else if (sharedPreferences.contains("bundleSpecialOffers")) {
						edit.remove("bundleSpecialOffers");
					}
					if (jsonExt.has("climberPrices")) {
						edit.putString("climberPrices", RESTClient.JSONArrayOrJSONObjectToJSONArray(jsonExt, "climberPrices").toString());
					} else if (sharedPreferences.contains("climberPrices")) {
						edit.remove("climberPrices");
					}
					if (jsonExt.has("packsOnSale")) {
						edit.putString("packsOnSale", RESTClient.JSONArrayOrJSONObjectToJSONArray(jsonExt, "packsOnSale").toString());
					} else if (sharedPreferences.contains("packsOnSale")) {
						edit.remove("packsOnSale");
					}
					if (jsonExt.has("bundleOffers")) {
						edit.putString("bundleOffers", RESTClient.JSONArrayOrJSONObjectToJSONArray(jsonExt, "bundleOffers").toString());
					} else if (sharedPreferences.contains("bundleOffers")) {
						edit.remove("bundleOffers");
					}
					if (jsonExt.has("specialOffers")) {
						edit.putString("specialOffers", RESTClient.JSONArrayOrJSONObjectToJSONArray(jsonExt, "specialOffers").toString());
					} else if (sharedPreferences.contains("specialOffers")) {
						edit.remove("specialOffers");
					}

					// These numeric settings are copied without app id replacement and removed
					// when missing.
					putStringContainsRemove(sharedPreferences, edit, baseUrl, jsonExt, "maxRewardedAds", false, context);
					putStringContainsRemove(sharedPreferences, edit, baseUrl, jsonExt, "rewardedAdsTimeFrameInSec", false, context);
					putStringContainsRemove(sharedPreferences, edit, baseUrl, jsonExt, "bMD", false, context);
					putStringContainsRemove(sharedPreferences, edit, baseUrl, jsonExt, "mSFM", false, context);
					putStringContainsRemove(sharedPreferences, edit, baseUrl, jsonExt, "dCI", false, context);
					putStringContainsRemove(sharedPreferences, edit, baseUrl, jsonExt, "lRC", false, context);
					// The boolean flags are stored as booleans and removed when missing, so
					// readers fall back to their defaults.
					if (jsonExt.has("cDAv")) {
						edit.putBoolean("cDAv", jsonExt.getBoolean("cDAv"));
					} else if (sharedPreferences.contains("cDAv")) {
						edit.remove("cDAv");
					}
					if (jsonExt.has("cDA")) {
						edit.putBoolean("cDA", jsonExt.getBoolean("cDA"));
					} else if (sharedPreferences.contains("cDA")) {
						edit.remove("cDA");
					}
					if (jsonExt.has("iUE")) {
						edit.putBoolean("iUE", jsonExt.getBoolean("iUE"));
					} else if (sharedPreferences.contains("iUE")) {
						edit.remove("iUE");
					}

					if (jsonExt.has("iD")) {
						edit.putBoolean("iD", jsonExt.getBoolean("iD"));
					} else if (sharedPreferences.contains("iD")) {
						edit.remove("iD");
					}

					if (jsonExt.has("jigtyUrl")) {
						edit.putString("jigtyUrl", RESTClient.JSONArrayOrJSONObjectToJSONArray(jsonExt, "jigtyUrl").toString());
					} else if (sharedPreferences.contains("jigtyUrl")) {
						edit.remove("jigtyUrl");
					}

					putStringContainsRemove(sharedPreferences, edit, baseUrl, jsonExt, "puzzlesDownloadBaseUrl", true, context);

					// fHC fields are stored with an "fHC-" prefix, so "t" becomes "fHC-t"; without
					// fHC all five prefixed keys are removed.
					if (jsonExt.has("fHC")) {
						try {
							JSONObject fHC = jsonExt.getJSONObject("fHC");
							putStringContainsRemove(sharedPreferences, edit, baseUrl, fHC, "t", "fHC-t", true, context);
							putStringContainsRemove(sharedPreferences, edit, baseUrl, fHC, "nCT", "fHC-nCT", true, context);
							putStringContainsRemove(sharedPreferences, edit, baseUrl, fHC, "mS", "fHC-mS", true, context);
							putStringContainsRemove(sharedPreferences, edit, baseUrl, fHC, "d", "fHC-d", true, context);
							putStringContainsRemove(sharedPreferences, edit, baseUrl, fHC, "tS", "fHC-tS", true, context);
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else {
						if (sharedPreferences.contains("fHC-t")) {
							edit.remove("fHC-t");
						}
						if (sharedPreferences.contains("fHC-nCT")) {
							edit.remove("fHC-nCT");
						}
						if (sharedPreferences.contains("fHC-mS")) {
							edit.remove("fHC-mS");
						}
						if (sharedPreferences.contains("fHC-d")) {
							edit.remove("fHC-d");
						}
						if (sharedPreferences.contains("fHC-tS")) {
							edit.remove("fHC-tS");
						}
					}

					// Same scheme as fHC, with the "lRR-" prefix.
					if (jsonExt.has("lRR")) {
						try {
							JSONObject lRR = jsonExt.getJSONObject("lRR");
							putStringContainsRemove(sharedPreferences, edit, baseUrl, lRR, "i", "lRR-i", true, context);
							putStringContainsRemove(sharedPreferences, edit, baseUrl, lRR, "u", "lRR-u", true, context);
							putStringContainsRemove(sharedPreferences, edit, baseUrl, lRR, "c", "lRR-c", true, context);
							putStringContainsRemove(sharedPreferences, edit, baseUrl, lRR, "r", "lRR-r", true, context);
							putStringContainsRemove(sharedPreferences, edit, baseUrl, lRR, "d", "lRR-d", true, context);
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else {
						if (sharedPreferences.contains("lRR-i")) {
							edit.remove("lRR-i");
						}
						if (sharedPreferences.contains("lRR-u")) {
							edit.remove("lRR-u");
						}
						if (sharedPreferences.contains("lRR-c")) {
							edit.remove("lRR-c");
						}
						if (sharedPreferences.contains("lRR-r")) {
							edit.remove("lRR-r");
						}
						if (sharedPreferences.contains("lRR-d")) {
							edit.remove("lRR-d");
						}
					}

					// Stored as a string; isNineLivesCampaign compares it with "true", so a
					// missing key means false.
					if (jsonExt.has("rB9L")) {
						edit.putString("rB9L", jsonExt.getString("rB9L"));
					} else if (sharedPreferences.contains("rB9L")) {
						edit.remove("rB9L");
					}

					// Stored as a string; isNewPixelFormatEnabled treats a missing key as "true".
					if (jsonExt.has("nPF")) {
						edit.putString("nPF", jsonExt.getString("nPF"));
					} else if (sharedPreferences.contains("nPF")) {
						edit.remove("nPF");
					}

					// Only written, never removed, so the last value received stays until a reply
					// replaces it.
					if (jsonExt.has("sTC")) {
						edit.putString("sTC", jsonExt.getString("sTC"));
					}

					// Removing the key makes shouldShowAdLabel return its default of true.
					if (jsonExt.has("nAALE")) {
						edit.putBoolean("nAALE", jsonExt.getBoolean("nAALE"));
					} else {
						edit.remove("nAALE");
					}

				}

				if (!jsonResponse.has("rewardTargetGames")) {
					if (sharedPreferences.contains("rewardTargetGames")) {
						edit.remove("rewardTargetGames");
					}
				} else {
					edit.putString("rewardTargetGames", RESTClient.JSONArrayOrJSONObjectToJSONArray(jsonResponse, "rewardTargetGames").toString());
				}

				if (jsonResponse.has("sharingPromoText")) {
					edit.putString("sharingPromoText", RESTClient.JSONArrayOrJSONObjectToJSONArray(jsonResponse, "sharingPromoText").toString());
				}

				// A value that is not a boolean is only logged, and the previously stored flag
				// stays.
				if (!jsonResponse.has("iPU")) {
					edit.remove("iPU");
				} else {
					try {
						edit.putBoolean("iPU", jsonResponse.getBoolean("iPU"));
					} catch (Exception ex) {
						Logger.warning(TAG, "Unable to save isPayingUserFlag; %s", jsonResponse.get("iPU"));
					}
				}

				edit.putInt("gridDataVersion", Util.getVersionCode(context));
				edit.putBoolean("lastConnectivityWasWifi", Util.isWifi(context));
				// The time of this download is sent with the next request; handleUDIDchange may
				// overwrite it with the earlier value.
				edit.putLong("lastGridDownload", System.currentTimeMillis());
				boolean has = jsonResponse.has("videoLists");
				if (has) {
					try {
						// The video lists go to a data file, and the timestamp is staged only when
						// that write succeeded.
						Util.storeData(context, "videoLists", jsonResponse.getString("videoLists"));
						edit.putLong("prefs_vgTs", System.currentTimeMillis());
					} catch (IOException e) {

					}
				}
				if (Logger.isDebugEnabled()) {
					Logger.debug("vgl: has video gallery list = %s", has);
					// Reads the committed prefs, so this shows the previous timestamp because edit
					// has not been applied yet.
					Logger.debug("vgl: vgs = %s", context.getSharedPreferences("prefs", Context.MODE_PRIVATE).getLong("prefs_vgTs", 0));
				}

				if (jsonResponse.has("androidImageShare")) {
					edit.putString("androidImageShare", jsonResponse.getString("androidImageShare"));
				} else if (sharedPreferences.contains("androidImageShare")) {
					edit.remove("androidImageShare");
				}
				if (jsonResponse.has("androidVideoShare")) {
					edit.putString("androidVideoShare", jsonResponse.getString("androidVideoShare"));
				} else if (sharedPreferences.contains("androidVideoShare")) {
					edit.remove("androidVideoShare");
				}
				if (jsonResponse.has("androidVideoSend")) {
					edit.putString("androidVideoSend", jsonResponse.getString("androidVideoSend"));
				} else if (sharedPreferences.contains("androidVideoSend")) {
					edit.remove("androidVideoSend");
				}
				if (jsonResponse.has("androidLinkShare")) {
					edit.putString("androidLinkShare", jsonResponse.getString("androidLinkShare"));
				} else if (sharedPreferences.contains("androidLinkShare")) {
					edit.remove("androidLinkShare");
				}
				if (jsonResponse.has("androidInviteShare")) {
					edit.putString("androidInviteShare", jsonResponse.getString("androidInviteShare"));
				} else if (sharedPreferences.contains("androidInviteShare")) {
					edit.remove("androidInviteShare");
				}
				if (jsonResponse.has("tissueBackgroundUrl")) {
					edit.putString("tissueBackgroundUrl", jsonResponse.getString("tissueBackgroundUrl"));
				} else if (sharedPreferences.contains("tissueBackgroundUrl")) {
					edit.remove("tissueBackgroundUrl");
				}
				// These URLs and flags are kept when the reply lacks them rather than removed.
				if (jsonResponse.has("infoShopUrl")) {
					edit.putString("infoShopUrl", jsonResponse.getString("infoShopUrl"));
				}
				if (jsonResponse.has("infoWebsiteUrl")) {
					edit.putString("infoWebsiteUrl", jsonResponse.getString("infoWebsiteUrl"));
				}
				if (jsonResponse.has("ageScreen")) {
					edit.putBoolean("ageScreen", jsonResponse.getBoolean("ageScreen"));
				}
				if (jsonResponse.has("asrEnabled")) {
					edit.putBoolean("asrEnabled", jsonResponse.getBoolean("asrEnabled"));
				}

				if (jsonResponse.has("adsAgeGateOptIn")) {
					edit.putBoolean("adsAgeGateOptIn", jsonResponse.getBoolean("adsAgeGateOptIn"));
				}

				if (jsonResponse.has("activeEventGroups")) {
					edit.putString("activeEventGroups", RESTClient.JSONArrayOrJSONObjectToJSONArray(jsonResponse, "activeEventGroups").toString());
				}
				// Crash-reporting flags; a reply without cR removes all three.
				if (!jsonResponse.has("cR")) {
					if (sharedPreferences.contains("eE")) {
						edit.remove("eE");
					}
					if (sharedPreferences.contains("aNRE")) {
						edit.remove("aNRE");
					}
					if (sharedPreferences.contains("nFTE")) {
						edit.remove("nFTE");
					}
				} else {
					JSONObject errorReport = jsonResponse.getJSONObject("cR");
					putStringContainsRemove(sharedPreferences, edit, baseUrl, errorReport, "eE", context);
					putStringContainsRemove(sharedPreferences, edit, baseUrl, errorReport, "aNRE", context);
					putStringContainsRemove(sharedPreferences, edit, baseUrl, errorReport, "nFTE", context);
				}

				// Only after the age gate passed; these keys use their own editor, applied here,
				// separate from edit.
				try {
					if (AgeGateInfo.getStoredAgeGatePassed(context)) {
						SharedPreferences fbPrefs = context.getSharedPreferences("FB_SHARED_PREFS_01", Context.MODE_PRIVATE);
						SharedPreferences.Editor fbEditor = fbPrefs.edit();
						if (jsonResponse.has("uD")) {
							JSONObject uD = jsonResponse.getJSONObject("uD");
							putStringContainsRemove(fbPrefs, fbEditor, baseUrl, uD, "aR", context);
							putStringContainsRemove(fbPrefs, fbEditor, baseUrl, uD, "g", context);
						} else {
							if (fbPrefs.contains("aR")) {
								fbEditor.remove("aR");
							}
							if (fbPrefs.contains("g")) {
								fbEditor.remove("g");
							}
						}
						fbEditor.apply();
					}

				} catch (Exception e) {
					Logger.warning(TAG, e.getMessage(), e);
				}

				// The full reply goes to data files rather than prefs; periodicAdListDownloadMaybe
				// reads the "jsonResponse" file and uses its age as the age of the grid.
				if (sharedPreferences.contains("jsonResponse")) {
					edit.remove("jsonResponse");
				}

				Util.storeData(context, "jsonResponse", replyObject.toString());
				Util.storeData(context, "jsonResponseUnity", replyObject.toString());
				// The single commit point for all staged "prefs" changes of this download.
				edit.apply();

				// Runs after apply, so its own editor's lastGridDownload and newsTs are applied
				// later; apply updates memory in call order, so those restored values win.
				udidChanged = handleUDIDchange(context, replyObject, lastGridDownload, newsTs, udids);

				// Both rewards must be present; otherwise the wheel prefs are left as they were.
				if (jsonResponse.has("wheelRewardNormal") && jsonResponse.has("wheelRewardPush")) {
					SharedPreferences wheelPrefs = context.getSharedPreferences("prefs_wheel", Context.MODE_PRIVATE);
					SharedPreferences.Editor wheelRewardEditor = wheelPrefs.edit();

					wheelRewardEditor.putString("wheelRewardNormal", jsonResponse.getString("wheelRewardNormal"));
					wheelRewardEditor.putString("wheelRewardPush", jsonResponse.getString("wheelRewardPush"));

					wheelRewardEditor.apply();
				}

				// Cleared before onComplete so that listeners triggered by downloadFinished see no
				// download in progress.
				isDownloading = false;
				onComplete.run();

				// After a UID change the callbacks, icon downloads and connectivity test are
				// skipped, because the caller will request the grid again.
				if (!udidChanged) {
					bqTracker.onGridLoad();
					if (onGridDownloadedCallback != null) {
						// optBoolean gives false when firstInstall is missing or not a boolean.
						boolean firstInstall = replyObject.optBoolean("firstInstall");
						if (context instanceof Activity) {
							final Activity activity = (Activity) context;
							activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									// Clear the video gallery badge once it was shown for the current timestamp
									SharedPreferences preferences = activity.getSharedPreferences("prefs", Context.MODE_PRIVATE);
									String sharedModifiedStamp = preferences.getString("videoGalleryBadgeTimestamp", "");
									String sharedShownStamp = preferences.getString("videoGalleryBadgeShownTimestamp", "");
									// The badge is cleared only when a non-empty shown timestamp
									// equals the modified one: both "100" clears it, while "100"
									// against "200" keeps it.
									if (!(sharedShownStamp.equals("")) && sharedShownStamp.equals(sharedModifiedStamp)) {
										preferences.edit().putString("videoGalleryBadge", "").apply();
									}

									onGridDownloadedCallback.onGridDownloaded(firstInstall);
								}
							});
						}
					}
					// An icon already loadable from cache is skipped; otherwise the download is
					// tried up to twice. A malformed URL throws into the outer catch after the
					// edits were already applied.
					for (String iconURL : buttons) {
						if (Util.loadImage(context, new URL(iconURL)) == null) {
							if (Util.downloadToFile(context, new URL(iconURL)) == null) {
								Util.downloadToFile(context, new URL(iconURL));
							}
						}
					}
					// The connectivity test runs on its own thread and returns at once.
					doConnectivityTesting(context, replyObject);
				}
			}
		} catch (Exception e) {
			// Besides download failures this also catches parsing errors and icon errors, and
			// reports them through onGridErrorCallback when the context is an Activity.
			Logger.warning(TAG, e.getMessage(), e);

			if (onGridErrorCallback != null && context instanceof Activity) {
				final Exception exception = e;
				final Activity activity = (Activity) context;
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						onGridErrorCallback.onGridError(exception.getMessage());
					}
				});
			}
		} finally {
			// A first-run session event is sent whenever the reply said firstInstall, even if
			// processing failed afterwards.
			if (replyObject != null && replyObject.optBoolean("firstInstall")) {
				BigQueryEvent.Builder builder = new BigQueryEvent.Builder("session", "first-run");
				bqTracker.addEvent(builder.build(context), true);
				bqTracker.sendEventsToBackend(true);
				com.ixtenix.funnetworks.util.Logger.debug("First install!");
			}

			// Skipped after a UID change; otherwise the grid button is shown and ad providers are
			// set up with isFirstTimeSetup true, even on failure.
			if (!udidChanged) {

				if (setup != null) {
					setup.showGridButton();
				}
				setupAdProviders(aCallback, context, true);

				setupVideoAdProviders(aVideoCallback, context, true);

			}
		}

		return udidChanged;
	}

    /**
     * Shape that periodicAdListDownloadMaybe reads from the "jsonResponse" data file through
     * Util.JSONToObj; only ad.adProvidersRefreshInMinutes is used in this class.
     */
    public static class JSONResponse implements NonObfuscatable {
        public Ad ad = new Ad();

        public static class Ad implements NonObfuscatable {
            /**
             * Refresh period in minutes as read by periodicAdListDownloadMaybe: 60 means
             * 60*60*1000 = 3,600,000 ms, and a negative value turns periodic fetching off.
             */
            public float adProvidersRefreshInMinutes = 60.0f;
            public String adListDownloadUrl;
        }
    }

    public static class PeriodicAdResponse implements NonObfuscatable {
        public List<String> adProviderPriority = new ArrayList<String>();
        public List<String> fullPageAdProviders = new ArrayList<String>();
    }
    
    /**
     * Low priority, not sent immediately and not marked offline.
     */
    private static void logPromoNewsBqEvent(Context ctx, String event, String pX, String pY) {
        logPromoNewsBqEvent(ctx, event, pX, pY, false, false, false);
    }
    
    /**
     * Throws when no tracker was set; pX goes to P2, pY to P5, and the elapsed time is gts, which
     * may be null.
     */
    private static void logPromoNewsBqEvent(Context ctx, String event, String pX, String pY, boolean highPriority, boolean sendImmediately, boolean offline) {
        if (bqTracker == null) {
            throw new NullPointerException("bqTracker not set! Set bqTracker via GridManager.setBigQueryTracker() before doing anything with GridManager!");
        }
        BigQueryEvent.Builder builder = new BigQueryEvent.Builder("promo-news", event);
        builder.setElapsedTime(getGts(ctx));
        builder.setP2(pX);
        builder.setP5(pY);
        bqTracker.addEvent(builder.build(ctx), highPriority);
        bqTracker.sendEventsToBackend(sendImmediately, offline);
    }
    

    /**
     * Runs only for replies with generatedUid: it restores the timestamps from before the request,
     * stores the new UID, logs the old ids and returns true so the grid is requested again; a JSON
     * error returns false.
     */
    private static boolean handleUDIDchange(Activity ctx, JSONObject jsonObject, long gridTime, long newsTime, Pair<String,String> udids) {
        try {
            if (jsonObject.has("generatedUid")) {
                logPromoNewsBqEvent(ctx, "uid-change", null, null);
                SharedPreferences.Editor ed = ctx.getSharedPreferences("prefs", Context.MODE_PRIVATE).edit();
                // Restoring lastGridDownload and newsTs makes the repeated request send the same
                // values as the one that returned the new UID.
                ed.putLong("lastGridDownload", gridTime);
                ed.putLong("newsTs", newsTime);
                ed.apply();

                String newUID = jsonObject.getString("generatedUid");
                Logger.debug(TAG, "Setting UID from grid: %s", newUID);
                FunNetworks.setUID(ctx, newUID);
                
                BigQueryEvent.Builder builder = new BigQueryEvent.Builder("generated-id", "device-id");
                builder.setElapsedTime(getGts(ctx));
                // P1 and P2 carry the two UDID variants captured before the request.
                builder.setP1(udids.first);
                builder.setP2(udids.second);
                bqTracker.addEvent(builder.build(ctx), true);
                bqTracker.sendEventsToBackend(true, true);
                return true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Same source and destination key, with no app id replacement.
     */
    private static boolean putString(SharedPreferences.Editor editor, String appName, JSONObject jsonObject, String key, Context ctx) {
    	return putString(editor, appName, jsonObject, key, key, false, ctx);
    }

    private static boolean putString(SharedPreferences.Editor editor, String appName, JSONObject jsonObject, String key, boolean replaceAppIDs, Context ctx) {
    	return putString(editor, appName, jsonObject, key, key, replaceAppIDs, ctx);
    }

    /**
     * Returns true when the key exists and its value can be read as a string; false when it is
     * absent or reading fails, in which case the editor is left unchanged. putKey lets the stored
     * name differ from the JSON name.
     */
    private static boolean putString(SharedPreferences.Editor editor, String appName, JSONObject jsonObject, String key, String putKey, boolean replaceAppIDs, Context ctx) {
    	if (jsonObject.has(key)) {
    		String stringVal;
			try {
				stringVal = jsonObject.getString(key);
				Logger.debug(TAG, "putString(): %s = %s", key, stringVal);
	    		if (replaceAppIDs) {
	    			editor.putString(putKey, FunNetworks.replaceApps2Maybe(stringVal, appName, ctx));
	    		}
	    		else {
	        		editor.putString(putKey, stringVal);
	    		}
	    		return true;
			} catch (JSONException e) {
				e.printStackTrace();
			}
    	}
    	return false;
    }

    private static void putStringContainsRemove(SharedPreferences prefs, SharedPreferences.Editor editor, String appName, JSONObject jsonObject, String key, Context ctx) {
    	putStringContainsRemove(prefs, editor, appName, jsonObject, key, key, false, ctx);
    }

    private static void putStringContainsRemove(SharedPreferences prefs, SharedPreferences.Editor editor, String appName, JSONObject jsonObject, String key, boolean replaceAppIDs, Context ctx) {
    	putStringContainsRemove(prefs, editor, appName, jsonObject, key, key, replaceAppIDs, ctx);
    }

    /**
     * Removes the stored key only when the value was not written and prefs still hold it; for
     * example a news section without closeUrl removes a stored closeUrl.
     */
    private static void putStringContainsRemove(SharedPreferences prefs, SharedPreferences.Editor editor, String appName, JSONObject jsonObject, String key, String putKey, boolean replaceAppIDs, Context ctx) {
    	if (!putString(editor, appName, jsonObject, key, putKey, replaceAppIDs, ctx)) {
	    	if (prefs.contains(putKey)) {
	    		editor.remove(putKey);
	    	}
    	}
    }

    /**
     * A preload records now as the shown time and returns false; otherwise the result is true once
     * 18 hours (64,800,000 ms) have passed, and a never-recorded time of 0 makes it true at once.
     */
    public static boolean showFreeGridAtStartup(Context ctx, boolean preload) {
        SharedPreferences prefs = ctx.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        if (!preload) {
            final long freeGridPopupHoursBetween = 18;
            return System.currentTimeMillis() - prefs.getLong("gridShownTimestamp", 0) >= (freeGridPopupHoursBetween * 60 * 60 * 1000);
        }
        else {
            SharedPreferences.Editor ed = prefs.edit();
            ed.putLong("gridShownTimestamp", System.currentTimeMillis());
            ed.apply();
            return false;
        }
    }

    // stored data is valid only if it matches its stored hash salted with the UDID
    public boolean isGridIntegrityOK() {
        // A missing payload passes; a payload whose hash is missing or differs fails. Both checks
        // use getUDID(false), like the writer, and either failure makes the result false.
        SharedPreferences prefs = activity.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        String iapuPacks = prefs.getString("iapuPacks", null);
        String iapuPacksHash = prefs.getString("iapuPacksH", null);
        boolean ok = true;
        if (iapuPacks != null) {
            String hash = Util.SHA1(iapuPacks + Util.getUDID(activity, false));
            if (iapuPacksHash == null || !hash.equals(iapuPacksHash)) {
                ok = false;
            }
        }

        String addOnList = null;
        String addOnListHash = null;
        try {
            addOnList = Util.retrieveData(activity, "grid.addOnList");
            addOnListHash = Util.retrieveData(activity, "grid.addOnListH");
        } catch (IOException e) {
            Logger.error(TAG, "", e);
        }
        if (addOnList != null) {
            String hash = Util.SHA1(addOnList + Util.getUDID(activity, false));
            if (addOnListHash == null || !hash.equals(addOnListHash)) {
                ok = false;
            }
        }
        return ok;
    }

    public OnGridReadyCallback getOnGridReadyCallback() {
        return onGridReadyCallback;
    }

    public void setOnGridReadyCallback(OnGridReadyCallback onGridReadyCallback) {
        this.onGridReadyCallback = onGridReadyCallback;
    }

    public void setOnVideoGalleryReadyCallback(OnVideoGalleryReadyCallback onVideoGalleryReadyCallback) {
        this.onVideoGalleryReadyCallback = onVideoGalleryReadyCallback;
    }

    public void setOnGridDownloadedCallback(OnGridDownloadedCallback onGridDownloadedCallback) {
        this.onGridDownloadedCallback = onGridDownloadedCallback;
    }

    public void setOnGridErrorCallback(OnGridErrorCallback onGridErrorCallback){
        this.onGridErrorCallback = onGridErrorCallback;
    }

    public GridSetup getGridSetup() {
        return gridSetup;
    }

    /**
     * Reflects the static flag set by downloadGridData, shared by all instances.
     */
    public static boolean isDownloading() {
    	return isDownloading;
    }

	public String getUpdateUrl(boolean fromCache){
		return getUpdateUrl(activity, fromCache);
	}
	/**
	 * A pending privacy update wins over an app update. With fromCache true the call is one-shot:
	 * it marks that privacy version as shown, or removes the versioned update URL after reading
	 * it.
	 */
	public static String getUpdateUrl(Context ctx, boolean fromCache) {
		SharedPreferences prefs = ctx.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        if (isPrivacyUpdate(ctx)) {
            if (fromCache) {
                // Marking "privacyShown" plus the version makes isPrivacyUpdate false afterwards
                // for that same version.
                prefs.edit().putBoolean("privacyShown" + prefs.getString("privacyUpdateVersion", ""), true).apply();
            }
    		return prefs.getString("privacyUpdateUrl", null);
        }
        else {
            // Same versioned key that downloadGridData writes: version 57 reads "updateUrl57".
            String updateUrl = "updateUrl" + Util.getVersionCode(ctx);
            String url = prefs.getString(updateUrl, null);
            if (fromCache) {
                SharedPreferences.Editor editor = prefs.edit();
                if (prefs.contains(updateUrl)) {
                    editor.remove(updateUrl);
                }
                editor.apply();
            }
		    return url;
        }
	}

    public static boolean isNineLivesCampaign(Context context) {
    	return context.getSharedPreferences("prefs", Context.MODE_PRIVATE).getString("rB9L", "false").equals("true");
    }

    public static boolean isNewPixelFormatEnabled(Context context) {
        return context.getSharedPreferences("prefs", Context.MODE_PRIVATE).getString("nPF", "true").equals("true");
    }

    /**
     * True unless the last ext section set nAALE to false.
     */
    public static boolean shouldShowAdLabel(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        return prefs.getBoolean("nAALE", true);
    }

    /**
     * The level defaults to the name of DisabledNotifications.NONE when dI never provided dNs.
     */
    public static String getDisabledNotificationsLevel(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        return prefs.getString("dNs", DisabledNotifications.NONE.name());
    }

    public static String getUdidHash(Context context) {
        return context.getSharedPreferences("prefs", Context.MODE_PRIVATE).getString("uH", null);
    }

    public static String getABTestingConfiguration(Context context) {
        return context.getSharedPreferences("prefs", Context.MODE_PRIVATE).getString("bP", "NORMAL");
    }

    /**
     * During a privacy update the title comes from the privacy keys, the action is null and the
     * icon is the fixed string "icon".
     */
    public static String getUpdateTitle(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        return !isPrivacyUpdate(ctx) ? prefs.getString("updateTitle", null) : prefs.getString("privacyUpdateTitle", null);
    }

    public static String getUpdateAction(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        return !isPrivacyUpdate(ctx) ? prefs.getString("updateAction", null) : null;
    }

    public static String getUpdateIcon(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        return !isPrivacyUpdate(ctx) ? prefs.getString("updateIcon", null) : "icon";
    }

    /**
     * All three privacy keys must exist and that version must not be marked shown; version "3",
     * for example, checks the flag "privacyShown3".
     */
    public static boolean isPrivacyUpdate(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        return prefs.contains("privacyUpdateVersion") &&
               prefs.contains("privacyUpdateTitle") &&
               prefs.contains("privacyUpdateUrl") &&
               !prefs.getBoolean("privacyShown" + prefs.getString("privacyUpdateVersion", ""), false);
    }

    public static String getGridHtmlUrl(Context ctx) {
        return ctx.getSharedPreferences("prefs", Context.MODE_PRIVATE).getString("gridHtmlUrl", null);
    }

    public static String getShopHtmlUrl(Context ctx) {
        return ctx.getSharedPreferences("prefs", Context.MODE_PRIVATE).getString("buttonShopUrl", null);
    }


    /**
     * Falls back step by step: an unknown group retries group "default"; an unknown app retries
     * the app "default" in that group after saving the id in oldId; if that also fails outside the
     * default group, group "default" is tried with oldId. Dead ends and errors return a single
     * space.
     */
    public static String getPromoSharingText(Activity act, String groupId, String appId, Object... args) {
        SharedPreferences prefs = act.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        
        try {
            String text = prefs.getString("sharingPromoText", null);
            JSONObject jsonObj = RESTClient.findJSONObjectWithId(new JSONArray(text), "name", groupId);
            if (jsonObj == null) {
                if (!groupId.equals("default")) {
                    return getPromoSharingText(act, "default", appId, args);
                }
                else {
                    return " ";
                }
            }
    
            JSONObject appObj = RESTClient.findJSONObjectWithId(RESTClient.JSONArrayOrJSONObjectToJSONArray(jsonObj, "list"), "id", appId);
            if (appObj == null) {
                if (!appId.equals("default")){
                    oldId = appId;
                    return getPromoSharingText(act, groupId, "default", args);
                }
                else  {
                    if (oldId.equals("default") || groupId.equals("default")) {
                        return " ";
                    }
                    else {
                        return getPromoSharingText(act, "default", oldId, args);
                    }
                }
            }

            try {
                String promoText = appObj.getString("text");
                if (promoText.contains("%s") && args != null && args.length > 0) {
                    // The count of "%s" must equal the number of args: "Play %s with %s" splits
                    // into 3 parts, so it needs 2 args; any mismatch returns a space. With no
                    // args, text containing "%s" is returned unformatted.
                    if (args == null || args.length <= 0 || promoText.split("%s", -1).length - 1 != args.length) {
                        return " ";
                    }
                    return String.format(promoText, args);
                }
                else {
                    return promoText;
                }
            }
            catch (Exception e) {
                return " ";
            }
        }
        catch (Exception ex) {
            return " ";
        }
    }  

    public static void periodicAdListDownloadMaybe(Runnable runnable, Activity ctx, String providerNameForReceivedGridEvent) {
        periodicAdListDownloadMaybe(runnable, ctx, false, providerNameForReceivedGridEvent);
    }

    /**
     * Fetches the ad-provider list on a background thread when both the stored grid and the last
     * periodic response are older than the refresh period; runnable runs on that thread after a
     * response is stored. A missing or unreadable "jsonResponse" file ends in the outer catch
     * without a fetch.
     */
    public static void periodicAdListDownloadMaybe(final Runnable runnable, final Activity ctx, boolean forceDownload, final String providerNameForReceivedGridEvent) {
        try {
            final JSONResponse jsonResponse = Util.JSONToObj(ctx, "jsonResponse", JSONResponse.class);
            Logger.debug("==1010==", "adProvidersRefreshInMinutes = %s", jsonResponse.ad.adProvidersRefreshInMinutes);

            if (forceDownload) {
                // Forcing sets the period to 0, so any grid age passes the freshness checks below.
                jsonResponse.ad.adProvidersRefreshInMinutes = 0.0f;
            }
            else {
                // A build type of 0 or less shortens the period to 0.2 minutes, i.e. 12,000 ms.
                if (AppConfig.getO7BuildType() <= 0) {
                    jsonResponse.ad.adProvidersRefreshInMinutes = 0.2f;
                }
            }

            // A negative period from the grid disables periodic fetching entirely.
            if (jsonResponse.ad.adProvidersRefreshInMinutes < 0) {
                return;
            }

            final long now = System.currentTimeMillis();

            // The grid counts as fresh while now minus the stored reply's last-modified time is
            // below the period: with 60 minutes, a grid written 30 minutes ago returns here.
            if (now - Util.lastModifiedData(ctx, "jsonResponse") < (jsonResponse.ad.adProvidersRefreshInMinutes * 60.0f * 1000.0f)) {
                Logger.debug("==1010==", "grid still fresh");
                return;
            }

            periodicAdListFetchPool.execute(new Runnable() {
                
                @Override
                public void run() {
                    Logger.debug("==1010==", "fetching ad list");
                    // Checked again on the pool thread against the last stored periodic response,
                    // so a fetch queued just after another one is dropped.
                    long time = Util.lastModifiedData(ctx, "periodicAdResponse");

                    if (now - time < (jsonResponse.ad.adProvidersRefreshInMinutes * 60.0f * 1000.0f)) {
                        Logger.debug("==1010==", "periodic still fresh");
                        return;
                    }

                    // fetch from net ad lists and store
                    SharedPreferences prefs = ctx.getSharedPreferences("prefs", Context.MODE_PRIVATE);
                    String url = FunNetworks.getGridUrl(prefs.getLong("lastGridDownload", 0), prefs.getLong("newsTs", 0), FunNetworks.getBaseUrl(ctx), ctx, false, providerNameForReceivedGridEvent);
                    Logger.debug("==1010==", "+ url = %s", url);
                    // The grid URL built with the current base URL is redirected to the ad
                    // providers path by swapping one path segment.
                    url = url.replace("/rest/talkingFriends/", "/rest/ads/providers/");
                    Logger.debug("==1010==", "- url = %s", url);

                    try {
                        JSONObject content = RESTClient.getJSONObject(url, null, RESTClient.RequestType.GET, FunNetworks.getUserAgent(), new StringBuilder(), false);
                        if (content != null) {
                            Logger.debug("==1010==", "content = %s", content);
                            Util.storeData(ctx, "periodicAdResponse", content.toString());
                            runnable.run();
                        }
                    } catch (Exception e) {
                        Logger.debug("==1010==", "", e);
                    }
                }
            });
        }
        catch (Exception e) {
            // not there, do nothing
        }
    }

    public static BigQueryTracker getBigQueryTracker() {
        return bqTracker;
    }
    public static void setBigQueryTracker(BigQueryTracker tracker) {
        bqTracker = tracker;
    }

    /**
     * Loads once from prefs; a stored -1 or no value leaves gts null, so prefs are read again on
     * the next call.
     */
    public static Long getGts(Context context){
        if (gts != null){
            return gts;
        }
        SharedPreferences prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        setGts(prefs.getLong("gts", -1));
        return gts;
    }
    /**
     * A negative value, including the -1 default, is stored as null so that callers get "unknown"
     * instead of a negative time.
     */
    private static void setGts(Long newGts) {
        gts = newGts;
        if (gts < 0){
            gts = null;
        }
    }

    /**
     * Does nothing when offline or when the reply lacks cT, its "us" array, or any entries;
     * otherwise times a GET to each URL on a new thread and sends the results as one connectivity
     * event.
     */
    private static void doConnectivityTesting(final Context ctx, final JSONObject json) {
        if (!Util.isOnline(ctx)) return;
        try {
            if (!json.has("cT")) return;
            JSONObject cTObj = json.getJSONObject("cT");
            if (!cTObj.has("us")) return;
            final JSONArray urls = cTObj.getJSONArray("us");
            if (urls.length() == 0) return;
            new Thread() {
                @Override
                public void run() {
                    JSONArray ret = new JSONArray();
                    for (int i = 0; i < urls.length(); i++) {
                        String u = null;
                        try { u = urls.getString(i); } catch (Exception e) {}
                        long start = System.currentTimeMillis();
                        String res;
                        try {
                            StringBuilder errorMsg = new StringBuilder();
                            // The result is "OK" on a non-null response, else the error text
                            // collected by RESTClient or the exception message.
                            if (RESTClient.getString(u, null, RESTClient.RequestType.GET, FunNetworks.getUserAgent(), errorMsg, false, null, true) != null) {
                                res = "OK";
                            } else res = errorMsg.toString();
                        } catch (Exception e) {
                            res = e.getMessage();
                        }
                        // Elapsed wall time of each request: a URL answering in 250 ms yields
                        // {"u": url, "r": "OK", "rT": 250}.
                        long tm = System.currentTimeMillis() - start;
                        JSONObject obj = new JSONObject();
                        try {
                            obj.put("u", u);
                            obj.put("r", res);
                            obj.put("rT", tm);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        ret.put(obj);
                    }
                    BigQueryEvent.Builder builder = new BigQueryEvent.Builder("connectivity", "connectivity");
                    builder.setCustomData(ret.toString());
                    bqTracker.addEvent(builder.build(ctx));
                    bqTracker.sendEventsToBackend(true);
                }
            }.start();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * null resets the body to an empty object. The body is persisted only after a successful grid
     * download; otherwise an empty string is saved, while the in-memory value is still used for
     * the next request.
     */
    public static void setCustomPostJSON(Context ctx, JSONObject postJSON) {
        if (postJSON != null) {
            customPostJSON = postJSON;
        }
        else {
            customPostJSON = new JSONObject();
        }
        if (gridSuccess) {
            Util.saveCustomPostJSON(ctx, customPostJSON.toString());
        }
        else {
            Util.saveCustomPostJSON(ctx, "");
        }
    }

    /**
     * Keeps every frame starting with com.ixtenix, the frame just before the first such frame, and
     * the frame just after the last. For example, [a, com.ixtenix.X, com.ixtenix.Y, b, c] gives a,
     * X, Y, b. With no matching frame, only the second frame is added. An empty trace gives "".
     */
    private static String getGridParseError(Exception e) {
        String error = "";
        StackTraceElement[] ste = e.getStackTrace();
        try {
            int i = 0;
            int last = 0;
            for (; i < ste.length; i++) {
                if (ste[i].toString().startsWith("com.ixtenix")) {
                    if (last == 0 && last < i && !ste[0].toString().startsWith("com.ixtenix")) {
                        error += "\n " + ste[i-1].toString();
                    }
                    error += "\n " + ste[i].toString();
                    last = i;
                }
            }
            if (last + 1 < ste.length) error += "\n " + ste[last + 1].toString();
        }
        catch (Exception ex) {
            error = " Error stripping stack trace: " + ex.toString();
        }
        return error;
    }

    /**
     * Both values are null until a download in this process set them, and they follow the latest
     * reply.
     */
    public static String getInterstitialTimeouts() {
        return interstitialTimeout;
    }
    public static String getRewardedClipsCaps() {
        return rewardedClipsCaps;
    }

    // rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
        throw (T) thrown;
    }

}

package com.ixtenix.funnetworks.grid;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.webkit.WebView;
import com.ixtenix.funnetworks.FunNetworks;
import com.ixtenix.funnetworks.GridRefreshReason;
import com.ixtenix.funnetworks.agegate.AgeGateInfo;
import com.ixtenix.funnetworks.agegate.AgeGateState;
import com.ixtenix.funnetworks.agegate.GenderGateState;
import com.ixtenix.funnetworks.analytics.bigquery.BigQueryTracker;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.Util;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.json.JSONObject;

public class GridManager {

    public static final String TAG = "GridManager";
    public static final String TAG_GRID = "Grid";

    /**
     * Deprecated, yet it is still the file every preference read in this class uses.
     */
    @Deprecated
    public static final String PREFS = "prefs";
    public static final String PREFS_FB = "FB_SHARED_PREFS_01";
    public static final String PREFS_PUZZLE = "prefs_puzzle";
    public static final String PREFS_WHEEL = "prefs_wheel";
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
     * 86400000 ms is 24 hours.
     */
    public static final long GRID_CHECK_INTERVAL_MILLIS = 86400000L;
    /**
     * 64800000 ms is 18 hours.
     */
    public static final long GRID_SHOW_INTERVAL_MILLIS = 64800000L;
    /**
     * 60000 ms is one minute. It is not final, so it can be changed at runtime.
     */
    public static long gridCheckIntervalMillisDebug = 60000L;

    public static final String eventsFallback = "/rest/data/1/events";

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

    private static JSONObject SDLjson;

    private static boolean china;

    private static boolean gridSuccess;

    private static ArrayList<String> hpl;
    private static ArrayList<String> hplCN;
    private static String hplList;
    private static ArrayList<String> hplROW;

    public static int vc;

    private static BigQueryTracker bqTracker = null;

    protected final Activity activity;
    public final GridSetup gridSetup;

    private OnGridDownloadedCallback onGridDownloadedCallback;
    private OnGridErrorCallback onGridErrorCallback;
    private OnGridReadyCallback onGridReadyCallback;
    private OnVideoGalleryReadyCallback onVideoGalleryReadyCallback;

    private static Long gts = null;

    private static volatile boolean isDownloading = false;

    protected final int gridButtonId;

    private static JSONObject customPostJSON = new JSONObject();

    private static String adJsonString = null;

    private static String extJsonString = null;

    private static String iapuPacksJsonString = null;

    private static String cdnItemsConfigurationJsonString = null;

    private static String updateBanner = null;

    private static String interstitialTimeout = null;

    private static String rewardedClipsCaps = null;

    private static long mStartupTime = 0L;

    public static String oldId = "default";

    /**
     * One worker thread, so any tasks given to this pool run strictly in sequence.
     */
    private static ExecutorService periodicAdListFetchPool = Executors.newFixedThreadPool(1);

    private final AgeGateInfo mAgeGateInfo;

    /**
     * Lazily loaded from PREFS and cached in a static. A missing key leaves the cache null, so
     * prefs are read again on the next call. Once a value is cached, later changes to the
     * preference are not seen through this method.
     */
    public static String getAdJsonString(Context context) {
        if (adJsonString == null) {
            SharedPreferences sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            adJsonString = sp.getString("adJsonString", null);
        }
        return adJsonString;
    }

    /**
     * Same lazy static caching as getAdJsonString, keyed "extJsonString".
     */
    public static String getExtJsonString(Context context) {
        if (extJsonString == null) {
            SharedPreferences sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            extJsonString = sp.getString("extJsonString", null);
        }
        return extJsonString;
    }

    /**
     * Same lazy static caching, keyed by IAPU_PACKS.
     */
    public static String getIapuPacks(Context context) {
        if (iapuPacksJsonString == null) {
            SharedPreferences sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            iapuPacksJsonString = sp.getString(IAPU_PACKS, null);
        }
        return iapuPacksJsonString;
    }

    /**
     * Same lazy static caching, keyed "cdnItemsConfigurationJsonString".
     */
    public static String getCdnItemsConfigurationJsonString(Context context) {
        if (cdnItemsConfigurationJsonString == null) {
            SharedPreferences sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            cdnItemsConfigurationJsonString = sp.getString("cdnItemsConfigurationJsonString", null);
        }
        return cdnItemsConfigurationJsonString;
    }

    /**
     * No preference fallback. This returns null until the static field is assigned.
     */
    public static String getUpdateBanner() {
        return updateBanner;
    }

    public GridManager(final Activity activity, int gridButtonId, long startupTime) {
        this.activity = activity;
        this.gridButtonId = gridButtonId;
        // mStartupTime is static, so each new GridManager overwrites the value for all users of
        // this class.
        mStartupTime = startupTime;

        this.gridSetup = new GridSetup(this);

        // WebView.setWebContentsDebuggingEnabled exists only from API 19. It is enabled only when
        // the app is built debuggable, and a failure is printed without aborting construction.
        if (Build.VERSION.SDK_INT >= 19 && (activity.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            try {
                WebView.setWebContentsDebuggingEnabled(true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        mAgeGateInfo = new AgeGateInfo(activity);

        // These static lists are recreated on every construction, replacing whatever a previous
        // instance set up.
        hpl = new ArrayList<String>();
        hplCN = new ArrayList<String>();

        hplROW = new ArrayList<String>();
        // Indexed adds into an empty list behave as appends, so the order written here is the list
        // order.
        hplCN.add(0, "https://apps2-hk.backend.example");
        hplCN.add(1, "https://apps2.backend.example");
        hplCN.add(2, "https://apps.backend.example");

        hplROW.add(0, "https://apps.backend.example");
        hplROW.add(1, "https://apps2.backend.example");

        // vc is static and is taken from the activity that constructed the latest instance.
        vc = Util.getVersionCode(activity);

        // Evaluated once, from the default locale at construction. It is true for any language
        // code starting with "zh", and a later locale change is not picked up.
        china = Locale.getDefault().getLanguage().startsWith("zh");
    }

    public void gridCheck() {
        // Passes a null pid to checkGrid.
        gridSetup.checkGrid(null, GridRefreshReason.NONE);
    }

    public void gridCheck(GridRefreshReason refreshReason) {
        gridSetup.checkGrid(null, refreshReason);
    }

    /**
     * Returns whatever AgeGateInfo.canPassAge reports, not the stored gate state.
     */
    public boolean isAgeGateEnabled() {
        return mAgeGateInfo.canPassAge();
    }

    public AgeGateInfo getAgeGateInfo() {
        return mAgeGateInfo;
    }

    protected static String[] gridPutStringParams = new String[]{
            "promoVideoText",
            "sendFbFormat",
            "sendSmsFormat",
            "renrenPageId",
            "assetsURLPrefix",
            "iapFreeOffersCount",
            "reportingId",
    };

    protected static String[] gridPutStringParamsApps = new String[]{
            "pnp",
    };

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

    public interface AdProvidersCallback {
        void setupAdProviders(String adProviderPriority, boolean isFirstTimeSetup);
    }

    public interface VideoAdProvidersCallback {
        void setupVideoAdProviders(String videoAdProviderPriority, boolean isFirstTimeSetup);
    }

    /**
     * Callbacks in these interfaces are invoked from code paths that may run off the UI thread,
     * except onVideoGalleryReady, which is posted to it above.
     */
    public interface OnGridReadyCallback {
        void onGridReady();
    }

    public interface OnGridDownloadedCallback {
        void onGridDownloaded(boolean success);
        void loadingStarted();
    }

    public interface OnVideoGalleryReadyCallback {
        void onVideoGalleryReady();
    }

    public interface OnGridErrorCallback {
        void onGridError(String errorMsg);
    }

    /**
     * Returns this so the callback setters can be chained.
     */
    public GridManager setAdProvidersCallback(AdProvidersCallback adProvidersCallback) {
        this.adProvidersCallback = adProvidersCallback;
        return this;
    }

    public GridManager setVideoAdProvidersCallback(VideoAdProvidersCallback videoAdProvidersCallback) {
        this.videoAdProvidersCallback = videoAdProvidersCallback;
        return this;
    }

    public static void setupAdProviders(AdProvidersCallback adProvidersCallback, final Context context, boolean isFirstTimeSetup) {
        // A null callback makes this a no-op. The priority handed over may be null if it was never
        // stored.
        if (adProvidersCallback == null) return;

        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String priority = prefs.getString("adProviderPriority", null);

        adProvidersCallback.setupAdProviders(priority, isFirstTimeSetup);
    }

    public static void setupVideoAdProviders(VideoAdProvidersCallback videoAdProvidersCallback, Context context, boolean isFirstTimeSetup) {
        // Same as setupAdProviders but reads the "videoAdProviders" key.
        if (videoAdProvidersCallback == null) return;

        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String priority = prefs.getString("videoAdProviders", null);

        videoAdProvidersCallback.setupVideoAdProviders(priority, isFirstTimeSetup);
    }

    protected AdProvidersCallback adProvidersCallback;

    protected VideoAdProvidersCallback videoAdProvidersCallback;

    /**
     * A single worker per instance makes grid fetches from setupGrid run one after another, never
     * in parallel.
     */
    private ExecutorService gridFetchPool = Executors.newFixedThreadPool(1);

    public void setupGrid(final String pid, final GridRefreshReason refreshReason) {
        try {
            // Ad providers are set up from the stored priority before the fetch starts.
            // isFirstTimeSetup is false here.
            setupAdProviders(adProvidersCallback, activity, false);
            gridFetchPool.execute(new Runnable() {
                @Override
                public void run() {
                    // Signals the end of the download only once
                    Runnable onFinished = new Runnable() {
                        // Post-increment makes only the first call see 0. Every later call,
                        // whether from inside the download or from the finally block, returns
                        // without calling downloadFinished again.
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
                        // Runs even when the download throws, so gridSetup always gets exactly one
                        // downloadFinished per scheduled fetch, even if the download already
                        // reported it through onFinished.
                        onFinished.run();
                    }
                }
            });
        } catch (Exception e) {
            // Catches failures while scheduling, including anything thrown by the ad provider
            // callback. Such failures are only logged, and downloadFinished is not called for
            // them.
            Logger.error(TAG, "", e);
        }
    }

    private void downloadGridDataAsynch(String pid, Runnable onFinished, GridRefreshReason refreshReason) {
        // Caps the retries. downloadGridData returning true asks for another attempt, and the
        // pre-increment stops the loop after the fifth call. If every call returns true, loads
        // goes 1, 2, 3, 4, 5, and the check at 5 ends the loop.
        int maxLoads = 5;
        int loads = 0;
        boolean reload = true;
        try {
            do {
                // pid and refreshReason are passed through unchanged to every attempt, together
                // with the same once-only onFinished runnable.
                reload = downloadGridData(adProvidersCallback, videoAdProvidersCallback, gridSetup, onGridDownloadedCallback, onGridErrorCallback, activity, pid, 0, onFinished, refreshReason);
            } while (reload  && ++loads < maxLoads);
        } catch (Exception e) {
            // Download failures are ignored here
        }

        // Fires after the retry loop, whether the download succeeded, failed or threw. It is
        // posted to the UI thread because this method runs on gridFetchPool's worker thread.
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
            // The gender is captured before verification so that a change made by
            // verifyAgeGateStateFromGrid can be detected below.
            GenderGateState initialState = mAgeGateInfo.getAgeGateUserGender();
            mAgeGateInfo.verifyAgeGateStateFromGrid(activity, bqTracker);
            // Reload the grid when the gender has changed
            if (initialState != mAgeGateInfo.getAgeGateUserGender()) {
                // Queues another grid check from the fetch thread. Its reason lets the next
                // download tell a gender-driven refresh apart from a routine one.
                gridCheck(GridRefreshReason.GENDER_CHANGE);
            }
        }
    }

    /**
     * Returns -1 when the age gate was not passed or the stored year is negative. Otherwise it
     * returns the stored year unchanged.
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
}

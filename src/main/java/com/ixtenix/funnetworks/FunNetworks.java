package com.ixtenix.funnetworks;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;

import com.ixtenix.funnetworks.grid.GridManager;
import com.ixtenix.funnetworks.util.RESTClient;
import com.ixtenix.funnetworks.util.Util;

import java.util.UUID;

/**
 * The backend settings of the app: user id, base / app / messenger / events URLs, the host list
 * and the version code it was stored with, all kept in the "prefs" preferences.
 */
public class FunNetworks {

    public static final String DEFAULT_BASE_URL = "https://apps.backend.example";
    private static final String GRID_PATH = "/rest/talkingFriends/";
    private static final String PREF_UID = "uid";
    private static final String PREF_BASE_URL = "baseUrl";
    private static final String PREF_HPL = "hpl";
    private static final String PREF_VC = "hplVC";

    private static String uid;

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(GridManager.PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Loads the stored user id, or makes and stores a new one on the first start.
     */
    public static void init(Context context) {
        uid = prefs(context).getString(PREF_UID, null);
        if (uid == null) {
            setUID(context, UUID.randomUUID().toString());
        }
    }

    public static boolean isUidAvailable() {
        return uid != null;
    }

    public static String getUID() {
        return uid;
    }

    public static void setUID(Context context, String newUid) {
        uid = newUid;
        prefs(context).edit().putString(PREF_UID, newUid).apply();
    }

    /**
     * No backend account is signed in in this build.
     */
    public static String getAccountId() {
        return null;
    }

    /**
     * No store in this build offers the subscription bundle.
     */
    public static boolean isSubscriptionBundleEnabled() {
        return false;
    }

    public static boolean useDevelServer() {
        return false;
    }

    public static String getBaseUrl(Context context) {
        return prefs(context).getString(PREF_BASE_URL, DEFAULT_BASE_URL);
    }

    public static void setBaseUrl(Context context, String baseUrl) {
        prefs(context).edit().putString(PREF_BASE_URL, baseUrl).apply();
    }

    public static void setAppBaseUrl(Context context, String url) {
        prefs(context).edit().putString(GridManager.JSON_APPBASE_URL_OVERRIDE_PREF, url).apply();
    }

    public static void setMessengerBaseUrl(Context context, String url) {
        prefs(context).edit().putString(GridManager.JSON_MESSENGERBASE_URL_OVERRIDE_PREF, url).apply();
    }

    public static void setEventsUrl(Context context, String url) {
        prefs(context).edit().putString(GridManager.JSON_EVENTS_URL_OVERRIDE_PREF, url).apply();
    }

    /**
     * The stored events URL, else the events path under the base URL.
     */
    public static String getEventsUrl(Context context) {
        return withScheme(prefs(context).getString(GridManager.JSON_EVENTS_URL_OVERRIDE_PREF, getBaseUrl(context) + GridManager.eventsFallback));
    }

    /**
     * The hosts to try, comma separated; "" before any was stored.
     */
    public static String getHplList(Context context) {
        return prefs(context).getString(PREF_HPL, "");
    }

    public static void setHplList(Context context, String hplList) {
        prefs(context).edit().putString(PREF_HPL, hplList).apply();
    }

    /**
     * The version code the host list was stored with; 0 before any was stored.
     */
    public static int getVC(Context context) {
        return prefs(context).getInt(PREF_VC, 0);
    }

    public static void setVC(Context context, int vc) {
        prefs(context).edit().putInt(PREF_VC, vc).apply();
    }

    public static int getAgeGateYearOfBirth(Context context) {
        return context.getSharedPreferences("com.ixtenix.agegate", Context.MODE_PRIVATE).getInt("ageGateYearOfBirth", -1);
    }

    public static String getUserAgent() {
        return "FunNetworks/1 (Android " + Build.VERSION.RELEASE + "; " + Build.MANUFACTURER + " " + Build.MODEL + ")";
    }

    public static String getGridUrl(long lastGridDownload, long newsTs, String prefix, Context context, boolean useCaches, String origin) {
        return getGridUrl(lastGridDownload, newsTs, prefix, context, useCaches, origin, GridRefreshReason.NONE);
    }

    /**
     * The grid request: host prefix, "/rest/talkingFriends/", the app id, then the common query
     * and the times of the last grid and news; the origin (pid) and a refresh reason when given.
     * Every caller passes useCaches false; it adds nothing.
     */
    public static String getGridUrl(long lastGridDownload, long newsTs, String prefix, Context context, boolean useCaches, String origin, GridRefreshReason reason) {
        String appId = context.getPackageName();
        StringBuilder url = new StringBuilder(withScheme(prefix)).append(GRID_PATH).append(appId).append("/grid")
                .append(RESTClient.getCommonQueryParams(context, null, appId))
                .append("&lGD=").append(lastGridDownload)
                .append("&nTs=").append(newsTs);
        if (origin != null) {
            url.append("&pid=").append(Uri.encode(origin));
        }
        if (reason != null && reason != GridRefreshReason.NONE) {
            url.append("&rR=").append(reason.name());
        }
        return url.toString();
    }

    public static String replaceApps2Maybe(String url, Context context) {
        return replaceApps2Maybe(url, getBaseUrl(context), context);
    }

    /**
     * A URL on one of the backend's "apps" hosts (apps., apps2., apps2-...) is moved onto
     * baseUrl, the host chosen for this device; any other text stays as it is.
     */
    public static String replaceApps2Maybe(String url, String baseUrl, Context context) {
        if (url == null || baseUrl == null) {
            return url;
        }
        int hostStart = url.indexOf("://");
        if (hostStart < 0) {
            return url;
        }
        hostStart += 3;
        int hostEnd = url.indexOf('/', hostStart);
        if (hostEnd < 0) {
            hostEnd = url.length();
        }
        String host = url.substring(hostStart, hostEnd);
        if (!(host.startsWith("apps.") || host.startsWith("apps2.") || host.startsWith("apps2-"))) {
            return url;
        }
        String base = withScheme(baseUrl);
        if (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        return base + url.substring(hostEnd);
    }

    /**
     * Marks a backend URL for the development backend ("apps." becomes "apps-devel.").
     */
    public static String devMarkerReplaceUrl(String url) {
        return url.replace("://apps.", "://apps-devel.");
    }

    /**
     * Hosts may be stored without a scheme; those are reached over https.
     */
    private static String withScheme(String hostOrUrl) {
        return hostOrUrl.startsWith("http://") || hostOrUrl.startsWith("https://") ? hostOrUrl : "https://" + hostOrUrl;
    }
}

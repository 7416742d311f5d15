package com.ixtenix.funnetworks.grid;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Pair;

import com.ixtenix.funnetworks.AppConfig;
import com.ixtenix.funnetworks.FunNetworks;
import com.ixtenix.funnetworks.analytics.bigquery.BigQueryEvent;
import com.ixtenix.funnetworks.analytics.bigquery.BigQueryTracker;
import com.ixtenix.funnetworks.push.DisabledNotifications;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.NonObfuscatable;
import com.ixtenix.funnetworks.util.RESTClient;
import com.ixtenix.funnetworks.util.Util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GridManager {

	public static final String TAG;

    public static class JSONResponse implements NonObfuscatable {
        public Ad ad = new Ad();

        public static class Ad implements NonObfuscatable {
            /**
             * Negative values stop periodic ad-list fetching entirely; see
             * periodicAdListDownloadMaybe.
             */
            public float adProvidersRefreshInMinutes = 60.0f;
            public String adListDownloadUrl;
        }
    }

    public static class PeriodicAdResponse implements NonObfuscatable {
        public List<String> adProviderPriority = new ArrayList<String>();
        public List<String> fullPageAdProviders = new ArrayList<String>();
    }

    public interface AdProvidersCallback {
        void setupAdProviders(String periodicAdListUrl, boolean init);
    }
    public interface VideoAdProvidersCallback {
        void setupVideoAdProviders(String periodicAdListUrl, boolean init);
    }

    public interface OnGridErrorCallback {
        void onGridError(String error);
    }

    public interface OnGridDownloadedCallback {
        void loadingStarted();

        void onGridDownloaded(boolean success);
    }

    public interface OnVideoGalleryReadyCallback {
        void onVideoGalleryReady();
    }

    public interface OnGridReadyCallback {
        void onGridReady();
    }

    private static boolean gridSuccess;
    private static Long gts;
    /**
     * Volatile so that reads from other threads see the latest value without locking.
     */
    private static volatile boolean isDownloading;
    private static ExecutorService periodicAdListFetchPool;
    private static BigQueryTracker bqTracker;
    private static String interstitialTimeout;
    private static String rewardedClipsCaps;

    private OnGridDownloadedCallback onGridDownloadedCallback;
    private OnGridErrorCallback onGridErrorCallback;
    private OnGridReadyCallback onGridReadyCallback;
    private OnVideoGalleryReadyCallback onVideoGalleryReadyCallback;
    protected final Activity activity;
    public final GridSetup gridSetup;
    
    private static void logPromoNewsBqEvent(Context ctx, String event, String pX, String pY) {
        logPromoNewsBqEvent(ctx, event, pX, pY, false, false, false);
    }
    
    /**
     * Every event in this category requires setBigQueryTracker to have been called first.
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
     * Returns true only when the response carries "generatedUid". The grid and news timestamps are
     * saved before the UID is replaced. The first event call throws if no tracker is set, so
     * nothing is written in that case.
     */
    private static boolean handleUDIDchange(Activity ctx, JSONObject jsonObject, long gridTime, long newsTime, Pair<String,String> evinfoExtra) {
        try {
            if (jsonObject.has("generatedUid")) {
                logPromoNewsBqEvent(ctx, "uid-change", null, null);
                SharedPreferences.Editor ed = ctx.getSharedPreferences("prefs", Context.MODE_PRIVATE).edit();
                ed.putLong("lastGridDownload", gridTime);
                ed.putLong("newsTs", newsTime);
                ed.apply();

                String newUID = jsonObject.getString("generatedUid");
                Logger.debug(TAG, "Setting UID from grid: %s", newUID);
                FunNetworks.setUID(ctx, newUID);
                
                BigQueryEvent.Builder builder = new BigQueryEvent.Builder("generated-id", "device-id");
                builder.setElapsedTime(getGts(ctx));
                builder.setP1(evinfoExtra.first);
                builder.setP2(evinfoExtra.second);
                // This event goes out with high priority and is sent at once, even offline.
                bqTracker.addEvent(builder.build(ctx), true);
                bqTracker.sendEventsToBackend(true, true);
                return true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    private static boolean putString(SharedPreferences.Editor editor, String appName, JSONObject jsonObject, String key, Context ctx) {
    	return putString(editor, appName, jsonObject, key, key, false, ctx);
    }

    private static boolean putString(SharedPreferences.Editor editor, String appName, JSONObject jsonObject, String key, boolean replaceAppIDs, Context ctx) {
    	return putString(editor, appName, jsonObject, key, key, replaceAppIDs, ctx);
    }

    /**
     * Returns false when the key is missing or its value cannot be read as a string, and nothing
     * is written in either case. putKey lets the stored name differ from the JSON name.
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
     * A key absent from the response also clears any previously stored value, so stale settings do
     * not survive a new grid.
     */
    private static void putStringContainsRemove(SharedPreferences prefs, SharedPreferences.Editor editor, String appName, JSONObject jsonObject, String key, String putKey, boolean replaceAppIDs, Context ctx) {
    	if (!putString(editor, appName, jsonObject, key, putKey, replaceAppIDs, ctx)) {
	    	if (prefs.contains(putKey)) {
	    		editor.remove(putKey);
	    	}
    	}
    }

    /**
     * Preloading records the time and never shows the grid. Otherwise the grid is shown once 18
     * hours (64,800,000 ms) have passed since then. With no stored timestamp it is always shown.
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
        SharedPreferences prefs = activity.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        String iapuPacks = prefs.getString("iapuPacks", null);
        String iapuPacksHash = prefs.getString("iapuPacksH", null);
        boolean ok = true;
        // Absent data passes the check, but present data without a matching hash fails it.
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

    public static boolean isDownloading() {
    	return isDownloading;
    }

	public String getUpdateUrl(boolean fromCache){
		return getUpdateUrl(activity, fromCache);
	}
	/**
	 * With fromCache set, the returned URL is consumed. A privacy update is marked shown for its
	 * version, so isPrivacyUpdate turns false. Otherwise the version-specific key is removed, so
	 * each URL is returned only once.
	 */
	public static String getUpdateUrl(Context ctx, boolean fromCache) {
		SharedPreferences prefs = ctx.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        if (isPrivacyUpdate(ctx)) {
            if (fromCache) {
                prefs.edit().putBoolean("privacyShown" + prefs.getString("privacyUpdateVersion", ""), true).apply();
            }
    		return prefs.getString("privacyUpdateUrl", null);
        }
        else {
            // The key is tied to the installed version code, so version 123 reads "updateUrl123"
            // and URLs stored for other versions are ignored.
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
    	// The flag is stored as the string "true", not as a boolean, and is off when absent.
    	return context.getSharedPreferences("prefs", Context.MODE_PRIVATE).getString("rB9L", "false").equals("true");
    }

    public static boolean isNewPixelFormatEnabled(Context context) {
        // Unlike the flag above, this one is on when absent.
        return context.getSharedPreferences("prefs", Context.MODE_PRIVATE).getString("nPF", "true").equals("true");
    }

    public static boolean shouldShowAdLabel(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        return prefs.getBoolean("nAALE", true);
    }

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
        // Privacy updates always use the fixed icon name and have no action.
        return !isPrivacyUpdate(ctx) ? prefs.getString("updateIcon", null) : "icon";
    }

    /**
     * All three privacy keys must be present, and the "privacyShown" flag for that exact version
     * must be unset.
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

    public static String oldId;

    /**
     * Resolves text by group then app id, falling back to "default" at each level. An unknown
     * group retries in "default"; an unknown app retries with app "default" in the same group,
     * remembering the requested id in oldId; if that also fails, it retries the remembered id in
     * group "default". Any failure, including missing stored text, yields " ".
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
                    // oldId is static and holds whichever id was last remembered by any call. If
                    // it was never set, the exception is caught below and " " is returned.
                    if (oldId.equals("default") || groupId.equals("default")) {
                        return " ";
                    }
                    else {
                        return getPromoSharingText(act, "default", oldId, args);
                    }
                }
            }

            try {
                String string = appObj.getString("text");
                if (string.contains("%s") && args != null && args.length > 0) {
                    // Placeholders are counted by splitting with limit -1 so trailing ones are
                    // kept. For example, "a %s b %s" splits into 3 parts, which means 2
                    // placeholders and needs exactly 2 args.
                    if (args == null || args.length <= 0 || string.split("%s", -1).length - 1 != args.length) {
                        return " ";
                    }
                    return String.format(string, args);
                }
                else {
                    return string;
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
     * A negative refresh interval disables fetching. Zero, set by forceDownload, makes every age
     * check pass. Both the cached grid response and the stored periodic response must be older
     * than the interval before a request is made.
     */
    public static void periodicAdListDownloadMaybe(final Runnable runnable, final Activity ctx, boolean forceDownload, final String providerNameForReceivedGridEvent) {
        try {
            final JSONResponse jsonResponse = Util.JSONToObj(ctx, "jsonResponse", JSONResponse.class);
            Logger.debug("==1010==", "adProvidersRefreshInMinutes = %s", jsonResponse.ad.adProvidersRefreshInMinutes);

            if (forceDownload) {
                jsonResponse.ad.adProvidersRefreshInMinutes = 0.0f;
            }
            else {
                // Build types 0 and below use 0.2 minutes, which is 12 seconds between fetches.
                if (AppConfig.getO7BuildType() <= 0) {
                    jsonResponse.ad.adProvidersRefreshInMinutes = 0.2f;
                }
            }

            if (jsonResponse.ad.adProvidersRefreshInMinutes < 0) {
                return;
            }

            final long now = System.currentTimeMillis();

            // The interval is converted from minutes to milliseconds. For example, the default 60
            // gives 3,600,000 ms.
            if (now - Util.lastModifiedData(ctx, "jsonResponse") < (jsonResponse.ad.adProvidersRefreshInMinutes * 60.0f * 1000.0f)) {
                Logger.debug("==1010==", "grid still fresh");
                return;
            }

            periodicAdListFetchPool.execute(new Runnable() {
                
                @Override
                public void run() {
                    Logger.debug("==1010==", "fetching ad list");
                    long time = Util.lastModifiedData(ctx, "periodicAdResponse");

                    // This is checked again on the pool thread, using the same "now", against the
                    // periodic response's own age.
                    if (now - time < (jsonResponse.ad.adProvidersRefreshInMinutes * 60.0f * 1000.0f)) {
                        Logger.debug("==1010==", "periodic still fresh");
                        return;
                    }

                    // fetch from net ad lists and store
                    SharedPreferences prefs = ctx.getSharedPreferences("prefs", Context.MODE_PRIVATE);
                    String url = FunNetworks.getGridUrl(prefs.getLong("lastGridDownload", 0), prefs.getLong("newsTs", 0), FunNetworks.getBaseUrl(ctx), ctx, false, providerNameForReceivedGridEvent);
                    Logger.debug("==1010==", "+ url = %s", url);
                    // The grid URL is reused with its REST path swapped to the ad-providers
                    // endpoint; query parameters are unchanged.
                    url = url.replace("/rest/talkingFriends/", "/rest/ads/providers/");
                    Logger.debug("==1010==", "- url = %s", url);

                    try {
                        JSONObject content = RESTClient.getJSONObject(url, null, RESTClient.RequestType.GET, FunNetworks.getUserAgent(), new StringBuilder(), false);
                        if (content != null) {
                            Logger.debug("==1010==", "content = %s", content);
                            Util.storeData(ctx, "periodicAdResponse", content.toString());
                            // The callback runs only after a non-null response has been stored,
                            // and it runs on the pool thread.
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
     * A stored value of -1 (absent) or any negative value becomes null. Preferences are then
     * reread on each call until a valid value exists.
     */
    public static Long getGts(Context context){
        if (gts != null){
            return gts;
        }
        SharedPreferences prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        setGts(prefs.getLong("gts", -1));
        return gts;
    }
    private static void setGts(Long gts2) {
        gts = gts2;
        if (gts < 0){
            gts = null;
        }
    }

    /**
     * Returns silently when offline or when "cT", its "us" list or any entry in the list is
     * missing. The probes run sequentially on a separate thread.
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
                            // Each result records "OK", the request's error text, or the exception
                            // message, along with the elapsed time in ms. An unreadable entry is
                            // probed with a null URL.
                            if (RESTClient.getString(u, null, RESTClient.RequestType.GET, FunNetworks.getUserAgent(), errorMsg, false, null, true) != null) {
                                res = "OK";
                            } else res = errorMsg.toString();
                        } catch (Exception e) {
                            res = e.getMessage();
                        }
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

    private static JSONObject customPostJSON;
    /**
     * Null is replaced by an empty object. The JSON is persisted only after a successful grid;
     * otherwise an empty string is saved.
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
                    if (last == 0 && last < i) {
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

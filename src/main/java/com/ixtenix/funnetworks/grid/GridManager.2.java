package com.ixtenix.funnetworks.grid;

import android.app.Activity;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Pair;
import com.ixtenix.funnetworks.FunNetworks;
import com.ixtenix.funnetworks.GridRefreshReason;
import com.ixtenix.funnetworks.R;
import com.ixtenix.funnetworks.agegate.AgeGateInfo;
import com.ixtenix.funnetworks.analytics.bigquery.BigQueryEvent;
import com.ixtenix.funnetworks.analytics.bigquery.BigQueryTracker;
import com.ixtenix.funnetworks.consent.ConsentTool;
import com.ixtenix.funnetworks.push.PushHandler;
import com.ixtenix.funnetworks.ui.obstructions.DisplayObstructionsHelper;
import com.ixtenix.funnetworks.util.CountryManager;
import com.ixtenix.funnetworks.util.DebugUtils;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.RESTClient;
import com.ixtenix.funnetworks.util.Util;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches the remote grid configuration, selects the backend host list and writes the reply's
 * settings to the "prefs" preferences.
 */
public class GridManager {
	private static JSONObject SDLjson;
	public static final String TAG;
	private static boolean china;
	private static boolean gridSuccess;
	private static ArrayList<String> hpl;
	private static ArrayList<String> hplCN;
	private static String hplList;
	private static ArrayList<String> hplROW;
	public static int vc;
	protected static String[] gridPutStringParams;
	protected static String[] gridPutStringParamsApps;
	protected static String[] gridPutStringContainsRemoveParams;
	protected static String[] gridPutStringContainsRemoveParamsApps2;
	private static BigQueryTracker bqTracker;
	private static volatile boolean isDownloading;
	private static JSONObject customPostJSON;
	private static String adJsonString;
	private static String extJsonString;
	private static String iapuPacksJsonString;
	private static String cdnItemsConfigurationJsonString;
	private static String updateBanner;
	private static String interstitialTimeout;
	private static String rewardedClipsCaps;

	public static interface OnGridErrorCallback {
		public void onGridError(String errorMsg);
	}

	/**
	 * loadingStarted is called on the calling thread before the request; onGridDownloaded is
	 * called on the UI thread after the settings are stored.
	 */
	public static interface OnGridDownloadedCallback {
		public void loadingStarted();

		public void onGridDownloaded(boolean firstInstall);

	}

	public static interface AdProvidersCallback {
		void setupAdProviders(String response, boolean firstInstall);
	}

	public static interface VideoAdProvidersCallback {
		void setupVideoAdProviders(String response, boolean firstInstall);
	}

	/**
	 * Downloads the grid and stores its settings; returns whether the UDID changed. Returns false
	 * without any request when no uid is available yet.
	 */
	public static boolean downloadGridData(AdProvidersCallback aCallback, VideoAdProvidersCallback aVideoCallback,
			GridSetup setup, OnGridDownloadedCallback onGridDownloadedCallback, OnGridErrorCallback onGridErrorCallback, Activity context,
			String origin, int timeoutInSeconds, Runnable onComplete, GridRefreshReason gridRefreshReason) {
		final String prefs = "prefs";

		boolean uidExists = FunNetworks.isUidAvailable();
		com.ixtenix.funnetworks.util.Logger.debug(TAG, "downloadGridData; uid exists: %s", uidExists);
		if (!uidExists) {
			com.ixtenix.funnetworks.util.Logger.debug(TAG, "Not fetching grid yet; uid null");
			return false;
		}

		isDownloading = true;

		if (onGridDownloadedCallback != null) {
			onGridDownloadedCallback.loadingStarted();
		}

		List<String> buttons = new LinkedList<String>();

		final SharedPreferences sharedPreferences = context.getSharedPreferences(prefs, 0);
		JSONObject customPostParams = new JSONObject();
		try {
			// The copy is made through a string round trip, so the puts below never change the
			// shared customPostJSON. If that copy fails, the body starts empty and lacks "iAs" and
			// "aMR".
			customPostParams = new JSONObject(customPostJSON.toString());
			customPostParams.put("iAs", Util.getIasJSONArray(context));
			customPostParams.put("aMR", Util.getReferrer(context));
		} catch (Exception e) {
			e.printStackTrace();
		}
		JSONObject userData = new JSONObject();
		boolean ageGatePassed = AgeGateInfo.getStoredAgeGatePassed(context);
		// Age-gate data is sent only after the gate was passed. A negative year of birth or gender
		// is left out, and so are empty stored values.
		if (ageGatePassed) {
			SharedPreferences fbPrefs = context.getSharedPreferences("FB_SHARED_PREFS_01", 0);
			try {
				int yearOfBirth = getYearOfBirth(context);
				if (yearOfBirth >= 0) {
					userData.put("aGBY", yearOfBirth);
				}
				int gender = getAgeGateGender(context);
				if (gender > -1) {
					userData.put("aGG", gender);
				}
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
			String token = PushHandler.getFirebasePushNotificationToken(context);
			pushState.put("s", PushHandler.isUserOptedInPushNotifications(context));
			pushState.put("t", "FCM|" + token);
			// The push state is attached only with a non-null token. Otherwise the "FCM|null"
			// value built above is never sent.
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

		if (DebugUtils.useDevelBeConfiguration() == false) {
			// The devel backend configuration keeps newsTs at 0 instead of the stored value.
			newsTs = sharedPreferences.getLong("newsTs", 0);
		}

		gridSuccess = false;

		StringBuilder byteCountVar = new StringBuilder();
		boolean online = Util.isOnline(context);

		Pair<String, String> udids;
		udids = new Pair<String, String>(Util.getUDID(context, false), Util.getUDID(context, true));
		lastGridDownload = sharedPreferences.getLong("lastGridDownload", 0);

		String baseUrl = FunNetworks.getBaseUrl(context);
		hplList = FunNetworks.getHplList(context);

		// Picks the host list for this attempt. The devel server uses a single fixed host. On the
		// first run (no stored download time and stored VC 0) it uses the region default. If VC
		// matches the stored one, it reuses the stored comma-separated list unless that list is
		// the lone devel host. Otherwise it uses the ROW list regardless of china.
		if (FunNetworks.useDevelServer()) {// use development

			hpl.clear();
			hpl.add("be.outfit7.net");
			Logger.debug("Grid", "Dev backend enabled");
			FunNetworks.setEventsUrl(context, "be.outfit7.net/rest/data/1/events");
		} else
		// (RELEASE) use production
		{
			int prov = FunNetworks.getVC(context);
			if (lastGridDownload == 0 && prov == 0) {
				com.ixtenix.funnetworks.util.Logger.debug("Grid", "First run");
				if (china == true) {
					hpl.clear();
					hpl = new ArrayList<String>(hplCN);
				} else {
					hpl.clear();
					hpl = new ArrayList<String>(hplROW);
				}
			} else if (vc == prov) {
				hplList = FunNetworks.getHplList(context);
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
					// Reads the format written further down: hosts joined by commas with no
					// spaces, e.g. "a,b,c" becomes [a, b, c].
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
			int prefixIndex = (int) (Math.floor(i / 2));
			String prefix = hpl.get(prefixIndex);
			try {
				String requestUrl = FunNetworks.getGridUrl(lastGridDownload, newsTs, prefix, context, false, origin, gridRefreshReason);
				if (online)
					logPromoNewsBqEvent(context, "data-download-start", null, prefix);
				replyObject = RESTClient.getJSONObject(requestUrl, postBody, RESTClient.RequestType.POST, FunNetworks.getUserAgent(), byteCountVar, false, headers, true);
				// The first host that answers becomes the stored base URL and is used for all URL
				// rewriting below. This happens before the reply is examined.
				FunNetworks.setBaseUrl(context, prefix);
				baseUrl = prefix;
				FunNetworks.setVC(context, vc);
				com.ixtenix.funnetworks.util.Logger.debug("Grid", "%s is selected", prefix);
				break;
			} catch (Exception ex) {
				if (online)
					logPromoNewsBqEvent(context, ex instanceof JSONException ? "data-parse-error" : "data-download-error", ex.toString() + getGridParseError(ex), prefix, true, true,
							true);
			}
		}
		boolean udidChanged = false;
		// Every edit below is only staged on `edit` until the single apply near the end. Any
		// uncaught JSONException in between (for example a missing "timestamp" in "news" or
		// "grid") jumps to the catch below, so none of the staged values are saved. Until that
		// apply, reads from sharedPreferences still return the values from before this download.
		try {
			if (replyObject == null) {
				// A missing reply goes to the catch below, which reports the error, and finally
				// still sets up the ad providers.
				throw new Exception("Grid could not be downloaded from GAE" + failUrl);
			} else {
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

				// The key carries the installed version code. With version 123 the key is
				// "updateUrl123", so each app version reads its own update URL.
				putStringContainsRemove(sharedPreferences, edit, baseUrl, jsonResponse, "updateUrl", "updateUrl" + Util.getVersionCode(context), true, context);

				if (jsonResponse.has("sDL")) {
					if (!FunNetworks.useDevelServer()) {
						try {
							com.ixtenix.funnetworks.util.Logger.debug("Grid", "Generating new hpl list");
							SDLjson = jsonResponse.getJSONObject("sDL");
							JSONArray ar = new JSONArray();

							// "bUs" may be an array or a single string. getJSONArray throws for a
							// string, so the catch wraps the string in a one-element array.
							try {
								ar = SDLjson.getJSONArray("bUs");
							} catch (JSONException e) {
								ar.put(SDLjson.getString("bUs"));
							}

							// An empty "bUs" leaves hpl unchanged. Otherwise the server hosts come
							// first, followed by the region defaults that are not already listed.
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
							Logger.debug(TAG, "hpl list error");
							hpl.clear();
							hpl = new ArrayList<String>(hplROW);
							ex.printStackTrace();
						}
					}
					String eventUrl;
					try {
						// Under the devel server the block above is skipped, so SDLjson is read
						// here only when it is still null.
						if (SDLjson == null) {
							SDLjson = jsonResponse.getJSONObject("sDL");
						}
						if (SDLjson.has("eUs")) {
							try {
								// The first array element is taken when "eUs" is an array;
								// otherwise the plain string is used. The two blocks below follow
								// the same rule.
								eventUrl = String.valueOf(SDLjson.getJSONArray("eUs").get(0));
							} catch (JSONException e) {
								eventUrl = SDLjson.getString("eUs");
							}
						} else if (FunNetworks.useDevelServer()) {
							eventUrl = "be.outfit7.net/rest/data/1/events";
						} else {
							// With a base URL of "host", this gives "host/rest/data/1/events".
							eventUrl = FunNetworks.getBaseUrl(context) + "/rest/data/1/events";
						}

					} catch (JSONException ex) {
						Logger.debug(TAG, "events url override error");
						eventUrl = FunNetworks.getBaseUrl(context) + "/rest/data/1/events";
						ex.printStackTrace();
					}
					FunNetworks.setEventsUrl(context, eventUrl);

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

				// Joins hpl with commas, e.g. [a, b, c] becomes "a,b,c". This is the form split
				// apart on the next launch.
				hplList = "";
				for (int i = 0; i < hpl.size(); i++) {
					if (i == 0) {
						hplList += hpl.get(i);
					} else {
						hplList += "," + hpl.get(i);
					}
				}
				com.ixtenix.funnetworks.util.Logger.debug("Grid", "New hpl list: %s", hplList);

				FunNetworks.setHplList(context, hplList);
				// Storing vc here makes the next launch take the "vc == prov" branch and reuse the
				// list just saved.
				FunNetworks.setVC(context, vc);

				String dOI = null;
				if (jsonResponse.has("dI")) {
					JSONObject displayInfo = jsonResponse.getJSONObject("dI");
					if (displayInfo.has("dOI")) {
						dOI = displayInfo.getString("dOI");
					}

					// "dNs" is removed only when "dI" exists without it. A response with no "dI"
					// at all leaves the stored "dNs" untouched.
					if (displayInfo.has("dNs")) {
						edit.putString("dNs", displayInfo.getString("dNs"));
					} else {
						edit.remove("dNs");
					}
				}

				// With no "dOI", the stored config is removed and the helper receives null.
				if (dOI != null) {
					edit.putString("displayObstructionsInfoConfigJson", dOI);
				} else if (sharedPreferences.contains("displayObstructionsInfoConfigJson")) {
					edit.remove("displayObstructionsInfoConfigJson");
				}

				DisplayObstructionsHelper.initDisplayObstructionsOnRemoteConfigChange(context, dOI);

				if (jsonResponse.has("uAC")) {
					UserAcquisitionConfiguration.onReceiveNewGrid(jsonResponse.getJSONObject("uAC"), context.getApplicationContext());
				}
				if(!jsonResponse.has("uH")){
					edit.remove("uH");
				}else{
					edit.putString("uH", jsonResponse.getString("uH"));
				}
				// "sCCO" defaults to true when "pC" or its "sCCO" entry is missing.
				if (!jsonResponse.has("pC")) {
					edit.putBoolean("sCCO", true);
				} else {
					JSONObject privacyConfiguration = jsonResponse.getJSONObject("pC");
					if (privacyConfiguration.has("sCCO")) {
						edit.putBoolean("sCCO", privacyConfiguration.getBoolean("sCCO"));
					} else {
						edit.putBoolean("sCCO", true);
					}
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

				// The next grid time is kept only if it lies more than one hour (3,600,000 ms)
				// ahead. For example, now + 30 min is dropped. A value that cannot be parsed also
				// clears the stored one.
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

				if (jsonResponse.has("updateBanner")) {
					try {
						updateBanner = jsonResponse.getJSONObject("updateBanner").toString();
					} catch (Exception e) {
						updateBanner = null;
					}
				} else {
					updateBanner = null;
				}

				if (jsonResponse.has("interstitialTimeout")) {
					try {
						interstitialTimeout = jsonResponse.getJSONObject("interstitialTimeout").toString();
					} catch (Exception e) {
						interstitialTimeout = null;
					}
				} else {
					interstitialTimeout = null;
				}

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

				// Reads the committed experimentId, so this holds the value from before the "ga"
				// block below overwrites or removes it.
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

					adJsonString = jsonAd.toString();
					if (null != adJsonString) {
						edit.putString("adJsonString", adJsonString);
					}

					if (jsonAd.has("o7Interstitials")) {
						edit.putString("o7Interstitials", RESTClient.JSONArrayOrJSONObjectToJSONArray(jsonAd, "o7Interstitials").toString());
					} else if (sharedPreferences.contains("o7Interstitials")) {
						edit.remove("o7Interstitials");
					}

					// Runs after the top-level "interstitialTimeout" block. The ad value is a
					// fallback used only when that key was absent or not an object, stored as a
					// string such as "5".
					if (interstitialTimeout == null) {
						if (jsonAd.has("adDelayFirstInterstitialCallSec")) {
							try {
								interstitialTimeout = "" + jsonAd.getInt("adDelayFirstInterstitialCallSec");
							} catch (Exception e) {
								interstitialTimeout = null;
							}
						}
					}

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
						// A missing "requiredConnectivity" is stored as "none".
						edit.putString("requiredConnectivity", news.getString("requiredConnectivity"));
					} catch (Exception e) {
						edit.putString("requiredConnectivity", "none");
					}
					// getLong throws when "timestamp" is missing, aborting the whole update (see
					// above). The "shown" flag is reset, so each downloaded news item counts as
					// unseen.
					edit.putLong("timestamp", news.getLong("timestamp"));
					edit.putBoolean("shown", false);
					edit.putLong("newsDownloaded", System.currentTimeMillis());
				}

				if (sharedPreferences.contains("gridPage")) {
					edit.remove("gridPage");
				}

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
							// Every "60.png" in the URL is replaced with the grid_button_size
							// resource plus ".png". If that resource is "120", ".../icon60.png"
							// becomes ".../icon120.png".
							buttons.add(FunNetworks.replaceApps2Maybe(buttonArray.getString(i).replace("60.png", context.getString(R.string.grid_button_size) + ".png"), baseUrl, context));
						}
					} else if (sharedPreferences.contains("buttons")) {
						edit.remove("buttons");
					}

					// Like the news timestamp, a "grid" without "timestamp" aborts the whole
					// update.
					edit.putLong("gridTs", grid.getLong("timestamp"));
					edit.putBoolean("gridCloseAfterClick", grid.optBoolean("closeAfterClick", true));
					if (grid.has("bP")) {
						edit.putString("bP", grid.getString("bP"));
					} else if (sharedPreferences.contains("bP")) {
						edit.remove("bP");
					}
				}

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

				if (jsonResponse.has("iapuPacks")) {
					iapuPacksJsonString = RESTClient.JSONArrayOrJSONObjectToJSONArray(jsonResponse, "iapuPacks").toString();
					// The hash is taken over the packs JSON followed by this device's UDID, so the
					// stored pair matches only on the same UDID. The add-on list below follows the
					// same scheme.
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

				if (jsonResponse.has("storeInventory")) {
					try {
						JSONObject inventory = jsonResponse.getJSONObject("storeInventory");

						// "dlBaseUrl" and "addOnNumberLimit" are required. If either is missing,
						// the rest of the inventory is skipped, but anything already staged stays
						// staged.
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
							String newAddonList = RESTClient.JSONArrayOrJSONObjectToJSONArray(inventory, "addOns").toString();
							String newAddonListH = Util.SHA1(newAddonList + Util.getUDID(context, false));
							// The add-on list and its hash go through Util.storeData, not the
							// preferences editor, so they are written even if the apply below is
							// never reached.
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

					putStringContainsRemove(sharedPreferences, edit, baseUrl, jsonExt, "maxRewardedAds", false, context);
					putStringContainsRemove(sharedPreferences, edit, baseUrl, jsonExt, "rewardedAdsTimeFrameInSec", false, context);
					putStringContainsRemove(sharedPreferences, edit, baseUrl, jsonExt, "bMD", false, context);
					putStringContainsRemove(sharedPreferences, edit, baseUrl, jsonExt, "mSFM", false, context);
					putStringContainsRemove(sharedPreferences, edit, baseUrl, jsonExt, "dCI", false, context);
					putStringContainsRemove(sharedPreferences, edit, baseUrl, jsonExt, "lRC", false, context);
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

					if (jsonExt.has("rB9L")) {
						edit.putString("rB9L", jsonExt.getString("rB9L"));
					} else if (sharedPreferences.contains("rB9L")) {
						edit.remove("rB9L");
					}

					if (jsonExt.has("nPF")) {
						edit.putString("nPF", jsonExt.getString("nPF"));
					} else if (sharedPreferences.contains("nPF")) {
						edit.remove("nPF");
					}

					if (jsonExt.has("sTC")) {
						edit.putString("sTC", jsonExt.getString("sTC"));
					}

					if (jsonExt.has("nAALE")) {
						edit.putBoolean("nAALE", jsonExt.getBoolean("nAALE"));
					} else {
						// Removed whenever the key is absent. Removing a key that is not stored
						// has no effect.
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

				if (!jsonResponse.has("iPU")) {
					edit.remove("iPU");
				} else {
					try {
						// If "iPU" is not a boolean, the previous stored value is kept and only a
						// warning is logged.
						edit.putBoolean("iPU", jsonResponse.getBoolean("iPU"));
					} catch (Exception ex) {
						Logger.warning(TAG, "Unable to save isPayingUserFlag; %s", jsonResponse.get("iPU"));
					}
				}

				edit.putInt("gridDataVersion", Util.getVersionCode(context));
				edit.putBoolean("lastConnectivityWasWifi", Util.isWifi(context));
				// A non-zero lastGridDownload stops the next launch from taking the first-run
				// branch in host selection.
				edit.putLong("lastGridDownload", System.currentTimeMillis());
				boolean has = jsonResponse.has("videoLists");
				if (has) {
					try {
						// The timestamp is set only when the store succeeds; an IOException leaves
						// both unchanged.
						Util.storeData(context, "videoLists", jsonResponse.getString("videoLists"));
						edit.putLong("prefs_vgTs", System.currentTimeMillis());
					} catch (IOException e) {

					}
				}
				if (Logger.isDebugEnabled()) {
					Logger.debug("vgl: has video gallery list = %s", has);
					Logger.debug("vgl: vgs = %s", context.getSharedPreferences("prefs", 0).getLong("prefs_vgTs", 0));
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
					JSONObject localPreferences = jsonResponse.getJSONObject("cR");
					putStringContainsRemove(sharedPreferences, edit, baseUrl, localPreferences, "eE", context);
					putStringContainsRemove(sharedPreferences, edit, baseUrl, localPreferences, "aNRE", context);
					putStringContainsRemove(sharedPreferences, edit, baseUrl, localPreferences, "nFTE", context);
				}

				try {
					// The preferences in "FB_SHARED_PREFS_01" are synced from the reply's "uD"
					// only when the age gate was passed. They use their own editor and apply,
					// independent of the main one.
					if (AgeGateInfo.getStoredAgeGatePassed(context)) {
						SharedPreferences fbPrefs = context.getSharedPreferences("FB_SHARED_PREFS_01", 0);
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

				} catch (Exception e2) {
					Logger.warning(TAG, e2.getMessage(), e2);
				}

				// The reply is kept through Util.storeData under two names, not in the
				// preferences, so any old "jsonResponse" preference entry is dropped.
				if (sharedPreferences.contains("jsonResponse")) {
					edit.remove("jsonResponse");
				}

				Util.storeData(context, "jsonResponse", replyObject.toString());
				Util.storeData(context, "jsonResponseUnity", replyObject.toString());
				// This is the only commit of the main editor. It is reached only when nothing
				// above threw.
				edit.apply();

				// When this returns true, the success callback, onGridLoad, icon downloads,
				// connectivity testing and the ad provider setup in finally are all skipped.
				udidChanged = handleUDIDchange(context, replyObject, lastGridDownload, newsTs, udids);

				if (jsonResponse.has("wheelRewardNormal") && jsonResponse.has("wheelRewardPush")) {
					SharedPreferences prefs2 = context.getSharedPreferences("prefs_wheel", 0);
					SharedPreferences.Editor wheelRewardEditor = prefs2.edit();

					wheelRewardEditor.putString("wheelRewardNormal", jsonResponse.getString("wheelRewardNormal"));
					wheelRewardEditor.putString("wheelRewardPush", jsonResponse.getString("wheelRewardPush"));

					wheelRewardEditor.apply();
				}

				isDownloading = false;
				// onComplete runs on the calling thread, only on success and after the apply. A
				// null here throws into the error path with the prefs already saved.
				onComplete.run();

				if (!udidChanged) {
					bqTracker.onGridLoad();
					if (onGridDownloadedCallback != null) {
						boolean firstInstall = replyObject.optBoolean("firstInstall");
						// The success callback runs on the UI thread and only after the video
						// gallery badge check below.
						if (context instanceof Activity) {
							final Activity activity = (Activity) context;
							activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									// Clear the video gallery badge once it was shown for the current timestamp
									SharedPreferences preferences = activity.getSharedPreferences("prefs", 0);
									String sharedModifiedStamp = preferences.getString("videoGalleryBadgeTimestamp", "");
									String sharedShownStamp = preferences.getString("videoGalleryBadgeShownTimestamp", "");
									// The badge is cleared only when a shown stamp exists and
									// equals the current modified stamp.
									if (!(sharedShownStamp.equals("")) && sharedShownStamp.equals(sharedModifiedStamp)) {
										preferences.edit().putString("videoGalleryBadge", "").apply();
									}

									onGridDownloadedCallback.onGridDownloaded(firstInstall);
								}
							});
						}
					}
					for (String iconURL : buttons) {
						// Each icon not already loadable is downloaded, with one retry if the
						// first download returns null. A malformed URL throws into the error path
						// and skips connectivity testing.
						if (Util.loadImage(context, new URL(iconURL)) == null) {
							if (Util.downloadToFile(context, new URL(iconURL)) == null) {
								Util.downloadToFile(context, new URL(iconURL));
							}
						}
					}
					doConnectivityTesting(context, replyObject);
				}
			}
		} catch (Exception e) {
			Logger.warning(TAG, e.getMessage(), e);

			// The error message is only ever delivered on the UI thread of the given activity.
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
			// Runs on both success and failure, so the first-run event is sent whenever a reply
			// flagged firstInstall, even if processing it failed later.
			if (replyObject != null && replyObject.optBoolean("firstInstall")) {
				BigQueryEvent.Builder builder = new BigQueryEvent.Builder("session", "first-run");
				bqTracker.addEvent(builder.build(context), true);
				bqTracker.sendEventsToBackend(true);
				com.ixtenix.funnetworks.util.Logger.debug("First install!");
			}

			// Ad providers are set up after failures as well, unless the UDID changed.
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

}

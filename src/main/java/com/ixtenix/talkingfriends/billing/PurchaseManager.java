/*
 * Declares the store-independent purchase API and a Util helper shared by its implementations.
 * Util sorts product ids into consumable, subscription and bundle by substring. It also sends
 * purchase actions to a receipt server as JSON POSTs with retries. verifyIap turns the server
 * reply into events posted on the main thread. Util also keeps one shared progress dialog that is
 * shown and hidden on the UI thread.
 */
package com.ixtenix.talkingfriends.billing;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.Pair;
import android.view.Window;
import android.widget.ProgressBar;

import com.ixtenix.funnetworks.FunNetworks;
import com.ixtenix.funnetworks.ui.dialog.ImmersiveDialog;
import com.ixtenix.funnetworks.util.DebugUtils;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.RESTClient;
import com.ixtenix.talkingfriends.event.EventBus;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

public interface PurchaseManager {

	enum PurchaseState { PURCHASED, CANCELED, ERROR, REVOKED;
		
		/**
		 * Maps a numeric order state to the enum by ordinal: 0 gives PURCHASED and 3 gives
		 * REVOKED. Any other value, such as -1 or 4, falls back to CANCELED.
		 */
		public static PurchaseState valueOf(int orderState) {
			PurchaseState[] values = values();
			if(orderState >= 0 && orderState < values.length) {
				return values[orderState];
			} else {
				return CANCELED;
			}
		}
		
	}
	
	boolean buy(String productId);
	boolean buy(String productId, String extras);
	
	String getPrice(String productId);
	
	Pair<Float, String> getPricePair(String productId);
	
	boolean isBillingAvailable();
	
	void consume(String productId);
	void consumeDebug();

	void checkBillingSupported(List<String> skuList);

	List<PurchaseStateChangeData> readAllOrders();
	Set<String> getBoughtIapIds();
	List<String> getRevokedIaps();

	void updatePrices(List<String> skuList);
	void cancelSubscriptions(List<String> skuList);

	String getSubscriptionBundleId();
	boolean isSubscriptionBundleEnabled();
	
	String getStoreName();
	
	boolean quitWithCustomAd();
	
	public static class Util {

		/**
		 * A single dialog shared by all activities. Each show replaces the previous one.
		 */
		private static Dialog progress;
		private static final String TAG = PurchaseManager.class.getSimpleName();
		public static final String SUBSCRIPTION_BUNDLE_SUFFIX = ".nbo_bundle_upgrade";
		
		private static final String VERIFY_IAP_URL = "https://apps.publisher.example/rest/receipts/v2/users";
		private static final String SUBSCRIPTION_INFO_URL = "https://apps.publisher.example/rest/receipts/v2/users/subscriptions/status";
		private static final String CANCEL_SUBSCRIPTION_URL = "https://apps.publisher.example/rest/receipts/v2/users/subscriptions/cancel";
		
		private static boolean disableVerifyIap = false;
		/**
		 * Maximum number of POST attempts per action in postIapActionRetry.
		 */
		private static final int NUM_TRIES = 3;
					
		/**
		 * The checks run in order, and the first match marks the product non-consumable. Any id
		 * that matches none of them is consumable. Example: "coins_unlimited" contains an
		 * underscore, so the "unlimited" rule does not apply and it is consumable. productId must
		 * be non-null, or contains() throws.
		 */
		public static boolean isConsumable(String productId) {
			
			if(Util.isSubscription(productId)) {
				
				return false;
				
			} else if(productId.contains("infinite")) {
				
				return false;
				
			} else if(productId.contains("unlock")) {
				
				return false;
				
			} else if(productId.contains("upgrade")) {
				
				return false;
				
			} else if(productId.contains("character")) {
				
				return false;
				
			} else if(productId.contains("double")) {

				return false;
				
			} else if(productId.contains("puzzles")) {
				
				return false;
				
			} else if(productId.contains("unlimited") && !productId.contains("_")) {
				
				return false;
				
			} else if(productId.contains("build")) {

				return false;
				
			} else if(productId.contains("removeads")) {
				
				return false;
				
			}
			
			return true;
			
		}
		
		public static boolean isSubscription(String productId) {
			
			if(productId.contains("subscription")) {
				
				return true;
				
			}
			
			return false;
			
		}
		
		/**
		 * A bundle id such as "x.nbo_bundle_upgrade" also contains "upgrade", so isConsumable
		 * treats it as non-consumable.
		 */
		public static boolean isSubscriptionBundle(String productId) {
			
			if(productId.endsWith(SUBSCRIPTION_BUNDLE_SUFFIX)) {
				
				return true;
				
			}
			
			return false;
			
		}
		
		/**
		 * JSON and network exceptions are caught and printed rather than thrown. The returned
		 * Response may therefore carry a null body and the code -1.
		 */
		private static Response postIapAction(Context context, String urlPath,
											  String productId, String purchaseId, Pair<Float,String> pricePair, String joinUaStr, boolean purchaseBundle) {
			
			String appId = context.getPackageName();
			
			long timestamp = System.currentTimeMillis();
			
			String baseUrl = urlPath;
			if(DebugUtils.useDevelBeConfiguration()) {
				baseUrl = FunNetworks.devMarkerReplaceUrl(baseUrl);
			}

			// The account id parameter is appended only when an account id exists.
			String url = baseUrl + RESTClient.getCommonQueryParams(context, joinUaStr, appId) + (FunNetworks.getAccountId() != null ? "&acId="+FunNetworks.getAccountId() : "");
			
			//ensure apps2 usage 
			url = FunNetworks.replaceApps2Maybe(url, context);
			
			Logger.debug(TAG, "postIapActionResponse url changed: " + url);
			
			Map<String, String> headers = new TreeMap<String, String>();
			headers.put("Content-Type", "application/json");
			StringBuilder responseHeaders = new StringBuilder();
			
			//prepare body as JSON
			
			JSONObject body = new JSONObject();
			
			try {
				
				body.put("id", purchaseId);
				body.put("appId", appId);
				body.put("productId", productId);
				body.put("timestamp", timestamp);
				if(pricePair != null) {
					body.put("currency", pricePair.second);
					body.put("price", pricePair.first.toString());
				}
				// sB is derived from the product id, while sBP is passed through from the caller.
				body.put("sB", isSubscriptionBundle(productId));
				body.put("sBP", purchaseBundle);
				
			} catch (JSONException e) {

				e.printStackTrace();
				
			}
			
			Logger.debug(TAG, "postIapActionResponse url: " + url + " - body: " + body.toString());
			
			JSONObject response = null;
			int code = -1;
			try {

				response = RESTClient.getJSONObject(url, body.toString(), RESTClient.RequestType.POST, FunNetworks.getUserAgent(), responseHeaders, false, headers);
				// If the request yields no object, getInt throws, and the catch leaves the code at
				// -1. The same happens when the reply has no responseCode.
				code = response.getInt("responseCode");
				
			} catch(Exception e) {

				e.printStackTrace();

			}
			
			Logger.debug(TAG, "postIapActionResponse response: " + response);
			
			return new Response(response, code);
			
		}

		private static Response postIapActionRetry(Context context, String urlPath,
												   String productId, String purchaseId, Pair<Float,String> pricePair, String joinUaStr, boolean purchaseBundle, int retries) {
			
			Response response;
			
			do {
				
				Logger.debug(TAG, "postIapActionResponse number or retries left: %s", retries);
				response = postIapAction(context, urlPath, productId, purchaseId, pricePair, joinUaStr, purchaseBundle);
				
			} while(response.shouldRetry() && --retries > 0);
			
			return response;
			
		}

		public static Response verifyIap(Context context,
									   final EventBus eventBus, final String productId, String purchaseId, Pair<Float,String> pricePair, String joinUaStr, boolean purchaseBundle) {
			
			// Once disabled, no request is sent and no events fire. The caller just gets an empty
			// 200 response.
			if(disableVerifyIap) {
				
				return Response.empty(200);
				
			}
			
			
			Response response = postIapActionRetry(context, VERIFY_IAP_URL, productId, purchaseId, pricePair, joinUaStr, purchaseBundle, NUM_TRIES);
			
			// Only 200 and 400 are treated as real server answers. Other codes, including -1 from
			// a failed request, are only logged.
			if(response.getCode() == 200 || response.getCode() == 400) {

				final int code = response.getCode();
				final VerificationData data = VerificationData.parseVerificationResponse(response.getBody());

				// Events are fired on the main thread. The code and the parsed data are captured
				// in final locals for the lambda.
				com.ixtenix.funnetworks.util.Util.postOnMainThread(
						() -> {
							// Event -203 always carries whether the code was 200. Event -204 with
							// the product id follows only on 200, and event -208 only when the
							// body parsed into data.
							eventBus.fireEvent(-203, code == 200);

							if (code == 200) {
								eventBus.fireEvent(-204, productId);
							}

							if (data != null) {
								eventBus.fireEvent(-208, data);
							}
						}

				);
				
			} else {

				Logger.warning(TAG, String.format("Error code %s. Check signature magic (file 'assets/signature.json')", response.getCode()));
				
			}
			
			return response;
			
		}
		
		public static Response cancelSubscription(Context context, String productId, String purchaseId, Pair<Float,String> pricePair, String joinUaStr, boolean purchaseBundle) {
			
			return postIapActionRetry(context, CANCEL_SUBSCRIPTION_URL, productId, purchaseId, pricePair, joinUaStr, purchaseBundle, NUM_TRIES);
			
		}
		
		public static Response getSubscriptionInfo(Context context, String productId, String purchaseId, Pair<Float,String> pricePair, String joinUaStr, boolean purchaseBundle) {
			
			return postIapActionRetry(context, SUBSCRIPTION_INFO_URL, productId, purchaseId, pricePair, joinUaStr, purchaseBundle, NUM_TRIES);
			
		}
		
		/**
		 * The switch is static and one-way: nothing here turns verification back on.
		 */
		public static void disableVerifyIap() {
			
			disableVerifyIap = true;
			
		}
		
		public static void showProgressBar(final Activity activity) {
			
			// The dialog is created and touched only on the UI thread, so show and hide calls stay
			// ordered through the activity's queue.
			activity.runOnUiThread(() -> {

				if (progress != null) {

					// A dialog left over from an earlier call is dismissed first, so only one
					// spinner is ever shown.
					progress.dismiss();

				}

				progress = new ImmersiveDialog(activity);

				progress.getWindow().setBackgroundDrawable(new ColorDrawable(0));

				ProgressBar progressBar = new ProgressBar(activity, null, android.R.attr.progressBarStyleLarge);

				// Android requires requestWindowFeature before setContentView, so this order must
				// stay.
				progress.requestWindowFeature(Window.FEATURE_NO_TITLE);
				progress.setContentView(progressBar);
				progress.setOwnerActivity(activity);
				// Any exception from show() is ignored, so the spinner may simply not appear.
				try {
					progress.show();
				} catch(Exception e) {
					//do nothing
				}

			});
			
		}
		
		public static void hideProgressBar(final Activity activity) {
			
			activity.runOnUiThread(() -> {

				// The dialog reference is kept after dismissal, so a later hide dismisses the same
				// dialog again.
				if (progress == null) {

					return;

				}

				try {
					progress.dismiss();
				} catch(Exception e) {
					//do nothing
				}

			});
			
		}
		
	}
	
}

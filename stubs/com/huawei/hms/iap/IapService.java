package com.huawei.hms.iap;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in for Huawei's in-app purchase service. Orders are kept on the device; none is ever paid by the
 * stand-in itself: only setPaid (a test's own call) makes an order paid. Paid, unconsumed orders are owned.
 */
public final class IapService {
    public static final String EXTRA_ORDER_ID = "hms.iap.orderId";
    public static final int SUCCESS = 0;
    public static final int CANCELLED = 1;
    public static final int FAILED = 2;
    private static final String PREFS = "hms_iap_orders";

    private IapService() {
    }

    /** Creates an unpaid order and returns the purchase screen for it. price is in fen. */
    public static Intent createPurchaseIntent(Context context, String productId, String price, String payload) {
        String orderId = UUID.randomUUID().toString();
        JSONObject order = new JSONObject();
        try {
            order.put("productId", productId).put("price", price).put("payload", payload)
                    .put("paid", false).put("consumed", false);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        save(context, orderId, order);
        return new Intent(context, PurchaseActivity.class).putExtra(EXTRA_ORDER_ID, orderId);
    }

    /** Marks an order paid, as the buyer paying would. */
    public static void setPaid(Context context, String orderId) {
        JSONObject order = load(context, orderId);
        if (order != null) {
            save(context, orderId, put(order, "paid", true));
        }
    }

    /** SUCCESS for a paid order, CANCELLED for an unpaid one, FAILED when the result names no known order. */
    public static int parsePurchaseResult(Context context, Intent data) {
        JSONObject order = data == null ? null : load(context, data.getStringExtra(EXTRA_ORDER_ID));
        if (order == null) {
            return FAILED;
        }
        return order.optBoolean("paid") ? SUCCESS : CANCELLED;
    }

    public static String getOrderId(Intent data) {
        return data == null ? null : data.getStringExtra(EXTRA_ORDER_ID);
    }

    /** The ids of paid, unconsumed orders. */
    public static List<String> obtainOwnedPurchases(Context context) {
        List<String> owned = new ArrayList<>();
        for (String orderId : prefs(context).getAll().keySet()) {
            JSONObject order = load(context, orderId);
            if (order != null && order.optBoolean("paid") && !order.optBoolean("consumed")) {
                owned.add(orderId);
            }
        }
        return owned;
    }

    /** The developer payload the order was created with, or null for an unknown order. */
    public static String getPayload(Context context, String orderId) {
        JSONObject order = load(context, orderId);
        return order == null ? null : order.optString("payload");
    }

    /** Consumes a paid order; returns false when the order is unknown, unpaid or already consumed. */
    public static boolean consumePurchase(Context context, String orderId) {
        JSONObject order = load(context, orderId);
        if (order == null || !order.optBoolean("paid") || order.optBoolean("consumed")) {
            return false;
        }
        save(context, orderId, put(order, "consumed", true));
        return true;
    }

    static boolean isPaid(Context context, String orderId) {
        JSONObject order = load(context, orderId);
        return order != null && order.optBoolean("paid");
    }

    private static JSONObject put(JSONObject order, String key, boolean value) {
        try {
            return order.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static JSONObject load(Context context, String orderId) {
        String text = orderId == null ? null : prefs(context).getString(orderId, null);
        try {
            return text == null ? null : new JSONObject(text);
        } catch (JSONException e) {
            return null;
        }
    }

    private static void save(Context context, String orderId, JSONObject order) {
        prefs(context).edit().putString(orderId, order.toString()).apply();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}

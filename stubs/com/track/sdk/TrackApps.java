package com.track.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.DisplayCutout;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.quanorix.plugin.PluginConstants;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.Locale;
import java.util.UUID;

/**
 * Stand-in for the Jinke tracking plugin that com.quanorix.LoadClass loads by name: the platform's
 * sign-in, billing, real-name and event services. The real plugin is a dex file; here its classes
 * are on the app's class path and the plugin's DexClassLoader finds them through its parent.
 * Only the members that Initialization's calls reach are here. Sign-in: one guest account kept on
 * the device. Billing answers unpaid unless a test calls setPaid(true). The real-name state is
 * kept in this stand-in's preferences (an ID card's birth date gives the age; a third-party age is
 * taken as given). The server's switches and rules (verification_open, limit_open and the limit
 * rules LimitUtils reads) come from the asset track_server.json. Every answer is posted to the
 * handler given to init.
 */
public class TrackApps {
    private static final String TAG = "TrackSdk";
    public static TrackApps sInstance;
    private static Context appContext;
    private static boolean paid = false;

    private final Handler handler;
    private final SharedPreferences sp;
    /** The platform server's switches and rules, answered with every state. */
    public final JSONObject server;
    private Activity activity;

    private TrackApps(Context context, Handler handler) throws Exception {
        this.handler = handler;
        this.sp = context.getSharedPreferences("track_sdk", Context.MODE_PRIVATE);
        try (InputStream in = context.getAssets().open("track_server.json")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            server = new JSONObject(out.toString("UTF-8"));
        }
    }

    public static void init(Context context, Handler handler) throws Exception {
        appContext = context;
        sInstance = new TrackApps(context, handler);
        Log.i(TAG, "init, server " + sInstance.server);
    }

    /** A test's own call: makes the following purchases paid. */
    public static void setPaid(boolean isPaid) {
        paid = isPaid;
    }

    private void post(int what, int result, int code, Object obj) {
        handler.obtainMessage(what, result, code, obj).sendToTarget();
    }

    /** The login screen: the guest account kept on the device, or cancel. */
    public static void showLogin(final Activity activity) {
        final TrackApps track = sInstance;
        track.activity = activity;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(activity).setTitle("登录").setCancelable(false)
                        .setPositiveButton("游客登录", (d, w) -> track.guestLogin())
                        .setNegativeButton("取消", (d, w) -> track.post(PluginConstants.MSG_LOGIN,
                                PluginConstants.RESULT_FAIL, 1, "login cancelled"))
                        .show();
            }
        });
    }

    private void guestLogin() {
        String openId = sp.getString("open_id", null);
        if (openId == null) {
            openId = "guest_" + UUID.randomUUID().toString().replace("-", "");
            sp.edit().putString("open_id", openId).apply();
        }
        Bundle account = new Bundle();
        account.putString(PluginConstants.KEY_MODE, "guest");
        account.putString(PluginConstants.KEY_ACCOUNT_NAME, "游客");
        account.putInt(PluginConstants.KEY_ACCOUNT_TYPE, 1);
        account.putString(PluginConstants.KEY_OPEN_ID, openId);
        account.putString(PluginConstants.KEY_ACCESS_TOKEN, UUID.randomUUID().toString());
        post(PluginConstants.MSG_LOGIN, PluginConstants.RESULT_SUCCESS, 0, account);
    }

    public void logout() {
        post(PluginConstants.MSG_LOGOUT, PluginConstants.RESULT_SUCCESS, 0, null);
    }

    public void launchPurchase(String roleId, String roleName, String productOrderId, int amount, String currency,
                               int inAppPurchase, String inAppId, String inAppName, int inAppType, int inAppCount,
                               int serverId, String roleLevel) throws JSONException {
        Log.i(TAG, "launchPurchase " + roleId + " " + amount + " " + currency + " " + roleLevel);
        JSONObject order = new JSONObject().put("orderId", productOrderId).put("amount", amount);
        if (paid) {
            post(PluginConstants.MSG_PAY, PluginConstants.RESULT_SUCCESS, 0, order.put("realAmount", amount).toString());
        } else {
            post(PluginConstants.MSG_PAY, PluginConstants.RESULT_FAIL, 1, order.put("msg", "unpaid").toString());
        }
    }

    /** The server's answer: its switches and rules, with the real-name state when asked for. */
    private String answer(boolean withState) throws JSONException {
        JSONObject js = new JSONObject(server.toString()).put("code", 0);
        if (withState) {
            boolean verified = sp.getBoolean("verified", false);
            js.put("verified", verified);
            if (verified) {
                js.put("age", sp.getInt("age", 0));
            }
        }
        return js.toString();
    }

    public void isRealNameVerification() throws JSONException {
        post(PluginConstants.MSG_IS_VERIFICATION, PluginConstants.RESULT_SUCCESS, 0, answer(true));
    }

    public void getVerificationInfo() throws JSONException {
        post(PluginConstants.MSG_VERIFICATION_INFO, PluginConstants.RESULT_SUCCESS, 0, answer(false));
    }

    private void saveVerified(int age) {
        sp.edit().putBoolean("verified", true).putInt("age", age).apply();
    }

    public void thirdVerificationInfo(int age) throws JSONException {
        saveVerified(age);
        post(PluginConstants.MSG_THIRD_VERIFICATION, PluginConstants.RESULT_SUCCESS, 0, answer(true));
    }

    /** The ID card screen: name and ID card number, or cancel. */
    public void startVerifyActivity() {
        final Activity act = activity;
        act.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final EditText name = new EditText(act);
                name.setId(android.R.id.text1);
                name.setHint("姓名");
                final EditText cardId = new EditText(act);
                cardId.setId(android.R.id.text2);
                cardId.setHint("身份证号");
                LinearLayout box = new LinearLayout(act);
                box.setOrientation(LinearLayout.VERTICAL);
                box.addView(name);
                box.addView(cardId);
                new AlertDialog.Builder(act).setTitle("实名认证").setView(box).setCancelable(false)
                        .setPositiveButton("提交", (d, w) -> IdCardVerification(name.getText().toString(),
                                cardId.getText().toString()))
                        .setNegativeButton("取消", (d, w) -> post(PluginConstants.MSG_VERIFICATION,
                                PluginConstants.RESULT_FAIL, 2, "verification cancelled"))
                        .show();
            }
        });
    }

    public void IdCardVerification(String name, String cardId) {
        int age = ageOf(cardId);
        if (name.trim().isEmpty() || age < 0) {
            post(PluginConstants.MSG_VERIFICATION, PluginConstants.RESULT_FAIL, 1, "invalid name or ID card number");
            return;
        }
        saveVerified(age);
        try {
            post(PluginConstants.MSG_VERIFICATION, PluginConstants.RESULT_SUCCESS, 0, answer(true));
        } catch (JSONException e) {
            post(PluginConstants.MSG_VERIFICATION, PluginConstants.RESULT_FAIL, 3, e.toString());
        }
    }

    /** Age in whole years from the birth date in an 18-character ID card number, or -1. */
    private static int ageOf(String cardId) {
        if (!cardId.matches("\\d{17}[\\dXx]")) {
            return -1;
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd", Locale.CHINESE);
        format.setLenient(false);
        Date birth;
        try {
            birth = format.parse(cardId.substring(6, 14));
        } catch (Exception e) {
            return -1;
        }
        Calendar born = Calendar.getInstance();
        born.setTime(birth);
        Calendar now = Calendar.getInstance();
        if (born.after(now)) {
            return -1;
        }
        int age = now.get(Calendar.YEAR) - born.get(Calendar.YEAR);
        if (now.get(Calendar.MONTH) * 100 + now.get(Calendar.DAY_OF_MONTH)
                < born.get(Calendar.MONTH) * 100 + born.get(Calendar.DAY_OF_MONTH)) {
            age--;
        }
        return age;
    }

    public void customizeEvent(LinkedList<Object> values) {
        Log.i(TAG, "customizeEvent " + values);
    }

    public void startUserCenter() {
        Log.i(TAG, "startUserCenter");
    }

    public static String getPhoneNotchInfo() throws JSONException {
        DisplayMetrics dm = appContext.getResources().getDisplayMetrics();
        Rect notch = new Rect();
        if (Build.VERSION.SDK_INT >= 29) {
            Display display = ((DisplayManager) appContext.getSystemService(Context.DISPLAY_SERVICE))
                    .getDisplay(Display.DEFAULT_DISPLAY);
            DisplayCutout cutout = display.getCutout();
            if (cutout != null && !cutout.getBoundingRects().isEmpty()) {
                notch = cutout.getBoundingRects().get(0);
            }
        }
        return new JSONObject().put("brand", Build.BRAND).put("is_notch_screen", !notch.isEmpty())
                .put("screen_width", dm.widthPixels).put("screen_height", dm.heightPixels)
                .put("notch_width", notch.width()).put("notch_height", notch.height()).toString();
    }

    public static String getPhoneMessages() throws JSONException {
        return new JSONObject().put("brand", Build.BRAND).put("model", Build.MODEL)
                .put("manufacturer", Build.MANUFACTURER).put("os_version", Build.VERSION.RELEASE)
                .put("sdk_int", Build.VERSION.SDK_INT).toString();
    }

    public void onActivityCreate(Activity act) {
        activity = act;
        Log.i(TAG, "onActivityCreate " + act);
    }

    public void onActivityResume() {
        Log.i(TAG, "onActivityResume");
    }

    public void onActivityPause() {
        Log.i(TAG, "onActivityPause");
    }

    public void onActivityStop() {
        Log.i(TAG, "onActivityStop");
    }

    public void onActivityRestart() {
        Log.i(TAG, "onActivityRestart");
    }

    public void onActivityDestroy() {
        Log.i(TAG, "onActivityDestroy");
    }

    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        Log.i(TAG, "onActivityResult " + requestCode + " " + resultCode);
    }
}

package com.track.sdk;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.hardware.display.DisplayManager;
import android.location.Criteria;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.DisplayCutout;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.quanorix.plugin.PluginConstants;
import com.track.sdk.utils.LogUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.Locale;
import java.util.UUID;

/**
 * Stand-in for the Jinke tracking plugin that com.quanorix.LoadClass loads by name: the platform's
 * sign-in, billing, real-name and event services. The real plugin is a dex file; here the plugin
 * file (asset track_plugin.apk) is a placeholder holding no dex, and the plugin's DexClassLoader
 * finds these classes on the app's class path through its parent. Only members LoadClass's calls
 * reach are here (with utils.LogUtils, the log switch). Sign-in: one guest account and one
 * third-party account kept on the device.
 * Billing (purchases, order queries, pay verification, the Tom pay order) answers unpaid unless a
 * test calls setPaid(true). The real-name state is kept in this stand-in's preferences (an ID
 * card's birth date gives the age; a third-party age is taken as given). The server's answer is the
 * asset track_server.json, which holds only the switches verification_open and limit_open; the
 * limit rules LimitUtils reads are not in it (its defaults hold) unless a test puts them in server.
 * Answers that Initialization handles are posted to the handler given to init; everything else is
 * done on the device and logged under the tag TrackSdk (and to a file after setLogFileEnable).
 */
public class TrackApps {
    private static final String TAG = "TrackSdk";
    /** The request codes of the permissions request and the photo album. */
    private static final int REQUEST_PERMISSIONS = 7001;
    private static final int REQUEST_PHOTO = 7002;
    public static TrackApps sInstance;
    private static Context appContext;
    private static boolean paid = false;
    /** The stand-in's log file, null while it is off. */
    private static File logFile;
    /** Nothing in the project reads sensor values or locations; they are only received. */
    private static final SensorEventListener sensorListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };
    private static final LocationListener locationListener = location -> { };

    private final Handler handler;
    private final SharedPreferences sp;
    /** The platform server's switches and rules, answered with every state. */
    public final JSONObject server;
    private Activity activity;
    /** The signed-in account's open id, null when none. */
    private String openId;
    private boolean floatShown;
    /** The float view's location as last set: a position, or a side with x and y. */
    private int[] floatLocation = {};
    private String tomOrderId = "";
    private String[] aliyun = {"", "", ""};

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
        log("init, server " + sInstance.server);
    }

    /** Logs under the stand-in's tag, and to its log file while that is on. */
    static void log(String msg) {
        if (LogUtils.isDebuggable()) {
            Log.i(TAG, msg);
        }
        if (logFile != null) {
            try (FileWriter out = new FileWriter(logFile, true)) {
                out.write(msg + "\n");
            } catch (IOException e) {
                Log.w(TAG, "log file: " + e);
            }
        }
    }

    /** A test's own call: makes the following purchases, order queries and pay verifications paid. */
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
        login("guest", "游客", 1, "open_id");
    }

    /** Logs in the account whose open id is kept under key (made once, as mode_<uuid>). */
    private void login(String mode, String name, int type, String key) {
        openId = sp.getString(key, null);
        if (openId == null) {
            openId = mode + "_" + UUID.randomUUID().toString().replace("-", "");
            sp.edit().putString(key, openId).apply();
        }
        Bundle account = new Bundle();
        account.putString(PluginConstants.KEY_MODE, mode);
        account.putString(PluginConstants.KEY_ACCOUNT_NAME, name);
        account.putInt(PluginConstants.KEY_ACCOUNT_TYPE, type);
        account.putString(PluginConstants.KEY_OPEN_ID, openId);
        account.putString(PluginConstants.KEY_ACCESS_TOKEN, UUID.randomUUID().toString());
        post(PluginConstants.MSG_LOGIN, PluginConstants.RESULT_SUCCESS, 0, account);
    }

    /** A third-party account's login, its data as JSON: kept on the device like the guest account. */
    public void loginThirdAccount(String json) {
        JSONObject third;
        try {
            third = new JSONObject(json);
        } catch (JSONException e) {
            post(PluginConstants.MSG_LOGIN, PluginConstants.RESULT_FAIL, 2, "invalid third account: " + e);
            return;
        }
        sp.edit().putString("third_account", json).apply();
        login("third", third.optString("name"), 2, "third_open_id");
    }

    /** Binds a third-party user (its role) to the device, kept by type. */
    public void addThirdUser(int type, String usingId, String usingName, String userLevel, String serverId,
                             String partyName, String roleId, String roleName) throws JSONException {
        String user = new JSONObject().put("using_id", usingId).put("using_name", usingName)
                .put("user_level", userLevel).put("server_id", serverId).put("party_name", partyName)
                .put("role_id", roleId).put("role_name", roleName).toString();
        sp.edit().putString("third_user_" + type, user).apply();
        log("addThirdUser " + type + " " + user);
    }

    public void accountAuthEnd() {
        log("accountAuthEnd " + openId);
    }

    public void logout() {
        openId = null;
        post(PluginConstants.MSG_LOGOUT, PluginConstants.RESULT_SUCCESS, 0, null);
    }

    public void launchPurchase(String roleId, String roleName, String productOrderId, int amount, String currency,
                               int inAppPurchase, String inAppId, String inAppName, int inAppType, int inAppCount,
                               int serverId, String roleLevel) throws JSONException {
        log("launchPurchase " + roleId + " " + amount + " " + currency + " " + roleLevel);
        JSONObject order = new JSONObject().put("orderId", productOrderId).put("amount", amount);
        answerPay(paid ? order.put("realAmount", amount) : order, "unpaid");
    }

    /** The form with the product's description: a purchase like the twelve-argument one. */
    public void launchPurchase(String roleId, String roleName, String productOrderId, int amount, String currency,
                               int inAppPurchase, String inAppId, String inAppName, String inAppDesc, int inAppType,
                               int inAppCount, int serverId, String roleLevel) throws JSONException {
        launchPurchase(roleId, roleName, productOrderId, amount, currency, inAppPurchase, inAppId, inAppName,
                inAppType, inAppCount, serverId, roleLevel);
    }

    /** The form with the description and the VIP level: a purchase like the twelve-argument one. */
    public void launchPurchase(String roleId, String roleName, String productOrderId, int amount, String currency,
                               int inAppPurchase, String inAppId, String inAppName, String inAppDesc, int inAppType,
                               int inAppCount, int serverId, String roleLevel, String vipLevel) throws JSONException {
        launchPurchase(roleId, roleName, productOrderId, amount, currency, inAppPurchase, inAppId, inAppName,
                inAppType, inAppCount, serverId, roleLevel);
    }

    /** A purchase of a product alone. */
    public void launchPurchase(String productId) throws JSONException {
        log("launchPurchase " + productId);
        answerPay(new JSONObject().put("productId", productId), "unpaid");
    }

    /** Binds the O7 user id to the signed-in account, kept on the device. */
    public void bindO7UID(String uid) {
        sp.edit().putString("o7_uid", uid).apply();
        log("bindO7UID " + uid + " to " + openId);
    }

    /** A pay answer from the kept state: paid only after a test's setPaid(true), else failed with why. */
    private void answerPay(JSONObject order, String notPaid) throws JSONException {
        if (paid) {
            post(PluginConstants.MSG_PAY, PluginConstants.RESULT_SUCCESS, 0, order.toString());
        } else {
            post(PluginConstants.MSG_PAY, PluginConstants.RESULT_FAIL, 1, order.put("msg", notPaid).toString());
        }
    }

    public void queryOrder(String orderId) throws JSONException {
        answerPay(new JSONObject().put("orderId", orderId), "unpaid");
    }

    public void commonPayVerify(String receipt) throws JSONException {
        answerPay(new JSONObject().put("receipt", receipt), "not verified");
    }

    public void renewPostCommonPayVerify(String receipt) throws JSONException {
        answerPay(new JSONObject().put("receipt", receipt).put("renew", true), "not verified");
    }

    /** The Tom pay of an order: the order is kept, and answered like a purchase. */
    public void tomSelectPay(String orderId) throws JSONException {
        tomOrderId = orderId;
        answerPay(new JSONObject().put("orderId", orderId), "unpaid");
    }

    public String tomGetOrderId() {
        return tomOrderId;
    }

    /** A sign for a product and coupon, over the signed-in account, a nonce and the time; logged. */
    public void obtainSign(String productId, String couponCode) throws Exception {
        if (openId == null) {
            log("obtainSign " + productId + ": not signed in");
            return;
        }
        String nonce = UUID.randomUUID().toString();
        long time = System.currentTimeMillis();
        byte[] digest = MessageDigest.getInstance("SHA-256")
                .digest((openId + "|" + productId + "|" + couponCode + "|" + nonce + "|" + time).getBytes("UTF-8"));
        StringBuilder sign = new StringBuilder();
        for (byte b : digest) {
            sign.append(String.format("%02x", b));
        }
        log("obtainSign " + productId + " " + couponCode + " nonce " + nonce + " time " + time + " sign " + sign);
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
        log("customizeEvent " + values);
    }

    public void startUserCenter() {
        log("startUserCenter");
    }

    public void onEvent(int type, LinkedList<Object> values) {
        log("onEvent " + type + " " + values);
    }

    public void initAliyunParameter(String regionId, String endPoint, String project) {
        aliyun = new String[]{regionId, endPoint, project};
        log("initAliyunParameter " + Arrays.toString(aliyun));
    }

    public void customizeEventToALiYun(LinkedList<Object> values) {
        log("customizeEventToALiYun " + Arrays.toString(aliyun) + " " + values);
    }

    /** The access key and secret are not logged. */
    public void sendAliyun(String id, String key, String secret, String tableName, String content) {
        log("sendAliyun " + Arrays.toString(aliyun) + " " + id + " " + tableName + " " + content);
    }

    /** Turns the stand-in's log file (track_sdk.log in the app's files) on or off. */
    public void setLogFileEnable(boolean enable, int mode) {
        logFile = enable ? new File(appContext.getFilesDir(), "track_sdk.log") : null;
        log("setLogFileEnable " + enable + " mode " + mode);
    }

    public void isSingleGame(boolean uploadInfo) {
        log("isSingleGame " + uploadInfo);
    }

    public void getHotUpdateConfig(int versionJsonUrl) {
        log("getHotUpdateConfig " + versionJsonUrl);
    }

    public void showFloatView() {
        floatShown = true;
        log("showFloatView at " + Arrays.toString(floatLocation));
    }

    public void hiddenFloatView() {
        floatShown = false;
        log("hiddenFloatView");
    }

    public void setFloatViewLocation(int location) {
        floatLocation = new int[]{location};
        log("setFloatViewLocation " + location + (floatShown ? " shown" : ""));
    }

    public void setFloatViewLocation(int side, int x, int y) {
        floatLocation = new int[]{side, x, y};
        log("setFloatViewLocation " + Arrays.toString(floatLocation) + (floatShown ? " shown" : ""));
    }

    /** Asks the activity for the permissions the app declares and does not hold yet. */
    public static void requestPermissions(Activity act) throws Exception {
        ArrayList<String> missing = new ArrayList<>();
        String[] declared = act.getPackageManager().getPackageInfo(act.getPackageName(),
                PackageManager.GET_PERMISSIONS).requestedPermissions;
        for (String permission : declared == null ? new String[0] : declared) {
            if (Build.VERSION.SDK_INT >= 23
                    && act.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        log("requestPermissions " + missing);
        if (!missing.isEmpty()) {
            act.requestPermissions(missing.toArray(new String[0]), REQUEST_PERMISSIONS);
        }
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        log("onRequestPermissionsResult " + requestCode + " " + Arrays.toString(permissions) + " "
                + Arrays.toString(grantResults));
    }

    /** Starts an intent on the current activity. */
    private static void open(Intent intent, int requestCode) {
        sInstance.activity.startActivityForResult(intent, requestCode);
        log("open " + intent);
    }

    public void goToWeb(String url, int screenOrientation) {
        log("goToWeb orientation " + screenOrientation);
        open(new Intent(Intent.ACTION_VIEW, Uri.parse(url)), -1);
    }

    public void goToWebDialog(String url, int screenOrientation) {
        log("goToWebDialog orientation " + screenOrientation);
        open(new Intent(Intent.ACTION_VIEW, Uri.parse(url)), -1);
    }

    /** The app's page in the store. */
    public static void gotoMarket() {
        open(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appContext.getPackageName())), -1);
    }

    public void jumpPhotoAlbum() {
        open(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), REQUEST_PHOTO);
    }

    public void startVibrate(long millis) {
        Vibrator vibrator = (Vibrator) appContext.getSystemService(Context.VIBRATOR_SERVICE);
        if (Build.VERSION.SDK_INT >= 26) {
            vibrator.vibrate(VibrationEffect.createOneShot(millis, VibrationEffect.DEFAULT_AMPLITUDE));
        } else {
            vibrator.vibrate(millis);
        }
        log("startVibrate " + millis);
    }

    private static void startSensor(int type, String name) {
        SensorManager manager = (SensorManager) appContext.getSystemService(Context.SENSOR_SERVICE);
        Sensor sensor = manager.getDefaultSensor(type);
        boolean registered = sensor != null
                && manager.registerListener(sensorListener, sensor, SensorManager.SENSOR_DELAY_NORMAL);
        log("start " + name + " sensor: " + (registered ? "registered" : "none on this device"));
    }

    public static void startGravitySensor() {
        startSensor(Sensor.TYPE_GRAVITY, "gravity");
    }

    public static void startGyroscopeSensor() {
        startSensor(Sensor.TYPE_GYROSCOPE, "gyroscope");
    }

    /** Location updates from the best enabled provider, once the app holds a location permission. */
    public static void startLocation() {
        int granted = PackageManager.PERMISSION_GRANTED;
        if (appContext.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != granted
                && appContext.checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != granted) {
            log("startLocation: no location permission");
            return;
        }
        LocationManager manager = (LocationManager) appContext.getSystemService(Context.LOCATION_SERVICE);
        String provider = manager.getBestProvider(new Criteria(), true);
        if (provider == null) {
            log("startLocation: no location provider enabled");
            return;
        }
        manager.requestLocationUpdates(provider, 60_000, 0, locationListener, Looper.getMainLooper());
        log("startLocation " + provider);
    }

    /** Relaunches the app: its launch intent, in a new task that replaces the current one. */
    public void restartApp() {
        Intent launch = appContext.getPackageManager().getLaunchIntentForPackage(appContext.getPackageName());
        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        appContext.startActivity(launch);
        log("restartApp " + launch.getComponent());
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
        log("onActivityCreate " + act);
    }

    public void onActivityResume() {
        log("onActivityResume");
    }

    public void onActivityPause() {
        log("onActivityPause");
    }

    public void onActivityStop() {
        log("onActivityStop");
    }

    public void onActivityRestart() {
        log("onActivityRestart");
    }

    public void onActivityDestroy() {
        log("onActivityDestroy");
    }

    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        log("onActivityResult " + requestCode + " " + resultCode);
    }

    public void onConfigurationChanged(Configuration newConfig) {
        log("onConfigurationChanged orientation " + newConfig.orientation);
    }
}

/*
 * Forwards game calls to the plugin through LoadClass and routes the plugin's answers back. Each
 * answer is a Message on mainHandler: what picks the listener, arg1 gives the outcome and arg2 a
 * code, and obj holds a text or, for a successful login, a Bundle. Listeners sit in static fields
 * set by the setters, and an answer whose listener is null is dropped. After a successful init,
 * the create, permissions, login and resume calls that LoadClass flagged are replayed with the
 * activity remembered by onActivityCreate or showLogin, and then the LoaderListener hears the
 * result.
 */
package com.quanorix;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.quanorix.listener.IsVerificationResultListener;
import com.quanorix.listener.ThirdVerificationResultListener;
import com.quanorix.listener.VerificationResultListener;
import com.quanorix.plugin.PluginConstants;

/**
 * Static facade of the Jinke SDK. init loads the tracking plugin off the main thread; every other
 * call goes through LoadClass. The plugin answers through mainHandler, which hands each answer to
 * the listener set for it. Calls that LoadClass flagged before the load are replayed after it.
 */
public class Initialization {
    /**
     * Log tag for the plugin answers and load errors written here.
     */
    private static final String TAG = "LogUtils";

    /** Set by LoadClass when the call came before the plugin was loaded. */
    public static boolean isShowPermissions = false;
    public static boolean isSetFloatViewLocation = false;
    public static boolean isSetFloatViewLocationXY = false;
    public static boolean isShowLogin = false;
    public static boolean isRunOnCreate = false;
    public static boolean isRunOnResume = false;

    /** The activity of the last onActivityCreate or showLogin, used for the replay. */
    private static Activity activity;
    /**
     * Each setter replaces the listener in its field; a null field silently drops the matching
     * answers.
     */
    private static LoaderListener loaderListener;
    private static LoginListener loginListener;
    private static PayListener payListener;
    private static VerificationResultListener verificationResultListener;
    private static IsVerificationResultListener isVerificationResultListener;
    private static ThirdVerificationResultListener thirdVerificationResultListener;
    /** Kept apart from isVerificationResultListener, so the two requests can be in flight together. */
    private static IsVerificationResultListener verificationInfoListener;

    /**
     * Bound to the main looper, so every listener below runs on the main thread, whichever thread
     * the plugin answered from.
     */
    public static final Handler mainHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Any arg1 other than RESULT_SUCCESS counts as a failure, except in the pay case,
            // which also tells cancel and processing apart.
            boolean ok = msg.arg1 == PluginConstants.RESULT_SUCCESS;
            // A non-string obj, such as the login Bundle, becomes an empty text for the text
            // listeners.
            String text = msg.obj instanceof String ? (String) msg.obj : "";
            Log.d(TAG, "plugin answer " + msg.what + " result " + msg.arg1 + " : " + msg.obj);
            switch (msg.what) {
                case PluginConstants.MSG_LOGIN:
                    // Return here has the same effect as break, since nothing follows the switch.
                    if (loginListener == null) {
                        return;
                    }
                    if (ok) {
                        // On success obj is cast to a Bundle, whose mode, account name, account
                        // type, open id and access token are passed in that order; on failure obj
                        // is read only as text.
                        Bundle b = (Bundle) msg.obj;
                        loginListener.onLoginSuccess(b.getString(PluginConstants.KEY_MODE),
                                b.getString(PluginConstants.KEY_ACCOUNT_NAME), b.getInt(PluginConstants.KEY_ACCOUNT_TYPE),
                                b.getString(PluginConstants.KEY_OPEN_ID), b.getString(PluginConstants.KEY_ACCESS_TOKEN));
                    } else {
                        loginListener.onError(msg.arg2, text);
                    }
                    break;
                // arg1 is not looked at here, so every logout answer is reported as a success.
                case PluginConstants.MSG_LOGOUT:
                    if (loginListener != null) {
                        loginListener.onLogoutSuccess();
                    }
                    break;
                case PluginConstants.MSG_PAY:
                    if (payListener == null) {
                        return;
                    }
                    // Checked in order: success, then RESULT_CANCEL, then RESULT_PROCESSING, and
                    // any other result is a failure; each gets arg2 and the text.
                    if (ok) {
                        payListener.onSuccess(msg.arg2, text);
                    } else if (msg.arg1 == PluginConstants.RESULT_CANCEL) {
                        payListener.onCancel(msg.arg2, text);
                    } else if (msg.arg1 == PluginConstants.RESULT_PROCESSING) {
                        payListener.onProcessing(msg.arg2, text);
                    } else {
                        payListener.onFail(msg.arg2, text);
                    }
                    break;
                case PluginConstants.MSG_VERIFICATION:
                    // Copied to a local before the null check, so the check and the call use the
                    // same listener even if the field is reassigned in between.
                    VerificationResultListener v = verificationResultListener;
                    if (v != null) {
                        if (ok) {
                            v.onSuccess(text);
                        } else {
                            v.onFail(text, msg.arg2);
                        }
                    }
                    break;
                case PluginConstants.MSG_IS_VERIFICATION:
                // Both answers share a listener type, but what picks the field, so an
                // is-verification answer never reaches the getVerificationInfo listener, or the
                // reverse.
                case PluginConstants.MSG_VERIFICATION_INFO:
                    IsVerificationResultListener l = msg.what == PluginConstants.MSG_IS_VERIFICATION
                            ? isVerificationResultListener : verificationInfoListener;
                    if (l != null) {
                        if (ok) {
                            l.onSuccess(text);
                        } else {
                            l.onFail(text, msg.arg2);
                        }
                    }
                    break;
                case PluginConstants.MSG_THIRD_VERIFICATION:
                    ThirdVerificationResultListener t = thirdVerificationResultListener;
                    if (t != null) {
                        if (ok) {
                            t.onSuccess(text);
                        } else {
                            t.onFail(text, msg.arg2);
                        }
                    }
                    break;
                // Unknown message codes are logged above and otherwise ignored.
                default:
                    break;
            }
        }
    };

    /** True once the plugin is loaded; a later init reports that load without loading again. */
    private static boolean loaded = false;

    /**
     * Loads the plugin on a background thread (once: a later init, as from another Application
     * instance in the same process, reports the load already made). The LoaderListener hears the
     * outcome on the main thread, after the flagged calls have been replayed.
     */
    public static void init(final Context context) {
        // Every init starts a new thread; the class lock below serializes them, so the plugin is
        // loaded at most once per process.
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean success;
                synchronized (Initialization.class) {
                    try {
                        // A failed load leaves loaded false, so a later init tries again.
                        if (!loaded) {
                            LoadClass.getObject(context);
                            loaded = true;
                        }
                    } catch (Exception e) {
                        Log.i(TAG, "load plugin error : " + e);
                    }
                    // Read inside the lock, so the answer matches the state this thread saw.
                    success = loaded;
                }
                final boolean answer = success;
                // Posted to the main thread, so the replay and the loader listener run there.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (answer) {
                            // A failed load replays nothing, and the flags stay set for a later
                            // successful init.
                            replayFlaggedCalls();
                        }
                        // The listener is read when this runnable runs, not when init was called;
                        // with none set, the replay still happens and only the notice is dropped.
                        if (loaderListener == null) {
                            return;
                        }
                        if (answer) {
                            loaderListener.onLoadSuccess();
                        } else {
                            loaderListener.onLoadFail();
                        }
                    }
                });
            }
        }, "jinke-plugin-loader").start();
    }

    /**
     * The float view location flags carry no values, so only the calls below are replayed.
     */
    private static void replayFlaggedCalls() {
        // Each flag is cleared before its call, so a call that flags itself again during the
        // replay stays flagged rather than lost.
        if (isRunOnCreate) {
            isRunOnCreate = false;
            // Uses the remembered activity, which is null if neither onActivityCreate nor
            // showLogin has run.
            LoadClass.onActivityCreate(activity);
        }
        if (isShowPermissions) {
            isShowPermissions = false;
            LoadClass.showPermissions(activity);
        }
        if (isShowLogin) {
            isShowLogin = false;
            LoadClass.showLogin(activity);
        }
        // Resume is replayed after create, permissions and login, in the order an activity creates
        // and then resumes.
        if (isRunOnResume) {
            isRunOnResume = false;
            LoadClass.onActivityResume();
        }
    }

    /**
     * Read when init's answer runs on the main thread, so a listener set after init but before
     * then still hears that load.
     */
    public static void setLoaderListener(LoaderListener listener) {
        loaderListener = listener;
    }

    public static String getPhoneNotchInfo() {
        return LoadClass.getPhoneNotchInfo();
    }

    public static String getPhoneMessages() {
        return LoadClass.getPhoneMessages();
    }

    public static void onActivityCreate(Activity act) {
        // Stored before the call, so a replay after the load has an activity to use.
        activity = act;
        LoadClass.onActivityCreate(act);
    }

    public static void onActivityResume() {
        LoadClass.onActivityResume();
    }

    public static void onActivityPause() {
        LoadClass.onActivityPause();
    }

    public static void onActivityStop() {
        LoadClass.onActivityStop();
    }

    public static void onActivityRestart() {
        LoadClass.onActivityRestart();
    }

    public static void onActivityDestroy() {
        LoadClass.onActivityDestroy();
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent intent) {
        LoadClass.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Replaces any earlier login listener; a null one silences both login and logout answers.
     */
    public static void setLoginListener(LoginListener listener) {
        loginListener = listener;
    }

    public static void showLogin(Activity act) {
        // This also replaces the remembered activity, so the replay uses whichever of create or
        // login came last.
        activity = act;
        LoadClass.showLogin(act);
    }

    public static void logout() {
        LoadClass.logout();
    }

    /**
     * Replaces any earlier pay listener; with null, pay answers of every kind are dropped.
     */
    public static void setPayListener(PayListener listener) {
        payListener = listener;
    }

    public static void launchPurchase(String roleId, String roleName, String productOrderId, int amount, String currency,
                                      int inAppPurchase, String inAppId, String inAppName, int inAppType, int inAppCount,
                                      int serverId, String roleLevel) {
        LoadClass.launchPurchase(roleId, roleName, productOrderId, amount, currency, inAppPurchase, inAppId, inAppName,
                inAppType, inAppCount, serverId, roleLevel);
    }

    public static void startVerifyActivity() {
        LoadClass.startVerifyActivity();
    }

    public static void setVerificationResultListener(VerificationResultListener listener) {
        verificationResultListener = listener;
    }

    public static void thirdVerificationInfo(int age) {
        LoadClass.thirdVerificationInfo(age);
    }

    public static void setThirdVerificationResultListener(ThirdVerificationResultListener listener) {
        thirdVerificationResultListener = listener;
    }

    public static void isRealNameVerification() {
        LoadClass.isRealNameVerification();
    }

    public static void setIsVerificationResultListener(IsVerificationResultListener listener) {
        isVerificationResultListener = listener;
    }

    /**
     * Stored before the request starts and replaced by each call, so overlapping requests all
     * answer to the latest listener.
     */
    public static void getVerificationInfo(IsVerificationResultListener listener) {
        verificationInfoListener = listener;
        LoadClass.getVerificationInfo();
    }

    /**
     * The varargs arrive as one Object array, which is passed on as that same array.
     */
    public static void customizeEvent(Object... objects) {
        LoadClass.customizeEvent(objects);
    }

    public static void startUserCenter() {
        LoadClass.startUserCenter();
    }
}

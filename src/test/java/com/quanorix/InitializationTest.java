/*
 * Exercises the plugin loader behind Initialization under Robolectric. It covers a failed load
 * when the app's assets are hidden, a successful load, and calls made before loading that are held
 * and replayed once loading finishes. It also checks that answers from the loaded plugin reach the
 * login, pay and verification listeners. Static loader state persists across tests in the sandbox,
 * so setUp clears it by reflection and installs a listener that logs load results into heard.
 * await and resetPlugin are shared with other tests.
 */
package com.quanorix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContextWrapper;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.os.Looper;

import com.quanorix.listener.IsVerificationResultListener;
import com.quanorix.listener.ThirdVerificationResultListener;
import com.quanorix.listener.VerificationResultListener;
import com.track.sdk.TrackApps;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class InitializationTest {
    /**
     * Ordered log of every callback the tests hear; assertions compare its exact contents.
     */
    private final List<String> heard = new ArrayList<>();
    private Application app;

    /** Forgets a plugin loaded by an earlier test in this sandbox. */
    public static void resetPlugin() throws Exception {
        // Clearing these static fields and the PluginManager singleton, and setting loaded back to
        // false, makes the next init load the plugin anew instead of reusing an earlier test's
        // plugin.
        for (String name : new String[]{"mTrackClass", "mTrackGAClass", "mTrackObject", "dexClassLoader"}) {
            set(LoadClass.class, name, null);
        }
        set(PluginManager.class, "instance", null);
        set(Initialization.class, "loaded", false);
    }

    /**
     * Writes a static field by reflection; the null target passed to Field.set only works for
     * static fields.
     */
    public static void set(Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /**
     * Polls up to 500 times with 10 ms sleeps, about five seconds in all. Each round idles the
     * main looper so work posted to it runs. The final assertTrue fails the test if the condition
     * never held.
     */
    public static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    @Before
    public void setUp() throws Exception {
        resetPlugin();
        app = RuntimeEnvironment.getApplication();
        Initialization.setLoaderListener(new LoaderListener() {
            @Override
            public void onLoadSuccess() {
                heard.add("loaded");
            }

            @Override
            public void onLoadFail() {
                heard.add("fail");
            }
        });
    }

    private void load() throws Exception {
        Initialization.init(app);
        await(() -> heard.contains("loaded"));
    }

    @Test
    public void loadFailsWithoutPluginAndSucceedsWithIt() throws Exception {
        // Giving the wrapper the system's assets hides the app's own assets. The load is therefore
        // expected to report failure, and the notch info is expected to stay empty.
        Initialization.init(new ContextWrapper(app) {
            @Override
            public AssetManager getAssets() {
                return Resources.getSystem().getAssets();
            }
        });
        await(() -> heard.contains("fail"));
        assertEquals("", Initialization.getPhoneNotchInfo());
        // The failed attempt leaves state behind, so that state is cleared before a normal load is
        // tried.
        resetPlugin();
        load();
        JSONObject notch = new JSONObject(Initialization.getPhoneNotchInfo());
        assertTrue(notch.getInt("screen_width") > 0);
        assertTrue(new JSONObject(Initialization.getPhoneMessages()).has("model"));
        // a second load in the process keeps the plugin
        LoadClass.getObject(app);
        assertTrue(new JSONObject(Initialization.getPhoneMessages()).has("model"));
    }

    @Test
    public void callsBeforeLoadAreReplayedAndFailuresSwallowed() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // These four calls come before any load, and the test expects each one to set its pending
        // flag. The load is expected to clear all four flags and carry out the held work: the
        // permission request, the dialog and the resume log.
        Initialization.onActivityCreate(activity);
        Initialization.showLogin(activity);
        Initialization.onActivityResume();
        LoadClass.showPermissions(activity);
        assertTrue(Initialization.isRunOnCreate && Initialization.isShowLogin && Initialization.isRunOnResume
                && Initialization.isShowPermissions);
        load();
        assertFalse(Initialization.isRunOnCreate || Initialization.isShowLogin || Initialization.isRunOnResume
                || Initialization.isShowPermissions);
        assertEquals(List.of("android.permission.INTERNET", "android.permission.ACCESS_NETWORK_STATE",
                        "android.permission.VIBRATE", "android.permission.ACCESS_COARSE_LOCATION"),
                List.of(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertTrue(logged("onActivityResume"));
        // After loading, calls are logged with their arguments. A call that throws inside is
        // logged rather than passed on, as the NullPointerException line shows.
        Initialization.customizeEvent(188);
        assertTrue(logged("customizeEvent [188]"));
        LoadClass.IdCardVerification(null, "x");
        assertTrue(logged("IdCardVerification error : java.lang.NullPointerException"));
    }

    private static boolean logged(String text) {
        // Substring match over every message Robolectric has captured from android.util.Log.
        return ShadowLog.getLogs().stream().anyMatch(l -> l.msg.contains(text));
    }

    @Test
    public void answersReachTheListeners() throws Exception {
        load();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Initialization.setLoginListener(new LoginListener() {
            @Override
            public void onLoginSuccess(String mode, String name, int type, String openId, String token) {
                heard.add("login " + type + " " + openId.startsWith("guest_"));
            }

            @Override
            public void onLogoutSuccess() {
                heard.add("logout");
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                heard.add("login error " + errorCode);
            }
        });
        Initialization.showLogin(activity);
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // Clicking the dialog's positive button is expected to sign in a guest, giving type 1 and
        // an openId that starts with guest_.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Initialization.logout();
        Initialization.setPayListener(new PayListener() {
            @Override
            public void onSuccess(int code, String msg) {
                heard.add("paid " + msg);
            }

            @Override
            public void onFail(int code, String msg) {
                heard.add("unpaid");
            }

            @Override
            public void onCancel(int code, String msg) {
            }

            @Override
            public void onProcessing(int code, String msg) {
            }
        });
        // The same purchase runs twice. Unpaid first, it is expected to call onFail. Then, after
        // TrackApps.setPaid(true), it is expected to call onSuccess with the order JSON.
        // setPaid(false) afterwards turns paid back off.
        Initialization.launchPurchase("iap", "o1", "", 600, "CNY", 1, "r", "n", 0, 1, 0, "g");
        TrackApps.setPaid(true);
        Initialization.launchPurchase("iap", "o1", "", 600, "CNY", 1, "r", "n", 0, 1, 0, "g");
        TrackApps.setPaid(false);
        Initialization.setIsVerificationResultListener(new Answer("state"));
        Initialization.isRealNameVerification();
        Initialization.getVerificationInfo(new Answer("info"));
        Initialization.setVerificationResultListener(new Answer("card"));
        Initialization.startVerifyActivity();
        // The first card is expected to verify with an age counted from 1 January 2000, and the
        // second to fail with status 1.
        LoadClass.IdCardVerification("张三", "11010120000101123X");
        LoadClass.IdCardVerification("张三", "110101200013011234");
        Initialization.setThirdVerificationResultListener(new Answer("third"));
        Initialization.thirdVerificationInfo(16);
        // Idles the looper so callbacks still posted to it land in heard before the comparison.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("loaded", "login 1 true", "logout", "unpaid",
                "paid {\"orderId\":\"\",\"amount\":600,\"realAmount\":600}", "state false -", "info - -",
                "card true " + (java.time.Period.between(java.time.LocalDate.of(2000, 1, 1),
                        java.time.LocalDate.now()).getYears()), "card fail 1", "third true 16"), heard);
        assertEquals("实名认证", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    /**
     * One listener type serves all three verification interfaces. It is tagged with name so each
     * answer in heard shows which call produced it.
     */
    private class Answer implements IsVerificationResultListener, VerificationResultListener,
            ThirdVerificationResultListener {
        private final String name;

        Answer(String name) {
            this.name = name;
        }

        @Override
        public void onSuccess(String result) {
            try {
                JSONObject js = new JSONObject(result);
                // A missing verified or age field prints as a dash. A result that is not JSON
                // records the exception text instead, so the list comparison shows what actually
                // arrived.
                heard.add(name + " " + js.optString("verified", "-") + " " + js.optString("age", "-"));
            } catch (Exception e) {
                heard.add(name + " " + e);
            }
        }

        @Override
        public void onFail(String result, int statusCode) {
            heard.add(name + " fail " + statusCode);
        }
    }
}

/*
 * Drives the Jinke account module through a Robolectric GameActivity backed by a local server:
 * guest login, real-name verification through a form dialog, play-time tips, the minors' night
 * window and top-up limits. App clears static state in the SDK, the limit classes and tracking
 * before the application attaches, so each test starts from a fresh config. Helpers find showing
 * dialogs by type or title and read views by id. Results come from LimitUtils preferences, the
 * heard list, log messages and LitePal rows. Some tests depend on the time of day and sleep.
 */
package com.ixtenix.talkingfriends.jinke;

import static com.quanorix.InitializationTest.await;
import static com.quanorix.InitializationTest.set;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.widget.TextView;

import cn.norrovia.base.NorroViaManager;
import cn.norrovia.base.StartTest;
import cn.norrovia.base.ULApplication;
import cn.norrovia.events.ULEventDispatcher;
import cn.norrovia.game.GameActivity;
import cn.norrovia.module.application.ApplicationULJinkeAccount;
import cn.norrovia.module.sdk.ULJinkeAccount;

import com.eclipsesource.json.JsonObject;
import com.ixtenix.backend.BackendServer;
import com.quanorix.Initialization;
import com.quanorix.InitializationTest;
import com.track.sdk.TrackApps;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.LitePal;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * The Jinke account from the start (config lists ULJinkeAccount, its hook, limits on) through the
 * plugin stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = JinkeAccountTest.App.class)
public class JinkeAccountTest {
    /** The app, started afresh: forgets what earlier tests in this sandbox left in static fields. */
    public static class App extends ULApplication {
        /**
         * The resets run before super.attachBaseContext so the application starts on cleared
         * static fields; reflection reaches private ones, and any failure aborts startup as a
         * RuntimeException.
         */
        @Override
        protected void attachBaseContext(Context base) {
            try {
                InitializationTest.resetPlugin();
                set(NorroViaManager.class, "created", false);
                set(NorroViaManager.class, "initialised", false);
                ((List<?>) get(NorroViaManager.class, "modules", null)).clear();
                ((Map<?, ?>) get(ULEventDispatcher.class, "listeners", ULEventDispatcher.getInstance())).clear();
                set(GameActivity.class, "listening", false);
                set(LimitUtils.class, "instance", null);
                LimitTipsDialog.title = "";
                VerifyLimitHelper.resetCounters();
                VerifyLimitHelper.disableHoliday();
                TrackApps.setPaid(false);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            super.attachBaseContext(base);
        }
    }

    /**
     * Reads a declared field even if private; owner is null for a static field, as with
     * NorroViaManager.modules.
     */
    private static Object get(Class<?> c, String name, Object owner) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    /**
     * Listener output in arrival order: login callbacks, limit-money JSON and channel results;
     * tests index into it by position.
     */
    private final List<String> heard = new ArrayList<>();
    private ActivityController<GameActivity> game;
    private BackendServer server;

    @Before
    public void pointAtTheBackend() throws Exception {
        // "{}" is the reply the backend is set up to serve.
        server = StartTest.backend(RuntimeEnvironment.getApplication(), "{}");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static AlertDialog alert(String title) {
        // Matches only a showing AlertDialog whose title equals the text exactly; null otherwise,
        // which is what await polls on.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof AlertDialog && d.isShowing() && title.equals(shadowOf((AlertDialog) d).getTitle().toString())) {
                return (AlertDialog) d;
            }
        }
        return null;
    }

    private static void click(AlertDialog dialog, int button) {
        // Idles after the click so its posted work, such as the next dialog, runs before the
        // caller checks.
        dialog.getButton(button).performClick();
        idle();
    }

    private static LimitTipsDialog tips() {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof LimitTipsDialog && d.isShowing()) {
                return (LimitTipsDialog) d;
            }
        }
        return null;
    }

    /**
     * LimitTipsDialog views carry small numeric ids such as 2, 3 and 6, read here as text.
     */
    private static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    /** Starts the game and logs the guest in; limits are on and the real-name state applied. */
    private void login() throws Exception {
        // Registered before the activity is built so the first login callback is recorded.
        ULEventDispatcher.getInstance().addEventListener("isJinkeLoginCallback", 0,
                e -> heard.add("login " + ULJinkeAccount.mOpenId));
        game = Robolectric.buildActivity(GameActivity.class).setup();
        await(() -> alert("登录") != null);
        click(alert("登录"), AlertDialog.BUTTON_POSITIVE);
        await(() -> alert("实名认证") != null);
    }

    private static boolean verified() {
        // False when nothing was ever verified.
        return LimitUtils.getInstance().getSP().getBoolean("verify", false);
    }

    private static int age() {
        // -1 means no age has been saved.
        return LimitUtils.getInstance().getSP().getInt("age", -1);
    }

    @Test
    public void startAndLogin() throws Exception {
        login();
        assertTrue(ApplicationULJinkeAccount.ulNotchInfo.screenWidth > 0);
        assertTrue(ULJinkeAccount.mOpenId.startsWith("guest_"));
        assertEquals(List.of("login " + ULJinkeAccount.mOpenId), heard);
        assertTrue(LimitUtils.getInstance().getSP().getBoolean("limitOpen", false));
        assertFalse(verified());
        // Showing the login again and declining fires the callback with an empty openId, logged as
        // "login ".
        Initialization.showLogin(game.get());
        click(alert("登录"), AlertDialog.BUTTON_NEGATIVE);
        assertEquals("login ", heard.get(1));
    }

    @Test
    public void realNameVerification() throws Exception {
        login();
        AlertDialog form = alert("实名认证");
        ((TextView) form.findViewById(android.R.id.text1)).setText("张三");
        ((TextView) form.findViewById(android.R.id.text2)).setText("11010119900307123X");
        // Submitting saves verify and an age of at least 18, and the tips dialog then shows the
        // bind text on view 2.
        click(form, AlertDialog.BUTTON_POSITIVE);
        assertTrue(verified());
        assertTrue(age() >= 18);
        LimitTipsDialog bind = tips();
        assertEquals(LimitUtils.tips_button_bind, text(bind, 2));
        bind.findViewById(2).performClick();
        // The bind click is checked through the "startUserCenter" log line.
        assertTrue(ShadowLog.getLogs().stream().anyMatch(l -> l.msg.equals("startUserCenter")));

        LimitUtils.getInstance().setLimitMoneyListener((status, json) -> heard.add(json));
        LimitUtils.getInstance().showJinkeIDCardView();
        // After the saved state is cleared, showing the view opens the form again for a second
        // entry.
        LimitUtils.getInstance().cleanVeriftStateAndAge();
        LimitUtils.getInstance().showJinkeIDCardView();
        form = alert("实名认证");
        ((TextView) form.findViewById(android.R.id.text1)).setText("张三");
        ((TextView) form.findViewById(android.R.id.text2)).setText("110101199003071234X");
        // This entry makes the listener get code 1003 with canChargeMoney 0.
        click(form, AlertDialog.BUTTON_POSITIVE);
        assertEquals("{\"code\":1003,\"canChargeMoney\":0}", heard.get(1));

        LimitUtils.getInstance().setChannnelVerificationCallBack(new com.ixtenix.talkingfriends.jinke.listener.ChannnelVerificationCallBack() {
            @Override
            public void onSuccess(String msg) {
                heard.add("channel ok");
            }

            @Override
            public void onFail(String msg, int status) {
                heard.add("channel fail");
            }
        });
        // Saving a verified age calls onSuccess once the main looper runs and stores 16.
        LimitUtils.getInstance().saveVeriftStateAndAge(16);
        idle();
        assertEquals("channel ok", heard.get(2));
        assertEquals(16, age());
    }

    /** A minor (verified, 15), with the server's rules as they are now. */
    private void minor() throws Exception {
        LimitUtils.getInstance().saveVeriftStateAndAge(15);
        idle();
    }

    @Test
    public void playTime() throws Exception {
        login();
        // A row for today with game time 3599 under the guest's openId, which the sum below must
        // see before play goes on.
        LimitBean played = new LimitBean();
        played.setDate(new SimpleDateFormat("yyyyMMdd").format(new Date()));
        played.setGameTime(3599);
        played.setOpenId(ULJinkeAccount.mOpenId);
        assertTrue(played.save());
        Initialization.isRealNameVerification();
        await(() -> LimitDbHelper.sumGameTime(15) == 3599);
        assertFalse(LimitUtils.getInstance().isShowIDCardView());
        // Timer ticks left by earlier tests may bank part of the span: play on until it is banked.
        for (int i = 0; i < 5 && !LimitUtils.getInstance().getSP().getBoolean("visitorHasGameTime", false); i++) {
            Thread.sleep(3100);
            game.pause().resume();
        }
        // With the play time banked, showTipView shows the tips with tips_name on view 3.
        LimitUtils.getInstance().showTipView();
        LimitTipsDialog tips = tips();
        assertEquals(LimitUtils.tips_name, text(tips, 3));
        // The form is dismissed first, so finding it showing after the click proves that the click
        // opened it.
        alert("实名认证").dismiss();
        tips.findViewById(3).performClick();
        assertTrue(alert("实名认证").isShowing());
        assertFalse(tips.isShowing());
    }

    private static int minuteOfDay() {
        // E.g. 13:45 gives 13 * 60 + 45 = 825.
        Calendar c = Calendar.getInstance();
        return c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
    }

    /** Whether a minor must rest now, with the service time 00:00:01 to end (minute of day). */
    private boolean restWithEnd(int end) throws Exception {
        // The minute is formatted back as hours and minutes, so 825 becomes "13:45:00".
        TrackApps.sInstance.server.put("underage_service_time", new JSONObject().put("start_time", "00:00:01")
                .put("end_time", String.format("%02d:%02d:00", end / 60, end % 60)));
        minor();
        return LimitUtils.getInstance().isShowIDCardView();
    }

    @Test
    public void nightWindowBounds() throws Exception {
        login();
        // Waits until minute 2 so that now - 1 is at least 1 and both end times fall after the
        // 00:00:01 start.
        while (minuteOfDay() < 2) {
            Thread.sleep(1000);
        }
        int now;
        boolean atEnd;
        boolean pastEnd;
        // Repeats if the minute changed during the two checks, so both ends are compared with the
        // same current minute.
        do {
            now = minuteOfDay();
            atEnd = restWithEnd(now);
            pastEnd = restWithEnd(now - 1);
        } while (now != minuteOfDay());
        // An end at the current minute still allows play, while an end one minute earlier means
        // the minor must rest.
        assertFalse(atEnd);
        assertTrue(pastEnd);
        LimitUtils.getInstance().showIDCardView();
        assertTrue(text(tips(), 6).contains("早上 0 点"));
        assertEquals(LimitUtils.tips_button_tomorrow, text(tips(), 3));
        // The button on view 3 ends the game: the activity finishes and the process is marked
        // killed.
        tips().findViewById(3).performClick();
        assertTrue(game.get().isFinishing());
        assertTrue(org.robolectric.shadows.ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    private void pay(int amount, boolean allKeys) {
        JsonObject pay = new JsonObject().add("roleId", "r1").add("roleName", "n").add("roleCreateTime", 1)
                .add("roleLevel", 3).add("iapId", "coins").add("realCurrencyAmount", amount)
                .add("realCurrencyType", "CNY").add("orderId", "o" + amount);
        // Without goodsName the request does not launch, even where the amount would be allowed.
        if (allKeys) {
            pay.add("goodsName", "coins");
        }
        ULEventDispatcher.getInstance().dispatchEventWith("eventJinkePayRequest", pay);
        idle();
    }

    private static long launched() {
        // The count covers the whole test, so each check compares against the running total.
        return ShadowLog.getLogs().stream().filter(l -> l.msg.startsWith("launchPurchase coins")).count();
    }

    @Test
    public void topUp() throws Exception {
        login();
        LimitUtils.getInstance().setLimitMoneyListener((status, json) -> heard.add(json));
        // Before verification a payment is blocked with code 1003 and the tips title set; button 1
        // passes the JSON to the listener.
        pay(600, true);
        assertEquals(0, launched());
        assertEquals("1003 无法充值", tips().limitCode + " " + LimitTipsDialog.title);
        tips().findViewById(1).performClick();
        assertEquals("{\"code\":1003,\"canChargeMoney\":0}", heard.get(1));

        // A service window covering nearly the whole day keeps the night rest out of the payment
        // checks.
        TrackApps.sInstance.server.put("underage_service_time", new JSONObject().put("start_time", "00:00:01")
                .put("end_time", "23:59:59"));
        minor();
        // For the 15-year-old, 6000 is blocked and button 3 reports code 1002 with canChargeMoney
        // 5000.
        pay(6000, true);
        assertEquals(0, launched());
        tips().findViewById(3).performClick();
        assertEquals("{\"code\":1002,\"canChargeMoney\":5000}", heard.get(2));
        pay(3000, false);
        assertEquals(0, launched());
        // After TrackApps.setPaid(true) the full request launches once, and this openId's money
        // column then sums to 3000.
        TrackApps.setPaid(true);
        pay(3000, true);
        assertEquals(1, launched());
        await(() -> sum("money") == 3000);

        // At age 7 even 100 is blocked, the message contains 8 and button 3 reports 1003 with
        // nothing chargeable.
        LimitUtils.getInstance().saveVeriftStateAndAge(7);
        idle();
        pay(100, true);
        assertEquals(1, launched());
        assertTrue(text(tips(), 6).contains("8"));
        tips().findViewById(3).performClick();
        assertEquals("{\"code\":1003,\"canChargeMoney\":0}", heard.get(3));
    }

    @Test
    public void topUpOfAStoredMinorBeforeTheStatus() throws Exception {
        // commit writes synchronously, so the stored verified age of 7 is in place before the
        // activity starts.
        RuntimeEnvironment.getApplication().getSharedPreferences("limit", Context.MODE_PRIVATE).edit()
                .putBoolean("verify", true).putInt("age", 7).putBoolean("verificationOpen", true)
                .putBoolean("limitOpen", true).commit();
        game = Robolectric.buildActivity(GameActivity.class).setup();
        await(() -> alert("登录") != null);
        // Paying while the login alert is still up is blocked on the stored state alone.
        pay(100, true);
        assertEquals(0, launched());
        assertTrue(text(tips(), 6).contains("8"));
    }

    private static int sum(String column) {
        // Sums one column over this openId's rows with the openId bound as a parameter; the cursor
        // closes with the try block, and -1 means no row came back.
        try (android.database.Cursor c = LitePal.findBySQL("select sum(" + column + ") from limitbean where openid = ?",
                ULJinkeAccount.mOpenId)) {
            return c.moveToFirst() ? c.getInt(0) : -1;
        }
    }
}

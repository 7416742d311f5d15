/*
 * Drives the ULHuawei module through the game's event dispatcher under Robolectric and checks what
 * the game hears back. Each test starts a local BackendServer, builds a fresh GameActivity and
 * runs the module's init again, which starts the HMS sign-in screen. The helpers take the started
 * screen, run it as a real activity and pass its result back to the game. Pay answers, channel
 * info and account tasks are recorded as strings in the shared heard list, so each assertion
 * compares a whole ordered sequence of what the game was told.
 */
package cn.norrovia.module.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import cn.norrovia.base.NorroViaManager;
import cn.norrovia.base.StartTest;
import cn.norrovia.events.ULEventDispatcher;
import cn.norrovia.game.GameActivity;

import com.eclipsesource.json.JsonObject;
import com.ixtenix.backend.BackendServer;
import com.huawei.hms.iap.IapService;
import com.huawei.hms.jos.FloatWindow;
import com.huawei.hms.update.UpdateService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * ULHuawei from the start and the game's commands: login at init, pay, reissue, channel info, float window.
 */
@RunWith(RobolectricTestRunner.class)
public class ULHuaweiTest {
    /**
     * Static because the listeners that fill it are registered once, on a dispatcher that outlives
     * a test; setUp clears the list but never removes the listeners.
     */
    static final List<String> heard = new ArrayList<>();
    /**
     * Keeps later tests from adding the three listeners again, which would record every event more
     * than once.
     */
    static boolean listening = false;

    private ActivityController<GameActivity> controller;
    private GameActivity game;
    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        // The backend answers with an empty JSON object; tearDown stops it.
        server = StartTest.backend(RuntimeEnvironment.getApplication(), "{}");
        heard.clear();
        if (!listening) {
            listening = true; // the dispatcher outlives one test
            ULEventDispatcher.getInstance().addEventListener(NorroViaManager.ANSWER_PAY_RESULT, 0, e -> heard.add(e.data.toString()));
            // Only the payInfo member of the channel answer is recorded, so channel tests compare
            // just that object.
            ULEventDispatcher.getInstance().addEventListener(NorroViaManager.ANSWER_CHANNEL_INFO, 0, e -> heard.add(((JsonObject) e.data).get("payInfo").toString()));
            // Account tasks carry a String array, recorded through Arrays.toString, so empty
            // elements show as nothing between commas, e.g. [2, ULHuawei, , 6.0, success].
            ULEventDispatcher.getInstance().addEventListener("eventULAccountTask", 1, e -> heard.add(Arrays.toString((String[]) e.data)));
        }
        controller = Robolectric.buildActivity(GameActivity.class).setup();
        game = controller.get();
        // the manager outlives one test and initialises its modules once: init ULHuawei again for this game
        NorroViaManager.getModule("ULHuawei").onInitModule();
        // Runs posted main-looper work so the sign-in request from init exists before a test looks
        // for it; the clear after it drops anything init produced.
        idle();
        heard.clear();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The screen started last; the older ones are dropped. */
    private ShadowActivity.IntentForResult started() {
        // Keeps the first request the shadow hands out, and the empty loop drains the rest, so the
        // next call sees only screens started after this one.
        ShadowActivity.IntentForResult last = shadowOf(game).getNextStartedActivityForResult();
        while (shadowOf(game).getNextStartedActivityForResult() != null) {
        }
        return last;
    }

    /** Runs the started HMS screen and hands its result back to the game activity. */
    @SuppressWarnings("unchecked")
    private void answer(ShadowActivity.IntentForResult request) throws Exception {
        // The result comes from running the screen the intent names, so the HMS activity decides
        // the result code and data rather than the test.
        Class<? extends Activity> screenClass =
                (Class<? extends Activity>) Class.forName(request.intent.getComponent().getClassName());
        Activity screen = Robolectric.buildActivity(screenClass, request.intent).setup().get();
        // Hands the result to the game activity so it goes through the same onActivityResult path
        // a device would use; idle then runs posted follow-ups such as a held purchase.
        shadowOf(game).receiveResult(request.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        idle();
    }

    /**
     * Expects init to have just started the sign-in screen; it leaves the module logged in and
     * heard empty, ready for the command under test.
     */
    private void signIn() throws Exception {
        ShadowActivity.IntentForResult signIn = started();
        assertEquals(ULHuaweiSdk.REQUEST_SIGN_IN, signIn.requestCode);
        answer(signIn);
        assertTrue(ULHuaweiSdk.getInstance().isLogin());
        heard.clear();
    }

    private void pay(String payId) {
        // The command carries only a payId; idle lets any screen it starts or any answer it posts
        // happen before the test inspects them.
        ULEventDispatcher.getInstance().dispatchEventWith(NorroViaManager.CMD_OPEN_PAY, new JsonObject().add("payId", payId));
        idle();
    }

    @Test
    public void loginAtInitThroughTheSignInResultThenQuietly() throws Exception {
        ShadowActivity.IntentForResult signIn = started();
        assertEquals(ULHuaweiSdk.REQUEST_SIGN_IN, signIn.requestCode);
        // nobody signed in: the listener hears the failure, only a toast shows
        shadowOf(game).receiveResult(signIn.intent, Activity.RESULT_CANCELED, null);
        idle();
        assertEquals("登录失败", ShadowToast.getTextOfLatestToast());
        assertFalse(ULHuaweiSdk.getInstance().isLogin());

        NorroViaManager.getModule("ULHuawei").onInitModule();
        signIn();
        // the next init signs the same account in without a screen; a newer version in the store starts only
        // the store's update screen
        UpdateService.setStoreVersionCode(game, 2);
        NorroViaManager.getModule("ULHuawei").onInitModule();
        assertTrue(ULHuaweiSdk.getInstance().isLogin());
        assertEquals("market://details?id=cn.norrovia.game",
                shadowOf(game).getNextStartedActivityForResult().intent.getDataString());
        assertNull(shadowOf(game).getNextStartedActivityForResult());
    }

    @Test
    public void payCommandAnswersTheGameWithThePrice() throws Exception {
        signIn();
        pay("1001");
        ShadowActivity.IntentForResult purchase = started();
        assertEquals(ULHuaweiSdk.REQUEST_PAY, purchase.requestCode);
        // Marking the order paid before the screen runs makes the purchase screen report success.
        IapService.setPaid(game, purchase.intent.getStringExtra(IapService.EXTRA_ORDER_ID));
        answer(purchase);
        // Three records in order: the account task for the request, the pay answer echoing
        // payData, then the task carrying amount and result; 6.0 here and 30.0 later match the
        // local prices 600 and 3000 at one hundredth.
        assertEquals("[[2, , , , requestPay], "
                + "{\"state\":\"paySuccess\",\"payData\":{\"payId\":\"1001\"},\"isStopDispatch\":false}, "
                + "[2, ULHuawei, , 6.0, success]]", heard.toString());
        // the purchase is consumed: nothing is left to reissue
        heard.clear();
        // Reissue adds no record at all, so the purchase that was delivered is not delivered
        // again.
        ULEventDispatcher.getInstance().dispatchEventWith("eventOpenReissue", null);
        assertEquals("[]", heard.toString());
    }

    @Test
    public void payBlockedUntilSignInThenResumedAndUnpaidIsCancelled() throws Exception {
        // Paying before sign-in shows a toast and starts the sign-in screen; once sign-in
        // succeeds, the held pay starts its purchase screen with no new command.
        pay("1002");
        assertEquals("支付前需要登录", ShadowToast.getTextOfLatestToast());
        ShadowActivity.IntentForResult signIn = started();
        assertEquals(ULHuaweiSdk.REQUEST_SIGN_IN, signIn.requestCode);
        answer(signIn);
        ShadowActivity.IntentForResult purchase = started();
        assertEquals(ULHuaweiSdk.REQUEST_PAY, purchase.requestCode);
        // The order was never marked paid, so running the screen ends as a cancel rather than a
        // failure.
        answer(purchase);
        assertEquals("[[2, , , , requestPay], "
                + "{\"state\":\"payCancel\",\"payData\":{\"payId\":\"1002\"},\"isStopDispatch\":false}, "
                + "[2, ULHuawei, , 30.0, cancel]]", heard.toString());
        // a later login resumes nothing
        NorroViaManager.getModule("ULHuawei").onInitModule();
        idle();
        assertTrue(ULHuaweiSdk.getInstance().isLogin());
        // No screen is started, so the held pay was dropped once it finished.
        assertNull(shadowOf(game).getNextStartedActivityForResult());
    }

    @Test
    public void payFailsWithoutAResultOrAPayPoint() throws Exception {
        signIn();
        pay("1001");
        ShadowActivity.IntentForResult purchase = started();
        // A cancelled result with null data reports payFailed, unlike the unpaid screen in the
        // test above, which reported payCancel.
        shadowOf(game).receiveResult(purchase.intent, Activity.RESULT_CANCELED, null);
        idle();
        assertEquals("[[2, , , , requestPay], "
                + "{\"state\":\"payFailed\",\"payData\":{\"payId\":\"1001\"},\"isStopDispatch\":false}, "
                + "[2, ULHuawei, , 6.0, failed]]", heard.toString());

        heard.clear();
        // 9999 has no pay point: no screen starts and the failure carries amount 0.0.
        pay("9999");
        assertNull(shadowOf(game).getNextStartedActivityForResult());
        assertEquals("[[2, , , , requestPay], "
                + "{\"state\":\"payFailed\",\"payData\":{\"payId\":\"9999\"},\"isStopDispatch\":false}, "
                + "[2, ULHuawei, , 0.0, failed]]", heard.toString());
    }

    @Test
    public void reissueDeliversAPaidPurchaseOnce() throws Exception {
        signIn();
        // The extra orderNo travels with the order and comes back inside payData on reissue.
        ULEventDispatcher.getInstance().dispatchEventWith(NorroViaManager.CMD_OPEN_PAY,
                new JsonObject().add("payId", "1001").add("orderNo", "g-7"));
        // paid, but the game went away before the result came back
        IapService.setPaid(game, started().intent.getStringExtra(IapService.EXTRA_ORDER_ID));
        heard.clear();
        ULEventDispatcher.getInstance().dispatchEventWith("eventOpenReissue", null);
        // Two reissues give one success, so the module consumes a purchase it delivers.
        ULEventDispatcher.getInstance().dispatchEventWith("eventOpenReissue", null);
        assertEquals("[{\"state\":\"paySuccess\",\"payData\":{\"payId\":\"1001\",\"orderNo\":\"g-7\"},"
                + "\"isStopDispatch\":false}, [2, ULHuawei, , 6.0, success]]", heard.toString());
    }

    @Test
    public void channelInfoMergesThePayInfoOrUsesTheLocalOne() {
        // Given payInfo keeps its own entries, even 1001 with price 800 and no name, and gains
        // local points it lacks such as 1002; an empty command gets the local table unchanged.
        ULEventDispatcher.getInstance().dispatchEventWith(NorroViaManager.CMD_CHANNEL_INFO,
                JsonObject.readFrom("{\"payInfo\":{\"1001\":{\"price\":\"800\"},\"7\":{\"price\":\"100\"}}}"));
        ULEventDispatcher.getInstance().dispatchEventWith(NorroViaManager.CMD_CHANNEL_INFO, new JsonObject());
        assertEquals("[{\"1001\":{\"price\":\"800\"},\"7\":{\"price\":\"100\"},"
                + "\"1002\":{\"price\":\"3000\",\"name\":\"350 coins\"}}, "
                + "{\"1001\":{\"price\":\"600\",\"name\":\"60 coins\"},"
                + "\"1002\":{\"price\":\"3000\",\"name\":\"350 coins\"}}]", heard.toString());
    }

    @Test
    public void floatWindowFollowsResumeAndPauseAndUnknownResultsAreOnlyLogged() {
        // The window is already shown because setup resumed the activity.
        assertTrue(FloatWindow.isShown());
        controller.pause();
        assertFalse(FloatWindow.isShown());
        controller.resume();
        assertTrue(FloatWindow.isShown());

        // An unknown request code adds no event and is only logged under the ULHuawei tag.
        NorroViaManager.onActivityResult(1234, Activity.RESULT_OK, new Intent());
        assertEquals("[]", heard.toString());
        assertTrue(ShadowLog.getLogsForTag("ULHuawei").stream()
                .anyMatch(l -> l.msg.equals("unknown requestCode in onActivityResult:1234")));
    }
}

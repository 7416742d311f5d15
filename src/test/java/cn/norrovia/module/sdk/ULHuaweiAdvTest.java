/*
 * Runs each Huawei ad job end to end under Robolectric. The splash goes through ULSplashActivity
 * and the other ads through the game's open and close commands, with AdStandIn driving load
 * results, clicks, playback and closes. Every test starts from reset SDK statics and a backend
 * from StartTest, then records two things: the answers the game hears, tagged with their ad type,
 * and the rows of the account task event. The assertions compare these records, and whether the
 * splash has started GameActivity, after the main looper has run its due tasks.
 */
package cn.norrovia.module.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.RelativeLayout;

import cn.norrovia.base.NorroViaManager;
import cn.norrovia.base.StartTest;
import cn.norrovia.base.ULConfig;
import cn.norrovia.base.ULRequestManager;
import cn.norrovia.base.ULSplashActivity;
import cn.norrovia.events.ULEvent;
import cn.norrovia.events.ULEventDispatcher;
import cn.norrovia.game.GameActivity;
import cn.norrovia.utils.ULSharedInfo;

import com.eclipsesource.json.JsonObject;
import com.ixtenix.backend.BackendServer;
import com.huawei.hms.ads.ExSplashKitService;
import com.huawei.openalliance.ad.inter.AdStandIn;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The Huawei ad jobs, each from the game's "/c/openAdv" (the splash from the start) through
 * ULHuaweiAdv, its wrappers and the ads kit stand-in, to the answers the game hears.
 */
@RunWith(RobolectricTestRunner.class)
public class ULHuaweiAdvTest {
    /**
     * Answer types without their three-character prefix, with the advType appended when the data
     * has one, for example "showFailed video".
     */
    private final List<String> heard = new ArrayList<>();
    /**
     * Task rows built from fields 2, 3 and 4 of the event's array, joined by spaces; field 4 is
     * left out when empty, for example "video branchAdvRequest".
     */
    private final List<String> rows = new ArrayList<>();
    private Application app;
    private BackendServer server;

    /**
     * Opens private fields to reflection so the SDK's statics can be reset from the test.
     */
    private static Field field(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** The SDK keeps its state in statics: each test starts it as a new process would. */
    @Before
    public void newProcess() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = StartTest.backend(app, "{}");
        // Clears the manager's flags, its modules, the dispatcher's listeners, pending requests,
        // the game activity's listening flag and the banner root. Without this, state and
        // listeners left by one test would answer in the next.
        field(NorroViaManager.class, "created").set(null, false);
        field(NorroViaManager.class, "initialised").set(null, false);
        NorroViaManager.getModules().clear();
        ((Map<?, ?>) field(ULEventDispatcher.class, "listeners").get(ULEventDispatcher.getInstance())).clear();
        ((Map<?, ?>) field(ULRequestManager.class, "requests").get(null)).clear();
        field(GameActivity.class, "listening").set(null, false);
        field(ULBannerWrapper.class, "bannerRoot").set(null, null);
        // Only the video and interstitial ids are configured here; the empty-id test replaces this
        // config.
        ULConfig.setCopJsonObject(new JsonObject().add("s_sdk_adv_huawei_videoid", "hw_video_a")
                .add("s_sdk_adv_huawei_interid", "hw_inter_a"));
        // Resets the ad behaviour the tests set, such as no-fill and latency, so those settings do
        // not carry over from another test.
        AdStandIn.reset();
        for (String answer : new String[]{NorroViaManager.ANSWER_SHOW_ADV, NorroViaManager.ANSWER_SHOW_CLICKED,
                NorroViaManager.ANSWER_SHOW_CLOSE, NorroViaManager.ANSWER_SHOW_FAILED,
                NorroViaManager.ANSWER_CLOSE_SUCCESS, NorroViaManager.ANSWER_PAUSE_SOUND,
                NorroViaManager.ANSWER_RESUME_SOUND}) {
            // Priority 9 runs these recorders ahead of any lower-priority listeners of the same
            // answers.
            ULEventDispatcher.getInstance().addEventListener(answer, 9, new ULEvent.EventCallBack() {
                @Override
                public void callEvent(ULEvent e) {
                    JsonObject data = (JsonObject) e.data;
                    // substring(3) drops the three-character prefix, which is "/r/" in the answers
                    // RoutingTest shows.
                    heard.add(e.type.substring(3) + (data.get("advType") == null ? "" : " " + data.get("advType").asString()));
                }
            });
        }
        ULEventDispatcher.getInstance().addEventListener("eventULAccountTask", 9, new ULEvent.EventCallBack() {
            @Override
            public void callEvent(ULEvent e) {
                String[] row = (String[]) e.data;
                rows.add(row[2] + " " + row[3] + (row[4].isEmpty() ? "" : " " + row[4]));
            }
        });
    }

    @After
    public void noAdsLeft() {
        AdStandIn.reset();
        server.stop();
    }

    /**
     * Runs only the tasks already due on the main looper. Delayed work, such as an ad load with
     * latency, stays queued until idleFor advances the clock.
     */
    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void agree(boolean agreed) {
        // Stores the privacy answer under the splash's own preference name and key.
        ULSharedInfo.getInstance().setBoolean(app, ULSplashActivity.PRIVACY_SP_NAME, ULSplashActivity.PRIVACY_KEY, agreed);
    }

    private ULSplashActivity startSplash() {
        // setup() takes the splash through create, start and resume, and idle then lets its ad
        // request run.
        ULSplashActivity splash = Robolectric.buildActivity(ULSplashActivity.class).setup().get();
        idle();
        return splash;
    }

    private boolean gameStarted(Activity splash) {
        Intent next = shadowOf(splash).getNextStartedActivity();
        // True once the splash has started GameActivity; a null next intent means no activity has
        // been started yet.
        return next != null && GameActivity.class.getName().equals(next.getComponent().getClassName());
    }

    private void startGame() {
        Robolectric.buildActivity(GameActivity.class).setup();
        idle();
    }

    /**
     * Sends the game's open command and runs the main-looper work it causes before returning.
     */
    private void open(String advId) {
        ULEventDispatcher.getInstance().dispatchEventWith(NorroViaManager.CMD_OPEN_ADV, new JsonObject().add("advId", advId));
        idle();
    }

    private void clear() {
        heard.clear();
        rows.clear();
    }

    @Test
    public void splashShowsOnceClickedAndHandsOverToTheGame() {
        agree(true);
        ULSplashActivity splash = startSplash();
        // The splash requests and shows one ad; as the last check confirms, no game answer is sent
        // for it.
        assertEquals("[splash branchAdvRequest, splash success]", rows.toString());
        AdStandIn.click();
        AdStandIn.click();
        // Clicks alone do not leave the splash; only closing the ad hands over to the game.
        assertFalse(gameStarted(splash));
        AdStandIn.close();
        // Two clicks give a single clicked row.
        assertEquals("[splash branchAdvRequest, splash success, splash clicked]", rows.toString());
        assertTrue(gameStarted(splash));
        assertEquals("[]", heard.toString());
    }

    @Test
    public void splashPassesOnWhenItCannotShow() {
        // In landscape the splash refuses at once and answers showFailed, but still hands over to
        // the game.
        RuntimeEnvironment.setQualifiers("+land");
        agree(true);
        ULSplashActivity splash = startSplash();
        assertEquals("[splash branchAdvRequest, splash failed 华为开屏广告仅支持竖屏]", rows.toString());
        assertEquals("[showFailed splash]", heard.toString());
        assertTrue(gameStarted(splash));

        // Portrait again for the remaining cases. Not agreeing to privacy also fails the request
        // without blocking the game.
        RuntimeEnvironment.setQualifiers("port");
        agree(false);
        clear();
        splash = startSplash();
        assertEquals("splash failed 用户未同意隐私政策，不展示广告", rows.get(1));
        assertTrue(gameStarted(splash));

        clear();
        agree(true);
        // With no fill, the load fails with code 204 in the row.
        AdStandIn.setNoFill(true);
        splash = startSplash();
        assertEquals("splash failed code=204;加载失败", rows.get(1));
        assertEquals("[showFailed splash]", heard.toString());
        assertTrue(gameStarted(splash));

        clear();
        AdStandIn.setNoFill(false);
        // The timeout row appears within 6 s of main-looper time, before the 8000 ms load ends,
        // and the game still starts.
        AdStandIn.setLatency(8000);
        splash = startSplash();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals("splash failed 请求超时", rows.get(1));
        assertTrue(gameStarted(splash));
    }

    @Test
    public void splashRefusesASecondRequestWhileShowing() {
        agree(true);
        // The splash from startSplash is still showing, so an open for a splash id is refused with
        // its own row and a showFailed answer.
        startSplash();
        clear();
        open("splash_1");
        assertEquals("[splash branchAdvRequest, splash failed 开屏广告展示中请勿重复请求]", rows.toString());
        assertEquals("[showFailed splash]", heard.toString());
    }

    @Test
    public void videoPlaysFromItsCacheAndRewardsOnlyWhenCompleted() {
        startGame();
        // The first open finds no video ready and fails; the next open, after the looper has
        // idled, finds one.
        open("video_1");
        assertEquals("[showFailed video]", heard.toString());
        assertEquals("[video branchAdvRequest, video failed adv not ready]", rows.toString());

        clear();
        open("video_1");
        assertEquals("[showAdv video, pauseSound]", heard.toString());
        // Two clicks give one showClicked. Playing to the end adds the playCompletion and success
        // rows, and the close answers showClose.
        AdStandIn.click();
        AdStandIn.click();
        AdStandIn.playToEnd();
        AdStandIn.close();
        assertEquals("[showAdv video, pauseSound, showClicked video, resumeSound, showClose video]", heard.toString());
        assertEquals("[video branchAdvRequest, video playStart, video clicked, video playCompletion, video success]",
                rows.toString());

        clear();
        open("video_1");
        // Closed without playing to the end: the sound resumes, but no showClose is answered.
        AdStandIn.close();
        assertEquals("[showAdv video, pauseSound, resumeSound]", heard.toString());
        clear();
        open("video_1");
        // A playback error answers showFailed and puts both codes in the third row.
        AdStandIn.failPlayback(3, 7);
        AdStandIn.close();
        assertEquals("[showAdv video, pauseSound, showFailed video, resumeSound]", heard.toString());
        assertEquals("video failed 广告播放异常code={3,7}", rows.get(2));

        clear();
        open("video_1");
        // A second open while the video is showing is refused.
        open("video_1");
        assertEquals("[showAdv video, pauseSound, showFailed video]", heard.toString());
        // With 100 ms latency, the next video is still loading when the following open arrives, so
        // that open is not ready; after 1 s of looper time it is.
        AdStandIn.setLatency(100);
        AdStandIn.close();
        clear();
        open("video_1");
        assertEquals("[showFailed video]", heard.toString());
        assertEquals("video failed adv not ready", rows.get(1));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        clear();
        open("video_1");
        assertEquals("[showAdv video, pauseSound]", heard.toString());
    }

    @Test
    public void bannerShowsAtItsGravityHidesAndShowsAgain() {
        startGame();
        // The banner shows on its first open, with no not-ready failure first.
        open("banner_1");
        assertEquals("[showAdv banner]", heard.toString());
        // The banner's container is the root's first child and is aligned to the parent's bottom.
        RelativeLayout root = ULBannerWrapper.getBannerRoot();
        View container = root.getChildAt(0);
        assertEquals(RelativeLayout.TRUE,
                ((RelativeLayout.LayoutParams) container.getLayoutParams()).getRules()[RelativeLayout.ALIGN_PARENT_BOTTOM]);

        clear();
        // Closing hides the same container rather than removing it, and reopening makes it visible
        // again.
        ULEventDispatcher.getInstance().dispatchEventWith("/c/closeAdv", new JsonObject().add("advId", "banner_1"));
        idle();
        assertEquals("[showCloseResultSuccess]", heard.toString());
        assertEquals(View.GONE, container.getVisibility());
        open("banner_1");
        assertEquals(View.VISIBLE, container.getVisibility());
        ULEventDispatcher.getInstance().dispatchEventWith("/c/closeAdv", new JsonObject().add("advId", "banner_1"));
        idle();
        assertEquals("[showCloseResultSuccess, showAdv banner, showCloseResultSuccess]", heard.toString());
        // The banner is left showing, so the next open is refused as already on display.
        open("banner_1");

        clear();
        open("banner_1");
        assertEquals("[showFailed banner]", heard.toString());
        assertEquals("banner failed banner is currently on display", rows.get(1));
    }

    @Test
    public void bannerRefusesWhileLoadingAndPassesOnFailures() {
        startGame();
        // With no fill, the row records the load failure with code 204.
        AdStandIn.setNoFill(true);
        open("banner_1");
        assertEquals("[showFailed banner]", heard.toString());
        assertEquals("banner failed onAdFailedToLoad:code=204;加载失败", rows.get(1));

        clear();
        AdStandIn.setNoFill(false);
        // With 100 ms latency the load is still pending when the second open arrives, so that open
        // is refused as loading; the close in between still answers success.
        AdStandIn.setLatency(100);
        open("banner_1");
        ULEventDispatcher.getInstance().dispatchEventWith("/c/closeAdv", new JsonObject().add("advId", "banner_1"));
        idle();
        open("banner_1");
        assertEquals("[showFailed banner, showCloseResultSuccess, showFailed banner]", heard.toString());
        assertEquals("banner failed banner is currently on loading", rows.get(2));
    }

    @Test
    public void interstitialPreloadsShowsAndReportsOneClick() {
        startGame();
        // The interstitial is not ready on its first open either.
        open("inter_1");
        assertEquals("[showFailed interstitial]", heard.toString());
        assertEquals("interstitial failed adv not ready", rows.get(1));

        clear();
        // The second of two quick opens is refused because one is showing. Two clicks give one
        // clicked row and one showClicked answer.
        open("inter_1");
        open("inter_1");
        AdStandIn.click();
        AdStandIn.click();
        AdStandIn.close();
        assertEquals("[showAdv interstitial, showFailed interstitial, showClicked interstitial, showClose interstitial]",
                heard.toString());
        assertEquals("[interstitial branchAdvRequest, interstitial success, interstitial branchAdvRequest, "
                + "interstitial failed 插屏广告展示中请勿重复请求, interstitial clicked]", rows.toString());
    }

    @Test
    public void anEmptyPlatformIdPassesTheRequestOn() {
        // With an empty video id in the config, the request fails and the row shows the id it had.
        ULConfig.setCopJsonObject(new JsonObject().add("s_sdk_adv_huawei_videoid", ""));
        startGame();
        open("video_1");
        assertEquals("[showFailed video]", heard.toString());
        assertEquals("video failed 无法获取华为视频请求对象:videoId=", rows.get(1));
    }

    @Test
    public void exSplashGetsTheStoredAgreementOnce() {
        // Binds the com.huawei.hwid service component to this kit, so the SDK's bind reaches it
        // and the kit records what it receives.
        ExSplashKitService kit = new ExSplashKitService();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName("com.huawei.hwid", ExSplashKitService.class.getName()), kit.onBind(null));
        // a fresh install: nothing is sent while the privacy question waits; the answer once, when the game starts
        startSplash();
        // A fresh install has no stored agreement, so the privacy question is showing and nothing
        // has been sent yet.
        assertEquals(Arrays.asList(), kit.getReceived());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Starting the game twice still sends the stored agreement only once, and one service
        // connection has been unbound.
        startGame();
        startGame();
        assertEquals(Arrays.asList(true), kit.getReceived());
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
    }
}

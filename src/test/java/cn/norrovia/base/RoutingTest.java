/*
 * Sends the game's commands through the shared ULEventDispatcher into NorroViaManager's module
 * list and checks which modules and answers are reached, by recording both into one static list.
 * setUp runs the manager's module creation, then appends three ad modules and two pay modules.
 * Once per process it also adds a video entry to the ad config naming the three platforms, and
 * subscribes the recorder to the platforms' show events and to the answers. Each test opens an ad
 * or a payment, hands the request on with showNextAdv or showAdv, and checks ULRequestManager's
 * state for that request; tearDown takes the added modules out again.
 */
package cn.norrovia.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.norrovia.events.ULEvent;
import cn.norrovia.events.ULEventDispatcher;

import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The game's commands through NorroViaManager: request tracking, next-platform hand-over, pay
 * priority and the channel info.
 */
@RunWith(RobolectricTestRunner.class)
public class RoutingTest {
    /**
     * Static because the nested module classes write into it and hold no reference to the test.
     * Each entry is either a class name plus its callback, or an event type plus its data as
     * printed.
     */
    static final List<String> heard = new ArrayList<>();
    /**
     * Static so it survives JUnit creating a new test instance for every test; without it the
     * config entry and the listeners below would be added again on each test.
     */
    static boolean prepared = false;

    /**
     * An ad module that only records show outcomes and marks the channel info with its own class
     * name; its other hooks do nothing.
     */
    static class Adv extends ULModuleBaseAdv {
        public void onConstructorAdv() {}
        public void initModuleAdv() {}
        public void showSplashAdv(JsonValue o) {}
        public void showVideoAdv(JsonValue o) {}
        public void showBannerAdv(JsonValue o) {}
        public void showInterstitialAdv(JsonValue o) {}
        public void showFeedAdv(JsonValue o) {}
        public void showIconAdv(JsonValue o) {}
        public void showUrlAdv(JsonValue o) {}
        public void showEmbeddedAdv(JsonValue o) {}
        public void showGiftAdv(JsonValue o) {}
        public void closeAdv(JsonValue o) {}
        public void onShowSuccess(advType t) { heard.add(getClass().getSimpleName() + ".onShowSuccess"); }
        public void onShowFailed(advType t) { heard.add(getClass().getSimpleName() + ".onShowFailed"); }
        public void onShowCancel(advType t) {}
        public void onInitModule() {}
        public void onDisposeModule() {}
        public String onJsonRpcCall(String s) { return null; }
        public String onJsonAPI(String s) { return null; }
        /**
         * Writes its simple name with the value 1 into the object it was given, then returns null,
         * so the channel-info test can see which ad modules the request passed through.
         */
        public JsonObject onResultChannelInfo(JsonObject info) { info.add(getClass().getSimpleName(), 1); return null; }
    }

    static class ULFirstAdv extends Adv {}

    static class ULSecondAdv extends Adv {
        /**
         * Turns video off for this platform. Because of this, a video request skips from
         * ULFirstAdv straight to ULThirdAdv.
         */
        public void onConstructorAdv() { setDisableAdvPriority(advType.typeVideo); }
    }

    static class ULThirdAdv extends Adv {}

    static class Pay extends ULModuleBaseSdk {
        /**
         * Pay priority decides which pay module gets an opened payment: 2000 for ULHighPay
         * outranks 1000 for ULLowPay.
         */
        Pay(int priority) { ulPriority.setPayPriority(priority); }
        /**
         * Answers every payment at once as cancelled without stopping dispatch, so one open
         * produces the whole answer chain before the dispatch call returns.
         */
        public void onOpenPay(JsonValue p) { heard.add(getClass().getSimpleName() + ".onOpenPay"); payResult(payState.payCancel, p.asObject(), false); }
        public void onPayResult(payState s) { heard.add(getClass().getSimpleName() + ".onPayResult " + s); }
        public sortLoopLevel getSortLevel() { return null; }
        public void onExitGame(JsonValue e) {}
        public void onExitGameResult(exitState s) {}
        public void onOpenMoreGame(JsonValue m) {}
        public void onInitModule() {}
        public void onDisposeModule() {}
        public String onJsonRpcCall(String s) { return null; }
        public String onJsonAPI(String s) { return null; }
        public JsonObject onResultChannelInfo(JsonObject info) { return null; }
    }

    static class ULLowPay extends Pay { ULLowPay() { super(1000); } }

    static class ULHighPay extends Pay { ULHighPay() { super(2000); } }

    private final List<ULModuleBase> added = new ArrayList<>();
    private final ULFirstAdv first = new ULFirstAdv();
    private final ULThirdAdv third = new ULThirdAdv();

    @Before
    public void setUp() {
        heard.clear();
        NorroViaManager.createModules();
        ULSecondAdv second = new ULSecondAdv();
        // Applies the video disable as soon as the module exists, before any request can reach it.
        second.onConstructorAdv();
        added.add(first);
        added.add(second);
        added.add(third);
        added.add(new ULLowPay());
        added.add(new ULHighPay());
        NorroViaManager.getModules().addAll(added);
        if (prepared) {
            return;
        }
        prepared = true; // the dispatcher and the config outlive one test
        // The order of the platforms listed for t_video fixes the order in which a request tries
        // them: first, then second, then third.
        JsonValue advInfo = ULConfig.getConfigJsonObject().get(ULModuleBaseAdv.ADV_INFO_KEY);
        advInfo.asArray().add(new JsonObject().add("advId", "t_video").add("type", "video")
                .add("platforms", new JsonArray().add("first").add("second").add("third")));
        // The three platform show events plus the answers the tests read, all heard at priority 0.
        for (String event : new String[]{"eventShowFirstVideoAdv", "eventShowSecondVideoAdv", "eventShowThirdVideoAdv",
                NorroViaManager.ANSWER_SHOW_ADV, NorroViaManager.ANSWER_SHOW_FAILED, NorroViaManager.ANSWER_PAY_RESULT,
                NorroViaManager.ANSWER_CHANNEL_INFO}) {
            ULEventDispatcher.getInstance().addEventListener(event, 0, new ULEvent.EventCallBack() {
                @Override
                public void callEvent(ULEvent e) {
                    // Records entries such as "/r/showFailed {...}"; the channel test later strips
                    // the "type " prefix off such an entry.
                    heard.add(e.type + " " + e.data);
                }
            });
        }
    }

    @After
    public void tearDown() {
        // Removes exactly the instances added in setUp, so the next test's fresh instances are the
        // only test modules in the list.
        NorroViaManager.getModules().removeAll(added);
    }

    /**
     * Clears the record and opens the t_video ad. It returns the same JsonObject because the
     * request state is looked up by it.
     */
    private JsonObject open() {
        heard.clear();
        JsonObject req = new JsonObject().add("advId", "t_video");
        ULEventDispatcher.getInstance().dispatchEventWith(NorroViaManager.CMD_OPEN_ADV, req);
        return req;
    }

    private boolean waiting(JsonObject req) {
        // True while the open request still waits for an outcome, and false once it has been
        // answered.
        return ULRequestManager.getRequestTaskState(NorroViaManager.CMD_OPEN_ADV, req);
    }

    @Test
    public void requestGoesFromPlatformToPlatformUntilNoneIsLeft() {
        JsonObject req = open();
        // The first listed platform gets its show event with the request data unchanged.
        assertEquals("[eventShowFirstVideoAdv {\"advId\":\"t_video\"}]", heard.toString());
        assertTrue(waiting(req));

        heard.clear();
        // false keeps dispatching, so the request passes to the next platform that has video
        // enabled; second is disabled, so third is chosen.
        first.showNextAdv(ULModuleBaseAdv.advType.typeVideo, req, false);
        assertEquals("[eventShowThirdVideoAdv {\"advId\":\"t_video\"}]", heard.toString());
        assertTrue(waiting(req));

        heard.clear();
        // With no platform left, the game first hears showFailed with advType added, then the last
        // platform hears onShowFailed, and the request is closed.
        third.showNextAdv(ULModuleBaseAdv.advType.typeVideo, req, false);
        assertEquals("[/r/showFailed {\"advId\":\"t_video\",\"advType\":\"video\"}, ULThirdAdv.onShowFailed]", heard.toString());
        assertFalse(waiting(req));
    }

    @Test
    public void stopDispatchFailsAtOnceAndShowingEndsTheRequest() {
        JsonObject req = open();
        heard.clear();
        // true stops dispatch, so the request fails at the first platform even though two
        // platforms remain.
        first.showNextAdv(ULModuleBaseAdv.advType.typeVideo, req, true);
        assertEquals("[/r/showFailed {\"advId\":\"t_video\",\"advType\":\"video\"}, ULFirstAdv.onShowFailed]", heard.toString());
        assertFalse(waiting(req));

        req = open();
        heard.clear();
        // A successful show answers showAdv and ends the request; a later showNextAdv on that
        // request produces nothing.
        first.showAdv(ULModuleBaseAdv.advType.typeVideo, req);
        assertEquals("[/r/showAdv {\"advId\":\"t_video\",\"advType\":\"video\"}, ULFirstAdv.onShowSuccess]", heard.toString());
        assertFalse(waiting(req));
        heard.clear();
        first.showNextAdv(ULModuleBaseAdv.advType.typeVideo, req, false); // answered already
        assertEquals("[]", heard.toString());

        // An advId with no config entry fails at once, and its answer carries no advType.
        ULEventDispatcher.getInstance().dispatchEventWith(NorroViaManager.CMD_OPEN_ADV, new JsonObject().add("advId", "unknown"));
        assertEquals("[/r/showFailed {\"advId\":\"unknown\"}]", heard.toString());
    }

    @Test
    public void payGoesToHighestPriorityAndChannelInfoThroughEveryModule() {
        // Both pay modules are in the list, but only ULHighPay, which has the higher priority, is
        // opened. Its cancel answer carries state, payData and isStopDispatch and comes before its
        // own onPayResult.
        ULEventDispatcher.getInstance().dispatchEventWith(NorroViaManager.CMD_OPEN_PAY, new JsonObject().add("payId", "1001"));
        assertEquals("[ULHighPay.onOpenPay, /r/payResult {\"state\":\"payCancel\",\"payData\":{\"payId\":\"1001\"},"
                + "\"isStopDispatch\":false}, ULHighPay.onPayResult payCancel]", heard.toString());

        heard.clear();
        ULEventDispatcher.getInstance().dispatchEventWith(NorroViaManager.CMD_CHANNEL_INFO, new JsonObject().add("c", 0));
        // Takes the last record and skips the answer type plus its separating space, so that only
        // the data is parsed as JSON.
        JsonObject info = JsonObject.readFrom(heard.get(heard.size() - 1).substring(NorroViaManager.ANSWER_CHANNEL_INFO.length() + 1));
        assertEquals(0, info.get("c").asInt());
        // The game's own key is kept, and ULFirstAdv and ULThirdAdv each marked the info; the pay
        // modules write nothing into it.
        assertEquals(1, info.get("ULFirstAdv").asInt());
        assertEquals(1, info.get("ULThirdAdv").asInt());
    }
}

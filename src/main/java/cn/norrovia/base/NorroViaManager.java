/*
 * Module and command state lives in static fields shared by the splash and game activities.
 * createModules fills the module list once, from whichever of them calls first, and then onCreate
 * runs onInitModule once per module. The lifecycle forwarders pass each activity callback to the
 * modules that implement ULILifeCycle. Game commands arrive as ULEventDispatcher events and the
 * listeners route them to openAdv, openPay and channelInfo. An ad request is recorded in
 * ULRequestManager and offered to its adv's platforms in order; a platform that cannot show it
 * goes back through showNextAdv to the next index, and answers return as "/r/..." events on the
 * same dispatcher.
 */
package cn.norrovia.base;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;

import cn.norrovia.base.myinterface.ULILifeCycle;
import cn.norrovia.events.ULEvent;
import cn.norrovia.events.ULEventDispatcher;
import cn.norrovia.utils.ULTool;

import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Creates the modules the config lists ("modules"), initialises them, forwards the game
 * activity's lifecycle to them and serves the game's commands.
 */
public class NorroViaManager {
    private static final String TAG = "NorroViaManager";
    /**
     * Prefixed to each name in the config's module list to form the class name, e.g. "ULSampleAdv"
     * becomes "cn.norrovia.module.sdk.ULSampleAdv".
     */
    public static final String MODULE_PACKAGE = "cn.norrovia.module.sdk.";
    public static final String MODULES_KEY = "modules";

    /**
     * Commands from the game ("/c/...") are heard as dispatcher events; the "/r/..." names below
     * are dispatched back as answers.
     */
    public static final String CMD_OPEN_ADV = "/c/openAdv";
    public static final String CMD_OPEN_PAY = "/c/openPay";
    public static final String CMD_CHANNEL_INFO = "/c/channelInfo";
    public static final String ANSWER_SHOW_ADV = "/r/showAdv";
    public static final String ANSWER_SHOW_CLICKED = "/r/showClicked";
    public static final String ANSWER_SHOW_CLOSE = "/r/showClose";
    public static final String ANSWER_SHOW_FAILED = "/r/showFailed";
    public static final String ANSWER_CLOSE_SUCCESS = "/r/showCloseResultSuccess";
    public static final String ANSWER_CLOSE_FAILED = "/r/showCloseResultFailed";
    public static final String ANSWER_PAUSE_SOUND = "/r/pauseSound";
    public static final String ANSWER_RESUME_SOUND = "/r/resumeSound";
    public static final String ANSWER_PAY_RESULT = "/r/payResult";
    public static final String ANSWER_CHANNEL_INFO = "/r/channelInfo";

    /**
     * Set by onCreate and not cleared here; onDestroy checks isFinishing on it before disposing
     * modules.
     */
    private static Activity gameActivity;
    /**
     * Filled only by createModules, in the order of the config list; getModules returns this same
     * list object, so lifecycle and pay routing follow that order.
     */
    private static final List<ULModuleBase> modules = new ArrayList<>();
    /**
     * created guards createModules and initialised guards onInitModule; both stay set for the life
     * of the process.
     */
    private static boolean created = false;
    private static boolean initialised = false;

    public static Activity getGameActivity() {
        return gameActivity;
    }

    public static List<ULModuleBase> getModules() {
        return modules;
    }

    /**
     * Matches the exact, case-sensitive simple class name and returns the first match; null when
     * nothing matches, including before createModules has run.
     */
    public static ULModuleBase getModule(String name) {
        for (ULModuleBase module : modules) {
            if (module.getClass().getSimpleName().equals(name)) {
                return module;
            }
        }
        return null;
    }

    /**
     * Creates each configured module whose class is built (the others are logged and skipped);
     * ad modules get onConstructorAdv and initModuleAdv at once. Runs once.
     */
    public static synchronized void createModules() {
        // The flag is set before the config is read, so a later caller returns at once even when
        // the module list was missing; synchronized so two callers cannot both create modules.
        if (created) {
            return;
        }
        created = true;
        // Listeners are registered even when the config has no module list, so commands still get
        // failure answers.
        addListeners();
        JsonValue names = ULConfig.getConfigJsonObject().get(MODULES_KEY);
        if (names == null || !names.isArray()) {
            ULLog.e(TAG, "no module list \"" + MODULES_KEY + "\" in the config");
            return;
        }
        for (JsonValue name : names.asArray()) {
            // A non-string entry is used by its JSON text, e.g. 5 becomes "5", and is then looked
            // up as a class like any other name.
            String moduleName = name.isString() ? name.asString() : name.toString();
            try {
                // newInstance needs a public no-argument constructor; exceptions from construction
                // or the cast land in the general catch below.
                ULModuleBase module = (ULModuleBase) Class.forName(MODULE_PACKAGE + moduleName).newInstance();
                // Ad modules are set up at creation rather than in onInitModule, so the splash
                // activity can request its ad before the game activity exists.
                if (module instanceof ULModuleBaseAdv) {
                    ((ULModuleBaseAdv) module).onConstructorAdv();
                    ((ULModuleBaseAdv) module).initModuleAdv();
                }
                // Added only after the ad setup returns; if onConstructorAdv or initModuleAdv
                // throws, the module is logged and left out.
                modules.add(module);
                ULLog.i(TAG, "module created: " + moduleName);
            } catch (ClassNotFoundException | LinkageError e) {
                ULLog.i(TAG, "module not built, skipped: " + moduleName);
            } catch (Exception e) {
                ULLog.e(TAG, "module " + moduleName + " cannot be created: " + e);
            }
        }
    }

    private static void addListeners() {
        ULEventDispatcher dispatcher = ULEventDispatcher.getInstance();
        // Each handler casts event.data, so a listener expects a JsonValue payload; for openAdv it
        // must be a JSON object.
        dispatcher.addEventListener(CMD_OPEN_ADV, 0, new ULEvent.EventCallBack() {
            @Override
            public void callEvent(ULEvent event) {
                openAdv(((JsonValue) event.data).asObject());
            }
        });
        dispatcher.addEventListener(CMD_OPEN_PAY, 0, new ULEvent.EventCallBack() {
            @Override
            public void callEvent(ULEvent event) {
                openPay((JsonValue) event.data);
            }
        });
        dispatcher.addEventListener(CMD_CHANNEL_INFO, 0, new ULEvent.EventCallBack() {
            @Override
            public void callEvent(ULEvent event) {
                channelInfo((JsonValue) event.data);
            }
        });
        // This event is only logged, and only when its data is a String array.
        dispatcher.addEventListener("eventULAccountTask", 0, new ULEvent.EventCallBack() {
            @Override
            public void callEvent(ULEvent event) {
                if (event.data instanceof String[]) {
                    ULLog.i("ULAccountTask", Arrays.toString((String[]) event.data));
                }
            }
        });
    }

    /**
     * "/c/openAdv": keeps the request until it is answered and gives it to the first platform of
     * its adv that can serve it.
     */
    public static void openAdv(JsonObject json) {
        String advId = ULTool.GetJsonVal(json, "advId", "");
        // type is null when the advId has no adv info or its type name matches no advType.
        ULModuleBaseAdv.advType type = ULModuleBaseAdv.getAdvType(ULModuleBaseAdv.getBaseAdvInfoTypeById(advId));
        ULLog.i(TAG, "openAdv " + json);
        // Registered before any platform is tried so showNextAdv and the answers can find it; the
        // key is the command plus advId, so a repeat request for the same advId resets its
        // platform index to 0.
        ULRequestManager.addRequestTask(CMD_OPEN_ADV, json);
        // With no type, or no platform able to take it, answerFailed removes the request and sends
        // "/r/showFailed".
        if (type == null || !showAdvOnPlatform(json, type, 0)) {
            ULModuleBaseAdv.answerFailed(type, json);
        }
    }

    /**
     * Gives a waiting request to the platform after the one now serving it; false when none is
     * left or the request is no longer waiting.
     */
    public static boolean showAdvOnNextPlatform(JsonObject json) {
        // The index of the platform now serving the request; -1 means it was already answered and
        // removed.
        int index = ULRequestManager.getPlatformIndex(CMD_OPEN_ADV, json);
        if (index < 0) {
            return false;
        }
        String advId = ULTool.GetJsonVal(json, "advId", "");
        ULModuleBaseAdv.advType type = ULModuleBaseAdv.getAdvType(ULModuleBaseAdv.getBaseAdvInfoTypeById(advId));
        // E.g. platforms ["a","b","c"] with "a" (index 0) serving: the search restarts at index 1
        // and skips any platform that cannot serve the type.
        return type != null && showAdvOnPlatform(json, type, index + 1);
    }

    private static boolean showAdvOnPlatform(JsonObject json, ULModuleBaseAdv.advType type, int from) {
        JsonArray platforms = ULModuleBaseAdv.getBaseAdvInfoPlatformsById(ULTool.GetJsonVal(json, "advId", ""));
        for (int i = from; i < platforms.size(); i++) {
            String platform = platforms.get(i).isString() ? platforms.get(i).asString() : "";
            // Only the first letter is upper-cased: platform "sample" maps to module
            // "ULSampleAdv"; a non-string entry gives an empty name and the lookup "ULAdv".
            String name = platform.isEmpty() ? "" : platform.substring(0, 1).toUpperCase() + platform.substring(1);
            ULModuleBase module = getModule("UL" + name + "Adv");
            // Skipped when no such module is loaded, it is not an ad module, or it disabled this
            // type through setDisableAdvPriority.
            if (!(module instanceof ULModuleBaseAdv) || ((ULModuleBaseAdv) module).isAdvTypeDisabled(type)) {
                ULLog.i(TAG, "platform " + platform + " cannot show " + ULModuleBaseAdv.getAdvTypeName(type));
                continue;
            }
            // Recorded before the show call, so a showNextAdv made during that call continues from
            // i + 1.
            ULRequestManager.setPlatformIndex(CMD_OPEN_ADV, json, i);
            ULLog.i(TAG, "openAdv on platform " + platform + ": " + json);
            ULModuleBaseAdv adv = (ULModuleBaseAdv) module;
            switch (type) {
                case typeSplash:
                    adv.showSplashAdv(json);
                    break;
                case typeVideo:
                    // Video, banner and interstitial go out as platform-named events such as
                    // "eventShowSampleVideoAdv" that the module must listen for; the other types
                    // call its methods directly.
                    ULEventDispatcher.getInstance().dispatchEventWith("eventShow" + name + "VideoAdv", json);
                    break;
                case typeBanner:
                    ULEventDispatcher.getInstance().dispatchEventWith("eventShow" + name + "BannerAdv", json);
                    break;
                case typeInterstitial:
                    ULEventDispatcher.getInstance().dispatchEventWith("eventShow" + name + "InterAdv", json);
                    break;
                case typeFeed:
                    adv.showFeedAdv(json);
                    break;
                case typeIcon:
                    adv.showIconAdv(json);
                    break;
                case typeUrl:
                    adv.showUrlAdv(json);
                    break;
                case typeEmbedded:
                    adv.showEmbeddedAdv(json);
                    break;
                case typeGift:
                    adv.showGiftAdv(json);
                    break;
            }
            // true means the request was handed to a platform, not that an ad appeared; the
            // outcome comes later through showAdv, showClose, showFailed or showNextAdv.
            return true;
        }
        return false;
    }

    /**
     * The pay command goes to the loaded pay module with the highest pay priority; without one the
     * game hears payFailed.
     */
    public static void openPay(JsonValue payInfo) {
        ULModuleBaseSdk payModule = null;
        for (ULModuleBase module : modules) {
            // The comparison is strict, so on a tie the earlier module in config order keeps the
            // request: priorities 0, 100, 100 pick the second module.
            if (module instanceof ULModuleBaseSdk && (payModule == null
                    || ((ULModuleBaseSdk) module).ulPriority.getPayPriority() > payModule.ulPriority.getPayPriority())) {
                payModule = (ULModuleBaseSdk) module;
            }
        }
        ULLog.i(TAG, "openPay " + payInfo + " -> " + (payModule == null ? "no pay module" : payModule.getClass().getSimpleName()));
        // substring(2) drops the first two characters of the class name, so ULSample gets
        // "eventOpenSamplePay"; onOpenPay runs only when dispatchEventWith returns false.
        if (payModule != null) {
            // UL<Name> hears its own "eventOpen<Name>Pay" when it listens for it, else onOpenPay is called
            if (!ULEventDispatcher.getInstance().dispatchEventWith(
                    "eventOpen" + payModule.getClass().getSimpleName().substring(2) + "Pay", payInfo)) {
                payModule.onOpenPay(payInfo);
            }
            return;
        }
        // With no pay module loaded, the answer is payFailed with isStopDispatch false.
        ULModuleBaseSdk.answerPay(ULModuleBaseSdk.payState.payFailed, payInfo, false);
    }

    /**
     * The channel-info command: the game's value (the console's data) becomes the console values
     * of ULConfig; a copy passes through every module's onResultChannelInfo and is the answer.
     */
    public static void channelInfo(JsonValue value) {
        // A null or non-object value is treated as an empty object, which also clears the console
        // values in ULConfig.
        JsonObject info = value != null && value.isObject() ? value.asObject() : new JsonObject();
        ULConfig.setCopJsonObject(ULTool.mergeJson(info, null, false));
        // The object the modules edit comes from a second mergeJson call, not the object stored in
        // ULConfig.
        info = ULTool.mergeJson(info, null, false);
        // Each module adds its part to info in place, in module order; the returned object is
        // ignored.
        for (ULModuleBase module : modules) {
            module.onResultChannelInfo(info);
        }
        ULLog.i(TAG, ANSWER_CHANNEL_INFO + " " + info);
        // The answer is info after every module has edited it.
        ULEventDispatcher.getInstance().dispatchEventWith(ANSWER_CHANNEL_INFO, info);
    }

    /**
     * Rebuilt on each call from the current module list and logged as, e.g., "onResume -> ULSample
     * ULOther".
     */
    private static List<ULILifeCycle> lifeCycles(String call) {
        List<ULILifeCycle> list = new ArrayList<>();
        StringBuilder names = new StringBuilder();
        for (ULModuleBase module : modules) {
            if (module instanceof ULILifeCycle) {
                list.add((ULILifeCycle) module);
                names.append(' ').append(module.getClass().getSimpleName());
            }
        }
        ULLog.d(TAG, call + " ->" + names);
        return list;
    }

    /**
     * The game activity is created: modules are created if the splash did not, then each gets
     * onInitModule once, then onCreate.
     */
    public static void onCreate(Activity activity) {
        // Stored before createModules, so modules created here can already reach it through
        // getGameActivity.
        gameActivity = activity;
        // A no-op when the splash activity has already created the modules.
        createModules();
        // A recreated game activity does not initialise the modules again; a module whose
        // onInitModule throws is logged, the rest continue, and it still receives lifecycle calls.
        if (!initialised) {
            initialised = true;
            for (ULModuleBase module : modules) {
                try {
                    module.onInitModule();
                    ULLog.i(TAG, "module initialised: " + module.getClass().getSimpleName());
                } catch (Exception e) {
                    ULLog.e(TAG, "module " + module.getClass().getSimpleName() + " onInitModule failed: " + e);
                }
            }
        }
        // onCreate reaches the modules only after every module has been through onInitModule.
        for (ULILifeCycle l : lifeCycles("onCreate")) {
            l.onCreate();
        }
    }

    /**
     * Like the other forwarders, this calls the modules in list order without catching exceptions,
     * so a module that throws stops the calls to the ones after it.
     */
    public static void onStart() {
        for (ULILifeCycle l : lifeCycles("onStart")) {
            l.onStart();
        }
    }

    public static void onRestart() {
        for (ULILifeCycle l : lifeCycles("onRestart")) {
            l.onRestart();
        }
    }

    public static void onResume() {
        for (ULILifeCycle l : lifeCycles("onResume")) {
            l.onResume();
        }
    }

    public static void onPause() {
        for (ULILifeCycle l : lifeCycles("onPause")) {
            l.onPause();
        }
    }

    public static void onStop() {
        for (ULILifeCycle l : lifeCycles("onStop")) {
            l.onStop();
        }
    }

    /**
     * onDestroy; when the game activity is finishing (the game ends), onDisposeModule for every
     * module.
     */
    public static void onDestroy() {
        for (ULILifeCycle l : lifeCycles("onDestroy")) {
            l.onDestroy();
        }
        // Destruction without finishing, such as a configuration change, keeps the modules; they
        // are disposed only when the game activity is finishing or was never set.
        if (gameActivity != null && !gameActivity.isFinishing()) {
            return;
        }
        // The list and the created and initialised flags are left as they are, so disposed modules
        // stay registered.
        for (ULModuleBase module : modules) {
            ULLog.i(TAG, "onDisposeModule: " + module.getClass().getSimpleName());
            module.onDisposeModule();
        }
    }

    public static void onAttachedToWindow() {
        for (ULILifeCycle l : lifeCycles("onAttachedToWindow")) {
            l.onAttachedToWindow();
        }
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        for (ULILifeCycle l : lifeCycles("onActivityResult")) {
            l.onActivityResult(requestCode, resultCode, data);
        }
    }

    public static void onNewIntent(Intent intent) {
        for (ULILifeCycle l : lifeCycles("onNewIntent")) {
            l.onNewIntent(intent);
        }
    }

    public static void onBackPressed() {
        for (ULILifeCycle l : lifeCycles("onBackPressed")) {
            l.onBackPressed();
        }
    }

    public static void onConfigurationChanged(Configuration newConfig) {
        for (ULILifeCycle l : lifeCycles("onConfigurationChanged")) {
            l.onConfigurationChanged(newConfig);
        }
    }
}

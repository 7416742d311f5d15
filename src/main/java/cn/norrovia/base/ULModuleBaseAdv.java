package cn.norrovia.base;

import cn.norrovia.events.ULEventDispatcher;
import cn.norrovia.utils.ULTool;

import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;

import java.util.EnumSet;
import java.util.Set;

/**
 * An ad module (platform "UL&lt;Platform&gt;Adv"). NorroViaManager routes the game's "/c/openAdv" to
 * it; its results go back to the game as answers ("/r/showAdv", ...). The adv info comes from the
 * config's "s_sdk_adv_info" list: advId, type, group, platforms.
 */
public abstract class ULModuleBaseAdv extends ULModuleBase {
    private static final String TAG = "ULModuleBaseAdv";
    public static final String ADV_INFO_KEY = "s_sdk_adv_info";

    public enum advType {typeSplash, typeVideo, typeBanner, typeInterstitial, typeFeed, typeIcon, typeUrl, typeEmbedded, typeGift}

    private final Set<advType> disabledTypes = EnumSet.noneOf(advType.class);

    /**
     * The adv type for a config type name ("video" gives typeVideo), null when unknown.
     */
    public static advType getAdvType(String name) {
        for (advType type : advType.values()) {
            if (type.name().equalsIgnoreCase("type" + name)) {
                return type;
            }
        }
        return null;
    }

    public static String getAdvTypeName(advType type) {
        return type == null ? "" : type.name().substring(4).toLowerCase();
    }

    public static JsonObject getBaseAdvInfoObjById(String advId) {
        JsonValue list = ULConfig.getConfigJsonObject().get(ADV_INFO_KEY);
        if (list != null && list.isArray()) {
            for (JsonValue info : list.asArray()) {
                if (info.isObject() && ULTool.GetJsonVal(info.asObject(), "advId", "").equals(advId)) {
                    return info.asObject();
                }
            }
        }
        return null;
    }

    public static String getBaseAdvInfoTypeById(String advId) {
        return ULTool.GetJsonVal(getBaseAdvInfoObjById(advId), "type", "");
    }

    public static String getBaseAdvInfoGroupIdById(String advId) {
        return ULTool.GetJsonVal(getBaseAdvInfoObjById(advId), "group", "");
    }

    public static JsonArray getBaseAdvInfoPlatformsById(String advId) {
        JsonObject info = getBaseAdvInfoObjById(advId);
        JsonValue platforms = info == null ? null : info.get("platforms");
        return platforms != null && platforms.isArray() ? platforms.asArray() : new JsonArray();
    }

    /**
     * This module does not serve these types: requests of them pass on to the next platform.
     */
    public void setDisableAdvPriority(advType... types) {
        for (advType type : types) {
            disabledTypes.add(type);
        }
    }

    public boolean isAdvTypeDisabled(advType type) {
        return disabledTypes.contains(type);
    }

    static void answer(String name, advType type, JsonValue data) {
        JsonObject answer = data != null && data.isObject()
                ? ULTool.mergeJson(data.asObject(), null, false) : new JsonObject();
        if (type != null) {
            answer.set("advType", getAdvTypeName(type));
        }
        ULLog.i(TAG, name + " " + answer);
        ULEventDispatcher.getInstance().dispatchEventWith(name, answer);
    }

    /**
     * Ends the game's request with a failure answer; a failed splash lets the splash go on.
     */
    static void answerFailed(advType type, JsonObject json) {
        ULRequestManager.removeRequestTask(NorroViaManager.CMD_OPEN_ADV, json);
        answer(NorroViaManager.ANSWER_SHOW_FAILED, type, json);
        if (type == advType.typeSplash && ULSplashActivity.splashActivity != null) {
            ULSplashActivity.splashActivity.startGameActivity();
        }
    }

    public void showAdv(advType type, JsonObject json) {
        ULRequestManager.removeRequestTask(NorroViaManager.CMD_OPEN_ADV, json);
        answer(NorroViaManager.ANSWER_SHOW_ADV, type, json);
        onShowSuccess(type);
    }

    public void showClicked(advType type, JsonObject json) {
        answer(NorroViaManager.ANSWER_SHOW_CLICKED, type, json);
    }

    public void showClose(advType type, JsonObject json) {
        ULRequestManager.removeRequestTask(NorroViaManager.CMD_OPEN_ADV, json);
        answer(NorroViaManager.ANSWER_SHOW_CLOSE, type, json);
        onShowCancel(type);
        if (type == advType.typeSplash && ULSplashActivity.splashActivity != null) {
            ULSplashActivity.splashActivity.startGameActivity();
        }
    }

    public void showFailed(advType type, JsonObject json) {
        answerFailed(type, json);
        onShowFailed(type);
    }

    /**
     * Hands the request to the next platform listed for its adv; with none left, or isStopDispatch
     * set, the game hears the failure. A request already answered is left alone.
     */
    public void showNextAdv(advType type, JsonObject json, boolean isStopDispatch) {
        if (!ULRequestManager.getRequestTaskState(NorroViaManager.CMD_OPEN_ADV, json)) {
            ULLog.i(TAG, "showNextAdv: request already answered " + json);
            return;
        }
        if (isStopDispatch || !NorroViaManager.showAdvOnNextPlatform(json)) {
            showFailed(type, json);
        }
    }

    public void showCloseResultSuccess(JsonValue json) {
        answer(NorroViaManager.ANSWER_CLOSE_SUCCESS, null, json);
    }

    public void showCloseResultFailed(JsonValue json) {
        answer(NorroViaManager.ANSWER_CLOSE_FAILED, null, json);
    }

    public void pauseSound() {
        answer(NorroViaManager.ANSWER_PAUSE_SOUND, null, null);
    }

    public void resumeSound() {
        answer(NorroViaManager.ANSWER_RESUME_SOUND, null, null);
    }

    /**
     * Right after the module is created.
     */
    public abstract void onConstructorAdv();

    /**
     * Right after onConstructorAdv: sets up the ad SDK, before the splash ad may be asked for.
     */
    public abstract void initModuleAdv();

    public abstract void showSplashAdv(JsonValue objectData);

    public abstract void showVideoAdv(JsonValue objectData);

    public abstract void showBannerAdv(JsonValue objectData);

    public abstract void showInterstitialAdv(JsonValue objectData);

    public abstract void showFeedAdv(JsonValue objectData);

    public abstract void showIconAdv(JsonValue objectData);

    public abstract void showUrlAdv(JsonValue objectData);

    public abstract void showEmbeddedAdv(JsonValue objectData);

    public abstract void showGiftAdv(JsonValue objectData);

    public abstract void closeAdv(JsonValue objectData);

    public abstract void onShowSuccess(advType type);

    public abstract void onShowFailed(advType type);

    public abstract void onShowCancel(advType type);
}

/*
 * The reports a wrapper sends its module: show, click, close and failure for each ad type, with
 * the game's request json; a hand-over to the next ad (ULSplashWrapper sends one on timeout); the
 * close result; and sound pause and resume.
 */
package cn.norrovia.module.sdk;

import cn.norrovia.base.ULModuleBaseAdv.advType;

import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;

/**
 * 广告包装类回调：包装类通过它把广告结果交回所属模块
 */
public interface ULIAdvWrapperCallBack {
    void showAdv(advType type, JsonObject json);

    void showClicked(advType type, JsonObject json);

    void showClose(advType type, JsonObject json);

    void showFailed(advType type, JsonObject json);

    void showNextAdv(advType type, JsonObject json, boolean isStopDispatch);

    void showCloseResultSuccess(JsonValue json);

    void showCloseResultFailed(JsonValue json);

    void pauseSound();

    void resumeSound();
}

/*
 * Base for the ad object of one ad platform id. Subclasses implement init, load, show and destroy.
 * This class holds the activity, the callback to the owning module, and four state flags set
 * through public setters. The report fields advId, advGroupId, advEventDesc and isStopDispatch are
 * filled only by setAdvJson; until it runs they are empty strings and false.
 */
package cn.norrovia.module.sdk;

import android.app.Activity;

import cn.norrovia.base.ULModuleBaseAdv;
import cn.norrovia.base.ULRequestManager;
import cn.norrovia.utils.ULTool;

import com.eclipsesource.json.JsonObject;

/**
 * 广告包装类：一个广告平台id的请求对象
 */
public abstract class ULAdvWrapper {
    protected Activity activity;
    protected ULIAdvWrapperCallBack callBack;
    private String adPlatformId;

    /**
     * 游戏的广告请求及从中取出的上报字段
     */
    protected JsonObject advJson;
    /**
     * Defaults to an empty string, so report rows built before setAdvJson hold no null.
     */
    protected String advId = "";
    protected String advGroupId = "";
    protected String advEventDesc = "";
    protected boolean isStopDispatch;

    /**
     * Plain fields with no synchronization, changed only through the setters below.
     */
    private boolean loading;
    private boolean showing;
    private boolean clicked;
    private boolean completed;

    public ULAdvWrapper(Activity activity, String adPlatformId, ULIAdvWrapperCallBack callBack) {
        this.activity = activity;
        this.adPlatformId = adPlatformId;
        this.callBack = callBack;
    }

    public String getAdPlatformId() {
        return adPlatformId;
    }

    public void setAdvJson(JsonObject advJson) {
        this.advJson = advJson;
        // advGroupId depends on advId, so it is derived right after it and recomputed on every
        // call.
        advId = ULTool.GetJsonVal(advJson, "advId", "");
        advGroupId = ULModuleBaseAdv.getBaseAdvInfoGroupIdById(advId);
        advEventDesc = ULTool.GetJsonVal(advJson, "tag", "");
        // Accepts true, "true", "1" or a non-zero number through ULTool; a splash timeout passes
        // this flag on to showNextAdv.
        isStopDispatch = ULTool.GetJsonValBoolean(advJson, "isStopDispatch", false);
    }

    /**
     * 游戏的这次广告请求是否还在请求队列中
     */
    protected boolean isRequestExist(JsonObject json) {
        // Asks ULRequestManager whether the given request json is still pending under the
        // "/c/openAdv" task.
        return ULRequestManager.getRequestTaskState("/c/openAdv", json);
    }

    public boolean isLoading() {
        return loading;
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    public boolean isShowing() {
        return showing;
    }

    public void setShowing(boolean showing) {
        this.showing = showing;
    }

    public boolean isClicked() {
        return clicked;
    }

    public void setClicked(boolean clicked) {
        this.clicked = clicked;
    }

    public boolean isCompleted() {
        return completed;
    }

    public void setCompleted(boolean completed) {
        this.completed = completed;
    }

    /**
     * Protected: ULAdvWrapperManager calls it once, right after construction and before the
     * wrapper is stored or returned.
     */
    protected abstract void init();

    public abstract void load();

    public abstract void show(JsonObject json);

    public abstract void destroy();
}

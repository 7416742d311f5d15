/*
 * Base for splash ad wrappers. init lays a full-screen FrameLayout over the activity's content to
 * hold the ad. A main-thread timeout passes the request on to the next ad if it has not been
 * cancelled within five seconds. tryJump leaves the splash for the game. startRequestTimeoutTask
 * and stopTimeoutTask are protected for subclasses, and onResume jumps once a shown ad has stopped
 * showing.
 */
package cn.norrovia.module.sdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import cn.norrovia.base.ULLog;
import cn.norrovia.base.ULModuleBaseAdv;
import cn.norrovia.base.ULSplashActivity;

/**
 * 开屏广告包装类：广告放在闪屏页的容器中，结束后进入游戏
 */
public abstract class ULSplashWrapper extends ULAdvWrapper {
    /**
     * 请求超时（毫秒）：广告既未加载成功也未失败时交给下一个广告
     */
    private static final long REQUEST_TIMEOUT = 5000;

    private FrameLayout splashContainer;
    private boolean splashShown;
    /**
     * Bound to the main looper, so the timeout runs on the UI thread whatever thread started it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Runnable timeoutTask;

    public ULSplashWrapper(Activity activity, String adPlatformId, ULIAdvWrapperCallBack callBack) {
        super(activity, adPlatformId, callBack);
    }

    @Override
    protected void init() {
        splashContainer = new FrameLayout(activity);
        // addContentView places the container over the existing content, filling the parent in
        // both directions.
        activity.addContentView(splashContainer, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public FrameLayout getSplashContainer() {
        return splashContainer;
    }

    protected void startRequestTimeoutTask(final String tag) {
        // Cancels any pending timeout first, so repeated calls never leave two timers running.
        stopTimeoutTask();
        timeoutTask = new Runnable() {
            @Override
            public void run() {
                // Cleared first, so the destroy call below finds no task to cancel.
                timeoutTask = null;
                ULLog.e(tag, "开屏广告请求超时");
                // On timeout: empty the container, tell the module to move on with the same
                // request json, then post a statistics row.
                destroy();
                callBack.showNextAdv(ULModuleBaseAdv.advType.typeSplash, advJson, isStopDispatch);
                ULAccountTask.postData(new String[]{String.valueOf(3), tag, "splash", "failed", "请求超时",
                        advGroupId, advId, advEventDesc, "", getAdPlatformId()});
            }
        };
        handler.postDelayed(timeoutTask, REQUEST_TIMEOUT);
    }

    protected void stopTimeoutTask() {
        if (timeoutTask != null) {
            handler.removeCallbacks(timeoutTask);
            timeoutTask = null;
        }
    }

    /**
     * 离开闪屏页进入游戏
     */
    protected void tryJump(boolean isJump) {
        // Only a ULSplashActivity can start the game; on any other activity, or with isJump false,
        // nothing happens.
        if (isJump && activity instanceof ULSplashActivity) {
            ((ULSplashActivity) activity).startGameActivity();
        }
    }

    /**
     * 闪屏页回到前台：展示过的开屏广告已结束（如点击后离开期间结束）时进入游戏
     */
    public void onResume() {
        // Needs both conditions: an ad was shown, and showing has been cleared since. Before any
        // ad is shown, or while one is still showing, resuming stays on the splash.
        if (splashShown && !isShowing()) {
            tryJump(true);
        }
    }

    public void setSplashShown(boolean splashShown) {
        this.splashShown = splashShown;
    }

    @Override
    public void destroy() {
        stopTimeoutTask();
        // The container is null before init; destroy only empties it and leaves it attached.
        if (splashContainer != null) {
            splashContainer.removeAllViews();
        }
    }
}

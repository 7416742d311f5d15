/*
 * Manages a banner ad's on-screen container inside a single full-screen RelativeLayout that every
 * banner wrapper shares. init lazily adds that static root to the activity once, and subclasses
 * call addContainerToRoot to create their own FrameLayout slot at the top or bottom. Visibility
 * changes and removal are posted to the UI thread. isShowing reports true only while the container
 * exists, is visible and is still attached to the shared root. hide keeps the container for a
 * later redisplay, while close and destroy detach it and clear the field.
 */
package cn.norrovia.module.sdk;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import cn.norrovia.base.ULModuleBaseAdv;
import cn.norrovia.utils.ULTool;

import com.eclipsesource.json.JsonObject;

/**
 * 横幅广告包装类
 */
public abstract class ULBannerWrapper extends ULAdvWrapper{

    /**
     * Per-instance slot for the ad view. It is null before addContainerToRoot runs and after
     * removal completes.
     */
    private FrameLayout bannerContainer;

    /**
     * 广告根布局
     */
    private static RelativeLayout bannerRoot;

    public ULBannerWrapper(Activity activity, String adPlatformId, ULIAdvWrapperCallBack callBack) {
        super(activity, adPlatformId, callBack);
    }

    @Override
    protected void init() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The null check runs on the UI thread, so only the first init adds the root.
                // Later wrappers attach to the existing layout.
                if (null == bannerRoot) {
                    bannerRoot = new RelativeLayout(ULBannerWrapper.this.activity);
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT);
                    ULBannerWrapper.this.activity.addContentView(bannerRoot, params);
                }
            }
        });
    }

    /**
     * Returns true as soon as the show is posted, based on the container existing at call time. It
     * returns false when there is nothing to show again.
     */
    public boolean redisplay(){
        if (null != bannerContainer) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    bannerContainer.setVisibility(View.VISIBLE);
                }
            });
            return true;
        }
        return false;
    }

    /**
     * The container is only set to GONE, so redisplay can bring it back. The close-result callback
     * runs on the UI thread after hiding, and only for client-initiated closes.
     */
    public void hide(final JsonObject advJson, final boolean isClientCloseBanner){
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (null != bannerContainer) {
                    bannerContainer.setVisibility(View.GONE);
                }
                if(isClientCloseBanner) {
                    callBack.showCloseResultSuccess(advJson);
                }
            }
        });
    }

    /**
     * Removal is only posted to the UI thread, so the success callback fires on the calling
     * thread, possibly before the view is gone.
     */
    public void close(JsonObject advJson, boolean isClientCloseBanner){
        removeBannerView();
        if(isClientCloseBanner) {
            callBack.showCloseResultSuccess(advJson);
        }
    }

    /**
     * Does not switch threads itself, and it depends on init having already created bannerRoot.
     * Gravity comes from the ad's base info: a missing value means "bottom", and any value other
     * than "bottom" aligns to the top.
     */
    protected void addContainerToRoot(int height) {
        String gravity = ULTool.GetJsonVal(ULModuleBaseAdv.getBaseAdvInfoObjById(advId), "gravity", "bottom");

        bannerContainer = new FrameLayout(activity);
        RelativeLayout.LayoutParams params;
        // In landscape the width is taken from ULTool.getScreenHeight instead of matching the
        // parent. Height is always the caller-supplied value.
        if (ULTool.isLandscape(activity)) {
            params = new RelativeLayout.LayoutParams(ULTool.getScreenHeight(activity), height);
        } else {
            params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
        }
        if ("bottom".equals(gravity)) {
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        }else{
            params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        }
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        bannerRoot.addView(bannerContainer, params);
    }

    protected void removeBannerView(){
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (null != bannerContainer) {
                    // Child ad views are cleared first. The container is then detached from
                    // whatever parent holds it, and the field is nulled so isShowing and redisplay
                    // treat the banner as gone.
                    bannerContainer.removeAllViews();
                    ViewGroup groupParent = (ViewGroup) bannerContainer.getParent();
                    if (groupParent != null) {
                        groupParent.removeView(bannerContainer);
                    }
                    bannerContainer = null;
                }
            }
        });
    }

    @Override
    public void destroy(){
        removeBannerView();
    }

    @Override
    public boolean isShowing() {
        return isDisplaying();
    }

    /**
     * 是否显示中
     * @return 是否显示中
     */
    private boolean isDisplaying(){
        // The parent check makes a container that was detached from the shared root count as not
        // showing, even if it is still visible.
        return null != bannerContainer
                && View.VISIBLE == bannerContainer.getVisibility()
                && bannerContainer.getParent() == bannerRoot;
    }

    public FrameLayout getBannerContainer() {
        return bannerContainer;
    }

    public static RelativeLayout getBannerRoot(){return bannerRoot;}
}

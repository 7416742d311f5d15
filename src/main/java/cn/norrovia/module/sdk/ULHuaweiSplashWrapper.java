/*
 * Shows a full-screen splash ad through the ad library's PPSSplashView, and falls back to the next
 * splash source when it cannot. init builds the ad slot, inflates the portrait layout and attaches
 * two listeners once; show then checks whether the ad may run, attaches that layout to the splash
 * container and starts the load. From there the listeners drive the outcome: a load failure
 * destroys the view and passes the saved advJson on to the next ad, and a dismissal destroys it
 * and jumps onward unless the load had failed. isSplashLoadFailed is the state these two paths
 * share. Every outcome is reported as a ten-field statistics record, with the status in the fourth
 * field.
 */
package cn.norrovia.module.sdk;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.widget.RelativeLayout;

import cn.norrovia.base.ULLog;
import cn.norrovia.base.ULModuleBaseAdv;
import cn.norrovia.events.ULEventDispatcher;
import cn.norrovia.utils.CPResourceUtil;
import cn.norrovia.utils.ULSharedInfo;
import cn.norrovia.utils.ULTool;

import com.eclipsesource.json.JsonObject;
import com.huawei.openalliance.ad.beans.parameter.AdSlotParam;
import com.huawei.openalliance.ad.inter.HiAd;
import com.huawei.openalliance.ad.inter.HiAdSplash;
import com.huawei.openalliance.ad.inter.listeners.AdActionListener;
import com.huawei.openalliance.ad.inter.listeners.AdListener;
import com.huawei.openalliance.ad.views.PPSSplashView;

import java.util.ArrayList;
import java.util.List;

public class ULHuaweiSplashWrapper extends ULSplashWrapper {
    private static final String TAG = "ULHuaweiAdv";
    private static final String PRE_TAG="showSplashAdv---";
    private static final String UL_PRIVACY_POLICY_SP_NAME = "ul_privacy_policy_sp";
    private RelativeLayout splashAdLayout;
    private PPSSplashView splashView;
    private boolean isSplashLoadFailed=false;
    private AdListener adListener;
    private AdActionListener adActionListener;
    public ULHuaweiSplashWrapper(Activity activity, String adId, ULIAdvWrapperCallBack callBack) {
        super(activity, adId, callBack);
    }


    /**
     * 在 Android N 以及以上机型检查当前应用是否处于分屏模式
     *
     * @param activity 调用SplashAd的activity
     * @return true：如果当前应用处于分屏模式，false：如果当前应用不处于分屏模式
     */
    @TargetApi(Build.VERSION_CODES.N)
    private boolean isMultiWin(Activity activity) {
        // The short-circuit means isInMultiWindowMode is only called from API 24 (N) upward, where
        // it exists; older devices always count as not in multi-window mode.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && activity.isInMultiWindowMode();
    }

    /**
     * The first three rejections (landscape, no privacy consent, multi-window) hand the same data
     * to the next splash source and post a "failed" record with the reason. A request made while a
     * splash is showing instead gets showFailed and an event dispatch, with no fallback.
     */
    @Override
    public void show(JsonObject data) {
        // 华为开屏仅支持竖屏
        if (ULTool.isLandscape(activity)) {
            ULLog.i(TAG, "华为开屏仅支持竖屏广告");
            //需要显示下个广告
            callBack.showNextAdv(ULModuleBaseAdv.advType.typeSplash, data, isStopDispatch);
            //需要报告统计错误
            String[] paramAry = {String.valueOf(3), TAG, "splash", "failed",
                    "华为开屏广告仅支持竖屏", advGroupId, advId, advEventDesc, "", getAdPlatformId()};
            ULAccountTask.postData(paramAry);
            return;
        }
        // An absent consent value reads as false, so no splash is requested until other code
        // stores true under isAgreePrivacyPolicy in this preference file.
        boolean isAgree = ULSharedInfo.getInstance().getBoolean(activity, UL_PRIVACY_POLICY_SP_NAME, "isAgreePrivacyPolicy", false);
        if (!isAgree) {
            ULLog.i(TAG, "用户未同意隐私政策，不展示广告");
            //需要显示下个广告
            callBack.showNextAdv(ULModuleBaseAdv.advType.typeSplash, data, isStopDispatch);
            //需要报告统计错误
            String[] paramAry = {String.valueOf(3), TAG, "splash", "failed",
                    "用户未同意隐私政策，不展示广告", advGroupId, advId, advEventDesc, "", getAdPlatformId()};
            ULAccountTask.postData(paramAry);
            return;
        }
        if (isMultiWin(activity)) {
            ULLog.i(TAG, "多窗口模式，不支持开屏");
            //需要显示下个广告
            callBack.showNextAdv(ULModuleBaseAdv.advType.typeSplash, data, isStopDispatch);
            //需要报告统计错误
            String[] paramAry = {String.valueOf(3), TAG, "splash", "failed",
                    "多窗口模式，不支持开屏", advGroupId, advId, advEventDesc, "", getAdPlatformId()};
            ULAccountTask.postData(paramAry);
            return;
        }
        if (isShowing()) {
            //返回错误信息
            callBack.showFailed(ULModuleBaseAdv.advType.typeSplash, data);
            ULLog.e(TAG,"开屏广告展示中请勿重复请求");
            //需要报告统计错误
            ULEventDispatcher.getInstance().dispatchEventWith("eventULAccountTask", ULTool.getStrArray(String.valueOf(3), TAG, "splash", "failed", "开屏广告展示中请勿重复请求", advGroupId, advId, advEventDesc, "", getAdPlatformId()));
            return;
        }
        // advJson must be set before loading, because onAdFailedToLoad passes advJson, not this
        // method's data argument, to the next ad.
        setAdvJson(data);
        // A failure of an earlier load does not stop this one's dismissal from going on.
        isSplashLoadFailed = false;
        // onAdLoaded and onAdFailedToLoad both stop this task, so only a load that reports neither
        // is left to the timeout.
        startRequestTimeoutTask(TAG);

        //开启个性化广告推送开关
        HiAd.getInstance(activity).enableUserInfo(true);


        // Reuses the layout and view built in init, so init must have run first or these fields
        // are null.
        getSplashContainer().addView(splashAdLayout);
        splashView.loadAd();
    }

    /**
     * Configures the view once; show only attaches and loads it.
     */
    @Override
    protected void init() {
        super.init();
        ULLog.i(TAG, PRE_TAG+"初始化华为开屏请求对象:" + getAdPlatformId());
        // The slot requests exactly one ad id, the platform id that is logged above.
        List<String> adIds = new ArrayList<>();
        adIds.add(getAdPlatformId());
        AdSlotParam.Builder adParamBuilder = new AdSlotParam.Builder();
        adParamBuilder
                .setAdIds(adIds)
                .setTest(false)
                .setDeviceType(4)
                .setOrientation(1);
        HiAdSplash.getInstance(activity).setSloganDefTime(5000);
        splashAdLayout = (RelativeLayout) activity.getLayoutInflater().inflate(CPResourceUtil.getLayoutId(activity, "ul_huawei_splash_ad_layout_portrait"), null, false);
        splashView = (PPSSplashView) splashAdLayout.findViewById(CPResourceUtil.getId(activity, "splash_ad_view"));
        splashView.setAdSlotParam(adParamBuilder.build());
        splashView.setSloganResId(CPResourceUtil.getDrawableId(activity, "ul_splashdefault_bg"));
        splashView.setLogo(splashAdLayout.findViewById(CPResourceUtil.getId(activity, "logo")));
        splashView.setLogoResId(CPResourceUtil.getDrawableId(activity, "icon"));
        splashView.setMediaNameResId(CPResourceUtil.getStringId(activity, "app_name"));

        adListener= new AdListener() {
            public void onAdFailedToLoad(int errorCode) {
                ULLog.i(TAG,PRE_TAG+"onAdFailedToLoad:code=" + errorCode+"加载失败");
                // The timeout is stopped first so it cannot also act on a request that has already
                // ended here.
                stopTimeoutTask();
                // Setting the flag before destroy matters if destroy leads to onAdDismissed, which
                // then skips tryJump because the next ad has already been chosen below.
                isSplashLoadFailed=true;
                destroy();
                callBack.showNextAdv(ULModuleBaseAdv.advType.typeSplash, advJson, isStopDispatch);
                String[] paramAry= {String.valueOf(3),TAG,"splash","failed","code="+errorCode+";加载失败",advGroupId,advId,advEventDesc,"",getAdPlatformId()};
                ULAccountTask.postData(paramAry);
            }
            @Override
            public void onAdLoaded() {
                ULLog.i(TAG, PRE_TAG+"onAdLoaded");
                // Only loading and the timeout change here; the showing state waits for
                // onAdShowed.
                setLoading(false);
                stopTimeoutTask();
            }
            @Override
            public void onAdDismissed() {
                ULLog.i(TAG, PRE_TAG+"onAdDismissed");
                setShowing(false);
                destroy();
                // If the load failed, control already passed to the next ad, so jumping here as
                // well would act twice on one request.
                if (!isSplashLoadFailed){
                    tryJump(true);
                }
            }
        };
        adActionListener = new AdActionListener() {
            @Override
            public void onAdShowed() {
                ULLog.i(TAG, PRE_TAG+"onAdShowed");
                // Clicked is reset on each display, so the click check below counts once per
                // display and not once per wrapper.
                setShowing(true);
                setSplashShown(true);
                setClicked(false);
                String[] paramAry = {String.valueOf(3), TAG, "splash", "success", "", advGroupId, advId, advEventDesc, "", getAdPlatformId()};
                ULAccountTask.postData(paramAry);
            }

            @Override
            public void onAdClick() {
                    ULLog.i(TAG, PRE_TAG+"onAdClick");
                    // Only the first click of a display posts a "clicked" record; later clicks are
                    // only logged.
                    if (!isClicked()) {
                        String[] paramAry = {String.valueOf(3), TAG, "splash", "clicked", "", advGroupId, advId, advEventDesc, "", getAdPlatformId()};
                        ULAccountTask.postData(paramAry);
                    }else{
                        ULLog.i(TAG, PRE_TAG+"点击过了");
                    }
                    setClicked(true);
            }
        };
        splashView.setAdListener(adListener);
        splashView.setAdActionListener(adActionListener);
    }

    /**
     * Left empty because the splash is requested in show through splashView.loadAd, so a call here
     * preloads nothing.
     */
    @Override
    public void load() {

    }


}

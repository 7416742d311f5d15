/*
 * Wraps a PPSBannerView so the ad framework can request, display and close a banner ad. init
 * builds the view with a refresh interval from config, the standard banner size, the platform ad
 * id and a listener. show refuses while a banner is showing or loading, or when the request is no
 * longer queued. Otherwise it either reuses the current banner through redisplay() or calls
 * load(), which attaches the view and starts the SDK request. The listener then clears the loading
 * flag and reports to the callback: showAdv on success, showNextAdv plus view removal on failure,
 * and showClose plus view removal on close.
 */
package cn.norrovia.module.sdk;

import android.app.Activity;

import cn.norrovia.base.ULLog;
import cn.norrovia.base.ULModuleBaseAdv;
import cn.norrovia.events.ULEventDispatcher;
import cn.norrovia.utils.ULTool;

import com.eclipsesource.json.JsonObject;
import com.huawei.openalliance.ad.inter.HiAd;
import com.huawei.openalliance.ad.inter.data.BannerSize;
import com.huawei.openalliance.ad.inter.listeners.BannerAdListener;
import com.huawei.openalliance.ad.views.PPSBannerView;

/**
 * Huawei Banner
 * 华为 Banner
 */
public class ULHuaweiBannerWrapper extends ULBannerWrapper{

    /**
     * Prefix put in front of every log message in this wrapper, so banner logs can be told apart
     * from the interstitial ones that share TAG.
     */
    private final static String PRE_TAG = "showBannerAdv---";
    private final static String TAG = "ULHuaweiAdv";


    /**
     * Created in init and reused by each load; it is added to the banner container on every load
     * and taken out through removeBannerView on failure or close.
     */
    private PPSBannerView bannerView;
    private BannerAdListener adListener;

    public ULHuaweiBannerWrapper(Activity activity, String adId, ULIAdvWrapperCallBack callBack) {
        super(activity, adId, callBack);
    }

    @Override
    public void load() {

        // A load that is already pending is not restarted; the refusal is only logged and posted
        // as a status event.
        if (isLoading()) {
            ULLog.i(TAG,PRE_TAG + "广告正在加载中");
            ULEventDispatcher.getInstance().dispatchEventWith("eventShowHuaweiAdvCallBack", "banner加载中");
            return;
        }
        // Set before the request goes out and cleared in this file only by onAdLoaded or
        // onAdFailedToLoad.
        setLoading(true);

        // The steps run in this order: the container goes into the root, the banner view goes into
        // the container, then the SDK load starts, and its result arrives in the listener set up
        // in init.
        addContainerToRoot(-2);
        getBannerContainer().addView(bannerView);
        bannerView.loadAd();
    }

    @Override
    public void show(final JsonObject extInfo) {

        // A banner already on screen is rejected in three ways: an account-task event with code
        // "3", showFailed to the callback, and a status event.
        if (isShowing()) {
            ULLog.e(TAG, PRE_TAG + "当前已有banner展示,请关闭后重新请求");

            ULEventDispatcher.getInstance().dispatchEventWith("eventULAccountTask",
                    ULTool.getStrArray(String.valueOf(3)
                            , TAG
                            , "banner"
                            , "failed"
                            , "banner is currently on display"
                            , advGroupId
                            , advId
                            , advEventDesc
                            , ""
                            , getAdPlatformId()
                    )
            );


            callBack.showFailed(ULModuleBaseAdv.advType.typeBanner, extInfo);
            ULEventDispatcher.getInstance().dispatchEventWith("eventShowHuaweiAdvCallBack", "当前已有banner展示,请关闭后重新请求");
            return;
        }

        // The same rejection applies while a load is pending, so show cannot start a second
        // request through load().
        if (isLoading()) {
            ULLog.e(TAG, PRE_TAG + "banner正在加载中");

            ULEventDispatcher.getInstance()
                    .dispatchEventWith(
                            "eventULAccountTask"
                            , ULTool.getStrArray(String.valueOf(3)
                                    , TAG
                                    , "banner"
                                    , "failed"
                                    , "banner is currently on loading"
                                    , advGroupId
                                    , advId
                                    , advEventDesc
                                    , ""
                                    , getAdPlatformId()
                            )
                    );


            callBack.showFailed(ULModuleBaseAdv.advType.typeBanner, extInfo);
            ULEventDispatcher.getInstance().dispatchEventWith("eventShowHuaweiAdvCallBack", "banner正在加载中");
            return;
        }

        // A request with "test" set to true skips the queue check below; false is the default when
        // the key is absent.
        boolean isTest = ULTool.GetJsonValBoolean(extInfo, "test", false);
        
        if(!isRequestExist(extInfo) && !isTest){
            ULLog.i(TAG, PRE_TAG + "banner广告请求已不在队列中");
            // This request is dropped silently, with no callback and no event, unlike the
            // rejections above.
            return;
        }
        // Stored before loading because every listener callback reports with advJson, not with
        // extInfo.
        setAdvJson(extInfo);

        HiAd.getInnerInstance(activity).enableUserInfo(true);
        getBannerRoot().bringToFront();
        
        // A new load starts only when the existing banner cannot be shown again; a banner shown
        // again answers the request as a newly shown one does.
        if (redisplay()) {
            callBack.showAdv(ULModuleBaseAdv.advType.typeBanner, advJson);
        } else {
            load();
        }
    }




    @Override
    protected void init() {
        super.init();
        ULLog.i(TAG,PRE_TAG + "初始化华为banner请求对象:" + getAdPlatformId());

        // The config value is read as text with "60" as the default. For example, "30" gives 30,
        // while "abc" fails to parse and leaves interval at 60.
        String bannerRefreshInterval = ULTool.getCopOrConfigString("s_sdk_adv_huawei_banner_refresh_interval", "60");

        int interval = 60;
        try {
            interval = Integer.parseInt(bannerRefreshInterval);
        }catch (Exception e){
            e.printStackTrace();
        }

        // The view is fully configured, including the ad id and listener, before any load() can
        // use it.
        bannerView = new PPSBannerView(activity);
        bannerView.setBannerRefresh(interval);//设置轮播广告刷新间隔（秒）
        bannerView.setBannerSize(BannerSize.BANNER);
        bannerView.setAdId(getAdPlatformId());

        adListener = new BannerAdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                ULLog.e(TAG,PRE_TAG + "onAdFailedToLoad:code=" + errorCode+";加载失败");
                // Loading is cleared before anything else, so a later show or load is not blocked
                // by the failed request.
                setLoading(false);
                //移除之前加载的视图
                removeBannerView();
                // The same request is handed on to the next ad source, with isStopDispatch passed
                // through unchanged.
                callBack.showNextAdv(ULModuleBaseAdv.advType.typeBanner, advJson, isStopDispatch);
                ULEventDispatcher.getInstance().dispatchEventWith("eventShowHuaweiAdvCallBack", "code=" + errorCode + ";加载失败");

                ULEventDispatcher.getInstance().dispatchEventWith(
                        "eventULAccountTask",
                        ULTool.getStrArray(String.valueOf(3)
                                , TAG
                                , "banner"
                                , "failed"
                                , "onAdFailedToLoad:code=" + errorCode + ";加载失败"
                                , advGroupId
                                , advId
                                , advEventDesc
                                , ""
                                , getAdPlatformId()
                        )
                );
            }

            @Override
            public void onAdLoaded() {
                ULLog.i(TAG,PRE_TAG + "onAdLoaded");
                setLoading(false);
                // Success is reported with the advJson stored by show, so the callback receives
                // the request that triggered this load.
                callBack.showAdv(ULModuleBaseAdv.advType.typeBanner, advJson);
                ULEventDispatcher.getInstance().dispatchEventWith(
                        "eventULAccountTask",
                        ULTool.getStrArray(String.valueOf(3)
                                , TAG
                                , "banner"
                                , "success"
                                , ""
                                , advGroupId
                                , advId
                                , advEventDesc
                                , ""
                                , getAdPlatformId()
                        )
                );
            }

            @Override
            public void onAdClosed() {
                ULLog.i(TAG,PRE_TAG + "onAdClosed");
                // The view is removed before showClose, so the banner is already detached when the
                // callback runs.
                removeBannerView();
                callBack.showClose(ULModuleBaseAdv.advType.typeBanner, advJson);
            }
        };
        bannerView.setAdListener(adListener);

    }
}

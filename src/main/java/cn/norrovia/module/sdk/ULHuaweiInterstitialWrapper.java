/*
 * Wraps an SDK InterstitialAd so the ad framework can preload and show a full-screen interstitial.
 * init creates the ad with the platform id, attaches a listener and starts a first load. load only
 * requests an ad when none is pending and none is already loaded. show refuses while an ad is on
 * screen and stores the request as advJson. It then shows the loaded ad, or, if none is ready,
 * starts a load and passes the request to the next source through showNextAdv. The listener keeps
 * the loading, showing and clicked flags and reports opening, closing and the first click of each
 * opening.
 */
package cn.norrovia.module.sdk;

import android.app.Activity;

import cn.norrovia.base.ULLog;
import cn.norrovia.base.ULModuleBaseAdv;
import cn.norrovia.events.ULEventDispatcher;
import cn.norrovia.utils.ULTool;

import com.eclipsesource.json.JsonObject;
import com.huawei.openalliance.ad.inter.HiAd;
import com.huawei.openalliance.ad.inter.InterstitialAd;
import com.huawei.openalliance.ad.inter.listeners.InterstitialAdListener;

/**
 * Huawei Interstitial
 * 华为插屏
 */
public class ULHuaweiInterstitialWrapper extends ULAdvWrapper {

    private final static String PRE_TAG = "showInterstitialAdv---";
    private final static String TAG = "ULHuaweiAdv";
    
    /**
     * Created in init, and load and show call it directly, so init must run before either of them.
     */
    private InterstitialAd interstitialAd;
    private InterstitialAdListener adListener;


    public ULHuaweiInterstitialWrapper(Activity activity, String adId, ULIAdvWrapperCallBack callBack) {
        super(activity, adId, callBack);
    }

    @Override
    public void load() {

        if (isLoading()) {
            ULLog.i(TAG, "showInterstitialAdv---广告正在加载中");
            return;
        }

        // A loaded but unshown ad is kept rather than replaced, so calling load after a successful
        // preload does nothing.
        if (interstitialAd.isLoaded()) {
            ULLog.i(TAG, "showInterstitialAdv---已有可用插屏广告，暂不需要加载");
        } else {
            // The flag is set only when a request actually goes out; onAdLoaded or onAdFailed
            // clears it.
            setLoading(true);
            interstitialAd.loadAd();//开始广告加载流程
        }

    }

    @Override
    public void show(JsonObject extInfo) {

        // Only the showing flag is checked here. A pending load does not block show; show just
        // finds no loaded ad and takes the else path below.
        if (isShowing()) {
            callBack.showFailed(ULModuleBaseAdv.advType.typeInterstitial, extInfo);
            ULLog.e(TAG, "插屏广告展示中请勿重复请求");
            ULEventDispatcher.getInstance()
                    .dispatchEventWith(
                            "eventULAccountTask"
                            ,
                    ULTool.getStrArray
                            (
                                    String.valueOf(3)
                                    , TAG
                                    , "interstitial"
                                    , "failed"
                                    , "插屏广告展示中请勿重复请求"
                                    , advGroupId
                                    , advId
                                    , advEventDesc
                                    , ""
                                    , getAdPlatformId()
                            )
            );
            return;
        }

        // advJson must be set before the ad opens, because onAdOpened, onAdClicked and onAdClosed
        // all report with it.
        setAdvJson(extInfo);

        //开启个性化广告
        HiAd.getInstance(activity).enableUserInfo(true);

        if (interstitialAd.isLoaded()) {
            // The showing flag is not set here; onAdOpened sets it once the SDK actually opens the
            // ad.
            interstitialAd.show();//判断是否有可用广告并展示广告
        } else {
            ULLog.e(TAG, PRE_TAG + "adv not ready");

            // This starts a load for a later request, or returns at once if one is pending. The
            // current request goes to the next ad source straight away instead of waiting.
            load();
            callBack.showNextAdv(ULModuleBaseAdv.advType.typeInterstitial, extInfo, isStopDispatch);
            ULEventDispatcher.getInstance().dispatchEventWith("eventShowHuaweiAdvCallBack", "adv not ready");

            ULEventDispatcher.getInstance().dispatchEventWith(
                    "eventULAccountTask",
                    ULTool.getStrArray(String.valueOf(3)
                            , TAG
                            , "interstitial"
                            , "failed"
                            , "adv not ready"
                            , advGroupId
                            , advId
                            , advEventDesc
                            , ""
                            , getAdPlatformId()
                    )
            );
        }

    }

    @Override
    public void destroy() {
    }

    @Override
    protected void init() {
        ULLog.i(TAG, PRE_TAG + "初始化华为插屏请求对象:" + getAdPlatformId());

        interstitialAd = new InterstitialAd(activity);
        interstitialAd.setAdId(getAdPlatformId());
        adListener = new InterstitialAdListener() {
            @Override
            public void onAdLoaded() {
                ULLog.i(TAG, PRE_TAG + "onAdLoaded");
                setLoading(false);
            }

            @Override
            public void onAdImpression() {
                ULLog.i(TAG, PRE_TAG + "onAdImpression");
            }

            @Override
            public void onAdClicked() {
                ULLog.i(TAG, PRE_TAG + "onAdClicked");
                // Only the first click after each opening is reported, because onAdOpened resets
                // the clicked flag. For example, two clicks during one opening give one
                // showClicked and one "clicked" account-task event, and the second click is only
                // logged.
                if (!isClicked()) {
                    callBack.showClicked(ULModuleBaseAdv.advType.typeInterstitial, advJson);

                    ULEventDispatcher.getInstance()
                            .dispatchEventWith(
                                    "eventULAccountTask"
                                    ,
                    ULTool.getStrArray
                            (
                                    String.valueOf(3)
                                    , TAG
                                    , "interstitial"
                                    , "clicked"
                                    , ""
                                    , advGroupId
                                    , advId
                                    , advEventDesc
                                    , ""
                                    , getAdPlatformId()
                            )
                            );

                } else {
                    ULLog.i(TAG, PRE_TAG + "点击过了");
                }
                setClicked(true);
            }

            @Override
            public void onAdFailed(int errorCode) {
                ULLog.e(TAG, PRE_TAG + "onAdFailed:code=" + errorCode);
                // No callback is made on failure. A later show will find no loaded ad and take the
                // showNextAdv path.
                setLoading(false);
                ULEventDispatcher.getInstance().dispatchEventWith("eventShowHuaweiAdvCallBack", "onAdFailed:code=" + errorCode);
            }

            @Override
            public void onAdClosed() {
                ULLog.i(TAG, PRE_TAG + "onAdClosed");
                // Clearing showing lets the next show get past the check at the top of show.
                setShowing(false);
                callBack.showClose(ULModuleBaseAdv.advType.typeInterstitial, advJson);
            }

            @Override
            public void onAdLeave() {
                ULLog.i(TAG, PRE_TAG + "onAdLeave");
            }

            @Override
            public void onAdOpened() {
                ULLog.i(TAG, PRE_TAG + "onAdOpened");
                setShowing(true);
                // The click guard is reset for each new opening, so every opening can report its
                // own first click.
                setClicked(false);
                callBack.showAdv(ULModuleBaseAdv.advType.typeInterstitial, advJson);
                ULEventDispatcher.getInstance()
                        .dispatchEventWith(
                                "eventULAccountTask"
                                ,
                                ULTool.getStrArray
                                        (
                                                String.valueOf(3)
                                                , TAG
                                                , "interstitial"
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
        };
        interstitialAd.setAdListener(adListener);

        // Preloads at init so that an ad may already be loaded when the first show arrives.
        load();
    }
}

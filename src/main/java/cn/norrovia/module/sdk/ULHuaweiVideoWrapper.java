/*
 * Keeps a small cache of rewarded video ads and plays them on request. init creates the loader, a
 * queue that holds at most four ads, and two listeners, then calls load so that ads are cached
 * before the first show. load requests ads only when none is loading and the queue is empty.
 * onAdsLoaded fills the queue, and show removes one ad from it and plays it. The status listener
 * tracks whether a playback completed and was clicked, reports the result to the callback and the
 * statistics event, and reloads after every close or error, so the cache refills by itself.
 */
package cn.norrovia.module.sdk;

import android.app.Activity;

import cn.norrovia.base.ULLog;
import cn.norrovia.base.ULModuleBaseAdv;
import cn.norrovia.events.ULEventDispatcher;
import cn.norrovia.utils.ULTool;

import com.eclipsesource.json.JsonObject;
import com.huawei.openalliance.ad.inter.HiAd;
import com.huawei.openalliance.ad.inter.RewardAdLoader;
import com.huawei.openalliance.ad.inter.data.IRewardAd;
import com.huawei.openalliance.ad.inter.listeners.IRewardAdStatusListener;
import com.huawei.openalliance.ad.inter.listeners.RewardAdListener;

import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ArrayBlockingQueue;

/**
 * 描    述：华为视频广告<br/>
 */
public class ULHuaweiVideoWrapper extends ULVideoWrapper {
    private static final String TAG = "ULHuaweiAdv";
    private static final String PRE_TAG="showVideoAdv---";
    private RewardAdLoader adLoader;
    private RewardAdListener adListener;
    private IRewardAdStatusListener adStatusListener;
    /**
     * Filled by onAdsLoaded and drained one ad at a time by show.
     */
    private Queue<IRewardAd> rewardAdQueue;

    /**
     * 构造器
     */
    public ULHuaweiVideoWrapper(Activity activity, String adId, ULIAdvWrapperCallBack callBack) {
        super(activity, adId,callBack);
    }

    @Override
    public void load() {
        // Together these guards allow at most one request in flight and skip requests while any ad
        // is still cached.
        if (isLoading()){
            ULLog.i(TAG,PRE_TAG+"广告正在加载中");
            return;
        }
        if (isReady()){
            ULLog.i(TAG,PRE_TAG+"已有可用视频缓存，暂不需要加载");
            return;
        }
        setLoading(true);
        // Four ads are requested, which matches the queue capacity set in init.
        adLoader.loadAds(4, false);
    }

    /**
     * True while at least one cached ad remains; it does not re-check the cached ad's validity or
     * expiry here.
     */
    public boolean isReady() {
        if (!rewardAdQueue.isEmpty()){
            ULLog.i(TAG,"size:"+rewardAdQueue.size());
            return true;
        }
        return false;
    }

    @Override
    public void show(JsonObject data) {
        if (isShowing()){
            //返回错误信息
            callBack.showFailed(ULModuleBaseAdv.advType.typeVideo, data);
            ULLog.e(TAG,"视频广告展示中请勿重复请求");
            //需要报告统计错误
            ULEventDispatcher.getInstance().dispatchEventWith("eventULAccountTask", ULTool.getStrArray(String.valueOf(3), TAG, "video", "failed", "视频广告展示中请勿重复请求", advGroupId, advId, advEventDesc, "", getAdPlatformId()));
            return;
        }
        setAdvJson(data);
        if (isReady()) {
            //打开个性化广告推送开关
            HiAd.getInnerInstance(activity).enableUserInfo(true);


            // poll removes the ad, so each cached ad is shown at most once; all shown ads report
            // to the same adStatusListener.
            IRewardAd ad = rewardAdQueue.poll();
            ad.setMute(false);
            ad.show(activity, adStatusListener);
        } else {
            ULLog.e(TAG, PRE_TAG+"adv not ready");
            // Starts a refill, which does nothing while a load is in progress, before passing the
            // data to the next video source.
            load();
            //广告未准备好
            callBack.showNextAdv(ULModuleBaseAdv.advType.typeVideo, data, isStopDispatch);
            ULEventDispatcher.getInstance().dispatchEventWith("eventShowHuaweiAdvCallBack", "adv not ready");
            //需要报告统计错误
            ULEventDispatcher.getInstance().dispatchEventWith("eventULAccountTask", ULTool.getStrArray(String.valueOf(3), TAG, "video", "failed", "adv not ready", advGroupId, advId, advEventDesc, "", getAdPlatformId()));
        }
    }

    @Override
    protected void init() {
        ULLog.i(TAG, PRE_TAG+"初始化华为视频请求对象:" + getAdPlatformId());
        adLoader=new RewardAdLoader(activity,new String[]{getAdPlatformId()});
        // Capacity 4 matches the count that load requests.
        rewardAdQueue=new ArrayBlockingQueue<>(4);
        adListener= new RewardAdListener() {
            /**
             * 广告加载完成并返回广告对象
             * 加载多个广告，返回数组中的多个广告对象
             * 有效且未展示过的广告放入缓存队列
             *
             * @param ads 广告对象
             */
            @Override
            public void onAdsLoaded(Map<String, List<IRewardAd>> ads) {
                ULLog.i(TAG,PRE_TAG+"onAdsLoaded:");
                // The loading flag is cleared before the empty checks, so an empty result still
                // lets the next load run.
                setLoading(false);
                if (ads == null || ads.isEmpty()) {
                    return;
                }
                // Only the list under this wrapper's platform id is read; any other keys in the
                // map are ignored.
                List<IRewardAd> rewardList = ads.get(getAdPlatformId());
                if (rewardList == null || rewardList.isEmpty()) {
                    return;
                }
                ULLog.i(TAG,PRE_TAG+"rewardListSize:" + rewardList.size());

                for (int i = 0; i < rewardList.size(); i++) {
                    IRewardAd ad = rewardList.get(i);
                    // Drops ads that are invalid, expired or already shown, so show never polls
                    // one of them.
                    if (ad.isValid() && !ad.isExpired() && !ad.hasShown()) {
                        rewardAdQueue.add(ad);
                    }
                }
            }
            /**
             * 广告加载失败
             *
             * @param errorCode 错误码
             */
            @Override
            public void onAdFailed(int errorCode) {
                ULLog.i(TAG,PRE_TAG+"onAdFailed:code=" + errorCode);
                // No retry happens here; the next attempt comes from show, onAdClosed or
                // onAdError.
                setLoading(false);
            }
        };
        adLoader.setListener(adListener);
        adStatusListener=new IRewardAdStatusListener(){
            /**
             * 此广告展示时调用该方法
             **/
            public void onAdShown() {
                ULLog.i(TAG, PRE_TAG+"onAdShown");
                // Completed and clicked are reset on each display, so they describe only the
                // current playback.
                setShowing(true);
                setCompleted(false);
                setClicked(false);
                callBack.showAdv(ULModuleBaseAdv.advType.typeVideo,advJson);
                // Game sound is paused here and resumed in onAdClosed.
                callBack.pauseSound();
                ULEventDispatcher.getInstance().dispatchEventWith("eventULAccountTask", ULTool.getStrArray(String.valueOf(3), TAG, "video", "playStart", "", advGroupId, advId, advEventDesc, "", getAdPlatformId()));

            }

            /**
             * 用户点击广告时调用该方法
             **/
            public void onAdClicked() {
                ULLog.i(TAG, PRE_TAG+"onAdClicked");
                if (!isClicked()) {
                    callBack.showClicked(ULModuleBaseAdv.advType.typeVideo, advJson);
                    ULEventDispatcher.getInstance().dispatchEventWith("eventULAccountTask", ULTool.getStrArray(String.valueOf(3), TAG, "video", "clicked", "", advGroupId, advId, advEventDesc, "", getAdPlatformId()));
                }else{
                    ULLog.i(TAG, PRE_TAG+"视频点击过了");
                }
                setClicked(true);
            }

            /**
             * 当广告素材播放完成时调用该方法
             **/
            public void onAdCompleted() {
                ULLog.i(TAG, PRE_TAG+"onAdCompleted");
                // Marks the playback complete, so that onAdClosed reports success.
                setCompleted(true);
                ULEventDispatcher.getInstance().dispatchEventWith("eventULAccountTask", ULTool.getStrArray(String.valueOf(3), TAG, "video", "playCompletion", "", advGroupId, advId, advEventDesc, "", getAdPlatformId()));
            }

            /**
             * 用户关闭广告时调用该方法
             **/
            public void onAdClosed() {
                ULLog.i(TAG, PRE_TAG+"onAdClosed");
                callBack.resumeSound();
                setShowing(false);
                // showClose and the "success" record are sent only if onAdCompleted or onRewarded
                // set completed, so closing early gives neither.
                if (isCompleted()){
                    callBack.showClose(ULModuleBaseAdv.advType.typeVideo,advJson);
                    ULEventDispatcher.getInstance().dispatchEventWith("eventULAccountTask", ULTool.getStrArray(String.valueOf(3), TAG, "video", "success", "", advGroupId, advId, advEventDesc, "", getAdPlatformId()));
                }
                // Refills the cache after every close, so the next show usually finds an ad.
                load();
            }

            @Override
            public void onRewarded() {
                /**
                 * 广告播放完成后会调用该方法，可以调用此接口发放奖励给用户
                 */
                ULLog.i(TAG, PRE_TAG+"onRewarded");
                // Also sets completed, so a reward counts as success at close even if
                // onAdCompleted never arrived.
                setCompleted(true);
            }

            /**
             * 广告播放异常时调用该方法
             **/
            public void onAdError(int errCode, int newcode) {
                ULLog.e(TAG, PRE_TAG+"onAdError:code={"+errCode+","+newcode+"},广告播放异常");
                callBack.showFailed(ULModuleBaseAdv.advType.typeVideo, advJson);
                ULEventDispatcher.getInstance().dispatchEventWith("eventShowHuaweiAdvCallBack", "code={" + errCode + "," + newcode + "}");
                ULEventDispatcher.getInstance().dispatchEventWith("eventULAccountTask", ULTool.getStrArray(String.valueOf(3), TAG, "video", "failed", "广告播放异常code={" + errCode + "," + newcode + "}", advGroupId, advId, advEventDesc, "", getAdPlatformId()));
                // Reloads after a playback error so the cache is refilled; the failed ad was
                // already removed from the queue by show.
                load();

            }
        };

        // Preloads right away, so the first show can find an ad in the queue.
        load();
    }

    /**
     * Empty, so the loader and any queued ads stay in place.
     */
    @Override
    public void destroy() {

    }


}

/*
 * Connects the HiAd ad SDK to the module's ad framework for splash, video, banner and interstitial
 * ads. Each show request is posted to the main thread, where it picks a slot id from '|'-separated
 * config values and asks ULAdvWrapperManager for a typed wrapper tied to the shared callBack. It
 * then reports the request and either shows the ad or passes the request to the next ad source and
 * reports the failure. Wrappers send their results back through callBack to the base class. The
 * event routes to the show and close methods exist only after initModuleAdv has run addListener,
 * and closeAdv and onSplashResume act only on wrappers kept from an earlier show call.
 */
package cn.norrovia.module.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.MotionEvent;

import cn.norrovia.base.ULApplication;
import cn.norrovia.base.ULLog;
import cn.norrovia.base.ULModuleBaseAdv;
import cn.norrovia.base.ULRequestManager;
import cn.norrovia.base.NorroViaManager;
import cn.norrovia.base.ULSplashActivity;
import cn.norrovia.base.myinterface.ULILifeCycle;
import cn.norrovia.base.myinterface.ULISplashLifeCycle;
import cn.norrovia.events.ULEvent;
import cn.norrovia.events.ULEventDispatcher;
import cn.norrovia.utils.ULTool;

import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;
import com.huawei.hms.ads.ExSplashServiceConnection;
import com.huawei.openalliance.ad.inter.HiAd;

/**
 * Both lifecycle interfaces are implemented, but onSplashResume is the only hook with a body.
 */
public class ULHuaweiAdv extends ULModuleBaseAdv implements ULILifeCycle,
		ULISplashLifeCycle {
	/**
	 * Besides logging, TAG is passed to getAdvWrapper as the owner key and is the second field of
	 * every report.
	 */
	private static final String TAG = "ULHuaweiAdv";
	/**
	 * Together with EX_SPLASH_PACKAGE this builds an explicit intent: setting the package limits
	 * the bind to that one app instead of any app that declares the action.
	 */
	private static final String EX_SPLASH_ACTION = "com.huawei.hms.ads.EXSPLASH_SERVICE";
	private static final String EX_SPLASH_PACKAGE = "com.huawei.hwid";
	
	/**
	 * Each wrapper field is overwritten on every show of its type and stays null until the first
	 * one. mSplashWrapper is read again by onSplashResume and mBannerWrapper by closeAdv.
	 */
	private ULHuaweiSplashWrapper mSplashWrapper;
	private ULHuaweiVideoWrapper mVideoWrapper;
	private ULHuaweiBannerWrapper mBannerWrapper; 
	private ULHuaweiInterstitialWrapper mInterstitialWrapper;
	/**
	 * Every wrapper event is forwarded unchanged to the base-class method of the same name. The
	 * ULHuaweiAdv.this qualifier is required, because an unqualified showAdv(type,json) would
	 * resolve to the callback's own method and call itself.
	 */
	private ULIAdvWrapperCallBack callBack = new ULIAdvWrapperCallBack() {
		
		@Override
		public void showAdv(advType type, JsonObject json) {
			ULHuaweiAdv.this.showAdv(type,json);		
		}
		@Override
		public void showClicked(advType type, JsonObject json) {
			ULHuaweiAdv.this.showClicked(type,json);
			
		}
		
		@Override
		public void showClose(advType type, JsonObject json) {
			ULHuaweiAdv.this.showClose(type,json);
			
		}
		
		@Override
		public void showFailed(advType type, JsonObject json) {
			ULHuaweiAdv.this.showFailed(type,json);
			
		}
		
		@Override
		public void showNextAdv(advType type, JsonObject json, boolean isStopDispatch) {
			ULHuaweiAdv.this.showNextAdv(type,json,isStopDispatch);
			
		}
		@Override
		public void showCloseResultSuccess(JsonValue json) {
			ULHuaweiAdv.this.showCloseResultSuccess(json);
			
		}
		
		@Override
		public void showCloseResultFailed(JsonValue json) {
			ULHuaweiAdv.this.showCloseResultFailed(json);
			
		}
		
		@Override
		public void pauseSound() {
			ULHuaweiAdv.this.pauseSound();
			
		}
		
		@Override
		public void resumeSound() {
			ULHuaweiAdv.this.resumeSound();
			
		}
	};
	/**
	 * The three JSON entry points return null for every input, so requests reach this module only
	 * through the show and close methods.
	 */
	@Override
	public String onJsonRpcCall(String json) {
		return null;
	}
	
	@Override
	public String onJsonAPI(String json) {
		return null;
	}
	
	@Override
	public JsonObject onResultChannelInfo(JsonObject json) {
		return null;
	}
	
	/**
	 * Registers the event routes before anything else, then turns on HiAd logging at the Log.DEBUG
	 * level using the application context.
	 */
	@Override
	public void initModuleAdv() {
		ULLog.i(TAG,"initModuleAdv");
		addListener();
		//华为广告
		HiAd.getInstance(ULApplication.getMApplication()).initLog(true,Log.DEBUG);
	}
	
	/**
	 * Gift, embedded, icon and url are the types handed to setDisableAdvPriority; their show
	 * methods below have empty bodies.
	 */
	@Override
	public void onConstructorAdv() {
		setDisableAdvPriority(advType.typeGift,advType.typeEmbedded,
				advType.typeIcon,advType.typeUrl);
		
	}
	
	/**
	 * Returns at once; all work runs later on the main thread, so the caller gets no result and
	 * any exception is thrown on that thread.
	 */
	@Override
	public void showSplashAdv(final JsonValue objectData) {
		final JsonObject json=objectData.asObject();
//		1). 创建处理器对象
		Handler handler = new Handler(Looper.getMainLooper());
		// Posting to the main looper lets the wrapper be created and shown on the UI thread
		// whichever thread called in.
		handler.post(new Runnable() {
			@Override
			public void run() {
				String adId=ULTool.getCopOrConfigString("s_sdk_adv_huawei_splashid","");
				String adIdProbability=ULTool.getCopOrConfigString("s_sdk_adv_huawei_splashid_probability","");
				// The pattern "\\|" is the regex for a literal pipe, so both config values are
				// '|'-separated lists. The string returned is the one id used for the request and
				// for every report below.
				String requestId=ULTool.getProbabilityParamBySplit(adId,adIdProbability,"\\|");
				// The splash wrapper is built on the splash activity's static reference, while the
				// other ad types use the game activity.
				mSplashWrapper=(ULHuaweiSplashWrapper) ULAdvWrapperManager.getAdvWrapper(ULSplashActivity.splashActivity,
						TAG,requestId,callBack,ULHuaweiSplashWrapper.class);
				// The payload must hold a string advId: minimal-json's get returns null for a
				// missing member, and asString would then throw.
				String advId = json.get("advId").asString();
  				String  advGroupId=getBaseAdvInfoGroupIdById(advId);
  				String  advPositionId=ULTool.GetJsonVal(json,"tag","");
  				boolean isStopDispatch=ULTool.GetJsonValBoolean(json,"isStopDispatch",false);
  				// Request report as ten strings: "3", TAG, ad type, stage, an empty message, group
  				// id, advId, position tag, an empty field and requestId. The failure report keeps
  				// this layout and changes only the stage to "failed" and the message to the error
  				// text.
  				ULEventDispatcher.getInstance().dispatchEventWith("eventULAccountTask",ULTool.getStrArray(
  						String.valueOf(3),
  						TAG,
  						"splash",
  						"branchAdvRequest",
  						"",
  						advGroupId,
  						advId,
  						advPositionId,
  						"",
  						requestId
  						));
  				// With no wrapper, the request goes to the next source first, honouring
  				// isStopDispatch from the payload (default false). A text event and the failure
  				// report are sent after that.
  				if(mSplashWrapper==null){
  					showNextAdv(advType.typeSplash,json,isStopDispatch);
					ULEventDispatcher
							.getInstance()
							.dispatchEventWith("eventShowHuaweiAdvCallBack","无法获取华为开屏请求对象:splashId="+requestId);
					ULEventDispatcher.getInstance().dispatchEventWith("eventULAccountTask",ULTool.getStrArray(
							String.valueOf(3),
							TAG,
							"splash",
							"failed",
							"无法获取华为开屏请求对象:splashId="+requestId,
							advGroupId,
							advId,
							advPositionId,
							"",
							requestId
							));
  				}else{
					mSplashWrapper.show(json);
  				}
			}
		});

	}
	
	/**
	 * Same steps as showSplashAdv, using the video config keys, the game activity as context and a
	 * log line before the fallback.
	 */
	@Override
	public void showVideoAdv(final JsonValue objectData) {
		final JsonObject json=objectData.asObject();
//		1). 创建处理器对象
		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {
		    
		    @Override
		    public void run() {
				String vId=ULTool.getCopOrConfigString("s_sdk_adv_huawei_videoid","");
				String vIdProbability=ULTool.getCopOrConfigString("s_sdk_adv_huawei_videoid_probability","");
				String requestId=ULTool.getProbabilityParamBySplit(vId,vIdProbability,"\\|");
				mVideoWrapper=(ULHuaweiVideoWrapper) ULAdvWrapperManager.getAdvWrapper(NorroViaManager.getGameActivity(),
						TAG,requestId,callBack,ULHuaweiVideoWrapper.class);
				String advId = json.get("advId").asString();
  				String  advGroupId=getBaseAdvInfoGroupIdById(advId);
  				String  advPositionId=ULTool.GetJsonVal(json,"tag","");
  				boolean isStopDispatch=ULTool.GetJsonValBoolean(json,"isStopDispatch",false);
  				ULEventDispatcher.getInstance().dispatchEventWith("eventULAccountTask",ULTool.getStrArray(
  						String.valueOf(3),
  						TAG,
  						"video",
  						"branchAdvRequest",
  						"",
  						advGroupId,
  						advId,
  						advPositionId,
  						"",
  						requestId
  						));

  				// The fallback order matches the splash path: showNextAdv first, then the text
  				// event and the "failed" report.
  				if(mVideoWrapper==null){
  					ULLog.i(TAG,"无法获取华为视频请求对象:videoId="+requestId);
  					showNextAdv(advType.typeVideo,json,isStopDispatch);
					ULEventDispatcher
							.getInstance()
							.dispatchEventWith("eventShowHuaweiAdvCallBack","无法获取华为视频请求对象:videoId="+requestId);
					ULEventDispatcher.getInstance().dispatchEventWith("eventULAccountTask",ULTool.getStrArray(
							String.valueOf(3),
							TAG,
							"video",
							"failed",
							"无法获取华为视频请求对象:videoId="+requestId,
							advGroupId,
							advId,
							advPositionId,
							"",
							requestId
							));
  				}else{
					mVideoWrapper.show(json);
  				}
		    }
		});
	}
	
	/**
	 * Same steps as showVideoAdv with the banner keys. The early return takes the place of an else
	 * branch, so show runs only when a wrapper exists.
	 */
	@Override
	public void showBannerAdv(final JsonValue objectData) {
		final JsonObject json=objectData.asObject();
//		1). 创建处理器对象
		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {
		    
		    @Override
		    public void run() {
				String bId=ULTool.getCopOrConfigString("s_sdk_adv_huawei_bannerid","");
				String bIdProbability=ULTool.getCopOrConfigString("s_sdk_adv_huawei_bannerid_probability","");
				String requestId=ULTool.getProbabilityParamBySplit(bId,bIdProbability,"\\|");
				mBannerWrapper=(ULHuaweiBannerWrapper) ULAdvWrapperManager.getAdvWrapper(NorroViaManager.getGameActivity(),
						TAG,requestId,callBack,ULHuaweiBannerWrapper.class);
				String advId =json.get("advId").asString();
  				String  advGroupId=getBaseAdvInfoGroupIdById(advId);
  				String  advPositionId=ULTool.GetJsonVal(json,"tag","");
  				boolean isStopDispatch=ULTool.GetJsonValBoolean(json,"isStopDispatch",false);
  				ULEventDispatcher.getInstance().dispatchEventWith("eventULAccountTask",ULTool.getStrArray(
  						String.valueOf(3),
  						TAG,
  						"banner",
  						"branchAdvRequest",
  						"",
  						advGroupId,
  						advId,
  						advPositionId,
  						"",
  						requestId
  						));
    			if(mBannerWrapper==null){
					ULLog.i(TAG,"无法获取华为banner请求对象:bannerId="+requestId);
					showNextAdv(advType.typeBanner,json,isStopDispatch);
					ULEventDispatcher
							.getInstance()
							.dispatchEventWith("eventShowHuaweiAdvCallBack","无法获取华为banner请求对象:bannerId="+requestId);
					ULEventDispatcher.getInstance().dispatchEventWith("eventULAccountTask",ULTool.getStrArray(
							String.valueOf(3),
							TAG,
							"banner",
							"failed",
							"无法获取华为banner请求对象:bannerId="+requestId,
							advGroupId,
							advId,
							advPositionId,
							"",
							requestId
							));
					return;
				}
				mBannerWrapper.show(json);
		    }
		});	

	}
	
	/**
	 * Same steps as showBannerAdv with the interstitial keys and "interstitial" as the reported
	 * type.
	 */
	@Override
	public void showInterstitialAdv(final JsonValue objectData) {
		final JsonObject json=objectData.asObject();
//		1). 创建处理器对象
		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {
		    
		    @Override
		    public void run() {
				String iId=ULTool.getCopOrConfigString("s_sdk_adv_huawei_interid","");
				String iIdProbability=ULTool.getCopOrConfigString("s_sdk_adv_huawei_interid_probability","");
				String requestId=ULTool.getProbabilityParamBySplit(iId,iIdProbability,"\\|");
				mInterstitialWrapper=(ULHuaweiInterstitialWrapper) ULAdvWrapperManager.getAdvWrapper(NorroViaManager.getGameActivity(),
						TAG,requestId,callBack,ULHuaweiInterstitialWrapper.class);
				String advId = json.get("advId").asString();
  				String  advGroupId=getBaseAdvInfoGroupIdById(advId);
  				String  advPositionId=ULTool.GetJsonVal(json,"tag","");
  				boolean isStopDispatch=ULTool.GetJsonValBoolean(json,"isStopDispatch",false);
  				ULEventDispatcher.getInstance().dispatchEventWith("eventULAccountTask",ULTool.getStrArray(
  						String.valueOf(3),
  						TAG,
  						"interstitial",
  						"branchAdvRequest",
  						"",
  						advGroupId,
  						advId,
  						advPositionId,
  						"",
  						requestId
  						));
  				
  				if(mInterstitialWrapper==null){
					ULLog.i(TAG,"无法获取华为插屏请求对象:interId="+requestId);
					showNextAdv(advType.typeInterstitial,json,isStopDispatch);
					ULEventDispatcher
							.getInstance()
							.dispatchEventWith("eventShowHuaweiAdvCallBack","无法获取华为插屏请求对象:interId="+requestId);
					ULEventDispatcher.getInstance().dispatchEventWith("eventULAccountTask",ULTool.getStrArray(
							String.valueOf(3),
							TAG,
							"interstitial",
							"failed",
							"无法获取华为插屏请求对象:interId="+requestId,
							advGroupId,
							advId,
							advPositionId,
							"",
							requestId
							));
					return;
				}
				mInterstitialWrapper.show(json);
		    }
		});	
	
		
	}
	
	/**
	 * Feed, icon, url, embedded and gift requests are accepted and ignored.
	 */
	@Override
	public void showFeedAdv(JsonValue objectData) {
		
	}
	
	@Override
	public void showIconAdv(JsonValue objectData) {
		
	}
	
	@Override
	public void showUrlAdv(JsonValue objectData) {
		
	}
	
	@Override
	public void showEmbeddedAdv(JsonValue objectData) {
		
	}
	
	@Override
	public void showGiftAdv(JsonValue objectData) {
		
	}
	
	/**
	 * Only a banner can be closed: advId is looked up to a type name, and every other type, or a
	 * missing advId (read as ""), does nothing.
	 */
	@Override
	public void closeAdv(JsonValue objectData) {
		JsonObject json=objectData.asObject();
		String advId=ULTool.GetJsonVal(json,"advId","");
		String advTypeName= getBaseAdvInfoTypeById(advId);				
		if("banner".equals(advTypeName)){
			// When getRequestTaskState returns true for "/c/openAdv" with this payload, a banner
			// failure is reported before the hide. The hide still runs afterwards if a banner
			// wrapper exists.
			if(ULRequestManager.getRequestTaskState("/c/openAdv", objectData.asObject())){
				ULLog.e(TAG, "banner请求中被强制中断,直接返回失败");
				showFailed(advType.typeBanner, json);
			}
			// mBannerWrapper is null until showBannerAdv has obtained a wrapper, so a close before
			// any banner show only does the check above.
			if(null!=mBannerWrapper){
				mBannerWrapper.hide(json,true);
			}		
		}
	}
	
	@Override
	public void onInitModule() {
		ULLog.i(TAG,"onInitModule");
		// Runs at the game activity's create, after the privacy question is answered, so the
		// first start sends the user's answer.
		// 把用户的隐私协议同意状态告诉广告套件的开屏服务
		Intent exSplashIntent = new Intent(EX_SPLASH_ACTION).setPackage(EX_SPLASH_PACKAGE);
		// The bind uses the application context, so it does not depend on any activity.
		// BIND_AUTO_CREATE starts the target service if it is not running. The connection object
		// comes from the ads library and is not kept in a field.
		ULApplication.getMApplication().bindService(exSplashIntent,
				new ExSplashServiceConnection(ULApplication.getMApplication()), Context.BIND_AUTO_CREATE);
	}
	
	/**
	 * Only logs; no wrapper is released and no listener is removed here.
	 */
	@Override
	public void onDisposeModule() {
		ULLog.i(TAG,"onDisposeModule");
		
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		
	}
	
	/**
	 * The three show routes register at priority -1 and call stopImmediatePropagation before
	 * showing, so the dispatcher is told not to pass those events on.
	 */
	private void addListener(){   
		ULEventDispatcher.getInstance().addEventListener("eventShowHuaweiVideoAdv", -1, new ULEvent.EventCallBack() {
			@Override
			public void callEvent(ULEvent event) {
				event.stopImmediatePropagation();
				showVideoAdv((JsonValue)event.data);
			}
		}); 
		
		ULEventDispatcher.getInstance().addEventListener("eventShowHuaweiBannerAdv", -1, new ULEvent.EventCallBack() {
			@Override
			public void callEvent(ULEvent event) {
				event.stopImmediatePropagation();
				showBannerAdv((JsonValue)event.data);
			}
		}); 
		ULEventDispatcher.getInstance().addEventListener("eventShowHuaweiInterAdv", -1, new ULEvent.EventCallBack() {
			@Override
			public void callEvent(ULEvent event) {
				event.stopImmediatePropagation();
				showInterstitialAdv((JsonValue)event.data);
			}
		}); 
		// Unlike the show routes, the close route does not stop propagation.
		ULEventDispatcher.getInstance().addEventListener("/c/closeAdv", -1, new ULEvent.EventCallBack() {
			@Override
			public void callEvent(ULEvent event) {
				closeAdv((JsonValue)event.data);
			}
		}); 
	}
	
	/**
	 * The activity lifecycle hooks from here to onBackPressed have empty bodies; ads get no pause
	 * or resume calls from the game activity.
	 */
	@Override
	public void onCreate() {
		
	}
	
	@Override
	public void onStart() {
		
	}
	
	@Override
	public void onRestart() {
		
	}
	
	@Override
	public void onResume() {
		
	}
	
	@Override
	public void onPause() {
		
	}
	
	@Override
	public void onStop() {
		
	}
	
	@Override
	public void onDestroy() {
		
	}
	
	@Override
	public void onAttachedToWindow() {
		
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
	}
	
	@Override
	public void onNewIntent(Intent intent) {
		
	}
	
	@Override
	public void onBackPressed() {
		
	}

	/**
	 * The splash create, start, restart and stop hooks have empty bodies.
	 */
	@Override
	public void onSplashCreate() {
		
	}

	@Override
	public void onSplashStart() {
		
	}

	@Override
	public void onSplashRestart() {
		
	}

	@Override
	public void onSplashStop() {
		
	}
	/**
	 * The three show-result hooks are empty; results reach the base class through callBack
	 * instead.
	 */
	@Override
	public void onShowCancel(advType advType) {
		
	}
	@Override
	public void onShowFailed(advType advType) {
		
	}
	@Override
	public void onShowSuccess(advType advType) {
		
	}
	@Override
	public void onSplashDestroy() {
	}
	
	@Override
	public void onSplashPause() {
	}
	
	/**
	 * Only a splash wrapper created by an earlier showSplashAdv receives the resume; before that
	 * the field is null and nothing happens.
	 */
	@Override
	public void onSplashResume() {
		if(mSplashWrapper!=null){
			mSplashWrapper.onResume();
		}
	}
	
	@Override
	public void onSplashDispatchTouchEvent(MotionEvent ev) {
		
	}
	
	@Override
	public void onSplashActivityResult(int requestCode, int resultCode, Intent intent) {
	}
}

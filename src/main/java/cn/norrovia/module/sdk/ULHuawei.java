/*
 * Plugs the ULHuaweiSdk wrapper into the module framework as a channel SDK handling login,
 * payment, reissue and the floating window. onInitModule registers event listeners, initializes
 * the SDK, installs pay and login callbacks, and starts a silent login. Payment requests reach
 * onOpenPay through events; if the user is not logged in, the request is stored in static fields
 * and replayed by the login listener after a successful login. Pay outcomes flow from the SDK
 * callback into payResult and, through onPayResult, become "eventULAccountTask" reports carrying
 * the price saved in mPrice. Activity results are routed back to the SDK by request code.
 */
package cn.norrovia.module.sdk;

import android.content.Intent;
import android.content.res.Configuration;

import cn.norrovia.base.ULLog;
import cn.norrovia.base.ULModuleBaseSdk;
import cn.norrovia.base.NorroViaManager;
import cn.norrovia.base.myinterface.ULILifeCycle;
import cn.norrovia.events.ULEvent;
import cn.norrovia.events.ULEventDispatcher;
import cn.norrovia.utils.ULTool;
import cn.norrovia.utils.ULVerifyPayStatus;

import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;

/**
 * 华为接入
 */
public class ULHuawei extends ULModuleBaseSdk implements ULILifeCycle {
    private static final String TAG = "ULHuawei";

    @Override
    public void onInitModule() {
        ULLog.i(TAG, "onInitModule");
        // Claims channel pay priority for this module.
        ulPriority.setPayPriority(PAY_PRIORITY_CHANNEL);
        ulPriority.setExitPriority(-2);
        addListener();
        // Turns off ULVerifyPayStatus verification for this channel.
        ULVerifyPayStatus.isCanVerify = false;

        ULHuaweiSdk.getInstance().init(NorroViaManager.getGameActivity());
        ULHuaweiSdk.getInstance().checkUpdate(NorroViaManager.getGameActivity());
        // Both callbacks are installed before silentLogin, so a login result delivered through the
        // listener finds it set.
        setPayCallBack();
        setLoginListener();
        ULHuaweiSdk.getInstance().silentLogin(NorroViaManager.getGameActivity());
    }

    private void addListener() {
        ULEventDispatcher.getInstance().addEventListener("eventShowChannelPay", -1, new ULEvent.EventCallBack() {
            @Override
            public void callEvent(ULEvent event) {
                // Registered at priority -1. Stopping immediate propagation keeps other listeners
                // for the same event from also handling it.
                event.stopImmediatePropagation();
                onOpenPay((JsonValue) event.data);
            }
        });
        // A second event name that leads to the same onOpenPay path as eventShowChannelPay.
        ULEventDispatcher.getInstance().addEventListener("eventOpenHuaweiPay", -1, new ULEvent.EventCallBack() {
            @Override
            public void callEvent(ULEvent event) {
                event.stopImmediatePropagation();
                onOpenPay((JsonValue) event.data);
            }
        });
        ULEventDispatcher.getInstance().addEventListener("eventOpenReissue", -1, new ULEvent.EventCallBack() {
            @Override
            public void callEvent(ULEvent event) {
                event.stopImmediatePropagation();
                // Reissue asks the SDK for orders, passing true as the first argument.
                ULHuaweiSdk.getInstance().getOrder(true, NorroViaManager.getGameActivity());
            }
        });
    }

    private void setPayCallBack() {
        // Maps each SDK pay outcome onto payResult with the matching payState, lets the SDK look
        // up pay-point data through this module, and ignores the exit callbacks.
        PayCallback payCallback = new PayCallback() {
            @Override
            public void paySuccess(JsonObject pay, boolean sub) {
                payResult(payState.paySuccess, pay, sub);
            }

            @Override
            public void payCancel(JsonObject pay, boolean sub) {
                payResult(payState.payCancel, pay, sub);
            }

            @Override
            public void payFailed(JsonObject pay, boolean sub) {
                payResult(payState.payFailed, pay, sub);
            }

            @Override
            public JsonObject getPayInfoObj(String key) {
                return ULHuawei.this.getPayInfoObj(key);
            }

            @Override
            public void exitCancel(JsonValue exit) {
            }

            @Override
            public void exitConfirm(JsonValue exit) {
            }
        };
        ULHuaweiSdk.getInstance().setPayCallback(payCallback);
    }

    //登录回调
    public void setLoginListener() {
        // A successful login resumes the payment onOpenPay blocked, using the saved mPayParams,
        // once: isPayBlocked is cleared before this payV4 call.
        ULHuaweiSdk.LoginListener loginListener = new ULHuaweiSdk.LoginListener() {
            @Override
            public void success() {
                //登录之后判断支付是否被拦截
                if (isPayBlocked) {
                    isPayBlocked = false;
                    ULHuaweiSdk.getInstance().payV4(NorroViaManager.getGameActivity(), mPayParams);
                }
            }

            @Override
            public void failed(String tips) {
                // Only a toast is shown. isPayBlocked stays true, so a later successful login
                // still resumes the pending payment.
                ULTool.showToast(NorroViaManager.getGameActivity(), "登录失败");
            }

        };
        ULHuaweiSdk.getInstance().setLoginListener(loginListener);
    }

    @Override
    public void onDisposeModule() {
        ULLog.e(TAG, "onDisposeModule");
    }

    // 返回渠道信息
    @Override
    public JsonObject onResultChannelInfo(JsonObject info) {
        // 合并计费点
        JsonObject info_pay_data = ULTool.GetJsonValObject(info, "payInfo", null);
        // When the console sent pay points, they are merged with the local
        // s_sdk_pay_huawei_pay_info object. Otherwise the local object is used if present. The
        // info object is changed in place and the method returns null.
        if (null != info_pay_data) { // 控制台返回了计费点数据，则合并
            info.set("payInfo", ULTool.mergeJson(
                    info_pay_data,
                    getPayInfoObj("s_sdk_pay_huawei_pay_info"),
                    false));
        } else { // 控制台无计费点数据，则使用本地计费点
            if (null != getPayInfoObj("s_sdk_pay_huawei_pay_info")) {
                info.set("payInfo", getPayInfoObj("s_sdk_pay_huawei_pay_info"));
            }
        }
        return null;
    }

    /**
     * Static state shared between onOpenPay, the login listener and onPayResult. Each new pay
     * request overwrites it.
     */
    private static JsonObject mPayParams;
    private static String mPrice = "";
    private static boolean isPrePay = false;
    //true就是需要对支付进行拦截，支付前需要先登录
    private static boolean isPayBlocked = false;

    @Override
    public void onOpenPay(JsonValue jsonValue) {
        // The requestPay task is dispatched before the login check, so it is reported even when
        // the payment is blocked.
        ULEventDispatcher.getInstance().dispatchEventWith("eventULAccountTask",
                ULTool.getStrArray(
                        String.valueOf(2),
                        "",
                        "",
                        "",
                        "requestPay")
        );

        mPayParams = jsonValue.asObject();
        String payId = ULTool.GetJsonVal(mPayParams, "payId", "");

        // 计费点价格以分为单位，换算为元
        mPrice = String.valueOf(Float.parseFloat(ULTool.GetJsonVal(ULTool.GetJsonValObject(getPayInfoObj("s_sdk_pay_huawei_pay_info"),
                payId, null), "price", "0")) / 100);

        // Without a login, the request is parked: silent login is retried, isPayBlocked is set,
        // and the login listener calls payV4 with the saved mPayParams.
        if (!ULHuaweiSdk.getInstance().isLogin()) {
            ULHuaweiSdk.getInstance().silentLogin(NorroViaManager.getGameActivity());
            ULTool.showToast(NorroViaManager.getGameActivity(), "支付前需要登录");
            isPayBlocked = true;
            return;
        }
        isPayBlocked = false;
        ULHuaweiSdk.getInstance().payV4(NorroViaManager.getGameActivity(), mPayParams);
    }

    @Override
    public void onPayResult(payState state) {
        // Each outcome sends the same task array with the module name and the stored mPrice,
        // differing only in the final status string. Other states send nothing.
        switch (state) {
            case paySuccess:
                ULEventDispatcher.getInstance().dispatchEventWith("eventULAccountTask",
                        ULTool.getStrArray
                                (String.valueOf(2),
                                        "ULHuawei",
                                        "",
                                        mPrice,
                                        "success")
                );
                break;
            case payFailed:
                ULEventDispatcher.getInstance().dispatchEventWith("eventULAccountTask",
                        ULTool.getStrArray
                                (String.valueOf(2),
                                        "ULHuawei",
                                        "",
                                        mPrice,
                                        "failed"));
                break;
            case payCancel:
                ULEventDispatcher.getInstance().dispatchEventWith("eventULAccountTask",
                        ULTool.getStrArray
                                (String.valueOf(2),
                                        "ULHuawei",
                                        "",
                                        mPrice,
                                        "cancel"));
                break;
            default:
                break;
        }
    }

    //=============================下面是活动管理器回调===========================================
    @Override
    public void onResume() {
        // The SDK floating window is shown while the activity is resumed and hidden on pause.
        ULHuaweiSdk.getInstance().showFloatWindow();
    }


    @Override
    public void onPause() {
        ULHuaweiSdk.getInstance().hideFloatWindow();
    }

    @Override
    public void onNewIntent(Intent intent) {
    }

    @Override
    public void onCreate() {
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onStop() {
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public void onRestart() {
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    }

    @Override
    public void onAttachedToWindow() {
    }

    @Override
    public void onBackPressed() {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Pay results go to handlePayResult and sign-in results to handleSignInResult. Any other
        // request code is only logged.
        switch (requestCode) {
            case ULHuaweiSdk.REQUEST_PAY:
                // 处理支付结果
                ULHuaweiSdk.getInstance().handlePayResult(NorroViaManager.getGameActivity(), data);
                break;
            case ULHuaweiSdk.REQUEST_SIGN_IN:
                // 处理登录获取到的帐号信息
                ULHuaweiSdk.getInstance().handleSignInResult(data);
                break;
            default:
                ULLog.i(TAG, "unknown requestCode in onActivityResult:" + requestCode);
                break;
        }
    }

    @Override
    public sortLoopLevel getSortLevel() {
        return null;
    }

    @Override
    public void onExitGame(JsonValue exitInfo) {
    }

    @Override
    public void onExitGameResult(exitState state) {
    }

    @Override
    public String onJsonAPI(String method) {
        return null;
    }

    @Override
    public String onJsonRpcCall(String method) {
        return null;
    }

    @Override
    public void onOpenMoreGame(JsonValue moreGameInfo) {
    }

}

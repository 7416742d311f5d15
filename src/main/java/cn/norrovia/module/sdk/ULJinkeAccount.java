/*
 * Bridges a third-party account and payment SDK (Initialization) into the module framework. On
 * init it reads a config flag that turns on the LimitUtils limiter, starts the SDK against the
 * game activity, registers login and pay listeners, and shows the login screen. Each login result
 * is stored in the static fields and announced with "isJinkeLoginCallback". Pay requests arrive as
 * "eventJinkePayRequest" events and reach the SDK only when the limiter allows the amount.
 * Successful payments feed their reported amount back to the limiter, and activity lifecycle calls
 * are forwarded to the SDK and, when the flag is on, to the limiter.
 */
package cn.norrovia.module.sdk;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;

import cn.norrovia.base.ULConfig;
import cn.norrovia.base.ULLog;
import cn.norrovia.base.ULModuleBaseSdk;
import cn.norrovia.base.NorroViaManager;
import cn.norrovia.base.myinterface.ULILifeCycle;
import cn.norrovia.events.ULEvent;
import cn.norrovia.events.ULEventDispatcher;
import cn.norrovia.utils.ULTool;

import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;
import com.quanorix.Initialization;
import com.quanorix.LoginListener;
import com.quanorix.PayListener;
import com.ixtenix.talkingfriends.jinke.LimitUtils;
import com.ixtenix.talkingfriends.jinke.listener.IsVerificationCallBack;
import com.ixtenix.talkingfriends.jinke.listener.LoaderIsVerifyListener;

import org.json.JSONException;
import org.json.JSONObject;

public class ULJinkeAccount extends ULModuleBaseSdk implements ULILifeCycle {
    private static final String TAG = "ULJinkeAccount";
    private Activity mainActivity;
    /**
     * Set by every login callback: the SDK's open id on success, an empty string on error. It is
     * static, so other classes can read it after the login event fires.
     */
    public static String mOpenId = "";
    /**
     * Becomes true after the first login callback of either outcome and is never reset in this
     * class.
     */
    public static boolean isLoginCallback = false;
    /**
     * True only when config key s_sdk_jinke_limit_open is exactly "1". It gates the limiter calls
     * on login success, payment success, resume and pause.
     */
    private boolean isJinkeLimitOpen = false;

    @Override
    public void onInitModule() {
        ULLog.i(TAG, "onInitModule");
        ulPriority.setPayPriority(PAY_PRIORITY_CHANNEL);
        ulPriority.setExitPriority(-2);
        addListener();
        // A missing key falls back to "0", which leaves the limiter off.
        String limit = ULTool.GetJsonVal(ULConfig.getConfigJsonObject(),"s_sdk_jinke_limit_open","0");
        if(limit.equals("1")){
            isJinkeLimitOpen = true;
        }

        // Fetched before any SDK call below, since they all take this activity.
        mainActivity = NorroViaManager.getGameActivity();
        Initialization.onActivityCreate(mainActivity);
        if(isJinkeLimitOpen){
            // The limiter is initialised before the login listener is registered, because a
            // successful login calls straight into it.
            LimitUtils.getInstance().init(mainActivity,"jinke");
        }
        // Registered before showLogin so that the login result has a receiver.
        Initialization.setLoginListener(new LoginListener() {
            //登录成功
            @Override
            public void onLoginSuccess(String mode, String accountName, int accountType, String openId, String accessToken) {
                mOpenId = openId;
                isLoginCallback = true;
                ULLog.i(TAG, "mode: " + mode + "\n accountName: " + accountName + "\n accountType: " + accountType + "\n openId: " + mOpenId + "\n accessToken: " + accessToken);
                // Dispatched with no payload; listeners read mOpenId and isLoginCallback instead.
                ULEventDispatcher.getInstance().dispatchEventWith("isJinkeLoginCallback", null);

                // With the flag on, starts the limiter's timer, checks verification for this open
                // id and passes the account type, then registers the verify listener and requests
                // the server-side settings.
                if(isJinkeLimitOpen){
                    LimitUtils.getInstance().scheduleTimeStart();
                    LimitUtils.getInstance().checkIsVerify(openId);
                    LimitUtils.getInstance().accountType(accountType);

                    // 实现实名验证和未成年联动接口
                    setLoaderListener();

                    //获取服务器下发的配置
                    getVerificationInfo();
                }
            }

            @Override
            public void onLogoutSuccess() {
                LimitUtils.getInstance().onLogout();
            }

            //登录失败
            @Override
            public void onError(int errorCode, String errorMsg) {
                //errorCode 为错误码   errorMsg为错误信息
                ULLog.e(TAG, "errorCode: " + errorCode+"; errorMsg: " + errorMsg);
                // Clearing the id lets readers tell a failed login from a successful one, while
                // isLoginCallback still marks that a result came in.
                mOpenId = "";
                isLoginCallback = true;
                ULEventDispatcher.getInstance().dispatchEventWith("isJinkeLoginCallback", null);
            }
        });

        // 设置支付回调
        setPayListener();
        // 显示登录界面
        Initialization.showLogin(mainActivity);

        Initialization.getPhoneMessages();
    }

    @Override
    public JsonObject getPayInfoObj() {
        return null;
    }

    private void addListener() {
        // Every key read below must be present. JsonObject.get returns null for a missing key, so
        // the following asString or asInt throws and the catch logs it, dropping the purchase.
        ULEventDispatcher.getInstance().addEventListener("eventJinkePayRequest", -1, new ULEvent.EventCallBack() {
            @Override
            public void callEvent(ULEvent pEvent) {
                try {
                    JsonObject obj = (JsonObject) pEvent.data;
                    String roleId = obj.get("roleId").asString();
                    String roleName = obj.get("roleName").asString();
                    int roleCreateTime = obj.get("roleCreateTime").asInt();
                    int roleLevel = obj.get("roleLevel").asInt();
                    String iapId = obj.get("iapId").asString();
                    int realCurrencyAmount = obj.get("realCurrencyAmount").asInt();
                    String currencyType = obj.get("realCurrencyType").asString();
                    String orderId = obj.get("orderId").asString();
                    String goodsName = obj.get("goodsName").asString();
                    // Example: realCurrencyAmount 600 is checked with allowToCharge(600). A false
                    // result drops the request without any callback or log.
                    if(LimitUtils.getInstance().allowToCharge(realCurrencyAmount)){
                        Initialization.launchPurchase(iapId, orderId, "",realCurrencyAmount, currencyType, 1, roleId, roleName, roleCreateTime, roleLevel, 0, goodsName);
                    }
                } catch (Exception e) {
                    ULLog.e(TAG, e.getMessage());
                }
            }
        });
    }

    private void setPayListener() {
        Initialization.setPayListener(new PayListener() {
            //返回支付的结果
            @Override
            public void onSuccess(int code, String msg) {
                ULLog.i(TAG, "msg="+msg);
                //code为支付状况表  msg为支付填入的扩展数据
                try {
                    // msg is parsed as JSON. A non-JSON message only prints a stack trace, and a
                    // message without realAmount skips the limiter update.
                    JSONObject jsonObject = new JSONObject(msg);
                    if (jsonObject.has("realAmount")){
                        int realAmount = jsonObject.optInt("realAmount");
                        if(isJinkeLimitOpen){
                            // Adds realAmount to the limiter's monthly total. optInt yields 0 if
                            // the value is not numeric.
                            LimitUtils.getInstance().updateMothTotalMoney(realAmount);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFail(int code, String msg) {
                //code为支付状况表  msg为支付填入的扩展数据
                ULLog.e(TAG, "msg="+msg);
            }
            @Override
            public void onCancel(int code, String msg) {
                //code为支付状况表  msg为支付填入的扩展数据
                ULLog.i(TAG, "msg="+msg);
            }
            @Override
            public void onProcessing(int code, String msg) {
                //code为支付状况表  msg为支付填入的扩展数据
                ULLog.i(TAG, "msg="+msg);
            }
        });
    }

    private void setLoaderListener(){
        LimitUtils.getInstance().setLoaderListener(new LoaderIsVerifyListener() {
            @Override
            public void onLoaderSuccess(boolean isVerificationOpen, boolean isVerify) {
                ULLog.i(TAG, "setLoaderListener---onLoaderSuccess:isVerificationOpen="+isVerificationOpen+";isVerify="+isVerify);
                // The ID-card view is shown only when the server reports verification on and the
                // user is not yet verified. Every other combination only logs.
                if(isVerificationOpen){
                    if(!isVerify){
                        LimitUtils.getInstance().showJinkeIDCardView();
                    }
                }
            }
        });
    }

    private void getVerificationInfo() {
        LimitUtils.getInstance().getVerificationInfo(new IsVerificationCallBack() {
            @Override
            public void onSuccess(String msg) {
                ULLog.i(TAG, "setVerificationInfo---onSuccess:"+msg);
            }

            @Override
            public void onFail(String msg, int status) {
                ULLog.i(TAG, "getVerificationInfo---onFail:msg="+msg);
            }
        });
    }

    @Override
    public sortLoopLevel getSortLevel() {
        return null;
    }

    @Override
    public void onDisposeModule() {
        // Logs the user out before releasing the SDK's activity state.
        Initialization.logout();
        Initialization.onActivityDestroy();
    }

    @Override
    public void onCreate() {
        
    }

    @Override
    public void onResume() {
        Initialization.onActivityResume();
        if(isJinkeLimitOpen){
            LimitUtils.getInstance().onResume();
        }
    }

    @Override
    public void onPause() {
        Initialization.onActivityPause();
        if(isJinkeLimitOpen){
            LimitUtils.getInstance().onPause();
        }
    }

    @Override
    public void onStart() {

    }

    @Override
    public void onStop() {
        Initialization.onActivityStop();
    }

    @Override
    public void onRestart() {
        Initialization.onActivityRestart();
    }

    @Override
    public void onDestroy() {
        
    }

    @Override
    public String onJsonAPI(String json) {
        return null;
    }

    @Override
    public String onJsonRpcCall(String json) {
        return null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        //聚客Activity回调函数
        Initialization.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onNewIntent(Intent intent) {
        
    }

    @Override
    public void onAttachedToWindow() {

    }

    @Override
    public void onBackPressed() {

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

    }

    @Override
    public void onOpenPay(JsonValue jsonValue) {
        // The generic pay entry always reports payFailed here, because purchases go only through
        // the eventJinkePayRequest event. isStopDispatch defaults to false when absent.
        JsonObject obj = jsonValue.asObject();
        boolean isStopDispatch = ULTool.GetJsonValBoolean(obj,"isStopDispatch",false);
        payResult(payState.payFailed,obj,isStopDispatch);
    }

    @Override
    public JsonObject onResultChannelInfo(JsonObject jsonObject) {
        return null;
    }

    @Override
    public void onExitGame(JsonValue jsonValue) {

    }

    @Override
    public void onPayResult(payState state) {

    }

    @Override
    public void onOpenMoreGame(JsonValue jsonValue) {

    }

    @Override
    public void onExitGameResult(exitState state) {

    }
}

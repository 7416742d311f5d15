/*
 * Connects O7SDK to the module framework. On init it subscribes to the framework event
 * "/c/megadataServer", registers itself on the SDK's EventBus for a fixed list of codes, starts
 * the SDK with a cross-promo controller that only logs, and saves the SDK's country code.
 * Analytics events are unpacked into string arrays. Age and gender picks from the "弹窗_年龄性别" dialog
 * are passed to the SDK's age and gender gates, and opening either selection screen sends an SDK
 * event. Resume, pause, activity results and dispose are forwarded to the SDK, while EventBus
 * events are only logged.
 */
package cn.norrovia.module.sdk;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;

import cn.norrovia.base.ULLog;
import cn.norrovia.base.ULModuleBase;
import cn.norrovia.base.NorroViaManager;
import cn.norrovia.base.myinterface.ULILifeCycle;
import cn.norrovia.events.ULEvent;
import cn.norrovia.events.ULEventDispatcher;

import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;
import com.ixtenix.o7sdk.O7CrossPromoController;
import com.ixtenix.o7sdk.O7SDK;
import com.ixtenix.talkingfriends.event.EventBus;
import com.ixtenix.talkingfriends.event.EventListener;

/**
 * Acts both as a framework module and as an EventBus listener; onEvent receives the codes
 * registered in onInitModule.
 */
public class ULOSeven extends ULModuleBase implements ULILifeCycle, EventListener {
    /**
     * Set once in onInitModule. The resume, pause and activity-result forwards pass it to the SDK,
     * so they rely on init having run first.
     */
    private Activity mainActivity;
    private static final String TAG = "ULOSeven";

    @Override
    public void onCreate() {

    }

    @Override
    public void onInitModule() {
        mainActivity = NorroViaManager.getGameActivity();
        //执行监听事件
        addListener();
        // The EventBus events onEvent logs; O7SDK fires its lifecycle ones
        for (int code : new int[]{-1200, -205, -202, -200, -13, -9, -1101, -1100, -6, -5, -4, -3, -2, -1}) {
            // The codes in this list match the cases in onEvent one for one, so each received code
            // logs a named line.
            EventBus.getInstance().addListener(code, this);
        }
        // 使能日志
        O7SDK.setEnableLogs(true);
        //初始化交叉推广
        O7SDK.onCreate(mainActivity, new O7CrossPromoController() {

            @Override
            public void onAutoNewsReady(boolean newTabExist) {
                ULLog.i(TAG, "onInitModule----onAutoNewsReady:"+newTabExist);
            }

            @Override
            public void onManualNewsReady(boolean newTabExist) {
                ULLog.i(TAG, "onInitModule----onManualNewsReady:"+newTabExist);
            }

            @Override
            public void onAutoNewsClosed() {
                ULLog.i(TAG, "onInitModule----onAutoNewsClosed");
            }

            @Override
            public void onManualNewsClosed() {
                ULLog.i(TAG, "onInitModule----onManualNewsClosed");
            }
        });
        ULLog.i(TAG, "privacyURL:"+O7SDK.getPrivacyURL(true));
        ULLog.i(TAG, "countryCodeOverrideEnabled:"+O7SDK.isCountryCodeOverrideEnabled());
        O7SDK.getValidCountryCodes();
        //获取国家代码
        String countryCode = O7SDK.getCountryCode();
        ULLog.i(TAG, "countryCode:"+countryCode);
        //保存国家代码
        O7SDK.saveCountryAndSendEvent(countryCode, mainActivity);
        //UDID:唯一设备标识符
        ULLog.i(TAG, "udidHash:"+O7SDK.getUDIDHash(mainActivity));
    }

    /**
     * 添加监听事件/c/megadataServer
     */
    private void addListener() {
        // A malformed event is dropped; the exception from parsing or handling is logged.
        ULEventDispatcher.getInstance().addEventListener("/c/megadataServer", -1, new ULEvent.EventCallBack() {
            @Override
            public void callEvent(ULEvent pEvent) {
                try {
                    // The cast throws if the data is not a JsonValue, and asArray throws if it is
                    // not an array. Both cases end in the catch below.
                    megadataAccount((JsonValue) pEvent.data);
                } catch (Exception e) {
                    ULLog.e(TAG, "megadataServer dropped: " + e);
                }
            }
        });
    }

    /**
     * 处理统计事件，上报年龄和性别选择
     * @param value
     */
    private void megadataAccount(JsonValue value) {
        JsonArray jsArr = value.asArray();
        String[] messages = new String[jsArr.size()];
        for (int i = 0; i < jsArr.size(); i++) {
            try {
                // Cuts the first and last characters of each element's JSON text, which strips the
                // quotes from a string: "uiInfo" in quotes becomes uiInfo. A one-character number
                // such as 7 makes substring(1, 0) throw, so the catch keeps "7".
                messages[i] = jsArr.get(i).toString().substring(1, jsArr.get(i).toString().length() - 1);
            } catch (Exception e) {
                messages[i] = jsArr.get(i).toString();
            }
        }
        // Expected layout: [0] event kind, [2] subtype, [3] screen label, [4] value; [1] is never
        // read. Too short an array throws, and the listener's catch logs it.
        if("commonEventMultiField".equals(messages[0])){
            if("uiInfo".equals(messages[2])){
                if("弹窗_年龄性别".equals(messages[3])){
                    try {
                        // The first four characters form the prefix. A value shorter than four
                        // characters throws StringIndexOutOfBoundsException, which this catch does
                        // not handle, so it reaches the listener's catch.
                        String prefix = messages[4].substring(0,4);
                        if("选择年龄".equals(prefix)){
                            // The remainder after the prefix is used as a birth year, e.g. a
                            // trailing "2010" becomes setUserBirthYear(2010). A non-numeric
                            // remainder throws NumberFormatException, which the catch below
                            // swallows.
                            String age = messages[4].substring(4,messages[4].length());
                            ULLog.i(TAG, "age:"+age);
                            int mustShowAgeGate = O7SDK.mustShowAgeGate(mainActivity);
                            ULLog.i(TAG, "mustShowAgeGate:"+mustShowAgeGate);
                            // The year is set only when mustShowAgeGate returns a positive value,
                            // and Integer.valueOf runs only then.
                            if(mustShowAgeGate>0){
                                O7SDK.setUserBirthYear(mainActivity,Integer.valueOf(age));
                            }
                            ULLog.i(TAG, "ageGatePassed:"+O7SDK.isAgeGatePassed());
                        }else{
                            if("选择性别".equals(prefix)){
                                String sex = messages[4].substring(4,messages[4].length());
                                ULLog.i(TAG, "sex:"+sex);
                                // Codes sent are 2 for "女", 1 for "男" and 0 for any other text,
                                // and only when the SDK reports that the gender gate must show.
                                if(O7SDK.mustShowGenderGate()){
                                    if("女".equals(sex)){
                                        O7SDK.setUserGender(2);
                                    }else if("男".equals(sex)){
                                        O7SDK.setUserGender(1);
                                    }else{
                                        O7SDK.setUserGender(0);
                                    }
                                }
                            }
                        }
                    } catch (NumberFormatException e) {
                        //ignored
                    }
                }
            }else if("startedUI".equals(messages[2])){
                if("年龄选择界面".equals(messages[3])){
                    ULLog.i(TAG, "addAndSendEvent");
                    // Both screen events use the "app-features" category, null extras and false as
                    // the last flag. Only the first label differs.
                    O7SDK.addAndSendEvent("sharing-question","app-features",null,null,null,null,null,null,null,false);
                }else if("性别选择界面".equals(messages[3])){
                    O7SDK.addAndSendEvent("gender-question","app-features",null,null,null,null,null,null,null,false);
                }
            }
        }
    }



    @Override
    public void onDisposeModule() {
        //该方法用来释放库资源
        O7SDK.onDestroy();
    }

    @Override
    public String onJsonRpcCall(String funcName) {
        return null;
    }

    @Override
    public JsonObject onResultChannelInfo(JsonObject info) {
        // Adds the privacy URL to the caller's object in place; the method itself returns null.
        info.add("privacyUrl",O7SDK.getPrivacyURL(true));
        return null;
    }

    @Override
    public void onResume() {
        O7SDK.onResume(mainActivity);
    }

    @Override
    public void onStart() {

    }

    @Override
    public void onPause() {
        O7SDK.onPause(mainActivity);
    }

    @Override
    public void onStop() {

    }

    @Override
    public void onRestart() {

    }

    @Override
    public void onDestroy() {

    }

    @Override
    public String onJsonAPI(String funcName) {
        return null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        O7SDK.onActivityResult(mainActivity, requestCode, resultCode, data);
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
    public void onEvent(int eventCode, Object data) {
        // Every case only logs a debug line. No event changes module state, and unknown codes fall
        // to the empty default.
        switch (eventCode) {
            case -1200:
                ULLog.d(TAG, "AGEGATE_STATE_CHANGED");
                break;

            case -205:
                ULLog.d(TAG, "BILLING_RECEIPT_DATA");
                break;

            case -202:
                ULLog.d(TAG, "BILLING_PURCHASE_STATE_CHANGE");
                break;

            case -200:
                ULLog.d(TAG, "BILLING_BECOMES_AVAILABLE");
                break;

            case -13:
                ULLog.d(TAG, "MAIN_ACTIVITY_ON_NEW_INTENT");
                break;

            case -9:
                ULLog.d(TAG, "MAIN_ACTIVITY_ON_ACTIVITY_RESULT_AFTER_RESUME");
                break;

            case -1101:
                ULLog.d(TAG, "BACKEND_CONFIGURATION_RESPONSE_ERROR");
                break;

            case -1100:
                ULLog.d(TAG, "BACKEND_CONFIGURATION_RESPONSE_READY");
                break;

            case -6:
                ULLog.d(TAG, "MAIN_ACTIVITY_ON_DESTROY");
                break;

            case -5:
                ULLog.d(TAG, "MAIN_ACTIVITY_ON_CREATE");
                break;

            case -4:
                ULLog.d(TAG, "MAIN_ACTIVITY_ON_STOP");
                break;

            case -3:
                ULLog.d(TAG, "MAIN_ACTIVITY_ON_START");
                break;

            case -2:
                ULLog.d(TAG, "MAIN_ACTIVITY_ON_PAUSE");
                break;

            case -1:
                ULLog.d(TAG, "MAIN_ACTIVITY_ON_RESUME");
                break;

            default:
                break;
        }
    }
}

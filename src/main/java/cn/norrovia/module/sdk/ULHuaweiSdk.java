package cn.norrovia.module.sdk;

import android.app.Activity;
import android.content.Intent;

import cn.norrovia.base.ULLog;
import cn.norrovia.utils.ULTool;

import com.eclipsesource.json.Json;
import com.eclipsesource.json.JsonObject;
import com.huawei.hms.account.AccountService;
import com.huawei.hms.iap.IapService;
import com.huawei.hms.jos.FloatWindow;
import com.huawei.hms.update.UpdateService;

/**
 * Huawei HMS for ULHuawei: sign-in (request code 1002), in-app purchase (request code 4001), update check and
 * the float window. Results go to the LoginListener and the PayCallback.
 */
public class ULHuaweiSdk {
    private static final String TAG = "ULHuaweiSdk";
    public static final int REQUEST_SIGN_IN = 1002;
    public static final int REQUEST_PAY = 4001;
    public static final String PAY_INFO_KEY = "s_sdk_pay_huawei_pay_info";

    private static ULHuaweiSdk instance;
    private Activity activity;
    private PayCallback payCallback;
    private LoginListener loginListener;
    private String openId;
    // pay params of the purchase started last, answered with its result
    private JsonObject payParams;

    public interface LoginListener {
        void success();

        void failed(String tips);
    }

    public static synchronized ULHuaweiSdk getInstance() {
        if (instance == null) {
            instance = new ULHuaweiSdk();
        }
        return instance;
    }

    /** Starts a session on the game activity: nobody is signed in until silentLogin or the sign-in result. */
    public void init(Activity activity) {
        this.activity = activity;
        openId = null;
        ULLog.i(TAG, "init");
    }

    public void checkUpdate(Activity activity) {
        Intent update = UpdateService.checkAppUpdate(activity);
        if (update == null) {
            ULLog.i(TAG, "checkUpdate: no update");
            return;
        }
        activity.startActivity(update);
    }

    public void setPayCallback(PayCallback payCallback) {
        this.payCallback = payCallback;
    }

    public void setLoginListener(LoginListener loginListener) {
        this.loginListener = loginListener;
    }

    public boolean isLogin() {
        return openId != null;
    }

    /** Signs in quietly when an account signed in before, else starts the sign-in screen for REQUEST_SIGN_IN. */
    public void silentLogin(Activity activity) {
        String id = AccountService.silentSignIn(activity);
        if (id != null) {
            loginSuccess(id);
            return;
        }
        ULLog.i(TAG, "silentLogin: no account, starting sign-in");
        activity.startActivityForResult(AccountService.getSignInIntent(activity), REQUEST_SIGN_IN);
    }

    public void handleSignInResult(Intent data) {
        String id = AccountService.parseSignInResult(activity, data);
        if (id == null) {
            ULLog.e(TAG, "handleSignInResult: sign-in failed");
            if (loginListener != null) {
                loginListener.failed("sign-in failed");
            }
            return;
        }
        loginSuccess(id);
    }

    private void loginSuccess(String id) {
        openId = id;
        ULLog.i(TAG, "login success: " + id);
        if (loginListener != null) {
            loginListener.success();
        }
    }

    /** Starts the purchase of the pay params' payId, priced from the pay info, for REQUEST_PAY. */
    public void payV4(Activity activity, JsonObject payParams) {
        this.payParams = payParams;
        String payId = ULTool.GetJsonVal(payParams, "payId", "");
        JsonObject info = ULTool.GetJsonValObject(payCallback.getPayInfoObj(PAY_INFO_KEY), payId, null);
        if (info == null) {
            ULLog.e(TAG, "payV4: no pay info for payId " + payId);
            payCallback.payFailed(payParams, false);
            return;
        }
        Intent purchase = IapService.createPurchaseIntent(activity, payId, ULTool.GetJsonVal(info, "price", "0"),
                payParams.toString());
        activity.startActivityForResult(purchase, REQUEST_PAY);
    }

    public void handlePayResult(Activity activity, Intent data) {
        int code = IapService.parsePurchaseResult(activity, data);
        ULLog.i(TAG, "handlePayResult: " + code);
        if (code == IapService.SUCCESS) {
            IapService.consumePurchase(activity, IapService.getOrderId(data));
            payCallback.paySuccess(payParams, false);
        } else if (code == IapService.CANCELLED) {
            payCallback.payCancel(payParams, false);
        } else {
            payCallback.payFailed(payParams, false);
        }
    }

    /** Consumes owned, unconsumed purchases; with deliver, each first goes through paySuccess with its own pay params. */
    public void getOrder(boolean deliver, Activity activity) {
        for (String orderId : IapService.obtainOwnedPurchases(activity)) {
            if (IapService.consumePurchase(activity, orderId) && deliver) {
                ULLog.i(TAG, "getOrder: reissue " + orderId);
                payCallback.paySuccess(Json.parse(IapService.getPayload(activity, orderId)).asObject(), false);
            }
        }
    }

    public void showFloatWindow() {
        FloatWindow.show(activity);
    }

    public void hideFloatWindow() {
        FloatWindow.hide(activity);
    }
}

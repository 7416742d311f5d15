/*
 * Connects to a splash ad service, reads the stored privacy-policy agreement flag and sends it to
 * the remote service through enableUserInfo. The connection then unbinds itself, so each bind
 * delivers the flag once.
 */
package com.huawei.hms.ads;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import cn.norrovia.base.ULApplication;
import cn.norrovia.base.ULLog;
import cn.norrovia.utils.ULSharedInfo;

public class ExSplashServiceConnection implements ServiceConnection {
    private static final String TAG = "ExSplashServiceConnection";
    /**
     * The context this connection unbinds itself from after sending the flag.
     */
    private Context context;

    public ExSplashServiceConnection(Context context) {
        this.context = context;
    }

    @Override
    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        ULLog.i(TAG, "onServiceConnected");
        ExSplashService service = ExSplashService.Stub.asInterface(iBinder);
        if (service != null) {
            try {
                // If the preference was never saved, false is sent.
                boolean agreed = ULSharedInfo.getInstance()
                                .getBoolean(ULApplication.getMApplication(), "ul_privacy_policy_sp", "isAgreePrivacyPolicy", false);
                service.enableUserInfo(agreed);
            } catch (RemoteException e) {
                ULLog.i(TAG, "enableUserInfo error");
            } finally {
                // This runs whether enableUserInfo succeeds or throws a RemoteException, so the
                // connection is released after a single attempt.
                context.unbindService(this);
            }
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
        ULLog.i(TAG, "onServiceDisconnected");
    }
}

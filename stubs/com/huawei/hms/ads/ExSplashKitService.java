// Stand-in for Huawei's ads kit: the service behind ExSplashService. It records every consent flag it receives.
package com.huawei.hms.ads;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.List;

public class ExSplashKitService extends Service {
    private final List<Boolean> received = new ArrayList<>();

    private final ExSplashService.Stub binder = new ExSplashService.Stub() {
        @Override
        public void enableUserInfo(boolean enable) {
            received.add(enable);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /** The consent flags received, oldest first. */
    public List<Boolean> getReceived() {
        return received;
    }
}

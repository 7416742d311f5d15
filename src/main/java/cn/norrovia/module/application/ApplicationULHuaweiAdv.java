/*
 * Implements ULIApplication with every lifecycle hook left empty, so create, attach,
 * configuration-change and low-memory calls routed here have no effect.
 */
package cn.norrovia.module.application;

import android.content.Context;
import android.content.res.Configuration;

import cn.norrovia.base.myinterface.ULIApplication;

public class ApplicationULHuaweiAdv implements ULIApplication {
    private static final String TAG = "ApplicationULHuaweiAdv";
    @Override
    public void onFakeCreate() {
    }

    @Override
    public void onFakeConfigurationChanged(Configuration configuration) {}

    @Override
    public void onFakeLowMemory() {}

    @Override
    public void onFakeAttachBaseContext(Context base) {
    }
}

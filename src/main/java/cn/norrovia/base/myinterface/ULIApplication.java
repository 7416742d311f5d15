package cn.norrovia.base.myinterface;

import android.content.Context;
import android.content.res.Configuration;

/**
 * Application hook of a module: ULApplication forwards its own callbacks to it.
 */
public interface ULIApplication {
    void onFakeCreate();

    void onFakeConfigurationChanged(Configuration configuration);

    void onFakeLowMemory();

    void onFakeAttachBaseContext(Context base);
}

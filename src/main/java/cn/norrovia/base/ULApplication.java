/*
 * Forwards the Application callbacks to per-module hooks. attachBaseContext first stores the
 * Application statically, because ULConfig can read its asset only once that is set. It then
 * builds the hooks from the same "modules" list NorroViaManager uses, and every later callback
 * reaches each hook in config order.
 */
package cn.norrovia.base;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;

import cn.norrovia.base.myinterface.ULIApplication;

import com.eclipsesource.json.JsonValue;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's Application: for each configured module UL&lt;Name&gt; whose hook class
 * cn.norrovia.module.application.ApplicationUL&lt;Name&gt; exists, creates the hook and forwards
 * attachBaseContext, onCreate, onConfigurationChanged and onLowMemory to it.
 */
public class ULApplication extends Application {
    private static final String TAG = "ULApplication";
    public static final String HOOK_PACKAGE = "cn.norrovia.module.application.";
    /**
     * ULConfig returns an empty object while this is null, so it must be set before anything reads
     * the config.
     */
    private static Application mApplication;
    /**
     * Built once per Application instance in attachBaseContext; onCreate and later callbacks use
     * it as built.
     */
    private final List<ULIApplication> hooks = new ArrayList<>();

    public static Application getMApplication() {
        return mApplication;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Set before createHooks, otherwise the config would read as empty and no hooks would be
        // created.
        mApplication = this;
        createHooks();
        for (ULIApplication hook : hooks) {
            hook.onFakeAttachBaseContext(base);
        }
    }

    private void createHooks() {
        JsonValue names = ULConfig.getConfigJsonObject().get(NorroViaManager.MODULES_KEY);
        if (names == null || !names.isArray()) {
            return;
        }
        for (JsonValue name : names.asArray()) {
            // E.g. module "ULSample" gives "ApplicationULSample"; a class that is not a
            // ULIApplication fails the cast and is logged by the general catch.
            String hookName = "Application" + (name.isString() ? name.asString() : name.toString());
            try {
                hooks.add((ULIApplication) Class.forName(HOOK_PACKAGE + hookName).newInstance());
                ULLog.i(TAG, "application hook created: " + hookName);
            } catch (ClassNotFoundException | LinkageError e) {
                ULLog.i(TAG, "no application hook built: " + hookName);
            } catch (Exception e) {
                ULLog.e(TAG, "application hook " + hookName + " cannot be created: " + e);
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mApplication = this;
        for (ULIApplication hook : hooks) {
            ULLog.i(TAG, "onFakeCreate: " + hook.getClass().getSimpleName());
            hook.onFakeCreate();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        for (ULIApplication hook : hooks) {
            hook.onFakeConfigurationChanged(newConfig);
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        for (ULIApplication hook : hooks) {
            hook.onFakeLowMemory();
        }
    }
}

/*
 * Forwards a game app's calls to a plugin whose classes are loaded at run time, using reflection.
 * getObject must run first. It fetches the plugin from PluginManager, loads two classes through
 * the plugin's DexClassLoader, runs the plugin's init method with the context and
 * Initialization.mainHandler, and caches the class and its sInstance value in static fields. Most
 * other methods check one of those cached fields, then name a plugin method and hand its parameter
 * types and arguments to ReflectInvoker. Until then, calls are dropped, or a flag in
 * Initialization is set for a few lifecycle and UI calls; failures in the reflective calls are
 * caught and logged.
 */
package com.quanorix;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Handler;
import android.util.Log;

import com.quanorix.plugin.PluginConstants;
import com.quanorix.plugin.ReflectInvoker;
import com.quanorix.internal.Plugin;

import dalvik.system.DexClassLoader;

import java.lang.reflect.Method;
import java.util.LinkedList;

/**
 * All members are static, so one loaded plugin state is shared by every caller in the process.
 */
public class LoadClass {

    /**
     * Main plugin class. It stays null until getObject reaches its last step, and nearly every
     * forwarding method returns early, or sets a pending flag, while it is null, so it acts as the
     * plugin-ready signal.
     */
    private static Class mTrackClass;
    /**
     * Second plugin class, checked only by onPageStart and onPageEnd instead of mTrackClass. It
     * can be set while mTrackClass is still null if getObject fails after loading it, for example
     * during the init call.
     */
    private static Class mTrackGAClass;
    /**
     * Value read from the plugin class's static sInstance field after init. Most calls pass it as
     * the target object; the null-target calls (showLogin, showPermissions, the getPhone calls,
     * sensors, location, gotoMarket) do not use it.
     */
    private static Object mTrackObject;
    /**
     * Plugin class loader, assigned near the start of getObject. setDebuggable needs only this
     * field, so it can work even when later loading steps failed.
     */
    private static DexClassLoader dexClassLoader;

    /**
     * Throws when PluginManager has no plugin under PluginConstants.PLUGIN_NAME or when any
     * reflective step fails. In either case mTrackClass stays null and the forwarding methods stay
     * inert. Repeat calls skip whatever is already cached and load only what is missing.
     */
    public static void getObject(Context context) throws Exception {
        Plugin plugin = PluginManager.getInstance(context).getPlugin(PluginConstants.PLUGIN_NAME);
        if (plugin == null) {
            throw new Exception("load plugin fail for:" + PluginConstants.PLUGIN_NAME);
        }

        // The cast requires the plugin's loader to be a DexClassLoader; any other loader type ends
        // getObject with a ClassCastException.
        dexClassLoader = (DexClassLoader) plugin.getClassLoader();
        // The loading method is looked up on the class named by PluginConstants.LOADER_CLASS and
        // later invoked on dexClassLoader, so dexClassLoader must be an instance of that class.
        // The method takes one String class name and its result is cast to Class.
        Class loaderClass = Class.forName(PluginConstants.LOADER_CLASS);
        final Method loadClass = loaderClass.getMethod(PluginConstants.LOAD_CLASS_METHOD, String.class);
        // Lets the later invoke go through even when language access checks on the method or its
        // declaring class would otherwise refuse it.
        loadClass.setAccessible(true);

        // Works on a local copy so mTrackClass is published only after init has run. When a
        // previous call already succeeded, the cached class is reused and no load happens.
        Class mTrackAppsClass = mTrackClass;
        if (mTrackClass == null) {
            mTrackAppsClass = (Class) loadClass.invoke(dexClassLoader, PluginConstants.TRACK_CLASS);
        }
        // Cached and checked on its own, so a retry after a failed call does not load this class a
        // second time.
        if (mTrackGAClass == null) {
            mTrackGAClass = (Class) loadClass.invoke(dexClassLoader, PluginConstants.TRACK_GA_CLASS);
        }
        // Init runs only while mTrackObject is null, as a null-target call taking the context and
        // Initialization.mainHandler. If sInstance is still null afterwards, the next getObject
        // call runs init again.
        if (mTrackObject == null) {
            ReflectInvoker.invokeMethod(mTrackAppsClass, null, PluginConstants.INIT_METHOD,
                    new Class[]{Context.class, Handler.class},
                    new Object[]{context, Initialization.mainHandler});
            mTrackObject = ReflectInvoker.getFieldValue(mTrackAppsClass, null, "sInstance");
        }
        // Assigned last, so a throw anywhere above leaves the gate closed. For example, if the
        // init call fails, mTrackClass stays null while mTrackGAClass may already be set.
        mTrackClass = mTrackAppsClass;
    }


    /**
     * 开启日志
     */
    public static void setDebuggable(boolean isDebug) {
        // Gated on dexClassLoader rather than mTrackClass. This works once getObject has assigned
        // the loader, even if loading or init failed afterwards.
        if (dexClassLoader == null) return;
        try {
            Class loaderClass = Class.forName(PluginConstants.LOADER_CLASS);
            final Method loadClass = loaderClass.getMethod(PluginConstants.LOAD_CLASS_METHOD, String.class);
            loadClass.setAccessible(true);
            // Loads the log utility class by its fixed name through the same loader method
            // getObject uses, then calls its static setDebuggable with isDebug.
            Class logUtilsClass = (Class) loadClass.invoke(dexClassLoader, "com.track.sdk.utils.LogUtils");
            logUtilsClass.getDeclaredMethod("setDebuggable", boolean.class).invoke(null, isDebug);
        } catch (Exception e) {
            e.printStackTrace();
            Log.i("LogUtils", "error : " + e.getCause());
        }
    }

    /**
     * 请求权限
     */
    public static void showPermissions(Activity activity) {
        // Before the plugin is ready only the flag Initialization.isShowPermissions is set; the
        // Activity argument is not kept.
        if (mTrackClass == null) {
            Initialization.isShowPermissions = true;
            return;
        }
        try {
            // Called with a null target rather than mTrackObject, like showLogin.
            ReflectInvoker.invokeMethod(mTrackClass, null, "requestPermissions",
                    new Class[]{Activity.class}, new Object[]{activity});

        } catch (Exception e) {
            Log.i("LogUtils", "requestPermissions error : " + e.getCause());
            e.printStackTrace();
        }
    }

    /**
     * 浮标显示位置
     */
    public static void setFloatViewLocation(int location) {
        Log.i("LogUtils", "LoadClass--setFloatViewLocation");
        // While the plugin is not ready only Initialization.isSetFloatViewLocation is set; the
        // location argument is not stored.
        if (mTrackClass == null) {
            Initialization.isSetFloatViewLocation = true;
            return;
        }
        try {
            // The Class[] names int.class while the argument is autoboxed to Integer, so the
            // lookup matches a plugin setFloatViewLocation declared with a primitive int
            // parameter.
            ReflectInvoker.invokeMethod(mTrackClass, mTrackObject, "setFloatViewLocation",
                    new Class[]{int.class}, new Object[]{location});
        } catch (Exception e) {
            Log.i("LogUtils", "setFloatViewLocation error : " + e.getCause());
            e.printStackTrace();
        }
    }

    /**
     * Resolves to the plugin's three-int setFloatViewLocation rather than the one-int version,
     * because the lookup goes by parameter types.
     */
    public static void setFloatViewLocation(int s, int x, int y ) {
        Log.i("LogUtils", "LoadClass--setFloatViewLocation");
        if (mTrackClass == null) {
            // Uses its own flag, isSetFloatViewLocationXY, separate from the one-argument
            // overload; s, x and y are not stored.
            Initialization.isSetFloatViewLocationXY = true;
            return;
        }
        try {
            ReflectInvoker.invokeMethod(mTrackClass, mTrackObject, "setFloatViewLocation",
                    new Class[]{int.class, int.class, int.class}, new Object[]{s, x, y });
        } catch (Exception e) {
            Log.i("LogUtils", "setFloatViewLocation error : " + e.getCause());
            e.printStackTrace();
        }
    }

    /**
     * 登录
     */
    public static void showLogin(Activity activity) {
        Log.d("LogUtils", "LoadClass-showLogin");
        // Sets Initialization.isShowLogin instead of forwarding when the plugin is not ready; the
        // Activity is not stored.
        if (mTrackClass == null) {
            Initialization.isShowLogin = true;
            return;
        }
        try {
            // Called with a null target, unlike the lifecycle calls below that pass mTrackObject.
            ReflectInvoker.invokeMethod(mTrackClass, null, "showLogin",
                    new Class[]{Activity.class}, new Object[]{activity});

        } catch (Exception e) {
            Log.i("LogUtils", "showLogin1 error : " + e.getCause());
            e.printStackTrace();
        }
    }

    /**
     * 注销
     */
    public static void logout() {
        // Unlike showLogin, a logout before the plugin is ready is dropped with no flag set.
        if (mTrackClass == null) return;
        try {
            // No-argument calls go through ReflectInvoker.invoke with an empty argument array and
            // no parameter-type array.
            ReflectInvoker.invoke(mTrackClass, mTrackObject, "logout", new Object[]{});

        } catch (Exception e) {
            e.printStackTrace();
            Log.i("LogUtils", "logout error : " + e.getCause());
        }
    }
    /**
     * 角色登出
     */
    public static void roleLogout(Object ...params) {

    }
    /**
     * 被调用的初始化中
     */
    public static void onActivityCreate(Activity activity) {
        // Only this and onActivityResume record a pending flag among the lifecycle calls; the
        // Activity itself is not stored.
        if (mTrackClass == null) {
            Initialization.isRunOnCreate = true;
            return;
        }
        try {
            ReflectInvoker.invokeMethod(mTrackClass, mTrackObject, "onActivityCreate",
                    new Class[]{Activity.class}, new Object[]{activity});
        } catch (Exception e) {
            Log.i("LogUtils", "onActivityCreate error : " + e.getCause());
            e.printStackTrace();
        }
    }

    /**
     * 恢复
     */
    public static void onActivityResume() {
        // Sets Initialization.isRunOnResume. The restart, pause, stop and destroy calls below set
        // no flag, so those events are lost if they come before getObject finishes.
        if (mTrackClass == null) {
            Initialization.isRunOnResume = true;
            return;
        }
        try {
            ReflectInvoker.invoke(mTrackClass, mTrackObject, "onActivityResume", new Object[]{});
        } catch (Exception e) {
            e.printStackTrace();
            Log.i("LogUtils", "onActivityResume error : " + e.getCause());
        }
    }

   public static void onActivityRestart() {
        // Dropped silently while the plugin is not ready.
        if (mTrackClass == null) return;
        try {
            ReflectInvoker.invoke(mTrackClass, mTrackObject, "onActivityRestart", new Object[]{});
        } catch (Exception e) {
            Log.i("LogUtils", "onActivityRestart error : " + e.getCause());
            e.printStackTrace();
        }
    }

    /**
     * 暂停
     */
    public static void onActivityPause() {
        // Forwarded with no arguments to the plugin instance held in mTrackObject.
        if (mTrackClass == null) return;
        try {
            ReflectInvoker.invoke(mTrackClass, mTrackObject, "onActivityPause", new Object[]{});
        } catch (Exception e) {
            Log.i("LogUtils", "onActivityPause error : " + e.getCause());
            e.printStackTrace();
        }
    }
    /**
     * 停止
     */
    public static void onActivityStop() {
        // Dropped silently while the plugin is not ready, like the other late lifecycle calls.
        if (mTrackClass == null) return;
        try {
            ReflectInvoker.invoke(mTrackClass, mTrackObject, "onActivityStop", new Object[]{});
        } catch (Exception e) {
            Log.i("LogUtils", "onActivityStop error : " + e.getCause());
            e.printStackTrace();
        }
    }

    /**
     * 销毁
     */
    public static void onActivityDestroy() {
        // Forwarded with no arguments; failures only produce a log line.
        if (mTrackClass == null) return;
        try {
            ReflectInvoker.invoke(mTrackClass, mTrackObject, "onActivityDestroy", new Object[]{});
        } catch (Exception e) {
            Log.i("LogUtils", "onActivityDestroy error : " + e.getCause());
            e.printStackTrace();
        }
    }
    public static void onConfigurationChanged(Configuration newConfig) {
        // The Configuration is passed through unchanged, matched by the Configuration.class
        // parameter type.
        if (mTrackClass == null) return;
        try {
            ReflectInvoker.invokeMethod(mTrackClass, mTrackObject, "onConfigurationChanged",
                    new Class[]{Configuration.class}, new Object[]{newConfig});
        } catch (Exception e) {
            Log.i("LogUtils", "onConfigurationChanged error : " + e.getCause());
            e.printStackTrace();
        }
    }

    /**
     * 界面结果返回
     */
    public static void onActivityResult(int requestCode, int resultCode, Intent intent) {
        Log.d("LogUtils", "LoadClass--onActivityResult");
        // A null intent is passed through as-is. The two codes are autoboxed but looked up as
        // primitive int parameters.
        if (mTrackClass == null) return;
        try {
            ReflectInvoker.invokeMethod(mTrackClass, mTrackObject, "onActivityResult",
                    new Class[]{int.class, int.class, Intent.class},
                    new Object[]{requestCode, resultCode, intent});
        } catch (Exception e) {
            Log.i("LogUtils", "onActivityResult error : " + e.getCause());
            e.printStackTrace();
        }
    }

    /**
     * 请求权限的返回
     */
    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.d("LogUtils", "LoadClass--onActivityResult");
        if (mTrackClass == null) return;
        try {
            // String[].class and int[].class match array parameters. Each array is one element of
            // the Object[], so its contents are not spread into separate arguments.
            ReflectInvoker.invokeMethod(mTrackClass, mTrackObject, "onRequestPermissionsResult",
                    new Class[]{int.class, String[].class, int[].class},
                    new Object[]{requestCode, permissions, grantResults});
        } catch (Exception e) {
            Log.i("LogUtils", "onRequestPermissionsResult error : " + e.getCause());
            e.printStackTrace();
        }
    }

    public static void onPageStart(Activity activity, String classNmae) {
        // Gated on mTrackGAClass instead of mTrackClass, and called with a null target on that
        // second class.
        if (mTrackGAClass == null) return;
        try {
            // activity.getApplicationContext() runs inside the try. A null activity therefore ends
            // in a caught NullPointerException that is only logged.
            ReflectInvoker.invokeMethod(mTrackGAClass, null, "onPageStart",
                    new Class[]{Context.class, String.class}, new Object[]{activity.getApplicationContext(),  classNmae});
        } catch (Exception e) {
            Log.i("LogUtils", "onPageStart error : " + e.getCause());
            e.printStackTrace();
        }
    }

    public static void onPageEnd() {
        // Uses the same mTrackGAClass gate as onPageStart, with no arguments.
        if (mTrackGAClass == null) return;
        try {
            ReflectInvoker.invoke(mTrackGAClass, null, "onPageEnd", new Object[]{});
        } catch (Exception e) {
            Log.i("LogUtils", "onPageEnd error : " + e.getCause());
            e.printStackTrace();
        }
    }

    public static void accountAuth() {
        if (mTrackClass == null) return;
        try {
            // The plugin method reached is accountAuthEnd, not a method with this wrapper's name.
            ReflectInvoker.invoke(mTrackClass, mTrackObject, "accountAuthEnd", new Object[]{});
        } catch (Exception e) {
            e.printStackTrace();
            Log.i("LogUtils", "accountAuthEnd error : " + e.getCause());
        }
    }

    public static String getPhoneNotchInfo() {
        // Returns "" both when the plugin is not ready and when the call fails, including a
        // ClassCastException from a non-String result. A null result from the plugin is returned
        // as null.
        if (mTrackClass == null) return "";
        try {
            return (String) ReflectInvoker.invoke(mTrackClass, null, "getPhoneNotchInfo", new Object[]{});
        } catch (Exception e) {
            Log.i("LogUtils", "getPhoneNotchInfo error : " + e.getCause());
            e.printStackTrace();
            return "";
        }
    }

    public static String getPhoneMessages() {
        // Same contract as getPhoneNotchInfo: info starts as "" and is overwritten only by a
        // successful call.
        String info = "";
        if (mTrackClass == null) return "";
        try {
            info = (String) ReflectInvoker.invoke(mTrackClass, null, "getPhoneMessages", new Object[]{});
        } catch (Exception e) {
            Log.i("LogUtils", "getPhoneMessages error : " + e.getCause());
            e.printStackTrace();
        }
        return info;
    }

    /**
     * Matched by a (String, int) signature; url and screenOrientation go through unchecked.
     */
    public static void goToWeb(String url, int screenOrientation) {
        Log.d("LogUtils", "LoadClass goToWeb");
        if (mTrackClass == null) return;
        try {
            ReflectInvoker.invokeMethod(mTrackClass, mTrackObject, "goToWeb",
                    new Class[]{String.class, int.class}, new Object[]{url, screenOrientation});
        } catch (Exception e) {
            Log.i("LogUtils", "goToWeb error : " + e.getCause());
            e.printStackTrace();
        }
    }

    public static void goToWebDialog(String url, int screenOrientation) {
        Log.d("LogUtils", "LoadClass goToWebDialog");
        // Same parameter types as goToWeb but a different plugin method, goToWebDialog.
        if (mTrackClass == null) return;
        try {
            ReflectInvoker.invokeMethod(mTrackClass, mTrackObject, "goToWebDialog",
                    new Class[]{String.class, int.class}, new Object[]{url, screenOrientation});
        } catch (Exception e) {
            Log.i("LogUtils", "goToWeb error : " + e.getCause());
            e.printStackTrace();
        }
    }



    /**
     * 角色注册
     */
    public static void roleRegister(Object... objects) {
        Log.i("LogUtils", "LoadClass roleRegister");
        // Each of these wrappers hands its varargs array unchanged to onEvent with a fixed event
        // type. The array is passed as-is, not wrapped in another array.
        onEvent(112, objects);
    }

    public static void roleLogin(Object... objects) {
        Log.i("LogUtils", "LoadClass roleLogin");
        onEvent(113, objects);
    }

    public static void payRequest(Object... objects) {
        Log.i("LogUtils", "LoadClass payRequest");
        onEvent(118, objects);
    }

    public static void paySuccess(Object... objects) {
        Log.i("LogUtils", "LoadClass paySuccess");
        onEvent(115, objects);
    }

    public static void payFail(Object... objects) {
        Log.i("LogUtils", "LoadClass payFail");
        onEvent(116, objects);
    }

    public static void payCancel(Object... objects) {
        Log.i("LogUtils", "LoadClass payCancel");
        onEvent(117, objects);
    }

    public static void postCrashLog(Object... objects) {
        Log.i("LogUtils", "LoadClass postCrashLog");
        onEvent(123, objects);
    }

    /**
     * 增加或消费
     */
    public synchronized static void alterCurrency(Object... objects){
        // Synchronized on the class, unlike every other method here, so only one alterCurrency
        // runs at a time.
        Log.i("LogUtils", "LoadClass alterCurrency");
        // The copy is needed only to read the first element. onEvent copies the array again for
        // the plugin call.
        LinkedList<Object> valuesList = new LinkedList<>();
        for (Object obj : objects) {
            valuesList.add(obj);
        }
        // The first argument must be an Integer and chooses the event type, and it is still sent
        // as the first value. For example, alterCurrency(7, "gold", 10) sends type 7 with values
        // [7, "gold", 10]. No arguments causes a NoSuchElementException, a non-Integer first value
        // a ClassCastException, and a null first value a NullPointerException. None of these are
        // caught here.
        onEvent((Integer) valuesList.getFirst(), objects);
    }

    public static void startStep(Object... objects) {
        // The step and task wrappers use event types 134 to 138 in the order they appear here.
        Log.i("LogUtils", "LoadClass startStep");
        onEvent(134, objects);
    }

    public static void finishStep(Object... objects) {
        Log.i("LogUtils", "LoadClass finishStep");
        onEvent(135, objects);
    }

    public static void startTask(Object... objects) {
        Log.i("LogUtils", "LoadClass startTask");
        onEvent(136, objects);
    }

    public static void processingTask(Object... objects) {
        Log.i("LogUtils", "LoadClass processingTask");
        onEvent(137, objects);
    }

    public static void finishTask(Object... objects) {
        Log.i("LogUtils", "LoadClass finishTask");
        onEvent(138, objects);
    }

    public static void operateFinal(Object... objects) {
        Log.i("LogUtils", "LoadClass operateFinal");
        onEvent(144, objects);
    }

    public static void postErrorLog(Object... objects) {
        Log.i("LogUtils", "LoadClass postErrorLog");
        // Same pattern as the other fixed-type wrappers, with its own event type.
        onEvent(141, objects);
    }

    /**
     * Shared sink for the fixed-type wrappers and alterCurrency. It returns silently while the
     * plugin is not ready, so events sent before getObject finishes are lost.
     */
    private static void onEvent(int type, Object... objects) {
        if (mTrackClass == null) return;
        // The varargs are copied into a LinkedList because the plugin method is looked up with the
        // exact parameter type LinkedList. Order is kept and null elements stay in place, so
        // onEvent(115, "order1", 6) sends 115 with ["order1", 6].
        LinkedList<Object> valuesList = new LinkedList<>();
        for (Object obj : objects) {
            valuesList.add(obj);
        }
        try {
            ReflectInvoker.invokeMethod(mTrackClass, mTrackObject, "onEvent",
                    new Class[]{int.class, LinkedList.class},
                    new Object[]{type, valuesList});
        } catch (Exception e) {
            Log.i("LogUtils", "onEvent error : " + e.getCause());
            e.printStackTrace();
        }
    }

    public static void addThirdUser(int type, String using_id, String using_name, String user_level, String server_id
            , String party_name, String role_id, String role_name) {
        Log.d("LogUtils", "LoadClass addThirdUser");
        // The eight values are forwarded in the declared order: an int type followed by seven
        // Strings.
        if (mTrackClass == null) return;
        try {
            ReflectInvoker.invokeMethod(mTrackClass, mTrackObject, "addThirdUser",
                    new Class[]{int.class, String.class, String.class, String.class
                            , String.class, String.class, String.class, String.class},
                    new Object[]{type, using_id, using_name, user_level, server_id, party_name, role_id, role_name});
        } catch (Exception e) {
            Log.i("LogUtils", "addThirdUser error : " + e.getCause());
            e.printStackTrace();
        }
    }

    public static void adCustomizeEvent(Object... objects) {
        Log.d("LogUtils", "LoadClass adCustomizeEvent");
        // Returns before building the list when the plugin is not ready.
        if (mTrackClass == null) return;
        LinkedList<Object> valuesList = new LinkedList<>();
        for (Object obj : objects) {
            valuesList.add(obj);
        }
        // Appends the marker "ad" as the last element, so ("click", 3) is sent as ["click", 3,
        // "ad"]. Otherwise this reaches the same plugin customizeEvent as customizeEvent.
        valuesList.add("ad");
        try {
            ReflectInvoker.invokeMethod(mTrackClass, mTrackObject, "customizeEvent",
                    new Class[]{LinkedList.class},
                    new Object[]{valuesList});
        } catch (Exception e) {
            Log.i("LogUtils", "customizeEvent error : " + e.getCause());
            e.printStackTrace();
        }
    }

    public static void customizeEvent(Object... objects) {
        Log.d("LogUtils", "LoadClass customizeEvent");
        if (mTrackClass == null) return;

        // Same list building as adCustomizeEvent but without the appended marker.
        LinkedList<Object> valuesList = new LinkedList<>();
        for (Object obj : objects) {
            valuesList.add(obj);
        }
        try {
            ReflectInvoker.invokeMethod(mTrackClass, mTrackObject, "customizeEvent",
                    new Class[]{LinkedList.class},
                    new Object[]{valuesList});
        } catch (Exception e) {
            Log.i("LogUtils", "customizeEvent error : " + e.getCause());
            e.printStackTrace();
        }
    }


    public static void customizeEventToALiYun(Object... objects) {
        Log.d("LogUtils", "LoadClass customizeEventToALiYun");
        if (mTrackClass == null) return;
        // Same list form as customizeEvent, sent to the separate plugin method
        // customizeEventToALiYun.
        LinkedList<Object> valuesList = new LinkedList<>();
        for (Object obj : objects) {
            valuesList.add(obj);
        }
        try {
            ReflectInvoker.invokeMethod(mTrackClass, mTrackObject, "customizeEventToALiYun",
                    new Class[]{LinkedList.class},
                    new Object[]{valuesList});
        } catch (Exception e) {
            Log.i("LogUtils", "customizeEventToALiYun error : " + e.getCause());
            e.printStackTrace();
        }
    }

    public static void initAliyunParameter(String regionId, String LogServiceEndPoint, String project) {
        Log.d("LogUtils", "LoadClass initAliyunParameter");
        if (mTrackClass == null) return;
        try {
            // The three Strings are passed in the declared order and matched by a three-String
            // signature.
            ReflectInvoker.invokeMethod(mTrackClass, mTrackObject, "initAliyunParameter",
                    new Class[]{ String.class,  String.class,  String.class},
                    new Object[]{regionId, LogServiceEndPoint, project});
        } catch (Exception e) {
            Log.i("LogUtils", "initAliyunParameter error : " + e.getCause());
            e.printStackTrace();
        }
    }

    public static void sendAliyun(String id, String key, String secret, String tableName, String content) {
        Log.d("LogUtils", "LoadClass sendAliyun");
        if (mTrackClass == null) return;
        try {
            // Five String parameters, so only argument order tells them apart; swapped values
            // still find the method but arrive in the wrong slots.
            ReflectInvoker.invokeMethod(mTrackClass, mTrackObject, "sendAliyun",
                    new Class[]{String.class, String.class, String.class, String.class, String.class},
                    new Object[]{id, key, secret, tableName, content});
        } catch (Exception e) {
            Log.i("LogUtils", "customizeEventToALiYunX8 error : " + e.getCause());
            e.printStackTrace();
        }
    }

    public static void gotoMarket() {
        Log.d("LogUtils", "LoadClass gotoMarket");
        if (mTrackClass == null) return;
        try {
            // Null-target call with no arguments.
            ReflectInvoker.invoke(mTrackClass, null, "gotoMarket", new Object[]{});
        } catch (Exception e) {
            e.printStackTrace();
            Log.i("LogUtils", "gotoMarket error : " + e.getCause());
        }
    }

    public static void startGravitySensor() {
        Log.d("LogUtils", "LoadClass startGravitySensor");
        if (mTrackClass == null) return;
        try {
            // Null-target call with no arguments, like startGyroscopeSensor.
            ReflectInvoker.invoke(mTrackClass, null, "startGravitySensor", new Object[]{});
        } catch (Exception e) {
            e.printStackTrace();
            Log.i("LogUtils", "startGravitySensor error : " + e.getCause());
        }
    }

    public static void startGyroscopeSensor() {
        Log.d("LogUtils", "LoadClass startGyroscopeSensor");
        if (mTrackClass == null) return;
        try {
            ReflectInvoker.invoke(mTrackClass, null, "startGyroscopeSensor", new Object[]{});
        } catch (Exception e) {
            e.printStackTrace();
            Log.i("LogUtils", "startGyroscopeSensor error : " + e.getCause());
        }
    }

    public static void startVibrate(long millis) {
        Log.d("LogUtils", "LoadClass startVibrate");
        if (mTrackClass == null) return;
        try {
            // long.class with the autoboxed Long matches a primitive long parameter. millis is not
            // range-checked, so zero or negative values reach the plugin.
            ReflectInvoker.invokeMethod(mTrackClass, mTrackObject, "startVibrate",
                    new Class[]{long.class},
                    new Object[]{millis});
        } catch (Exception e) {
            Log.i("LogUtils", "startVibrate error : " + e.getCause());
            e.printStackTrace();
        }
    }

    public static void startLocation() {
        Log.d("LogUtils", "LoadClass startLocation");
        if (mTrackClass == null) return;
        try {
            // Null-target call with no arguments.
            ReflectInvoker.invoke(mTrackClass, null, "startLocation", new Object[]{});
        } catch (Exception e) {
            e.printStackTrace();
            Log.i("LogUtils", "startLocation error : " + e.getCause());
        }
    }

    /**
     * 充值
     */
    public static void launchPurchase(String roleId, String roleName, String productOrderId, int amount, String currency,
                                      int inAppPurchase, String inAppId, String inAppName, int inAppType, int inAppCount, int serverId, String roleLevel) {
        // Twelve-argument form. The launchPurchase overloads reach different plugin methods
        // because each passes its own Class[]; this one has neither inAppDesc nor vipLevel.
        Log.d("LogUtils", "LoadClass launchPurchase");
        if (mTrackClass == null) return;
        try {
            // The Class[] and Object[] orders must line up exactly. Several positions share a
            // type, so for example swapping serverId and inAppCount would still resolve but send
            // wrong values.
            ReflectInvoker.invokeMethod(mTrackClass, mTrackObject, "launchPurchase",
                    new Class[]{String.class, String.class, String.class, int.class, String.class, int.class,
                            String.class, String.class,
                            int.class, int.class, int.class, String.class},
                    new Object[]{roleId, roleName, productOrderId, amount, currency, inAppPurchase, inAppId, inAppName, inAppType, inAppCount, serverId, roleLevel});
        } catch (Exception e) {
            Log.i("LogUtils", "launchPurchase error : " + e.getCause());
            e.printStackTrace();
        }
    }

    public static void restartApp() {
        if (mTrackClass == null) return;
        try {
            // Called on mTrackObject with no arguments.
            ReflectInvoker.invoke(mTrackClass, mTrackObject, "restartApp", new Object[]{});
        } catch (Exception e) {
            Log.i("LogUtils", "restart error : " + e.getCause());
            e.printStackTrace();
        }
    }


    public static void loginThirdAccount(String json) {
        Log.d("LogUtils", "LoadClass loginThirdAccount");
        if (mTrackClass == null) return;
        try {
            // The json string is forwarded as-is, without parsing.
            ReflectInvoker.invokeMethod(mTrackClass, mTrackObject, "loginThirdAccount",
                    new Class[]{String.class},
                    new Object[]{json});
        } catch (Exception e) {
            Log.i("LogUtils", "loginThirdAccount error : " + e.getCause());
            e.printStackTrace();
        }
    }

    public static void launchPurchase(String roleId, String roleName, String productOrderId, int amount, String currency, int inAppPurchase,
                                      String inAppId, String inAppName, String inAppDesc, int inAppType, int inAppCount, int serverId,
                                      String roleLevel, String vipLevel) {
        // Fourteen-argument form: it adds inAppDesc after inAppName and vipLevel after roleLevel.
        Log.d("LogUtils", "LoadClass launchPurchase");
        if (mTrackClass == null) return;
        try {
            ReflectInvoker.invokeMethod(mTrackClass, mTrackObject, "launchPurchase",
                    new Class[]{String.class, String.class, String.class, int.class, String.class, int.class,
                            String.class, String.class, String.class,
                            int.class, int.class, int.class, String.class, String.class},
                    new Object[]{roleId, roleName, productOrderId, amount, currency, inAppPurchase,
                            inAppId, inAppName, inAppDesc, inAppType, inAppCount, serverId, roleLevel, vipLevel});
        } catch (Exception e) {
            Log.i("LogUtils", "launchPurchase error : " + e.getCause());
            e.printStackTrace();
        }
    }

    public static void launchPurchase(String roleId, String roleName, String productOrderId, int amount, String currency, int inAppPurchase,
                                      String inAppId, String inAppName, String inAppDesc, int inAppType, int inAppCount, int serverId,
                                      String roleLevel) {
        // Thirteen-argument form: inAppDesc without vipLevel. Java picks between this and the
        // twelve-argument overload by argument count.
        Log.d("LogUtils", "LoadClass launchPurchase");
        if (mTrackClass == null) return;
        try {
            ReflectInvoker.invokeMethod(mTrackClass, mTrackObject, "launchPurchase",
                    new Class[]{String.class, String.class, String.class, int.class, String.class, int.class,
                            String.class, String.class, String.class,
                            int.class, int.class, int.class, String.class},
                    new Object[]{roleId, roleName, productOrderId, amount, currency, inAppPurchase,
                            inAppId, inAppName, inAppDesc, inAppType, inAppCount, serverId, roleLevel});
        } catch (Exception e) {
            Log.i("LogUtils", "launchPurchase error : " + e.getCause());
            e.printStackTrace();
        }
    }

    public static void launchPurchase(String productId) {
        Log.d("LogUtils", "LoadClass launchPurchase");
        if (mTrackClass == null) return;
        try {
            // Single-String form, matched by a one-String signature.
            ReflectInvoker.invokeMethod(mTrackClass, mTrackObject, "launchPurchase",
                    new Class[]{String.class},
                    new Object[]{productId});
        } catch (Exception e) {
            Log.i("LogUtils", "launchPurchase error : " + e.getCause());
            e.printStackTrace();
        }
    }

    public static void obtainSign(String productId, String couponCode) {
        Log.d("LogUtils", "LoadClass obtainSign");
        if (mTrackClass == null) return;
        try {
            // productId and couponCode are passed in that order as two Strings.
            ReflectInvoker.invokeMethod(mTrackClass, mTrackObject, "obtainSign",
                    new Class[]{String.class, String.class},
                    new Object[]{productId, couponCode});
        } catch (Exception e) {
            Log.i("LogUtils", "obtainSign error : " + e.getCause());
            e.printStackTrace();
        }
    }

    public static void queryOrder(String order) {
        Log.d("LogUtils", "LoadClass queryOrder");
        if (mTrackClass == null) return;
        try {
            // The order string is forwarded unchanged.
            ReflectInvoker.invokeMethod(mTrackClass, mTrackObject, "queryOrder",
                    new Class[]{String.class},
                    new Object[]{order});
        } catch (Exception e) {
            Log.i("LogUtils", "queryOrder error : " + e.getCause());
            e.printStackTrace();
        }
    }

    public static void commonPayVerify(String transactionReceipt) {
        Log.d("LogUtils", "LoadClass commonPayVerify");
        if (mTrackClass == null) return;
        try {
            // The receipt string is forwarded unchanged.
            ReflectInvoker.invokeMethod(mTrackClass, mTrackObject, "commonPayVerify",
                    new Class[]{String.class},
                    new Object[]{transactionReceipt});
        } catch (Exception e) {
            Log.i("LogUtils", "commonPayVerify error : " + e.getCause());
            e.printStackTrace();
        }
    }

    public static void renewPostCommonPayVerify(String transactionReceipt) {
        Log.d("LogUtils", "LoadClass renewPostCommonPayVerify");
        if (mTrackClass == null) return;
        try {
            // Same single-String shape as commonPayVerify but a different plugin method.
            ReflectInvoker.invokeMethod(mTrackClass, mTrackObject, "renewPostCommonPayVerify",
                    new Class[]{String.class},
                    new Object[]{transactionReceipt});
        } catch (Exception e) {
            Log.i("LogUtils", "renewPostCommonPayVerify error : " + e.getCause());
            e.printStackTrace();
        }
    }

    public static void jumpPhotoAlbum() {
        Log.d("LogUtils", "LoadClass jumpPhotoAlbum");
        if (mTrackClass == null) return;
        try {
            // No-argument call on mTrackObject.
            ReflectInvoker.invoke(mTrackClass, mTrackObject, "jumpPhotoAlbum", new Object[]{});
        } catch (Exception e) {
            Log.i("LogUtils", "jumpPhotoAlbum error : " + e.getCause());
            e.printStackTrace();
        }
    }

    public static void tomSelectPay(String orderId) {
        Log.d("LogUtils", "LoadClass tomSelectPay");
        if (mTrackClass == null) return;
        try {
            // The orderId is forwarded unchanged.
            ReflectInvoker.invokeMethod(mTrackClass, mTrackObject, "tomSelectPay",
                    new Class[]{String.class},
                    new Object[]{orderId});
        } catch (Exception e) {
            Log.i("LogUtils", "tomSelectPay error : " + e.getCause());
            e.printStackTrace();
        }
    }

    public static String tomGetOrderId() {
        // Returns "" when the plugin is not ready or the call fails. Unlike getPhoneNotchInfo it
        // calls on mTrackObject, and a null plugin result is returned as null.
        if (mTrackClass == null) return "";
        try {
            return (String) ReflectInvoker.invoke(mTrackClass, mTrackObject, "tomGetOrderId", new Object[]{});
        } catch (Exception e) {
            Log.i("LogUtils", "tomGetOrderId error : " + e.getCause());
            e.printStackTrace();
        }
        return "";
    }

    public static void getHotUpdateConfig(int versionJsonUrl) {
        Log.d("LogUtils", "LoadClass getHotUpdateConfig");
        if (mTrackClass == null) return;
        try {
            // Forwards a single primitive int.
            ReflectInvoker.invokeMethod(mTrackClass, mTrackObject, "getHotUpdateConfig",
                    new Class[]{int.class},
                    new Object[]{versionJsonUrl});
        } catch (Exception e) {
            Log.i("LogUtils", "getHotUpdateConfig error : " + e.getCause());
            e.printStackTrace();
        }
    }

    public static void getVerificationInfo() {
        Log.d("LogUtils", "LoadClass getVerificationInfo");
        if (mTrackClass == null) return;
        try {
            // Any value the plugin method returns is discarded.
            ReflectInvoker.invoke(mTrackClass, mTrackObject, "getVerificationInfo", new Object[]{});
        } catch (Exception e) {
            Log.i("LogUtils", "getVerificationInfo error : " + e.getCause());
            e.printStackTrace();
        }
    }

    public static void isRealNameVerification() {
        Log.d("LogUtils", "LoadClass isRealNameVerification");
        if (mTrackClass == null) return;
        try {
            // The wrapper is void, so any value the plugin method returns is discarded.
            ReflectInvoker.invoke(mTrackClass, mTrackObject, "isRealNameVerification", new Object[]{});
        } catch (Exception e) {
            Log.i("LogUtils", "isRealNameVerification error : " + e.getCause());
            e.printStackTrace();
        }
    }

    public static void startVerifyActivity() {
        Log.d("LogUtils", "LoadClass startVerifyActivity");
        if (mTrackClass == null) return;
        try {
            // No-argument call on mTrackObject.
            ReflectInvoker.invoke(mTrackClass, mTrackObject, "startVerifyActivity", new Object[]{});
        } catch (Exception e) {
            Log.i("LogUtils", "startVerifyActivity error : " + e.getCause());
            e.printStackTrace();
        }
    }

    public static void thirdVerificationInfo(int customizeType) {
        Log.d("LogUtils", "LoadClass thirdVerificationInfo");
        if (mTrackClass == null) return;
        try {
            // Forwards a single primitive int.
            ReflectInvoker.invokeMethod(mTrackClass, mTrackObject, "thirdVerificationInfo",
                    new Class[]{int.class},
                    new Object[]{customizeType});

        } catch (Exception e) {
            Log.i("LogUtils", "thirdVerificationInfo error : " + e.getCause());
            e.printStackTrace();
        }
    }

    public static void IdCardVerification(String name, String cardId) {
        Log.d("LogUtils", "LoadClass IdCardVerification");
        if (mTrackClass == null) return;
        try {
            // name and cardId are passed in that order as two Strings.
            ReflectInvoker.invokeMethod(mTrackClass, mTrackObject, "IdCardVerification",
                    new Class[]{String.class, String.class},
                    new Object[]{name, cardId});
        } catch (Exception e) {
            Log.i("LogUtils", "IdCardVerification error : " + e.getCause());
            e.printStackTrace();
        }
    }

    public static void isSingleGame(boolean uploadInfo) {
        Log.d("LogUtils", "LoadClass isSingleGame");
        if (mTrackClass == null) return;
        try {
            // The boolean is autoboxed but looked up as a primitive boolean parameter.
            ReflectInvoker.invokeMethod(mTrackClass, mTrackObject, "isSingleGame",
                    new Class[]{boolean.class},
                    new Object[]{uploadInfo});
        } catch (Exception e) {
            Log.i("LogUtils", "isSingleGame error : " + e.getCause());
            e.printStackTrace();
        }
    }

    public static void showFloatView() {
        Log.d("LogUtils", "LoadClass showFloatView");
        if (mTrackClass == null) return;
        try {
            // Paired with hiddenFloatView; both are no-argument calls on mTrackObject.
            ReflectInvoker.invoke(mTrackClass, mTrackObject, "showFloatView", new Object[]{});
        } catch (Exception e) {
            Log.i("LogUtils", "showFloatView error : " + e.getCause());
            e.printStackTrace();
        }
    }


    public static void hiddenFloatView() {
        Log.d("LogUtils", "LoadClass hiddenFloatView");
        if (mTrackClass == null) return;
        try {
            // No-argument call on mTrackObject.
            ReflectInvoker.invoke(mTrackClass, mTrackObject, "hiddenFloatView", new Object[]{});
        } catch (Exception e) {
            Log.i("LogUtils", "hiddenFloatView error : " + e.getCause());
            e.printStackTrace();
        }
    }

    public static void startUserCenter() {
        Log.d("LogUtils", "LoadClass startUserCenter");
        if (mTrackClass == null) return;
        try {
            // No-argument call on mTrackObject.
            ReflectInvoker.invoke(mTrackClass, mTrackObject, "startUserCenter", new Object[]{});
        } catch (Exception e) {
            Log.i("LogUtils", "startUserCenter error : " + e.getCause());
            e.printStackTrace();
        }
    }

    public static void setLogFileEnable(boolean enable, int mode) {
        Log.d("LogUtils", "LoadClass setLogFileEnable");
        if (mTrackClass == null) return;
        try {
            ReflectInvoker.invokeMethod(mTrackClass, mTrackObject, "setLogFileEnable",
                    new Class[]{boolean.class,int.class},
                    new Object[]{enable,mode});
        } catch (Exception e) {
            // Passes the exception itself to Log.i, so the full stack trace is logged rather than
            // only getCause(). bindO7UID logs the same way.
            Log.i("LogUtils", "setLogFileEnable error : " , e);
            e.printStackTrace();
        }
    }

    public static void bindO7UID(String uid) {
        Log.d("LogUtils", "LoadClass bindO7UID");
        if (mTrackClass == null) return;
        try {
            // The uid string is forwarded unchanged.
            ReflectInvoker.invokeMethod(mTrackClass, mTrackObject, "bindO7UID",
                    new Class[]{String.class},
                    new Object[]{uid});
        } catch (Exception e) {
            Log.i("LogUtils", "bindO7UID error : " , e);
            e.printStackTrace();
        }
    }

}

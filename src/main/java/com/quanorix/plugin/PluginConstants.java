package com.quanorix.plugin;

/**
 * Names LoadClass uses to find and start the tracking plugin, and the messages the plugin posts
 * back to Initialization.mainHandler (msg.what is the answer, msg.arg1 its result, msg.arg2 a
 * status code, msg.obj a String, or a Bundle for a login).
 */
public final class PluginConstants {
    /** The plugin file, shipped in the app's assets and installed into the app's plugin dir. */
    public static final String PLUGIN_NAME = "track_plugin.apk";
    /** LOAD_CLASS_METHOD of this class is called on the plugin's DexClassLoader. */
    public static final String LOADER_CLASS = "java.lang.ClassLoader";
    public static final String LOAD_CLASS_METHOD = "loadClass";
    public static final String TRACK_CLASS = "com.track.sdk.TrackApps";
    public static final String TRACK_GA_CLASS = "com.track.sdk.TrackGA";
    /** Static init(Context, Handler) of TRACK_CLASS; it sets the static field sInstance. */
    public static final String INIT_METHOD = "init";

    public static final int MSG_LOGIN = 1;
    public static final int MSG_LOGOUT = 2;
    public static final int MSG_PAY = 3;
    public static final int MSG_VERIFICATION = 4;
    public static final int MSG_IS_VERIFICATION = 5;
    public static final int MSG_THIRD_VERIFICATION = 6;
    public static final int MSG_VERIFICATION_INFO = 7;

    public static final int RESULT_SUCCESS = 0;
    public static final int RESULT_FAIL = 1;
    public static final int RESULT_CANCEL = 2;
    public static final int RESULT_PROCESSING = 3;

    /** Keys of the login Bundle. */
    public static final String KEY_MODE = "mode";
    public static final String KEY_ACCOUNT_NAME = "accountName";
    public static final String KEY_ACCOUNT_TYPE = "accountType";
    public static final String KEY_OPEN_ID = "openId";
    public static final String KEY_ACCESS_TOKEN = "accessToken";

    private PluginConstants() {
    }
}

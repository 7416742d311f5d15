/*
 * Caches ad wrappers by module tag and ad platform id. New wrappers are created by reflection
 * through the (Activity, String, ULIAdvWrapperCallBack) constructor, and init is called on them
 * once. A cached wrapper is reused only for the same activity instance; otherwise a new one
 * replaces it in the map. The whole lookup is synchronized on the class.
 */
package cn.norrovia.module.sdk;

import android.app.Activity;
import android.text.TextUtils;

import cn.norrovia.base.ULLog;

import java.util.HashMap;
import java.util.Map;

/**
 * 广告包装类管理：每个模块的每个广告平台id只创建并初始化一个包装类（按其activity）
 */
public class ULAdvWrapperManager {
    private static final String TAG = "ULAdvWrapperManager";
    private static final Map<String, ULAdvWrapper> wrappers = new HashMap<>();

    public static synchronized ULAdvWrapper getAdvWrapper(Activity activity, String moduleTag, String adPlatformId,
                                                          ULIAdvWrapperCallBack callBack,
                                                          Class<? extends ULAdvWrapper> wrapperClass) {
        if (TextUtils.isEmpty(adPlatformId)) {
            ULLog.e(TAG, moduleTag + ":广告平台id为空");
            return null;
        }
        // Example: module tag "modA" and platform id "a1" give the key "modA|a1".
        String key = moduleTag + "|" + adPlatformId;
        ULAdvWrapper wrapper = wrappers.get(key);
        // 包装类绑定创建它的activity：activity重建后（如再次启动闪屏页）重新创建
        if (wrapper != null && wrapper.activity == activity) {
            // If the cached wrapper is of a different class than the one requested, the result is
            // null rather than a second wrapper, so one key never holds two types.
            return wrapperClass.isInstance(wrapper) ? wrapper : null;
        }
        try {
            wrapper = wrapperClass.getConstructor(Activity.class, String.class, ULIAdvWrapperCallBack.class)
                    .newInstance(activity, adPlatformId, callBack);
            // If construction or init throws, nothing is stored, and any earlier wrapper for the
            // key stays in the map.
            wrapper.init();
        } catch (Exception e) {
            ULLog.e(TAG, moduleTag + ":无法创建广告包装类:" + wrapperClass.getName() + ":" + e);
            return null;
        }
        // The map keeps only the newest wrapper for each key.
        wrappers.put(key, wrapper);
        return wrapper;
    }
}

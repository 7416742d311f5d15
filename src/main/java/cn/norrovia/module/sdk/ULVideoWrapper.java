/*
 * Adds nothing to ULAdvWrapper except the constructor that ULAdvWrapperManager looks up by
 * reflection.
 */
package cn.norrovia.module.sdk;

import android.app.Activity;

/**
 * 视频广告包装类
 */
public abstract class ULVideoWrapper extends ULAdvWrapper {

    public ULVideoWrapper(Activity activity, String adPlatformId, ULIAdvWrapperCallBack callBack) {
        super(activity, adPlatformId, callBack);
    }
}

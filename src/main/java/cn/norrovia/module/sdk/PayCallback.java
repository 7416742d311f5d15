package cn.norrovia.module.sdk;

import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;

/**
 * What ULHuaweiSdk reports back to its module: pay results with the pay params they belong to, and the
 * module's pay info.
 */
public interface PayCallback {
    void paySuccess(JsonObject pay, boolean sub);

    void payCancel(JsonObject pay, boolean sub);

    void payFailed(JsonObject pay, boolean sub);

    /** The module's pay info under the given config key. */
    JsonObject getPayInfoObj(String key);

    void exitCancel(JsonValue exit);

    void exitConfirm(JsonValue exit);
}

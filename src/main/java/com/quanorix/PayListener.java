package com.quanorix;

/**
 * Hears the plugin's payment answers. msg carries the extension data of the order.
 */
public interface PayListener {
    void onSuccess(int code, String msg);

    void onFail(int code, String msg);

    void onCancel(int code, String msg);

    void onProcessing(int code, String msg);
}

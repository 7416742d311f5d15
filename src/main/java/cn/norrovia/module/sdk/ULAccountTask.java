package cn.norrovia.module.sdk;

import cn.norrovia.events.ULEventDispatcher;

/**
 * Statistics rows: each is dispatched as "eventULAccountTask", which the framework logs.
 */
public class ULAccountTask {
    public static void postData(String[]... rows) {
        for (String[] row : rows) {
            ULEventDispatcher.getInstance().dispatchEventWith("eventULAccountTask", row);
        }
    }
}

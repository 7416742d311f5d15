package cn.norrovia.module.sdk;

import cn.norrovia.events.ULEventDispatcher;

/**
 * A statistics row is dispatched as "eventULAccountTask", which the framework logs.
 */
public class ULAccountTask {
    public static void postData(String[] row) {
        ULEventDispatcher.getInstance().dispatchEventWith("eventULAccountTask", row);
    }
}

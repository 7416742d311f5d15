package cn.norrovia.base;

import cn.norrovia.utils.ULTool;

import com.eclipsesource.json.JsonObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Requests from the game still waiting for their answer, by command and advId, each with the
 * index of the platform now serving it.
 */
public class ULRequestManager {
    private static final Map<String, Integer> requests = new HashMap<>();

    private static String key(String cmd, JsonObject data) {
        return cmd + "|" + ULTool.GetJsonVal(data, "advId", "");
    }

    public static synchronized void addRequestTask(String cmd, JsonObject data) {
        requests.put(key(cmd, data), 0);
    }

    /**
     * true while the request is waiting for its answer.
     */
    public static synchronized boolean getRequestTaskState(String cmd, JsonObject data) {
        return requests.containsKey(key(cmd, data));
    }

    public static synchronized void removeRequestTask(String cmd, JsonObject data) {
        requests.remove(key(cmd, data));
    }

    /**
     * The platform index of a waiting request, -1 when there is none.
     */
    public static synchronized int getPlatformIndex(String cmd, JsonObject data) {
        Integer index = requests.get(key(cmd, data));
        return index == null ? -1 : index;
    }

    public static synchronized void setPlatformIndex(String cmd, JsonObject data, int index) {
        String key = key(cmd, data);
        if (requests.containsKey(key)) {
            requests.put(key, index);
        }
    }
}

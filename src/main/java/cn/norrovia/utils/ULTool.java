package cn.norrovia.utils;

import android.app.Activity;
import android.content.res.Configuration;
import android.widget.Toast;

import cn.norrovia.base.ULConfig;

import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;

import java.util.Random;

/**
 * JSON getters with defaults, settings lookup, the weighted id pick and small screen helpers.
 */
public class ULTool {
    private static final Random random = new Random();

    private static JsonValue member(JsonObject obj, String key) {
        if (obj == null || key == null) {
            return null;
        }
        JsonValue value = obj.get(key);
        return value == null || value.isNull() ? null : value;
    }

    /**
     * A string member as it is, any other member as its JSON text; def when absent or null.
     */
    public static String GetJsonVal(JsonObject obj, String key, String def) {
        JsonValue value = member(obj, key);
        if (value == null) {
            return def;
        }
        return value.isString() ? value.asString() : value.toString();
    }

    /**
     * true/false, "true"/"1" as text, or a number other than 0; def when absent.
     */
    public static boolean GetJsonValBoolean(JsonObject obj, String key, boolean def) {
        JsonValue value = member(obj, key);
        if (value == null) {
            return def;
        }
        if (value.isBoolean()) {
            return value.asBoolean();
        }
        if (value.isNumber()) {
            return value.asDouble() != 0;
        }
        if (value.isString()) {
            String s = value.asString().trim();
            return "true".equalsIgnoreCase(s) || "1".equals(s);
        }
        return def;
    }

    /**
     * A number, or text holding one; def when absent or not a number.
     */
    public static int GetJsonValInt(JsonObject obj, String key, int def) {
        JsonValue value = member(obj, key);
        if (value == null) {
            return def;
        }
        try {
            if (value.isNumber()) {
                return (int) value.asDouble();
            }
            if (value.isString()) {
                return Integer.parseInt(value.asString().trim());
            }
        } catch (NumberFormatException e) {
            return def;
        }
        return def;
    }

    /**
     * An object member, or text holding a JSON object; def otherwise.
     */
    public static JsonObject GetJsonValObject(JsonObject obj, String key, JsonObject def) {
        JsonValue value = member(obj, key);
        if (value == null) {
            return def;
        }
        if (value.isObject()) {
            return value.asObject();
        }
        if (value.isString()) {
            try {
                JsonValue parsed = JsonValue.readFrom(value.asString());
                if (parsed.isObject()) {
                    return parsed.asObject();
                }
            } catch (RuntimeException e) {
                return def;
            }
        }
        return def;
    }

    /**
     * A new object with base's members and those of other; a key both hold keeps base's value
     * unless cover is true. Null on one side gives the other.
     */
    public static JsonObject mergeJson(JsonObject base, JsonObject other, boolean cover) {
        if (base == null) {
            return other;
        }
        JsonObject merged = JsonObject.readFrom(base.toString());
        if (other == null) {
            return merged;
        }
        for (JsonObject.Member m : other) {
            if (cover || merged.get(m.getName()) == null) {
                merged.set(m.getName(), m.getValue());
            }
        }
        return merged;
    }

    /**
     * The console's value of key (ULConfig.getCopJsonObject) when it has one, else the config
     * asset's, else def.
     */
    public static String getCopOrConfigString(String key, String def) {
        String cop = GetJsonVal(ULConfig.getCopJsonObject(), key, null);
        if (cop != null) {
            return cop;
        }
        return GetJsonVal(ULConfig.getConfigJsonObject(), key, def);
    }

    /**
     * Picks one of params (split by regex) at random, weighted by the numbers in probabilities
     * at the same places. Without usable weights (missing, count differs, not numbers, all 0)
     * every param weighs the same. "" when params is empty.
     */
    public static String getProbabilityParamBySplit(String params, String probabilities, String regex) {
        if (params == null || params.isEmpty()) {
            return "";
        }
        String[] ids = params.split(regex);
        int[] weights = new int[ids.length];
        int total = 0;
        String[] probs = probabilities == null || probabilities.isEmpty() ? new String[0] : probabilities.split(regex);
        if (probs.length == ids.length) {
            try {
                for (int i = 0; i < ids.length; i++) {
                    weights[i] = Math.max(0, Integer.parseInt(probs[i].trim()));
                    total += weights[i];
                }
            } catch (NumberFormatException e) {
                total = 0;
            }
        }
        if (total == 0) {
            java.util.Arrays.fill(weights, 1);
            total = ids.length;
        }
        int pick = random.nextInt(total);
        for (int i = 0; i < ids.length; i++) {
            pick -= weights[i];
            if (pick < 0) {
                return ids[i];
            }
        }
        return ids[ids.length - 1];
    }

    public static String[] getStrArray(String... values) {
        return values;
    }

    public static void showToast(final Activity activity, final String msg) {
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public static boolean isLandscape(Activity activity) {
        return activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    public static int getScreenHeight(Activity activity) {
        return activity.getResources().getDisplayMetrics().heightPixels;
    }
}

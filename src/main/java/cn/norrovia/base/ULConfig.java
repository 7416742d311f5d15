package cn.norrovia.base;

import com.eclipsesource.json.JsonObject;

import java.io.InputStreamReader;
import java.io.Reader;

/**
 * The SDK's settings: the config asset (read once), and the console's values that the game hands
 * in with the channel-info command, which win over the asset in ULTool.getCopOrConfigString.
 */
public class ULConfig {
    private static final String TAG = "ULConfig";
    public static final String CONFIG_ASSET = "ul_config.json";
    private static JsonObject configJsonObject;
    private static JsonObject copJsonObject = new JsonObject();

    public static synchronized JsonObject getConfigJsonObject() {
        if (ULApplication.getMApplication() == null) {
            return new JsonObject();
        }
        if (configJsonObject == null) {
            try (Reader reader = new InputStreamReader(
                    ULApplication.getMApplication().getAssets().open(CONFIG_ASSET), "UTF-8")) {
                configJsonObject = JsonObject.readFrom(reader);
            } catch (Exception e) {
                ULLog.e(TAG, "cannot read " + CONFIG_ASSET + ": " + e);
                configJsonObject = new JsonObject();
            }
        }
        return configJsonObject;
    }

    public static JsonObject getCopJsonObject() {
        return copJsonObject;
    }

    public static void setCopJsonObject(JsonObject cop) {
        copJsonObject = cop == null ? new JsonObject() : cop;
    }
}

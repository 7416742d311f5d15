package cn.norrovia.base;

import com.eclipsesource.json.JsonObject;

/**
 * A module of the SDK, created and initialised by NorroViaManager from the config's module list.
 */
public abstract class ULModuleBase {
    public abstract void onInitModule();

    /**
     * Called when the game ends.
     */
    public abstract void onDisposeModule();

    public abstract String onJsonRpcCall(String json);

    public abstract String onJsonAPI(String json);

    /**
     * Adds this module's part to the channel info in place.
     */
    public abstract JsonObject onResultChannelInfo(JsonObject info);
}

/*
 * Hooks application creation to start the Initialization loader and publish its screen-notch data
 * through ULNotchPhone. A LoaderListener registered after init turns the loader's outcome into a
 * ULNotchInfo: on success it parses the notch JSON, and on failure it uses a default instance.
 * Either way the result is kept in the static ulNotchInfo field and handed to
 * ULNotchPhone.setUlNotchInfo. Separately, LitePal is initialized only when the module config flag
 * is "1". The other hooks do nothing.
 */
package cn.norrovia.module.application;

import android.content.Context;
import android.content.res.Configuration;

import cn.norrovia.base.ULApplication;
import cn.norrovia.base.ULConfig;
import cn.norrovia.base.ULLog;
import cn.norrovia.base.myinterface.ULIApplication;
import cn.norrovia.utils.ULNotchInfo;
import cn.norrovia.utils.ULNotchPhone;
import cn.norrovia.utils.ULTool;

import com.eclipsesource.json.JsonObject;
import com.quanorix.Initialization;
import com.quanorix.LoaderListener;

import org.litepal.LitePal;

public class ApplicationULJinkeAccount implements ULIApplication {
    private static final String TAG = "ApplicationULJinkeAccount";
    @Override
    public void onFakeCreate() {
        Initialization.init(ULApplication.getMApplication());
        Initialization.setLoaderListener(new LoaderListener() {
            @Override
            public void onLoadSuccess() {
                String phoneNotchInfo = Initialization.getPhoneNotchInfo();
                ULLog.i(TAG,"phoneNotchInfo:"+phoneNotchInfo);
                // The loader reports notch data as a JSON string. Each key missing from it falls
                // back to a default: brand "unknown", is_notch_screen false, and 0 for every
                // dimension.
                JsonObject obj = JsonObject.readFrom(phoneNotchInfo);
                String brand = ULTool.GetJsonVal(obj, "brand", "unknown");
                boolean is_notch_screen = ULTool.GetJsonValBoolean(obj, "is_notch_screen", false);
                int screen_width = ULTool.GetJsonValInt(obj, "screen_width", 0);
                int screen_height = ULTool.GetJsonValInt(obj, "screen_height", 0);
                int notch_width = ULTool.GetJsonValInt(obj, "notch_width", 0);
                int notch_height = ULTool.GetJsonValInt(obj, "notch_height", 0);
                ulNotchInfo = new ULNotchInfo(is_notch_screen, brand, screen_width, screen_height, notch_width, notch_height);
                ULNotchPhone.setUlNotchInfo(ulNotchInfo);
            }

            @Override
            public void onLoadFail() {
                // On failure a no-argument ULNotchInfo is still published, so ULNotchPhone
                // receives a value in both outcomes.
                ulNotchInfo = new ULNotchInfo();
                ULNotchPhone.setUlNotchInfo(ulNotchInfo);
            }
        });
        // The flag defaults to "0" when the key is absent. Any value other than exactly "1" skips
        // LitePal initialization.
        String limitOpen= ULTool.GetJsonVal(ULConfig.getConfigJsonObject(), "s_sdk_jinke_limit_open", "0");
        if (limitOpen.equals("1")){
            LitePal.initialize(ULApplication.getMApplication());
        }
    }

    @Override
    public void onFakeConfigurationChanged(Configuration newConfig) {

    }

    @Override
    public void onFakeLowMemory() {

    }

    @Override
    public void onFakeAttachBaseContext(Context base) {

    }
    /**
     * Written by whichever loader callback runs. It stays null until one of them does.
     */
    public static ULNotchInfo ulNotchInfo;
}

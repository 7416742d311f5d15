package cn.norrovia.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import cn.norrovia.events.ULEventDispatcher;
import cn.norrovia.game.GameActivity;
import cn.norrovia.utils.ULSharedInfo;

import com.eclipsesource.json.Json;
import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;
import com.ixtenix.backend.BackendServer;
import com.ixtenix.funnetworks.FunNetworks;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: application hooks, splash with the privacy question, hand-over to the game activity,
 * modules, lifecycle and a game command. Also the start command: it prints the whole log.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /**
     * The backend stand-in on this machine, with the grid and events pointed at it as a run points
     * them: the stored host list, the installed version code, the base URL, and the stand-in named
     * in the grid's sDL.bUs, so the hosts a download stores still lead to it. "{base}" in the grid
     * stands for the stand-in's base URL.
     */
    public static BackendServer backend(Context context, String grid) throws Exception {
        BackendServer server = BackendServer.start(0);
        String base = server.getBaseUrl();
        server.setGrid(Json.parse(grid.replace("{base}", base)).asObject()
                .add("sDL", new JsonObject().add("bUs", new JsonArray().add(base))).toString());
        FunNetworks.setHplList(context, base);
        FunNetworks.setVC(context, context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode);
        FunNetworks.setBaseUrl(context, base);
        return server;
    }

    @Test
    public void startsTheApp() throws Exception {
        // the backend stand-in on this machine: the stored host list and base URL point the grid and events at it
        BackendServer server = backend(RuntimeEnvironment.getApplication(), "{\"ageScreen\":true}");
        try {
            ActivityController<ULSplashActivity> splash = Robolectric.buildActivity(ULSplashActivity.class).setup();
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertNotNull("privacy question shown", dialog);
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(6)); // the splash ad runs its time
            assertTrue(ULSharedInfo.getInstance().getBoolean(splash.get(), "ul_privacy_policy_sp", "isAgreePrivacyPolicy", false));

            Intent next = shadowOf(splash.get()).getNextStartedActivity();
            assertEquals(GameActivity.class.getName(), next.getComponent().getClassName());
            splash.pause().stop().destroy();

            ActivityController<GameActivity> game = Robolectric.buildActivity(GameActivity.class, next).setup();
            assertEquals(game.get(), NorroViaManager.getGameActivity());
            shadowOf(Looper.getMainLooper()).idle();

            final JsonObject[] answer = new JsonObject[1];
            ULEventDispatcher.getInstance().addEventListener(NorroViaManager.ANSWER_CHANNEL_INFO, 1, e -> answer[0] = (JsonObject) e.data);
            ULEventDispatcher.getInstance().dispatchEventWith(NorroViaManager.CMD_CHANNEL_INFO,
                    new JsonObject().add("channel", "huawei"));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("huawei", answer[0].get("channel").asString());

            game.get().finish();
            game.pause().stop().destroy();
        } finally {
            server.stop();
            for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
                System.out.println("  VDIWEA".charAt(Math.min(item.type, 7)) + " " + item.tag + ": " + item.msg);
            }
        }
    }
}

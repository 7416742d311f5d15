/*
 * Runs the ULOSeven module against a local BackendServer whose grid enables the age screen, has a
 * privacy url, and lists auto and manual news with one creative each. The creative image is served
 * from the app's default grid button drawable, so the news download can finish. setUp sets the
 * package versionCode, starts the server, builds a GameActivity, creates and initialises a new
 * module and waits until manual news is reported ready. The tests judge the module by its log
 * lines under the ULOSeven tag and by the events the server receives; megadata sends rows on
 * /c/megadataServer as the game does.
 */
package com.ixtenix.o7sdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import cn.norrovia.base.NorroViaManager;
import cn.norrovia.base.StartTest;
import cn.norrovia.events.ULEventDispatcher;
import cn.norrovia.game.GameActivity;
import cn.norrovia.module.sdk.ULOSeven;

import com.eclipsesource.json.Json;
import com.eclipsesource.json.JsonObject;
import com.ixtenix.backend.BackendServer;
import com.ixtenix.funnetworks.FunNetworks;
import com.ixtenix.funnetworks.agegate.AgeGateInfo;
import com.ixtenix.funnetworks.agegate.AgeGateState;
import com.ixtenix.funnetworks.agegate.GenderGateState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.InputStream;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class ULOSevenTest {
    BackendServer server;
    Activity activity;
    ULOSeven module;

    @Before
    public void setUp() throws Exception {
        // Built but not set up: it only supplies the package manager, resources and context for
        // starting the backend.
        Activity app = Robolectric.buildActivity(Activity.class).get();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 3;
        // Written with single quotes for readability and converted to double quotes before use.
        server = StartTest.backend(app, ("{'ageScreen':true,'pC':{'pPU':'https://privacy.example/p'},"
                + "'autoNews':{'id':'a1','creatives':[{'id':'c1','imageUrl':'{base}/news/a.png'}]},"
                + "'manualNews':{'id':'m1','creatives':[{'id':'c1','imageUrl':'{base}/news/a.png'}]}}").replace('\'', '"'));
        try (InputStream in = app.getResources().openRawResource(com.ixtenix.promo.news.R.drawable.default_grid_button)) {
            server.setFile("/news/a.png", in.readAllBytes());
        }

        activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        module = new ULOSeven();
        module.onInitModule();
        await(() -> logged("onInitModule----onManualNewsReady:true"));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    static boolean logged(String msg) {
        return ShadowLog.getLogsForTag("ULOSeven").stream().anyMatch(l -> l.msg.equals(msg));
    }

    static void await(BooleanSupplier condition) throws Exception {
        // Up to 1000 rounds of 10 ms; the final assert turns a timeout into a test failure.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    static void megadata(String... row) {
        ULEventDispatcher.getInstance().dispatchEventWith("/c/megadataServer", Json.array(row));
    }

    boolean sent(String eventId) {
        // Matches server events by their eid field.
        return server.getEvents().stream().anyMatch(e -> eventId.equals(e.getString("eid", null)));
    }

    @Test
    public void initFetchesTheGridAndReportsNewsAndLifecycle() throws Exception {
        assertTrue(logged("onInitModule----onAutoNewsReady:true"));
        assertTrue(logged("MAIN_ACTIVITY_ON_CREATE"));
        assertTrue(logged("BACKEND_CONFIGURATION_RESPONSE_READY"));
        assertTrue(server.getRequests().contains("GET /news/a.png"));

        // the game opens the manual news on the plugin the module created, and back closes it
        O7SDK.getNewsPlugin().openManualNews();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // Back returns true while the news dialog is open, and the module then logs that it
        // closed.
        assertTrue(O7SDK.getNewsPlugin().onBackPressed());
        await(() -> logged("onInitModule----onManualNewsClosed"));

        JsonObject info = new JsonObject();
        // The module returns null but adds privacyUrl to the object passed in, with a cc query
        // appended to the grid's privacy url.
        assertNull(module.onResultChannelInfo(info));
        assertTrue(info.getString("privacyUrl", "").startsWith("https://privacy.example/p?cc="));

        module.onPause();
        module.onActivityResult(1, 2, null);
        module.onResume();
        module.onDisposeModule();
        // Each lifecycle call must leave its own log line.
        for (String event : new String[]{"MAIN_ACTIVITY_ON_PAUSE", "MAIN_ACTIVITY_ON_RESUME",
                "MAIN_ACTIVITY_ON_ACTIVITY_RESULT_AFTER_RESUME", "MAIN_ACTIVITY_ON_DESTROY"}) {
            assertTrue(event, ShadowLog.getLogsForTag("ULOSeven").stream().anyMatch(l -> l.msg.equals(event)));
        }
    }

    @Test
    public void megadataRowsSetTheGatesAndSendEvents() throws Exception {
        AgeGateInfo gate = new AgeGateInfo(activity);
        // None of these change the gate: a row with only a type, a choice with no year, a year
        // with a non-digit in it, and a value that is not an array.
        megadata("commonEventMultiField");
        megadata("commonEventMultiField", "", "uiInfo", "弹窗_年龄性别", "选择");
        megadata("commonEventMultiField", "", "uiInfo", "弹窗_年龄性别", "选择年龄20x8");
        ULEventDispatcher.getInstance().dispatchEventWith("/c/megadataServer", Json.value("not a row"));
        assertEquals(AgeGateState.AGE_GATE_NOT_SHOWN, AgeGateInfo.getAgeGateState(activity));

        // A valid year moves the gate to pending and stores that year.
        megadata("commonEventMultiField", "", "uiInfo", "弹窗_年龄性别", "选择年龄2008");
        assertEquals(AgeGateState.AGE_GATE_GRID_LIMIT_PENDING, AgeGateInfo.getAgeGateState(activity));
        assertEquals(2008, FunNetworks.getAgeGateYearOfBirth(activity));
        // Answered: the gate no longer shows, so a second answer changes nothing.
        megadata("commonEventMultiField", "", "uiInfo", "弹窗_年龄性别", "选择年龄1990");
        assertEquals(2008, FunNetworks.getAgeGateYearOfBirth(activity));

        megadata("commonEventMultiField", "", "uiInfo", "弹窗_年龄性别", "选择性别女");
        assertEquals(GenderGateState.FEMALE, gate.getAgeGateUserGender());
        megadata("commonEventMultiField", "", "uiInfo", "弹窗_年龄性别", "选择性别男");
        // The first gender answer sticks; a later one is ignored.
        assertEquals(GenderGateState.FEMALE, gate.getAgeGateUserGender());

        // Opening each screen sends its question event to the server.
        megadata("commonEventMultiField", "", "startedUI", "年龄选择界面");
        megadata("commonEventMultiField", "", "startedUI", "性别选择界面");
        await(() -> sent("sharing-question") && sent("gender-question"));
    }

    @Test
    public void genderOtherAndMale() throws Exception {
        // A gender value that is neither of the two known ones becomes OTHER; removing the stored
        // gender lets a later answer set MALE.
        megadata("commonEventMultiField", "", "uiInfo", "弹窗_年龄性别", "选择性别?");
        assertEquals(GenderGateState.OTHER, new AgeGateInfo(activity).getAgeGateUserGender());
        activity.getSharedPreferences(AgeGateInfo.PREFS, 0).edit().remove("ageGateGender").apply();
        megadata("commonEventMultiField", "", "uiInfo", "弹窗_年龄性别", "选择性别男");
        assertEquals(GenderGateState.MALE, new AgeGateInfo(activity).getAgeGateUserGender());
    }
}

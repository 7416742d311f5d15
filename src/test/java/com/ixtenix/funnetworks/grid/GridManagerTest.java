/*
 * Exercises GridManager against a local BackendServer. The tests cover the grid download and where
 * its parts are stored, host fallback, switching the uid, errors, the clearing of sections a later
 * reply leaves out, the age gate, the periodic ad list, and the static readers of its preferences.
 * setUp points FunNetworks at the server and registers callbacks that append short strings to
 * calls, several of them also noting whether they ran on the main looper. Downloads finish
 * asynchronously, so await polls while idling the main looper until the expected strings appear.
 */
package com.ixtenix.funnetworks.grid;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import com.ixtenix.backend.BackendServer;
import com.ixtenix.funnetworks.FunNetworks;
import com.ixtenix.funnetworks.GridRefreshReason;
import com.ixtenix.funnetworks.agegate.AgeGateInfo;
import com.ixtenix.funnetworks.agegate.AgeGateState;
import com.ixtenix.funnetworks.agegate.GenderGateState;
import com.ixtenix.funnetworks.analytics.bigquery.BigQueryTracker;
import com.ixtenix.funnetworks.util.Util;
import com.ixtenix.talkingfriends.event.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GridManagerTest {

    private BackendServer server;
    private Activity activity;
    private SharedPreferences prefs;
    private GridManager gm;
    /**
     * Callback log in arrival order; download clears it first, so its checks see only that
     * download's callbacks.
     */
    private final List<String> calls = new ArrayList<String>();

    @Before
    public void setUp() throws Exception {
        server = BackendServer.start(0);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        prefs = activity.getSharedPreferences(GridManager.PREFS, Context.MODE_PRIVATE);
        // the setting that points the code at the stand-in
        FunNetworks.init(activity);
        FunNetworks.setHplList(activity, server.getBaseUrl());
        FunNetworks.setVC(activity, 1);
        FunNetworks.setBaseUrl(activity, server.getBaseUrl());
        GridManager.setBigQueryTracker(new BigQueryTracker(activity));
        gm = new GridManager(activity, 0, 0L);
        gm.setAdProvidersCallback((priority, first) -> calls.add("ads " + priority + " " + first));
        gm.setOnGridReadyCallback(() -> calls.add("ready"));
        gm.setOnGridDownloadedCallback(new GridManager.OnGridDownloadedCallback() {
            public void onGridDownloaded(boolean firstInstall) {
                // The boolean records whether the callback ran on the main looper; the tests
                // expect true.
                calls.add("downloaded " + (Looper.myLooper() == Looper.getMainLooper()));
            }
            public void loadingStarted() {
            }
        });
        gm.setOnGridErrorCallback(msg -> calls.add("error " + (Looper.myLooper() == Looper.getMainLooper())));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Fails the test after 20 seconds; idling the main looper each round lets callbacks posted
        // there run.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    private void download(GridRefreshReason reason, String outcome) throws InterruptedException {
        calls.clear();
        gm.gridCheck(reason);
        // Waiting for both the outcome and ready means the next step starts only after this
        // download has made all its callbacks.
        await(() -> calls.contains(outcome) && calls.contains("ready"));
    }

    private int requests(String start) {
        int n = 0;
        for (String r : server.getRequests()) {
            // Counts requests by their method-and-path prefix, e.g. "GET /rest/ads/providers/".
            if (r.startsWith(start)) n++;
        }
        return n;
    }

    private int gridRequests() {
        // Grid downloads are POSTs under /rest/talkingFriends/.
        return requests("POST /rest/talkingFriends/");
    }

    @Test
    public void gridIsDownloadedStoredAndReported() throws Exception {
        server.setGrid("{\"adProviderPriority\":[\"a\",\"b\"],\"sDL\":{\"bUs\":[\"" + server.getBaseUrl() + "\"]},"
                + "\"news\":{\"timestamp\":5,\"url\":\"https://apps.backend.example/n?x=60.png\"},\"iPU\":true,"
                + "\"grid\":{\"timestamp\":7,\"buttons\":[\"https://apps2.backend.example/b60.png\"]},\"ageScreen\":true}");
        download(GridRefreshReason.NONE, "downloaded true");

        // The news url keeps its path and query but takes the first host from sDL.bUs, here the
        // server itself.
        assertEquals(server.getBaseUrl() + "/n?x=60.png", prefs.getString("url", null));
        assertEquals("[\"https:\\/\\/apps2.backend.example\\/b60.png\"]", prefs.getString("buttons", null));
        // The server then receives a GET for /b120.png, although the reply named b60.png.
        await(() -> server.getRequests().contains("GET /b120.png"));
        assertEquals(7L, prefs.getLong("gridTs", 0));
        assertTrue(prefs.getBoolean("iPU", false));
        assertTrue(gm.isAgeGateEnabled());
        assertTrue(prefs.getLong("gts", 0) > 0);
        // The gts stored in prefs is what getGts returns, and the saved response file also
        // includes it.
        assertEquals(prefs.getLong("gts", 0), (long) GridManager.getGts(activity));
        assertTrue(Util.retrieveData(activity, GridManager.FILE_JSON_RESPONSE).contains("\"gts\""));
        // After a good download the ad callback receives the stored priority list with true.
        await(() -> calls.contains("ads [\"a\",\"b\"] true"));
        await(() -> server.getEvents().size() > 0);

        // a fresh grid is not fetched again; a refresh reason fetches it at once
        gm.gridCheck();
        // With no reason a recent grid is not requested again; the 200 ms sleep gives a stray
        // request time to arrive.
        Thread.sleep(200);
        assertEquals(1, gridRequests());
        download(GridRefreshReason.GENDER_CHANGE, "downloaded true");
        assertEquals(2, gridRequests());
        // The reason goes out in the request as rR=GENDER_CHANGE.
        assertEquals(1, server.getRequests().stream().filter(r -> r.contains("rR=GENDER_CHANGE")).count());
    }

    @Test
    public void hostsAreTriedTwiceEachAndTheFirstThatAnswersIsKept() throws Exception {
        // Same server under a second host name, so the list holds two distinct hosts.
        String second = server.getBaseUrl().replace("127.0.0.1", "localhost");
        FunNetworks.setHplList(activity, server.getBaseUrl() + "," + second);
        server.setGrid("{\"sDL\":{\"bUs\":\"https://apps9.backend.example\",\"aBUs\":[\"https://a.example\"]}}");
        server.failNext("/rest/talkingFriends/", 2, 503);
        download(GridRefreshReason.NONE, "downloaded true");

        // The first host fails twice with 503, so the second answers on the third request.
        assertEquals(3, gridRequests());
        assertEquals(second, FunNetworks.getBaseUrl(activity));
        // The list becomes the bUs string followed by two further hosts.
        assertEquals("https://apps9.backend.example,https://apps.backend.example,https://apps2.backend.example", FunNetworks.getHplList(activity));
        assertEquals("https://a.example", prefs.getString(GridManager.JSON_APPBASE_URL_OVERRIDE_PREF, null));
        // The events url is built from the host that answered plus /rest/data/1/events.
        assertEquals(second + "/rest/data/1/events", FunNetworks.getEventsUrl(activity));
    }

    @Test
    public void generatedUidSwitchesTheUidAndDownloadsAgain() throws Exception {
        server.setGrid("{\"generatedUid\":\"u-2\",\"sDL\":{\"bUs\":[\"" + server.getBaseUrl() + "\"]}}");
        download(GridRefreshReason.NONE, "downloaded true");

        assertEquals("u-2", FunNetworks.getUID());
        // The new uid causes a second grid request, yet only one downloaded callback is made.
        assertEquals(2, gridRequests());
        assertEquals(1, calls.stream().filter(c -> c.startsWith("downloaded")).count());
    }

    @Test
    public void noReplyReportsTheErrorAndStillSetsUpAdProviders() throws Exception {
        server.stop();
        prefs.edit().putString("adProviderPriority", "[\"x\"]").apply();
        download(GridRefreshReason.NONE, "error true");

        // With no reply, the stored priority is reported twice, first with false and then with
        // true, and lastGridDownload stays unset.
        assertEquals("[ads [\"x\"] false, ads [\"x\"] true]", calls.stream().filter(c -> c.startsWith("ads")).toList().toString());
        assertEquals(0L, prefs.getLong("lastGridDownload", 0));
    }

    @Test
    public void sectionsMissingFromALaterReplyAreCleared() throws Exception {
        String hosts = "\"sDL\":{\"bUs\":[\"" + server.getBaseUrl() + "\"]}";
        server.setGrid("{" + hosts + ",\"ext\":{\"iUE\":true,\"fHC\":{\"t\":\"x\"},\"sTC\":\"s\"},\"cR\":{\"eE\":\"1\"},"
                + "\"dI\":{\"dNs\":\"ALL\"},\"ad\":{\"o7Interstitials\":\"i\"},\"nextGridTs\":\"" + (System.currentTimeMillis() + 7200000) + "\","
                + "\"nUB\":{\"id\":\"1\",\"t\":\"T\",\"u\":\"https://apps.backend.example/p\"}}");
        download(GridRefreshReason.NONE, "downloaded true");
        assertTrue(prefs.getBoolean("iUE", false));
        assertEquals("x", prefs.getString("fHC-t", null));
        assertEquals("ALL", GridManager.getDisabledNotificationsLevel(activity));
        assertEquals("[\"i\"]", prefs.getString("o7Interstitials", null));
        assertTrue(prefs.contains("nextGridTs"));
        assertNotNull(GridManager.getAdJsonString(activity));

        // This reply drops cR and ad, empties ext and dI, and sets nextGridTs one minute ahead
        // instead of two hours.
        server.setGrid("{" + hosts + ",\"ext\":{},\"dI\":{},\"nextGridTs\":\"" + (System.currentTimeMillis() + 60000) + "\"}");
        download(GridRefreshReason.GENDER_CHANGE, "downloaded true");
        assertFalse(prefs.contains("iUE"));
        assertFalse(prefs.contains("fHC-t"));
        // sTC survives although ext no longer lists it, while iUE and fHC-t are cleared.
        assertEquals("s", prefs.getString("sTC", null));
        assertFalse(prefs.contains("eE"));
        // An empty dI resets the level to NONE.
        assertEquals("NONE", GridManager.getDisabledNotificationsLevel(activity));
        assertFalse(prefs.contains("o7Interstitials"));
        assertFalse(prefs.contains("adJsonString"));
        // A nextGridTs one minute ahead is not kept, while two hours ahead was.
        assertFalse(prefs.contains("nextGridTs"));
        assertFalse(GridManager.isPrivacyUpdate(activity));

        // a reply that breaks a required field stores nothing of its sections
        server.setGrid("{" + hosts + ",\"ext\":{\"iUE\":true},\"grid\":{}}");
        // An empty grid object makes the download fail, and iUE from the same reply is not stored.
        download(GridRefreshReason.GENDER_CHANGE, "error true");
        assertFalse(prefs.contains("iUE"));
    }

    @Test
    public void ageGateIsTakenFromTheGridAndAGenderChangeFetchesItAgain() throws Exception {
        List<Object> states = new ArrayList<Object>();
        EventBus.getInstance().addListener(AgeGateInfo.EVENT_AGE_GATE_STATE_CHANGED, (code, state) -> states.add(state));
        // Starting in the pending state makes the later change show up as a second recorded state.
        gm.getAgeGateInfo().setAgeGateState(AgeGateState.AGE_GATE_GRID_LIMIT_PENDING, -1);
        server.setGrid("{\"sDL\":{\"bUs\":[\"" + server.getBaseUrl() + "\"]},\"uD\":{\"aGG\":2,\"aGBY\":2001}}");
        download(GridRefreshReason.NONE, "downloaded true");
        // the gender change's download has run to its end (ready a second time), so nothing of it outlives the test
        await(() -> server.getRequests().stream().anyMatch(r -> r.contains("rR=GENDER_CHANGE"))
                && java.util.Collections.frequency(calls, "ready") == 2);

        // State, gender and birth year are all taken from the reply's uD section.
        assertEquals(AgeGateState.AGE_GATE_PASSED, AgeGateInfo.getAgeGateState(activity));
        assertEquals(GenderGateState.FEMALE, gm.getAgeGateInfo().getAgeGateUserGender());
        assertEquals(2001, FunNetworks.getAgeGateYearOfBirth(activity));
        assertEquals("[AGE_GATE_GRID_LIMIT_PENDING, AGE_GATE_PASSED]", states.toString());
    }

    @Test
    public void adListIsFetchedOnlyWhenGridAndLastListAreBothOld() throws Exception {
        server.setGrid("{\"adProviderPriority\":[\"p\"]}");
        // The saved grid says ad providers refresh every minute; the ages below are measured
        // against that.
        Util.storeData(activity, GridManager.FILE_JSON_RESPONSE, "{\"ad\":{\"adProvidersRefreshInMinutes\":1}}");
        File grid = new File(activity.getFilesDir(), "funnetworks/" + GridManager.FILE_JSON_RESPONSE);
        List<String> ran = new ArrayList<String>();
        Runnable done = () -> ran.add("ran");

        // The first call finds the grid file fresh; the second finds the grid two minutes old but
        // the last list fresh, so neither fetches.
        GridManager.periodicAdListDownloadMaybe(done, activity, "pid");
        grid.setLastModified(System.currentTimeMillis() - 120000);
        Util.storeData(activity, "periodicAdResponse", "{}");
        GridManager.periodicAdListDownloadMaybe(done, activity, "pid");
        Thread.sleep(300);
        assertEquals(0, requests("GET /rest/ads/providers/"));

        // Once the last list is also two minutes old, one fetch runs, done is called once and the
        // reply is saved.
        new File(grid.getParentFile(), "periodicAdResponse").setLastModified(System.currentTimeMillis() - 120000);
        GridManager.periodicAdListDownloadMaybe(done, activity, "pid");
        await(() -> ran.size() == 1);
        assertEquals(1, requests("GET /rest/ads/providers/"));
        GridManager.PeriodicAdResponse reply = Util.JSONToObj(activity, "periodicAdResponse", GridManager.PeriodicAdResponse.class);
        assertEquals("[p]", reply.adProviderPriority.toString());
    }

    @Test
    public void updateUrlIsReturnedOnceAndPrivacyUpdateComesFirst() {
        prefs.edit().putString("updateUrl1", "u").putString("updateTitle", "t").apply();
        assertEquals("t", GridManager.getUpdateTitle(activity));
        assertEquals("u", gm.getUpdateUrl(false));
        // Passing false leaves the url in place; true returns it once, so the next call gives
        // null.
        assertEquals("u", gm.getUpdateUrl(true));
        assertNull(gm.getUpdateUrl(true));

        prefs.edit().putString("updateUrl1", "u").putString("privacyUpdateVersion", "2").putString("privacyUpdateTitle", "pt")
                .putString("privacyUpdateUrl", "pu").apply();
        assertEquals("pt", GridManager.getUpdateTitle(activity));
        assertEquals("icon", GridManager.getUpdateIcon(activity));
        // A stored privacy update takes precedence in title, icon and url; reading its url with
        // true clears it, and the normal update url follows.
        assertEquals("pu", gm.getUpdateUrl(true));
        assertFalse(GridManager.isPrivacyUpdate(activity));
        assertEquals("u", gm.getUpdateUrl(true));
    }

    @Test
    public void promoSharingTextFallsBackToDefaults() {
        prefs.edit().putString("sharingPromoText", "[{\"name\":\"default\",\"list\":[{\"id\":\"default\",\"text\":\"d\"},{\"id\":\"a\",\"text\":\"da %s\"}]},"
                + "{\"name\":\"g\",\"list\":{\"id\":\"default\",\"text\":\"gd\"}}]").apply();
        // An unknown id falls back to its group's default entry; group g's list is a single
        // object, not an array.
        assertEquals("gd", GridManager.getPromoSharingText(activity, "g", "zz"));
        // An unknown group falls back to the default group, and the text is formatted with the
        // arguments given; with two arguments a single space comes back.
        assertEquals("da 1", GridManager.getPromoSharingText(activity, "x", "a", "1"));
        assertEquals(" ", GridManager.getPromoSharingText(activity, "x", "a", "1", "2"));
        assertEquals("d", GridManager.getPromoSharingText(activity, "default", "zz"));
        prefs.edit().remove("sharingPromoText").apply();
        // With no stored texts every lookup gives a single space.
        assertEquals(" ", GridManager.getPromoSharingText(activity, "g", "a"));
    }

    @Test
    public void integrityFreeGridAndFlags() {
        String udid = Util.getUDID(activity, false);
        // Integrity holds while iapuPacksH equals the SHA1 of iapuPacks plus the UDID; changing
        // the packs alone breaks it.
        prefs.edit().putString("iapuPacks", "[1]").putString("iapuPacksH", Util.SHA1("[1]" + udid)).apply();
        assertTrue(gm.isGridIntegrityOK());
        prefs.edit().putString("iapuPacks", "[2]").apply();
        assertFalse(gm.isGridIntegrityOK());

        // Only the first call with false returns true; passing true and any later call return
        // false.
        assertTrue(GridManager.showFreeGridAtStartup(activity, false));
        assertFalse(GridManager.showFreeGridAtStartup(activity, true));
        assertFalse(GridManager.showFreeGridAtStartup(activity, false));

        assertFalse(GridManager.isNineLivesCampaign(activity));
        assertTrue(GridManager.isNewPixelFormatEnabled(activity));
        assertTrue(GridManager.shouldShowAdLabel(activity));
        assertEquals("NORMAL", GridManager.getABTestingConfiguration(activity));
    }
}

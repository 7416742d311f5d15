/*
 * Runs the news plugin end to end under Robolectric. Each test passes a JSON reply to start, which
 * stores it and builds and initialises a plugin with a recording controller and tracker. The test
 * then drives grid readiness, app resume and pause, dialog clicks and back presses. The controller
 * appends every callback to log, and the tracker appends "eid:p5" pairs to events, so tests can
 * assert exact call order and reported events. setUp writes a valid PNG and a text-only file into
 * the files dir and also builds a path that is never written, giving creatives images that load,
 * fail to decode, or are absent. Image work can finish later, so await polls while draining the
 * main looper.
 */
package com.ixtenix.promo.news;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.graphics.drawable.BitmapDrawable;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.ixtenix.funnetworks.analytics.bigquery.BigQueryEvent;
import com.ixtenix.funnetworks.analytics.bigquery.BigQueryTracker;
import com.ixtenix.funnetworks.util.Util;
import com.ixtenix.promo.news.manual.ManualNewsInteraction;
import com.ixtenix.promo.news.ui.NewsPageFragment;
import com.ixtenix.promo.news.ui.PromoGridButtonController;
import com.ixtenix.promo.news.ui.viewpager.NewsViewPagerAdapter;
import com.ixtenix.talkingfriends.event.EventBus;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NewsPluginTest {
    Activity activity;
    NewsPlugin plugin;
    /**
     * Controller callbacks in arrival order; tests clear it before a step so that an exact-list
     * assert covers only what that step caused.
     */
    final List<String> log = new ArrayList<String>();
    /**
     * Tracker events as "eid:p5", for example "manual-click:c1"; it is not cleared along with log.
     */
    final List<String> events = new ArrayList<String>();
    /**
     * file: URIs set in setUp: a real PNG, a file holding plain text, and a path that is never
     * written.
     */
    String png, bad, missing;
    /**
     * Returned by onAutoNewsResetOnStart; the once-per-session test sets it true to show that a
     * fresh plugin then offers already shown news again.
     */
    boolean resetOnStart;

    class Controller implements OnNewsPluginController {
        public void onManualNewsBtnUpdate(String path, String effect) {
            // Any path starting with "/" is logged as "file" so asserts do not depend on the files
            // dir; a null path stays "null", so a hidden button logs "btn:null|null".
            log.add("btn:" + (path != null && path.startsWith("/") ? "file" : path) + "|" + effect);
        }
        public void onNewsClosed(NewsManager m) { log.add("closed:" + m.getClass().getSimpleName()); }
        public void onNewsCanceled() { log.add("canceled"); }
        public void onAutoNewsReady(boolean ready) { log.add("auto:" + ready); }
        public void onManualNewsReady(String placements) { log.add("manual:" + placements); }
        public void onAutoNewsPending(boolean pending) { log.add("pending:" + pending); }
        public boolean onAutoNewsResetOnStart() { return resetOnStart; }
    }

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        File dir = activity.getFilesDir();
        // Copies the app's default grid button drawable out as a real PNG, so it still decodes
        // when invalid image data is disallowed.
        try (InputStream in = activity.getResources().openRawResource(R.drawable.default_grid_button)) {
            Files.write(new File(dir, "a.png").toPath(), in.readAllBytes());
        }
        Files.write(new File(dir, "bad.png").toPath(), "not an image".getBytes());
        png = new File(dir, "a.png").toURI().toString();
        bad = new File(dir, "bad.png").toURI().toString();
        missing = new File(dir, "none.png").toURI().toString();
    }

    NewsPlugin start(String reply) throws Exception {
        // The reply is stored before the plugin is created and initialised; each call replaces
        // both the stored reply and the plugin field, which later tests use as a restart.
        Util.storeData(activity, "jsonResponse", reply);
        plugin = new NewsPlugin(activity);
        // The tracker keeps only eid and p5 of each event, and optString yields an empty string
        // for a missing key, so an event without p5 appears as e.g. "data-empty:".
        plugin.initNews(new Controller(), new BigQueryTracker(activity) {
            @Override
            public synchronized void addEvent(BigQueryEvent event, boolean highPriority) {
                events.add(event.toJSON().optString("eid") + ":" + event.toJSON().optString("p5"));
            }
        });
        return plugin;
    }

    /**
     * Uses single-quoted JSON; extra is spliced in before the closing brace and must begin with a
     * comma, as in creative("c2", png, ",'buttonEffect':'glow'").
     */
    static String creative(String id, String img, String extra) {
        return "{'id':'" + id + "','imageUrl':'" + img + "','clickUrl':'https://example.com/" + id + "'" + extra + "}";
    }

    /**
     * Polls up to 500 times with 10 ms sleeps, roughly five seconds, idling the main looper each
     * round so results posted back there get handled; the final assert fails the test on timeout.
     */
    static void await(BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Lays the dialog out so the pager makes its pages; returns the primary page's view. */
    static View primaryPage(Dialog dialog) {
        // Idling first lets the pager lay out and add its page views.
        shadowOf(Looper.getMainLooper()).idle();
        ViewPager pager = (ViewPager) dialog.findViewById(R.id.news_view_pager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            // The page on screen is the child whose left edge equals the pager's scroll offset;
            // null comes back if no child lines up.
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
                return pager.getChildAt(i);
            }
        }
        return null;
    }

    @Test
    public void manualNewsOpensClicksClosesAndMovesTheButtonOn() throws Exception {
        // Two manual creatives: c1 has its own button image and the pulse effect, c2 only the glow
        // effect.
        start("{'manualNews':{'id':'m1','creatives':[" + creative("c1", png, ",'buttonImageUrl':'" + png
                + "','buttonEffect':'pulse'") + "," + creative("c2", png, ",'buttonEffect':'glow'") + "]}}");
        plugin.onGridReady();
        // The first button update is for c1, its downloaded image logged as "file", and
        // "manual:default" shows the news is offered without named placements.
        await(() -> log.contains("btn:file|pulse"));
        assertTrue(log.contains("manual:default"));

        log.clear();
        plugin.openManualNews();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The adapter reports 1000 positions for only two creatives, which lets the pager loop
        // over them.
        assertEquals(1000, ((ViewPager) dialog.findViewById(R.id.news_view_pager)).getAdapter().getCount());
        // Clicking the page on screen starts an activity whose data is the creative's click URL.
        primaryPage(dialog).performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals("https://example.com/c1", opened.getDataString());

        dialog.findViewById(R.id.news_close).performClick();
        assertFalse(dialog.isShowing());
        // c1 was seen, so the button moves on to c2, which has no image of its own.
        assertEquals(List.of("btn:default|glow", "closed:ManualNewsManager"), log);
        // Only membership is checked, not order, for the button click, shown and click events of
        // c1.
        assertTrue(events.containsAll(List.of("manual-button-click:c1", "manual-creative-shown:c1", "manual-click:c1")));
    }

    @Test
    public void autoNewsOncePerSession() throws Exception {
        String reply = "{'autoNews':{'id':'a1','creatives':[" + creative("c1", png, "") + "]}}";
        start(reply);
        plugin.onAppResume();
        plugin.onGridReady();
        await(() -> log.contains("auto:true"));
        // Resume reports pending true and then false before the creative is ready; "manual:" with
        // nothing after it means no manual news is offered.
        assertEquals(List.of("pending:true", "pending:false", "auto:true", "manual:"), log.subList(0, 4));

        log.clear();
        plugin.openAutoNews();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // Back closes the open auto news and returns true; the next back finds nothing open and
        // returns false.
        assertTrue(plugin.onBackPressed());
        assertEquals(List.of("auto:false", "closed:AutoNewsManager"), log);
        assertFalse(plugin.onBackPressed());

        // A short pause keeps the session: shown stays shown.
        plugin.onAppPause(false);
        plugin.onAppResume();
        assertFalse(plugin.autoNewsManager.isNewsReady());
        log.clear();
        plugin.openAutoNews();
        // News already shown in this session is not ready, so opening it closes at once and
        // cancels.
        assertEquals(List.of("closed:AutoNewsManager", "canceled"), log);

        // After the session timeout the news is offered again.
        plugin.onAppPause(false);
        // Moving the stored session end back by a whole timeout makes the next resume count as a
        // new session, which also logs a session-start event.
        activity.getSharedPreferences(NewsHelper.PREFS, 0).edit().putLong(NewsHelper.PREFS_SESSION_END,
                System.currentTimeMillis() - NewsHelper.SESSION_TIMEOUT_MILLIS).apply();
        log.clear();
        plugin.onAppResume();
        assertTrue(log.contains("auto:true"));
        assertTrue(events.contains("session-start:"));

        // Shown again; a restart in the same session clears it only when the controller asks.
        plugin.openAutoNews();
        plugin.onBackPressed();
        // A new plugin on the same stored preferences acts as a restart within the session; it
        // waits until the context loads, then the news is still unready.
        start(reply);
        plugin.onGridReady();
        await(() -> plugin.autoNewsManager.getCurrentNewsContext() != null);
        assertFalse(plugin.autoNewsManager.isNewsReady());
        resetOnStart = true;
        start(reply);
        plugin.onGridReady();
        await(() -> plugin.autoNewsManager.isNewsReady());
    }

    @Test
    public void interstitialNewsThroughNewsProvider() throws Exception {
        final List<String> results = new ArrayList<String>();
        NewsProvider.setListener(new NewsProvider.Listener() {
            public void onNewsShowSuccess() { results.add("success"); }
            public void onNewsShowFailed() { results.add("failed"); }
        });
        start("{'interstitialNews':{'id':'i1','creatives':[" + creative("c1", png, "") + "]}}");
        plugin.onGridReady();
        // Showing before a fetch finds nothing ready and reports failure; once fetched and ready
        // the second show succeeds, giving failed then success.
        NewsProvider.show();
        NewsProvider.fetch();
        await(() -> plugin.interstitialNewsManager.isNewsReady());
        NewsProvider.show();
        assertEquals(List.of("failed", "success"), results);
        assertNotNull(primaryPage(ShadowDialog.getLatestDialog()));
        assertTrue(plugin.onBackPressed());
        assertTrue(log.contains("closed:InterstitialNewsManager"));
    }

    @Test
    public void missingImageKeepsNewsUnready() throws Exception {
        start("{'manualNews':{'id':'m1','creatives':[" + creative("c1", missing, "") + "]}}");
        plugin.onGridReady();
        // The missing image yields an image error event and the news stays unready, so opening it
        // closes and cancels.
        await(() -> events.contains("manual-image-error:"));
        assertFalse(plugin.manualNewsManager.isNewsReady());
        plugin.openManualNews();
        assertEquals(List.of("closed:ManualNewsManager", "canceled"), log);

        // A reply without news sections leaves nothing to offer.
        start("{}");
        plugin.onGridReady();
        assertTrue(events.contains("data-empty:"));
        assertFalse(plugin.autoNewsManager.isNewsReady() || plugin.interstitialNewsManager.isNewsReady());
    }

    @Test
    public void placementNewsHidesTheButtonAndClosesLate() throws Exception {
        start("{'manualNews':{'id':'m2','placements':['shop'],'creatives':[" + creative("c1", png,
                ",'buttonImageUrl':'" + png + "'") + "]}}");
        plugin.onGridReady();
        await(() -> log.contains("manual:shop"));
        // News with placements reports "manual:shop" and sends a button update with null path and
        // effect, which hides the grid button.
        assertTrue(log.contains("btn:null|null"));
        plugin.openManualNewsOnPlacement("shop");
        assertNotNull(primaryPage(ShadowDialog.getLatestDialog()));
        assertTrue(events.contains("manual-shown:shop"));
        log.clear();
        // Back starts the close, but onNewsClosed arrives only after the main looper advances by
        // 250 ms.
        plugin.onBackPressed();
        assertFalse(log.contains("closed:ManualNewsManager"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        assertTrue(log.contains("closed:ManualNewsManager"));
    }

    @Test
    public void undecodableButtonImageFallsBackToDefault() throws Exception {
        // Makes Robolectric's bitmap factory fail on bytes that are not an image, so bad.png
        // cannot decode.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        start("{'manualNews':{'id':'m3','creatives':[" + creative("c1", png, ",'buttonImageUrl':'" + bad
                + "','buttonEffect':'pulse'") + "]}}");
        plugin.onGridReady();
        // c1's button image fails to decode, so the button falls back to the default image but
        // keeps c1's pulse effect.
        await(() -> log.contains("btn:default|pulse"));
        assertTrue(events.contains("manual-button-texture-error:c1"));
    }

    @Test
    public void gridButtonShowsTheRecommendedImageAndReportsClicks() throws Exception {
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        // c1 has a valid button image, c2 one that fails to decode, c3 none; each creative seen
        // moves the recommended button on to the next.
        start("{'manualNews':{'id':'m4','creatives':[" + creative("c1", png, ",'buttonImageUrl':'" + png + "'") + ","
                + creative("c2", png, ",'buttonImageUrl':'" + bad + "'") + "," + creative("c3", png, "") + "]}}");
        plugin.onGridReady();
        await(() -> plugin.manualNewsManager.isNewsReady());
        // A repeated ready event with the same recommended button sends nothing new.
        int updates = log.size();
        EventBus.getInstance().fireEvent(NewsManager.EVENT_MANUAL_NEWS_BUTTON_READY, plugin.manualNewsManager.getCurrentNewsContext());
        assertEquals(updates, log.size());

        ManualNewsInteraction interaction = plugin.getManualNewsInteraction();
        NewsContext context = plugin.manualNewsManager.getCurrentNewsContext();
        ImageView button = new ImageView(activity);
        PromoGridButtonController controller = new PromoGridButtonController(activity, button, null, interaction);
        controller.update();
        assertEquals(View.VISIBLE, button.getVisibility());
        controller.clicked();
        assertTrue(events.contains("manual-button-click:c1"));

        events.clear();
        // Marking c1 shown moves the button on to c2, whose image fails to decode, and a texture
        // error is reported; the button still holds a bitmap.
        interaction.creativeShown(context, context.getCreativeHandlers().get(0));
        controller.update();
        assertEquals(List.of("manual-creative-shown:c1", "manual-button-texture-error:c2"), events);
        assertNotNull(((BitmapDrawable) button.getDrawable()).getBitmap());

        // After c2 is seen the button moves to c3, which has no button image of its own, and it
        // still shows a bitmap.
        interaction.creativeShown(context, context.getCreativeHandlers().get(1));
        controller.update();
        assertNotNull(((BitmapDrawable) button.getDrawable()).getBitmap());
        controller.clear();
        // clear hides the button rather than leaving an empty image.
        assertEquals(View.GONE, button.getVisibility());
    }

    @Test
    public void pagerAdapterLoopsAndKeepsOnePrimaryPage() throws Exception {
        start("{'manualNews':{'id':'m5','creatives':[" + creative("c1", png, "") + "," + creative("c2", png, "") + "]}}");
        plugin.onGridReady();
        await(() -> plugin.manualNewsManager.isNewsReady());
        NewsContext context = plugin.manualNewsManager.getCurrentNewsContext();
        List<NewsPageFragment> primaries = new ArrayList<NewsPageFragment>();
        NewsViewPagerAdapter adapter = new NewsViewPagerAdapter(activity, plugin.getManualNewsInteraction(), context,
                context.getCreativeHandlers(), plugin);
        // Records every page reported as primary.
        adapter.setViewCallback(primaries::add);
        FrameLayout container = new FrameLayout(activity);
        // instantiateItem returns null until the static IS_INITIALIZED flag is set, and once set
        // the flag stays set for later tests in the same JVM.
        assertNull(adapter.instantiateItem(container, 0));
        NewsViewPagerAdapter.IS_INITIALIZED = true;

        assertEquals(1000, adapter.getCount());
        // Positions map to creatives by remainder over the two handlers: 999 % 2 = 1, and 501 % 2
        // = 1 too, which is why first holds the second handler.
        assertEquals(1, adapter.getRealPosition(999));
        NewsPageFragment first = (NewsPageFragment) adapter.instantiateItem(container, 501);
        NewsPageFragment second = (NewsPageFragment) adapter.instantiateItem(container, 502);
        assertSame(context.getCreativeHandlers().get(1), first.getCreativeHandler());
        assertTrue(adapter.isViewFromObject(container.getChildAt(0), first));
        // Setting the same page primary twice is reported once, so primaries holds first and then
        // second.
        adapter.setPrimaryItem(container, 501, first);
        adapter.setPrimaryItem(container, 501, first);
        adapter.setPrimaryItem(container, 502, second);
        assertEquals(List.of(first, second), primaries);
        // Destroying one of the two pages removes its view and leaves one child.
        adapter.destroyItem(container, 501, first);
        assertEquals(1, container.getChildCount());
    }
}

/*
 * Tests PurchaseManager.Util against a local backend started fresh for each test: product-id
 * rules, receipt verification and its bus events, subscription status and cancel posts with their
 * retries, and the progress dialog. setUp points FunNetworks at that server and listens on a
 * private bus for -203, -204 and -208. Each listener records the code, the verified flag or the
 * raw data, and whether it ran on the main looper. Tests count the server's requests to check
 * retries and skipped calls. tearDown stops the server.
 */
package com.ixtenix.talkingfriends.billing;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.os.Looper;
import android.util.Pair;

import com.ixtenix.backend.BackendServer;
import com.ixtenix.funnetworks.FunNetworks;
import com.ixtenix.talkingfriends.billing.PurchaseManager.Util;
import com.ixtenix.talkingfriends.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PurchaseManagerUtilTest {

    private BackendServer server;
    private Activity activity;
    /**
     * A private bus, so only events raised by the verifyIap calls here reach the listeners.
     */
    private final EventBus bus = new EventBus();
    private final List<String> events = new ArrayList<String>();
    /**
     * Passed to verifyIap; the request body must carry it as the string "1.99".
     */
    private final Pair<Float, String> price = new Pair<Float, String>(1.99f, "EUR");

    @Before
    public void setUp() throws Exception {
        server = BackendServer.start(0);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        FunNetworks.init(activity);
        // the setting that points the receipt URLs at the stand-in
        FunNetworks.setBaseUrl(activity, server.getBaseUrl());
        for (int code : new int[]{-203, -204, -208}) {
            // Each entry reads "code value onMain", e.g. "-204 coins true" for the product id or
            // "-203 false true" for a refused receipt.
            bus.addListener(code, (c, data) -> events.add(c + " " + (data instanceof VerificationData
                    ? ((VerificationData) data).verified : data) + " " + (Looper.myLooper() == Looper.getMainLooper())));
        }
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private Response verify(String purchaseId) {
        // Cleared before each call so events holds only this verification's output.
        events.clear();
        Response response = Util.verifyIap(activity, bus, "coins", purchaseId, price, null, false);
        // Idling the main looper delivers events posted there, which is why every entry ends in
        // true.
        shadowOf(Looper.getMainLooper()).idle();
        return response;
    }

    @Test
    public void productRules() {
        // With an underscore suffix both coins and unlimited count as consumable, while bare
        // unlimited, removeads and subscription ids do not.
        assertTrue(Util.isConsumable("coins_100"));
        assertTrue(Util.isConsumable("unlimited_5"));
        assertFalse(Util.isConsumable("unlimited"));
        assertFalse(Util.isConsumable("removeads"));
        assertFalse(Util.isConsumable("gold.subscription"));
        assertTrue(Util.isSubscription("gold.subscription"));
        assertFalse(Util.isSubscription("gold"));
        assertTrue(Util.isSubscriptionBundle("gold" + Util.SUBSCRIPTION_BUNDLE_SUFFIX));
        assertFalse(Util.isSubscriptionBundle(Util.SUBSCRIPTION_BUNDLE_SUFFIX + ".x"));
    }

    @Test
    public void verifyIapFiresEventsOnTheMainThreadForOkAndRefused() throws Exception {
        // p1 was never marked valid, so the server answers 400 and the bus gets -203 and -208 with
        // verified false but no -204.
        assertEquals(400, verify("p1").getCode());
        assertEquals("[-203 false true, -208 false true]", events.toString());
        assertTrue(server.getRequests().get(0).startsWith("POST /rest/receipts/v2/users?appId="));
        assertTrue(server.getLastBody().contains("\"price\":\"1.99\""));

        server.markReceiptValid("p2");
        Response ok = verify("p2");
        assertEquals(200, ok.getCode());
        assertTrue(ok.getBody().getBoolean("verified"));
        // A valid receipt adds -204, carrying the product id, between the other two.
        assertEquals("[-203 true true, -204 coins true, -208 true true]", events.toString());

        // a server error is tried three times and only logged
        server.failNext("/rest/receipts/", 3, 503);
        assertEquals(503, verify("p2").getCode());
        // Two earlier requests plus three attempts make five; when every attempt fails no bus
        // event fires.
        assertEquals(5, server.getRequests().size());
        assertEquals("[]", events.toString());

        Util.disableVerifyIap();
        Response empty = verify("p2");
        assertEquals(200, empty.getCode());
        assertEquals(0, empty.getBody().length());
        assertEquals("[]", events.toString());
        // Once disabled, verifyIap returns an empty 200 without calling the server, so the count
        // stays at five.
        assertEquals(5, server.getRequests().size());
    }

    @Test
    public void subscriptionPostsRetryOnlyServerErrors() throws Exception {
        server.markReceiptValid("s1");
        // Two 500 replies and then a success make three requests, the third being the status post.
        server.failNext("/rest/receipts/", 2, 500);
        Response info = Util.getSubscriptionInfo(activity, "gold.subscription", "s1", null, null, false);
        assertEquals(200, info.getCode());
        assertTrue(info.getBody().getBoolean("active"));
        assertEquals(3, server.getRequests().size());
        assertTrue(server.getRequests().get(2).startsWith("POST /rest/receipts/v2/users/subscriptions/status?"));

        assertEquals(200, Util.cancelSubscription(activity, "gold.subscription", "s1", null, null, false).getCode());
        assertFalse(Util.getSubscriptionInfo(activity, "gold.subscription", "s1", null, null, false).getBody().getBoolean("active"));
        assertEquals(400, Util.cancelSubscription(activity, "gold.subscription", "s2", null, null, false).getCode());
        // The cancel, the status check and the refused cancel add one request each, so a 400 is
        // not retried.
        assertEquals(6, server.getRequests().size());

        server.stop();
        // With the server stopped the call gives code -1 and a null body.
        Response none = Util.getSubscriptionInfo(activity, "gold.subscription", "s1", null, null, false);
        assertEquals(-1, none.getCode());
        assertNull(none.getBody());
    }

    @Test
    public void progressDialogIsShownOverTheActivityAndHidden() {
        // The dialog exists only after the main looper runs, and its owner is the activity passed
        // in.
        Util.showProgressBar(activity);
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertSame(activity, dialog.getOwnerActivity());
        Util.hideProgressBar(activity);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
    }
}

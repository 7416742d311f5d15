package com.ixtenix.funnetworks.analytics.bigquery;

import android.content.Context;

import com.ixtenix.funnetworks.FunNetworks;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.RESTClient;
import com.ixtenix.funnetworks.util.Util;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Queues analytics events and posts them, in one batch, to the events URL. High-priority events
 * go to the front of the queue. Events that could not be posted stay queued for the next send.
 */
public class BigQueryTracker {

    private static final String TAG = "BigQueryTracker";
    /** Below this many queued events a send that is not immediate waits. */
    public static final int BATCH_SIZE = 20;

    private final Context context;
    private final LinkedList<BigQueryEvent> queue = new LinkedList<BigQueryEvent>();
    private final ExecutorService sender = Executors.newSingleThreadExecutor();

    public BigQueryTracker(Context context) {
        this.context = context.getApplicationContext();
    }

    public void addEvent(BigQueryEvent event) {
        addEvent(event, false);
    }

    public synchronized void addEvent(BigQueryEvent event, boolean highPriority) {
        if (highPriority) {
            queue.addFirst(event);
        } else {
            queue.addLast(event);
        }
    }

    /**
     * The grid brought the events URL: what is queued goes out.
     */
    public void onGridLoad() {
        sendEventsToBackend(true);
    }

    public void sendEventsToBackend(boolean immediately) {
        sendEventsToBackend(immediately, false);
    }

    /**
     * Posts the queue when immediately is set or a batch is full, while online (or always with
     * offline set); the post runs on the tracker's own thread.
     */
    public void sendEventsToBackend(boolean immediately, boolean offline) {
        final List<BigQueryEvent> batch;
        synchronized (this) {
            if (queue.isEmpty() || (!immediately && queue.size() < BATCH_SIZE) || (!offline && !Util.isOnline(context))) {
                return;
            }
            batch = new ArrayList<BigQueryEvent>(queue);
            queue.clear();
        }
        sender.execute(new Runnable() {
            @Override
            public void run() {
                if (!post(batch)) {
                    synchronized (BigQueryTracker.this) {
                        queue.addAll(0, batch);
                    }
                }
            }
        });
    }

    private boolean post(List<BigQueryEvent> batch) {
        try {
            JSONArray events = new JSONArray();
            for (BigQueryEvent event : batch) {
                events.put(event.toJSON());
            }
            Map<String, String> headers = new TreeMap<String, String>();
            headers.put("Content-Type", "application/json");
            String body = new JSONObject().put("events", events).toString();
            RESTClient.getString(FunNetworks.getEventsUrl(context), body, RESTClient.RequestType.POST, FunNetworks.getUserAgent(), new StringBuilder(), false, headers, true);
            return true;
        } catch (Exception e) {
            Logger.warning(TAG, "Events not sent: %s", e.getMessage());
            return false;
        }
    }
}

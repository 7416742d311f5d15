/*
 * Keeps one process-wide bus that maps event codes to listener lists. Registration and lookup hold
 * the bus lock. Delivery runs outside the lock, on a copy taken under it, so a listener can
 * register during delivery without blocking.
 */
package com.ixtenix.talkingfriends.event;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Delivers events to the listeners registered for their code, in the order they registered, on
 * the thread that fires the event.
 */
public class EventBus {

    private static final EventBus instance = new EventBus();

    private final Map<Integer, List<EventListener>> listeners = new HashMap<Integer, List<EventListener>>();

    public static EventBus getInstance() {
        return instance;
    }

    public synchronized void addListener(int eventCode, EventListener listener) {
        List<EventListener> list = listeners.get(eventCode);
        if (list == null) {
            list = new ArrayList<EventListener>();
            listeners.put(eventCode, list);
        }
        // Registering the same listener again for a code is ignored, so it is called once per
        // fire.
        if (!list.contains(listener)) {
            list.add(listener);
        }
    }

    public void fireEvent(int eventCode, Object data) {
        List<EventListener> list;
        synchronized (this) {
            List<EventListener> registered = listeners.get(eventCode);
            if (registered == null) {
                return;
            }
            // The copy means a listener added during this delivery is first called on the next
            // fire, not this one.
            list = new ArrayList<EventListener>(registered);
        }
        for (EventListener listener : list) {
            // An exception from a listener ends this round, skipping the remaining listeners, and
            // reaches the caller of fireEvent.
            listener.onEvent(eventCode, data);
        }
    }
}

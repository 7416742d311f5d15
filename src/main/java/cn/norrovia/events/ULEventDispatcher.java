/*
 * Keeps a list of callbacks for each event type, sorted by priority, and runs them in that order
 * on dispatch. addEventListener inserts into the sorted list under the instance lock.
 * dispatchEventWith copies the list under that lock and calls the listeners after releasing it, on
 * the caller's thread. A listener added during a dispatch is therefore heard only from the next
 * dispatch.
 */
package cn.norrovia.events;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Event bus between the game and the modules. Listeners of one type are called from the highest
 * priority down; among equal priorities in the order they were added.
 */
public class ULEventDispatcher {
    private static final ULEventDispatcher instance = new ULEventDispatcher();

    private static class Listener {
        final int priority;
        final ULEvent.EventCallBack callBack;

        Listener(int priority, ULEvent.EventCallBack callBack) {
            this.priority = priority;
            this.callBack = callBack;
        }
    }

    /**
     * A type gets its list only when its first listener is added, and the list stays sorted by
     * descending priority.
     */
    private final Map<String, List<Listener>> listeners = new HashMap<>();

    public static ULEventDispatcher getInstance() {
        return instance;
    }

    public synchronized void addEventListener(String type, int priority, ULEvent.EventCallBack callBack) {
        List<Listener> list = listeners.get(type);
        if (list == null) {
            list = new ArrayList<>();
            listeners.put(type, list);
        }
        int i = 0;
        // Skips every listener whose priority is greater than or equal to the new one, so the new
        // listener goes after its equals. Adding priorities 5, 0 and then 5 gives the order 5, 5
        // (the later one), 0.
        while (i < list.size() && list.get(i).priority >= priority) {
            i++;
        }
        list.add(i, new Listener(priority, callBack));
    }

    /**
     * @return whether any listener heard the event
     */
    public boolean dispatchEventWith(String type, Object data) {
        List<Listener> snapshot;
        synchronized (this) {
            List<Listener> list = listeners.get(type);
            if (list == null || list.isEmpty()) {
                // false means nobody is registered for the type; no event object is created.
                return false;
            }
            snapshot = new ArrayList<>(list);
        }
        // All listeners of this dispatch share one event object, so a stop set by one listener is
        // seen as soon as its call returns.
        ULEvent event = new ULEvent(type, data);
        for (Listener listener : snapshot) {
            listener.callBack.callEvent(event);
            if (event.isStopped()) {
                break;
            }
        }
        // true whenever at least one listener was registered, even if the first one stopped
        // propagation.
        return true;
    }
}

/*
 * Checks the ordering and stopping rules of the shared ULEventDispatcher. Each listener appends
 * its name and the event data to one buffer, which is compared after dispatching. The two tests
 * register under different event types, because listeners stay on the shared instance.
 */
package cn.norrovia.events;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ULEventDispatcherTest {
    private final StringBuilder heard = new StringBuilder();

    /**
     * When stop is true, the listener ends that dispatch after recording.
     */
    private ULEvent.EventCallBack hear(final String name, final boolean stop) {
        return new ULEvent.EventCallBack() {
            @Override
            public void callEvent(ULEvent event) {
                heard.append(name).append(event.data);
                if (stop) {
                    event.stopImmediatePropagation();
                }
            }
        };
    }

    @Test
    public void higherPriorityFirstThenAddOrder() {
        ULEventDispatcher d = ULEventDispatcher.getInstance();
        // Higher priority runs first; listeners of equal priority run in the order they were
        // added, so mid1 comes before mid2.
        d.addEventListener("order", -1, hear("low", false));
        d.addEventListener("order", 5, hear("high", false));
        d.addEventListener("order", 0, hear("mid1", false));
        d.addEventListener("order", 0, hear("mid2", false));
        d.dispatchEventWith("order", ".");
        assertEquals("high.mid1.mid2.low.", heard.toString());
    }

    @Test
    public void stopImmediatePropagationSkipsTheRestOfThatDispatchOnly() {
        ULEventDispatcher d = ULEventDispatcher.getInstance();
        // stopper halts the rest of "stop": late, which has the same priority, and after, which
        // has a lower one. "other" is still heard, and an event type with no listeners does
        // nothing.
        d.addEventListener("stop", -1, hear("after", false));
        d.addEventListener("stop", 1, hear("stopper", true));
        d.addEventListener("stop", 1, hear("late", false));
        d.addEventListener("other", 0, hear("other", false));
        d.dispatchEventWith("stop", 1);
        d.dispatchEventWith("other", 2);
        d.dispatchEventWith("nobody", 3);
        assertEquals("stopper1other2", heard.toString());
    }
}

package cn.norrovia.events;

/**
 * One dispatch of an event: its type, its data and whether later listeners still hear it.
 */
public class ULEvent {
    public interface EventCallBack {
        void callEvent(ULEvent event);
    }

    public final String type;
    public final Object data;
    private boolean stopped = false;

    public ULEvent(String type, Object data) {
        this.type = type;
        this.data = data;
    }

    /**
     * Listeners after the current one (lower priority) do not hear this event.
     */
    public void stopImmediatePropagation() {
        stopped = true;
    }

    public boolean isStopped() {
        return stopped;
    }
}

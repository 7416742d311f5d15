package com.ixtenix.talkingfriends.event;

/**
 * Receives the events it was registered for on an EventBus.
 */
public interface EventListener {

    void onEvent(int eventCode, Object data);
}

/*
 * Callback interface: handleEvent receives the event type, an object that goes with it, and the
 * event itself.
 */
package com.fenrovex.eos;

/**
 * Receives camera events from EOSEventBroadcaster for the event types it was added for.
 */
public interface EOSEventListener {
    public void handleEvent(EOSEvent.EventType inEventType, Object inObject, EOSEvent inEvent);
}

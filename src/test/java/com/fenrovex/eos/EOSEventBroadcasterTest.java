/*
 * Checks EOSEventBroadcaster's delivery rules on its singleton: an event goes only to listeners
 * registered for its type, a listener added twice for one type still receives it once, and
 * removeEventListener stops further delivery. Recorder keeps the ids it received. tearDown clears
 * all listeners so none leak into other tests.
 */
package com.fenrovex.eos;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EOSEventBroadcasterTest {

    private final EOSEventBroadcaster broadcaster = EOSEventBroadcaster.getInstance();

    private static class Recorder implements EOSEventListener {
        final List<EOSEvent.EventID> received = new ArrayList<EOSEvent.EventID>();

        @Override
        public void handleEvent(EOSEvent.EventType inEventType, Object inObject, EOSEvent inEvent) {
            received.add(inEvent.getEventID());
        }
    }

    @After
    public void tearDown() {
        broadcaster.removeAllEventListener();
    }

    @Test
    public void eventReachesOnlyTheListenersOfItsTypeOnceEachUntilRemoved() {
        Recorder core = new Recorder();
        Recorder camera = new Recorder();
        broadcaster.addEventListener(EOSEvent.EventType.EOS_CORE_EVENT, core);
        // Registering the same listener again for the same type must not duplicate it: the later
        // fire must reach core exactly once.
        broadcaster.addEventListener(EOSEvent.EventType.EOS_CORE_EVENT, core);
        broadcaster.addEventListener(EOSEvent.EventType.EOS_CAMERA_EVENT, camera);

        broadcaster.fireEvent(EOSEvent.EventType.EOS_CORE_EVENT, this,
                new EOSEvent(EOSEvent.EventID.EOS_EVENT_CAMERA_DETECTED, null));
        assertEquals(1, core.received.size());
        assertEquals(0, camera.received.size());

        broadcaster.removeEventListener(core);
        broadcaster.fireEvent(EOSEvent.EventType.EOS_CORE_EVENT, this,
                new EOSEvent(EOSEvent.EventID.EOS_EVENT_CAMERA_DETECTED, null));
        assertEquals(1, core.received.size());
    }
}

/*
 * Drives the EOSCore singleton under Robolectric against a StandInCamera, checking discovery,
 * connection, property reads and writes, the card's item database and live-view decoding. Every
 * test goes through findAndConnect, which starts a search, announces Wi-Fi by broadcast, waits for
 * the detection event and then connects. One listener registered in setUp collects core and camera
 * events into mEvents. waitFor advances the main looper so the SDK's poll can deliver them, and
 * lastEvent picks the newest event of an id. tearDown terminates the core and drops the listeners,
 * since both live in singletons that outlive one test.
 */
package com.fenrovex.eos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.fenrovex.eos.stub.StandInCamera;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class EOSCoreTest {

    private final Context mApp = RuntimeEnvironment.getApplication();
    private final EOSCore mCore = EOSCore.getInstance();
    /**
     * Filled by the listener from setUp in arrival order; lastEvent scans to the end, so a
     * repeated event id yields its newest instance.
     */
    private final List<EOSEvent> mEvents = new ArrayList<EOSEvent>();
    private final StandInCamera mStandIn = StandInCamera.first();

    @Before
    public void setUp() {
        // One listener serves both event types, so core and camera events interleave in mEvents.
        EOSEventListener recorder = new EOSEventListener() {
            @Override
            public void handleEvent(EOSEvent.EventType inEventType, Object inObject, EOSEvent inEvent) {
                mEvents.add(inEvent);
            }
        };
        EOSEventBroadcaster.getInstance().addEventListener(EOSEvent.EventType.EOS_CORE_EVENT, recorder);
        EOSEventBroadcaster.getInstance().addEventListener(EOSEvent.EventType.EOS_CAMERA_EVENT, recorder);
        // The application (TheApp) has initialized the SDK as the app does at its start.
        assertTrue(mCore.isInitialized());
    }

    @After
    public void tearDown() {
        // Ending the session and clearing listeners keeps one test's connection and recorder from
        // reaching the next, as EOSCore and EOSEventBroadcaster are singletons.
        mCore.terminate();
        EOSEventBroadcaster.getInstance().removeAllEventListener();
    }

    /** Runs the main looper (and with it the SDK's event poll) until the condition holds. */
    private static void waitFor(Callable<Boolean> inCondition) throws Exception {
        // At most 300 rounds of 100 ms looper time, so 30 s of Robolectric's clock; the 5 ms real
        // sleep each round lets the SDK's own threads run, since idleFor moves the clock without
        // real time passing.
        for (int i = 0; i < 300 && !inCondition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(5);
        }
        // Checks once more after the loop, so a condition still false after the last round fails
        // the test instead of returning quietly.
        assertTrue(inCondition.call());
    }

    private EOSEvent lastEvent(EOSEvent.EventID inId) {
        EOSEvent found = null;
        // Scans a copy so an event the listener adds during the scan cannot disturb the iteration;
        // the last match wins, and null means none seen yet.
        for (EOSEvent event : new ArrayList<EOSEvent>(mEvents)) {
            if (event.getEventID() == inId) found = event;
        }
        return found;
    }

    private void joinWifi() {
        // Only the two state-change broadcasts are sent, Wi-Fi enabled and then connected; unlike
        // AppRun.joinWifi, no shadow connectivity state is set.
        mApp.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLED));
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        mApp.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_NETWORK_INFO, info));
    }

    @SuppressWarnings("unchecked")
    private EOSCamera findAndConnect() throws Exception {
        // The search starts before Wi-Fi is announced; detection is awaited only after the
        // broadcasts.
        assertEquals(0, mCore.searchCamera(true).getErrorID());
        joinWifi();
        waitFor(() -> lastEvent(EOSEvent.EventID.EOS_EVENT_CAMERA_DETECTED) != null);
        // The detection event carries the list of found cameras, one map per camera keyed by
        // EOSCore's EOS_DETECT_CAMERA_ constants; the unchecked cast relies on that shape.
        List<Map<String, Object>> found = (List<Map<String, Object>>) lastEvent(EOSEvent.EventID.EOS_EVENT_CAMERA_DETECTED).getEventArg();
        assertEquals(1, found.size());
        assertEquals(mStandIn.macAddress, found.get(0).get(EOSCore.EOS_DETECT_CAMERA_MAC_ADDRESS));
        assertEquals(true, found.get(0).get(EOSCore.EOS_DETECT_CAMERA_PAREING));

        // The call must return error id 0; the connection itself is awaited through the later
        // EOS_EVENT_CAMERA_CONNECTED event.
        assertEquals(0, mCore.connectCamera(mStandIn.macAddress, false, null).getErrorID());
        waitFor(() -> lastEvent(EOSEvent.EventID.EOS_EVENT_CAMERA_CONNECTED) != null);
        EOSCamera camera = mCore.getConnectedCamera();
        assertTrue(camera.isConnected());
        assertEquals(mStandIn.nickName, camera.getCameraNickName());
        assertEquals(false, mCore.getDetectCameraList().get(0).get(EOSCore.EOS_DETECT_CAMERA_PAREING));
        return camera;
    }

    @Test
    public void findsTheCameraOnceWifiIsUpAndConnects() throws Exception {
        findAndConnect();
        assertTrue(mStandIn.isInSession());
    }

    @Test
    public void readsAPropertyWithItsAvailableListAndSeesItChange() throws Exception {
        EOSCamera camera = findAndConnect();
        assertEquals(mStandIn.get(1030), camera.getTv().getData());
        assertEquals(new ArrayList<Object>(mStandIn.getAvail(1030)), camera.getTv().getAvailList());
        assertNotNull(camera.getLiveViewState());

        int faster = mStandIn.getAvail(1030).get(10);
        EOSProperty tv = EOSProperty.newInstanceProperty(1030, EOSProperty.EOSDataType.EOS_DATA_TYPE_UINT32, faster);
        assertEquals(0, camera.setPropertyData(tv, false, null).getErrorID());
        waitFor(() -> Integer.valueOf(faster).equals(camera.getTv().getData()));
    }

    @Test
    public void buildsTheItemDatabaseOfTheCard() throws Exception {
        EOSCamera camera = findAndConnect();
        // Builds the database for the first storage; completion is asynchronous and signalled by
        // EOS_EVENT_DATABASE_INIT_COMPLETE.
        assertEquals(0, camera.initCameraItemDatabase(camera.getStorageInfoList().get(0)).getErrorID());
        waitFor(() -> lastEvent(EOSEvent.EventID.EOS_EVENT_DATABASE_INIT_COMPLETE) != null);

        List<String> names = new ArrayList<String>();
        for (EOSItem item : camera.getCameraItemDatabase().getItemListFolder("100STAND")) {
            names.add(item.getItemName());
        }
        List<String> onCard = new ArrayList<String>();
        StandInCamera.Item folder = mStandIn.children(mStandIn.children(mStandIn.volume()).get(0)).get(0);
        for (StandInCamera.Item item : mStandIn.children(folder)) {
            onCard.add(item.name);
        }
        assertEquals(4, onCard.size());
        assertEquals(onCard, names);
    }

    @Test
    public void liveViewFramesAreDecodedByTheJpegLibrary() throws Exception {
        EOSCamera camera = findAndConnect();
        assertEquals(0, camera.liveView(true, 8, false, false, null).getErrorID());
        waitFor(() -> lastEvent(EOSEvent.EventID.EOS_EVENT_LIVE_VIEW_UPDATE) != null);
        assertEquals(8, mStandIn.get(1280));

        // The event argument is the last frame; its JPEG is decoded into a 640 by 424 Bitmap, and
        // only real decoding yields a pixel colour near the expected one.
        EOSData.EOSLiveViewData frame = (EOSData.EOSLiveViewData) lastEvent(EOSEvent.EventID.EOS_EVENT_LIVE_VIEW_UPDATE).getEventArg();
        Bitmap image = frame.getLiveViewImage();
        assertEquals(640, image.getWidth());
        assertEquals(424, image.getHeight());
        int sky = image.getPixel(4, 4);
        // Each channel of the pixel at (4, 4) must lie within 11 of its expected value, leaving
        // room for JPEG's lossy rounding.
        assertTrue(Math.abs(Color.red(sky) - 0x87) < 12 && Math.abs(Color.green(sky) - 0xCE) < 12 && Math.abs(Color.blue(sky) - 0xEB) < 12);
        assertEquals(0, camera.liveView(false, 8, false, true, null).getErrorID());
        assertEquals(0, mStandIn.get(1280));
    }
}

package jp.co.fenrovex.ic.eos.eosremote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import com.fenrovex.eos.EOSCore;
import com.fenrovex.eos.stub.StandInCamera;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import java.time.Duration;

import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The jobs of the top screen (MainActivity), from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class TopScreenJobsTest {

    /**
     * The buttons that must be enabled once the agreement is accepted.
     */
    private static final int[] BUTTONS = {R.id.main_picture_button, R.id.main_remote_button,
            R.id.main_settings_button, R.id.main_connect_button};

    @After
    public void tearDown() {
        Screens.end();
    }

    /** Cancel closes the app and the agreement comes back; OK stores it, unlocks the buttons, searches. */
    @Test
    public void licenceAgreement() throws Exception {
        AppRun.joinWifi(StandInCamera.first().nickName);
        ActivityController<MainActivity> first = AppRun.launch();
        // Until the agreement is accepted, the connect button stays disabled.
        assertFalse(first.get().findViewById(R.id.main_connect_button).isEnabled());
        AppRun.click(first.get(), R.id.eura_cancel_button);
        assertTrue(first.get().isFinishing());
        // The cancelled screen is taken through its full lifecycle before the second launch, as a
        // closed app would be.
        first.pause().stop().destroy();

        ActivityController<MainActivity> main = AppRun.launch();
        assertNotNull(AppRun.find(main.get(), R.id.eura_ok_button));
        // Before OK, no camera has been detected even though the camera's network was joined.
        assertTrue(EOSCore.getInstance().getDetectCameraList().isEmpty());
        AppRun.click(main.get(), R.id.eura_ok_button);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(AppRun.app())
                .getBoolean("keyAcceptEndUserLicenseAgreement", false));
        for (int id : BUTTONS) {
            assertTrue(main.get().findViewById(id).isEnabled());
        }
        assertTrue(AppRun.waitFor(() -> !EOSCore.getInstance().getDetectCameraList().isEmpty()));
    }

    /** The status line follows Wi-Fi and the camera: no camera, pairing, connected, disconnected, Wi-Fi off. */
    @Test
    public void statusLine() throws Exception {
        // Wi-Fi is not joined, so the first status is camera-disconnected.
        ActivityController<MainActivity> main = AppRun.launchAndAccept();
        Activity top = main.get();
        assertEquals(Screens.string(R.string.msg_stat_camera_disconnect), Screens.text(top, R.id.main_status_text));
        StandInCamera camera = StandInCamera.first();
        AppRun.joinWifi(camera.nickName);
        // Joining the camera's network alone moves the status to pairing.
        assertTrue(AppRun.waitFor(() -> Screens.string(R.string.msg_stat_detect_pairing)
                .equals(Screens.text(top, R.id.main_status_text))));
        ActivityController<? extends Activity> list = Screens.open(main);
        Screens.tapRow(list.get(), 0);
        assertTrue(AppRun.waitForConnection());
        Screens.back(list, main);
        assertEquals(Screens.string(R.string.msg_connect_connected, camera.friendlyName), Screens.text(top, R.id.main_status_text));
        assertEquals(camera.friendlyName, Screens.text(top, R.id.main_appname_text));

        camera.switchOff();
        assertTrue(AppRun.waitFor(() -> Screens.string(R.string.msg_connect_disconnected, camera.friendlyName)
                .equals(Screens.text(top, R.id.main_status_text))));
        assertEquals(Screens.string(R.string.app_name), Screens.text(top, R.id.main_appname_text));

        ((WifiManager) AppRun.app().getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
        AppRun.app().sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLED));
        AppRun.idle(500);
        assertEquals(Screens.string(R.string.msg_stat_wifi_off), Screens.text(top, R.id.main_status_text));
    }

    /** The disconnect button ends the session and turns the camera's wireless off. */
    @Test
    public void disconnectButton() throws Exception {
        MainActivity top = Screens.startPaired().get();
        StandInCamera camera = StandInCamera.first();
        // Precondition: startPaired left the camera in a session.
        assertTrue(camera.isInSession());
        AppRun.click(top, R.id.main_disconnect_button);
        AppRun.idle(1000);
        assertFalse(camera.isInSession());
        assertFalse(camera.isWirelessOn());
        // Once disconnected, the disconnect button is hidden.
        assertEquals(View.INVISIBLE, top.findViewById(R.id.main_disconnect_button).getVisibility());
        assertEquals(Screens.string(R.string.msg_connect_disconnected, camera.friendlyName), Screens.text(top, R.id.main_status_text));
    }

    /** A camera paired before is connected again by itself when it comes back. */
    @Test
    public void reconnectPairedCamera() throws Exception {
        MainActivity top = Screens.startPaired().get();
        StandInCamera camera = StandInCamera.first();
        AppRun.click(top, R.id.main_disconnect_button);
        AppRun.idle(1000);
        // Only the camera's wireless is switched on; nothing is tapped, and the app connects again
        // by itself.
        camera.turnWirelessOn();
        assertTrue(AppRun.waitForConnection());
        assertTrue(camera.isInSession());
        AppRun.idle(500);
        assertEquals(Screens.string(R.string.msg_connect_connected, camera.friendlyName), Screens.text(top, R.id.main_status_text));
    }

    /** The camera asks to send pictures: the top screen opens the transfer screen. */
    @Test
    public void transferRequestOpensTransferScreen() throws Exception {
        Screens.startPaired();
        assertTrue(StandInCamera.first().startTransfer("STND0001.JPG"));
        AppRun.idle(500);
        // The camera's request leads to an activity start for DownloadViewActivity.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(DownloadViewActivity.class.getName(), next.getComponent().getClassName());
    }

    /** Ten minutes in the background, and the camera is disconnected. */
    @Test
    public void disconnectAfterTenMinutesInBackground() throws Exception {
        ActivityController<MainActivity> main = Screens.startPaired();
        main.pause().stop();
        // Three seconds in the background do not end the session.
        AppRun.idle(3000);
        assertTrue(StandInCamera.first().isInSession());
        // Moves the main looper's clock forward ten minutes and runs the tasks due by then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
        assertTrue(AppRun.waitFor(() -> !StandInCamera.first().isInSession()));
        // Both the camera session and the SDK's connected camera are gone.
        assertTrue(AppRun.waitFor(() -> EOSCore.getInstance().getConnectedCamera() == null));
    }
}

/*
 * Drives the app from its launch through an NFC touch, using StandInCamera and StandInNfcTag
 * objects in Robolectric. start brings up the top screen with NFC and Wi-Fi on. touch then
 * delivers an NDEF intent the way Android would. configured looks up the network that the app
 * saved for a camera. connectByTouch follows the whole chain from the rewritten tag to the live
 * session. touchErrors checks the messages for an unsupported tag scheme and for a camera without
 * a card.
 */
package jp.co.fenrovex.ic.eos.eosremote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.nfc.Tag;

import com.fenrovex.eos.EOSCore;
import com.fenrovex.eos.stub.StandInCamera;
import com.fenrovex.eos.stub.StandInNfcTag;

import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNfcAdapter;

/** Connecting by touching the camera's NFC tag, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class NfcTouchJobTest {

    /**
     * Screens.end must run after every test, because the SDK's singletons and TheApp's status
     * would otherwise carry over into the next test.
     */
    @After
    public void tearDown() {
        Screens.end();
    }

    /** The phone (with NFC) on its home network starts the app; the agreement and the notice after the splash are closed. */
    private static ActivityController<MainActivity> start() {
        // NFC hardware, Wi-Fi and the NFC system feature must all be set before launch, since the
        // app checks them as it starts.
        ShadowNfcAdapter.setNfcHardwareExists(true);
        wifi().setWifiEnabled(true);
        shadowOf(AppRun.app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        ActivityController<MainActivity> main = AppRun.launchAndAccept();
        // button1 closes the notice that appears after the splash screen.
        AppRun.click(main.get(), android.R.id.button1);
        return main;
    }

    /** Android reads the tag near the phone and hands it to the screen that asked for foreground dispatch. */
    private static void touch(ActivityController<MainActivity> inMain, StandInNfcTag inTag) {
        // The intent is only handed on if this screen holds foreground dispatch; the check fails
        // early if the app never enabled it.
        assertSame(inMain.get(), shadowOf(NfcAdapter.getDefaultAdapter(AppRun.app())).getEnabledActivity());
        Tag tag = inTag.tag();
        // Carries the tag, its id and its NDEF message in the same extras that Android puts in
        // ACTION_NDEF_DISCOVERED.
        inMain.newIntent(new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).setClass(AppRun.app(), MainActivity.class)
                .putExtra(NfcAdapter.EXTRA_TAG, tag).putExtra(NfcAdapter.EXTRA_ID, tag.getId())
                .putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[] {inTag.message()}));
        // The idle time lets the app read the tag, write it back and react before the test
        // asserts.
        AppRun.idle(300);
    }

    /**
     * Android stores an SSID inside double quotes, so a camera named CAM matches "\"CAM\"".
     * Returns null when no saved network matches.
     */
    private static WifiConfiguration configured(String inSsid) {
        for (WifiConfiguration config : wifi().getConfiguredNetworks()) {
            if (config.SSID.equals("\"" + inSsid + "\"")) {
                return config;
            }
        }
        return null;
    }

    private static WifiManager wifi() {
        return (WifiManager) AppRun.app().getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * The tag is read and rewritten, the phone joins the camera's network, the camera connects
     * directly; with two cameras about, the one whose tag was touched.
     */
    @Test
    public void connectByTouch() throws Exception {
        // A second camera is added next to the existing first one, and the test later asserts that
        // only this one gets a session.
        StandInCamera camera = StandInCamera.addCamera();
        StandInNfcTag tag = new StandInNfcTag(camera, NfcConnector.NDEF_ER_SCHEME);
        // The scan result puts the camera's network in range, under its nickname and MAC address.
        ScanResult inRange = new ScanResult();
        inRange.SSID = camera.nickName;
        inRange.BSSID = camera.macAddress;
        shadowOf(wifi()).setScanResults(Collections.singletonList(inRange));
        ActivityController<MainActivity> main = start();
        touch(main, tag);
        // The payload of the first record is read back as US-ASCII. It must hold the initiator
        // GUID in upper case, the camera's SSID and its network key as query-style fields.
        String written = new String(tag.message().getRecords()[0].getPayload(), StandardCharsets.US_ASCII);
        assertTrue(written, written.contains("_id=" + EOSCore.getInstance().getInitiatorGUID().toString().toUpperCase()
                + "&_ssid=" + camera.nickName + "&_nkey=" + camera.networkKey));

        // The touch makes the app ask for a new screen; open starts it, and the test expects
        // AutoConnectActivity.
        Activity dialog = Screens.open(main).get();
        assertTrue(dialog instanceof AutoConnectActivity);
        assertTrue(AppRun.waitFor(() -> configured(camera.nickName) != null));
        // The saved pre-shared key is the camera's network key repeated eight times, so a key "ab"
        // becomes "abababababababab".
        assertEquals(String.join("", Collections.nCopies(8, camera.networkKey)), configured(camera.nickName).preSharedKey);
        // The test joins the phone to the camera's network itself; the test then waits for the
        // app's connection.
        AppRun.joinWifi(camera.nickName);
        assertTrue(AppRun.waitForConnection());
        assertTrue(camera.isInSession());
        // The first camera stays out of session, which shows that the app chose the camera whose
        // tag was touched.
        assertFalse(StandInCamera.first().isInSession());
        assertTrue(TheApp.isNfcConnect);
        assertTrue(dialog.isFinishing());
    }

    /** Errors: a tag of a camera of another kind; a camera without a card. */
    @Test
    public void touchErrors() throws Exception {
        StandInCamera camera = StandInCamera.first();
        ActivityController<MainActivity> main = start();
        // A tag using NDEF_CW_SCHEME must produce the unsupported-camera alert.
        touch(main, new StandInNfcTag(camera, NfcConnector.NDEF_CW_SCHEME));
        assertEquals(Screens.string(R.string.nfc_unsupported_camera), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        // Closes that alert before the second touch.
        AppRun.click(main.get(), android.R.id.button1);
        // With the card taken out, a valid NDEF_ER_SCHEME tag produces the no-card message
        // instead.
        camera.takeOutCard();
        touch(main, new StandInNfcTag(camera, NfcConnector.NDEF_ER_SCHEME));
        assertEquals(Screens.string(R.string.msg_stat_nocard), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }
}

/*
 * Runs the camera list, CameraConnectActivity, and the connection guide through the app from
 * launch, with StandInCamera devices on the other side. AppRun supplies launch, Wi-Fi and waiting,
 * and Screens opens started activities and taps rows. row, texts and position read the list both
 * as the user sees it and as EOSCore reports it. A camera's row is looked up by MAC address rather
 * than assumed, since cameras join the list as they are detected. tearDown calls Screens.end after
 * each test.
 */
package jp.co.fenrovex.ic.eos.eosremote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.fenrovex.eos.EOSCore;
import com.fenrovex.eos.stub.StandInCamera;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/** The jobs of the camera list (CameraConnectActivity) and the connection guide, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class CameraListJobsTest {

    @After
    public void tearDown() {
        Screens.end();
    }

    /** The row of the list as drawn now. */
    private static View row(Activity inList, int inPosition) {
        ListView list = (ListView) inList.findViewById(R.id.detectCameraListView);
        // A null convertView makes the adapter build a fresh row from its current data, so the
        // texts reflect the list now rather than a recycled view.
        return list.getAdapter().getView(inPosition, null, list);
    }

    /** Name, state, nickname and MAC address shown on a row. */
    private static List<String> texts(View inRow) {
        List<String> out = new ArrayList<String>();
        for (int id : new int[] {R.id.cameralist_productname_text, R.id.cameralist_connectstat_text,
                R.id.cameralist_cameranickname_text, R.id.cameralist_macaddr_text}) {
            // The order is fixed, since tests index into it: 0 name, 1 connection state, 2
            // nickname, 3 MAC address.
            out.add(((TextView) inRow.findViewById(id)).getText().toString());
        }
        return out;
    }

    /** The position of the camera on the list. */
    private static int position(StandInCamera inCamera) {
        List<Map<String, Object>> cameras = EOSCore.getInstance().getDetectCameraList();
        for (int i = 0; i < cameras.size(); i++) {
            // Compares the MAC address stored under the key's literal name; -1 means the camera is
            // not listed yet, which callers poll on through waitFor.
            if (inCamera.macAddress.equals(cameras.get(i).get("EOS_DETECT_CAMERA_MAC_ADDRESS"))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * A camera asking to pair opens the list by itself; it shows the camera; a tap pairs and
     * connects. A camera of a product the SDK does not support is refused.
     */
    @Test
    public void pairFromList() throws Exception {
        StandInCamera camera = StandInCamera.first();
        // Wi-Fi is up before launch, on a network named by the camera's nickname.
        AppRun.joinWifi(camera.nickName);
        ActivityController<MainActivity> main = AppRun.launchAndAccept();
        // No tap on the main screen is made: the list is whatever activity the app started after
        // the licence was accepted.
        ActivityController<? extends Activity> list = Screens.open(main);
        assertTrue(list.get() instanceof CameraConnectActivity);
        assertEquals(Arrays.asList(camera.friendlyName, Screens.string(R.string.camera_pairing_req),
                camera.nickName, camera.macAddress), texts(row(list.get(), 0)));
        // The first tap runs with this usbId and must be refused with the not-compatible message
        // and no session; the second, with the other usbId, pairs and connects.
        camera.usbId = 0x3251;
        Screens.tapRow(list.get(), 0);
        assertTrue(AppRun.waitFor(() -> Screens.string(R.string.msg_camera_not_compatible).equals(Screens.text(list.get(), R.id.textView1))));
        assertFalse(camera.isInSession());
        camera.usbId = 0x3250;
        Screens.tapRow(list.get(), 0);
        assertTrue(AppRun.waitForConnection());
        assertTrue(camera.isInSession());
        // Pairing leaves the phone's model name recorded on the camera.
        assertEquals(android.os.Build.MODEL, camera.getPairedPhone());
        // The connected message may appear only after the app's completion has run, hence this
        // wait on top of the wait for the connection.
        AppRun.idle(500);
        assertEquals(Screens.string(R.string.msg_connect_connected, camera.friendlyName), Screens.text(list.get(), R.id.textView1));
        assertEquals(Screens.string(R.string.camera_already_connected), texts(row(list.get(), 0)).get(1));
    }

    /** On the list, a tap on a second camera switches to it; its row button disconnects it. */
    @Test
    public void switchAndDisconnectFromList() throws Exception {
        ActivityController<MainActivity> main = Screens.startPaired();
        StandInCamera first = StandInCamera.first();
        AppRun.click(main.get(), R.id.main_connect_button);
        ActivityController<? extends Activity> list = Screens.open(main);
        StandInCamera second = StandInCamera.addCamera();
        // The new camera is detected asynchronously; its row index is looked up only once it
        // appears.
        assertTrue(AppRun.waitFor(() -> position(second) >= 0));
        Screens.tapRow(list.get(), position(second));
        // The camera opens its session before the app's connect completion has run.
        assertTrue(AppRun.waitFor(() -> second.isInSession() && EOSCore.getInstance().getConnectedCamera() != null));
        // Switching must end the first camera's session, not just open a second one.
        assertFalse(first.isInSession());
        assertEquals(second.macAddress, EOSCore.getInstance().getConnectedCamera().getMacAddress());

        // The button sits on a freshly built row for the second camera and is clicked without
        // AppRun.click's idle; the waitFor below supplies the time.
        row(list.get(), position(second)).findViewById(R.id.cameralist_connect_button).performClick();
        assertTrue(AppRun.waitFor(() -> !second.isInSession()));
        // Disconnecting from the list must also turn off the camera's wireless, and its state text
        // becomes empty.
        assertFalse(second.isWirelessOn());
        assertEquals("", texts(row(list.get(), position(second))).get(1));

        // the first camera is switched off and another one on: it has a name and address of its own
        first.switchOff();
        StandInCamera third = StandInCamera.addCamera();
        assertTrue(AppRun.waitFor(() -> position(third) >= 0));
        assertEquals(third.nickName, texts(row(list.get(), position(third))).get(2));
        // Confirms that addCamera gave the third camera a nickname and MAC address of its own, so
        // the row found by position(third) is really its row.
        assertFalse(third.nickName.equals(second.nickName) || third.macAddress.equals(second.macAddress));
    }

    /** The guide opens from the list, pages forward and back, and closes. */
    @Test
    public void connectionGuide() throws Exception {
        AppRun.joinWifi(StandInCamera.first().nickName);
        ActivityController<MainActivity> main = AppRun.launchAndAccept();
        ActivityController<? extends Activity> list = Screens.open(main);
        AppRun.click(list.get(), R.id.button_guide);
        Activity guide = Screens.open(list).get();
        WebView web = (WebView) guide.findViewById(R.id.webView);
        ShadowWebView page = shadowOf(web);
        // Pages from the app's assets; the test drives the page changes itself, since no WebView
        // engine runs under Robolectric.
        String first = "file:///android_asset/guide/index.html";
        String second = "file:///android_asset/guide/page2.html";
        // Opening the guide must request the first page.
        assertEquals(first, page.getLastLoadedUrl());
        loaded(web, first);
        assertEquals(View.INVISIBLE, guide.findViewById(R.id.button_back).getVisibility());
        // The person taps a link on the page: the WebView asks its client, which loads it.
        page.getWebViewClient().shouldOverrideUrlLoading(web, second);
        assertEquals(second, page.getLastLoadedUrl());
        loaded(web, second);
        assertEquals(View.VISIBLE, guide.findViewById(R.id.button_back).getVisibility());
        AppRun.click(guide, R.id.button_back);
        // Back moves through the WebView's history, so the URL returns to the first page without a
        // new history entry; loaded(null) therefore adds none.
        assertEquals(first, web.getUrl());
        loaded(web, null);
        // Next is shown on the first page and must move to the second.
        assertEquals(View.VISIBLE, guide.findViewById(R.id.button_next).getVisibility());
        AppRun.click(guide, R.id.button_next);
        assertEquals(second, web.getUrl());
        AppRun.click(guide, R.id.button_exit);
        // Exit must finish the guide activity.
        assertTrue(guide.isFinishing());
    }

    /** The WebView's engine (not there under Robolectric) has loaded a page: a new one joins its history. */
    private static void loaded(WebView inWeb, String inNewUrl) {
        // Only a newly loaded page joins the history; going back passes null so nothing is added.
        if (inNewUrl != null) {
            shadowOf(inWeb).pushEntryToHistory(inNewUrl);
        }
        // Page started and then finished are reported in this order, each with the URL now
        // current.
        shadowOf(inWeb).getWebViewClient().onPageStarted(inWeb, inWeb.getUrl(), null);
        shadowOf(inWeb).getWebViewClient().onPageFinished(inWeb, inWeb.getUrl());
    }
}

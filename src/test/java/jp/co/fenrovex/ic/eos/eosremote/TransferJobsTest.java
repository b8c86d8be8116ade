/*
 * Robolectric tests of the transfer that the camera starts. StandInCamera.first() is told to send
 * pictures, the app opens the download screen from the given top screen, and each test checks the
 * files on external storage, the status line, the finish reason the camera records and any dialog
 * shown. storage() sets the phone's disk before anything else, transfer() drives one send to its
 * end, saved() rebuilds the path a picture is expected at, and status() reads the screen's status
 * line. Screens, dialogs and preferences are reached through SettingsJobsTest's helpers and the
 * looper through AppRun, so each test begins with connect() or start().
 */
package jp.co.fenrovex.ic.eos.eosremote;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.DialogInterface;
import android.media.ExifInterface;
import android.os.Environment;
import android.preference.PreferenceActivity;
import android.widget.TextView;

import com.fenrovex.eos.EOSCamera.EOSNotifyFinishType;
import com.fenrovex.eos.stub.StandInCamera;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/** The camera-initiated transfer and the GPS setting that its saves follow. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TransferJobsTest {

    @After
    public void tearDown() {
        // Runs after every test and hands its clean-up to SettingsJobsTest.leave, the same helper
        // class that connect, open and message come from.
        SettingsJobsTest.leave();
    }

    /** The phone's storage: mounted or not, with this many MB free. */
    static void storage(boolean inMounted, int inFreeMb) {
        // Storage that is not mounted is reported as MEDIA_REMOVED, but the free-space figures
        // below are registered either way.
        ShadowEnvironment.setExternalStorageState(inMounted ? Environment.MEDIA_MOUNTED : Environment.MEDIA_REMOVED);
        // ShadowStatFs counts 4096-byte blocks, so 256 blocks make one MB: 500 gives 128000 total,
        // free and available blocks, and 4 gives 1024. Total equals free, so the disk looks empty
        // apart from the given space; the int product overflows above about 8.3 million MB.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), inFreeMb * 256, inFreeMb * 256, inFreeMb * 256);
    }

    /** The person at the camera sends these pictures; the transfer screen opens and the transfer ends. */
    static Activity transfer(ActivityController<? extends Activity> inTop, String... inNames) throws Exception {
        StandInCamera camera = StandInCamera.first();
        // startTransfer must accept the names, or the test fails here before any screen is looked
        // for.
        assertTrue(camera.startTransfer(inNames));
        // open() on the given top screen yields the activity that the app started in response,
        // which has to be the download screen.
        Activity screen = SettingsJobsTest.open(inTop).get();
        assertTrue(screen instanceof DownloadViewActivity);
        // The empty loop calls AppRun.waitFor up to ten times until the camera records a finish
        // reason, where zero means that no finish has been reported yet. Running out of rounds is
        // not an error here, so callers assert the reason themselves.
        for (int i = 0; i < 10 && !AppRun.waitFor(() -> camera.lastFinishReason() != 0); i++);
        // Lets the screen handle what the app posts after the finish before the caller reads the
        // status line or a dialog.
        AppRun.idle(500);
        return screen;
    }

    /**
     * Searches only the children of the first folder of the volume's first folder, and expects
     * <external storage>/<friendlyName>/<UTC shooting time>_<name>. For example, an item named
     * STND0001.JPG with time 0 maps to 19700101000000_STND0001.JPG. A name that is not in that
     * folder throws an AssertionError carrying the name.
     */
    static File saved(String inName) {
        StandInCamera camera = StandInCamera.first();
        for (StandInCamera.Item item : camera.volume().children.get(0).children.get(0).children) {
            if (item.name.equals(inName)) {
                SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
                // UTC is fixed so that the prefix does not depend on the zone of the machine
                // running the test.
                format.setTimeZone(TimeZone.getTimeZone("UTC"));
                return new File(Environment.getExternalStorageDirectory(), camera.friendlyName + "/"
                        + format.format(new Date(item.time)) + "_" + inName);
            }
        }
        throw new AssertionError(inName);
    }

    /**
     * Returns the text as it is right now, so the looper must have run after the transfer for it
     * to show the final state.
     */
    static String status(Activity inScreen) {
        return ((TextView) inScreen.findViewById(R.id.touch_download_status)).getText().toString();
    }

    @Test
    public void picturesTheCameraSendsAreSaved() throws Exception {
        storage(true, 500);
        // STND0003.JPG is left out, so the folder listing below also proves that only the pictures
        // sent were written.
        Activity screen = transfer(SettingsJobsTest.connect(), "STND0001.JPG", "STND0002.JPG", "STND0004.JPG");
        StandInCamera camera = StandInCamera.first();
        assertEquals(3, camera.importedCount());
        assertEquals(EOSNotifyFinishType.EOS_NOTIFY_FINISH_OK.getValue(), camera.lastFinishReason());
        File folder = saved("STND0001.JPG").getParentFile();
        String[] files = folder.list();
        // File.list gives no order, so the listing is sorted. Each name starts with its 14-digit
        // time, so the sorted listing matches name order only while the card's times for 0001,
        // 0002 and 0004 do not decrease.
        Arrays.sort(files);
        // The folder must hold exactly these three files and nothing else.
        assertEquals(Arrays.asList(saved("STND0001.JPG").getName(), saved("STND0002.JPG").getName(),
                saved("STND0004.JPG").getName()), Arrays.asList(files));
        // After a normal finish the status line shows the finish text.
        assertEquals(AppRun.app().getString(R.string.nfc_downloadstat_finish), status(screen));
        // keySaveGpsInfo is off by default: the saved picture holds no position
        assertFalse(new ExifInterface(saved("STND0001.JPG").getPath()).getLatLong(new float[2]));
    }

    @Test
    public void transferStopsWhenStorageIsMissingOrFull() throws Exception {
        // Storage is unmounted first, so the app must refuse to write at all.
        storage(false, 500);
        ActivityController<MainActivity> top = SettingsJobsTest.connect();
        Activity screen = transfer(top, "STND0001.JPG", "STND0002.JPG");
        StandInCamera camera = StandInCamera.first();
        // message() reads the dialog in front. A missing disk is reported with the same finish
        // reason here as too little space is below.
        assertEquals(AppRun.app().getString(R.string.msg_cannot_writefile), SettingsJobsTest.message());
        assertEquals(EOSNotifyFinishType.EOS_NOTIFY_FINISH_STRAGE_EMPTY.getValue(), camera.lastFinishReason());
        // The first dialog is dismissed before the second send, so the later message() reads the
        // new dialog.
        SettingsJobsTest.press(DialogInterface.BUTTON_POSITIVE);
        // The disk is mounted again but with only 4 MB free, which must be too little for the app
        // to save the picture.
        storage(true, 4);
        assertTrue(camera.startTransfer("STND0003.JPG"));
        // The wait is done inline rather than through transfer(), because transfer() would open a
        // new screen from top and require it to be a DownloadViewActivity.
        for (int i = 0; i < 10 && !AppRun.waitFor(() -> camera.lastFinishReason() != 0); i++);
        AppRun.idle(500);
        assertEquals(AppRun.app().getString(R.string.msg_insufficient_memory), SettingsJobsTest.message());
        assertEquals(EOSNotifyFinishType.EOS_NOTIFY_FINISH_STRAGE_EMPTY.getValue(), camera.lastFinishReason());
        // The check passes when either the folder or the file is missing, so the folder never
        // having been created also counts as nothing saved.
        assertFalse(saved("STND0003.JPG").getParentFile().exists() && saved("STND0003.JPG").exists());
    }

    @Test
    public void closingCancelsAndDisconnects() throws Exception {
        storage(true, 500);
        ActivityController<MainActivity> top = SettingsJobsTest.connect();
        StandInCamera camera = StandInCamera.first();
        // Three pictures are sent so that the close can come while some are still outstanding.
        assertTrue(camera.startTransfer("STND0001.JPG", "STND0002.JPG", "STND0003.JPG"));
        Activity screen = SettingsJobsTest.open(top).get();
        TextView progress = (TextView) screen.findViewById(R.id.text_progress);
        // Progress text appearing shows that the download has started before Close is pressed.
        assertTrue(AppRun.waitFor(() -> progress.getText().length() > 0));
        AppRun.click(screen, R.id.btnClose);
        assertEquals(EOSNotifyFinishType.EOS_NOTIFY_FINISH_CANCEL_CAMERA.getValue(), camera.lastFinishReason());
        // Fewer than three imported shows that the close cut the transfer short; this holds only
        // if Close arrives before the last picture is done.
        assertTrue(camera.importedCount() < 3);
        // Closing must also end the camera's session and turn its wireless off, while the download
        // screen finishes itself.
        assertFalse(camera.isInSession());
        assertFalse(camera.isWirelessOn());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void gpsIsKeptWhenTheSettingSaysSo() throws Exception {
        storage(true, 500);
        // start() is used rather than connect() because the setting is changed before any camera
        // is paired.
        ActivityController<MainActivity> top = SettingsJobsTest.start();
        ActivityController<? extends Activity> settings = SettingsJobsTest.settings(top);
        SettingsJobsTest.tap((PreferenceActivity) settings.get(), "keySaveGpsInfo");
        // Turning the option on first shows a warning, and the preference holds true only after
        // the positive button is pressed.
        assertEquals(AppRun.app().getString(R.string.msg_pref_savegpsinfo_warn), SettingsJobsTest.message());
        SettingsJobsTest.press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(SettingsJobsTest.prefs().getBoolean("keySaveGpsInfo", false));
        // The test goes back to the top screen before pairing, so the transfer starts from the
        // same top controller.
        SettingsJobsTest.back(settings, top);
        SettingsJobsTest.pair(top);
        transfer(top, "STND0002.JPG");
        // Index 1 of the card's picture folder is taken to be STND0002.JPG, so the test relies on
        // that order of the card.
        double[] position = StandInCamera.first().volume().children.get(0).children.get(0).children.get(1).gps;
        float[] saved = new float[2];
        assertTrue(new ExifInterface(saved("STND0002.JPG").getPath()).getLatLong(saved));
        // EXIF stores the position as rationals and getLatLong gives floats, so a tolerance of
        // 1e-4 degrees is allowed.
        assertEquals(position[0], saved[0], 1e-4);
        assertEquals(position[1], saved[1], 1e-4);
    }
}

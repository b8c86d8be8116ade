package jp.co.fenrovex.ic.eos.eosremote;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.SystemClock;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.fenrovex.eos.EOSCamera;
import com.fenrovex.eos.EOSCore;
import com.fenrovex.eos.stub.StandInCamera;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The settings screens and the two debug screens, each from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {

    @After
    public void tearDown() {
        // Runs after every test, whether it passed or failed, so the next test never starts with
        // the SDK still running or a screen still resumed.
        leave();
    }

    // ---- steps, also used by TransferJobsTest ----

    /** The screen in front, resumed. */
    private static ActivityController<? extends Activity> sFront;

    /** The user leaves the app (the screen in front pauses), then the SDK ends, as the test's @After must. */
    static void leave() {
        // Null when no screen was ever opened or when leave() already ran. The SDK is terminated
        // in either case.
        if (sFront != null) {
            sFront.pause();
            sFront = null;
        }
        EOSCore.getInstance().terminate();
    }

    /** Waits for the app to ask for a screen and opens it in front of the given one, as Android does. */
    static ActivityController<? extends Activity> open(ActivityController<? extends Activity> inFront) throws Exception {
        // The controller from Screens.open is stored as the new front and also returned, so the
        // caller and leave() refer to the same screen.
        return sFront = Screens.open(inFront);
    }

    /** The screen in front has finished: it goes, the one below comes back. */
    static void back(ActivityController<? extends Activity> inFront, ActivityController<? extends Activity> inBelow) {
        Screens.back(inFront, inBelow);
        // The screen below becomes the front again, so a later leave() pauses it rather than the
        // finished one.
        sFront = inBelow;
    }

    /** Joins the camera's network and pairs on the list that the app opens by itself; back on the top screen. */
    static void pair(ActivityController<MainActivity> inMain) throws Exception {
        // The network is joined first because the camera list is not opened by the test. The app
        // asks for it on its own, and open() waits for that request.
        AppRun.joinWifi(StandInCamera.first().nickName);
        ActivityController<? extends Activity> list = open(inMain);
        ListView cameras = (ListView) list.get().findViewById(R.id.detectCameraListView);
        // Row 0 is taken to be StandInCamera.first(), the camera whose network was just joined.
        cameras.performItemClick(cameras.getChildAt(0), 0, 0);
        assertTrue(AppRun.waitForConnection());
        AppRun.idle(1500);
        // Removes the activity request queued after the connection without opening it, so a later
        // open() or peekNextStartedActivity() does not see it.
        shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        back(list, inMain);
    }

    /**
     * Starts the app with the phone's Wi-Fi off and accepts the agreement. (The SDK's Wi-Fi receiver
     * is a singleton that outlives a test: the phone tells it its Wi-Fi state, as a new process hears.)
     */
    static ActivityController<MainActivity> start() {
        // Sent before launch(), so the Wi-Fi-off state is already in place when MainActivity first
        // starts.
        AppRun.app().sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                        NetworkInfo.State.DISCONNECTED)));
        ActivityController<MainActivity> main = AppRun.launch();
        sFront = main;
        AppRun.click(main.get(), R.id.eura_ok_button);
        // Gives the app two seconds to act on the acceptance before the test goes on.
        AppRun.idle(2000);
        return main;
    }

    /**
     * Same start as start(), plus pairing. The returned MainActivity controller is back in front
     * afterwards.
     */
    static ActivityController<MainActivity> connect() throws Exception {
        ActivityController<MainActivity> main = start();
        pair(main);
        return main;
    }

    /**
     * Clicks the top screen's settings button and waits for the screen that the app asks for.
     * Callers cast its activity to PreferenceActivity.
     */
    static ActivityController<? extends Activity> settings(ActivityController<? extends Activity> inMain) throws Exception {
        AppRun.click(inMain.get(), R.id.main_settings_button);
        return open(inMain);
    }

    /** Taps a preference's row in the settings list. */
    static void tap(PreferenceActivity inScreen, Preference inPref) {
        // Rows are matched by identity with the Preference object, not by key or title, so inPref
        // must come from this same screen's hierarchy.
        ListView list = inScreen.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == inPref) {
                // A fresh row view is built for the click, and both the position and the id are
                // passed as i.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                AppRun.idle(300);
                return;
            }
        }
        // A preference that has no row in the list fails the test and reports the preference's
        // title.
        throw new AssertionError("no row " + inPref.getTitle());
    }

    /**
     * Looks the key up on the same screen and taps that preference's row.
     */
    static void tap(PreferenceActivity inScreen, String inKey) {
        tap(inScreen, inScreen.findPreference(inKey));
    }

    static Dialog dialog() {
        // getLatestDialog can return a dialog that has already been dismissed, so isShowing
        // filters it out. Null means no dialog is up.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    static String message() {
        // Reads the standard AlertDialog message view. The result is null when no dialog is
        // showing.
        return dialog() == null ? null : ((TextView) dialog().findViewById(android.R.id.message)).getText().toString();
    }

    static void press(int inButton) {
        ((AlertDialog) dialog()).getButton(inButton).performClick();
        AppRun.idle(300);
    }

    static SharedPreferences prefs() {
        // The default shared preferences, the same store that the settings screens write to.
        return PreferenceManager.getDefaultSharedPreferences(AppRun.app());
    }

    /** Types a name into the phone-name field and presses OK. */
    static void enterName(PreferenceActivity inScreen, String inName) {
        // The tap opens the EditTextPreference's dialog. The text is set on its EditText before
        // OK, so pressing OK submits the new name.
        tap(inScreen, "keyDeviceName");
        ((EditTextPreference) inScreen.findPreference("keyDeviceName")).getEditText().setText(inName);
        press(DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void phoneNameIsTheNameTheAppPairsWith() throws Exception {
        ActivityController<MainActivity> main = start();
        ActivityController<? extends Activity> settings = settings(main);
        enterName((PreferenceActivity) settings.get(), "Field Phone 7");
        assertEquals("Field Phone 7", prefs().getString("keyDeviceName", null));
        back(settings, main);
        pair(main);
        assertEquals("Field Phone 7", StandInCamera.first().getPairedPhone());
        PreferenceActivity screen = (PreferenceActivity) settings(main).get();
        assertFalse(screen.findPreference("keyDeviceName").isEnabled());
    }

    /** Also: with no camera the date item is closed and says why. */
    @Test
    public void phoneNameRefusesEmptyLongAndNonAscii() throws Exception {
        ActivityController<MainActivity> main = start();
        PreferenceActivity screen = (PreferenceActivity) settings(main).get();
        String before = prefs().getString("keyDeviceName", null);
        // An empty name leaves no dialog showing afterwards.
        enterName(screen, "");
        assertNull(message());
        // This name is 40 characters long, and the length error appears in a new AlertDialog.
        enterName(screen, "0123456789012345678901234567890123456789");
        assertEquals(AppRun.app().getString(R.string.msg_pref_devname_max_err, 39), message());
        // Closes the error dialog so the next entry starts from the settings list.
        press(DialogInterface.BUTTON_POSITIVE);
        // The é (U+00E9) is outside ASCII, which brings up the other error.
        enterName(screen, "Kamera-Tel\u00e9fono");
        assertEquals(AppRun.app().getString(R.string.msg_pref_devname_err), message());
        // None of the three entries changed the stored name.
        assertEquals(before, prefs().getString("keyDeviceName", null));
        // start() never pairs, so no camera is connected and the date item stays disabled.
        Preference date = screen.findPreference("keyCameraDateSettingScreen");
        assertFalse(date.isEnabled());
        assertEquals(AppRun.app().getString(R.string.pref_timeconfig_noconnect_msg), date.getSummary());
    }

    @Test
    public void savedSizeChoiceIsStored() throws Exception {
        PreferenceActivity screen = (PreferenceActivity) settings(start()).get();
        Preference size = screen.findPreference("keySaveResizeImageDialog");
        // Before any choice, the summary shows the "on" value.
        assertEquals(AppRun.app().getString(R.string.pref_saveresizeimage_checkpref_value_on), size.getSummary());
        tap(screen, size);
        ((RadioGroup) dialog().findViewById(R.id.resize)).check(R.id.resize_noresize);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("resizeOff", prefs().getString("keySaveResizeImage", null));
        assertEquals(AppRun.app().getString(R.string.pref_saveresizeimage_checkpref_value_off), size.getSummary());
        tap(screen, size);
        ((RadioGroup) dialog().findViewById(R.id.resize)).check(R.id.resize_setresize);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("resizeSelect", prefs().getString("keySaveResizeImage", null));
    }

    @Test
    public void versionCopyrightAndThirdPartyLicences() throws Exception {
        ActivityController<? extends Activity> settings = settings(start());
        PreferenceActivity screen = (PreferenceActivity) settings.get();
        Preference version = screen.findPreference("keyAppVersion");
        // The title is the title string, a space, then the version: "1.0.0" here.
        assertEquals(AppRun.app().getString(R.string.pref_appver_pref_title) + " 1.0.0", version.getTitle().toString());
        assertTrue(version.getSummary().toString().startsWith("Copyright"));
        Preference licences = null;
        // The third-party row is found by its title. If several rows share it, the last match is
        // kept.
        for (int i = 0; i < screen.getListView().getAdapter().getCount(); i++) {
            Object item = screen.getListView().getAdapter().getItem(i);
            if (AppRun.app().getString(R.string.pref_appver_about_third_party).equals(((Preference) item).getTitle())) {
                licences = (Preference) item;
            }
        }
        tap(screen, licences);
        // Tapping the row asks for a new screen, which opens in front of settings.
        Activity about = open(settings).get();
        String text = ((TextView) about.findViewById(R.id.about_textview)).getText().toString();
        assertTrue(text, text.startsWith("THIRD-PARTY SOFTWARE\n"));
    }

    @Test
    public void captureAndViewerSettingsAreOnTheScreen() throws Exception {
        PreferenceActivity screen = (PreferenceActivity) settings(start()).get();
        // key, and the default that its reader (CaptureActivity, ThumbViewActivity2) uses
        Object[][] readers = {{"keyRemoteHalfRelease", false}, {"keyRemoteLivePreviewAutoStart", true},
                {"keyScreenLayoutPriority", true}};
        // Each box must start at the default its reader uses, and a single tap must flip the
        // stored value.
        for (Object[] reader : readers) {
            String key = (String) reader[0];
            boolean readDefault = (Boolean) reader[1];
            CheckBoxPreference box = (CheckBoxPreference) screen.findPreference(key);
            assertEquals(key, readDefault, box.isChecked());
            // Read with the same default as fallback, so this passes whether or not the key has
            // been written yet.
            assertEquals(key, readDefault, prefs().getBoolean(key, readDefault));
            tap(screen, box);
            // Reading the negated value, still with the default as fallback, proves the tap stored
            // the key.
            assertEquals(key, !readDefault, prefs().getBoolean(key, readDefault));
        }
    }

    @Test
    public void quickCameraTakesThePhonesTime() throws Exception {
        StandInCamera camera = StandInCamera.first();
        // The model and the clock value are set before connect(), so the app meets this camera
        // state from the first connection.
        camera.modelId = EOSCamera.MODELID_EC384;
        // One day behind: 24 × 3600 × 1000 = 86,400,000 ms earlier than now.
        long dayBehind = System.currentTimeMillis() - 24L * 3600 * 1000;
        camera.set(16777238, new Date(dayBehind));
        PreferenceActivity screen = (PreferenceActivity) settings(connect()).get();
        // For this camera the date item asks a question instead of opening a screen.
        tap(screen, "keyCameraDateSettingScreen");
        assertEquals(AppRun.app().getString(R.string.msg_pref_send_os_time), message());
        press(DialogInterface.BUTTON_NEGATIVE);
        // Cancel sends nothing, so the camera value stays within a minute of the day-behind value.
        assertTrue(((Date) camera.get(16777238)).getTime() < dayBehind + 60000);
        tap(screen, "keyCameraDateSettingScreen");
        press(DialogInterface.BUTTON_POSITIVE);
        // After OK, the camera's value lies within 60,000 ms of the phone's clock.
        assertEquals((double) System.currentTimeMillis(), ((Date) camera.get(16777238)).getTime(), 60000);
        // Neither answer opened a screen.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
        // the camera goes while the question is open: OK then sends nothing
        tap(screen, "keyCameraDateSettingScreen");
        camera.switchOff();
        AppRun.idle(2000);
        // No assertion follows, so the test passes as long as pressing OK after the camera left
        // finishes without an exception.
        press(DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void dateScreenSetsTheCameraAndClosesWithoutIt() throws Exception {
        StandInCamera camera = StandInCamera.first();
        ActivityController<? extends Activity> settings = settings(connect());
        tap((PreferenceActivity) settings.get(), "keyCameraDateSettingScreen");
        // Unlike the camera in the previous test, this one has the date item open a separate
        // screen.
        Activity date = open(settings).get();
        assertTrue(date instanceof AppMainPreferenceCameraDateActivity);
        AppRun.click(date, R.id.date_edit_area_button);
        ListView areas = ((AlertDialog) dialog()).getListView();
        for (int i = 0; i < areas.getCount(); i++) {
            if (areas.getItemAtPosition(i).toString().startsWith(AppRun.app().getString(R.string.camera_area_london))) {
                // Every row whose text starts with London's name is clicked, with a null view.
                areas.performItemClick(null, i, i);
            }
        }
        AppRun.idle(300);
        View summer = date.findViewById(R.id.date_slide_button_layout);
        // The summer-time switch is slid with a touch down and a touch up at (5, 5), 50 ms apart,
        // rather than with a click.
        long t = SystemClock.uptimeMillis();
        summer.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        summer.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        AppRun.click(date, R.id.date_edit_date_button);
        ((DatePickerDialog) dialog()).updateDate(2030, Calendar.MAY, 6);
        press(DialogInterface.BUTTON_POSITIVE);
        AppRun.click(date, R.id.date_edit_time_button);
        ((TimePickerDialog) dialog()).updateTime(10, 20);
        press(DialogInterface.BUTTON_POSITIVE);
        // The date button shows the chosen date as yyyy/MM/dd.
        assertEquals("2030/05/06", ((TextView) date.findViewById(R.id.date_edit_date_button)).getText().toString());
        AppRun.click(date, R.id.date_setto_camera_button);
        // London wall time 10:20 in summer time is 09:20 UTC
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        utc.set(2030, Calendar.MAY, 6, 9, 20, 0);
        // The value sent must lie within a minute of 2030-05-06 09:20 UTC.
        assertEquals((double) utc.getTimeInMillis(), ((Date) camera.get(16777238)).getTime(), 60000);
        assertEquals(20, (Integer) camera.get(16777239) >> 16);
        assertEquals(1, camera.get(16777240));
        // the camera's report of the new time has come back; then the phone's time is set
        AppRun.idle(1000);
        // Switches the screen to the phone's own time and sends that.
        AppRun.click(date, R.id.date_smapho_time_button);
        AppRun.click(date, R.id.date_setto_camera_button);
        assertEquals((double) System.currentTimeMillis(), ((Date) camera.get(16777238)).getTime(), 60000);
        camera.switchOff();
        AppRun.idle(2000);
        // After the camera goes, the date screen finishes by itself within two seconds.
        assertTrue(date.isFinishing());
    }

    /**
     * Starts a screen by its explicit class name from the front screen, then waits for and opens
     * it like any other.
     */
    static ActivityController<? extends Activity> startByIntent(ActivityController<? extends Activity> inFront,
            Class<? extends Activity> inScreen) throws Exception {
        inFront.get().startActivity(new Intent().setClassName(AppRun.app(), inScreen.getName()));
        return open(inFront);
    }

    @Test
    public void nfcTestCountIsKept() throws Exception {
        ActivityController<MainActivity> main = start();
        ActivityController<? extends Activity> test = startByIntent(main, NfcTestActivity.class);
        ((EditText) test.get().findViewById(R.id.nfcCountText)).setText("25");
        back(test, main);
        test = startByIntent(main, NfcTestActivity.class);
        assertEquals("25", ((EditText) test.get().findViewById(R.id.nfcCountText)).getText().toString());
        // Leaving the screen stored the count, and the reopened screen shows it again.
        assertEquals("25", prefs().getString(TheApp.PREF_KEY_NFC_TEST_COUNT, null));
    }

    @Test
    public void nfcAppInfoIsShownAndWritten() throws Exception {
        StandInCamera camera = StandInCamera.first();
        Activity test = startByIntent(connect(), SettingTestActivity.class).get();
        // The camera's stored value is read as an array, and elements 1 and 2 are shown with
        // "AAR:" and "URI:" in front.
        Object[] info = (Object[]) camera.get(16780931);
        assertEquals("AAR:" + info[1], ((TextView) test.findViewById(R.id.nfcAARText)).getText().toString());
        assertEquals("URI:" + info[2], ((TextView) test.findViewById(R.id.nfcURIText)).getText().toString());
        ((EditText) test.findViewById(R.id.nfcAAREdit)).setText("org.example.viewer");
        ((EditText) test.findViewById(R.id.nfcURIEdit)).setText("http://camera.example/");
        // Set writes both fields back to the camera. The 500 ms idle lets the screen's URI label
        // refresh.
        AppRun.click(test, R.id.nfcSetBtn);
        AppRun.idle(500);
        info = (Object[]) camera.get(16780931);
        assertEquals("org.example.viewer", info[1]);
        assertEquals("http://camera.example/", info[2]);
        assertEquals("URI:http://camera.example/", ((TextView) test.findViewById(R.id.nfcURIText)).getText().toString());
    }
}

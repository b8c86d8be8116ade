/*
 * Drives the app under Robolectric with a paused main looper. launch builds MainActivity from a
 * launcher intent, and joinWifi sets the shadow Wi-Fi and connectivity state and then broadcasts
 * it. idle and waitFor advance Robolectric's clock in 100 ms steps while giving the app's threads
 * real time. click and find reach views in the activity or in the dialog over it, openStarted
 * builds the activity the app asked for, and visibleTexts and screenshot read the screen. Nearly
 * every action ends with idle, so posted work runs before the caller checks the result.
 */
package jp.co.fenrovex.ic.eos.eosremote;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenrovex.eos.EOSCore;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * Runs the app under Robolectric as the phone would: starts it from the launcher, acts as the
 * user on its screens and as the phone's surroundings (Wi-Fi). Used by the start and the tests.
 */
public final class AppRun {

    private AppRun() {
    }

    public static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts the launcher activity, MainActivity, as the launcher does. */
    public static ActivityController<MainActivity> launch() {
        // the phone's clock, Robolectric's, which the app's code reads, shows the time of day as Calendar does
        SystemClock.setCurrentTimeMillis(Calendar.getInstance().getTimeInMillis());
        // The explicit class name makes the intent resolve to MainActivity while it still carries
        // the action and category a launcher would send.
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app(), MainActivity.class.getName());
        // setup() takes the activity through create, start, resume and visible; idle then lets
        // work posted during 2 s of clock run.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        idle(2000);
        return controller;
    }

    /** Starts the app and accepts the licence agreement with its OK button, as a user does. */
    public static ActivityController<MainActivity> launchAndAccept() {
        ActivityController<MainActivity> controller = launch();
        // Expects the licence dialog after launch; if its OK button cannot be found, click fails
        // with an AssertionError.
        click(controller.get(), R.id.eura_ok_button);
        idle(2000);
        return controller;
    }

    /** The phone's Wi-Fi is switched on and joins the network of the given name. */
    public static void joinWifi(String inSsid) {
        WifiManager wifi = (WifiManager) app().getSystemService(Context.WIFI_SERVICE);
        // The manager, the info and the connectivity state are all set first, so code reading them
        // when the broadcasts arrive sees a connected Wi-Fi network with the given SSID.
        wifi.setWifiEnabled(true);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(inSsid);
        shadowOf(wifi).setConnectionInfo(info);
        NetworkInfo network = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        ConnectivityManager connectivity = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, network);
        shadowOf(connectivity).setActiveNetworkInfo(network);
        // Broadcasts go out after the shadow state is in place, enabled first and connected
        // second.
        app().sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLED));
        app().sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_NETWORK_INFO, network));
        idle(500);
    }

    /** Runs the main looper for the given time of Robolectric's clock, letting the SDK's threads work. */
    public static void idle(long inMillis) {
        // Steps are whole 100 ms, so a time that is not a multiple of 100 is rounded up: 250 gives
        // three steps, 300 ms of clock; 0 or less gives none.
        for (long done = 0; done < inMillis; done += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // idleFor advances only Robolectric's clock; the 5 ms real sleep lets threads outside
            // the looper make progress.
            sleep(5);
        }
    }

    /**
     * Runs the main looper until the condition holds, at most 60 s of Robolectric's clock;
     * each round also gives the app's own threads 50 ms of real time, so up to 30 s in all.
     */
    public static boolean waitFor(Callable<Boolean> inCondition) {
        try {
            // Returns the condition's last value rather than asserting, so callers wrap it in
            // assertTrue; any exception from the condition becomes an AssertionError.
            for (int i = 0; i < 600 && !inCondition.call(); i++) {
                idle(100);
                sleep(45);
            }
            return inCondition.call();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Waits until the app holds a connected camera. */
    public static boolean waitForConnection() {
        return waitFor(() -> EOSCore.getInstance().getConnectedCamera() != null
                && EOSCore.getInstance().getConnectedCamera().isConnected());
    }

    /** Clicks a view of the activity or, if it has none with that id, of the dialog in front. */
    public static void click(Activity inActivity, int inId) {
        View view = find(inActivity, inId);
        if (view == null) {
            // The error names the resource entry, such as eura_ok_button, instead of its number.
            throw new AssertionError("no view " + app().getResources().getResourceEntryName(inId));
        }
        view.performClick();
        // A click handler may post work or show a dialog; 300 ms of clock lets it run before the
        // caller looks.
        idle(300);
    }

    /**
     * Looks in the activity first; the dialog in front is used only when the activity has no such
     * view or it isn't shown, and only if the dialog has one. Returns null if neither does.
     */
    public static View find(Activity inActivity, int inId) {
        Dialog dialog = frontDialog(inActivity);
        View view = inActivity.getWindow().getDecorView().findViewById(inId);
        if ((view == null || !view.isShown()) && dialog != null) {
            View inDialog = dialog.getWindow().getDecorView().findViewById(inId);
            if (inDialog != null) {
                view = inDialog;
            }
        }
        return view;
    }

    /** Opens the next activity that the app asked to start, as Android would; null if none. */
    public static Activity openStarted() throws ClassNotFoundException {
        // Consumes the request: each call takes the next queued start, so two calls open two
        // starts in the order they were made.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // An intent without a component is not opened, since no class can be built from it by
        // name.
        if (next == null || next.getComponent() == null) {
            return null;
        }
        // The class must be on the test classpath and be an Activity, else ClassNotFoundException
        // or ClassCastException propagates.
        Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, next).setup().get();
        idle(1000);
        return activity;
    }

    /** The dialog shown last, if it is showing over the given activity. */
    private static Dialog frontDialog(Activity inActivity) {
        // Only the latest dialog is considered; an older dialog still showing behind it is
        // ignored.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) {
            return null;
        }
        Context context = dialog.getContext();
        // A dialog's context may be a wrapper, such as a themed context; unwrapping finds the
        // activity underneath, if any.
        while (!(context instanceof Activity) && context instanceof ContextWrapper) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        // A dialog owned by another activity is ignored; one whose context chain holds no activity
        // counts as in front of any activity.
        return (context instanceof Activity && context != inActivity) ? null : dialog;
    }

    /** The texts on screen: the activity's visible views, then the dialog in front. */
    public static List<String> visibleTexts(Activity inActivity) {
        List<String> texts = new ArrayList<String>();
        // Depth-first in child order, with the activity's texts before the dialog's.
        collect(inActivity.getWindow().getDecorView(), texts);
        Dialog dialog = frontDialog(inActivity);
        if (dialog != null) {
            collect(dialog.getWindow().getDecorView(), texts);
        }
        return texts;
    }

    private static void collect(View inView, List<String> outTexts) {
        // An INVISIBLE or GONE view hides its whole subtree, children included.
        if (inView.getVisibility() != View.VISIBLE) {
            return;
        }
        if (inView instanceof TextView) {
            // Whitespace-only texts are dropped after trimming, as are empty ones.
            String text = ((TextView) inView).getText().toString().trim();
            if (text.length() > 0) {
                outTexts.add(text);
            }
        }
        if (inView instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) inView;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), outTexts);
            }
        }
    }

    /** Draws the activity's window into a PNG file. Needs GraphicsMode NATIVE for real pixels. */
    public static File screenshot(Activity inActivity, File inFile) throws Exception {
        View root = inActivity.getWindow().getDecorView();
        // At least 1 by 1, since createBitmap refuses a zero size when the window hasn't been laid
        // out.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        Dialog dialog = frontDialog(inActivity);
        if (dialog != null) {
            View front = dialog.getWindow().getDecorView();
            Canvas canvas = new Canvas(bitmap);
            // The dialog is drawn centred over the activity: a 1080 by 1920 window and an 800 by
            // 400 dialog give an offset of (140, 760).
            canvas.translate((root.getWidth() - front.getWidth()) / 2f, (root.getHeight() - front.getHeight()) / 2f);
            front.draw(canvas);
        }
        // Creates missing directories so the PNG can be written to a fresh path.
        inFile.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(inFile)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return inFile;
    }

    private static void sleep(long inMillis) {
        try {
            Thread.sleep(inMillis);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so a caller can still see the interrupt.
            Thread.currentThread().interrupt();
        }
    }
}

/*
 * Helpers shared by the job tests to play Android's screen changes in Robolectric: open starts the
 * screen the app asked for, and back returns to the one below, each in Android's order of
 * lifecycle calls. startPaired builds on these to reach a paired top screen. end resets the
 * process-wide state that tests would otherwise share.
 */
package jp.co.fenrovex.ic.eos.eosremote;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.widget.ListView;
import android.widget.TextView;

import com.fenrovex.eos.EOSCore;
import com.fenrovex.eos.EOSEventBroadcaster;
import com.fenrovex.eos.stub.StandInCamera;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * Android's part when the app moves between screens (the screen in front pauses, the next one
 * resumes), and the steps that several job tests share.
 */
final class Screens {

    private Screens() {
    }

    /**
     * Ends a test as the end of the app's process would: the SDK's singletons and the status
     * outlive the test, so the phone leaves the network, the search stops, the screens stop
     * listening, the SDK ends and the top screen's status is cleared.
     */
    static void end() {
        // A DISCONNECTED Wi-Fi state is broadcast so the app's receivers see the phone leave the
        // network before the SDK ends.
        NetworkInfo none = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED);
        AppRun.app().sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_NETWORK_INFO, none));
        // Lets the receivers run before the search stops and the listeners go.
        AppRun.idle(200);
        EOSCore.getInstance().searchCamera(false);
        EOSEventBroadcaster.getInstance().removeAllEventListener();
        EOSCore.getInstance().terminate();
        // TheApp.mStatus is static and would carry an error into the next test.
        TheApp.mStatus = TheApp.MSG_ERROR_NO_ERROR;
    }

    static String text(Activity inActivity, int inId) {
        return ((TextView) inActivity.findViewById(inId)).getText().toString();
    }

    static String string(int inId, Object... inArgs) {
        return AppRun.app().getString(inId, inArgs);
    }

    /** Waits until the app asks to start a screen and opens it, pausing the one in front. */
    static ActivityController<? extends Activity> open(ActivityController<? extends Activity> inFront) throws Exception {
        // getNextStartedActivity takes the intent off the queue, so each request is opened once.
        AppRun.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The front screen pauses before the next one is created and resumed by setup, and stops
        // only afterwards, in Android's order.
        inFront.pause();
        ActivityController<? extends Activity> opened = Robolectric.buildActivity(
                Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup();
        inFront.stop();
        AppRun.idle(1000);
        return opened;
    }

    /** The screen in front has finished: it goes away and the one below resumes. */
    static void back(ActivityController<? extends Activity> inFront, ActivityController<? extends Activity> inBelow) {
        inFront.pause();
        // The lower screen restarts and resumes before the front one stops and is destroyed.
        inBelow.restart().resume();
        inFront.stop().destroy();
        AppRun.idle(1000);
    }

    /** Taps a row of the camera list. */
    static void tapRow(Activity inList, int inPosition) {
        ListView list = (ListView) inList.findViewById(R.id.detectCameraListView);
        // The row view comes from the adapter for that position, and the position is also passed
        // as the row id.
        list.performItemClick(list.getAdapter().getView(inPosition, null, list), inPosition, inPosition);
        AppRun.idle(300);
    }

    /**
     * Starts the app with the phone on the camera's network, accepts the licence agreement, and
     * pairs with the camera on the list that the app opens by itself; back on the top screen.
     */
    static ActivityController<MainActivity> startPaired() throws Exception {
        // The phone must already be on the camera's network when the app starts, so the list that
        // opens by itself finds the camera.
        AppRun.joinWifi(StandInCamera.first().nickName);
        ActivityController<MainActivity> main = AppRun.launchAndAccept();
        ActivityController<? extends Activity> list = open(main);
        tapRow(list.get(), 0);
        AppRun.waitForConnection();
        AppRun.idle(1500);
        // The list asks for the top screen (single task): Android brings it back to the front.
        shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        back(list, main);
        return main;
    }
}

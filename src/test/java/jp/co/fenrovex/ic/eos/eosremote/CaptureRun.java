package jp.co.fenrovex.ic.eos.eosremote;

import android.app.Activity;
import android.app.Instrumentation;
import android.widget.ListView;

import com.fenrovex.eos.EOSCore;
import com.fenrovex.eos.EOSEventBroadcaster;
import com.fenrovex.eos.stub.StandInCamera;

/** Brings the app from its launcher to the capture screen, as a user does. */
final class CaptureRun {

    /** The top screen that opened the capture screen, and the capture screen in front. */
    static Activity sTop;
    static CaptureActivity sCapture;

    private CaptureRun() {
    }

    /**
     * Each step waits on AppRun.openStarted for the screen that the previous step started, so the
     * steps must run in this order.
     */
    static CaptureActivity open() throws Exception {
        AppRun.launchAndAccept();
        // the phone joins the camera's network; the camera asks to pair and the list opens
        AppRun.joinWifi(StandInCamera.first().nickName);
        // Gives the pairing request time to open the camera list before it is looked up.
        AppRun.idle(2000);
        Activity list = AppRun.openStarted();
        ListView cameras = (ListView) list.findViewById(R.id.detectCameraListView);
        cameras.performItemClick(cameras.getChildAt(0), 0, 0);
        // Fails at once, rather than letting later lookups fail with less clear errors.
        if (!AppRun.waitForConnection()) {
            throw new AssertionError("not connected");
        }
        // Lets the top screen settle after connecting before its remote button is pressed.
        AppRun.idle(3000);
        sTop = AppRun.openStarted();
        AppRun.click(sTop, R.id.main_remote_button);
        sCapture = (CaptureActivity) AppRun.openStarted();
        return sCapture;
    }

    /** Ends the run: the SDK's singletons outlive it, the run's screens too. */
    static void close() {
        // the app goes to the background: the capture screen ends its loops and tasks
        if (sCapture != null && !sCapture.isFinishing()) {
            // Pauses the screen directly through Instrumentation, since no real activity stack is
            // there to pause it.
            new Instrumentation().callActivityOnPause(sCapture);
        }
        sCapture = null;
        // the person switches the camera off, so the app does not connect again while the SDK ends
        for (StandInCamera camera : StandInCamera.all()) {
            camera.switchOff();
        }
        AppRun.idle(1000);
        // Terminates the core only after every camera is off and pending work has had a second to
        // run.
        EOSCore.getInstance().terminate();
        // the screens of this run stay alive in the JVM: they must not hear the next run's camera
        EOSEventBroadcaster.getInstance().removeAllEventListener();
    }
}

/*
 * Replays a chosen click path through the app for a person to watch, one screen per step. A deque
 * of controllers mirrors Android's back stack. After each click, a queued activity start pushes
 * the new screen, and otherwise, if the front screen is finishing, it is popped and the one below
 * comes back. A queued start takes precedence over a finish. Every screen, including the first,
 * goes through show(), which prints its texts and saves a picture, and tearDown terminates the
 * SDK.
 */
package jp.co.fenrovex.ic.eos.eosremote;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.fenrovex.eos.EOSCore;
import com.fenrovex.eos.stub.StandInCamera;

import java.io.File;
import java.util.ArrayDeque;
import java.util.Deque;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start under Robolectric (see README): TheApp from the manifest, then the launcher
 * activity, with the stand-in camera in reach and the phone's Wi-Fi on. It prints the screen's
 * visible texts and saves a PNG of it to target/start-N.png, then clicks, one after the other, the
 * views named in -Dclicks (resource id names, e.g. eura_ok_button,main_connect_button) and shows
 * each screen that follows (a screen that a click closes gives way to the one below).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @After
    public void tearDown() {
        EOSCore.getInstance().terminate();
    }

    @Test
    public void start() throws Exception {
        // The camera's network is joined before launch, so the camera is in reach from the first
        // screen.
        AppRun.joinWifi(StandInCamera.first().nickName);
        // The screens as Android stacks them: the one in front first.
        Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<ActivityController<? extends Activity>>();
        screens.push(AppRun.launch());
        int step = 0;
        show(screens.peek().get(), step++);
        // With no property set the value is empty, and the split gives one blank name, which is
        // skipped, so only screen 0 is shown.
        String clicks = System.getProperty("clicks", "");
        for (String name : clicks.split(",")) {
            if (name.trim().length() == 0) {
                continue;
            }
            System.out.println("== click " + name.trim());
            Activity front = screens.peek().get();
            // getIdentifier returns 0 for a name that has no id resource in the app's package.
            AppRun.click(front, front.getResources().getIdentifier(name.trim(), "id", front.getPackageName()));
            AppRun.idle(3000);
            // peek does not consume the request, so Screens.open still finds it.
            if (shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null) {
                screens.push(Screens.open(screens.peek()));
            } else if (front.isFinishing() && screens.size() > 1) {
                ActivityController<? extends Activity> finished = screens.pop();
                Screens.back(finished, screens.peek());
            }
            show(screens.peek().get(), step++);
        }
    }

    private static void show(Activity inActivity, int inStep) throws Exception {
        // The app's own threads (the SDK's, live view's drawing) run in real time: give them a
        // second of it too, so the screen shown is the one a person sees once it has settled.
        for (int i = 0; i < 10; i++) {
            Thread.sleep(100);
            AppRun.idle(100);
        }
        System.out.println("== screen " + inStep + ": " + inActivity.getClass().getSimpleName()
                + " \"" + inActivity.getTitle() + "\"");
        for (String text : AppRun.visibleTexts(inActivity)) {
            System.out.println("   " + text);
        }
        // Each step writes its own file, so later steps never overwrite earlier pictures from the
        // same run.
        File png = AppRun.screenshot(inActivity, new File("target/start-" + inStep + ".png"));
        System.out.println("   picture: " + png.getPath());
    }
}

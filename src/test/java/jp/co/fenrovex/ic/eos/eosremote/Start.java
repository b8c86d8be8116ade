package jp.co.fenrovex.ic.eos.eosremote;

import android.app.Activity;

import com.fenrovex.eos.EOSCore;
import com.fenrovex.eos.stub.StandInCamera;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start under Robolectric (see README): TheApp from the manifest, then the launcher
 * activity, with the stand-in camera in reach and the phone's Wi-Fi on. It prints the screen's
 * visible texts and saves a PNG of it to target/start-N.png, then clicks, one after the other, the
 * views named in -Dclicks (resource id names, e.g. eura_ok_button,main_connect_button) and shows
 * each screen that follows.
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
        AppRun.joinWifi(StandInCamera.first().nickName);
        ActivityController<MainActivity> main = AppRun.launch();
        Activity shown = main.get();
        int step = 0;
        show(shown, step++);
        String clicks = System.getProperty("clicks", "");
        for (String name : clicks.split(",")) {
            if (name.trim().length() == 0) {
                continue;
            }
            System.out.println("== click " + name.trim());
            AppRun.click(shown, shown.getResources().getIdentifier(name.trim(), "id", shown.getPackageName()));
            AppRun.idle(3000);
            Activity next = AppRun.openStarted();
            if (next != null) {
                shown = next;
            }
            show(shown, step++);
        }
    }

    private static void show(Activity inActivity, int inStep) throws Exception {
        System.out.println("== screen " + inStep + ": " + inActivity.getClass().getSimpleName()
                + " \"" + inActivity.getTitle() + "\"");
        for (String text : AppRun.visibleTexts(inActivity)) {
            System.out.println("   " + text);
        }
        File png = AppRun.screenshot(inActivity, new File("target/start-" + inStep + ".png"));
        System.out.println("   picture: " + png.getPath());
    }
}

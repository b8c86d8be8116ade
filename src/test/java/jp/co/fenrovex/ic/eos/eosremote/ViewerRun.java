/*
 * Static helpers that replay the viewer flow under Robolectric. open() joins the camera's Wi-Fi,
 * launches the app, picks the first detected camera and presses the picture button to reach
 * ThumbViewActivity2. next(), back() and close() keep a stack of ActivityControllers in step with
 * the activities the app asks for: they stop the screen that gets covered and restart the one that
 * is uncovered again. The other helpers set storage, find pictures on the camera's card and the
 * files they are saved to, lay out and tap thumbnails, and work dialogs. All shared state is the
 * stack, so calls follow one open() and end with close().
 */
package jp.co.fenrovex.ic.eos.eosremote;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.content.Intent;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.fenrovex.eos.stub.StandInCamera;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/** Drives the viewer screens as a user does: from the app's start to the camera's thumbnails. */
final class ViewerRun {

    private ViewerRun() {
    }

    /** The screens as Android stacks them: the one on top is resumed, those below are stopped. */
    private static final List<ActivityController<? extends Activity>> sStack = new ArrayList<ActivityController<? extends Activity>>();

    /** Launcher, licence OK, the camera list that opens by itself, tap the camera, then the picture button. */
    static ThumbViewActivity2 open() throws Exception {
        // Clearing forgets any earlier controllers without destroying them; only close() ends
        // screens.
        sStack.clear();
        // The Wi-Fi network joined is named after the first camera's nickName.
        AppRun.joinWifi(StandInCamera.first().nickName);
        sStack.add(AppRun.launchAndAccept());
        // The camera list is the activity the launcher started by itself, taken from the queue of
        // started intents.
        Activity list = next();
        ListView cameras = (ListView) list.findViewById(R.id.detectCameraListView);
        // Tapping row 0 picks the first detected camera, and that row must already be laid out for
        // getChildAt(0) to return it.
        cameras.performItemClick(cameras.getChildAt(0), 0, 0);
        // The test fails if no connection forms. The 2 s idle after it gives the app time to start
        // its next screen.
        assertTrue(AppRun.waitForConnection());
        AppRun.idle(2000);
        // next() here is the top screen opened after connecting, whose picture button leads to the
        // viewer.
        return openFrom(next());
    }

    /** The top screen's picture button. */
    static ThumbViewActivity2 openFrom(Activity inTop) throws Exception {
        AppRun.click(inTop, R.id.main_picture_button);
        // The cast assumes the button started ThumbViewActivity2; if nothing was started, next()
        // gives null and null is returned.
        ThumbViewActivity2 viewer = (ThumbViewActivity2) next();
        AppRun.idle(2000);
        return viewer;
    }

    /** Opens the activity that the app asked to start on top of the one shown, as Android would. */
    static Activity next() throws Exception {
        // getNextStartedActivity removes the intent from the application's queue, so each started
        // activity is opened only once.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // When no start is pending, the stack is left as it is.
        if (next == null) return null;
        // The covered screen is paused and stopped before the new one is created, whereas Android
        // stops it only after the new one resumes. The stack must not be empty here.
        sStack.get(sStack.size() - 1).pause().stop();
        // asSubclass throws ClassCastException if the intent names a class that is not an
        // Activity.
        Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() creates, starts and resumes the new screen with the app's own intent, so it sees
        // the extras it was sent.
        sStack.add(Robolectric.buildActivity(type, next).setup());
        AppRun.idle(1000);
        return top();
    }

    static Activity top() {
        // Throws IndexOutOfBoundsException when no screen is open.
        return sStack.get(sStack.size() - 1).get();
    }

    /** The app is closed: every screen ends, so none is left listening to the SDK's events. */
    static void close() {
        // Walks from the top down. Only the top screen is still resumed, because next() already
        // paused and stopped each one below it, so only the top screen is paused and stopped
        // before every screen is destroyed.
        for (int i = sStack.size() - 1; i >= 0; i--) {
            if (i == sStack.size() - 1) sStack.get(i).pause().stop();
            sStack.get(i).destroy();
        }
        sStack.clear();
    }

    /** The screen on top has finished (or Back was pressed): it is destroyed and the one below comes back. */
    static Activity back() {
        // Needs at least two screens: the top one is removed and ended, then the one below goes
        // through restart and resume, as Android does when it brings back a stopped activity.
        sStack.remove(sStack.size() - 1).pause().stop().destroy();
        sStack.get(sStack.size() - 1).restart().resume();
        AppRun.idle(1000);
        return top();
    }

    /** The phone's storage: mounted, with the given free space. */
    static void phoneStorage(long inFreeBytes) {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // ShadowStatFs counts 4096-byte blocks and the division truncates: 10,000,000 bytes gives
        // 2441 blocks, which is 9,998,336 bytes free.
        int blocks = (int) (inFreeBytes / ShadowStatFs.BLOCK_SIZE);
        // The total is 1000 blocks more than the free count, so the disk looks partly used; free
        // and available are the same.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), blocks + 1000, blocks, blocks);
    }

    /** The pictures on the stand-in camera's card. */
    static List<StandInCamera.Item> pictures() {
        StandInCamera camera = StandInCamera.first();
        // Descends from the volume to its first folder, then to that folder's first folder, and
        // lists its children. A card without those folders makes get(0) throw.
        return camera.children(camera.children(camera.children(camera.volume()).get(0)).get(0));
    }

    static StandInCamera.Item picture(String inName) {
        for (StandInCamera.Item item : pictures()) {
            // Matches the exact name and gives null when the picture is not in that folder.
            if (item.name.equals(inName)) return item;
        }
        return null;
    }

    /** Where the app saves a picture: {@code <external storage>/<camera name>/yyyyMMddHHmmss_NAME.JPG}. */
    static File savedFile(StandInCamera.Item inItem, String inSub) {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
        // UTC is fixed so that the file name does not depend on the machine's zone.
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        // inSub is appended to the friendly name with no separator, so a sub-folder must begin
        // with "/", and an empty string gives the camera's own folder.
        File folder = new File(Environment.getExternalStorageDirectory(), StandInCamera.first().friendlyName + inSub);
        // Every ".JPG" in the name is removed and one is added back, so STND0001.JPG stays as it
        // is; with time 0 it becomes 19700101000000_STND0001.JPG.
        return new File(folder, format.format(new Date(inItem.time)) + "_" + inItem.name.replace(".JPG", "") + ".JPG");
    }

    /** Draws the window as the screen would, so that the list's cells lay out their thumbnails. */
    static void draw(Activity inActivity) {
        View root = inActivity.getWindow().getDecorView();
        // The bitmap matches the decor view's size, so the window must already have been laid out.
        // What is drawn into it is thrown away.
        root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    /** The cells on screen, top to bottom. */
    static List<ThumbViewActivity2.ThumbItemView> cells(ThumbViewActivity2 inViewer) {
        // Drawing first lays out the cells before their entries are read.
        draw(inViewer);
        List<ThumbViewActivity2.ThumbItemView> cells = new ArrayList<ThumbViewActivity2.ThumbItemView>();
        ViewGroup list = (ViewGroup) inViewer.findViewById(R.id.thumb_listview);
        for (int i = 0; i < list.getChildCount(); i++) {
            // Each row keeps its ThumbItemView under the textTitle id. Rows where that id is
            // missing or holds another view type are skipped.
            View cell = list.getChildAt(i).findViewById(R.id.textTitle);
            if (cell instanceof ThumbViewActivity2.ThumbItemView) cells.add((ThumbViewActivity2.ThumbItemView) cell);
        }
        return cells;
    }

    static String nameIn(ThumbViewActivity2 inViewer, ThumbViewActivity2.ThumbItemView inCell, int inSlot) {
        // A slot whose mnItem is -1 holds no picture and gives null. Otherwise the viewer turns
        // the group and item index into the picture's name.
        int item = inCell.mThumbItemEntry[inSlot].mnItem;
        return item == -1 ? null : inViewer.getEOSItem(inCell.mnGroup, item).getItemName();
    }

    /** Taps the thumbnail of the named picture. */
    static void tap(ThumbViewActivity2 inViewer, String inName) {
        for (ThumbViewActivity2.ThumbItemView cell : cells(inViewer)) {
            for (int i = 0; i < cell.mThumbItemEntry.length; i++) {
                // Only slots with a thumbnail rectangle count. The first matching slot in cell and
                // entry order is tapped at the centre of its rectangle, with no sideways move.
                if (cell.mThumbItemEntry[i].mrcThumb != null && inName.equals(nameIn(inViewer, cell, i))) {
                    gesture(cell, cell.mThumbItemEntry[i].mrcThumb.centerX(), cell.mThumbItemEntry[i].mrcThumb.centerY(), 0);
                    return;
                }
            }
        }
        // Reached when no cell now on screen shows the picture.
        throw new AssertionError("no thumbnail of " + inName);
    }

    /** A finger put down at (x, y) and lifted after moving dx to the side. */
    static void gesture(View inView, float inX, float inY, float inDx) {
        // All event times are built from one uptime and are not waited for: down at t, five moves
        // 20 ms apart, and up at t + 120.
        long t = SystemClock.uptimeMillis();
        inView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, inX, inY, 0));
        for (int i = 1; i <= 5; i++) {
            // Each move adds a fifth of dx: with dx 100 the moves land at x+20, x+40, x+60, x+80
            // and x+100, and the up event is at x+100 too.
            inView.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, inX + inDx * i / 5, inY, 0));
        }
        inView.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, inX + inDx, inY, 0));
        // Lets the app react to the gesture before the caller checks anything.
        AppRun.idle(300);
    }

    /** Runs the main looper until the condition holds, at most 30 s of real time (the app's tasks run on real threads). */
    static boolean waitFor(Callable<Boolean> inCondition) throws Exception {
        // The deadline uses wall-clock time because the app's work runs on real threads. Each
        // round runs 100 ms of looper time.
        for (long end = System.currentTimeMillis() + 30000; !inCondition.call() && System.currentTimeMillis() < end;) {
            AppRun.idle(100);
        }
        // The condition is asked once more for the result, so it runs at least twice even when it
        // already holds.
        return inCondition.call();
    }

    /** Picks a row of the list dialog in front. */
    static void choose(int inRow) {
        // The latest dialog is cast to AlertDialog and must show a list. A row that is not on
        // screen gives null from getChildAt.
        ListView rows = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Both the position and the id are passed as inRow.
        rows.performItemClick(rows.getChildAt(inRow), inRow, inRow);
        AppRun.idle(300);
    }

    /** Presses a button (DialogInterface.BUTTON_*) of the alert in front. */
    static void press(int inWhich) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(inWhich).performClick();
        // getButton gives null for a button the alert lacks, which makes the click throw. The idle
        // lets whatever the click posts run.
        AppRun.idle(300);
    }
}

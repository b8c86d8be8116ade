/*
 * Runs the picture screen end to end. openPicture opens the viewer, taps a thumbnail and waits for
 * the download. showsPicture then compares the centre pixel on screen with the centre of the
 * camera's JPEG. The tests cover swiping and the info panel, saving at original size, mailing a
 * resized copy, rating, and deleting down to an empty camera. Helpers from ViewerRun and AppRun
 * move the screens and wait. tearDown closes the viewer and ends the SDK's core singleton, so the
 * next test starts fresh.
 */
package jp.co.fenrovex.ic.eos.eosremote;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.RatingBar;

import com.fenrovex.eos.EOSCore;
import com.fenrovex.eos.stub.StandInCamera;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The viewer's picture screen, from the app's start with the stand-in camera. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PictureViewJobsTest {

    @After
    public void tearDown() {
        ViewerRun.close();
        EOSCore.getInstance().terminate();
    }

    /**
     * Fails the test unless the first download finishes; the cast holds because tapping a
     * thumbnail opens PictureViewActivity.
     */
    private static PictureViewActivity openPicture(String inName) throws Exception {
        ThumbViewActivity2 viewer = ViewerRun.open();
        ViewerRun.tap(viewer, inName);
        PictureViewActivity picture = (PictureViewActivity) ViewerRun.next();
        assertTrue(waitForPicture(picture));
        return picture;
    }

    /** Until the picture on screen has come from the camera. */
    private static boolean waitForPicture(PictureViewActivity inPicture) throws Exception {
        // The idle time lets the download request start first; checking at once could see an idle
        // task before any request was made.
        AppRun.idle(500);
        return ViewerRun.waitFor(() -> !inPicture.mAsyncDownloadRequestTask.isWorking());
    }

    /** The colour in the middle of the picture on screen is that of the camera's picture. */
    private static boolean showsPicture(PictureViewActivity inPicture, String inName) {
        // Draws the slide view into an off-screen bitmap to get what the screen shows.
        View slide = inPicture.mSlideView;
        Bitmap screen = Bitmap.createBitmap(slide.getWidth(), slide.getHeight(), Bitmap.Config.ARGB_8888);
        slide.draw(new Canvas(screen));
        int shown = screen.getPixel(slide.getWidth() / 2, slide.getHeight() / 2);
        BufferedImage camera = StandInCamera.decode(ViewerRun.picture(inName).data);
        int rgb = camera.getRGB(camera.getWidth() / 2, camera.getHeight() / 2);
        // Shifts 0, 8 and 16 pick the blue, green and red bytes, and alpha is never compared. A
        // channel may differ by up to 24, which allows for JPEG decoding and scaling: a red of 200
        // against 220 passes, while 200 against 230 fails.
        for (int shift = 0; shift < 24; shift += 8) {
            if (Math.abs(((shown >> shift) & 0xff) - ((rgb >> shift) & 0xff)) > 24) return false;
        }
        return true;
    }

    private static boolean waitForLink(PictureViewActivity inPicture) throws Exception {
        // A null operation means none was started, which counts as done, as does a task in
        // FINISHED state.
        return ViewerRun.waitFor(() -> inPicture.mAsyncLinkOperation == null
                || inPicture.mAsyncLinkOperation.getStatus() == android.os.AsyncTask.Status.FINISHED);
    }

    @Test
    public void showsFullScreenSwipesAndInforms() throws Exception {
        PictureViewActivity picture = openPicture("STND0003.JPG");
        assertTrue(showsPicture(picture, "STND0003.JPG"));

        View slide = picture.mSlideView;
        // A swipe starts at 80% of the width and moves left by 60% of the width, far enough to
        // change page. The test expects STND0002 to follow.
        ViewerRun.gesture(slide, slide.getWidth() * 0.8f, slide.getHeight() / 2f, -slide.getWidth() * 0.6f);
        assertTrue(waitForPicture(picture));
        assertTrue(showsPicture(picture, "STND0002.JPG"));

        AppRun.click(picture, R.id.btnDisplayInfo);
        // The expected date uses the app's own format in UTC. The camera time is cut to whole
        // seconds, so 1234567 ms becomes 1234000.
        SimpleDateFormat date = new SimpleDateFormat(picture.getString(R.string.file_shootingdate_format));
        date.setTimeZone(TimeZone.getTimeZone("UTC"));
        List<String> texts = AppRun.visibleTexts(picture);
        // The panel must show the name without its extension, the shooting date and the three
        // exposure values the camera reports.
        assertTrue(texts.toString(), texts.containsAll(java.util.Arrays.asList("STND0002",
                date.format(new Date(ViewerRun.picture("STND0002.JPG").time / 1000 * 1000)), "1/256", "F5.6", "100")));
    }

    @Test
    public void savesTheCurrentPictureAtItsOriginalSize() throws Exception {
        // Gives the phone 1L << 30 bytes (1 GiB) of storage, so the save is not refused for lack
        // of space.
        ViewerRun.phoneStorage(1L << 30);
        // The resizeOff value selects the original size. commit writes at once, so the value is in
        // place before the screen reads it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("keySaveResizeImage", "resizeOff").commit();
        PictureViewActivity picture = openPicture("STND0002.JPG");
        AppRun.click(picture, R.id.btn_download);
        // The camera's picture carries GPS, which an original-size save keeps: the app warns first.
        assertTrue(AppRun.visibleTexts(picture).contains(picture.getString(R.string.msg_gps_remain_warning)));
        // Accepts the GPS warning; the save only goes ahead after this.
        AppRun.click(picture, android.R.id.button1);
        assertTrue(waitForLink(picture));
        // The saved file must match the camera's bytes exactly, with no re-encoding.
        assertArrayEquals(ViewerRun.picture("STND0002.JPG").data,
                Files.readAllBytes(ViewerRun.savedFile(ViewerRun.picture("STND0002.JPG"), "").toPath()));
    }

    @Test
    public void mailsTheResizedCopy() throws Exception {
        ViewerRun.phoneStorage(1L << 30);
        PictureViewActivity picture = openPicture("STND0004.JPG");
        AppRun.click(picture, R.id.btn_mail);
        assertTrue(waitForLink(picture));
        AppRun.idle(500);

        // The mail copy goes to a .temp folder beside the saved pictures.
        File copy = ViewerRun.savedFile(ViewerRun.picture("STND0004.JPG"), "/.temp");
        BitmapFactory.Options size = new BitmapFactory.Options();
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(copy.getPath(), size);
        // Its width must equal that of the camera's resized version, read from the header only.
        assertEquals(StandInCamera.decode(StandInCamera.resized(ViewerRun.picture("STND0004.JPG"))).getWidth(), size.outWidth);
        Intent mail = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals(Uri.fromFile(copy), mail.getParcelableExtra(Intent.EXTRA_STREAM));

        // With activity checking on, a started intent that no activity resolves fails, so the
        // second mail attempt must show the mail failure message.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        AppRun.click(picture, R.id.btn_mail);
        assertTrue(waitForLink(picture));
        AppRun.idle(500);
        assertTrue(AppRun.visibleTexts(picture).contains(picture.getString(R.string.msg_fail_sendingmail)));
    }

    @Test
    public void ratesTheCurrentPicture() throws Exception {
        PictureViewActivity picture = openPicture("STND0003.JPG");
        AppRun.click(picture, R.id.btnDisplayInfo);
        AppRun.click(picture, R.id.btn_rating);
        RatingBar bar = (RatingBar) picture.findViewById(R.id.ratingBar);
        // A tap at the middle of the bar; the test expects this to set a rating of 3.
        ViewerRun.gesture(bar, bar.getWidth() * 0.5f, bar.getHeight() / 2f, 0);
        AppRun.click(picture, R.id.picview_rating_exit_button);

        View panel = picture.findViewById(R.id.picview_information_layout_portrait);
        // Three stars show and the fourth stays hidden, and the camera's picture records rating 3.
        assertTrue(ViewerRun.waitFor(() -> panel.findViewById(R.id.picview_star_image3).getVisibility() == View.VISIBLE));
        assertEquals(View.INVISIBLE, panel.findViewById(R.id.picview_star_image4).getVisibility());
        assertEquals(3, ViewerRun.picture("STND0003.JPG").rating);
    }

    @Test
    public void deletesTheCurrentPictureAndClosesAfterTheLast() throws Exception {
        PictureViewActivity picture = openPicture("STND0003.JPG");
        AppRun.click(picture, R.id.btnDisplayInfo);
        AppRun.click(picture, R.id.btn_delete);
        ViewerRun.press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(waitForPicture(picture));
        // After the delete, the picture is gone from the camera and the screen moves on to
        // STND0002.
        assertNull(ViewerRun.picture("STND0003.JPG"));
        assertTrue(AppRun.visibleTexts(picture).contains("STND0002"));

        // Three more deletes empty the camera, which leaves no picture to show, so the screen
        // finishes.
        for (int i = 0; i < 3; i++) {
            AppRun.click(picture, R.id.btn_delete);
            ViewerRun.press(DialogInterface.BUTTON_POSITIVE);
            assertTrue(waitForPicture(picture));
        }
        assertEquals(0, ViewerRun.pictures().size());
        assertTrue(picture.isFinishing());
    }
}

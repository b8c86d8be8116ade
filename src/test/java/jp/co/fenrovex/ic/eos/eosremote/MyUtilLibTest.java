/*
 * Tests two helpers of MyUtilLib: density scaling of sizes, and resizing with rotation of a JPEG
 * file.
 */
package jp.co.fenrovex.ic.eos.eosremote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Native graphics mode makes Canvas drawing, JPEG compression and decoding produce real pixels,
 * which the colour checks below rely on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MyUtilLibTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    @Config(qualifiers = "xhdpi")
    public void scrDPIScalesByTheDisplayDensityAndRounds() {
        // scrDPI reads the display density through the context given to init, so init must come
        // first. Under xhdpi the density is 2.0.
        MyUtilLib.init(RuntimeEnvironment.getApplication());
        // The results are the size times 2, rounded: 44 gives 88, 1.3 gives 2.6 and so 3, and 0.25
        // gives 0.5 and so 1.
        assertEquals(88, MyUtilLib.scrDPI(44));
        assertEquals(3, MyUtilLib.scrDPI(1.3f));
        assertEquals(1, MyUtilLib.scrDPI(0.25f));
    }

    @Test
    public void resizeJpegWritesAJpegScaledThenTurnedClockwise() throws Exception {
        // 400x200: left half red, right half blue
        Bitmap src = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(src);
        canvas.drawColor(Color.BLUE);
        // The clip limits the second fill to the left 200 columns, so only the left half turns
        // red.
        canvas.clipRect(0, 0, 200, 200);
        canvas.drawColor(Color.RED);
        File in = tmp.newFile("in.jpg");
        FileOutputStream out = new FileOutputStream(in);
        src.compress(Bitmap.CompressFormat.JPEG, 95, out);
        out.close();
        String dst = new File(tmp.getRoot(), "out.jpg").getPath();

        // A return of 0 is the success result. The 100 by 50 target is turned by 90 degrees, which
        // swaps the sides, so the file read back is 50 wide and 100 high.
        assertEquals(0, MyUtilLib.resizeJpeg(in.getPath(), dst, 100, 50, 90));

        BitmapFactory.Options options = new BitmapFactory.Options();
        // Decoding only the bounds reads the header, which gives the MIME type without decoding
        // the pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(dst, options);
        assertEquals("image/jpeg", options.outMimeType);
        Bitmap result = BitmapFactory.decodeFile(dst);
        assertEquals(50, result.getWidth());
        assertEquals(100, result.getHeight());
        // turned 90 degrees clockwise, the red left half is now on top
        int top = result.getPixel(25, 10);
        int bottom = result.getPixel(25, 90);
        // Loose thresholds allow for JPEG colour drift near the edge between red and blue.
        assertTrue(Color.red(top) > 200 && Color.blue(top) < 60);
        assertTrue(Color.blue(bottom) > 200 && Color.red(bottom) < 60);
    }
}

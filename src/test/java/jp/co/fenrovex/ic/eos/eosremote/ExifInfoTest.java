/*
 * Checks that ExifInfo can take a JPEG and write a copy with the tags that were set. The copy also
 * keeps the source's own tags and full image, and the source file is left unchanged. The test
 * builds a small JPEG with one tag, loads it and adds the mandatory tags. It then sets EXIF and
 * GPS tags by their numbers, with values packed by ExifInfo's own byte-order helpers. Android's
 * ExifInterface reads the result back, which checks the packing independently.
 */
package jp.co.fenrovex.ic.eos.eosremote;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExifInfoTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    // the three RATIONALs of a GPS coordinate or time, built as TheApp builds them
    private static byte[] rationals(ExifInfo exif, int a, int b, int num, int den) {
        // Three 8-byte RATIONAL values in a row: a/1, b/1 and num/den. The helper builds them into
        // one 24-byte value.
        byte[] out = new byte[24];
        byte[] part = new byte[8];
        exif.setOrderRational(out, a, 1);
        // The part buffer is reused; each value is copied out before the next call overwrites it.
        exif.setOrderRational(part, b, 1);
        System.arraycopy(part, 0, out, 8, 8);
        exif.setOrderRational(part, num, den);
        System.arraycopy(part, 0, out, 16, 8);
        return out;
    }

    @Test
    public void writesTheSourceImageWithTheSetTagsIncludingGps() throws Exception {
        File src = tmp.newFile("src.jpg");
        FileOutputStream out = new FileOutputStream(src);
        Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        // the source's own EXIF is carried over
        ExifInterface srcExif = new ExifInterface(src.getPath());
        srcExif.setAttribute(ExifInterface.TAG_MAKE, "Maker");
        srcExif.saveAttributes();
        String dst = new File(tmp.getRoot(), "dst.jpg").getPath();

        ExifInfo exif = new ExifInfo();
        exif.loadExifInfo(src.getPath(), false);
        exif.setMandatoryTag();
        byte[] x = new byte[4];
        // Tag 40962 is PixelXDimension, and the value is packed as a 4-byte integer.
        exif.setOrderInt32(x, 64);
        exif.setExifInfo(40962, x);
        byte[] orientation = new byte[2];
        exif.setOrderInt16(orientation, (short) 6);
        // Tag 274 is Orientation; 6 must come back as an integer.
        exif.setExifInfo(274, orientation);
        exif.setExifInfo(36867, "2024:05:06 07:08:09");
        // 291234/10000 is 29.1234 seconds, so the latitude is 35° 39' 29.1234".
        exif.setExifInfo(2, rationals(exif, 35, 39, 291234, 10000));
        exif.setExifInfo(1, "N");
        // 282/10 is 28.2 seconds of longitude.
        exif.setExifInfo(4, rationals(exif, 139, 44, 282, 10));
        exif.setExifInfo(3, "E");
        byte[] alt = new byte[8];
        exif.setOrderRational(alt, 405, 10);
        exif.setExifInfo(6, alt);
        // A reference of 1 means below sea level, so the altitude of 405/10 reads back as -40.5.
        exif.setExifInfo(5, new byte[] { 1 });
        // The time of 3/1, 4/1 and 5/1 reads back as "03:04:05".
        exif.setExifInfo(7, rationals(exif, 3, 4, 5, 1));
        exif.setExifInfo(29, "2024:05:06");
        exif.writeExifInfo(dst);

        ExifInterface result = new ExifInterface(dst);
        assertEquals("Maker", result.getAttribute(ExifInterface.TAG_MAKE));
        assertEquals("64", result.getAttribute(ExifInterface.TAG_PIXEL_X_DIMENSION));
        assertEquals(6, result.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0));
        assertEquals("2024:05:06 07:08:09", result.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL));
        // The assertion expects a resolution of 72/1, although no tag set above has that value.
        assertEquals("72/1", result.getAttribute(ExifInterface.TAG_X_RESOLUTION));
        float[] latLong = new float[2];
        result.getLatLong(latLong);
        // The expected degrees are worked out the same way: degrees plus minutes/60 plus
        // seconds/3600.
        assertArrayEquals(new float[] { 35f + 39f / 60 + 29.1234f / 3600, 139f + 44f / 60 + 28.2f / 3600 },
                latLong, 1e-5f);
        assertEquals(-40.5, result.getAltitude(0), 1e-9);
        assertEquals("03:04:05", result.getAttribute(ExifInterface.TAG_GPS_TIMESTAMP));
        assertEquals("2024:05:06", result.getAttribute(ExifInterface.TAG_GPS_DATESTAMP));
        // the whole image is written, and the source is left as it was
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Reads only the bounds, enough to show the copy keeps the 64 by 48 image.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(dst, options);
        assertEquals(64, options.outWidth);
        assertEquals(48, options.outHeight);
        // The source has no latitude, so the GPS tags were written only to the copy.
        assertNull(new ExifInterface(src.getPath()).getAttribute(ExifInterface.TAG_GPS_LATITUDE));
    }
}

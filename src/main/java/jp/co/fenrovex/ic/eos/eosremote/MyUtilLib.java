/*
 * Static helpers that share one density value. init stores the display density that scrDPI
 * multiplies by. resizeJpeg decodes a file at a reduced sample size and hands the bitmap to
 * resizeBitmap, which scales and rotates it with one Matrix and writes it through writeJpeg at
 * quality 90. Errors are returned as -1 instead of being thrown.
 */
package jp.co.fenrovex.ic.eos.eosremote;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Screen-density conversion and JPEG resizing for the app. init(Context) must run first
 * (TheApp.onCreate); until then scrDPI treats 1 dp as 1 px.
 */
public class MyUtilLib {

    private static final int JPEG_QUALITY = 90;

    private static float sDensity = 1.0f;

    public static void init(Context context) {
        sDensity = context.getResources().getDisplayMetrics().density;
    }

    /** dp to px, rounded to the nearest pixel. */
    public static int scrDPI(float dp) {
        // Adding 0.5 before truncating rounds positive values: 11 dp at density 1.5 is 16.5 + 0.5,
        // giving 17 px.
        return (int) (dp * sDensity + 0.5f);
    }

    /**
     * Scales the sw x sh bitmap to dw x dh, turns it clockwise by rotate degrees (0, 90, 180 or
     * 270) and writes it to dstPath as a JPEG. The written image is dh x dw for 90 and 270.
     * Returns 0 on success, -1 on failure. The source bitmap is left as it is.
     */
    public static int resizeBitmap(Bitmap src, String dstPath, int dw, int dh, int sw, int sh, int rotate) {
        if (src == null || dstPath == null || dw <= 0 || dh <= 0 || sw <= 0 || sh <= 0) {
            return -1;
        }
        Bitmap dst = null;
        try {
            Matrix matrix = new Matrix();
            // Scaling comes before rotation, so dw and dh are the size before rotation.
            matrix.postScale((float) dw / sw, (float) dh / sh);
            matrix.postRotate(rotate);
            // createBitmap may return src itself when the matrix changes nothing, so the finally
            // block checks for that before recycling.
            dst = Bitmap.createBitmap(src, 0, 0, sw, sh, matrix, true);
            return writeJpeg(dst, dstPath);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            return -1;
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            return -1;
        } finally {
            if (dst != null && dst != src) {
                dst.recycle();
            }
        }
    }

    /**
     * Reads the JPEG at srcPath and writes it to dstPath as resizeBitmap does, dw x dh before the
     * rotation. Returns 0 on success, -1 on failure.
     */
    public static int resizeJpeg(String srcPath, String dstPath, int dw, int dh, int rotate) {
        if (srcPath == null || dw <= 0 || dh <= 0) {
            return -1;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(srcPath, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return -1;
        }
        // Decode at the largest power-of-two reduction that still covers the target size.
        int sample = 1;
        // Example: 4000 x 3000 to 1000 x 750 stops at sample 4 (1000 x 750), because 8 would give
        // 500 x 375, below the target.
        while (options.outWidth / (sample * 2) >= dw && options.outHeight / (sample * 2) >= dh) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        Bitmap src;
        try {
            src = BitmapFactory.decodeFile(srcPath, options);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            return -1;
        }
        if (src == null) {
            return -1;
        }
        // The decoded size is passed as the source size because sampling has already shrunk the
        // bitmap.
        int err = resizeBitmap(src, dstPath, dw, dh, src.getWidth(), src.getHeight(), rotate);
        // src was created in this method, so it is recycled here; resizeBitmap never recycles its
        // input.
        src.recycle();
        return err;
    }

    private static int writeJpeg(Bitmap bmp, String dstPath) {
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(dstPath);
            // compress reports failure by returning false without throwing, so its result is
            // checked.
            if (!bmp.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out)) {
                return -1;
            }
            out.flush();
            return 0;
        } catch (IOException e) {
            e.printStackTrace();
            return -1;
        } finally {
            if (out != null) {
                try {
                    // A failure to close is ignored; the return value already reflects compress
                    // and flush.
                    out.close();
                } catch (IOException e) {
                }
            }
        }
    }
}

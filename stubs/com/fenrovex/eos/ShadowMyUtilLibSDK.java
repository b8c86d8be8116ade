/*
 * MyUtilLibSDK's static initializer is replaced by an empty one. Both decode calls return 0 on
 * success and -1 when no reader fits, reading fails, or the bitmap is null, not ARGB_8888, or
 * sized differently.
 */
package com.fenrovex.eos;

import android.graphics.Bitmap;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.internal.DoNotInstrument;

/**
 * Stands in for the native JPEG decoder MyJniUtil (MyUtilLibSDK.java's natives), decoding with
 * javax.imageio: the header gives width and height, the picture is written into the caller's
 * ARGB_8888 Bitmap.
 */
@DoNotInstrument
@Implements(value = MyUtilLibSDK.class, isInAndroidSdk = false)
public class ShadowMyUtilLibSDK {

    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected static int tjDecompressHeaderJNI(byte[] inbuffer, int inJpegSize, Object outWidth, Object outHeight) {
        try {
            ImageInputStream in = ImageIO.createImageInputStream(new ByteArrayInputStream(inbuffer, 0, inJpegSize));
            Iterator<ImageReader> readers = ImageIO.getImageReaders(in);
            if (!readers.hasNext()) return -1;
            ImageReader reader = readers.next();
            try {
                reader.setInput(in);
                ((MyUtilLibSDK.ObjectContainer) outWidth).setObject(reader.getWidth(0));
                ((MyUtilLibSDK.ObjectContainer) outHeight).setObject(reader.getHeight(0));
            } finally {
                reader.dispose();
            }
            return 0;
        } catch (IOException e) {
            return -1;
        }
    }

    @Implementation
    protected static int tjDecompressJNI(byte[] inbuffer, int inJpegSize, Bitmap outBitmap) {
        BufferedImage image;
        try {
            image = ImageIO.read(new ByteArrayInputStream(inbuffer, 0, inJpegSize));
        } catch (IOException e) {
            return -1;
        }
        if (image == null || outBitmap == null || outBitmap.getConfig() != Bitmap.Config.ARGB_8888
                || image.getWidth() != outBitmap.getWidth() || image.getHeight() != outBitmap.getHeight()) {
            return -1;
        }
        int w = image.getWidth();
        int h = image.getHeight();
        outBitmap.setPixels(image.getRGB(0, 0, w, h, null, 0, w), 0, w, 0, 0, w, h);
        return 0;
    }
}

package com.fenrovex.eos;

import android.graphics.Bitmap;

/**
 * LibTurboJPEGラッパー
 *
 */
public class MyUtilLibSDK {

    static {
        // Loads the native library when the class is first used. If the library is missing, class
        // initialization fails with UnsatisfiedLinkError.
        System.loadLibrary("MyJniUtil");
    }
    
    /**
     * JPEGのヘッダ情報を取得する。
     * @param inbuffer             ヘッダ情報が格納されたバイトバッファ
     * @param inJpegSize           JPEGデータサイズ
     * @param outWidth             JPEG幅
     * @param outHeight            JPEG高さ
     */
    public static int tjDecompressHeader(byte[] inbuffer, int inJpegSize, Object outWidth, Object outHeight) {
        // Width and height are written into the two out objects rather than returned.
        return tjDecompressHeaderJNI(inbuffer, inJpegSize, outWidth, outHeight);
    }

    /**
     * JPEGデータをデコードする。
     * @param inbuffer    JPEGデータ
     * @param inJpegSize  JPEGデータサイズ
     * @param outBitmap   JPEGデータをデコードしたBitmapデータ
     */
    public static int tjDecompress(byte[] inbuffer, int inJpegSize, Bitmap outBitmap) {
        // Decodes into the bitmap supplied by the caller rather than allocating one.
        return tjDecompressJNI(inbuffer, inJpegSize, outBitmap);
    }

    /**
     * JPEGのヘッダ情報を取得する。
     * @param inbuffer             ヘッダ情報が格納されたバイトバッファ
     * @param inJpegSize           JPEGデータサイズ
     * @param outWidth             JPEG幅
     * @param outHeight            JPEG高さ
     */
    public static native int tjDecompressHeaderJNI(byte[] inbuffer, int inJpegSize, Object outWidth, Object outHeight);

    /**
     * JPEGデータをデコードする。
     * @param inbuffer    JPEGデータ
     * @param inJpegSize  JPEGデータサイズ
     * @param outBitmap   JPEGデータをデコードしたBitmapデータ
     */
    public static native int tjDecompressJNI(byte[] inbuffer, int inJpegSize, Bitmap outBitmap);

    /**
     * Object型をJNIから値参照渡しするためのラッパークラス
     * boolean, int, float, double等のプリミティブ型や
     * String, byte[]等のObject型を格納する。
     */
    public static class ObjectContainer
    {
        private Object mObject = null;

        public ObjectContainer(){}

        public ObjectContainer(Object inObject)
        {
            mObject = inObject;

        }

        public boolean isNullObject()
        {
            return (mObject == null);
        }

        public void setObject(Object inObject)
        {
            mObject = inObject;
        }

        public Object getObject()
        {
            return mObject;
        }

        /**
         * Throws ClassCastException unless the stored object is an Integer, and
         * NullPointerException if it is null. Check isNullObject first.
         */
        public int getInteger()
        {
            return ((Integer)mObject).intValue();
        }
    }

}

/*
 * Holds one item's selection flag, download status and optional thumbnail. Every getter and setter
 * locks the instance, so values written on one thread are seen whole on another. The thumbnail is
 * kept only through a SoftReference, so the garbage collector may clear it under memory pressure.
 */
package jp.co.fenrovex.ic.eos.eosremote;

import android.graphics.Bitmap;

import java.lang.ref.Reference;
import java.lang.ref.SoftReference;

public class AdditionalItemParameter{
    /**
     * Both flags start at SW_PARAM_OFF (0) and there is no thumbnail, so a new item reads as
     * unselected and not downloaded.
     */
    public AdditionalItemParameter(){
        setSelect(SW_PARAM_OFF);
        setDownloadStatus(SW_PARAM_OFF);
        mBmpThumbRef = null;
    }
    public void setSelect( int inSelect ){
        synchronized (this) {
            mnSelect = inSelect;
        }
    }
    public int getSelect(){
        synchronized (this) {
            return mnSelect;
        }
    }
    public void setThumb( Bitmap ibmpThumb ){
        synchronized (this) {
            if (ibmpThumb != null) {
                // Passing null drops the reference. A non-null bitmap can still come back as null
                // from getThumb later, once the collector has cleared it, so callers must handle a
                // missing thumbnail.
                mBmpThumbRef = new SoftReference<Bitmap>(ibmpThumb);
            }else{
                mBmpThumbRef = null;
            }
        }
    }
    public Bitmap getThumb(){
        synchronized (this) {
            Bitmap bItem = null;
            if( mBmpThumbRef != null ){
                bItem = (Bitmap)mBmpThumbRef.get();
            }
            return bItem;
        }
    }
    public void setDownloadStatus(int inDownloadStatus){
        synchronized (this) {
            mnDownloadStatus = inDownloadStatus;
        }
    }
    public int getDownloadStatus(){
        synchronized (this) {
            return mnDownloadStatus;
        }
    }
    public static final Integer SW_PARAM_OFF = 0;
    public static final Integer SW_PARAM_ON = 1;
    private Reference<Bitmap> mBmpThumbRef;
    private Integer mnSelect;
    private Integer mnDownloadStatus;
}

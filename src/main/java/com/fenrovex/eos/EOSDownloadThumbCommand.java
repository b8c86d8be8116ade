/*
 * Downloads an item's thumbnail from the camera, or only its image info. For a full download it
 * crops the image to the effective rectangle the SDK reports, saves it as a JPEG under an
 * app-private folder, and decodes it back into mImage. The constructor makes sure the static
 * sDirPath names an existing directory. executeCommand fills the item's image info, mThumbnailPath
 * and mImage, or sets mError. Cancellation runs through mObjectContainer, a Boolean flag:
 * tryCancel and cancel set it, isCancel reads it, and executeCommand passes it to each SDK call.
 */
package com.fenrovex.eos;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.EnumSet;

/**
 * EOSDownloadThumbCommand class<br>
 * Command to download the thumbnail from the camera.
 */
class EOSDownloadThumbCommand extends EOSCameraCommand implements SDK.DownLoadCancel {
    
    private EOSItem	mItem = null;
    private Bitmap	mImage = null;
    private String	mThumbnailPath = null;
    /**
     * This is shared by every instance and checked again in each constructor, so a deleted folder
     * is recreated before the next download.
     */
    private static String sDirPath = null;
    /**
     * Holds Boolean.FALSE from construction until cancel sets TRUE; isCancel relies on it always
     * holding a Boolean.
     */
    public SDK.ObjectContainer mObjectContainer;
    private boolean mIsImageInfoOnly = false;	//return image if false
    
    /**
     * EOSDownloadThumbCommand constructor
     * @param inCamera EOSCamera object
     * @param inItem EOSItem object
     * @param inIsImageInfoOnly boolean
     */
    public EOSDownloadThumbCommand(EOSCamera inCamera, EOSItem inItem, boolean inIsImageInfoOnly ) {
        super(inCamera, EnumSet.of(EOSCommand.EOS_CommandID.CameraCommand, EOSCommand.EOS_CommandID.DownloadThumbCommand));
        mItem = inItem;
        mIsImageInfoOnly = inIsImageInfoOnly;
        mObjectContainer = new SDK.ObjectContainer( Boolean.valueOf(false) );
        // A cached path whose directory no longer exists is dropped so the next block creates it
        // again.
        if (sDirPath != null){// sDirPath is already exist?
            File thumbDir = new File(sDirPath);
            if ( thumbDir.exists() == false){
                sDirPath = null;
            }
        }
        if (sDirPath == null){
            // The folder lives in the app's internal files directory; mkdirs also creates any
            // missing parents.
            File dstDir = new File( EOSCore.getInstance().getAppContext().getFilesDir(), "EOSThunbImage" );
            if (dstDir.exists() == false){
                dstDir.mkdirs();
            }
            sDirPath = dstDir.getPath();
        }
    }
    
    /**
     * EOSDownloadThumbCommand constructor
     * @param inCamera EOSCamera object
     * @param inItem EOSItem object
     */
    public EOSDownloadThumbCommand( EOSCamera inCamera, EOSItem inItem ) {
        this(inCamera, inItem, false);
    }
    
    /**
     * Cancel
     * @param inParam Object
     * @return boolean
     */
    @Override
    public boolean tryCancel(Object inParam) {
        boolean	isCancel = false;
        
        // A null parameter cancels unconditionally; otherwise only the command whose item equals
        // the given one cancels. A parameter that is not an EOSItem throws ClassCastException at
        // this cast.
        EOSItem	cancelItem = ( EOSItem )inParam;
        
        if ((cancelItem == null) || ((cancelItem != null) && (this.getItem().equals(cancelItem) == true )))
        {
            this.cancel();
            isCancel = true;
        }
        
        return isCancel;
    }
    
    /**
     * cancel function
     */
    @Override
    public synchronized void cancel() {
        // The item's thumbnail state falls back to DONE if it already has a thumbnail path, and to
        // NONE otherwise.
        mObjectContainer.setObject(Boolean.TRUE);
        mItem.setDownloadStateThumbnail( mItem.getThumbnailPath() != null ? EOSItem.DownloadState.EOS_DOWNLOAD_STATE_DONE : EOSItem.DownloadState.EOS_DOWNLOAD_STATE_NONE);
    }
    
    /**
     * isCancel function
     * @return boolean
     */
    @Override
    public synchronized boolean isCancel() {
        return (Boolean)mObjectContainer.getObject();
    }
    
    /**
     * getItem function
     * @return EOSItem
     */
    public EOSItem getItem() {
        return mItem;
    }
    
    /**
     * getThumbnailPath function
     * @return String
     */
    public String getThumbnailPath() {
        return mThumbnailPath;
    }
    
    /**
     * getImage function
     * @return Bitmap
     */
    public Bitmap getImage() {
        return mImage;
    }
    
    /**
     * cutBitmap function
     * @param bmp Bitmap
     * @param x int
     * @param y int
     * @param w int
     * @param h int
     * @return Bitmap
     */
    public static Bitmap cutBitmap(Bitmap bmp, int x, int y, int w, int h){
        // Drawing the source shifted by (-x, -y) onto a new w-by-h ARGB_8888 bitmap puts source
        // pixel (x, y) at the origin and clips everything else. For example x=8, y=4, w=160, h=120
        // keeps columns 8 to 167 and rows 4 to 123.
        Bitmap bmp2 = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas mCanvas = new Canvas(bmp2);
        mCanvas.drawBitmap(bmp, -x, -y, null);
        return bmp2;
    }
    
    /**
     * Executes EDSDK
     */
    @Override
    public void executeCommand() {
        int err;
        SDK.ObjectContainer itemSupport = new SDK.ObjectContainer();
        
        try {
            SDK.ObjectContainer	info = new SDK.ObjectContainer();
            // Info-only mode passes null image buffers, leaves the download state alone, writes no
            // file, and returns after storing the image info.
            if (mIsImageInfoOnly){
                err = SDK.DownloadThumbnailEx	( mItem.getDirectoryItemRef(), mCamera.getCameraRef(),
                                                null, null, info, itemSupport, mObjectContainer);
                EOSException.throwIfSDKError_(err);
                mItem.setImageInfo( info.getObject() );
                return;
            }
            
            SDK.ObjectContainer	imageByte = new SDK.ObjectContainer();
            SDK.ObjectContainer	imageInfo = new SDK.ObjectContainer();
            mItem.setDownloadStateThumbnail(EOSItem.DownloadState.EOS_DOWNLOAD_STATE_DOWNLOADING);
            err = SDK.DownloadThumbnailEx	( mItem.getDirectoryItemRef(), mCamera.getCameraRef(),
                                            imageByte, imageInfo, info, itemSupport, mObjectContainer);
            EOSException.throwIfSDKError_(err);
            // The destination is built and checked only after the SDK download succeeds, and
            // before anything is written to disk.
            String 	dstPath = sDirPath + "/" + mItem.getParentDirectoryItemRef() + mItem.getItemName();
            if (!isWithinDirectory(sDirPath, dstPath)) {
                throw new EOSException(EOSError.PARAMERROR);
            }
            byte[]	imageData = (byte[])imageByte.getObject();
            if ( (imageData != null) && (imageInfo != null) )
            {
                SDK.ImageInfo	imInfo = (SDK.ImageInfo)imageInfo.getObject();
                Bitmap	srcBitmap = null;
                ByteArrayOutputStream	outputstream = null;
                FileOutputStream	outputfile = null;
                boolean	isNoThunbNail = false;
                boolean isOutOfMemory = false;
                // The whole decode, crop and write sequence is repeated for as long as it runs out
                // of memory, with System.gc between attempts. Both flags are reset at the start of
                // each attempt.
                do {
                    isNoThunbNail = false;
                    isOutOfMemory = false;
                    try {
                        srcBitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
                        // isNoThunbNail records the failed decode so that the check after the loop
                        // can report it.
                        if ( srcBitmap == null){
                            isNoThunbNail = true;
                            EOSException.throwIfNull_(srcBitmap);
                        }
                        // In this arithmetic the rectangle's bottom is the starting row and top
                        // minus bottom is the height. Example: left=0, right=160, bottom=8,
                        // top=128 crops 160x120 pixels starting at row 8.
                        Bitmap 	dstBitmap = cutBitmap(srcBitmap, imInfo.mEffectiveRect.left ,
                                                             imInfo.mEffectiveRect.bottom  ,
                                                             ( imInfo.mEffectiveRect.right - imInfo.mEffectiveRect.left),
                                                             ( imInfo.mEffectiveRect.top  - imInfo.mEffectiveRect.bottom));
                        // The source is released as soon as the crop exists, so two full bitmaps
                        // are not held during compression.
                        srcBitmap.recycle();
                        srcBitmap = null;
                        
                        outputstream = new ByteArrayOutputStream();
                        // The file is opened before compressing, so a FileNotFoundException,
                        // reported as storage full, comes before any JPEG work.
                        outputfile = new FileOutputStream(dstPath);
                        // Compressing to memory first lets the same bytes be written to the file
                        // and decoded into mImage, so both match.
                        dstBitmap.compress(Bitmap.CompressFormat.JPEG, 100 /* quality*/, outputstream);
                        byte[]	thumbnailByte = outputstream.toByteArray();
                        dstBitmap.recycle();
                        outputfile.write(thumbnailByte);
                        outputfile.flush();
                        this.mImage = BitmapFactory.decodeByteArray(thumbnailByte, 0, thumbnailByte.length);
                    }catch (OutOfMemoryError e) {
                        isOutOfMemory = true;
                        System.gc();
                    }
                    catch (FileNotFoundException e) {
                        // Thrown from a catch clause, so it skips the sibling EOSException handler
                        // and reaches the outer one, which keeps this ID unchanged.
                        throw new EOSException(new EOSError(EOSError.ErrorType.EOS_ERR_TYPE_SDK, EOSError.EOS_ERR_DOWNLOAD_FAILED_AT_MOBILE_STRAGE_FULL));
                    } catch (IOException e) {
                        // Its ID matches the outer handler's file-not-found check, so callers
                        // finally see the storage-full error with the SDK type.
                        throw new EOSException(new EOSError(EOSError.ErrorType.EOS_ERR_TYPE_INTERNAL, EOSError.EOS_ERR_FILE_NOT_FOUND));
                    } catch (EOSException e) {
                        // decoding failed; handled below via isNoThunbNail
                    }
                    finally {
                        if ( outputfile != null){
                            try {
                                outputfile.close();
                            } catch (IOException e) {
                            }
                        }
                        if ( outputstream != null){
                            try {
                                outputstream.close();
                            } catch (IOException e) {
                            }
                        }
                    }
                } while(isOutOfMemory == true);
                
                if  ( isNoThunbNail == true ) {
                    // Support value 2 is stored here so that the outer handler forwards it to the
                    // item.
                    itemSupport.setObject(2);
                    EOSException.throwIfNull_(null);
                }
            }
            // This is also reached when the SDK returned no image bytes; the file write is then
            // skipped.
            mItem.setImageInfo( info.getObject() );
            mThumbnailPath = dstPath;
            
        } catch (EOSException e) {
            // The support value may come from the SDK or from the no-thumbnail case above.
            if (itemSupport.getObject() != null){
                mItem.setItemSupport(itemSupport.getInteger());	// set support info.
            }
            mError = e.getError();
            if (mError.getErrorID() == EOSError.EOS_ERR_DOWNLOAD_USER_CANCELED){
                EOSError errCancel = new EOSError(EOSError.ErrorType.EOS_ERR_TYPE_SDK, EOSError.EOS_ERR_DOWNLOAD_USER_CANCELED);
                mError = errCancel;
            }
            else if ((mError.getErrorID() == EOSError.EOS_ERR_FILE_NOT_FOUND) || (mError.getErrorID() == 40) ){
                mError = new EOSError(EOSError.ErrorType.EOS_ERR_TYPE_SDK, EOSError.EOS_ERR_DOWNLOAD_FAILED_AT_MOBILE_STRAGE_FULL);
            }else if ( mError.getErrorID() == EOSError.EOS_ERR_MEMORYSTATUS_NOTREADY ){
                // A memory-status-not-ready error keeps its original value and also calls
                // setWaitUntilDone(true).
                this.setWaitUntilDone(true);
            }
        } catch (Exception e) {
            // Any other exception, such as an IOException from canonicalizing paths, becomes
            // UNKNOWNERROR and skips support forwarding.
            mError = EOSError.UNKNOWNERROR;
        }
    }
    
    /**
     * Returns true when any canonical ancestor of the target's parent equals the canonical base
     * directory, and false after walking past the root.
     */
    private static boolean isWithinDirectory(String inDirPath, String inPath) throws IOException {
        File base = new File(String.valueOf(inDirPath)).getCanonicalFile();
        File parent = new File(inPath).getCanonicalFile().getParentFile();
        while (parent != null) {
            if (parent.equals(base)) {
                return true;
            }
            parent = parent.getParentFile();
        }
        return false;
    }
}

/*
 * Downloads a resized copy of a camera item into the directory named by sDirPath, keeping the
 * item's file name. On success the path goes to mImagePath; on failure an EOSError goes to mError.
 * executeCommand checks that the destination stays inside the directory, marks the item as
 * downloading, then calls SDK.DownloadResizeImage. SDK error codes are turned into exceptions and
 * mapped in the catch blocks.
 */
package com.fenrovex.eos;

import java.io.File;
import java.io.IOException;
import java.util.EnumSet;

/**
 * EOSDownloadResizeImageCommand class<br>
 * Command to download a resized image from the camera
 */
class EOSDownloadResizeImageCommand extends EOSDownloadImageCommand {
    
    /**
     * EOSDownloadResizeImageCommand constructor
     * @param inCamera EOSCamera object
     * @param inItem EOSItem object
     * @param inProgress EOSProgressOperation object
     */
    public EOSDownloadResizeImageCommand(EOSCamera inCamera, EOSItem inItem, EOSCamera.EOSProgressOperation inProgress) {
        // This form gives the command both the generic camera ID and the resize-specific ID.
        super(inCamera, inItem, null, inProgress, EnumSet.of(EOSCommand.EOS_CommandID.CameraCommand, EOSCommand.EOS_CommandID.DownloadResizeImageCommand));
    }
    
    /**
     * EOSDownloadResizeImageCommand constructor
     * @param inCamera EOSCamera object
     * @param inItem EOSItem object
     */
    public EOSDownloadResizeImageCommand(EOSCamera inCamera, EOSItem inItem) {
        super(inCamera, inItem, null);
    }
    
    /**
     * Executes EDSDK
     */
    @Override
    public void executeCommand() {
        // The parent reference and item name are joined with no separator, and the extension is
        // left as it is.
        String dstPath = sDirPath + "/" + mItem.getParentDirectoryItemRef() + mItem.getItemName();
        int err;
        try {
            // A destination that canonicalizes outside sDirPath, for example through "..", fails
            // with PARAMERROR before the item is marked as downloading.
            if (!isWithinDirectory(sDirPath, dstPath)) {
                throw new EOSException(EOSError.PARAMERROR);
            }
            mItem.setDownloadStateImage(EOSItem.DownloadState.EOS_DOWNLOAD_STATE_DOWNLOADING);
            err = SDK.DownloadResizeImage(mCamera.getCameraRef(), mItem.getDirectoryItemRef(), dstPath, mObjectContainer);
            EOSException.throwIfSDKError_(err);
            // This is set only on SDK success, so failures leave mImagePath unchanged.
            mImagePath = dstPath;
        } catch (EOSException e) {
            mError = e.getError();
            // File-not-found and error ID 40 both become the storage-full error; the IDs not
            // matched here keep their original error.
            if ((mError.getErrorID() == EOSError.EOS_ERR_FILE_NOT_FOUND) || (mError.getErrorID() == 40) ) {
                mError = new EOSError(EOSError.ErrorType.EOS_ERR_TYPE_SDK, EOSError.EOS_ERR_DOWNLOAD_FAILED_AT_MOBILE_STRAGE_FULL);
            }
            else if ( mError.getErrorID() == EOSError.EOS_ERR_DOWNLOAD_USER_CANCELED ) {
                mError = new EOSError(EOSError.ErrorType.EOS_ERR_TYPE_SDK, EOSError.EOS_ERR_DOWNLOAD_USER_CANCELED);
            }
            else if ( mError.getErrorID() == EOSError.EOS_ERR_RESIZE_REQUEST_SUSPENDED) {
            	// A suspended resize, like a cancel, is rebuilt with the SDK error type whatever
            	// its original type was.
            	mError = new EOSError(EOSError.ErrorType.EOS_ERR_TYPE_SDK, EOSError.EOS_ERR_RESIZE_REQUEST_SUSPENDED);
            }
            
        } catch (Exception e) {
            // Non-EOSException failures, including IOException from path canonicalization, are
            // reported as UNKNOWNERROR.
            mError = EOSError.UNKNOWNERROR;
        }
    }
    
    /**
     * This walks up from the canonical parent of the target and returns true at the first ancestor
     * equal to the canonical base; it returns false after passing the root.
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

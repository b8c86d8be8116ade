/*
 * Downloads the preview image of a camera item into the directory named by sDirPath. On success
 * the file's path goes to mImagePath; on failure an EOSError goes to mError. executeCommand builds
 * the destination, checks it stays inside that directory, marks the item as downloading, then
 * calls SDK.DownloadPreview. The SDK result is turned into an exception, and the catch blocks map
 * some error IDs before storing them.
 */
package com.fenrovex.eos;

import java.io.File;
import java.io.IOException;
import java.util.EnumSet;

/**
 * EOSDownloadPreviewCommand class<br>
 * Command to download the preview image of an item from the camera
 */
class EOSDownloadPreviewCommand extends EOSDownloadImageCommand {
    
    /**
     * EOSDownloadPreviewCommand constructor
     * @param inCamera EOSCamera object
     * @param inItem EOSItem object
     * @param inProgress EOSProgressOperation object
     */
    public EOSDownloadPreviewCommand(EOSCamera inCamera, EOSItem inItem, EOSCamera.EOSProgressOperation inProgress) {
        // This form gives the command both the generic camera ID and the preview-specific ID; the
        // two-argument form below passes no ID set.
        super(inCamera, inItem, null, inProgress, EnumSet.of(EOSCommand.EOS_CommandID.CameraCommand, EOSCommand.EOS_CommandID.DownloadPreviewCommand));
    }
    
    /**
     * EOSDownloadPreviewCommand constructor
     * @param inCamera EOSCamera object
     * @param inItem EOSItem object
     */
    public EOSDownloadPreviewCommand(EOSCamera inCamera, EOSItem inItem) {
        super(inCamera, inItem, null);
    }
    
    /**
     * Executes EDSDK
     */
    @Override
    public void executeCommand() {
        // The parent reference and item name are joined with no separator, then .CR2 is swapped
        // for .jpg; for example an item named IMG_0001.CR2 is saved as IMG_0001.jpg.
        String preViewPath = (sDirPath + "/" + mItem.getParentDirectoryItemRef() + mItem.getItemName()).replaceAll(".CR2", ".jpg");
        int err;
        // The SDK fills this out-parameter with the item's support value; it is read only in the
        // EOSException handler.
        SDK.ObjectContainer itemSupport = new SDK.ObjectContainer();
        try {
            // Canonical paths resolve ".." segments, so a name such as "../x.jpg" that escapes
            // sDirPath is rejected as PARAMERROR before the item's state changes.
            if (!isWithinDirectory(sDirPath, preViewPath)) {
                throw new EOSException(EOSError.PARAMERROR);
            }
            // This is set only after the path check passes, so a rejected path leaves the item's
            // download state as it was.
            mItem.setDownloadStateImage(EOSItem.DownloadState.EOS_DOWNLOAD_STATE_DOWNLOADING);
            err = SDK.DownloadPreview(mCamera.getCameraRef(), mItem.getDirectoryItemRef(), preViewPath,itemSupport, mObjectContainer);
            EOSException.throwIfSDKError_(err);
            // This is assigned only after the SDK reports success, so mImagePath is untouched by
            // any failure.
            mImagePath = preViewPath;
        } catch (EOSException e) {
            // The support value is forwarded only if the SDK stored one before failing.
            if ( itemSupport.getObject() != null){
                mItem.setItemSupport( itemSupport.getInteger() );    // set support info.
            }
    
            mError = e.getError();
            // File-not-found and error ID 40 are both reported as storage full on the mobile
            // device; any other ID is kept as thrown.
            if ( (mError.getErrorID() == EOSError.EOS_ERR_FILE_NOT_FOUND) || (mError.getErrorID() == 40) ) {
                mError = new EOSError(EOSError.ErrorType.EOS_ERR_TYPE_SDK, EOSError.EOS_ERR_DOWNLOAD_FAILED_AT_MOBILE_STRAGE_FULL);
            }
            else if ( mError.getErrorID() == EOSError.EOS_ERR_DOWNLOAD_USER_CANCELED ) {
                // A cancel is rebuilt with the SDK error type, whatever type the thrown error
                // carried.
                mError = new EOSError(EOSError.ErrorType.EOS_ERR_TYPE_SDK, EOSError.EOS_ERR_DOWNLOAD_USER_CANCELED);
            }
        } catch (Exception e) {
            // Other exceptions, such as an IOException from canonicalizing paths, become
            // UNKNOWNERROR and skip the support forwarding.
            mError = EOSError.UNKNOWNERROR;
        }
    }
    
    /**
     * Both paths are canonicalized, then the loop walks up from the target's parent; it returns
     * true at the first ancestor equal to the base, so nested subfolders pass. It returns false
     * once the filesystem root has been passed. Example: base /a and target /a/b/../c.jpg give
     * parent /a, which matches on the first step.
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

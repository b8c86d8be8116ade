/*
 * Downloads one camera item's image to a local file, reporting progress on the main thread and
 * supporting cancellation through a flag. The constructor makes sure a shared download folder
 * exists under the app's files directory. executeCommand marks the item as downloading and passes
 * this command to SDK.DownloadImage. It records the file path only on success and maps some SDK
 * error codes to download-specific errors.
 */
package com.fenrovex.eos;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.util.EnumSet;

class EOSDownloadImageCommand extends EOSCameraCommand {
	/**
	 * Shared by every instance; re-created if the folder was deleted since the last construction.
	 */
	protected static String sDirPath = null;
	
	protected final EOSItem mItem;
	protected final EOSCamera.EOSProgressOperation mProgressOperation;
	protected final String mDownloadPath;
	protected final Handler mHandler;
	protected String mImagePath;
	/**
	 * Holds the cancel flag as a Boolean, false at creation and set true by cancel.
	 */
	public  SDK.ObjectContainer mObjectContainer;
	
	public EOSDownloadImageCommand(EOSCamera inCamera, EOSItem inItem, String inDownloadPath, EOSCamera.EOSProgressOperation inProgress, EnumSet<EOSCommand.EOS_CommandID> inCommandSet) {
		super(inCamera, inCommandSet);
		
		mItem              = inItem;
		mProgressOperation = inProgress;
		mDownloadPath      = inDownloadPath;
		mHandler           = new Handler(Looper.getMainLooper());
		mObjectContainer   = new SDK.ObjectContainer(Boolean.valueOf(false));
		
		if (sDirPath != null) {
			File subDir = new File(sDirPath);
			if (!subDir.exists()) sDirPath = null;
		}
		if (sDirPath == null) {
			File subDir = new File(EOSCore.getInstance().getAppContext().getFilesDir(), "EOSImage");
			if (!subDir.exists()) {
				subDir.mkdirs();
			}
			sDirPath = subDir.getPath();
		}
	}
	
	public EOSDownloadImageCommand(EOSCamera inCamera, EOSItem inItem, EOSCamera.EOSProgressOperation inProgress) {
		this(inCamera, inItem, null, inProgress, EnumSet.of(EOSCommand.EOS_CommandID.CameraCommand, EOSCommand.EOS_CommandID.DownloadImageCommand));
	}
	
	public EOSDownloadImageCommand(EOSCamera inCamera, EOSItem inItem, String inDownloadPath, EOSCamera.EOSProgressOperation inProgress) {
		this(inCamera, inItem, inDownloadPath, inProgress, EnumSet.of(EOSCommand.EOS_CommandID.CameraCommand, EOSCommand.EOS_CommandID.DownloadImageCommand));
	}

	/**
	 * Callbacks are posted to the main looper, so they run after this call returns; a null
	 * progress operation is ignored.
	 */
	protected void progressHandler(final int inProgress) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mProgressOperation != null) mProgressOperation.handleProgress(inProgress);
			}			
		});
	}
			
	@Override
	public boolean tryCancel(Object inParam) {
		EOSItem item = (EOSItem)inParam;

		// A null item cancels this command whatever it downloads; otherwise only an equal item
		// does.
		if (item == null) {
			cancel();
			return true;
		} 
		if (item != null && getItem().equals(item)) {
			cancel();
			return true;
		}
		return false;
	}
	
	@Override
	public synchronized void cancel() {
		mObjectContainer.setObject(Boolean.TRUE);
		// An item whose image was already downloaded keeps the done state; otherwise it returns to
		// not downloaded.
		mItem.setDownloadStateImage(mItem.getImagePath() != null ? 
				EOSItem.DownloadState.EOS_DOWNLOAD_STATE_DONE : EOSItem.DownloadState.EOS_DOWNLOAD_STATE_NONE);
	}
	
	@Override
	public synchronized boolean isCancel() {
		return (Boolean)mObjectContainer.getObject();
	}
	
	public EOSItem getItem() {
		return mItem;
	}
	
	public String getImagePath() {
		return mImagePath;
	}
	
	@Override
	public void executeCommand() {
		String dstPath;
		
		if (mDownloadPath == null) {
			// The parent reference is joined to the name with no separator, e.g. parent 42 and
			// IMG_0001.JPG give <dir>/42IMG_0001.JPG.
			dstPath = sDirPath + "/" + mItem.getParentDirectoryItemRef() + mItem.getItemName();
		} else {
			dstPath = mDownloadPath;
		}

		try {
			mItem.setDownloadStateImage(EOSItem.DownloadState.EOS_DOWNLOAD_STATE_DOWNLOADING);
			EOSException.throwIfSDKError_(SDK.DownloadImage(mItem.getDirectoryItemRef(), dstPath, this));
			// Reached only when DownloadImage reports no error, so mImagePath stays null after a
			// failure.
			mImagePath = dstPath;
		} catch (EOSException ex) {
			mError = ex.getError();
			// Codes 34 and 40 are reported as mobile storage full; a user cancel is re-wrapped
			// with the SDK error type.
			if (mError.getErrorID() == 34 ||
				mError.getErrorID() == 40) mError = new EOSError(EOSError.ErrorType.EOS_ERR_TYPE_SDK, EOSError.EOS_ERR_DOWNLOAD_FAILED_AT_MOBILE_STRAGE_FULL);
			else if (mError.getErrorID() == EOSError.EOS_ERR_DOWNLOAD_USER_CANCELED) mError = new EOSError(EOSError.ErrorType.EOS_ERR_TYPE_SDK, EOSError.EOS_ERR_DOWNLOAD_USER_CANCELED);
		} catch (Exception ex) {
			mError = EOSError.UNKNOWNERROR;
		}
	}
}

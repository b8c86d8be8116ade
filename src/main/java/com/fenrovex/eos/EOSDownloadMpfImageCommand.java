/*
 * Downloads an item's MPF image into its own shared folder, EOSMpfImage, tracking progress in the
 * item's MPF download state instead of its image state.
 */
package com.fenrovex.eos;

import java.io.File;
import java.util.EnumSet;

class EOSDownloadMpfImageCommand extends EOSDownloadImageCommand {
	/**
	 * Hides the parent's sDirPath, so the two classes keep separate folders; the parent
	 * constructor still prepares the EOSImage folder first.
	 */
	protected static String sDirPath = null;
	
	public EOSDownloadMpfImageCommand(EOSCamera inCamera, EOSItem inItem, EOSCamera.EOSProgressOperation inProgress) {
		super(inCamera, inItem, null, inProgress, EnumSet.of(EOSCommand.EOS_CommandID.CameraCommand, EOSCommand.EOS_CommandID.DownloadMpfImageCommand));
		
		if (sDirPath != null) {
			File subDir = new File(sDirPath);
			if (!subDir.exists()) sDirPath = null;
		}
		if (sDirPath == null) {
			File subDir = new File(EOSCore.getInstance().getAppContext().getFilesDir(), "EOSMpfImage");
			if (!subDir.exists()) {
				subDir.mkdirs();
			}
			sDirPath = subDir.getPath();
		}
	}
	
	public EOSDownloadMpfImageCommand(EOSCamera inCamera, EOSItem inItem) {
		// No progress operation is given, so progressHandler's null check drops every progress
		// update.
		this(inCamera, inItem, null);
	}
	
	@Override
	public void executeCommand() {
		String dstPath;
		
		// Uses this class's folder, with the same parent-reference-plus-name naming as image
		// downloads.
		dstPath = sDirPath + "/" + mItem.getParentDirectoryItemRef() + mItem.getItemName();

		try {
			mItem.setDownloadStateMpf(EOSItem.DownloadState.EOS_DOWNLOAD_STATE_DOWNLOADING);
			EOSException.throwIfSDKError_(SDK.DownloadMpfImage(mItem.getDirectoryItemRef(), dstPath, this));
			mImagePath = dstPath;
		} catch (EOSException ex) {
			mError = ex.getError();
			if (mError.getErrorID() == 34 ||
				mError.getErrorID() == 40) mError = new EOSError(EOSError.ErrorType.EOS_ERR_TYPE_SDK, EOSError.EOS_ERR_DOWNLOAD_FAILED_AT_MOBILE_STRAGE_FULL);
			else if (mError.getErrorID() == EOSError.EOS_ERR_DOWNLOAD_USER_CANCELED) mError = new EOSError(EOSError.ErrorType.EOS_ERR_TYPE_SDK, EOSError.EOS_ERR_DOWNLOAD_USER_CANCELED);
		} catch (Exception ex) {
			mError = EOSError.UNKNOWNERROR;
		}
	}
}

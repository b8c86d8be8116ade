/*
 * Downloads only the start of a movie item into the shared EOSImage folder, under a name prefixed
 * with kPartialMovie_. It reuses the inherited progress, cancel and error handling.
 */
package com.fenrovex.eos;

import java.util.EnumSet;

class EOSDownloadPartialMovieCommand extends EOSDownloadImageCommand {
	static final int BYTE_1MEGA_SIZE=	1024*1024;
	
	public EOSDownloadPartialMovieCommand(EOSCamera inCamera, EOSItem inItem, EOSCamera.EOSProgressOperation inProgress) {
		super(inCamera, inItem, null, inProgress, EnumSet.of(EOSCommand.EOS_CommandID.CameraCommand, EOSCommand.EOS_CommandID.DownloadPartialMovieCommand));
	}
	
	public EOSDownloadPartialMovieCommand(EOSCamera inCamera, EOSItem inItem) {
		this(inCamera, inItem, null);
	}
	
	@Override
	public void executeCommand() {
		String dstPath;
		
		dstPath = sDirPath + "/" + "kPartialMovie_" + mItem.getParentDirectoryItemRef() + mItem.getItemName();

		try {
			mItem.setDownloadStateImage(EOSItem.DownloadState.EOS_DOWNLOAD_STATE_DOWNLOADING);
			int TestDlSize;
			// Items over 1 GiB (1,073,741,824 bytes) use a 2 MiB length and others 1 MiB; the
			// length is then capped at the item's size. For example, a 3 GiB movie gives 2,097,152
			// and a 500,000-byte one gives 500,000.
			if (mItem.getImageSize() > (1024 * 1024 * 1024))
				TestDlSize = (2 * 1024 * 1024);
			else
				TestDlSize = (1024 * 1024);
			int TestDlOffset;
			if (mItem.getImageSize() > TestDlSize)
				TestDlOffset = TestDlSize;
			else 
				TestDlOffset = (int)mItem.getImageSize();
			EOSException.throwIfSDKError_(SDK.DownloadPartialMovie(mItem.getDirectoryItemRef(), dstPath, TestDlOffset, this));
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

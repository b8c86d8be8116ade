/*
 * Reads ratings from the camera's catalog information into each item of a list, first creating the
 * shared catalog reference on the camera if none exists. By default it downloads catalog data item
 * by item. With setPasstheVolume(true) it downloads once per volume and reuses that data for every
 * item on the volume. Processing stops at the first failed download or, in volume mode, at the
 * first item whose volume has no catalog.
 */
package com.fenrovex.eos;

import android.util.SparseBooleanArray;

import java.util.List;

class EOSDownloadCtgInfoCommand extends EOSCameraCommand {
	private final List<EOSItem> mItems;
	private boolean mPasstheVolume;
	
	public EOSDownloadCtgInfoCommand(EOSCamera inCamera, List<EOSItem> inItems) {
		super(inCamera);
		
		mItems = inItems;
		mPasstheVolume = false;
	}
	
	public void setPasstheVolume(boolean inPasstheVolume) {
		mPasstheVolume = inPasstheVolume;
	}
	
	@Override
	public void executeCommand() {
        int ctgRef = mCamera.getCatalogRef();
		SDK.ObjectContainer container = new SDK.ObjectContainer();
		// Maps each catalog-capable volume reference to whether its catalog data has been
		// downloaded; volumes without a catalog are absent.
		SparseBooleanArray dic = new SparseBooleanArray();
		boolean hasCatalog;
		
		// Create catalog information reference
		if (ctgRef == 0 && SDK.EdsCreateCtgInfoRef(container) == 0) {
			ctgRef = container.getObjectRef();
			mCamera.setCatalogRef(ctgRef);
			SDK.EdsRelease(ctgRef);
		}

		for (EOSStorageInfo info : mCamera.getStorageInfoList()) {
			if (info.hasCatalog()) {
				dic.put(info.getVolumeRef(), false);
			}
		}
		
		// The list stays locked while iterating; with no catalog reference, no item is rated.
		if (ctgRef != 0) synchronized (mItems) {
			for (EOSItem item : mItems) {
				if (item.getItemType() == null) continue;
				if (mPasstheVolume) {
					hasCatalog = false;
					// Example: for two items on volume 5, the first triggers the download and
					// marks 5 true, and the second only reads its rating.
					if (dic.indexOfKey(item.getVolumeRef()) >= 0) {
						hasCatalog = dic.get(item.getVolumeRef());
						if (hasCatalog == false) {
							if (SDK.EdsDownloadCtgInfo(item.getVolumeRef(),
												   	   3,
												       ctgRef) == 0) {
								dic.put(item.getVolumeRef(), true);
								hasCatalog = true;
							}
						}
					}
					if (hasCatalog) {
						EOSItem.RatingValue rating = EOSItem.RatingValue.EOS_RATING_VALUE_NONE;
					
						if (SDK.EdsGetPropertyData(ctgRef, 16777746, item.getDirectoryItemRef(), container) == 0) {
							rating = EOSItem.RatingValue.valueOf((Integer)container.getObject());
						}
						item.setRating(rating);
					} else break;
				} else if (SDK.EdsDownloadCtgInfo(item.getDirectoryItemRef(),
							                      3,
							                      ctgRef) == 0) {
					EOSItem.RatingValue rating = EOSItem.RatingValue.EOS_RATING_VALUE_NONE;
					
					if (SDK.EdsGetPropertyData(ctgRef, 16777746, item.getDirectoryItemRef(), container) == 0) {
						rating = EOSItem.RatingValue.valueOf((Integer)container.getObject());
					}
					item.setRating(rating);
				} else break;
			}
		}
    }
}

/*
 * Builds a flat list of EOSItem objects for the files and folders on the camera's storage volumes,
 * optionally attaching ratings read from catalog information. executeCommand picks the scope:
 * every volume when no target is given, one whole volume, or a single item. When only an item is
 * given, it first climbs parents to find that item's volume. getDirectoryTree walks a folder's
 * children and hands each one to getDirectoryItem, which records the item and recurses back into
 * getDirectoryTree for folders. mHasCatalog must be set for the current volume before traversal
 * starts, because getDirectoryItem reads it for every file.
 */
package com.fenrovex.eos;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;

class EOSDirectoryTreeCommand extends EOSCameraCommand {
	/**
	 * Null until executeCommand finishes; then it holds every gathered item in depth-first order,
	 * with each folder listed before its contents.
	 */
	private List<EOSItem> mDirectoryItemList;
	/**
	 * Native references retained by the constructor and released in finalize; zero means no
	 * target.
	 */
	private int mTargetItem;
	private int mTargetVolume;
	/**
	 * Catalog support of the volume being traversed, refreshed for each volume in executeCommand.
	 */
	private boolean mHasCatalog;
	private boolean mIsExtractCatalog = true;

	public EOSDirectoryTreeCommand(EOSCamera inCamera) {
		super(inCamera);
	}
	
	public EOSDirectoryTreeCommand(EOSCamera inCamera, int inVolRef, int inItemRef) {
		this(inCamera);
		mTargetVolume = inVolRef;
		// Each nonzero reference is retained so it stays valid until finalize releases it.
		if (mTargetVolume != 0) SDK.EdsRetain(mTargetVolume);
		mTargetItem = inItemRef;
		if (mTargetItem != 0) SDK.EdsRetain(mTargetItem);
	}
	
	public EOSDirectoryTreeCommand(EOSCamera inCamera, int inVolRef, int inItemRef, boolean isExtractCtlg) {
		this(inCamera, inVolRef, inItemRef);
		mIsExtractCatalog = isExtractCtlg;
	}
	
	/**
	 * Records one item into outItemList and returns the SDK error of the last step attempted.
	 * Items of the two skipped formats are neither listed nor descended into, and return 0.
	 */
	private int getDirectoryItem(int inItemRef, int inParentRef, int inVolRef, int inStorageID, List<EOSItem> outItemList) {
		int err = 0;
		EOSItem item;
		SDK.DirectoryItemInfo dirInfo;
		int attribute;
		SDK.ObjectContainer container = new SDK.ObjectContainer();
		int parentItemRef = 0;
		int ctgRef = mCamera.getCatalogRef();
		
		// Get item information
		err = SDK.EdsGetDirectoryItemInfo(inItemRef, container);
		if (err == 0) {
			dirInfo = (SDK.DirectoryItemInfo)container.getObject();
			
			// Items of these formats are skipped
			if (dirInfo.mFormat == 0x3006 ||
			    dirInfo.mFormat == 0xBF01) {
				err = 0;
			} else {
				// Only the top-level call from executeCommand passes a zero parent; recursive
				// calls pass the enclosing folder.
				if (inParentRef == 0) {
					// Get parent item
					err = SDK.EdsGetParent(inItemRef, container);
					if (err == 0) {
						parentItemRef = container.getObjectRef();
						inParentRef = parentItemRef;
					}
				}
				// Create item object
				item = new EOSItem(dirInfo);
				// Set directory item reference
				item.setDirectoryItemRef(inItemRef);
				// Set parent item reference
				item.setParentDirectoryItemRef(inParentRef);
				// Set volume reference
				item.setVolumeRef(inVolRef);
				// Set storage ID
				item.setStorageId(inStorageID);
				// Get attribute
				err = SDK.EdsGetAttribute(inItemRef, container);
				if (err == 0) {
					attribute = container.getInteger();
					// Set attribute
					item.setAttribute(attribute);
				}
				// Add item object to item list
				outItemList.add(item);
				// Release parent item reference
				if (parentItemRef != 0) SDK.EdsRelease(parentItemRef);
				
				if (!dirInfo.mIsFolder) {
					// mDateTime is in seconds, and multiplying by 1000L gives a long millisecond
					// value, e.g. 86,400 becomes 86,400,000.
					item.setShootingDate(new Date(dirInfo.mDateTime * 1000L));
					if (mHasCatalog) {
						// With extraction off the rating is forced to none; with extraction on but
						// no catalog reference, the rating is left unchanged.
						if (!mIsExtractCatalog) item.setRating(EOSItem.RatingValue.EOS_RATING_VALUE_NONE);
						else if (ctgRef != 0) {
							EOSItem.RatingValue rating = EOSItem.RatingValue.EOS_RATING_VALUE_NONE;
							
							if (SDK.EdsGetPropertyData(ctgRef, 16777746, inItemRef, container) == 0) {
								rating = EOSItem.RatingValue.valueOf((Integer)container.getObject());
							}
							item.setRating(rating);
						}
					}
				} else {
					// Folders get no date or rating; their contents are appended right after the
					// folder entry.
					err = getDirectoryTree(inItemRef, inVolRef, inStorageID, outItemList);
				}
			}
		}
		
		return err;
	}
	
	// Recursively get directory items
	private int getDirectoryTree(int inDirRef, int inVolRef, int inStorageID, List<EOSItem> outItemList) {
		int err = 0;
		int itemRef;
		int count = 0;
		SDK.ObjectContainer container = new SDK.ObjectContainer();
		
		// A failed child count leaves count at 0, so the folder yields nothing and 0 is returned.
		if (SDK.EdsGetChildCount(inDirRef, container) == 0) {
			count = container.getInteger();
		}

		for (int i = 0; i < count; i++) {
			
			err = SDK.EdsGetChildAtIndex(inDirRef, i, container);
			if (err == 0) {
				itemRef = container.getObjectRef();
				
				// Get item information
				err = getDirectoryItem(itemRef, inDirRef, inVolRef, inStorageID, outItemList);
				
				// Release directory item reference
				SDK.EdsRelease(itemRef);
			}
		}
		// Only the result of the last child attempted is returned; earlier children's codes are
		// overwritten.
		return err;
	}
	
	/**
	 * An unknown volume counts as having no catalog.
	 */
	private boolean hasCatalog(int inVolRef) {
		boolean hasCatalog = false;
		
        for (EOSStorageInfo info : mCamera.getStorageInfoList()) {
        	if (info.getVolumeRef() == inVolRef) {
        		hasCatalog = info.hasCatalog();
        		break;
        	}
        }
        return hasCatalog;
	}
	
	@Override
	public void executeCommand() {
        int ctgRef = 0;
		int itemRef;
		int ref;
		int parentRef;
		int storageID;
		int err = 0;
		SDK.ObjectContainer container = new SDK.ObjectContainer();
		LinkedList<EOSItem> itemArray = new LinkedList<EOSItem>();
		int count = 0;
		
		// Cleared first so getItemList returns null until this run completes.
		mDirectoryItemList = null;

		try {
			// Get or create the catalog information reference
			if (mIsExtractCatalog) {
				ctgRef = mCamera.getCatalogRef();
				
				// A reference created here is stored on the camera so later commands pick it up
				// through getCatalogRef.
				if (ctgRef == 0) {
					// Create catalog information reference
					err = SDK.EdsCreateCtgInfoRef(container);
					if (err == 0) {
						ctgRef = container.getObjectRef();
						mCamera.setCatalogRef(ctgRef);
						SDK.EdsRelease(ctgRef);
					}
				}
			}
			
			// With no target at all, every child of the camera is treated as a volume and
			// traversed in full.
			if (mTargetVolume == 0 && mTargetItem == 0) {
				// Get volumes
				if (SDK.EdsGetChildCount(mCamera.getCameraRef(), container) ==
						0) {
					count = container.getInteger();
				}
				for (int i = 0; i < count; i++) {
					// Get volume reference
					err = SDK.EdsGetChildAtIndex(mCamera.getCameraRef(), i, container);
					if (err == 0) {
						itemRef = container.getObjectRef();
						// Must be set before getDirectoryTree, which reads it for each file on
						// this volume.
						mHasCatalog = hasCatalog(itemRef);
						if (ctgRef != 0 && mHasCatalog) {
							SDK.EdsDownloadCtgInfo(itemRef, 3, ctgRef);
						}
						storageID = 0;

						// Get storage ID
						err = SDK.EdsGetVolumeInfo(itemRef, container);
						if (err == 0) {
							storageID = ((SDK.VolumeInfo)container.getObject()).mStorageID;
						}
						
						// Get directory items
						getDirectoryTree(itemRef, itemRef, storageID, itemArray);
						
						// Release volume reference
						SDK.EdsRelease(itemRef);
					}
				}
			} else {
				// Only an item was given: walk up parents until the parent is the camera, so the
				// last reference reached is the item's volume. If any EdsGetParent call fails, the
				// volume stays 0.
				if (mTargetVolume == 0) {
					ref = 0;
					parentRef = 0;
					do {
						if (ref == 0) {
							ref = mTargetItem;
						} else {
							ref = parentRef;
							SDK.EdsRetain(ref);
							SDK.EdsRelease(parentRef);
						}
						err = SDK.EdsGetParent(ref, container);
						if (err == 0)
							parentRef = container.getObjectRef();
					} while (err == 0 &&
							 parentRef != mCamera.getCameraRef());
					
					if (err == 0) {
						mTargetVolume = ref;
						SDK.EdsRetain(mTargetVolume);
					}
					if (ref != 0 && ref != mTargetItem) SDK.EdsRelease(ref);
				}
				mHasCatalog = hasCatalog(mTargetVolume);
				if (ctgRef != 0 && mHasCatalog && mTargetVolume != 0) {
					// Catalog data is downloaded for the target item when one is set, otherwise
					// for the whole volume.
					if (mTargetItem == 0) {
						SDK.EdsDownloadCtgInfo(mTargetVolume,
											   3,
											   ctgRef);
					} else {
						SDK.EdsDownloadCtgInfo(mTargetItem,
											   3,
											   ctgRef);
					}
				}
				if (mTargetVolume != 0 && SDK.EdsGetVolumeInfo(mTargetVolume, container) == 0) {
					storageID = ((SDK.VolumeInfo)container.getObject()).mStorageID;
				} else storageID = 0;
				// A target item goes through getDirectoryItem with parent 0, so its parent is
				// looked up and it is listed even when it is a folder.
				if (mTargetItem == 0)
					getDirectoryTree(mTargetVolume, mTargetVolume, storageID, itemArray);
				else getDirectoryItem(mTargetItem, 0, mTargetVolume, storageID, itemArray);
			}
	    } catch (EOSException ex) {
			// Nonzero codes returned by the traversal calls never reach mError; only exceptions
			// set it.
			mError = ex.getError();
		} catch (Exception ex) {
			mError = EOSError.UNKNOWNERROR;
		}
		
		// Hold directory item object list
	    mDirectoryItemList = itemArray;
    }
    
    /**
     * Null before executeCommand finishes; afterwards the list, which may be partial if an
     * exception cut the traversal short.
     */
    public List<EOSItem> getItemList() {
        return mDirectoryItemList;
    }

	@Override
	protected void finalize() throws Throwable {
		try {
			// Releases the references retained in the constructors or executeCommand, zeroing each
			// one after release.
			if (mTargetVolume != 0) {
				SDK.EdsRelease(mTargetVolume);
				mTargetVolume = 0;
			}
			if (mTargetItem != 0) {
				SDK.EdsRelease(mTargetItem);
				mTargetItem = 0;
			}
		} finally {
	        super.finalize();
		}
	}
}

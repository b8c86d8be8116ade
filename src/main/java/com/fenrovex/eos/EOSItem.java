/*
 * EOSItem describes one file or folder entry from a camera directory listing and carries its
 * shooting data, download progress and native handles. The constructor takes an
 * SDK.DirectoryItemInfo and works out the item type, support state and file number from the name
 * and format. setImageInfo later turns a thumbnail property record into display strings,
 * orientation, quality and a GPS map. The reference setters and finalize share ownership of up to
 * three SDK handles: a new handle is retained and the old one released. Fields that other threads
 * may touch are read and written through synchronized accessors or atomics.
 */
package com.fenrovex.eos;

import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

public class EOSItem {

    /**
     * Native SDK handles; 0 means none is held, and only a nonzero value is ever released.
     */
    private int mItemRef;
    private int mParentItemRef;
    private int mVolumeRef;

    private int mObjectID;
    private int mItemID;
    private int mGroupID;
    private int mStorageID;

    /**
     * Entry this item is grouped with; it is set through the synchronized setter and not set by
     * the constructor.
     */
    private EOSItem mGroupItem;
    /**
     * Free integer for callers; nothing in this class reads it.
     */
    private int mTag;

    private String mItemName;
    private ItemType mItemType;

    private String mImagePath;
    private String mThumbnailPath;
    private String mMpfPath;
    private String mTempPath;

    private DownloadState mDownloadStateImage;
    private DownloadState mDownloadStateThumbnail;
    private DownloadState mDownloadStateMpf;
    private DownloadedType mDownloadedType;

    private RatingValue mRating;

    /**
     * Atomic so the delete flag can be set and read across threads without the object lock.
     */
    private AtomicBoolean mDeleteRequest;

    // File Attributes
    private boolean mIsWriteProtect;    // true = protect/false = no protect

    // Information at the time of shooting picture and moving images
    private String mAv;          // AV string
    private String mISO;         // ISO string 
    private String mExpComp;    // Exposure Compensation string 
    private String mTv;          // TV string
    private String mMovieDuration;	// Movie Duration string
    
    /**
     * Raw attribute bits; setAttribute also derives mIsWriteProtect from them.
     */
    private int mAttribute;
    private int mOrientation;
    private boolean mIsOtherCamera;
    private int mImageQuality;
    private Date mShootingTime;
    private Date mShootingDate;
    private boolean mIsTrimming;
    private int mFileNumber;
    /**
     * Atomic and set only by the constructor for files; folders keep 0.
     */
    private AtomicLong mImageSize;
	private int mItemSupport;
	private HashMap<String, Object> mGps;

    /**
     * Support states held in mItemSupport: folders stay NOT_INIT, files with format 0 get NG and
     * other files get OK.
     */
    public final static int EOS_ITEM_SUPPORT_NOT_INIT             = 0;
    public final static int EOS_ITEM_SUPPORT_OK			          = 1;
    public final static int EOS_ITEM_SUPPORT_NG			          = 2;
	
    /**
     * Bit masks for mAttribute; only READONLY is tested here, in setAttribute.
     */
    public final static int EOS_ITEM_ATTRIBUTE_NORMAL	          = 0x00;
    public final static int EOS_ITEM_ATTRIBUTE_READONLY	          = 0x01;
    public final static int EOS_ITEM_ATTRIBUTE_HIDDEN	          = 0x02;
    public final static int EOS_ITEM_ATTRIBUTE_SYSTEM	          = 0x04;
    public final static int EOS_ITEM_ATTRIBUTE_ARCHIVE	          = 0x20;

    /**
     * Keys setImageInfo uses in the GPS map; a key is present only when its source field holds a
     * value other than its empty marker.
     */
    public final static String EOS_ITEM_GPS_STATUS				  = "EOS_ITEM_GPS_STATUS";			
    public final static String EOS_ITEM_GPS_ALTITUDE			  = "EOS_ITEM_GPS_ALTITUDE";		
    public final static String EOS_ITEM_GPS_ALTITUDE_REF		  = "EOS_ITEM_GPS_ALTITUDE_REF";	
    public final static String EOS_ITEM_GPS_LATITUDE			  = "EOS_ITEM_GPS_LATITUDE";		
    public final static String EOS_ITEM_GPS_LATITUDE_REF		  = "EOS_ITEM_GPS_LATITUDE_REF";	
    public final static String EOS_ITEM_GPS_LONGITUDE			  = "EOS_ITEM_GPS_LONGITUDE";		
    public final static String EOS_ITEM_GPS_LONGITUDE_REF		  = "EOS_ITEM_GPS_LONGITUDE_REF";	
    public final static String EOS_ITEM_GPS_DATESTAMP			  = "EOS_ITEM_GPS_DATESTAMP";		
    public final static String EOS_ITEM_GPS_TIMESTAMP			  = "EOS_ITEM_GPS_TIMESTAMP";		
    
    public enum ItemType {

        EOS_ITEM_TYPE_UNKNOWN, EOS_ITEM_TYPE_STILL, EOS_ITEM_TYPE_MOVIE, EOS_ITEM_TYPE_MUSIC;
    }

    public enum DownloadState {

        EOS_DOWNLOAD_STATE_NONE, EOS_DOWNLOAD_STATE_WAIT, EOS_DOWNLOAD_STATE_DOWNLOADING, EOS_DOWNLOAD_STATE_DONE;
    }

    public enum DownloadedType {

        EOS_DOWNLOADED_TYPE_NONE, EOS_DOWNLOADED_TYPE_THUMBNAIL, EOS_DOWNLOADED_TYPE_PREVIEW, EOS_DOWNLOADED_TYPE_RESIZE,
        EOS_DOWNLOADED_TYPE_MPF, EOS_DOWNLOADED_TYPE_ORIGINAL, EOS_DOWNLOADED_TYPE_PARTIAL_MOVIE;
    }

    public enum RatingValue {

        EOS_RATING_VALUE_NONE(0),         // 0 star
        EOS_RATING_VALUE_1(1),         // 1 star
        EOS_RATING_VALUE_2(2),         // 2 stars
        EOS_RATING_VALUE_3(3),         // 3 stars
        EOS_RATING_VALUE_4(4),         // 4 stars
        EOS_RATING_VALUE_5(5),         // 5 stars
        EOS_RATING_VALUE_NOT_RADY(0x10000000);  // < Exception indicating the unacquired state. >

        private int mIntValue;

        RatingValue(int inIntValue) {
            mIntValue = inIntValue;
        }

        int getIntValue() {
            return mIntValue;
        }

        /**
         * Looks up the constant whose number matches, e.g. 3 gives EOS_RATING_VALUE_3. An
         * unmatched -1 maps to NONE and any other unmatched number, such as 7, maps to NOT_RADY.
         * This int overload sits beside the enum's built-in valueOf(String).
         */
        static RatingValue valueOf(int inIntValue) {

            for (RatingValue d : RatingValue.values()) {
                if (d.getIntValue() == inIntValue) {
                    return d;
                }
            }
            return ((inIntValue == -1) ? EOS_RATING_VALUE_NONE : EOS_RATING_VALUE_NOT_RADY);
        }
    };
    
    /**
     * Only the name, object ID, group ID, folder flag, format and size are read from inInfo. The
     * item ID is a copy of the object ID. The rating starts as NOT_RADY, and every download state
     * starts as NONE.
     */
    EOSItem(SDK.DirectoryItemInfo inInfo) {
        int fileNum;

        mItemName = inInfo.mFileName;
        mObjectID = inInfo.mObjectID;
        mItemID = inInfo.mObjectID;
        mGroupID = inInfo.mGroupID;
        mStorageID = 0;
        mGroupItem = null;
        mTag = 0;

        mDownloadStateImage = DownloadState.EOS_DOWNLOAD_STATE_NONE;
        mDownloadStateThumbnail = DownloadState.EOS_DOWNLOAD_STATE_NONE;
        mDownloadStateMpf = DownloadState.EOS_DOWNLOAD_STATE_NONE;

        mDownloadedType = DownloadedType.EOS_DOWNLOADED_TYPE_NONE;

        mRating = RatingValue.EOS_RATING_VALUE_NOT_RADY;

        mOrientation = 0;
        mIsOtherCamera = false;
        mImageQuality = 0;

        mIsWriteProtect = false;
        mDeleteRequest = new AtomicBoolean(false);
        
        mItemSupport = EOS_ITEM_SUPPORT_NOT_INIT;
        
        mGps = null;
        mImageSize = new AtomicLong(0);
        
        // Any exception in this block is swallowed, so a short or non-numeric name leaves
        // mFileNumber at 0. In that case, for files, mImageSize also stays 0, because the parse
        // runs before the size is stored.
        try {
            if (!inInfo.mIsFolder) {
                String ext = getSuffix(mItemName);

                // Format 0 always means UNKNOWN and NG, whatever the extension. Otherwise the
                // extension alone decides, case-insensitively: mov, avi and mp4 give MOVIE, wav
                // gives MUSIC, and any other extension gives STILL. A name with no dot is treated
                // as all extension.
                if (inInfo.mFormat == 0) {
                    // Unknown file
                    mItemType = ItemType.EOS_ITEM_TYPE_UNKNOWN;
                    mItemSupport = (EOS_ITEM_SUPPORT_NG);
                } else {
                    if (ext.equalsIgnoreCase("mov") || ext.equalsIgnoreCase("avi") || ext.equalsIgnoreCase("mp4")) {
                        mItemType = ItemType.EOS_ITEM_TYPE_MOVIE;
                    } else if (ext.equalsIgnoreCase("wav")) {
                        mItemType = ItemType.EOS_ITEM_TYPE_MUSIC;
                    } else {
                        mItemType = ItemType.EOS_ITEM_TYPE_STILL;
                    }
                    mItemSupport = (EOS_ITEM_SUPPORT_OK);
                }
                // Get file number
                fileNum = Integer.parseInt(mItemName.substring(4, 8));

                mImageSize.set(inInfo.mSize);
                
            } else {
                // Folders have no item type and keep support NOT_INIT. Their number comes from the
                // first three characters, e.g. "100ABCDE" gives 100.
                mItemType = null;
                fileNum = Integer.parseInt(mItemName.substring(0, 3));
            }
            mFileNumber = fileNum;
        } catch (Exception inException) {
        }
    }

    /**
     * Two items are equal when the object ID and the name both match. hashCode adds the same two
     * values, so equal items hash alike.
     */
    @Override
    public boolean equals(Object inObject) {
        
        if (inObject == this) {
            return true;
        }
        
        if (!(inObject instanceof EOSItem)) {
            return false;
        }

        if (mObjectID != ((EOSItem)inObject).getObjectID()) {
            return false;
        }
        
        if (!mItemName.equals(((EOSItem)inObject).getItemName())) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        int result = 0;
        
        // Plain int addition; overflow wraps, which still gives equal items the same hash.
        result += mObjectID;
        result += mItemName.hashCode();

        return result;
    }
    
    int getDirectoryItemRef() {
        return mItemRef;
    }

    /**
     * The new handle is retained before the old one is released. Passing the handle already held
     * is therefore retained first and not released while still in use. Passing 0 just releases the
     * current handle.
     */
    void setDirectoryItemRef(int inItemRef) {
        if (inItemRef != 0) {
            SDK.EdsRetain(inItemRef);
        }

        if (mItemRef != 0) {
            SDK.EdsRelease(mItemRef);
        }

        mItemRef = inItemRef;
    }

    int getParentDirectoryItemRef() {
        return mParentItemRef;
    }

    /**
     * Same retain-then-release order as setDirectoryItemRef, for the parent folder handle.
     */
    void setParentDirectoryItemRef(int inParentItemRef) {
        if (inParentItemRef != 0) {
            SDK.EdsRetain(inParentItemRef);
        }

        if (mParentItemRef != 0) {
            SDK.EdsRelease(mParentItemRef);
        }

        mParentItemRef = inParentItemRef;
    }

    int getVolumeRef() {
        return mVolumeRef;
    }

    /**
     * Same retain-then-release order, for the volume handle.
     */
    void setVolumeRef(int inVolumeRef) {
        if (inVolumeRef != 0) {
            SDK.EdsRetain(inVolumeRef);
        }

        if (mVolumeRef != 0) {
            SDK.EdsRelease(mVolumeRef);
        }

        mVolumeRef = inVolumeRef;
    }

    int getObjectID() {
        return mObjectID;
    }

    int getItemID() {
        return mItemID;
    }

    public int getGroupID() {
        return mGroupID;
    }

    public int getStorageId() {
        return mStorageID;
    }

    void setStorageId(int inStorageID) {
        mStorageID = inStorageID;
    }
    
    public int getTag() {
        return mTag;
    }
    
    /**
     * The parameter shadows the field, hence the explicit this.
     */
    public void setTag(int mTag) {
        this.mTag = mTag;
    }
    
    public synchronized EOSItem getGroupItem() {
        return mGroupItem;
    }

    synchronized void setGroupItem(EOSItem inGroupItem) {
        mGroupItem = inGroupItem;
    }

    int getFileNumber() {
        return mFileNumber;
    }

    public ItemType getItemType() {
        return mItemType;
    }

    public void setItemType(ItemType inItemType) {
        mItemType = inItemType;
    }

    public String getItemName() {
        return mItemName;
    }

    public synchronized String getImagePath() {
        return mImagePath;
    }

    synchronized void setImagePath(String inImagePath) {
        mImagePath = inImagePath;
    }

    public synchronized String getThumbnailPath() {
        return mThumbnailPath;
    }

    synchronized void setThumbnailPath(String inThumbnailPath) {
        mThumbnailPath = inThumbnailPath;
    }

    public synchronized String getMpfPath() {
        return mMpfPath;
    }

    synchronized void setMpfPath(String inMpfPath) {
        mMpfPath = inMpfPath;
    }

    public synchronized String getTempPath() {
        return mTempPath;
    }

    synchronized void setTempPath(String inTempPath) {
        mTempPath = inTempPath;
    }

    /**
     * A null argument is ignored and the earlier date is kept.
     */
    synchronized void setShootingDate(Date inShootingDate) {
        if(inShootingDate != null){
            mShootingDate = inShootingDate;
        }
    }

    public synchronized Date getShootingDate() {
        return mShootingDate;
    }

    /**
     * The time is always stored. The date is replaced by it only when a date was already set, so
     * an item whose date was never set keeps a null date here. If a date exists, a null time also
     * clears it.
     */
    synchronized void setShootingTime(Date inShootingTime) {
        mShootingTime = inShootingTime;
        if(mShootingDate != null){
            mShootingDate = mShootingTime;
        }
    }

    public synchronized Date getShootingTime() {
        return mShootingTime;
    }

    synchronized void setRating(RatingValue inRating) {
        mRating = inRating;
    }

    public synchronized RatingValue getRating() {
        return mRating;
    }

    synchronized void setDownloadStateImage(DownloadState inState) {
        mDownloadStateImage = inState;
    }

    public synchronized DownloadState getDownloadStateImage() {
        return mDownloadStateImage;
    }

    synchronized void setDownloadStateThumbnail(DownloadState inState) {
        mDownloadStateThumbnail = inState;
    }

    public synchronized DownloadState getDownloadStateThumbnail() {
        return mDownloadStateThumbnail;
    }

    synchronized void setDownloadStateMpf(DownloadState inState) {
        mDownloadStateMpf = inState;
    }

    public synchronized DownloadState getDownloadStateMpf() {
        return mDownloadStateMpf;
    }

    synchronized void setDownloadedType(DownloadedType inType) {
        mDownloadedType = inType;
    }

    public synchronized DownloadedType getDownloadedType() {
        return mDownloadedType;
    }
    
    /**
     * Backed by the atomic flag, so it needs no synchronization.
     */
    void setDleteRequest(boolean inState) {
        mDeleteRequest.set(inState);
    }

    boolean getDleteRequest() {
        return mDeleteRequest.get();
    }

    /**
     * inInfo must be a SDK.ThumbnailImagePropertyEx, otherwise the cast throws; null leaves
     * everything unchanged. This method is not synchronized as a whole. Each setter locks on its
     * own, so another thread may read a mix of old and new values while it runs.
     */
    void setImageInfo(Object inInfo) {

        // Set av,tv,iso Information
        SDK.ThumbnailImagePropertyEx info = (SDK.ThumbnailImagePropertyEx) inInfo;

        if (info != null) {
            // Ratios of 10 or more show no decimal, e.g. 110/10 gives "11". Smaller ratios show
            // one decimal, e.g. 56/10 gives "5.6".
            if ((float) info.mAvNumerator / (float) info.mAvDenominator >= 10) {
                setAv(String.format("%.0f", (float) info.mAvNumerator / (float) info.mAvDenominator));
            } else {
                setAv(String.format("%.1f", (float) info.mAvNumerator / (float) info.mAvDenominator));
            }
            setISO(String.format("%d", info.mISO));
            // Values above 0.25 use whole units with a quote mark. 2/1 gives 2 followed by a
            // quote. 13/10 gives 1, a quote, then the remainder 3. Shorter values keep the raw
            // fraction, e.g. 1/250.
            if (((float) info.mTvNumerator / (float) info.mTvDenominator) > 0.25f) {
                if (info.mTvNumerator % info.mTvDenominator == 0) {
                    setTv(String.format("%d\"", info.mTvNumerator / info.mTvDenominator));
                } else {
                    setTv(String.format("%d\"%d", info.mTvNumerator / info.mTvDenominator, info.mTvNumerator % info.mTvDenominator));
                }
            } else {
                setTv(String.format("%d/%d", info.mTvNumerator, info.mTvDenominator));
            }
            // Zero prints "0". Otherwise the sign is split off and the magnitude is shown as
            // whole, mixed or proper fraction: -6/3 gives "-2", 4/3 gives "+1 1/3" and 1/3 gives
            // "+1/3".
            if (info.mExpCompNumerator == 0) {
                setExpComp(String.format("%d", info.mExpCompNumerator));
            } else { 
                String strPlusMinus;
                int grd_com_num;
                int grd_com_deno;

                if (info.mExpCompNumerator < 0) {
                    strPlusMinus = "-";
                } else {
                    strPlusMinus = "+";
                }
                grd_com_num = Math.abs(info.mExpCompNumerator);
                grd_com_deno = info.mExpCompDenominator;
                if (grd_com_num%grd_com_deno == 0) {
                    setExpComp(String.format(strPlusMinus + "%d", grd_com_num/grd_com_deno));
                } else if (grd_com_num > grd_com_deno) {
                    setExpComp(String.format(strPlusMinus + "%d" + " " + "%d/%d", grd_com_num/grd_com_deno, grd_com_num%grd_com_deno, grd_com_deno));
                } else {
                    setExpComp(String.format(strPlusMinus + "%d/%d", grd_com_num, grd_com_deno));
                }
            }
            // The duration is in milliseconds, e.g. 125000 gives 2 minutes and 5 seconds, shown as
            // "02'05\"". A zero duration leaves any earlier string in place.
            if (info.mMovieDuration != 0) {
            	int time_min = info.mMovieDuration/60000;
            	int time_sec = (info.mMovieDuration%60000)/1000;
            	setMovieDuration(String.format("%02d'%02d\"", time_min, time_sec));
            }
            setOrientation(info.mOrientation);
            setIsOtherCamera(info.mIsOtherCamera);
            int inImageQuality = info.mImageQuality;
            // Relies on the item type set by the constructor. For a movie, 0x12000000 becomes
            // 0x12FFFFFF.
            if (getItemType() == ItemType.EOS_ITEM_TYPE_MOVIE) {
                // Movie mask over the lower 24 bits
                inImageQuality |= 0xffffff;
            } 
            setImageQuality(inImageQuality);
            setShootingTime(info.mShootingTime);

            setIsTrimming(info.mIsTrimming);
            // Only fields that differ from their empty markers are stored: null for strings, -1.0
            // for altitude, -1 for the altitude reference and 0 for latitude and longitude.
            HashMap<String, Object> theGps = new HashMap<String, Object>();
            SDK.GpsInfo dst = (SDK.GpsInfo)info.mGps;
            if (dst != null) {
                if (dst.mGPSStatus != null) {
                    theGps.put(EOS_ITEM_GPS_STATUS, dst.mGPSStatus);
                }
                if (dst.mGPSAltitude != -1.0) {
                    theGps.put(EOS_ITEM_GPS_ALTITUDE, dst.mGPSAltitude);
                }
                if (dst.mGPSAltitudeRef != -1) {
                    theGps.put(EOS_ITEM_GPS_ALTITUDE_REF, dst.mGPSAltitudeRef);
                }
                if (dst.mGPSLatitude != 0) {
                    theGps.put(EOS_ITEM_GPS_LATITUDE, dst.mGPSLatitude);
                }
                if (dst.mGPSLatitudeRef != null) {
                    theGps.put(EOS_ITEM_GPS_LATITUDE_REF, dst.mGPSLatitudeRef);
                }
                if (dst.mGPSLongitude != 0) {
                    theGps.put(EOS_ITEM_GPS_LONGITUDE, dst.mGPSLongitude);
                }
                if (dst.mGPSLongitudeRef != null) {
                    theGps.put(EOS_ITEM_GPS_LONGITUDE_REF, dst.mGPSLongitudeRef);
                }
                if (dst.mGPSDateStamp != null) {
                    theGps.put(EOS_ITEM_GPS_DATESTAMP, dst.mGPSDateStamp);
                }
                if (dst.mGPSTimeStamp != null) {
                    theGps.put(EOS_ITEM_GPS_TIMESTAMP, dst.mGPSTimeStamp);
                }
            }
            // An empty map is stored as null, so callers see null both when no GPS record exists
            // and when all its fields are empty.
            if (theGps.isEmpty()) {
                theGps = null;
            }
            setGps(theGps);
        }
    }

    public synchronized String getAv() {
        return mAv;
    }

    synchronized void setAv(String inAv) {
        mAv = inAv;
    }

    public synchronized String getTv() {
        return mTv;
    }

    synchronized void setTv(String inTv) {
        mTv = inTv;
    }

    public synchronized String getISO() {
        return mISO;
    }

    synchronized void setISO(String inISO) {
        mISO = inISO;
    }
    
    public synchronized String getExpComp() {
        return mExpComp;
    }

    synchronized void setExpComp(String inExpComp) {
        mExpComp = inExpComp;
    }

    public synchronized int getOrientation() {
        return mOrientation;
    }

    synchronized void setOrientation(int inOrientation) {
        mOrientation = inOrientation;
    }

    /**
     * Returns the raw bits stored by setAttribute.
     */
    public synchronized int getAattribute() {
        return mAttribute;
    }

    /**
     * Write protection follows bit 0x01 alone: 0x21 gives true and 0x20 gives false.
     */
    synchronized void setAttribute(int inAttribute) {
        mAttribute = inAttribute;
        mIsWriteProtect = ((mAttribute & EOS_ITEM_ATTRIBUTE_READONLY) == EOS_ITEM_ATTRIBUTE_READONLY) ? true : false;
    }

    public synchronized boolean getIsOtherCamera() {
        return mIsOtherCamera;
    }

    synchronized void setIsOtherCamera(boolean inIsOtherCamera) {
        mIsOtherCamera = inIsOtherCamera;
    }

    public synchronized int getImageQuality() {
        return mImageQuality;
    }

    synchronized void setImageQuality(int inImageQuality) {
        mImageQuality = inImageQuality;
    }

    public synchronized String getMovieDuration() {
        return mMovieDuration;
    }

    synchronized void setMovieDuration(String inMovieDuration) {
    	mMovieDuration = inMovieDuration;
    }

    public synchronized boolean getIsWriteProtect(){
        return mIsWriteProtect;
    }

    public synchronized int getItemSupport() {
        return mItemSupport;
    }

    synchronized void setItemSupport(int inItemSupport) {
        mItemSupport = inItemSupport;
    }

    public synchronized HashMap<String, Object> getGps() {
        return mGps;
    }

    synchronized void setGps(HashMap<String, Object> inGps) {
        mGps = inGps;
    }
    
    public synchronized boolean getIsTrimming() {
        return mIsTrimming;
    }

    synchronized void setIsTrimming(boolean inIsTrimming) {
        mIsTrimming = inIsTrimming;
    }

    public long getImageSize() {
        return mImageSize.get();
    }
    
    /**
     * Releases each handle still held and zeroes it, so a handle is not released twice.
     * super.finalize runs even if a release throws.
     */
    @Override
    protected void finalize() throws Throwable {
        try {
            if (mItemRef != 0) {
                SDK.EdsRelease(mItemRef);
                mItemRef = 0;
            }

            if (mParentItemRef != 0) {
                SDK.EdsRelease(mParentItemRef);
                mParentItemRef = 0;
            }

            if (mVolumeRef != 0) {
                SDK.EdsRelease(mVolumeRef);
                mVolumeRef = 0;
            }

        } finally {
            super.finalize();
        }
    }

    /**
     * Returns the text after the last dot: "A.B.MOV" gives "MOV" and "file." gives "". A name
     * without a dot is returned whole, and null stays null.
     */
    static String getSuffix(String fileName) {
        if (fileName == null) {
            return null;
        }

        int point = fileName.lastIndexOf(".");
        if (point != -1) {
            return fileName.substring(point + 1);
        }
        return fileName;
    }

}

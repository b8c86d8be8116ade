/*
 * Represents one camera for the rest of the library: it owns the SDK camera and catalog handles,
 * one cached EOSProperty object per property the SDK reports, the storage list and the item
 * database for the chosen storage. connect opens the session, loads storage info and registers the
 * static property, object and state handlers, and disconnect undoes all of that. Each public
 * operation follows the same path: check mIsConnected and the arguments, build a command, attach a
 * completion that updates item state, fires events and calls the caller's callback, and then
 * either send it synchronously or post it to the shared EOSCommandProcessor. SDK callbacks arrive
 * in the static handlers with this camera as context; they turn each event into a command or a
 * broadcast event. Three atomic counters let a running cancel refuse new downloads of the kind it
 * is cancelling.
 */
package com.fenrovex.eos;

import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Package code builds instances from a detection map. Model, storage, session and database fields
 * stay unset until connect succeeds, so most getters return defaults before then.
 */
public class EOSCamera {
    /**
     * unlock reads this type: NOMAL lowers the nesting count by one, while ALL_CLEAR sends the
     * unlock command whenever the count is above zero and then resets it to zero.
     */
    public enum EOSLockType{
        EOS_LOCK_TYPE_NOMAL,
        EOS_LOCK_TYPE_ALL_CLEAR
    }
    /**
     * shooting turns each constant into a shutter parameter: OFF sends 0, HALFWAY sends 1 with
     * autofocus or 0x10001 without, and COMPLETELY sends 3 or 0x10003.
     */
    public enum EOSShootType {
        EOS_SHOOT_TYPE_OFF,
        EOS_SHOOT_TYPE_HALFWAY,
        EOS_SHOOT_TYPE_COMPLETELY
    }
	
    /**
     * deleteCacheItem uses this to pick which local files to remove. ALL covers image, thumbnail,
     * MPF and temp paths; TEMP covers only the temp path, which downloadPartialMovie fills.
     */
    public enum EOSDeleteTarget {
        EOS_DELETE_TARGET_ALL,
        EOS_DELETE_TARGET_THUMB_IMAGE,
        EOS_DELETE_TARGET_MPF_IMAGE,
        EOS_DELETE_TARGET_IMAGE,
        EOS_DELETE_TARGET_TEMP_IMAGE
    }

    /**
     * downloadCancelOfItem maps each target to the download command IDs it cancels and to the lock
     * counters it raises while the cancel runs.
     */
    public enum EOSCancelTarget {
        EOS_CANCEL_TARGET_ALL,
        EOS_CANCEL_TARGET_THUMB_IMAGE,
        EOS_CANCEL_TARGET_MPF_IMAGE,
        EOS_CANCEL_TARGET_IMAGE
    }

    /**
     * Each constant carries the integer that notifyFinish sends to the camera through getValue.
     */
    public enum EOSNotifyFinishType {
        EOS_NOTIFY_FINISH_OK(0x10000001),
        EOS_NOTIFY_FINISH_STRAGE_EMPTY(0x10000002),
        EOS_NOTIFY_FINISH_CANCEL(0x10000003),
        EOS_NOTIFY_FINISH_CANCEL_CAMERA(0x20000002),
        EOS_NOTIFY_FINISH_OTHER(0x80000001);

        /**
         * Fixed per constant by the constructor and never changed.
         */
        private int value;

        private EOSNotifyFinishType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }
    
    /**
     * Values that the getters below return or compare against. getLensStatus returns NONE when the
     * lens property has no data yet.
     */
    public static final int EOS_LENS_STATUS_NONE = 0;
    public static final int EOS_LENS_STATUS_EXIST = 1;
    /**
     * Values of mAfRequestState, which autofocus changes only after a command succeeds.
     */
    public static final int EOS_AFREQUEST_STATE_OFF = 0;
    public static final int EOS_AFREQUEST_STATE_ON = 1;
    public static final int EOS_MIRROR_LOCKUP_DISABLE = 0;
    public static final int EOS_MIRROR_LOCKUP_ENABLE = 1;
    public static final int EOS_MIRROR_LOCKUP_SET_DOWN = 2;
    public static final int EOS_MIRROR_LOCKUP_ENABLE_1_8S = 3;
    public static final int EOS_MIRROR_LOCKUP_ENABLE_1_4S = 4;
    public static final int EOS_MIRROR_LOCKUP_ENABLE_1_2S = 5;
    public static final int EOS_MIRROR_LOCKUP_ENABLE_1S = 6;
    public static final int EOS_MIRROR_LOCKUP_ENABLE_2S = 7;
    /**
     * getShowLimitedMode returns one of these from element 0 of the show-image config array. Any
     * mode other than ALL makes initCameraItemDatabase require a storage that already has a
     * catalog.
     */
    public static final int EOS_SHOW_LIMITED_MODE_ALL = 0;
    public static final int EOS_SHOW_LIMITED_MODE_DAY = 1;
    public static final int EOS_SHOW_LIMITED_MODE_RATING = 2;
    public static final int EOS_SHOW_LIMITED_MODE_NUMBER = 3;
    /**
     * getShowLimitedState returns NORMAL in every case.
     */
    public static final int EOS_SHOW_LIMITED_STATE_NORMAL = 0;
    public static final int EOS_SHOW_LIMITED_STATE_ERROR = 1;
    /**
     * Compared against getTempStatus, which returns 0 (NORMAL) while the temperature property has
     * no data.
     */
    public static final int EOS_TEMPSTATUS_NORMAL = 0;
    public static final int EOS_TEMPSTATUS_WARNING = 1;
    public static final int EOS_TEMPSTATUS_DISABLE_LV = 3;
    public static final int EOS_TEMPSTATUS_STILL_WARNING = 5;
    public static final int EOS_BUTTERY_SEGMENT_3SEG = 0;
    public static final int EOS_BUTTERY_SEGMENT_4SEG = 1;
    /**
     * getRecord falls back to OFF when the record property is unset.
     */
    public static final int EOS_RECORD_TYPE_OFF = 0;
    public static final int EOS_RECORD_TYPE_RECORDING = 4;
    public static final int EOS_EXP_COMP_2_SETTING = 0;
    public static final int EOS_EXP_COMP_3_SETTING = 1;
    /**
     * getCtgFileState returns one of these: 0 while no initialized database exists, 1 while its
     * storage lacks a catalog, 2 once it has one.
     */
    public static final int EOS_CtgFileState_UnInitDataBase = 0;
    public static final int EOS_CtgFileState_Building = 1;
    public static final int EOS_CtgFileState_Complete = 2;
    public static final int USER_HANDLING_LV_ONOFF_UNABLE = 0;
    public static final int USER_HANDLING_LV_ONOFF_ENABLE = 1;
    
    /**
     * Matched against mModelID, which connect reads from the camera. The capability getters below
     * switch on these to pick per-model answers.
     */
    public static final int MODELID_K215 = 0x80000215;
    public static final int MODELID_K286 = 0x80000286;
    public static final int MODELID_K218 = 0x80000218;
    public static final int MODELID_K347 = 0x80000347;
    public static final int MODELID_EC384 = 0x03840000;
    public static final int MODELID_K287 = 0x80000287;
    public static final int MODELID_K331 = 0x80000331;
    public static final int MODELID_K252 = 0x80000252;
    public static final int MODELID_K169 = 0x80000169;
    public static final int MODELID_K326 = 0x80000326;
    public static final int MODELID_EC374 = 0x03740000;
    public static final int MODELID_K355 = 0x80000355;
    public static final int MODELID_K261 = 0x80000261;
    public static final int MODELID_K269 = 0x80000269;
    public static final int MODELID_K190 = 0x80000190;
    public static final int MODELID_K393 = 0x80000393;
    public static final int MODELID_K285 = 0x80000285;
    public static final int MODELID_K250 = 0x80000250;
    public static final int MODELID_K289 = 0x80000289;
    public static final int MODELID_K281 = 0x80000281;
    public static final int MODELID_K329 = 0x80000329;
    public static final int MODELID_K292 = 0x80000292;
    public static final int MODELID_K270 = 0x80000270;
    public static final int MODELID_K176 = 0x80000176;
    public static final int MODELID_K254 = 0x80000254;
    public static final int MODELID_K302 = 0x80000302;
    public static final int MODELID_K384 = 0x80000384;
    public static final int MODELID_K346 = 0x80000346;
    public static final int MODELID_K325 = 0x80000325;
    public static final int MODELID_K324 = 0x80000324;
    public static final int MODELID_K288 = 0x80000288;
    public static final int MODELID_K350 = 0x80000350;
    public static final int MODELID_K301 = 0x80000301;
    public static final int MODELID_K349 = 0x80000349;

	/**
	 * Static, so it is shared by every camera instance. Only enablePrivateKey writes it and
	 * nothing in this class sets it back to false; it unlocks the second property group in
	 * getProperty and display-state tracking in handleCameraStateEvent.
	 */
	private static boolean sOpenPrivateKey = false;
	
    /**
     * Set only in the autofocus completion after a successful command. autofocus uses it to refuse
     * a second on-request while one is active.
     */
    private int mAfRequestState;
    /**
     * Keyed by custom function ID; setProperty adds or replaces an entry each time property 9
     * arrives.
     */
    private SparseArray<EOSData.EOSCustomFunction> mCustomFunction;
    /**
     * Nesting depth of UI locks. Only the first lock and the last unlock (or an ALL_CLEAR) reach
     * the camera; other calls just adjust this count.
     */
    private int mLockCount;
    /**
     * Reads and writes through the accessors below are synchronized on this camera. The public
     * getter hides the database until it reports itself initialized.
     */
    private EOSItemDatabase mCameraItemDatabase;
    /**
     * SDK handle of the camera; 0 means none is held. connect keeps the reference taken from the
     * camera list, and disconnect closes the session and releases it.
     */
    private int mCameraRef;
    /**
     * Retained in setCatalogRef and released in disconnect; 0 when none is held.
     */
    private int mCtgRef;
    /**
     * -1 until the first display-state event after enablePrivateKey stores a reported state.
     */
    private int mDispInfoState;
    /**
     * -1 until connect reads the model. No model constant equals -1, so before then every
     * capability getter takes its default branch.
     */
    private int mModelID;
    private String mMacAddress;
    private List<EOSStorageInfo> mStorageInfoList;
    private EOSData.EOSImportData mImportData;
    private boolean mTouchTranceState;
    /**
     * Assigned null in the constructor and final, so getSerialNaumber returns null.
     */
    private final String mSerialNaumber;
    private String mCameraName;
    private String mCameraNickName;
    /**
     * Hex string; a non-null value makes connect open the USB device first and compare it, parsed
     * base 16, with each device's product ID.
     */
    private String mProductId;

    /**
     * Volatile because SDK callbacks, command completions and callers on other threads read it
     * without holding a lock.
     */
    private volatile boolean mIsConnected;

    int getCameraRef() {
		return mCameraRef;
	}

	int getCatalogRef() {
		return mCtgRef;
	}

    /**
     * Retains the handle before storing it; disconnect releases the stored handle and resets it to
     * 0.
     */
    void setCatalogRef(int inCtgRef) {
        SDK.EdsRetain(inCtgRef);
        mCtgRef = inCtgRef;
    }
    
    public String getCameraName() {
        return mCameraName;
    }

    public void setCameraName(String name){
        mCameraName = name;
    }

    public String getSerialNaumber() {
        return mSerialNaumber;
    }
    
    public String getMacAddress() {
        return mMacAddress;
    }

    public void setMacAddress(String inMacAddress){
        mMacAddress = inMacAddress;
    }

    public String getCameraNickName() {
        return mCameraNickName;
    }

    public boolean isConnected() {
        return mIsConnected;
    }

    /**
     * Tells how the camera was detected, from the product ID given at construction; it says
     * nothing about whether a session is open.
     */
    public boolean isUsbConnected() {
        return (mProductId != null) && !mProductId.equals("");
    }
    
    public EOSProperty getAEMode() {
        return mAEMode;
    }

    public EOSProperty getDriveMode() {
        return mDriveMode;
    }

    public EOSProperty getMeteringMode() {
        return mMeteringMode;
    }

    public EOSProperty getAFMode() {
        return mAFMode;
    }

    public EOSProperty getAv() {
        return mAv;
    }

    public EOSDispInfo getAvDisp() {
        return mAvDisp;
    }

    public EOSProperty getTv() {
        return mTv;
    }

    public EOSDispInfo getTvDisp() {
        return mTvDisp;
    }

    public EOSProperty getISO() {
        return mISO;
    }

    public EOSDispInfo getISODisp() {
        return mISODisp;
    }

    public EOSProperty getExpComp() {
        return mExpComp;
    }

    public EOSProperty getImageQuality() {
        return mImageQuality;
    }

    public EOSProperty getWB() {
        return mWB;
    }

    public EOSProperty getEvfMode() {
        return mEvfMode;
    }

    public EOSProperty getEvfAfMode() {
        return mEvfAfMode;
    }

    public EOSDispInfo getMesComp() {
        return mMesComp;
    }

    public EOSDispInfo getCountDown() {
        return mCountDown;
    }

    /**
     * Returns null both when no database exists and while one exists but is not yet initialized,
     * so callers only see a complete database.
     */
    public EOSItemDatabase getCameraItemDatabase() {
        synchronized (this) {
            if ((mCameraItemDatabase != null) && !mCameraItemDatabase.getIsInitialized()) {
                return null;
            } else {
                return mCameraItemDatabase;
            }
        }
    }
    
    /**
     * Unlike the public getter this returns the database even before it is initialized, which the
     * object-event handlers need so they can add or refresh items while it is built.
     */
    EOSItemDatabase getCameraItemDatabasePrivate(){
        synchronized (this) {
            return mCameraItemDatabase;
        }
    }

    /**
     * The directory-item-created handler uses this to install an empty database when an item
     * arrives before any database exists.
     */
    void setCameraItemDatabasePrivate(EOSItemDatabase inItemDatabase){
        synchronized (this){
            mCameraItemDatabase = inItemDatabase;
        }
    }

    public List<EOSStorageInfo> getStorageInfoList() {
        return mStorageInfoList;
    }

    /**
     * Locks the property object so the null test and the cast see the same data; returns 0 while
     * the count is unknown.
     */
    public int getAvailableShots() {
        synchronized (mAvailableShots) {
            return (mAvailableShots.getData() != null) ? ((Integer)mAvailableShots.getData()).intValue() : 0;
        }
    }

    public int getBatteryLevel() {
        synchronized (mBatteryLevel) {
            return (mBatteryLevel.getData() != null) ? ((Integer)mBatteryLevel.getData()).intValue() : 0;
        }
    }

    public int getLockCount() {
        return mLockCount;
    }

    /**
     * Reads without a lock and returns null until the camera reports live-view state or
     * setLiveViewMode creates one.
     */
    public EOSData.EOSLiveViewState getLiveViewState() {
        return (EOSData.EOSLiveViewState)mLiveViewState.getData();
    }

    public int getRecord() {
        synchronized (mRecord) {
            return (mRecord.getData() != null) ? ((Integer)mRecord.getData()).intValue() : EOS_RECORD_TYPE_OFF;
        }
    }

    public int getShowLimitedState() {
        return EOS_SHOW_LIMITED_STATE_NORMAL;
    }

    /**
     * The mode is element 0 of the config array; 0 (ALL) is returned while the array is unset.
     */
    public int getShowLimitedMode() {
        synchronized (mShowImageConfig) {
            int mode = 0;
            if (mShowImageConfig.getData() != null) {
                mode = ((int[])mShowImageConfig.getData())[0];
            }
            return mode;
        }
    }

    public SparseArray<EOSData.EOSCustomFunction> getCustomFunction() {
        return mCustomFunction;
    }
    
    public int getLensStatus() {
        synchronized (mLensStatus) {
            return (mLensStatus.getData() != null) ? ((Integer)mLensStatus.getData()).intValue() : EOS_LENS_STATUS_NONE;
        }
    }

    /**
     * False for IDs getProperty does not map, for the gated group before enablePrivateKey, and for
     * mapped properties whose data has not arrived yet.
     */
    public boolean getIsPropertiesAvailable(int inPropertyID) {
        EOSProperty prop = getProperty(inPropertyID);
        if (prop != null) {
            synchronized (prop) {
                if (prop.getData() != null) {
                    return true;
                }
            }
        }
        return false;
    }

    public int getModelId() {
        return mModelID;
    }

    /**
     * Null until the camera reports the date; the UTC date is reachable through getProperty only
     * after enablePrivateKey.
     */
    public Date getUtcDate() {
        return (Date)mUtcDate.getData();
    }

    public EOSProperty getTimeZone() {
        return mTimeZone;
    }

    public int getSummerTime() {
        synchronized (mSummerTime) {
            return (mSummerTime.getData() != null) ? ((Integer)mSummerTime.getData()).intValue() : 0;
        }
    }

    public EOSProperty getAspect() {
        return mAspect;
    }
    
    public EOSProperty getNfc() {
        return mNfc;
    }

    public int getTempStatus() {
        synchronized (mTempStatus) {
            return (mTempStatus.getData() != null) ? ((Integer)mTempStatus.getData()).intValue() : 0;
        }
    }

    /**
     * DC cameras never support it; the listed models do not either. Every other model ID,
     * including -1 before connect, yields true.
     */
    public boolean getIsSupportResizeDownload() {
        boolean result = true;
        if(mIsDCCamera){
            result = false;
        }else{
            switch(mModelID){
                case MODELID_K169:
                case MODELID_K190:
                case MODELID_K218:
                case MODELID_K250:
                case MODELID_K261:
                case MODELID_K269:
                case MODELID_K281:
                case MODELID_K285:
                case EOSCamera.MODELID_K324:{
                    result = false;
                    break;
                }
            }
        }
        
        return result;
    }
    
    /**
     * The same model list as getIsSupportResizeDownload, but without the DC-camera check, so a DC
     * camera whose model is not listed yields true.
     */
    public boolean getIsSupportSetRating() {
        boolean result = true;
            switch(mModelID){
                case MODELID_K169:
                case MODELID_K190:
                case MODELID_K218:
                case MODELID_K250:
                case MODELID_K261:
                case MODELID_K269:
                case MODELID_K281:
                case MODELID_K285:
                case EOSCamera.MODELID_K324:{
                    result = false;
                    break;
                }
            }     
        return result;
    }
    
    /**
     * True only for the listed model IDs; false before connect, when mModelID is -1.
     */
    public boolean getIsSupportTouchAFPosition(){
        boolean result = false;
        
        switch(mModelID){
            case MODELID_EC384:
            case MODELID_K347:
            case MODELID_K355:
            case MODELID_EC374:
            case MODELID_K325:
            case MODELID_K393: 
            {
                result = true;
                break;
            }
        }
        
        return result;
    }
    
    /**
     * DC cameras always yield true; otherwise only the two listed model IDs do.
     */
    public boolean getIsSupportMPF(){
        boolean result = false;
        
        if(mIsDCCamera){
            result = true;
        } else{
            switch(mModelID){
                case MODELID_EC384:
                case MODELID_EC374: 
                {
                    result = true;
                    break;
                }
            }
        }
        
        return result;
    }
    
    
	/**
	 * Only K269 uses the three-setting variant; every other model, and an unknown one, gets the
	 * two-setting value.
	 */
	public int typeOfExpCompCfn(){
		int result = EOS_EXP_COMP_2_SETTING;
		switch(mModelID){
		case MODELID_K269:{
			result = EOS_EXP_COMP_3_SETTING;
			break;
		}
		}
		return result;
	}
	
	/**
	 * Both codes start at -1 so an unreported AE mode or Tv never counts as bulb. Each value is
	 * read under its own property's lock, one after the other.
	 */
	public boolean getIsBulbMode(){
		boolean result = false;
		int aeMode = -1;
                int tv = -1;
                synchronized (mAEMode) {
                    if (mAEMode.getData() != null) {
                        aeMode = ((Integer)mAEMode.getData()).intValue();
                    }
                }
                
                synchronized (mTv) {
                    if (mTv.getData() != null) {
                        tv = ((Integer)mTv.getData()).intValue();
                    }
                }
		
                // bulb AE mode, or manual mode with the bulb shutter speed
                if((aeMode == 4)||
                        ((aeMode == 3)&&
                        (tv == 12))){
                    result = true;
                }
                
		return result;
	}
	
	/**
	 * Returns a label only for extended ISO codes on the listed models, else null. For example
	 * K302 with 0x98 yields "H2", while 0x88 on K302 yields null because only the other model
	 * group maps it.
	 */
	public String getISOExtentionStr(int inISOVal){
		String result = null;

		switch(mModelID){
		case MODELID_K347:
		case MODELID_K325:
        case MODELID_K355:
        case MODELID_K393:
        case MODELID_EC384:
		case MODELID_EC374:{
			switch(inISOVal){
			case 0x00000088:{
				result = "H";
				break;
			}
			}
			break;
		}
		case MODELID_K302:{
			switch(inISOVal){
			case 0x00000090:{
				result = "H1";
				break;
			}
			case 0x00000098:{
				result = "H2";
				break;
			}
			}
			break;
		}		
		}
		return result;
	}
	
	/**
	 * Starts from the default value and overrides it per listed model; K302 is listed but keeps
	 * the default, and an unknown model also keeps it.
	 */
	public int getInitializeYear(){
		int result = 2012;
		
		switch(mModelID){
		case MODELID_K289:{
			result = 2015;
			break;
		}
		case MODELID_K347:
        case MODELID_K393:{
			result = 2015;
			break;
		}
		case MODELID_K325:
		case MODELID_K355:{
			result = 2013;
			break;
		}
		case MODELID_K302:{
			result = 2012;
			break;
		}
                case MODELID_EC384:
                case MODELID_EC374:{
                    result = 2015;
                    break;
                }
		}
		return result;
	}
        
        /**
         * True only for the listed AE mode codes; -1, used when the mode is unknown, matches none
         * of them.
         */
        public boolean getIsImageAEMode(){
                int aeMode = -1;
                boolean result = false;
                
                synchronized (mAEMode) {
                    if (mAEMode.getData() != null) {
                        aeMode = ((Integer)mAEMode.getData()).intValue();
                    }
                }
                
                switch(aeMode){
                case 9:
                case 10:
                case 11:
                case 12:
                case 13:
                case 14:
                case 15:
                case 19:
                case 22:
                case 23:
                case 24:{
                    result = true;
                    break;
                }
                }

                return result;
        }
        
	/**
	 * DC cameras and the listed models need exclusive use; all others allow concurrent use.
	 */
	public EOSCameraAppSyncUseType getTypeOfCameraAppSyncUse(){
		EOSCameraAppSyncUseType result = EOSCameraAppSyncUseType.EOS_CAMERA_APP_CONCURRENT_USE;
        
        if(mIsDCCamera){
            result = EOSCameraAppSyncUseType.EOS_CAMERA_APP_EXCLUSIVE_USE;
        } else{
            switch(mModelID){
                case MODELID_K347:
                case MODELID_K355:
                case MODELID_K393:
                case MODELID_EC384:
                case MODELID_EC374:{
                    result = EOSCameraAppSyncUseType.EOS_CAMERA_APP_EXCLUSIVE_USE;
                    break;
                }
            } 
        }
		return result;
	}
	
	/**
	 * Three model IDs report that the user cannot switch live view; every other model reports that
	 * they can.
	 */
	public int getTypeOfUserHadlingLvOnOff(){
		int result = USER_HANDLING_LV_ONOFF_ENABLE;
        
		switch(mModelID){
		case MODELID_K355:
        case MODELID_EC384:
        case MODELID_EC374: {
			result = USER_HANDLING_LV_ONOFF_UNABLE;
			break;
		}
		}
        
		return result;
	}

	/**
	 * The listed models report a 3-segment battery gauge, all others 4 segments.
	 */
	public int getTypeOfButterySegment(){
		int result = EOS_BUTTERY_SEGMENT_4SEG;
		switch(mModelID){
		case MODELID_K347:
		case MODELID_K355:
        case MODELID_K393:
        case MODELID_EC384:
        case MODELID_EC374:{
			result = EOS_BUTTERY_SEGMENT_3SEG;
			break;
		}
		}
		return result;
	}
	
	/**
	 * 1 for the two listed models, 0 otherwise.
	 */
	public int getTypeOfTimesetting(){
		int result = 0;
		switch(mModelID){
		case MODELID_EC384:
        case MODELID_EC374:{
			result = 1;
			break;
		}
		}
		return result;
	}
	
	/**
	 * The two listed models report 2304; every other model reports 1920.
	 */
	public int getTypeOfResizeSize(){
		int result = 1920;
		switch(mModelID){
		case MODELID_EC384:
        case MODELID_EC374:{
            result = 2304;
            break;
        }

		}
		return result;
	}
	
	/**
	 * The DC flag set in connect takes precedence over the model ID, so a DC camera is DC even
	 * when its model is listed here.
	 */
	public EOSCameraType getTypeOfCamera(){
	    EOSCameraType result = EOSCameraType.EOS_CAMERA_DSLR;
        
        if(mIsDCCamera){
            result = EOSCameraType.EOS_CAMERA_DC;
        }else{
            switch(mModelID){
                case MODELID_EC384:
                case MODELID_EC374:{
                    result = EOSCameraType.EOS_CAMERA_NEW_LEO;
                    break;
                }
            }     
        }
        
		return result;
	}
	
    public EOSProperty getCreativeFilter(){
        return mCreativeFilter;
    }
    
    /**
     * Goes through the public getter, so a database that is still building gives 0, the same as no
     * database.
     */
    public int getCtgFileState() {
        int result = 0;
        EOSItemDatabase db = getCameraItemDatabase();
        if (db != null) {
            result = db.getTargetStorage().hasCatalog() ? EOS_CtgFileState_Complete : EOS_CtgFileState_Building;
        }
        return result;
    }

    public EOSProperty getMovieSetting() {
        return mMovieSetting;
    }
    
    public EOSProperty getContinuousAf(){
        return mContinuousAf;
    }
    
    public EOSProperty getMmovieServoAf(){
        return mMovieServoAf;
    }

    public EOSProperty getMirrorUp() {
        return mMirrorUp;
    }

	/**
	 * Filled when the camera sends its transfer info event; null until then.
	 */
	public EOSData.EOSImportData getImportData(){
		return mImportData;
	}
	
	void setImportData(EOSData.EOSImportData importData){
		mImportData = importData;
	}
	
	/**
	 * Only the touch-transfer state event sets this to true; it stays true until a caller clears
	 * it with the setter.
	 */
	public boolean getTouchTranceState(){
		return mTouchTranceState;
	}
	
	public void setTouchTranceState(boolean bState){
		mTouchTranceState = bState;
	}
	
    boolean getIsDCCamera() {
        return mIsDCCamera;
    }
    
    public EOSProperty getDCZoom(){
        return mDCZoom;
    }
    
    public EOSProperty getDCStrobe(){
        return mDCStrobe;
    }
	
    /**
     * The pattern shared by most operations starts here: not connected returns NOTCONNECTEDERROR
     * and nothing is queued. With execSync the processor's result is returned; otherwise NOERR
     * returns at once and the real result reaches inOperation from the completion.
     */
    public EOSError notifyEstimateNumberOfImport(int inImportNum, boolean execSync, EOSCompleteOperation inOperation) {
        EOSError err = EOSError.NOERR;
        try {
            // Throws out of the try, so the catch below turns this into the returned error before
            // any command exists.
            EOSException.throwIf_(!mIsConnected, EOSError.NOTCONNECTEDERROR);
            final EOSCompleteOperation userOperation = inOperation;
            EOSNotifyEstimateNumberOfImportCommand cmd = new EOSNotifyEstimateNumberOfImportCommand(this, inImportNum);
            cmd.setLevel(2);
            cmd.setCompletion(new EOSCommandCompletion(){
                public void commandCompletion(EOSCommand inCommand) {
                    if (userOperation != null) {
                        userOperation.handleComplete(inCommand.getError());
                    }
                }
            });

	    // The completion calls inOperation in both modes, so a synchronous caller gets both the
	    // return value and the callback.
	    if(execSync){
                err = EOSCommandProcessor.getInstance().sendCommand(cmd);
            }else{
                EOSCommandProcessor.getInstance().postCommand(cmd);
            }
            
        } catch (EOSException e){
            err = e.getError();
        } catch (Exception ex) {
            err = EOSError.UNKNOWNERROR;
        }

        return err;
    }

    /**
     * Sends the constant's integer, so EOS_NOTIFY_FINISH_CANCEL sends 0x10000003.
     */
    public EOSError notifyFinish(EOSNotifyFinishType inReason, boolean execSync, EOSCompleteOperation inOperation) {
        EOSError err = EOSError.NOERR;
        try {
            EOSException.throwIf_(!mIsConnected, EOSError.NOTCONNECTEDERROR);
            final EOSCompleteOperation userOperation = inOperation;
            // inReason must be non-null; a null reason throws here and ends as UNKNOWNERROR.
            EOSNotifyFinishCommand cmd = new EOSNotifyFinishCommand(this, inReason.getValue());
            cmd.setLevel(2);
            cmd.setCompletion(new EOSCommandCompletion(){
                public void commandCompletion(EOSCommand inCommand) {
                    if (userOperation != null) {
                        userOperation.handleComplete(inCommand.getError());
                    }
                }
            });
            if(execSync){
                err = EOSCommandProcessor.getInstance().sendCommand(cmd);
            }else{
                EOSCommandProcessor.getInstance().postCommand(cmd);
            }
            
        } catch (EOSException e){
            err = e.getError();
        } catch (Exception ex) {
            err = EOSError.UNKNOWNERROR;
        }

        return err;
    }

    /**
     * Same queuing pattern as notifyEstimateNumberOfImport, carrying the number already imported.
     */
    public EOSError notifyNumberOfImported(int inImportedNum, boolean execSync, EOSCompleteOperation inOperation) {
        EOSError err = EOSError.NOERR;
        try {
            EOSException.throwIf_(!mIsConnected, EOSError.NOTCONNECTEDERROR);
            final EOSCompleteOperation userOperation = inOperation;
            EOSNotifyNumberOfImportedCommand cmd = new EOSNotifyNumberOfImportedCommand(this, inImportedNum);
            cmd.setLevel(2);
            cmd.setCompletion(new EOSCommandCompletion(){
                public void commandCompletion(EOSCommand inCommand) {
                    if (userOperation != null) {
                        userOperation.handleComplete(inCommand.getError());
                    }
                }
            });
            if(execSync){
                err = EOSCommandProcessor.getInstance().sendCommand(cmd);
            }else{
                EOSCommandProcessor.getInstance().postCommand(cmd);
            }
            
        } catch (EOSException e){
            err = e.getError();
        } catch (Exception ex) {
            err = EOSError.UNKNOWNERROR;
        }

        return err;
    }

    /**
     * Unlike its siblings this runs the command itself through execute instead of the processor
     * queue; execSync false marks the command as concurrent.
     */
    public EOSError notifySizeOfPartialDataTransfer(long inImportSize, long inDownloadedSize, boolean execSync, EOSCompleteOperation inOperation) {
        EOSError err = EOSError.NOERR;
        try {
            EOSException.throwIf_(!mIsConnected, EOSError.NOTCONNECTEDERROR);
            final EOSCompleteOperation userOperation = inOperation;
            EOSNotifySizeOfPartialDataTransferCommand cmd = new EOSNotifySizeOfPartialDataTransferCommand(this, inImportSize, inDownloadedSize);
            cmd.setLevel(2);
            cmd.setCompletion(new EOSCommandCompletion(){
                public void commandCompletion(EOSCommand inCommand) {
                    if (userOperation != null) {
                        userOperation.handleComplete(inCommand.getError());
                    }
                }
            });
            // The error returned here only covers building and starting the command; the transfer
            // result reaches inOperation through the completion.
            if(cmd != null){
                cmd.setIsConcurrent(!execSync);
                cmd.execute();
            }
        } catch (EOSException e){
            err = e.getError();
        } catch (Exception ex) {
            err = EOSError.UNKNOWNERROR;
        }

        return err;
    }

    /**
     * A null property, or a property with no data, returns PARAMERROR before anything is sent. The
     * command takes the ID, type and current data of inProperty, so callers set the wanted value
     * on a property object first.
     */
    public EOSError setPropertyData(final EOSProperty inProperty, boolean execSync, EOSCompleteOperation inOperation) {
        EOSError err = EOSError.NOERR;
        try {
            EOSException.throwIf_(!mIsConnected, EOSError.NOTCONNECTEDERROR);
            // The property need not be one of this camera's cached objects; preview and record
            // pass freshly built ones.
            EOSException.throwIfNull_(inProperty, EOSError.PARAMERROR);
            EOSException.throwIfNull_(inProperty.getData(), EOSError.PARAMERROR);
            final EOSCompleteOperation userOperation = inOperation;
            EOSSetPropertyCommand cmd = new EOSSetPropertyCommand(this, inProperty.getPropertyID(), inProperty.getDataType(), inProperty.getData());
            cmd.setLevel(2);
            cmd.setCompletion(new EOSCommandCompletion(){
                public void commandCompletion(EOSCommand inCommand) {
                    EOSSetPropertyCommand cmd = (EOSSetPropertyCommand)inCommand;
                    // On failure it re-broadcasts the cached property so listeners can show the
                    // value the camera still holds; on success no change event is fired from here.
                    if(cmd.getError().getErrorID() != 0){
                        notifyPropertyChanged(cmd.getPropertyID());
                    }
                    if (userOperation != null) {
                        userOperation.handleComplete(cmd.getError());
                    }

                }
            });

            if(execSync){
                err = EOSCommandProcessor.getInstance().sendCommand(cmd);
            }else{
                EOSCommandProcessor.getInstance().postCommand(cmd);
            }
        } catch (EOSException e){
            err = e.getError();
        } catch (Exception ex) {
            err = EOSError.UNKNOWNERROR;
        }

        return err;
    }
    
    /**
     * Same queuing pattern; the completion refreshes listeners from the cached property whether or
     * not the read succeeded.
     */
    public EOSError getPropertyData(int inPropertyID, boolean execSync, EOSCompleteOperation inOperation){
        EOSError err = EOSError.NOERR;
        try{
            EOSException.throwIf_( !mIsConnected, EOSError.NOTCONNECTEDERROR );
            final EOSCompleteOperation userOperation = inOperation;
            EOSGetPropertyCommand cmd = new EOSGetPropertyCommand(this, inPropertyID);
            cmd.setLevel(2);
            cmd.setCompletion(new EOSCommandCompletion(){
                public void commandCompletion(EOSCommand inCommand){
                    EOSGetPropertyCommand cmd = (EOSGetPropertyCommand)inCommand;
                    // notifyPropertyChanged does nothing for IDs getProperty does not map, so an
                    // unknown ID only reaches the caller's callback.
                    notifyPropertyChanged(cmd.getPropertyID());
                    if(userOperation != null){
                        userOperation.handleComplete(inCommand.getError());
                    }
                }                
            });
            if(execSync){
                err = EOSCommandProcessor.getInstance().sendCommand(cmd);
            }else{
                EOSCommandProcessor.getInstance().postCommand(cmd);
            }
            
        } catch (EOSException e) {
            err = e.getError();
        } catch (Exception ex) {
            err = EOSError.UNKNOWNERROR;
        }
        return err;
    }
    /**
     * Builds the item database for one storage. It is always posted, so NOERR only means the build
     * was queued; the database appears later with a DATABASE_INIT_COMPLETE event.
     */
    public EOSError initCameraItemDatabase(EOSStorageInfo inStorageInfo) {
        EOSError err = EOSError.NOERR;
        try {
            EOSException.throwIf_(!mIsConnected, EOSError.NOTCONNECTEDERROR);
            // A second call after a database finished initializing returns SEQUENCEERROR; a
            // database that is still building does not block a new request.
            EOSException.throwIf_((mCameraItemDatabase != null) && mCameraItemDatabase.getIsInitialized(), EOSError.SEQUENCEERROR);
            EOSException.throwIfNull_(inStorageInfo, new EOSError(EOSError.ErrorType.EOS_ERR_TYPE_SDK, EOSError.EOS_ERR_INIT_DATABASE_NOT_EXSIST_TARGET));
            final EOSStorageInfo targetStorageInfo = inStorageInfo;
            final boolean hasCatalog = inStorageInfo.hasCatalog();
            // Limited show modes need the catalog, so a storage without one fails here with the
            // same error as a missing storage.
            EOSException.throwIf_((getShowLimitedMode() != EOS_SHOW_LIMITED_MODE_ALL) && !hasCatalog, new EOSError(EOSError.ErrorType.EOS_ERR_TYPE_SDK, EOSError.EOS_ERR_INIT_DATABASE_NOT_EXSIST_TARGET));
            
            // Reads the directory tree of the storage's volume; the item list is taken from the
            // command in the completion.
            EOSDirectoryTreeCommand cmd = new EOSDirectoryTreeCommand(this, inStorageInfo.getVolumeRef(), 0);
            cmd.setLevel(2);
            cmd.setCompletion(new EOSCommandCompletion() {
                public void commandCompletion(EOSCommand inCommand) {
                    EOSDirectoryTreeCommand cmd = (EOSDirectoryTreeCommand)inCommand;
                    // If the camera disconnected or the read failed, nothing is replaced and no
                    // event fires, so the caller gets no completion signal.
                    if (cmd.getCamera().isConnected() && (cmd.getError().getErrorID() == 0)) {
                        EOSItemDatabase.EOSShowLimitedInfo showLimitedInfo = null;
                        // Limited-display info is only built when the show-image config is known;
                        // otherwise the database gets null for it.
                        if (mShowImageConfig.getData() != null) {
                            int diffTime = (getTimeZone().getData() != null) ? ((Integer)getTimeZone().getData()).intValue() : 0;
                            // Keeps the low 16 bits, which the next lines treat as minutes; for
                            // example 0x0001021C becomes 0x021C, which is 540.
                            diffTime &= 0xffff;
                            // For example, 540 gives 540 * 60 = 32400 s, which is 9 h.
                            long seconds = diffTime * 60;
                            // Summer time adds one hour, so 540 minutes with summer time gives
                            // 32400 + 3600 = 36000 s.
                            if (getSummerTime() == 1) {
                                seconds += 60 * 60;
                            }
                            // Without the camera's UTC date (it is read only after enablePrivateKey),
                            // the phone's clock stands in for the camera's.
                            Date localTime = new Date(((getUtcDate() != null) ? getUtcDate().getTime() : System.currentTimeMillis()) + seconds * 1000);
                            showLimitedInfo = new EOSItemDatabase.EOSShowLimitedInfo((int[])mShowImageConfig.getData(), localTime);
                        }
                        synchronized (this) {
                            // Replaces any earlier database, and its items are set before the
                            // event below publishes it.
                            mCameraItemDatabase = new EOSItemDatabase(targetStorageInfo, showLimitedInfo);
                            mCameraItemDatabase.setItems(cmd.getItemList());
                        }
                        // The event carries the database just stored, which is now initialized and
                        // visible through getCameraItemDatabase.
                        EOSEvent event = new EOSEvent(EOSEvent.EventID.EOS_EVENT_DATABASE_INIT_COMPLETE, mCameraItemDatabase);
                        EOSEventBroadcaster.getInstance().fireEvent(EOSEvent.EventType.EOS_CAMERA_EVENT, ((EOSCameraCommand)inCommand).getCamera(), event);
                        // If the catalog appeared while the tree was read, the catalog-complete
                        // handling runs now. That handler releases the volume handle it gets, so
                        // the handle is retained first.
                        if (!hasCatalog && targetStorageInfo.hasCatalog()) {
                            SDK.EdsRetain(targetStorageInfo.getVolumeRef());
                            handleCtgInfoCheckCompleted(targetStorageInfo.getVolumeRef());
                        }

                    }
                }
            }
        );
            EOSCommandProcessor.getInstance().postCommand(cmd);
        } catch (EOSException e) {
            err = e.getError();
        } catch (Exception ex) {
            err = EOSError.UNKNOWNERROR;
        }

        return err;
    }
    
    /**
     * Maps inType and autofocus onto the shutter parameter; OFF keeps 0 whatever autofocus is.
     * Non-DC cameras queue the command at level 1 and DC cameras at level 2.
     */
    public EOSError shooting(EOSShootType inType, final boolean autofocus, boolean execSync, EOSCompleteOperation inOperation){
        EOSError err = EOSError.NOERR;
        int parameter = 0;
        try{
            EOSException.throwIf_(!mIsConnected, EOSError.NOTCONNECTEDERROR );
            if( inType == EOSShootType.EOS_SHOOT_TYPE_HALFWAY ){
                if(autofocus){
                    parameter = 1;
                }else{
                    parameter = 0x10001;
                }
            }else if(inType == EOSShootType.EOS_SHOOT_TYPE_COMPLETELY){
                if(autofocus){
                    parameter = 3;
                }else{
                    parameter = 0x10003;
                }                
            }
	            
            final EOSCompleteOperation userOperation = inOperation;
            EOSPressingShutterButtonCommand cmd = new EOSPressingShutterButtonCommand(this, parameter);
            // The level is read by EOSCommandProcessor; this class only chooses it per camera
            // type.
            int defaultLevel = 1;
            if(mIsDCCamera){
                defaultLevel = 2;
            }
            cmd.setLevel( defaultLevel );
            cmd.setCompletion(new EOSCommandCompletion(){
                public void commandCompletion(EOSCommand inCommand){
                    if(userOperation != null){
                        userOperation.handleComplete(inCommand.getError());
                    }
                }
            });
            
            if(execSync){
                err = EOSCommandProcessor.getInstance().sendCommand(cmd);
            }else{
                EOSCommandProcessor.getInstance().postCommand(cmd);
            }
            
        } catch (EOSException e) {
            err = e.getError();
        } catch (Exception ex) {
            err = EOSError.UNKNOWNERROR;
        }
        return err;
    }
    
    /**
     * Goes through setPropertyData, so it gets the same connection check and failure re-broadcast;
     * inOnof becomes the value of property 1284.
     */
    public EOSError preview(int inOnof, boolean execSync, EOSCompleteOperation inOperation){
        EOSProperty property = EOSProperty.newInstanceProperty(
                1284,
                EOSProperty.EOSDataType.EOS_DATA_TYPE_UINT32,
                inOnof);
        return setPropertyData(property, execSync, inOperation);
    }

    /**
     * An on-request while the last successful request turned AF on fails with SDK error
     * 0x10000202; an off-request is always sent.
     */
    public EOSError autofocus(int inOnof, boolean execSync, EOSCompleteOperation inOperation) {
        EOSError err = EOSError.NOERR;
        final int onoff = inOnof;
        try {
            EOSException.throwIf_(!mIsConnected, EOSError.NOTCONNECTEDERROR);
            // Checks the state left by earlier completions, so two on-requests queued before
            // either finishes both pass this test.
            EOSException.throwIf_((mAfRequestState == EOS_AFREQUEST_STATE_ON) && (onoff != EOS_AFREQUEST_STATE_OFF), new EOSError(EOSError.ErrorType.EOS_ERR_TYPE_SDK, 0x10000202));
            
            final EOSCompleteOperation userOperation = inOperation;
            EOSEvfAFCommand cmd = new EOSEvfAFCommand(this, inOnof);
            cmd.setLevel(2);
            cmd.setCompletion(new EOSCommandCompletion(){
                public void commandCompletion( EOSCommand inCommand ) {
                    // The state only changes on success, so a failed off-request leaves AF
                    // recorded as on.
                    if (inCommand.getError().getErrorID() == 0) {
                        if (onoff == EOS_AFREQUEST_STATE_OFF) {
                            mAfRequestState = EOS_AFREQUEST_STATE_OFF;
                        } else {
                            mAfRequestState = EOS_AFREQUEST_STATE_ON;
                        }
                    }
                    if (userOperation != null) {
                        userOperation.handleComplete(inCommand.getError());
                    }
                }
            });

            if(execSync){
                err = EOSCommandProcessor.getInstance().sendCommand(cmd);
            }else{
                EOSCommandProcessor.getInstance().postCommand(cmd);
            }
        } catch (EOSException e) {
            err = e.getError();
        } catch (Exception ex) {
            err = EOSError.UNKNOWNERROR;
        }        
        
        return err;
    }
    
    /**
     * Clears or sets the sync bit in inType before sending: type 6 with sync becomes 7, and type 7
     * without sync becomes 6. On success it starts or stops EOSLiveViewManager to match.
     */
    public EOSError liveView(boolean inOnoff, int inType, boolean sync, boolean execSync, EOSCompleteOperation inOperation) {
        EOSError err = EOSError.NOERR;
        final boolean onoff = inOnoff;
        final int lvType = inType;

        try {
            EOSException.throwIf_(!mIsConnected, EOSError.NOTCONNECTEDERROR);
            
            // bit 0 of the live view type is the sync flag
            int copyType;
            if(sync){
                copyType = lvType | 1;
            }else{
                copyType = lvType & ~1;
            }
            final EOSCompleteOperation userOperation = inOperation;
            EOSEvfCommand cmd = new EOSEvfCommand(this, onoff, copyType);
            cmd.setLevel(2);
            cmd.setCompletion(new EOSCommandCompletion(){
                public void commandCompletion( EOSCommand inCommand ) {
                    // A failed command leaves EOSLiveViewManager untouched, so its state still
                    // matches the last successful request.
                    if (inCommand.getError().getErrorID() == 0) {
                        if (onoff) {
                            EOSLiveViewManager.getInstance().startLiveView();
                        } else {
                            EOSLiveViewManager.getInstance().stopLiveView();
                        }
                        EOSLiveViewManager.getInstance().conditionUpdate();
                    }

                    if (userOperation != null) {
                        userOperation.handleComplete(inCommand.getError());
                    }
                }
            });

            if(execSync){
                err = EOSCommandProcessor.getInstance().sendCommand(cmd);
            }else{
                EOSCommandProcessor.getInstance().postCommand(cmd);
            }
        } catch (EOSException e) {
            err = e.getError();
        } catch (Exception ex) {
            err = EOSError.UNKNOWNERROR;
        }

        return err;
    }
    
    /**
     * Changes only the local live-view state and tells EOSLiveViewManager to re-check; nothing is
     * sent to the camera.
     */
    public EOSError setLiveViewMode(int inMode) {
        EOSError err = EOSError.NOERR;

        try {
            EOSException.throwIf_(!mIsConnected, EOSError.NOTCONNECTEDERROR);
            EOSException.throwIfNull_(mLiveViewState, EOSError.MEMORYERROR);

            // Before the camera reports any live-view state, a default state built from 0 is
            // created so the mode has somewhere to live.
            if(mLiveViewState.getData() == null){
                mLiveViewState.setData(new EOSData.EOSLiveViewState(0));
            }
            ((EOSData.EOSLiveViewState)mLiveViewState.getData()).setLiveViewMode(inMode);
            EOSLiveViewManager.getInstance().conditionUpdate();
        } catch (EOSException e) {
            err = e.getError();
        } catch (Exception ex) {
            err = EOSError.UNKNOWNERROR;
        }

        return err;
    }

    /**
     * Writes property 1296, the same ID as mRecord, through setPropertyData.
     */
    public EOSError record(int inOnoff, boolean execSync, EOSCompleteOperation inOperation){
        EOSProperty property = EOSProperty.newInstanceProperty(
                1296,
                EOSProperty.EOSDataType.EOS_DATA_TYPE_UINT32,
                inOnoff);
        return setPropertyData(property, execSync, inOperation);
    }

    /**
     * Same queuing pattern; the camera receives one value, the sum of inDev and inStep.
     */
    public EOSError driveLens(int inDev, int inStep, boolean execSync, EOSCompleteOperation inOperation) {
        EOSError err = EOSError.NOERR;

        try {
            EOSException.throwIf_(!mIsConnected, EOSError.NOTCONNECTEDERROR);
            
            final EOSCompleteOperation userOperation = inOperation;
            // Because the two arguments are added, a caller combines a direction value and a step
            // value whose sum forms the command parameter.
            EOSDriveLensCommand cmd = new EOSDriveLensCommand(this, inDev+inStep );
            cmd.setLevel( 2 );
            cmd.setCompletion( new EOSCommandCompletion(){
                public void commandCompletion( EOSCommand inCommand ){
                    if( userOperation != null ){
                        userOperation.handleComplete(inCommand.getError());
                    }
                }
            });
            if(execSync){
                err = EOSCommandProcessor.getInstance().sendCommand( cmd );
            }else{
                EOSCommandProcessor.getInstance().postCommand( cmd );
            }
        }catch( EOSException e ) {
            err = e.getError();
        }catch( Exception ex ){
            err = EOSError.UNKNOWNERROR;
        }
        return err;
    }
    
    /**
     * Passes a null path, so the completion records the downloaded file's path on the item.
     */
    public EOSError downloadImage(EOSItem inItem, boolean execSync, EOSCompleteOperation inOperation, EOSProgressOperation inProgress) {
        return downloadImage(inItem, execSync, null, inOperation, inProgress);
    }
    
    /**
     * Per-item image state runs NONE or DONE, then WAIT, then DONE or NONE, and a request in any
     * other state is refused with DOWNLOADING_SAME_ITEM. Level 3 is used for full image downloads.
     */
    public EOSError downloadImage(EOSItem inItem, boolean execSync, String inPath, EOSCompleteOperation inOperation, EOSProgressOperation inProgress) {
        EOSError err = EOSError.NOERR;

        try {
            EOSException.throwIf_(!mIsConnected, EOSError.NOTCONNECTEDERROR);
            EOSException.throwIfNull_(inItem, new EOSError(EOSError.ErrorType.EOS_ERR_TYPE_SDK, 0x10000203));
            
            // Image state is shared with downloadPreview, downloadResizeImage and
            // downloadPartialMovie, so only one of them can run per item at a time.
            EOSItem.DownloadState state = inItem.getDownloadStateImage();
            EOSException.throwIf_(!(state == EOSItem.DownloadState.EOS_DOWNLOAD_STATE_NONE || state == EOSItem.DownloadState.EOS_DOWNLOAD_STATE_DONE), new EOSError(EOSError.ErrorType.EOS_ERR_TYPE_SDK, EOSError.EOS_ERR_DOWNLOADING_SAME_ITEM));
            // WAIT is set before the cancel check so that check's failure is undone by the reset
            // after the catch.
            inItem.setDownloadStateImage(EOSItem.DownloadState.EOS_DOWNLOAD_STATE_WAIT);
            
            // While an image-kind cancel is running its counter is above zero and new requests
            // fail as COMMAND_CANCELED.
            if(mRszComdLockCount.get() > 0){
                EOSException.throwIfSDKError_(EOSError.EOS_ERR_COMMAND_CANCELED);
            }
            
            EOSDownloadImageCommand cmd = new EOSDownloadImageCommand(this, inItem, inPath, inProgress);
            cmd.setLevel(3);
            final EOSCompleteOperation userOperation = inOperation;
            final String path = inPath;
            cmd.setCompletion(new EOSCommandCompletion() {
                @Override
                public void commandCompletion(EOSCommand inCommand) {
                    if (cmd.getError().getErrorID() == 0) {
                        // With a caller-chosen path the item keeps no image path, so the local
                        // cache logic does not treat that file as its own.
                        if (path != null) {
                            cmd.getItem().setImagePath(null);
                        } else {
                            cmd.getItem().setImagePath(cmd.getImagePath());
                        }
                        cmd.getItem().setDownloadStateImage(EOSItem.DownloadState.EOS_DOWNLOAD_STATE_DONE);
                        cmd.getItem().setDownloadedType(EOSItem.DownloadedType.EOS_DOWNLOADED_TYPE_ORIGINAL);
                        EOSEvent event = new EOSEvent(EOSEvent.EventID.EOS_EVENT_DOWNLOAD_IMAGE, cmd.getItem());
                        EOSEventBroadcaster.getInstance().fireEvent(EOSEvent.EventType.EOS_CAMERA_EVENT, ((EOSCameraCommand)inCommand).getCamera(), event);
                    }else if(cmd.getError().getErrorID() == EOSError.EOS_ERR_DOWNLOAD_USER_CANCELED ){
                        // A user cancel drops any earlier path as well, so the item ends with no
                        // image.
                        cmd.getItem().setDownloadStateImage(EOSItem.DownloadState.EOS_DOWNLOAD_STATE_NONE);
                        cmd.getItem().setImagePath(null);
                    } else {
                        // Other failures fall back to DONE only when an earlier download left a
                        // path, otherwise NONE.
                        cmd.getItem().setDownloadStateImage((cmd.getItem().getImagePath() != null) ? EOSItem.DownloadState.EOS_DOWNLOAD_STATE_DONE : EOSItem.DownloadState.EOS_DOWNLOAD_STATE_NONE);
                    }
                    if (userOperation != null) {
                        userOperation.handleComplete(inCommand.getError());
                    }
                }
            });
            
            if(execSync){
                err = EOSCommandProcessor.getInstance().sendCommand(cmd);
            }else{
                EOSCommandProcessor.getInstance().postCommand(cmd);
            }
        } catch (EOSException e) {
            err = e.getError();
        } catch (Exception ex) {
            err = EOSError.UNKNOWNERROR;
        }
        // Covers errors raised before queuing and synchronous failures. DOWNLOADING_SAME_ITEM is
        // skipped because the state belongs to the download already running; an async request
        // returns NOERR, so nothing is reset.
        if ((err.getErrorID() != 0) && (err.getErrorID() != EOSError.EOS_ERR_DOWNLOADING_SAME_ITEM) && (inItem != null)) {
            inItem.setDownloadStateImage((inItem.getImagePath() != null) ? EOSItem.DownloadState.EOS_DOWNLOAD_STATE_DONE : EOSItem.DownloadState.EOS_DOWNLOAD_STATE_NONE);
        }
        
        return err;
    }

    /**
     * Public entry: a first attempt at level 2, not cancelled.
     */
    public EOSError downloadThumbnail(EOSItem inItem, boolean execSync, EOSCompleteOperation inOperation) {
        return downloadThumbnail(inItem, execSync, false, false, inOperation);
    }
    
    /**
     * Retries re-enter here from the completion with inRetry true and the finished command's
     * cancel flag, so a cancel that arrived while busy ends the chain as USER_CANCELED.
     */
    private EOSError downloadThumbnail(EOSItem inItem, boolean execSync, boolean inRetry, boolean inCancel, EOSCompleteOperation inOperation) {
        EOSError err = EOSError.NOERR;

        try {
            EOSException.throwIf_(!mIsConnected, EOSError.NOTCONNECTEDERROR);
            EOSException.throwIfNull_(inItem, new EOSError(EOSError.ErrorType.EOS_ERR_TYPE_SDK, 0x10000203));
            
            EOSItem.DownloadState state = inItem.getDownloadStateThumbnail();
            EOSException.throwIf_(!(state == EOSItem.DownloadState.EOS_DOWNLOAD_STATE_NONE || state == EOSItem.DownloadState.EOS_DOWNLOAD_STATE_DONE), new EOSError(EOSError.ErrorType.EOS_ERR_TYPE_SDK, EOSError.EOS_ERR_DOWNLOADING_SAME_ITEM));
            // Placed after the state check and before WAIT, so a cancelled retry fails and the
            // reset below sets the state from the thumbnail path.
            EOSException.throwIf_(inCancel, new EOSError(EOSError.ErrorType.EOS_ERR_TYPE_SDK, EOSError.EOS_ERR_DOWNLOAD_USER_CANCELED));
            inItem.setDownloadStateThumbnail(EOSItem.DownloadState.EOS_DOWNLOAD_STATE_WAIT);
            
            if(mThmComdLockCount.get() > 0){
                EOSException.throwIfSDKError_(EOSError.EOS_ERR_COMMAND_CANCELED);
            }
            
            final EOSCompleteOperation userOperation = inOperation;
            final boolean isSync = execSync;
            EOSDownloadThumbCommand cmd = new EOSDownloadThumbCommand(this, inItem);
            // Retries are queued at level 1, first attempts at level 2.
            cmd.setLevel(inRetry ? 1 : 2);
            cmd.setCompletion(new EOSCommandCompletion() {

                public void commandCompletion(EOSCommand inCommand) {
                    EOSDownloadThumbCommand cmd = (EOSDownloadThumbCommand) inCommand;
                    EOSError err = cmd.getError();
                    // On success the item gets its thumbnail path, DONE state and type, and the
                    // event carries the item together with the decoded image.
                    if (err.getErrorID() == 0) {
                        cmd.getItem().setThumbnailPath(cmd.getThumbnailPath());
                        cmd.getItem().setDownloadStateThumbnail(EOSItem.DownloadState.EOS_DOWNLOAD_STATE_DONE);
                        cmd.getItem().setDownloadedType(EOSItem.DownloadedType.EOS_DOWNLOADED_TYPE_THUMBNAIL);
                        cmd.getItem().setItemSupport(1);
                        EOSEvent event = new EOSEvent(EOSEvent.EventID.EOS_EVENT_DOWNLOAD_THUMBNAIL, new EOSData.EOSDownloadThumbnail(cmd.getItem(), cmd.getImage()));
                        EOSEventBroadcaster.getInstance().fireEvent(EOSEvent.EventType.EOS_CAMERA_EVENT, cmd.getCamera(), event);
                    } else if (err.getErrorID() == EOSError.EOS_ERR_MEMORYSTATUS_NOTREADY) {
                        // busy: retry the thumbnail download
                        cmd.getItem().setDownloadStateThumbnail(EOSItem.DownloadState.EOS_DOWNLOAD_STATE_NONE);
                        // err now holds the result of queuing the retry, not the busy error; the
                        // state was set back to NONE first so the retry passes the state check.
                        err = downloadThumbnail(cmd.getItem(), isSync, true, cmd.isCancel(), userOperation);
                    } else {
                        cmd.getItem().setDownloadStateThumbnail((cmd.getItem().getThumbnailPath() != null) ? EOSItem.DownloadState.EOS_DOWNLOAD_STATE_DONE : EOSItem.DownloadState.EOS_DOWNLOAD_STATE_NONE);
                    }
                    // The callback is skipped only when err is still the busy error, which happens
                    // when the retry itself returned busy.
                    if ((userOperation != null) && (err.getErrorID() != EOSError.EOS_ERR_MEMORYSTATUS_NOTREADY)) {
                        userOperation.handleComplete(err);
                    }

                }
            });

            if(execSync){
                err = EOSCommandProcessor.getInstance().sendCommand(cmd);
            }else{
                EOSCommandProcessor.getInstance().postCommand(cmd);
            }
        } catch (EOSException e) {
            err = e.getError();
        } catch (Exception ex) {
            err = EOSError.UNKNOWNERROR;
        }
        // Same reset as the image downloads, applied to thumbnail state.
        if ((err.getErrorID() != 0) && (err.getErrorID() != EOSError.EOS_ERR_DOWNLOADING_SAME_ITEM) && (inItem != null)) {
            inItem.setDownloadStateThumbnail((inItem.getThumbnailPath() != null) ? EOSItem.DownloadState.EOS_DOWNLOAD_STATE_DONE : EOSItem.DownloadState.EOS_DOWNLOAD_STATE_NONE);
        }

        return err;
    }
    
    /**
     * Only items whose name ends in CR2, ignoring case, are accepted; the preview shares the image
     * state and the image-kind cancel counter.
     */
    public EOSError downloadPreview(EOSItem inItem, boolean execSync, EOSCompleteOperation inOperation) {
        EOSError err = EOSError.NOERR;

        try {
            EOSException.throwIf_(!mIsConnected, EOSError.NOTCONNECTEDERROR);
            EOSException.throwIfNull_(inItem, new EOSError(EOSError.ErrorType.EOS_ERR_TYPE_SDK, 0x10000203));
            // The suffix comes from the item name through EOSItem.getSuffix, so a file with
            // another extension fails before any state changes.
            EOSException.throwIf_(!EOSItem.getSuffix(inItem.getItemName()).equalsIgnoreCase("CR2"), new EOSError(EOSError.ErrorType.EOS_ERR_TYPE_SDK, EOSError.EOS_ERR_REQEST_DOWNLOAD_NOT_CR2_ITEM));
            
            EOSItem.DownloadState state = inItem.getDownloadStateImage();
            EOSException.throwIf_(!(state == EOSItem.DownloadState.EOS_DOWNLOAD_STATE_NONE || state == EOSItem.DownloadState.EOS_DOWNLOAD_STATE_DONE), new EOSError(EOSError.ErrorType.EOS_ERR_TYPE_SDK, EOSError.EOS_ERR_DOWNLOADING_SAME_ITEM));
            inItem.setDownloadStateImage(EOSItem.DownloadState.EOS_DOWNLOAD_STATE_WAIT);
            
            // Uses the same counter as full image downloads because an image cancel also lists the
            // preview command.
            if(mRszComdLockCount.get() > 0){
                EOSException.throwIfSDKError_(EOSError.EOS_ERR_COMMAND_CANCELED);
            }
            
            EOSDownloadPreviewCommand cmd = new EOSDownloadPreviewCommand(this, inItem);
            cmd.setLevel(3);
            final EOSCompleteOperation userOperation = inOperation;
            cmd.setCompletion(new EOSCommandCompletion() {
                @Override
                public void commandCompletion(EOSCommand inCommand) {
                    if (cmd.getError().getErrorID() == 0) {
                        cmd.getItem().setImagePath(cmd.getImagePath());
                        cmd.getItem().setDownloadStateImage(EOSItem.DownloadState.EOS_DOWNLOAD_STATE_DONE);
                        cmd.getItem().setDownloadedType(EOSItem.DownloadedType.EOS_DOWNLOADED_TYPE_PREVIEW);
                        EOSEvent event = new EOSEvent(EOSEvent.EventID.EOS_EVENT_DOWNLOAD_IMAGE, cmd.getItem());
                        EOSEventBroadcaster.getInstance().fireEvent(EOSEvent.EventType.EOS_CAMERA_EVENT, ((EOSCameraCommand)inCommand).getCamera(), event);
                    }else if(cmd.getError().getErrorID() == EOSError.EOS_ERR_DOWNLOAD_USER_CANCELED ){
                        cmd.getItem().setDownloadStateImage(EOSItem.DownloadState.EOS_DOWNLOAD_STATE_NONE);
                        cmd.getItem().setImagePath(null);
                    } else {
                        cmd.getItem().setDownloadStateImage((cmd.getItem().getImagePath() != null) ? EOSItem.DownloadState.EOS_DOWNLOAD_STATE_DONE : EOSItem.DownloadState.EOS_DOWNLOAD_STATE_NONE);
                    }
                    if (userOperation != null) {
                        userOperation.handleComplete(inCommand.getError());
                    }
                }
            });
            
            if(execSync){
                err = EOSCommandProcessor.getInstance().sendCommand(cmd);
            }else{
                EOSCommandProcessor.getInstance().postCommand(cmd);
            }
        } catch (EOSException e) {
            err = e.getError();
        } catch (Exception ex) {
            err = EOSError.UNKNOWNERROR;
        }
        if ((err.getErrorID() != 0) && (err.getErrorID() != EOSError.EOS_ERR_DOWNLOADING_SAME_ITEM) && (inItem != null)) {
            inItem.setDownloadStateImage((inItem.getImagePath() != null) ? EOSItem.DownloadState.EOS_DOWNLOAD_STATE_DONE : EOSItem.DownloadState.EOS_DOWNLOAD_STATE_NONE);
        }
        
        return err;
    }

    /**
     * Always posted, so the return value only reports setup errors. Items from another camera and
     * the listed quality values are refused before any state changes.
     */
    public EOSError downloadResizeImage(EOSItem inItem, EOSCompleteOperation inOperation) {
        EOSError err = EOSError.NOERR;

        try {
            EOSException.throwIf_(!mIsConnected, EOSError.NOTCONNECTEDERROR);
            EOSException.throwIfNull_(inItem, new EOSError(EOSError.ErrorType.EOS_ERR_TYPE_SDK, 0x10000203));
            // Items marked as from another camera are refused with their own error code.
            EOSException.throwIf_(inItem.getIsOtherCamera(), new EOSError(EOSError.ErrorType.EOS_ERR_TYPE_SDK, EOSError.EOS_ERR_RESIZE_OTHER_CAMERA_ITEM));
            EOSException.throwIf_(inItem.getImageQuality() == 0x0f13ff0f, new EOSError(EOSError.ErrorType.EOS_ERR_TYPE_SDK, EOSError.EOS_ERR_RESIZE_TO_SMALL_ITEM));
            EOSException.throwIf_(inItem.getImageQuality() == 0x1013ff0f, new EOSError(EOSError.ErrorType.EOS_ERR_TYPE_SDK, EOSError.EOS_ERR_RESIZE_TO_SMALL_ITEM));
            // Moves the low 16 bits to the top and fills the low half with 0xff0f. For example
            // quality 0x00000f13 becomes 0x0f130000 | 0xff0f = 0x0f13ff0f and is refused like the
            // first exact match.
            EOSException.throwIf_(((inItem.getImageQuality() & 0xffff) << 16 | 0xff0f) == 0x0f13ff0f, new EOSError(EOSError.ErrorType.EOS_ERR_TYPE_SDK, EOSError.EOS_ERR_RESIZE_TO_SMALL_ITEM));
            EOSException.throwIf_(((inItem.getImageQuality() & 0xffff) << 16 | 0xff0f) == 0x1013ff0f, new EOSError(EOSError.ErrorType.EOS_ERR_TYPE_SDK, EOSError.EOS_ERR_RESIZE_TO_SMALL_ITEM));
            EOSItem.DownloadState state = inItem.getDownloadStateImage();
            EOSException.throwIf_(!(state == EOSItem.DownloadState.EOS_DOWNLOAD_STATE_NONE || state == EOSItem.DownloadState.EOS_DOWNLOAD_STATE_DONE), new EOSError(EOSError.ErrorType.EOS_ERR_TYPE_SDK, EOSError.EOS_ERR_DOWNLOADING_SAME_ITEM));
            inItem.setDownloadStateImage(EOSItem.DownloadState.EOS_DOWNLOAD_STATE_WAIT);
            
            // Resize shares the image-kind counter, so an image cancel blocks new resize requests
            // too.
            if(mRszComdLockCount.get() > 0){
                EOSException.throwIfSDKError_(EOSError.EOS_ERR_COMMAND_CANCELED);
            }
            
            EOSDownloadResizeImageCommand cmd = new EOSDownloadResizeImageCommand(this, inItem);
            cmd.setLevel(3);
            final EOSCompleteOperation userOperation = inOperation;
            cmd.setCompletion(new EOSCommandCompletion() {
                @Override
                public void commandCompletion(EOSCommand inCommand) {
                    if (cmd.getError().getErrorID() == 0) {
                        cmd.getItem().setImagePath(cmd.getImagePath());
                        cmd.getItem().setDownloadStateImage(EOSItem.DownloadState.EOS_DOWNLOAD_STATE_DONE);
                        cmd.getItem().setDownloadedType(EOSItem.DownloadedType.EOS_DOWNLOADED_TYPE_RESIZE);
                        EOSEvent event = new EOSEvent(EOSEvent.EventID.EOS_EVENT_DOWNLOAD_IMAGE, cmd.getItem());
                        EOSEventBroadcaster.getInstance().fireEvent(EOSEvent.EventType.EOS_CAMERA_EVENT, ((EOSCameraCommand)inCommand).getCamera(), event);
                    }else if(cmd.getError().getErrorID() == EOSError.EOS_ERR_DOWNLOAD_USER_CANCELED ){
                        cmd.getItem().setDownloadStateImage(EOSItem.DownloadState.EOS_DOWNLOAD_STATE_NONE);
                        cmd.getItem().setImagePath(null);
                    } else {
                        cmd.getItem().setDownloadStateImage((cmd.getItem().getImagePath() != null) ? EOSItem.DownloadState.EOS_DOWNLOAD_STATE_DONE : EOSItem.DownloadState.EOS_DOWNLOAD_STATE_NONE);
                    }
                    if (userOperation != null) {
                        userOperation.handleComplete(inCommand.getError());
                    }
                }
            });
            
            // No execSync parameter: resize downloads always go through the queue.
            EOSCommandProcessor.getInstance().postCommand(cmd);
        } catch (EOSException e) {
            err = e.getError();
        } catch (Exception ex) {
            err = EOSError.UNKNOWNERROR;
        }
        if ((err.getErrorID() != 0) && (err.getErrorID() != EOSError.EOS_ERR_DOWNLOADING_SAME_ITEM) && (inItem != null)) {
            inItem.setDownloadStateImage((inItem.getImagePath() != null) ? EOSItem.DownloadState.EOS_DOWNLOAD_STATE_DONE : EOSItem.DownloadState.EOS_DOWNLOAD_STATE_NONE);
        }
        
        return err;
    }

    /**
     * MPF downloads have their own state and cancel counter, so one can run alongside an image
     * download of the same item.
     */
    public EOSError downloadMPF(EOSItem inItem, boolean execSync, EOSCompleteOperation inOperation, EOSProgressOperation inProgress) {
        EOSError err = EOSError.NOERR;

        try {
            EOSException.throwIf_(!mIsConnected, EOSError.NOTCONNECTEDERROR);
            EOSException.throwIfNull_(inItem, new EOSError(EOSError.ErrorType.EOS_ERR_TYPE_SDK, 0x10000203));
            
            EOSItem.DownloadState state = inItem.getDownloadStateMpf();
            EOSException.throwIf_(!(state == EOSItem.DownloadState.EOS_DOWNLOAD_STATE_NONE || state == EOSItem.DownloadState.EOS_DOWNLOAD_STATE_DONE), new EOSError(EOSError.ErrorType.EOS_ERR_TYPE_SDK, EOSError.EOS_ERR_DOWNLOADING_SAME_ITEM));
            inItem.setDownloadStateMpf(EOSItem.DownloadState.EOS_DOWNLOAD_STATE_WAIT);
            
            // Only an ALL or MPF cancel raises this counter.
            if(mMpfComdLockCount.get() > 0){
                EOSException.throwIfSDKError_(EOSError.EOS_ERR_COMMAND_CANCELED);
            }
            
            EOSDownloadMpfImageCommand cmd = new EOSDownloadMpfImageCommand(this, inItem, inProgress);
            cmd.setLevel(3);
            final EOSCompleteOperation userOperation = inOperation;
            cmd.setCompletion(new EOSCommandCompletion() {
                @Override
                public void commandCompletion(EOSCommand inCommand) {
                    if (cmd.getError().getErrorID() == 0) {
                        // The MPF file path is stored separately from the image path, and the
                        // event uses its own MPF ID.
                        cmd.getItem().setMpfPath(cmd.getImagePath());
                        cmd.getItem().setDownloadStateMpf(EOSItem.DownloadState.EOS_DOWNLOAD_STATE_DONE);
                        cmd.getItem().setDownloadedType(EOSItem.DownloadedType.EOS_DOWNLOADED_TYPE_MPF);
                        EOSEvent event = new EOSEvent(EOSEvent.EventID.EOS_EVENT_DOWNLOAD_MPF, cmd.getItem());
                        EOSEventBroadcaster.getInstance().fireEvent(EOSEvent.EventType.EOS_CAMERA_EVENT, ((EOSCameraCommand)inCommand).getCamera(), event);
                    }else if(cmd.getError().getErrorID() == EOSError.EOS_ERR_DOWNLOAD_USER_CANCELED ){
                        cmd.getItem().setDownloadStateMpf(EOSItem.DownloadState.EOS_DOWNLOAD_STATE_NONE);
                        cmd.getItem().setMpfPath(null);
                    } else {
                        cmd.getItem().setDownloadStateMpf((cmd.getItem().getMpfPath() != null) ? EOSItem.DownloadState.EOS_DOWNLOAD_STATE_DONE : EOSItem.DownloadState.EOS_DOWNLOAD_STATE_NONE);
                    }
                    if (userOperation != null) {
                        userOperation.handleComplete(inCommand.getError());
                    }
                }
            });
            
            if(execSync){
                err = EOSCommandProcessor.getInstance().sendCommand(cmd);
            }else{
                EOSCommandProcessor.getInstance().postCommand(cmd);
            }
        } catch (EOSException e) {
            err = e.getError();
        } catch (Exception ex) {
            err = EOSError.UNKNOWNERROR;
        }
        if ((err.getErrorID() != 0) && (err.getErrorID() != EOSError.EOS_ERR_DOWNLOADING_SAME_ITEM) && (inItem != null)) {
            inItem.setDownloadStateMpf((inItem.getMpfPath() != null) ? EOSItem.DownloadState.EOS_DOWNLOAD_STATE_DONE : EOSItem.DownloadState.EOS_DOWNLOAD_STATE_NONE);
        }
        
        return err;
    }
    
    /**
     * Only movie items are accepted; any other type fails with the same error as a null item.
     */
    public EOSError downloadPartialMovie(EOSItem inItem, boolean execSync, EOSCompleteOperation inOperation, EOSProgressOperation inProgress) {
        EOSError err = EOSError.NOERR;

        try {
            EOSException.throwIf_(!mIsConnected, EOSError.NOTCONNECTEDERROR);
            EOSException.throwIfNull_(inItem, new EOSError(EOSError.ErrorType.EOS_ERR_TYPE_SDK, 0x10000203));
            EOSException.throwIf_(inItem.getItemType() != EOSItem.ItemType.EOS_ITEM_TYPE_MOVIE, new EOSError(EOSError.ErrorType.EOS_ERR_TYPE_SDK, 0x10000203));
            
            EOSItem.DownloadState state = inItem.getDownloadStateImage(); //does not exist dedicated state of partial movie so share image
            EOSException.throwIf_(!(state == EOSItem.DownloadState.EOS_DOWNLOAD_STATE_NONE || state == EOSItem.DownloadState.EOS_DOWNLOAD_STATE_DONE), new EOSError(EOSError.ErrorType.EOS_ERR_TYPE_SDK, EOSError.EOS_ERR_DOWNLOADING_SAME_ITEM));
            inItem.setDownloadStateImage(EOSItem.DownloadState.EOS_DOWNLOAD_STATE_WAIT);            
            
            if(mRszComdLockCount.get() > 0){
                EOSException.throwIfSDKError_(EOSError.EOS_ERR_COMMAND_CANCELED);
            }
            
            EOSDownloadPartialMovieCommand cmd = new EOSDownloadPartialMovieCommand(this, inItem, inProgress);
            cmd.setLevel(3);
            final EOSCompleteOperation userOperation = inOperation;
            cmd.setCompletion(new EOSCommandCompletion() {
                @Override
                public void commandCompletion(EOSCommand inCommand) {
                    // A partial movie goes to the temp path and does not mark the image as
                    // downloaded; deleteCacheItem with TEMP or ALL removes it.
                    if (cmd.getError().getErrorID() == 0) {
                        cmd.getItem().setTempPath(cmd.getImagePath());
                        cmd.getItem().setDownloadedType(EOSItem.DownloadedType.EOS_DOWNLOADED_TYPE_PARTIAL_MOVIE);
                        EOSEvent event = new EOSEvent(EOSEvent.EventID.EOS_EVENT_DOWNLOAD_PARTIAL_MOVIE, cmd.getItem());
                        EOSEventBroadcaster.getInstance().fireEvent(EOSEvent.EventType.EOS_CAMERA_EVENT, ((EOSCameraCommand)inCommand).getCamera(), event);
                    } else if (cmd.getError().getErrorID() == EOSError.EOS_ERR_DOWNLOAD_USER_CANCELED) {
                        cmd.getItem().setImagePath(null);
                    }
                    // Restores the state captured before WAIT (NONE or DONE), so a partial
                    // download never changes the image's own download status.
                    cmd.getItem().setDownloadStateImage(state);
                    if (userOperation != null) {
                        userOperation.handleComplete(inCommand.getError());
                    }
                }
            });
            
            if(execSync){
                err = EOSCommandProcessor.getInstance().sendCommand(cmd);
            }else{
                EOSCommandProcessor.getInstance().postCommand(cmd);
            }
        } catch (EOSException e) {
            err = e.getError();
        } catch (Exception ex) {
            err = EOSError.UNKNOWNERROR;
        }
        if ((err.getErrorID() != 0) && (err.getErrorID() != EOSError.EOS_ERR_DOWNLOADING_SAME_ITEM) && (inItem != null)) {
            inItem.setDownloadStateImage((inItem.getImagePath() != null) ? EOSItem.DownloadState.EOS_DOWNLOAD_STATE_DONE : EOSItem.DownloadState.EOS_DOWNLOAD_STATE_NONE);
        }
        
        return err;
    }

    /**
     * The item's delete-request flag marks a request in progress; a second request while it is set
     * fails with DELETE_REQEST_DELETED_ITEM.
     */
    public EOSError deleteItem(final EOSItem inItem, boolean execSync, EOSCompleteOperation inOperation) {
        EOSError err = EOSError.NOERR;

        try {
            EOSException.throwIf_(!mIsConnected, EOSError.NOTCONNECTEDERROR);
            EOSException.throwIfNull_(inItem, new EOSError(EOSError.ErrorType.EOS_ERR_TYPE_SDK, 0x10000203));
            // Checked and set without a lock, so two threads deleting the same item can both pass.
            EOSException.throwIf_(inItem.getDleteRequest(), new EOSError(EOSError.ErrorType.EOS_ERR_TYPE_SDK, EOSError.EOS_ERR_DELETE_REQEST_DELETED_ITEM));
            inItem.setDleteRequest(true);
            
            final EOSCompleteOperation userOperation = inOperation;
            EOSDeleteItemCommand cmd = new EOSDeleteItemCommand(this, inItem);
            cmd.setLevel(2);
            cmd.setCompletion(new EOSCommandCompletion() {
                @Override
                public void commandCompletion(EOSCommand inCommand) {
                    if (inCommand.getError().getErrorID() == 0) {
                        // After the camera deletes the item, every local file for it is removed as
                        // well.
                        deleteCacheItem(((EOSDeleteItemCommand)inCommand).getItem(), EOSDeleteTarget.EOS_DELETE_TARGET_ALL);
                    }else{
                        ((EOSDeleteItemCommand)inCommand).getItem().setDleteRequest(false);
                    }
                    if (userOperation != null) {
                        userOperation.handleComplete(inCommand.getError());
                    }
                }
            });
            if(execSync){
                err = EOSCommandProcessor.getInstance().sendCommand(cmd);
            }else{
                EOSCommandProcessor.getInstance().postCommand(cmd);
            }
        } catch (EOSException e) {
            err = e.getError();
        } catch (Exception ex) {
            err = EOSError.UNKNOWNERROR;
        } finally{
            // Every other outcome, including a successful queue, clears the flag. The
            // refused-duplicate case leaves it alone because the flag belongs to the first
            // request.
            if ((inItem != null) && (err.getErrorID() != EOSError.EOS_ERR_DELETE_REQEST_DELETED_ITEM)) {
                inItem.setDleteRequest(false);
            }
        }

        return err;
    }

    /**
     * Touches local cache files only, never the camera. The result of File.delete is not checked,
     * but the path and state are cleared anyway.
     */
    public EOSError deleteCacheItem(EOSItem inItem, EOSDeleteTarget inTarget) {
        EOSError err = EOSError.NOERR;
        
        try {
            EOSException.throwIf_(!mIsConnected, EOSError.NOTCONNECTEDERROR);
            EOSException.throwIfNull_(inItem, new EOSError(EOSError.ErrorType.EOS_ERR_TYPE_SDK, 0x10000203));
            
            // Each target block runs independently, so ALL goes through all four in turn.
            if((inTarget == EOSDeleteTarget.EOS_DELETE_TARGET_ALL) || (inTarget == EOSDeleteTarget.EOS_DELETE_TARGET_IMAGE)){
                if (inItem.getImagePath() != null) {
                    File file = new File(inItem.getImagePath());
                    // Once the path is cleared a later image download starts from NONE.
                    file.delete();
                    inItem.setImagePath(null);
                    inItem.setDownloadStateImage(EOSItem.DownloadState.EOS_DOWNLOAD_STATE_NONE);
                }
            }
            if((inTarget == EOSDeleteTarget.EOS_DELETE_TARGET_ALL) || (inTarget == EOSDeleteTarget.EOS_DELETE_TARGET_THUMB_IMAGE)){
                if (inItem.getThumbnailPath() != null) {
                    File file = new File(inItem.getThumbnailPath());
                    file.delete();
                    inItem.setThumbnailPath(null);
                    inItem.setDownloadStateThumbnail(EOSItem.DownloadState.EOS_DOWNLOAD_STATE_NONE);
                }
            }
            if((inTarget == EOSDeleteTarget.EOS_DELETE_TARGET_ALL) || (inTarget == EOSDeleteTarget.EOS_DELETE_TARGET_MPF_IMAGE)){
                if (inItem.getMpfPath() != null) {
                    File file = new File(inItem.getMpfPath());
                    file.delete();
                    inItem.setMpfPath(null);
                    inItem.setDownloadStateMpf(EOSItem.DownloadState.EOS_DOWNLOAD_STATE_NONE);
                }
            }
            // Temp files have no download state, so only the path is cleared.
            if((inTarget == EOSDeleteTarget.EOS_DELETE_TARGET_ALL) || (inTarget == EOSDeleteTarget.EOS_DELETE_TARGET_TEMP_IMAGE)){
                if (inItem.getTempPath() != null) {
                    File file = new File(inItem.getTempPath());
                    file.delete();
                    inItem.setTempPath(null);
                }
            }

        } catch (EOSException e) {
            err = e.getError();
        } catch (Exception ex) {
            err = EOSError.UNKNOWNERROR;
        }

        return err;
    }

    /**
     * Cancels downloads of one item; a null item is refused.
     */
    public EOSError downloadCancel(EOSItem inItem, EOSCancelTarget inTarget, boolean inExecSync, EOSCompleteOperation inOperation) {
        EOSError err = EOSError.NOERR;
        
        try {
            EOSException.throwIf_(!mIsConnected, EOSError.NOTCONNECTEDERROR);
            EOSException.throwIfNull_(inItem, new EOSError(EOSError.ErrorType.EOS_ERR_TYPE_SDK, 0x10000203));

            // The helper's error, including one from building or sending the cancel, is returned
            // as is.
            err = downloadCancelOfItem(inItem, inTarget, inExecSync, inOperation);

        } catch (Exception ex) {
            err = EOSError.UNKNOWNERROR;
        }

        return err;     
    }

    /**
     * A null item tells the cancel command to match downloads of any item.
     */
    public EOSError downloadCancelAll(EOSCancelTarget inTarget, boolean inExecSync, EOSCompleteOperation inOperation) {
        EOSError err = EOSError.NOERR;
        
        try {
            EOSException.throwIf_(!mIsConnected, EOSError.NOTCONNECTEDERROR);

            // Any exception thrown before the helper runs is caught as a general Exception and
            // returned as UNKNOWNERROR.
            err = downloadCancelOfItem(null, inTarget, inExecSync, inOperation);

        } catch (Exception ex) {
            err = EOSError.UNKNOWNERROR;
        }

        return err;     
    }   

    /**
     * Raises the counters for the chosen kinds before sending, so downloads requested while the
     * cancel runs fail as COMMAND_CANCELED. Either the completion or the EOSException catch lowers
     * them again; for example ALL raises all three counters by one and lists five command IDs.
     */
    private EOSError downloadCancelOfItem(EOSItem inItem, EOSCancelTarget inTarget, boolean inExecSync, EOSCompleteOperation inOperation) {
        EOSError err = EOSError.NOERR;
        List<EOSCommand.EOS_CommandID> commandList = new ArrayList<EOSCommand.EOS_CommandID>();
        final EOSCancelTarget target = inTarget;

        try {
            // Targets are compared one by one, and an unmatched target leaves the list empty and
            // raises no counter.
            if (target == EOSCancelTarget.EOS_CANCEL_TARGET_ALL) {
                commandList.add(EOSCommand.EOS_CommandID.DownloadImageCommand);
                commandList.add(EOSCommand.EOS_CommandID.DownloadThumbCommand);
                commandList.add(EOSCommand.EOS_CommandID.DownloadResizeImageCommand);
                commandList.add(EOSCommand.EOS_CommandID.DownloadPreviewCommand);
                commandList.add(EOSCommand.EOS_CommandID.DownloadMpfImageCommand);
                synchronized (this) {
                    mRszComdLockCount.getAndIncrement();
                    mThmComdLockCount.getAndIncrement();
                    mMpfComdLockCount.getAndIncrement();
                }
            } else if (target == EOSCancelTarget.EOS_CANCEL_TARGET_IMAGE) {
                commandList.add(EOSCommand.EOS_CommandID.DownloadImageCommand);
                commandList.add(EOSCommand.EOS_CommandID.DownloadResizeImageCommand);
                commandList.add(EOSCommand.EOS_CommandID.DownloadPreviewCommand);
                mRszComdLockCount.getAndIncrement();
            } else if (target == EOSCancelTarget.EOS_CANCEL_TARGET_THUMB_IMAGE) {
                commandList.add(EOSCommand.EOS_CommandID.DownloadThumbCommand);
                mThmComdLockCount.getAndIncrement();
            } else if (target == EOSCancelTarget.EOS_CANCEL_TARGET_MPF_IMAGE) {
                commandList.add(EOSCommand.EOS_CommandID.DownloadMpfImageCommand);
                mMpfComdLockCount.getAndIncrement();
            }

            // The builder gets a handler on the main looper together with the command IDs, the
            // item (null means all) and the sync flag.
            EOSTryCancelCommand cmd = new EOSTryCancelCommand.Builder(this, new Handler(Looper.getMainLooper()))
                    .setCommandList(commandList).setItem(inItem).setExecSync(inExecSync).build();

            final EOSCompleteOperation userOperation = inOperation;

            cmd.setCompletion(new EOSCommandCompletion() {
                @Override
                public void commandCompletion(EOSCommand inCommand) {
                    // Lowers exactly the counters raised for the same target, so nested cancels of
                    // one kind keep refusing downloads until the last one finishes.
                    if (target == EOSCancelTarget.EOS_CANCEL_TARGET_ALL) {
                        synchronized (this) {
                            mRszComdLockCount.getAndDecrement();
                            mThmComdLockCount.getAndDecrement();
                            mMpfComdLockCount.getAndDecrement();
                        }
                    } else if (target == EOSCancelTarget.EOS_CANCEL_TARGET_IMAGE) {
                        mRszComdLockCount.getAndDecrement();
                    } else if (target == EOSCancelTarget.EOS_CANCEL_TARGET_THUMB_IMAGE) {
                        mThmComdLockCount.getAndDecrement();
                    } else if (target == EOSCancelTarget.EOS_CANCEL_TARGET_MPF_IMAGE) {
                        mMpfComdLockCount.getAndDecrement();
                    }

                    if (userOperation != null) {
                        userOperation.handleComplete(inCommand.getError());
                    }
                }
            });

            // Goes through the processor's cancel path rather than the normal queue.
            EOSCommandProcessor.getInstance().sendCancelCommand(cmd);

        } catch (EOSException ex) {
            err = ex.getError();

            // Undoes the raise when the cancel could not be built or sent, so the counters do not
            // stay above zero.
            if (target == EOSCancelTarget.EOS_CANCEL_TARGET_ALL) {
                synchronized (this) {
                    mRszComdLockCount.getAndDecrement();
                    mThmComdLockCount.getAndDecrement();
                    mMpfComdLockCount.getAndDecrement();
                }
            } else if (target == EOSCancelTarget.EOS_CANCEL_TARGET_IMAGE) {
                mRszComdLockCount.getAndDecrement();
            } else if (target == EOSCancelTarget.EOS_CANCEL_TARGET_THUMB_IMAGE) {
                mThmComdLockCount.getAndDecrement();
            } else if (target == EOSCancelTarget.EOS_CANCEL_TARGET_MPF_IMAGE) {
                mMpfComdLockCount.getAndDecrement();
            }

        } catch (Exception ex) {
            err = EOSError.UNKNOWNERROR;
        }

        return err;
    }

    /**
     * Same queuing pattern. Items from another camera are refused; a null item fails at that check
     * and is returned as UNKNOWNERROR.
     */
    public EOSError setRating(final EOSItem inItem, int inRating, boolean execSync, EOSCompleteOperation inOperation) {
        EOSError err = EOSError.NOERR;

        try {
            EOSException.throwIf_(!mIsConnected, EOSError.NOTCONNECTEDERROR);
            // Only this flag is checked; the rating value goes to the command unchanged.
            EOSException.throwIf_(inItem.getIsOtherCamera(), new EOSError(EOSError.ErrorType.EOS_ERR_TYPE_SDK, EOSError.EOS_ERR_RATING_OTHER_CAMERA_ITEM));
            
            final EOSCompleteOperation userOperation = inOperation;
            EOSSetRatingCommand cmd = new EOSSetRatingCommand(this, inItem, inRating);
            cmd.setLevel(2);
            cmd.setCompletion(new EOSCommandCompletion() {
                @Override
                public void commandCompletion(EOSCommand inCommand) {
                    if (userOperation != null) {
                        userOperation.handleComplete(inCommand.getError());
                    }
                }
            });
        
            if(execSync){
                err = EOSCommandProcessor.getInstance().sendCommand(cmd);
            }else{
                EOSCommandProcessor.getInstance().postCommand(cmd);
            }
            
        } catch (EOSException e) {
            err = e.getError();
        } catch (Exception ex) {
            err = EOSError.UNKNOWNERROR;
        }

        return err;
    }

    /**
     * Only the first lock sends the UI-lock command, synchronously, and its completion raises the
     * count on success. Nested calls just add one, so lock then lock sends one command and leaves
     * the count at 2.
     */
    public EOSError lock() {
        EOSError err = EOSError.NOERR;

        try {
            EOSException.throwIf_(!mIsConnected, EOSError.NOTCONNECTEDERROR);

            EOSSendStatusCommand cmd = new EOSSendStatusCommand(this, SDK.CAMERASTATUSCOMMAND_UILOCK);
            // If the command fails the count stays 0, so the next lock sends the command again.
            cmd.setCompletion(new EOSCommandCompletion() {
                @Override
                public void commandCompletion(EOSCommand inCommand) {
                    EOSSendStatusCommand cmd = (EOSSendStatusCommand)inCommand;
                    if (cmd.getError().getErrorID() == 0) {
                        mLockCount++;
                    }
                }
            });

            // The check and the synchronous send happen under the camera's lock so two first-lock
            // calls do not both send.
            synchronized (this) {
                if (mLockCount == 0) {
                    err = EOSCommandProcessor.getInstance().sendCommand(cmd);
                } else {
                    mLockCount++;
                }
            }
        } catch (EOSException e) {
            err = e.getError();
        } catch (Exception ex) {
            err = EOSError.UNKNOWNERROR;
        }

        return err;
    }

    /**
     * Unlocking at count 0 does nothing and returns NOERR.
     */
    public EOSError unlock(EOSLockType type) {
    	final EOSLockType lockType = type; 
        EOSError err = EOSError.NOERR;

        try {
            EOSException.throwIf_(!mIsConnected, EOSError.NOTCONNECTEDERROR);

            EOSSendStatusCommand cmd = new EOSSendStatusCommand(this, SDK.CAMERASTATUSCOMMAND_UIUNLOCK);
            cmd.setCompletion(new EOSCommandCompletion() {
                @Override
                public void commandCompletion(EOSCommand inCommand) {
                    EOSSendStatusCommand cmd = (EOSSendStatusCommand)inCommand;
                    if (cmd.getError().getErrorID() == 0) {
                    	// ALL_CLEAR resets the count to zero whatever its depth; the normal type
                    	// removes one level.
                    	if(lockType == EOSLockType.EOS_LOCK_TYPE_ALL_CLEAR){
                    		mLockCount = 0;
                    	}else{
                            mLockCount--;
                    	}
                    }
                }
            });

            synchronized (this) {
                // The command is sent only for the last level or for ALL_CLEAR. For example at
                // count 3 the normal type gives 2 without a command, while ALL_CLEAR sends it and
                // then sets 0.
                if ((mLockCount == 1) || ((mLockCount > 0) && (type == EOSLockType.EOS_LOCK_TYPE_ALL_CLEAR))) {
                    err = EOSCommandProcessor.getInstance().sendCommand(cmd);
                } else if (mLockCount > 0) {
                    mLockCount--;
                }
            }
        } catch (EOSException e) {
            err = e.getError();
        } catch (Exception ex) {
            err = EOSError.UNKNOWNERROR;
        }

        return err;
    }

    /**
     * Enumerates the camera's volumes and merges their info into the storage list; SDK errors skip
     * a volume rather than fail, and the method always returns NOERR.
     */
    private EOSError updateStorageInfo() {
        EOSError err = EOSError.NOERR;
        SDK.ObjectContainer container = new SDK.ObjectContainer();
        List<EOSStorageInfo> storageInfoList;
        boolean isNew;
        // Before the first call the list is null, so a new one is built and no matching is needed.
        if (mStorageInfoList == null) {
            storageInfoList = new LinkedList<EOSStorageInfo>();
            isNew = true;
        } else {
            storageInfoList = mStorageInfoList;
            isNew = false;
        }
        // If the child count cannot be read the list is kept unchanged, or stays empty on the
        // first call.
        if (SDK.EdsGetChildCount(mCameraRef, container) == 0) {
            int count = container.getInteger();
            for (int i = 0; i < count; i++) {
                int volumeRef;
                // Both calls must succeed; the volume handle is assigned inside the condition so
                // the info call can use it.
                if ((SDK.EdsGetChildAtIndex(mCameraRef, i, container) == 0) && (SDK.EdsGetVolumeInfo(volumeRef = container.getObjectRef(), container) == 0)) {
                    boolean found = false;
                    // Known volumes are matched by handle and updated in place, so EOSStorageInfo
                    // objects held elsewhere see the new info.
                    if (!isNew) {
                        Iterator<EOSStorageInfo> iterator = storageInfoList.iterator();
                        while (iterator.hasNext()) {
                            EOSStorageInfo s = iterator.next();
                            if (s.getVolumeRef() == volumeRef) {
                                s.setVolumeInfo((SDK.VolumeInfo) container.getObject());
                                found = true;
                                break;
                            }
                        }
                    }
                    // New volumes are added with the storage ID from their info.
                    if (!found) {
                        EOSStorageInfo info = new EOSStorageInfo(volumeRef, ((SDK.VolumeInfo) container.getObject()).mStorageID);
                        info.setVolumeInfo((SDK.VolumeInfo) container.getObject());
                        storageInfoList.add(info);
                    }
                    // Each child handle is released after its info is read, whether or not it
                    // matched.
                    SDK.EdsRelease(volumeRef);
                }
            }

        }
        // Published only after all volumes are processed, so handleCtgInfoCheckCompleted, which
        // waits for a non-null list, sees a complete list.
        mStorageInfoList = storageInfoList;
        return err;
    }

    /**
     * Order matters: open USB if needed, pick the camera from the list, register handlers, read
     * the DC flag, open the session, load storage, mark connected, then read the model ID and
     * create cache folders. Any failure disconnects and returns the error.
     */
    EOSError connect() {
        EOSError err = EOSError.NOERR;
        try {
            // A second connect while connected returns SEQUENCEERROR and leaves the session alone.
            EOSException.throwIf_(mIsConnected, EOSError.SEQUENCEERROR);
            mIsConnected = false;

            // USB cameras must be opened through EOSCore before the SDK lists them.
            if (mProductId != null) {
                EOSException.throwIfSDKError_(EOSCore.getInstance().openUsbDevice(mProductId));
            }

            SDK.ObjectContainer container = new SDK.ObjectContainer();

            // The list handle itself is used only to read children.
            EOSException.throwIfSDKError_(SDK.EdsGetCameraList(container));
            int listRef = container.getObjectRef();
            EOSException.throwIfSDKError_(SDK.EdsGetChildCount(listRef, container));

            int count = container.getInteger();
            int cameraRef = 0;
            for (int i = 0; i < count; ++i) {
                EOSException.throwIfSDKError_(SDK.EdsGetChildAtIndex(listRef, i, container));
                cameraRef = container.getObjectRef();

                // Without direct connect a camera matches by MAC address or by USB product ID
                // parsed as hex; non-matching handles are released. With direct connect no
                // matching is done and the last listed camera is kept.
                if (!EOSCore.getDirectConnect()) {
                    if (SDK.EdsGetUPnPDeviceInfo(cameraRef, container) == 0) {
                        SDK.UPnPDeviceInfo info = (SDK.UPnPDeviceInfo) container.getObject();
                        if (info.mMacAddress.equals(mMacAddress)) {
                            break;
                        }
                    }
                    if (SDK.EdsGetUSBDeviceInfo(cameraRef, container) == 0) {
                        SDK.USBDeviceInfo info = (SDK.USBDeviceInfo) container.getObject();
                        if (info.mProductId == Integer.parseInt(mProductId, 16)) {
                            break;
                        }
                    }

                    // Resetting to 0 means a list with no match leaves cameraRef 0, and the check
                    // below fails.
                    SDK.EdsRelease(cameraRef);
                    cameraRef = 0;
                }
            }
            // No camera found, or an empty list, ends connect here.
            EOSException.throwIf_(cameraRef == 0);
            mCameraRef = cameraRef;

            Integer propID = 3155;
            // A fixed value is written to the camera before handlers are registered; if it fails
            // connect stops.
            EOSException.throwIfSDKError_(SDK.EdsSetPropertyData(cameraRef, 16777216, 8929, 9, propID));
            // The handlers are looked up by class path and static method name, and this camera is
            // passed as the context they cast back.
            EOSException.throwIfSDKError_(SDK.EdsSetPropertyEventHandler(cameraRef, SDK.PROPERTYEVENT_ALL, "com/fenrovex/eos/EOSCamera", "handlePropertyEvent", this));
            EOSException.throwIfSDKError_(SDK.EdsSetObjectEventHandler(cameraRef, SDK.OBJECTEVENT_ALL, "com/fenrovex/eos/EOSCamera", "handleObjectEvent", this));
            EOSException.throwIfSDKError_(SDK.EdsSetCameraStateEventHandler(cameraRef, SDK.STATEEVENT_ALL, "com/fenrovex/eos/EOSCamera", "handleCameraStateEvent", this));

            SDK.EdsGetPropertyData(cameraRef, 251658248, 0, container);   //Not error check

            // Read before the session opens; DC cameras change capability answers and the shutter
            // command level.
            mIsDCCamera = ((Integer)container.getObject()).intValue() != 0;
            
            // Storage info and model ID are read only once the session is open.
            EOSException.throwIfSDKError_(SDK.EdsOpenSession(cameraRef));

            // Storage is loaded before mIsConnected is set, so by the time callers see the camera
            // connected its storage list exists.
            updateStorageInfo();
            mIsConnected = true;

            // The model ID only changes when the read succeeds; otherwise it keeps its earlier
            // value, -1 on a fresh object.
            if(SDK.EdsGetPropertyData(cameraRef, 16777217, 0, container) == 0){
                mModelID = (Integer)container.getObject();
            }

            // Creates the first two cache folder names under the app's cache directory; failures
            // are ignored so connect still succeeds.
            for (int i = 0; i < 2; i++) {
                try{
                    File subDir = new File(EOSCore.getInstance().getAppContext().getCacheDir(), sCacheDir[i]);
                    if (subDir.exists() == false) {
                        subDir.mkdir();
                    }
                } catch (Exception ex) {

                }
            }
            
        } catch (EOSException ex) {
            // disconnect releases whatever was acquired so far, since mCameraRef may already hold
            // the chosen camera.
            err = ex.getError();
            disconnect();
        } catch (Exception ex) {
            err = EOSError.UNKNOWNERROR;
            disconnect();
        }
        // Leaves the handle at 0 after any failed attempt.
        if (mIsConnected == false) {
            mCameraRef = 0;
        }
        return err;
    }

    /**
     * This acts while connected, or while a failed connect still holds the camera ref, so repeated
     * calls do nothing. Live view is stopped and all
     * queued commands are dropped first, so nothing runs against the session being closed.
     */
    public synchronized void disconnect() {
        if (mIsConnected || (mCameraRef != 0)) {
            try {
                EOSLiveViewManager.getInstance().stopLiveView();
                EOSCommandProcessor.getInstance().removeCommand(EnumSet.of(EOSCommand.EOS_CommandID.CommandALL));
                if (mStorageInfoList != null) {
                    mStorageInfoList.clear();
                    mStorageInfoList = null;
                }
                if (mCameraRef != 0) {
                    // Passing a null method name removes each handler before the session closes,
                    // so no callback arrives for a closed session.
                    SDK.EdsSetPropertyEventHandler(mCameraRef, SDK.PROPERTYEVENT_ALL, "com/fenrovex/eos/EOSCamera", null, this);
                    SDK.EdsSetObjectEventHandler(mCameraRef, SDK.OBJECTEVENT_ALL, "com/fenrovex/eos/EOSCamera", null, this);
                    SDK.EdsSetCameraStateEventHandler(mCameraRef, SDK.STATEEVENT_ALL, "com/fenrovex/eos/EOSCamera", null, this);
                    // Close comes before release, and the handle is zeroed so later calls skip
                    // this block.
                    SDK.EdsCloseSession(mCameraRef);
                    SDK.EdsRelease(mCameraRef);
                    mCameraRef = 0;
                }
                mIsConnected = false;
                // Releases the catalog handle retained by setCatalogRef.
                if (mCtgRef != 0) {
                    SDK.EdsRelease(mCtgRef);
                    mCtgRef = 0;
                }
                // Runs with the session already closed; the item database is dropped next, so a
                // new connect starts without one.
                deleteAllCacheFiles();
                mCameraItemDatabase = null;
            } catch (Exception ex) {
            } finally {
                // Clears the flag even when an SDK call above throws.
                mIsConnected = false;
            }
        }
    }

    /**
     * Folder names for cached files; connect and deleteAllCacheFiles both walk the first two
     * entries.
     */
    static final String sCacheDir[] = {"EOSThunbImage", "EOSImage", "EOSMpfImage"};

    /**
     * Removes the cache folders under the app's files directory with a shell rm -R; it does not
     * wait for the process and ignores every error.
     */
    static void deleteAllCacheFiles(){
        Runtime localRuntime=Runtime.getRuntime();
        for (int i = 0; i < 2; i++) {
            try{
                File dir = new File(EOSCore.getInstance().getAppContext().getFilesDir(), sCacheDir[i]);
                if (dir.exists()) {
                    // The command is built from the folder path and run by Runtime.exec, which
                    // splits it on spaces.
                    String command="rm -R "+ dir.getPath();
                    localRuntime.exec(command);
                }
            } catch (Exception ex) {

            }
        }
    }
    
    /**
     * IDs getProperty does not map, including gated ones before enablePrivateKey, produce no
     * event.
     */
    void notifyPropertyChanged(int inPropertyID) {
        EOSProperty property = getProperty(inPropertyID);
        if (property != null) {
            EOSEvent event = new EOSEvent(EOSEvent.EventID.EOS_EVENT_PROPERTY_CHANGED, property);
            EOSEventBroadcaster.getInstance().fireEvent(EOSEvent.EventType.EOS_CAMERA_EVENT, this, event);
        }
    }

    /**
     * Reads the name, MAC address, nickname and USB ID from the detection map; missing keys or a
     * null map leave them null. Every property object is created here, so the property getters
     * never return null.
     */
    EOSCamera(Map<String, Object> inCameraInfo) {
        mCameraName = null;
        mMacAddress = null;
        mCameraNickName = null;
        mProductId = null;
        
        // Each key is read under its own null check of the map.
        if (inCameraInfo != null) {
            this.mCameraName = (String)inCameraInfo.get("EOS_DETECT_CAMERA_NAME");
        }
        if (inCameraInfo != null) {
            this.mMacAddress = (String)inCameraInfo.get("EOS_DETECT_CAMERA_MAC_ADDRESS");
        }
        if (inCameraInfo != null) {
            this.mCameraNickName = (String)inCameraInfo.get("EOS_DETECT_CAMERA_NICK_NAME");
        }
        if (inCameraInfo != null) {
            // The USB ID is taken only when its key exists; a key mapped to null still gives null.
            this.mProductId = inCameraInfo.containsKey("EOS_DETECT_CAMERA_USB_ID") ? (String)inCameraInfo.get("EOS_DETECT_CAMERA_USB_ID") : null;
        }

        // The serial number is fixed to null here, as it is final.
        mSerialNaumber = null;
        mIsConnected = false;
        mStorageInfoList = null;

        mCustomFunction = new SparseArray<EOSData.EOSCustomFunction>();
        mLockCount = 0;
        // -1 marks the display state and model ID as not yet known.
        mDispInfoState = -1;
        mModelID = -1;
        
        mAfRequestState = EOS_AFREQUEST_STATE_OFF;

        // Each object pairs an ID with a data type, and getProperty maps the same IDs back to
        // these objects, so data the SDK reports lands in the objects the getters return.
        mAEMode = new EOSProperty(1024, EOSProperty.EOSDataType.EOS_DATA_TYPE_UINT32);
        mDriveMode = new EOSProperty(1025, EOSProperty.EOSDataType.EOS_DATA_TYPE_UINT32);
        mMeteringMode = new EOSProperty(1027, EOSProperty.EOSDataType.EOS_DATA_TYPE_UINT32);
        mAFMode = new EOSProperty(1028, EOSProperty.EOSDataType.EOS_DATA_TYPE_UINT32);
        mAv = new EOSProperty(1029, EOSProperty.EOSDataType.EOS_DATA_TYPE_UINT32);
        mTv = new EOSProperty(1030, EOSProperty.EOSDataType.EOS_DATA_TYPE_UINT32);
        mISO = new EOSProperty(1026, EOSProperty.EOSDataType.EOS_DATA_TYPE_UINT32);
        mImageQuality = new EOSProperty(256, EOSProperty.EOSDataType.EOS_DATA_TYPE_UINT32);
        mWB = new EOSProperty(262, EOSProperty.EOSDataType.EOS_DATA_TYPE_UINT32);
        mExpComp = new EOSProperty(1031, EOSProperty.EOSDataType.EOS_DATA_TYPE_UINT32);
        mAvailableShots = new EOSProperty(1034, EOSProperty.EOSDataType.EOS_DATA_TYPE_UINT32);
        mBatteryLevel = new EOSProperty(8, EOSProperty.EOSDataType.EOS_DATA_TYPE_UINT32);
        mLiveViewState = new EOSProperty(1280, EOSProperty.EOSDataType.EOS_DATA_TYPE_LIVEVIEW_STATE);
        mUtcDate = new EOSProperty(16777238, EOSProperty.EOSDataType.EOS_DATA_TYPE_DATE);
        mSummerTime = new EOSProperty(16777240, EOSProperty.EOSDataType.EOS_DATA_TYPE_UINT32);
        mTimeZone = new EOSProperty(16777239, EOSProperty.EOSDataType.EOS_DATA_TYPE_UINT32);
        mAspect = new EOSProperty(16778289, EOSProperty.EOSDataType.EOS_DATA_TYPE_UINT32);
        mRecord = new EOSProperty(1296, EOSProperty.EOSDataType.EOS_DATA_TYPE_UINT32);
        mEvfMode = new EOSProperty(1281, EOSProperty.EOSDataType.EOS_DATA_TYPE_UINT32);
        mEvfAfMode = new EOSProperty(1294, EOSProperty.EOSDataType.EOS_DATA_TYPE_UINT32);
        mShowImageConfig = new EOSProperty(16777282, EOSProperty.EOSDataType.EOS_DATA_TYPE_ARRAY);
        mCFn = new EOSProperty(9, EOSProperty.EOSDataType.EOS_DATA_TYPE_ARRAY);
        mTempStatus = new EOSProperty(16778261, EOSProperty.EOSDataType.EOS_DATA_TYPE_UINT32);
        mCreativeFilter = new EOSProperty(16778511, EOSProperty.EOSDataType.EOS_DATA_TYPE_UINT32);
        mLensStatus = new EOSProperty(1046, EOSProperty.EOSDataType.EOS_DATA_TYPE_UINT32);
        mMovieSetting = new EOSProperty(16778275, EOSProperty.EOSDataType.EOS_DATA_TYPE_UNKNOWN);
        mContinuousAf = new EOSProperty(16778291, EOSProperty.EOSDataType.EOS_DATA_TYPE_UINT32);
        mMovieServoAf = new EOSProperty(16778302, EOSProperty.EOSDataType.EOS_DATA_TYPE_UINT32);
        mNfc = new EOSProperty(16780931, EOSProperty.EOSDataType.EOS_DATA_TYPE_NFC_APPLIINFO);
        mMirrorUp = new EOSProperty(16778296, EOSProperty.EOSDataType.EOS_DATA_TYPE_UINT32);

        // Display infos are created lazily by setDispInfo on the first display event.
        mAvDisp = null;
        mTvDisp = null;
        mISODisp = null;
        mMesComp = null;
        mCountDown = null;
        
        // Cancel counters start at zero, so no download kind is blocked.
        mRszComdLockCount = new AtomicInteger(0);
        mThmComdLockCount = new AtomicInteger(0);
        mMpfComdLockCount = new AtomicInteger(0);
        
        mIsDCCamera = false;
        mDCZoom = new EOSProperty(16778752, EOSProperty.EOSDataType.EOS_DATA_TYPE_UINT32);
        mDCStrobe = new EOSProperty(16778753, EOSProperty.EOSDataType.EOS_DATA_TYPE_UINT32);
        
    }

    /**
     * Two ID groups: the first is always mapped, the second only after enablePrivateKey. For
     * example 16777238 gives null before the key is enabled and mUtcDate after; any unknown ID
     * gives null.
     */
    EOSProperty getProperty(int inPropertyID) {
        EOSProperty prop;
        switch (inPropertyID) {
            case 1024:
                prop = mAEMode;
                break;
            case 1025:
                prop = mDriveMode;
                break;
            case 1027:
                prop = mMeteringMode;
                break;
            case 1028:
                prop = mAFMode;
                break;
            case 1029:
                prop = mAv;
                break;
            case 1030:
                prop = mTv;
                break;
            case 1026:
                prop = mISO;
                break;
            case 256:
                prop = mImageQuality;
                break;
            case 262:
                prop = mWB;
                break;
            case 1031:
                prop = mExpComp;
                break;
            case 1034:
                prop = mAvailableShots;
                break;
            case 8:
                prop = mBatteryLevel;
                break;
            case 1280:
                prop = mLiveViewState;
                break;
            case 1281:
                prop = mEvfMode;
                break;
            case 1294:
                prop = mEvfAfMode;
                break;
            case 16777282:
                prop = mShowImageConfig;
                break;
            case 9:
                prop = mCFn;
                break;
            case 16778261:
                prop = mTempStatus;
                break;
            case 1046:
                prop = mLensStatus;
                break;
            case 1296:
                prop = mRecord;
                break;
            case 16778752:
                prop = mDCZoom;
                break;
            case 16778753:
                prop = mDCStrobe;
                break;
            default:
				prop = null;
				// these properties are only exposed once the private key is enabled
				if(sOpenPrivateKey){
			        switch (inPropertyID) {
			        case 16777238:
			            prop = mUtcDate;
			            break;
			        case 16777240:
			            prop = mSummerTime;
			            break;
			        case 16777239:
			            prop = mTimeZone;
			            break;
			        case 16778289:
			            prop = mAspect;
			            break;
			        case 16778511:
			            prop = mCreativeFilter;
			            break;
			        case 16778275:
			            prop = mMovieSetting;
			            break;
			        case 16778291:
			            prop = mContinuousAf;
			            break;
			        case 16778302:
			            prop = mMovieServoAf;
			            break;
			        case 16780931:
			            prop = mNfc;
			            break;
                    case 16778296:
                        prop = mMirrorUp;
                        break;
			        default: {
			        }
			        }
				}
        }
        // A null result makes setProperty, setPropertyDesc and notifyPropertyChanged do nothing.
        return prop;
    }

    /**
     * Stores SDK data into the cached property; unmapped IDs are ignored.
     */
    void setProperty(int inPropertyID, Object inData) {
        EOSProperty prop = getProperty(inPropertyID);
        if (prop != null) {
            // Live-view data is wrapped in a live-view state object, so getLiveViewState always
            // gets that type.
            if (inPropertyID == 1280) {
                prop.setData(new EOSData.EOSLiveViewState(inData));
            }else if (inPropertyID == 16778275) {
                int rawVal = ((Integer)inData).intValue();
                prop.setData(new EOSData.EOSMovieParam(rawVal));
            } else {
                prop.setData(inData);
                // Custom functions are also indexed by ID; inData must then be an
                // EOSCustomFunction or the cast fails.
                if (inPropertyID == 9) {
                    EOSData.EOSCustomFunction cfn = (EOSData.EOSCustomFunction)inData;
                    mCustomFunction.put(cfn.getId(), cfn);
                }
            }
        }
    }

    /**
     * Creates the object for IDs 1, 2, 3, 5 and 7 on first use and then updates it in place, so
     * holders of an earlier reference see new values. Other IDs store nothing and return null.
     */
    EOSDispInfo setDispInfo(int inDispInfoID, int inKind, int inValue) {
        EOSDispInfo dispInfo = null;
        switch (inDispInfoID) {
        case 1:
            if (mTvDisp == null) {
                mTvDisp = EOSDispInfo.createIntData(1, inKind, inValue);
            } else {
                mTvDisp.setKind(inKind);
                mTvDisp.setValue(inValue);
            }
            dispInfo = mTvDisp;
            break;
        case 2:
            if (mAvDisp == null) {
                mAvDisp = EOSDispInfo.createIntData(2, inKind, inValue);
            } else {
                mAvDisp.setKind(inKind);
                mAvDisp.setValue(inValue);
            }
            dispInfo = mAvDisp;
            break;
        case 3:
            if (mISODisp == null) {
                mISODisp = EOSDispInfo.createIntData(3, inKind, inValue);
            } else {
                mISODisp.setKind(inKind);
                mISODisp.setValue(inValue);
            }
            dispInfo = mISODisp;
            break;
        case 5:
            if (mMesComp == null) {
                mMesComp = EOSDispInfo.createIntData(5, inKind, inValue);
            } else {
                mMesComp.setKind(inKind);
                mMesComp.setValue(inValue);
            }
            dispInfo = mMesComp;
            break;
        case 7:
            if (mCountDown == null) {
                mCountDown = EOSDispInfo.createIntData(7, inKind, inValue);
            } else {
                mCountDown.setKind(inKind);
                mCountDown.setValue(inValue);
            }
            dispInfo = mCountDown;
        }

        // A null result makes the state-event handler skip the DISP_INFO_CHANGED event.
        return dispInfo;
    }

    public int getDispInfoState() {
        return mDispInfoState;
    }

    void setDispInfoState(int inDispInfoState) {
        mDispInfoState = inDispInfoState;
    }

	/**
	 * Affects every camera instance, and nothing here sets it back.
	 */
	static void enablePrivateKey(){
		sOpenPrivateKey = true;
	}
	
    /**
     * For the movie-setting ID the raw integer list is converted to movie-param objects so it
     * matches how setProperty stores that property's value; other lists are stored as given.
     */
    void setPropertyDesc(int inPropertyID, Object inPropertyDesc, Object inPropAccessObject) {
        EOSProperty prop = getProperty(inPropertyID);
        if (prop != null) {
            // A null description skips conversion and stores null as the allowed list.
            if((inPropertyDesc != null)&&(inPropertyID == 16778275)){
                ArrayList<Object> propertyDescBuff = new ArrayList<Object>();
                Iterator iterator = ((ArrayList<Object>)inPropertyDesc).iterator();
                while (iterator.hasNext()) {
                    int rawVal = ((Integer)iterator.next()).intValue();
                    propertyDescBuff.add(new EOSData.EOSMovieParam(rawVal));
                }
                prop.setAvailList(propertyDescBuff);
            } else{
                prop.setAvailList((ArrayList<Object>)inPropertyDesc);
            }
            prop.setPropAccess((Integer)inPropAccessObject);
        }
    }

    interface DirItemContentChangedCallbackInterface {

        public void dirItemContentChanged(EOSItem item);
    }

    interface DirItemRemovedCallbackInterface {

        public void dirItemRemoved(EOSItem item);
    }

    /**
     * A property change re-reads the property value and a description change re-reads its list of
     * allowed values. Any other event is ignored.
     */
    protected static void handlePropertyEvent(int inEvent, int inPropertyID, int inParam, Object inContext) {
        // Runs on the SDK's callback thread; it only builds and dispatches a command, so the
        // property is read later on the processor.
        EOSCameraCommand cmd = null;
        switch (inEvent) {
            case SDK.PROPERTYEVENT_PROPERTYCHANGED: {
                // inParam is passed along with the ID to the read command.
                cmd = new EOSGetPropertyCommand((EOSCamera) inContext, inPropertyID, inParam);
                cmd.setLevel(2);
                cmd.setCompletion(new EOSCommandCompletion() {
                    public void commandCompletion(EOSCommand inCommand) {
                        int propertyID = ((EOSGetPropertyCommand)inCommand).getPropertyID();
                        ((EOSCameraCommand)inCommand).getCamera().notifyPropertyChanged(propertyID);
                        // For the live-view property the camera's remote state decides whether
                        // EOSLiveViewManager starts or stops.
                        if (propertyID == 1280) {
                            EOSProperty property = ((EOSCameraCommand)inCommand).getCamera().getProperty(propertyID);
                            if (property != null) {
                                if (((EOSData.EOSLiveViewState)property.getData()).getRemoteState() != 0) {
                                    EOSLiveViewManager.getInstance().startLiveView();
                                } else {
                                    EOSLiveViewManager.getInstance().stopLiveView();
                                }
                                EOSLiveViewManager.getInstance().conditionUpdate();
                            }
                        }
                    }
                });
                break;
            }
            case SDK.PROPERTYEVENT_PROPERTYDESCCHANGED: {
                // The completion broadcasts the property with its new allowed-value list.
                cmd = new EOSGetPropertyDescCommand((EOSCamera) inContext, inPropertyID);
                cmd.setLevel(2);
                cmd.setCompletion(new EOSCommandCompletion() {
                    public void commandCompletion(EOSCommand inCommand) {
                        EOSProperty property = ((EOSCameraCommand)inCommand).getCamera().getProperty(((EOSGetPropertyDescCommand)inCommand).getPropertyID());
                        EOSEvent event = new EOSEvent(EOSEvent.EventID.EOS_EVENT_PROPERTY_AVAILLIST_CHANGED, property);
                        EOSEventBroadcaster.getInstance().fireEvent(EOSEvent.EventType.EOS_CAMERA_EVENT, ((EOSCameraCommand)inCommand).getCamera(), event);
                    }
                });
                break;
            }
        }
        // When not connected the command runs at once on this thread and its completion is
        // signalled directly, instead of going through the processor queue.
        if (cmd != null) {
            if (((EOSCamera) inContext).isConnected() == false) {
                cmd.executeCommand();
                cmd.notifyCompletion(true);
            } else {
                EOSCommandProcessor.getInstance().postCommand(cmd);
            }
        }
    }

    /**
     * Broadcasts a command's error as a camera error event, except where the failing command
     * retries itself.
     */
    void notifyCommandError(EOSError inError, EOSCameraCommand inCommand) {
        boolean isSendEvent = true;
        
        // A busy error from a thumbnail download is not broadcast, since downloadThumbnail retries
        // it; the class is matched by its simple name.
        if(inError.getErrorID() == EOSError.EOS_ERR_MEMORYSTATUS_NOTREADY){
            if((inCommand.getClass().getSimpleName()).equals("EOSDownloadThumbCommand")){
                isSendEvent = false;
            }
        }
        
        if(isSendEvent){
            EOSEvent event = new EOSEvent(EOSEvent.EventID.EOS_EVENT_CAMERA_ERROR, inError);
            EOSEventBroadcaster.getInstance().fireEvent(EOSEvent.EventType.EOS_CAMERA_EVENT, inCommand.getCamera(), event);
        }
        
    }
    
    /**
     * Each handled case releases inRef before returning; completions that run later only use its
     * value to look up items or read attributes.
     */
    protected static void handleObjectEvent(int inEvent, int inRef, Object inContext) {
        switch (inEvent) {
            // A volume update re-reads the volume info once per storage in the list with the same
            // handle; matches update that storage and fire STORAGE_FORMATED.
            case SDK.OBJECTEVENT_VOLUMEUPDATEITEMS: {
                EOSCamera camera = (EOSCamera) inContext;
                int storageID = 0;
                // storageID keeps the last successfully read ID after the loop, which the database
                // change check below uses.
                for (EOSStorageInfo storageInfo : camera.getStorageInfoList()) {
                    SDK.ObjectContainer container = new SDK.ObjectContainer();
                    if (SDK.EdsGetVolumeInfo(inRef, container) == 0) {
                        storageID = ((SDK.VolumeInfo) container.getObject()).mStorageID;
                        // compare the storage IDs ignoring the lowest bit
                        if ((storageInfo.getStorageId() & ~1) == (storageID & ~1)) {
                            storageInfo.setVolumeRef(inRef);
                            storageInfo.setVolumeInfo((SDK.VolumeInfo) container.getObject());
                            // Only a database whose storage ID matches exactly, not by the masked
                            // comparison above, is cleared and reloaded.
                            if ((camera.getCameraItemDatabasePrivate() != null) && (camera.getCameraItemDatabasePrivate().getTargetStorage().getStorageId() == storageID)) {
                                // Items are cleared before the reload is queued, so the database
                                // shows empty until the new list arrives.
                                camera.getCameraItemDatabasePrivate().setItems(null);
                                EOSCameraCommand cmd = new EOSDirectoryTreeCommand(camera, inRef, 0);
                                cmd.setCompletion(new EOSCommandCompletion() {
                                    public void commandCompletion(EOSCommand inCommand) {
                                        if (inCommand.getError().getErrorID() == 0) {
                                            EOSCamera camera = ((EOSCameraCommand)inCommand).getCamera();
                                            List<EOSItem> itemList = ((EOSDirectoryTreeCommand)inCommand).getItemList();
                                            // An empty result leaves the database cleared.
                                            if (itemList.size() != 0) {
                                                camera.getCameraItemDatabasePrivate().setItems(itemList);
                                            }
                                        }
                                    }
                                });
                                if (cmd != null) {
                                    EOSCommandProcessor.getInstance().postCommand(cmd);
                                }
                            }
                            EOSEvent event = new EOSEvent(EOSEvent.EventID.EOS_EVENT_STORAGE_FORMATED, storageInfo);
                            EOSEventBroadcaster.getInstance().fireEvent(EOSEvent.EventType.EOS_CAMERA_EVENT, inContext, event);
                        }
                    }
                }
                // Change bit 1 is announced only when the database's filter asks for it and it
                // targets the updated storage.
                if ((camera.getCameraItemDatabase() != null) && (camera.getCameraItemDatabase().getTargetStorage().getStorageId() == storageID) && ((camera.getCameraItemDatabase().getFilterNotifyChangeInfo() & 1) != 0)) {
                    HashMap<String, Object> info = new HashMap<String, Object>();
                    info.put("EOS_ITEM_DATABASE", camera.getCameraItemDatabase());
                    info.put("EOS_CHANGE_INFO", Integer.valueOf(1));
                    EOSEvent event = new EOSEvent(EOSEvent.EventID.EOS_EVENT_DATABASE_INFO_CHANGED, info);
                    EOSEventBroadcaster.getInstance().fireEvent(EOSEvent.EventType.EOS_CAMERA_EVENT, inContext, event);
                }
                // Released after all storages are checked, as the loop used the handle for every
                // one.
                SDK.EdsRelease(inRef);
                break;
            }
            // Reads the one new item by its handle and adds it to the database.
            case SDK.OBJECTEVENT_DIRITEMCREATED: {
                EOSCameraCommand cmd = new EOSDirectoryTreeCommand((EOSCamera) inContext, 0, inRef, false);
                cmd.setCompletion(new EOSCommandCompletion() {
                    public void commandCompletion(EOSCommand inCommand) {
                        List<EOSItem> itemList = ((EOSDirectoryTreeCommand)inCommand).getItemList();
                        if (itemList.size() != 0) {
                            EOSCamera camera = ((EOSDirectoryTreeCommand)inCommand).getCamera();
                            EOSItem item = itemList.get(0);
                            // An item arriving before any database exists creates an empty one so
                            // it is not lost; the public getter still hides it until it reports
                            // itself initialized.
                            if (camera.getCameraItemDatabasePrivate() == null) {
                                camera.setCameraItemDatabasePrivate(EOSItemDatabase.newInstanceWithEmpty());
                            }
                            if (camera.getCameraItemDatabasePrivate() != null) {
                                camera.getCameraItemDatabasePrivate().addItem(item);
                            }
                            if (item.getItemType() != null) {
                                EOSEvent event = new EOSEvent(EOSEvent.EventID.EOS_EVENT_ITEM_ADDED, item);
                                EOSEventBroadcaster.getInstance().fireEvent(EOSEvent.EventType.EOS_CAMERA_EVENT, ((EOSCameraCommand)inCommand).getCamera(), event);
                            }
                            if (camera.getCameraItemDatabase() != null) {
                                // Typed items report change 4 and untyped ones 256; the event is
                                // sent when the filter is non-zero, whatever its bits.
                                int notifyInfo = (item.getItemType() != null) ? 4 : 256;
                                if (camera.getCameraItemDatabase().getFilterNotifyChangeInfo() != 0) {
                                    HashMap<String, Object> info = new HashMap<String, Object>();
                                    info.put("EOS_ITEM_DATABASE", camera.getCameraItemDatabase());
                                    info.put("EOS_CHANGE_INFO", Integer.valueOf(notifyInfo));
                                    EOSEvent event = new EOSEvent(EOSEvent.EventID.EOS_EVENT_DATABASE_INFO_CHANGED, info);
                                    EOSEventBroadcaster.getInstance().fireEvent(EOSEvent.EventType.EOS_CAMERA_EVENT, camera, event);
                                }
                            }
                        }
                    }
                });
                if (cmd != null) {
                    EOSCommandProcessor.getInstance().postCommand(cmd);
                }
                SDK.EdsRelease(inRef);
                break;
            }
            // A plain camera command is posted so the attribute refresh runs in the completion
            // once the processor handles the command.
            case SDK.OBJECTEVENT_DIRITEMINFOCHNAGED: {
                EOSCameraCommand cmd = new EOSCameraCommand((EOSCamera) inContext);

                cmd.setCompletion(new EOSCommandCompletion() {
                    public void commandCompletion(EOSCommand inCommand) {
                        EOSItem item = null;
                        EOSCamera camera = ((EOSCameraCommand)inCommand).getCamera();
                        if (camera.getCameraItemDatabasePrivate() != null) {
                            // Items are found by handle; an unknown handle produces no event.
                            item = camera.getCameraItemDatabasePrivate().findItem(inRef);
                        }
                        if (item != null) {
                            SDK.ObjectContainer container = new SDK.ObjectContainer();
                            if (SDK.EdsGetAttribute(inRef, container) == 0) {
                                int attribute = container.getInteger();
                                item.setAttribute(attribute);
                            }
                            EOSEvent event = new EOSEvent(EOSEvent.EventID.EOS_EVENT_ITEM_ATTRIBUTE_CHANGED, item);
                            EOSEventBroadcaster.getInstance().fireEvent(EOSEvent.EventType.EOS_CAMERA_EVENT, inContext, event);
                        }
                    }
                });

                if (cmd != null) {
                    EOSCommandProcessor.getInstance().postCommand(cmd);
                }
                SDK.EdsRelease(inRef);
                break;
            }
            // Re-reads one folder and reconciles it with the database; updateDirectoryItemRef
            // returns the items no longer present.
            case SDK.OBJECTEVENT_FOLDERUPDATEITEMS: {
                EOSCameraCommand cmd = new EOSDirectoryTreeCommand((EOSCamera) inContext, 0, inRef);
                cmd.setCompletion(new EOSCommandCompletion() {
                    public void commandCompletion(EOSCommand inCommand) {
                        if (inCommand.getError().getErrorID() == 0) {
                            EOSCamera camera = ((EOSDirectoryTreeCommand)inCommand).getCamera();
                            if (camera.getCameraItemDatabasePrivate() != null) {
                                camera.getCameraItemDatabasePrivate().clearCache();
                                List<EOSItem> itemList = ((EOSDirectoryTreeCommand)inCommand).getItemList();
                                // The cache is cleared first, then the folder's new list replaces
                                // its old entries.
                                List<EOSItem> items = camera.getCameraItemDatabasePrivate().updateDirectoryItemRef(inRef, itemList);
                                for (EOSItem removeItem : items) {
                                    if (removeItem.getItemType() != null) {
                                        EOSEvent event = new EOSEvent(EOSEvent.EventID.EOS_EVENT_ITEM_REMOVED, removeItem);
                                        EOSEventBroadcaster.getInstance().fireEvent(EOSEvent.EventType.EOS_CAMERA_EVENT, inContext, event);
                                    }
                                }
                                // Change bit 8 is announced only when something was removed and
                                // the filter asks for it.
                                if ((items.size() != 0) && (camera.getCameraItemDatabase() != null) && ((camera.getCameraItemDatabase().getFilterNotifyChangeInfo() & 8) != 0)) {
                                    HashMap<String, Object> info = new HashMap<String, Object>();
                                    info.put("EOS_ITEM_DATABASE", camera.getCameraItemDatabase());
                                    info.put("EOS_CHANGE_INFO", Integer.valueOf(8));
                                    EOSEvent event = new EOSEvent(EOSEvent.EventID.EOS_EVENT_DATABASE_INFO_CHANGED, info);
                                    EOSEventBroadcaster.getInstance().fireEvent(EOSEvent.EventType.EOS_CAMERA_EVENT, inContext, event);
                                }
                            }
                        }
                    }
                });
                if (cmd != null) {
                    EOSCommandProcessor.getInstance().postCommand(cmd);
                }
                SDK.EdsRelease(inRef);
                break;
            }
            // The transfer command gets the handle; its completion broadcasts the item and
            // releases the command's own handle.
            case SDK.OBJECTEVENT_REQUESTTRANSFER: {
                EOSCameraCommand cmd = new EOSRequestTransferCommand((EOSCamera) inContext, inRef);
                cmd.setCompletion(new EOSCommandCompletion() {
                    public void commandCompletion(EOSCommand inCommand) {
                        EOSEvent event = new EOSEvent(EOSEvent.EventID.EOS_EVENT_ITEM_REQUEST_TRANSFER, ((EOSRequestTransferCommand)inCommand).getItem());
                        EOSEventBroadcaster.getInstance().fireEvent(EOSEvent.EventType.EOS_CAMERA_EVENT, ((EOSCameraCommand)inCommand).getCamera(), event);
                        // This release balances the handle the command holds, separate from the
                        // release of inRef below.
                        SDK.EdsRelease(((EOSRequestTransferCommand)inCommand).getRef());
                    }
                });
                if (cmd != null) {
                    EOSCommandProcessor.getInstance().postCommand(cmd);
                }
                SDK.EdsRelease(inRef);
                break;
            }
            // Only broadcasts removal of a known item; the database entry is not removed here.
            case SDK.OBJECTEVENT_DIRITEMREMOVED: {
                EOSCameraCommand cmd = new EOSCameraCommand((EOSCamera) inContext);
                cmd.setCompletion(new EOSCommandCompletion() {
                    public void commandCompletion(EOSCommand inCommand) {
                        EOSItem item = null;
                        EOSCamera camera = ((EOSCameraCommand)inCommand).getCamera();
                        if (camera.getCameraItemDatabasePrivate() != null) {
                            item = camera.getCameraItemDatabasePrivate().findItem(inRef);
                        }
                        // Lookup happens in the completion, so an item added by a still-queued
                        // creation command may not be found yet.
                        if (item != null) {
                            EOSEvent event = new EOSEvent(EOSEvent.EventID.EOS_EVENT_ITEM_REMOVED, item);
                            EOSEventBroadcaster.getInstance().fireEvent(EOSEvent.EventType.EOS_CAMERA_EVENT, inContext, event);
                        }
                    }
                });
                if (cmd != null) {
                    EOSCommandProcessor.getInstance().postCommand(cmd);
                }
                SDK.EdsRelease(inRef);
                break;
            }
            // The work is done by ItemContentChangedCompletion, which gets the handle and context.
            case SDK.OBJECTEVENT_DIRITEMCONTENTCHANGED: {
                EOSCameraCommand cmd = new EOSCameraCommand((EOSCamera) inContext);
                cmd.setCompletion(new ItemContentChangedCompletion(inRef, inContext));
                if (cmd != null) {
                    EOSCommandProcessor.getInstance().postCommand(cmd);
                }
                SDK.EdsRelease(inRef);
                break;
            }
            // Catalog completion is handled on the main looper after 10 ms. The volume handle is
            // retained before inRef is released, and handleCtgInfoCheckCompleted releases that
            // retain.
            case SDK.OBJECTEVENT_CTGINFOCHECKCOMPLETED: {
                EOSCamera camera = (EOSCamera) inContext;
                int volumeRef = inRef;
                Handler handler = new Handler(Looper.getMainLooper());
                // Retain before release so the handle stays valid until the delayed call runs.
                SDK.EdsRetain(volumeRef);
                SDK.EdsRelease(inRef);

                Runnable idle = new Runnable() {
                    public void run() {
                        camera.handleCtgInfoCheckCompleted(volumeRef);
                    }
                };
                // Runs on the main thread, where handleCtgInfoCheckCompleted can post its own
                // retries.
                handler.postDelayed(idle, 10);
                break;
            }
            // Reads the camera's import info and builds import data with one EOSItem per import
            // item, each carrying its directory item handle.
            case SDK.OBJECTEVENT_OBJECTTRANSFEREXINFO:{
            	EOSCameraCommand cmd = new EOSCameraCommand((EOSCamera) inContext);
            	cmd.setCompletion(new EOSCommandCompletion() {
					
					@Override
					public void commandCompletion(EOSCommand inCommand) {
                                                EOSData.EOSImportData importData = null;
						EOSCamera camera = ((EOSCameraCommand)inCommand).getCamera();
						
						SDK.ObjectContainer container = new SDK.ObjectContainer();
						// If the import info cannot be read, the event below still fires with null
						// data and the stored import data is unchanged.
						if (SDK.EdsGetImportInfo(camera.getCameraRef(), container) == 0) {                                                    
							SDK.ImportInfo importImfo = (SDK.ImportInfo)container.getObject();
                                                        LinkedList<EOSItem> itemArray = new LinkedList<EOSItem>();
                                                        
                                                    // Per-item SDK results are not checked; each item is
                                                    // built from whatever the container holds.
                                                    for(int i = 0; i < importImfo.mImportItemNum; i++) {
                                                            SDK.DirectoryItemInfo outDirItemInfo;
                                                            container = new SDK.ObjectContainer();
                                                            SDK.EdsGetImportItemInfo(camera.getCameraRef(),i, container);
                                                            outDirItemInfo = (SDK.DirectoryItemInfo)container.getObject();
                                                            EOSItem item = new EOSItem(outDirItemInfo);

                                                            container = new SDK.ObjectContainer();
                                                            SDK.EdsGetImportItemRef(camera.getCameraRef(),i, container);
                                                            int inItemRef = container.getInteger();
                                                            item.setDirectoryItemRef(inItemRef);

                                                            itemArray.add(item);
                                                    }
							
                                                    importData = new EOSData.EOSImportData(importImfo.mResizeSize,importImfo.mResizeQuality,itemArray);
                                                    camera.setImportData(importData);
						}

                                                // Fires whether or not the read succeeded.
                                                EOSEvent event = new EOSEvent(EOSEvent.EventID.EOS_EVENT_ITEM_REQUEST_IMPORT, importData);
                                                EOSEventBroadcaster.getInstance().fireEvent(EOSEvent.EventType.EOS_CAMERA_EVENT, inContext, event);
					}
				});


            	if (cmd != null) {
            		EOSCommandProcessor.getInstance().postCommand(cmd);
            	}
            	SDK.EdsRelease(inRef);
            	break;
            }
            // Unhandled events still release a non-zero handle so it is not held.
            default:
                if (inRef != 0) {
                    SDK.EdsRelease(inRef);
                }
        }
    }

    /**
     * Owns one retain of inVolRef and releases it once the storage list exists. It marks the
     * matching storage as having a catalog and refreshes the database's catalog info if it targets
     * that volume.
     */
    private void handleCtgInfoCheckCompleted(final int inVolRef) {
        if (mStorageInfoList == null) {
            // storage info not ready yet: retry shortly
            Handler handler = new Handler();
            Runnable idle = new Runnable() {
                public void run() {
                    handleCtgInfoCheckCompleted(inVolRef);
                }
            };
            handler.postDelayed(idle, 10);
        } else if (mStorageInfoList != null) {
            Iterator<EOSStorageInfo> iterator = mStorageInfoList.iterator();
            while (iterator.hasNext()) {
                EOSStorageInfo storageInfo = iterator.next();
                // Storages are matched by volume handle; if none matches, only the release below
                // happens.
                if (storageInfo.getVolumeRef() != inVolRef) {
                } else {
                    storageInfo.setHasCatalog(true);
                    if ((mCameraItemDatabase != null) && (mCameraItemDatabase.getTargetStorage().getVolumeRef() == inVolRef)) {
                        mCameraItemDatabase.updateCatalogInfo();
                    }
                    break;
                }
            }
            // Releases the retain taken by the caller, matched or not.
            SDK.EdsRelease(inVolRef);
        }
    }

    /**
     * Shutdown disconnects; capture, job, AF and import events are forwarded with inParam; a
     * near-shutdown queues a timer extension; display changes run a concurrent read; touch
     * transfer sets the flag.
     */
    protected static void handleCameraStateEvent(int inEvent, int inParam, Object inContext) {
        switch (inEvent) {
            // disconnect is synchronized and checks its own state, so a shutdown after a manual
            // disconnect does nothing.
            case SDK.STATEEVENT_SHUTDOWN: {
                EOSCamera camera = (EOSCamera) inContext;
                camera.disconnect();

                break;
            }
            case SDK.STATEEVENT_CAPTUREERROR: {
                EOSEvent event = new EOSEvent(EOSEvent.EventID.EOS_EVENT_SHOOTING_ERROR, inParam);
                EOSEventBroadcaster.getInstance().fireEvent(EOSEvent.EventType.EOS_CAMERA_EVENT, (EOSCamera)inContext, event);
                
                break;
            }
            case SDK.STATEEVENT_WILLSOONSHUTDOWN: {
                // Queued at level 2 with no completion; the camera's reply is not checked.
                EOSCameraCommand cmd = new EOSSendCameraCommand((EOSCamera) inContext, SDK.CAMERACOMMAND_EXTENDSHUTDOWNTIMER);
                cmd.setLevel(2);
                EOSCommandProcessor.getInstance().postCommand(cmd);
                
                break;
            }
            case SDK.STATEEVENT_JOBSTATUSCHANGED: {
                EOSEvent event = new EOSEvent(EOSEvent.EventID.EOS_EVENT_JOBSTATE_CHANGED, inParam);
                EOSEventBroadcaster.getInstance().fireEvent(EOSEvent.EventType.EOS_CAMERA_EVENT, (EOSCamera)inContext, event);
                
                break;
            }
            case SDK.STATEEVENT_AFRESULT:{
                EOSEvent event = new EOSEvent(EOSEvent.EventID.EOS_EVENT_AF_RESULT, inParam);
                EOSEventBroadcaster.getInstance().fireEvent(EOSEvent.EventType.EOS_CAMERA_EVENT, (EOSCamera)inContext, event);
                break;
            }
            // The display read runs at once as a concurrent command, without the processor queue.
            case SDK.STATEEVENT_DISPINFOCAHNGED:{
                EOSCameraCommand cmd = new EOSGetDispInfoCommand((EOSCamera) inContext, inParam);
                cmd.setLevel(2);
                cmd.setCompletion(new EOSCommandCompletion() {
                    @Override
                    public void commandCompletion(EOSCommand inCommand) {
                        // Display state is tracked only after enablePrivateKey; -1 means not
                        // reported, and the event fires only when the state changes.
                        if (sOpenPrivateKey) {
                            int state = ((EOSGetDispInfoCommand)inCommand).getState();
                            if (state != -1) {
                                if (((EOSCameraCommand)inCommand).getCamera().getDispInfoState() != state) {
                                    ((EOSCameraCommand)inCommand).getCamera().setDispInfoState(state);
                                    EOSEvent event = new EOSEvent(EOSEvent.EventID.EOS_EVENT_DISPSTATE_CHANGED, state);
                                    EOSEventBroadcaster.getInstance().fireEvent(EOSEvent.EventType.EOS_CAMERA_EVENT, ((EOSCameraCommand)inCommand).getCamera(), event);
                                    
                                } 
                            }
                        }
                        
                        // Both kind and value must be reported, otherwise the stored display info
                        // is left as is.
                        if ((((EOSGetDispInfoCommand)inCommand).getKind() != -1) &&
                        (((EOSGetDispInfoCommand)inCommand).getValue() != -1)){
                            EOSDispInfo dispInfo = ((EOSCameraCommand)inCommand).getCamera().setDispInfo(((EOSGetDispInfoCommand)inCommand).getDispInfoID(),
                                        ((EOSGetDispInfoCommand)inCommand).getKind(), ((EOSGetDispInfoCommand)inCommand).getValue());
                            if (dispInfo != null) {
                                EOSEvent event = new EOSEvent(EOSEvent.EventID.EOS_EVENT_DISP_INFO_CHANGED, dispInfo);
                                EOSEventBroadcaster.getInstance().fireEvent(EOSEvent.EventType.EOS_CAMERA_EVENT, ((EOSCameraCommand)inCommand).getCamera(), event);
                            }
                        }
                        
                    }
                });

                // Concurrent execution lets display updates run while other commands are queued.
                if (cmd != null) {
                    cmd.setIsConcurrent(true);
                    cmd.execute();
                }
                
                break;
            }
            // Sets the flag before broadcasting, so listeners already see it true.
            case SDK.STATEEVENT_TOUCH_TRANS:{
                EOSEvent event = new EOSEvent(EOSEvent.EventID.EOS_EVENT_TOUCH_TRANS, inParam);
                EOSCamera camera = (EOSCamera)inContext;
                camera.setTouchTranceState(true);
                EOSEventBroadcaster.getInstance().fireEvent(EOSEvent.EventType.EOS_CAMERA_EVENT, (EOSCamera)inContext, event);
                
                break;
            }
            case SDK.STATEEVENT_IMPORT_ERROR:{
                EOSEvent event = new EOSEvent(EOSEvent.EventID.EOS_EVENT_IMPORT_ERROR, inParam);
                EOSEventBroadcaster.getInstance().fireEvent(EOSEvent.EventType.EOS_CAMERA_EVENT, (EOSCamera)inContext, event);
                break;
            }
        }
    }

    /**
     * Negative coordinates return PARAMERROR; there is no upper bound check before sending.
     */
    public EOSError setTouchAFPosition(final int inPosX, final int inPosY, boolean execSync, EOSCompleteOperation inOperation){
        EOSError err = EOSError.NOERR;
        
        try{
            EOSException.throwIf_(!mIsConnected, EOSError.NOTCONNECTEDERROR);
            // Coordinates are checked only after the connection, so a disconnected camera reports
            // NOTCONNECTEDERROR first.
            EOSException.throwIf_( (inPosX < 0 ) || (inPosY < 0 ), EOSError.PARAMERROR);
            final EOSCompleteOperation userOperation = inOperation;
            EOSTouchAFPositionCommand cmd = new EOSTouchAFPositionCommand(this, inPosX, inPosY);
            cmd.setLevel( 2 );
            cmd.setCompletion(new EOSCommandCompletion(){
                public void commandCompletion(EOSCommand inCommand) {
                    if( userOperation != null ){
                        userOperation.handleComplete(inCommand.getError());
                    }
                }
            });
            if(execSync){
                err = EOSCommandProcessor.getInstance().sendCommand(cmd);
            }else{
                EOSCommandProcessor.getInstance().postCommand(cmd);
            }
        }catch( EOSException e ) {
            err = e.getError();
        } catch( Exception ex ) {
            err = EOSError.UNKNOWNERROR;
        }
        return err;
    }
    
  /**
   * Same queuing pattern; a null value object is refused with the same error code as a null item.
   */
  public EOSError passThrough(EOSData.EOSPassThrough inOutValue, boolean execSync, EOSCompleteOperation inOperation) {
        EOSError err = EOSError.NOERR;

        try {
            EOSException.throwIf_(!mIsConnected, EOSError.NOTCONNECTEDERROR);
            EOSException.throwIfNull_(inOutValue, new EOSError(EOSError.ErrorType.EOS_ERR_TYPE_SDK, 0x10000203));
            
            final EOSCompleteOperation userOperation = inOperation;
            EOSPassThroughCommand cmd = new EOSPassThroughCommand(this, inOutValue);
            cmd.setLevel(2);
            cmd.setCompletion(new EOSCommandCompletion() {
                @Override
                public void commandCompletion(EOSCommand inCommand) {
                    if (userOperation != null) {
                        userOperation.handleComplete(inCommand.getError());
                    }
                }
            });
        
            if(execSync){
                err = EOSCommandProcessor.getInstance().sendCommand(cmd);
            }else{
                EOSCommandProcessor.getInstance().postCommand(cmd);
            }
            
        } catch (EOSException e) {
            err = e.getError();
        } catch (Exception ex) {
            err = EOSError.UNKNOWNERROR;
        }

        return err;
    }

    /**
     * No connection or argument check precedes dispatch, so any failure shows up only as the
     * command's error.
     */
    public EOSError saveTo(int inSaveTo, boolean execSync, EOSCompleteOperation inOperation) {
        EOSError err = EOSError.NOERR;
        final EOSCompleteOperation userOperation = inOperation;
        EOSSaveSettingCommand cmd = new EOSSaveSettingCommand(this, inSaveTo);
        cmd.setLevel(2);
        cmd.setCompletion(new EOSCommandCompletion(){
            public void commandCompletion(EOSCommand inCommand){
                if(userOperation != null){
                    userOperation.handleComplete(inCommand.getError());
                }
            }
        });

            if(execSync){
                err = EOSCommandProcessor.getInstance().sendCommand(cmd);
            }else{
                EOSCommandProcessor.getInstance().postCommand(cmd);
            }


        return err;
    }        
    
    /**
     * Called from the command completion on whatever thread the processor uses, with the command's
     * error.
     */
    public interface EOSCompleteOperation{
        void handleComplete(EOSError inError);
    }
    
    /**
     * Implemented by callers and passed to the download commands that report progress.
     */
    public interface EOSProgressOperation{
        void handleProgress(int inProgress);
    }
	
    /**
     * Runs the save call on the camera handle and turns a non-zero SDK code into mError.
     */
    static class EOSSaveSettingCommand extends EOSCameraCommand{
        private int mSaveTo;
        
        public EOSSaveSettingCommand(EOSCamera inCamera, int inSaveTo){
            super(inCamera);
            mSaveTo = inSaveTo;
        }
        
        @Override
        public void executeCommand(){
            try{
                // The camera handle is read at run time, so a command that runs after disconnect
                // uses 0.
                int errCode = SDK.SaveTo(mCamera.getCameraRef(), mSaveTo);
                EOSException.throwIfSDKError_(errCode);
            }catch( EOSException e ){
                mError = e.getError();
            }catch( Exception ex ){
                mError = EOSError.UNKNOWNERROR;
            }
        }
    }

    /**
     * Returned by getTypeOfCameraAppSyncUse.
     */
    public enum EOSCameraAppSyncUseType{
        EOS_CAMERA_APP_CONCURRENT_USE,
        EOS_CAMERA_APP_EXCLUSIVE_USE
    }

    /**
     * Returned by getTypeOfCamera; DC takes precedence over the model checks.
     */
    public enum EOSCameraType{
        EOS_CAMERA_DSLR,
        EOS_CAMERA_NEW_LEO,
        EOS_CAMERA_DC
    }
    
    /**
     * Count of running cancels per download kind. Rsz covers full image, preview, resize and
     * partial movie downloads, Thm covers thumbnails and Mpf covers MPF images; any value above
     * zero refuses new downloads of that kind.
     */
    private AtomicInteger mRszComdLockCount;
    private AtomicInteger mThmComdLockCount;
    private AtomicInteger mMpfComdLockCount;

    /**
     * Set in connect from the camera; false before the first connect.
     */
    private boolean mIsDCCamera;
    private EOSProperty mDCZoom;
    private EOSProperty mDCStrobe;

    /**
     * Created once in the constructor and only their data changes afterwards; readers lock the
     * object itself.
     */
    private EOSProperty mAEMode;
    private EOSProperty mDriveMode;
    private EOSProperty mMeteringMode;
    private EOSProperty mAFMode;
    private EOSProperty mAv;
    /**
     * Display info objects stay null until setDispInfo creates them.
     */
    private EOSDispInfo mAvDisp;
    private EOSProperty mTv;
    private EOSDispInfo mTvDisp;
    private EOSProperty mISO;
    private EOSDispInfo mISODisp;
    private EOSProperty mImageQuality;
    private EOSProperty mWB;
    private EOSProperty mExpComp;
    private EOSProperty mAvailableShots;
    private EOSProperty mBatteryLevel;
    private EOSProperty mLiveViewState;
    private EOSProperty mUtcDate;
    private EOSProperty mSummerTime;
    private EOSProperty mTimeZone;
    private EOSProperty mAspect;
    private EOSProperty mRecord;
    private EOSProperty mEvfMode;
    private EOSProperty mEvfAfMode;
    private EOSProperty mShowImageConfig;
    private EOSProperty mCFn;
    private EOSProperty mTempStatus;
    private EOSProperty mCreativeFilter;
    private EOSProperty mLensStatus;
    private EOSProperty mMovieSetting;
    private EOSProperty mContinuousAf;
    private EOSProperty mMovieServoAf;
    private EOSProperty mNfc;
    private EOSProperty mMirrorUp;
    private EOSDispInfo mMesComp;
    private EOSDispInfo mCountDown;    
}

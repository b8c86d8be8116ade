/*
 * Holds one camera display indicator as a fixed type plus a kind and a value that can change, with
 * integer constants naming kinds, item types and status values. Kind and value are read and
 * written under the object's lock, so an update made on one thread is seen by readers on another.
 * Only code in this package can change them.
 */
package com.fenrovex.eos;

/**
 * Instances come from the public constructor or from createIntData, which only forwards its
 * arguments.
 */
public class EOSDispInfo {

	// Display Item's Kind
	public static final int EOS_DispInfoKind_OFF      = 0;
	public static final int EOS_DispInfoKind_ON       = 1;
	public static final int EOS_DispInfoKind_BLINK    = 2;
	public static final int EOS_DispInfoKind_EMPHASIZE= 3;

	// Display Item's Type/Status
	public static final int EOS_DispInfoId_State      = 0;
	public static final int EOS_DispInfoId_Tv         = 1;
	public static final int EOS_DispInfoId_Av         = 2;
	public static final int EOS_DispInfoId_Iso        = 3;
	public static final int EOS_DispInfoId_String     = 4;
	public static final int EOS_DispInfoId_MesComp    = 5;	// Exposure Compensation Indicator
	public static final int EOS_DispInfoId_CompDot    = 6;
	public static final int EOS_DispInfoId_CountDown  = 7;	//Self countdown
	public static final int	EOS_DispInfoId_Aeb        = 8;	//Auto exposure bracketing

	// Display Status Type
	public static final int EOS_DispInfoStatus_LOCKOFF         = 0;
	public static final int EOS_DispInfoStatus_STANDBY         = 1;
	public static final int EOS_DispInfoStatus_METERING_AE     = 2;
	public static final int EOS_DispInfoStatus_METERING_AETIMER= 3;
	public static final int EOS_DispInfoStatus_RELEASE         = 4;
	public static final int EOS_DispInfoStatus_BULB_START      = 5;
	public static final int EOS_DispInfoStatus_BULBING         = 6;
	public static final int EOS_DispInfoStatus_SELF_COUNTDOWN  = 7;
	public static final int EOS_DispInfoStatus_MIRROR_UP       = 8;
	
	/**
	 * Status numbering continues from 8 with no gap and runs through 25, so each status value is
	 * distinct.
	 */
	public static final int EOS_DispInfoStatus_AEMODE_SETTING       = 9;
	public static final int EOS_DispInfoStatus_AFMODE_SETTING       = 10;
	public static final int EOS_DispInfoStatus_DRIVEMODE_SETTING    = 11;
	public static final int EOS_DispInfoStatus_METERINGMODE_SETTING = 12;
	public static final int EOS_DispInfoStatus_STCOMP_SETTING       = 13;
	public static final int EOS_DispInfoStatus_AFFRAME_SETTING      = 14;
	public static final int EOS_DispInfoStatus_ISO_SETTING          = 15;
	public static final int EOS_DispInfoStatus_AEB_SETTING          = 16;
	public static final int EOS_DispInfoStatus_WBMODE_SETTING       = 17;
	public static final int EOS_DispInfoStatus_IMAGE_SETTING        = 18;
	public static final int EOS_DispInfoStatus_COMP_SETTING         = 19;
	public static final int EOS_DispInfoStatus_TVAV_SETTING         = 20;
	
	public static final int EOS_DispInfoStatus_GUI                  = 21;
	public static final int EOS_DispInfoStatus_SYSTEM_ERROR         = 22;
	public static final int EOS_DispInfoStatus_BC_ERROR             = 23;
	public static final int EOS_DispInfoStatus_SENSOR_CLEANING      = 24;
	public static final int EOS_DispInfoStatus_CARD_ACCESS          = 25;
	
	/**
	 * Set once in the constructor, so getType needs no lock.
	 */
	private final int mType;
	/**
	 * Guarded by the instance lock through the synchronized accessors below.
	 */
	private int mKind;
	private int mValue;

	/**
	 * No range check is made; type, kind and value are stored exactly as given.
	 */
	public EOSDispInfo(int inType, int inKind, int inValue) {
		mType = inType;
		mKind  = inKind;
		mValue = inValue;
	}
	
	static EOSDispInfo createIntData(int inType, int inKind, int inValue){
		return new EOSDispInfo(inType,inKind,inValue);
		
	}
	
	public int getType() {
		return mType;
	}
	
	public synchronized int getKind() {
		return mKind;
	}
	
	public synchronized int getValue() {
		return mValue;
	}
	
	/**
	 * Kind and value are set by separate calls, so a reader can see a new kind with the old value
	 * between them.
	 */
	synchronized void setKind(int inKind) {
		mKind = inKind;
	}
	
	synchronized void setValue(int inValue) {
		mValue = inValue;
	}
}

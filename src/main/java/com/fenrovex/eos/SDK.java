/*
 * Loads the native EDSDKCore library once, when the class is first initialized, then offers static
 * native methods that pass cameras, directory items, streams and imports as int references rather
 * than Java objects. Most entry points return an int status, the same type as the ERR_ constants
 * below, and hand results back through ObjectContainer out-parameters. USBDeviceInfo and
 * UPnPDeviceInfo go the other way, as inputs. ObjectContainer is the only nested class with
 * methods; the others are plain field holders. Callbacks and several parameters are typed Object,
 * so the compiler does not check what is passed there.
 */
package com.fenrovex.eos;

import android.graphics.Rect;

import java.util.Date;

/**
 * Java side of the native EDSDKCore library: value holders exchanged across JNI, the native entry
 * points, and the numeric codes they use. The class is package-private, so code outside
 * com.fenrovex.eos cannot name it directly.
 */
class SDK {
	static {
		// Runs once, during class initialization, so the library is bound before any native method
		// below can be called. If loading fails, the UnsatisfiedLinkError escapes the initializer
		// and later uses of SDK fail with NoClassDefFoundError.
		System.loadLibrary("EDSDKCore");
	}

	/**
	 * Starts as all zeros with a null path, so any field not set explicitly reaches its consumer
	 * as 0 or null.
	 */
	public static class LogOutput {
		public int mFormat = 0;
		public int mDirection = 0;
		public int mInit = 0;
		public String mLogFilePath = null;
	}

	/**
	 * The two byte counts are longs, so they can hold sizes above 2,147,483,647 (about 2 GiB),
	 * which an int would overflow.
	 */
	public static class VolumeInfo {
		public int mStorageType;
		public int mAccess;
		public long mMaxCapacity;
		public long mFreeSpaceInBytes;
		public String mVolumeLabel;
		public int mStorageID;
	};

	/**
	 * mSize is an int, so it tops out at 2,147,483,647, while mDateTime is a long; mIsFolder is a
	 * boolean next to the numeric mFormat.
	 */
	public static class DirectoryItemInfo {
		public int mGroupID;
		public int mObjectID;
		public int mFormat;
		public boolean mIsFolder;
		public String mFileName;
		public int mSize;
		public long mDateTime;
	};

	public static class DispInfo {
		public int mKind;
		public int mValue;
		public int mType;
		public int mState;
	};

	public static class ImportInfo {
		public int mResizeSize;
		public int mResizeQuality;
		public int mImportItemNum;
	};

	/**
	 * Implementations keep their own cancel state: cancel() records the request and isCancel()
	 * reports it. Download natives take their callback as Object, so nothing enforces this type
	 * there.
	 */
	public interface DownLoadCancel {
		void cancel();

		boolean isCancel();
	}

	/**
	 * The altitude fields default to -1 rather than 0, so an unset altitude differs from sea
	 * level. Latitude and longitude default to 0.0, which is itself a valid coordinate, so only
	 * the null ref strings show those were never filled.
	 */
	public static class GpsInfo {
		public String mGPSStatus = null;
		public double mGPSAltitude = -1.0;
		public int mGPSAltitudeRef = -1;
		public double mGPSLatitude = 0.0;
		public String mGPSLatitudeRef = null;
		public double mGPSLongitude = 0.0;
		public String mGPSLongitudeRef = null;
		public String mGPSDateStamp = null;
		public String mGPSTimeStamp = null;
	};

	/**
	 * Each Numerator/Denominator pair stands for one fraction; 1 and 250, for example, mean 1/250
	 * = 0.004. A zero denominator fails under int division with ArithmeticException, so check it
	 * before dividing.
	 */
	public static class ThumbnailImagePropertyEx {
		public int mOrientation;
		public int mAvNumerator;
		public int mAvDenominator;
		public int mTvNumerator;
		public int mTvDenominator;
		public int mExpCompNumerator;
		public int mExpCompDenominator;
		public int mISO;
		public int mImageQuality;
		public boolean mIsTrimming;
		public int mMovieDuration;
		public Date mShootingTime;
		public boolean mIsOtherCamera;
		/**
		 * Typed Object and null by default, so a reader must test for null and cast before use.
		 */
		public Object mGps = null;
	};

	/**
	 * mProductId duplicates the separate product_id argument that EdsAttachedCameraUSB takes
	 * alongside an instance of this class.
	 */
	public static class USBDeviceInfo {
		public String mDeviceName = null;
		public String mSerialNumber = null;
		public int mDeviceCode;
		public int mProductId;
	};

	public static class UPnPDeviceInfo {
		public String mIPAddress = null;
		public String mMacAddress = null;
		public String mNickName = null;
		public String mFriendlyName = null;
		/**
		 * Null until set; an instance is passed to EdsSetUPnPDeviceInfo.
		 */
		public byte[] mInitiatorUUID = null;
		/**
		 * Java short is signed, so a 16-bit value above 0x7FFF reads as negative here; mask with
		 * 0xFFFF to get it back as 0–65535.
		 */
		public short mUsbId;
	};

	/**
	 * Mutable box used as an out-parameter: the natives take an ObjectContainer wherever they
	 * return more than the int status, such as the count from EdsGetChildCount.
	 */
	public static class ObjectContainer {
		public ObjectContainer() {
			mObject = null;
		}
		public ObjectContainer(Object inObject) {
			mObject = inObject;
		}
		/**
		 * The null initializer runs before either constructor body, so the value a constructor
		 * assigns is the one that stays.
		 */
		private Object mObject = null;

		public boolean isNullObject() {
			return (mObject == null);
		}

		public void setObject(Object inObject) {
			mObject = inObject;
		}

		public Object getObject() {
			return mObject;
		}

		/**
		 * Casts and then unboxes. A non-Integer content throws ClassCastException and a null
		 * content throws NullPointerException, so check isNullObject first when the call may have
		 * left the box empty.
		 */
		public int getInteger() {
			return (Integer) mObject;
		}

		/**
		 * Returns the same value as getInteger, because object references across this boundary are
		 * plain ints, as in EdsRetain(int) and EdsGetParent(int, ...).
		 */
		public int getObjectRef() {
			return getInteger();
		}
	};

	public static class ImageInfo {
		public int mWidth = 0;
		public int mHeight = 0;
		public int mNumOfComponents = 0;
		public int mComponentDepth = 0;
		/**
		 * This is the only ImageInfo field without public, so only code inside com.fenrovex.eos
		 * can read or set it.
		 */
		Rect mEffectiveRect = null;
		public int mReserved1 = 0;
		public int mReserved2 = 0;
	};

	/**
	 * Takes Object rather than String, so any reference compiles here.
	 */
	public native static int SetLogDestination(Object inFileName);

	public native static void SetLogEnable(int inbEnable);

	/**
	 * StartEvf and EndEvf take the same camera and index arguments; the end call needs the values
	 * the start call used.
	 */
	public static native int StartEvf(int camera, int index);

	public static native int EndEvf(int camera, int index);

	public static native int EdsSetFramePoint(int camera, int x, int y);

	public static native int DownloadPartialMovie(int movie, String destPathName, int length, Object cb);

	public static native int DownloadResizeImage(int inDirectoryItem, int inResizeSize, String inPath, ObjectContainer outReplySize);

	public static native int DownloadPreview(int inDirectoryItem, int imageQuality, String inPath, ObjectContainer outImageSize, ObjectContainer outSize);

	/**
	 * EdsInitializeSDK and EdsTerminateSDK both return an int status, with no out-parameter.
	 */
	public static native int EdsInitializeSDK();

	public static native int EdsTerminateSDK();

	/**
	 * Retain and release both act on an int reference and return a status; each retain needs a
	 * matching release.
	 */
	public static native int EdsRetain(int object);

	public static native int EdsRelease(int object);

	/**
	 * Returns void, so a caller gets no status back from this call.
	 */
	public static native void EdsGetEvent();

	/**
	 * The import calls identify an import by an int reference and select items by an int index;
	 * the three Notify calls report file counts back to it.
	 */
	public static native int EdsGetImportItemInfo(int inImport, int inItemIndex, ObjectContainer outItemInfo);

	public static native int EdsNotifyFinish(int inImport, int inFileCount);

	public static native int EdsNotifyNumberOfImported(int inImport, int inFileCount);

	public static native int EdsNotifyEstimateNumberOfImport(int inImport, int inFileCount);

	public static native int EdsGetParent(int inRef, ObjectContainer outParentRef);

	/**
	 * The list reference returned here is an ordinary int reference, the kind EdsGetChildCount and
	 * EdsGetChildAtIndex accept as inRef.
	 */
	public static native int EdsGetCameraList(ObjectContainer outCameraListRef);

	public static native int EdsGetChildCount(int inRef, ObjectContainer outCount);

	public static native int EdsGetChildAtIndex(int inRef, int inIndex, ObjectContainer outChildRef);

	public static native int EdsGetImportItemRef(int inImport, int inItemIndex, ObjectContainer outRef);

	public static native int EdsGetImportInfo(int inImportRef, ObjectContainer outImportInfo);

	/**
	 * Each of the three event setters takes the target reference, an event code from the matching
	 * *EVENT_* group below, two strings and an untyped callback.
	 */
	public static native int EdsSetObjectEventHandler(int inRef, int inEvent, String inHandler, String inContext, Object callback);

	public static native int EdsSetCameraStateEventHandler(int inRef, int inEvent, String inHandler, String inContext, Object callback);

	public static native int EdsSetPropertyEventHandler(int inRef, int inEvent, String inHandler, String inContext, Object callback);

	public static native int EdsSetCameraAddedHandler(String inHandler, String inContext, Object callback);

	public native static int EdsSetPtpCameraRequestEventHandler(Object callback);

	public static native int EdsOpenSession(int inRef);

	public static native int EdsCloseSession(int inRef);

	public static native int EdsSendCommand(int inRef, int inCommand, int inParam);

	/**
	 * Same shape as EdsSendCommand, but the parameter is an Object instead of an int, for commands
	 * whose argument does not fit in one int.
	 */
	public static native int EdsSendCommandEx(int inRef, int inCommand, Object inParam);

	public static native int EdsSendStatusCommand(int inRef, int inCommand, int inParam);

	public static native int EdsSetRating(int inRef, int inRating);

	public static native int EdsGetDirectoryItemInfo(int inRef, ObjectContainer outInfo);

	public static native int EdsGetPropertyData(int inRef, int propertyID, int inParam, ObjectContainer outAttr);

	/**
	 * The size is passed explicitly because inPropertyData is an untyped Object, so the native
	 * cannot work out the length from the Java type.
	 */
	public static native int EdsSetPropertyData(int inRef, int inPropertyID, int inParam, int inPropertySize, Object inPropertyData);

	public static native int EdsGetPropertyDesc(int inRef, int inPropertyID, ObjectContainer outAllowed, ObjectContainer outType);

	public static native int EdsDownloadEvfImage(int inRef, ObjectContainer outResult);

	public static native int EdsGetPtpCameraEvent(int inRef, int timeOut);

	public static native int EdsCreateMemoryStream(int inBufferSize, ObjectContainer outStream);

	public static native int EdsCreateCtgInfoRef(ObjectContainer outCtgInfo);

	public static native int EdsDownloadCtgInfo(int inRef, int inCtgInfo, int inSize);

	public static native int DownloadMpfImage(int inRef, String inFileName, Object callbackObject);

	/**
	 * Current and total are longs, so progress can be reported past 2,147,483,647 bytes.
	 */
	public static native int EdsNotifySizeOfPartialDataTransfer(int inRef, long inCurrent, long inTotal);

	public static native int EdsDownloadCancel(int inRef);

	public static native int EdsDownloadComplete(int inRef);

	public static native int EdsCreateEvfImageRef(int inStream, ObjectContainer outEvfImage);

	public static native int EdsDeleteDirectoryItem(int inRef);

	public static native int EdsGetUSBDeviceInfo(int inRef, ObjectContainer outUsb);

	public static native int EdsGetDispInfoData(int inRef, int inDispInfoID, ObjectContainer outDispInfo);

	/**
	 * Returns through five separate containers, and each must be a distinct instance, because one
	 * shared box would be overwritten by the next output.
	 */
	public static native int DownloadThumbnailEx(int inRef, int imgQuality, ObjectContainer outExInfo, ObjectContainer outSaveSize, ObjectContainer outOrigWidth, ObjectContainer outOrigHeight, ObjectContainer outThumbSize);

	public static native int DownloadLiveViewData(int inRef, ObjectContainer outAttr, ObjectContainer outCameraResult, ObjectContainer outLiveViewHeight, ObjectContainer outLocalBufferSize, ObjectContainer outHeaderSize);

	public static native int DownloadImage(int inRef, String inFileName, Object callbackObject);

	public static native int GetFocusInfo(int inCamera, ObjectContainer outFocusInfo);

	public static native int EdsGetUPnPDeviceInfo(int inRef, ObjectContainer uPnPInfo);

	public static native int EdsGetAttribute(int inDirectoryItem, ObjectContainer outAttribute);

	public static native int EdsIsSupportCamera(int inCamera, ObjectContainer outSupported);

	public static native int EdsSetWriteDataUSBHandler(String inHandler, String inContext, Object inWriteCallback);

	public static native int EdsSetReadDataUSBHandler(String inHandler, String inContext, Object inReadCallback);

	public static native int EdsDetachedCameraUSB();

	/**
	 * Takes the product id both as an argument and inside the USBDeviceInfo object (mProductId).
	 */
	public static native int EdsAttachedCameraUSB(int product_id, USBDeviceInfo inInfo);

	/**
	 * len and bufferSize are separate ints, so the count of bytes to read can be smaller than the
	 * buffer given.
	 */
	public static native int EdsSetReadDataUSB(int len, int bufferSize, byte[] inBuffer);

	public static native int EdsGetVolumeInfo(int inVolumeRef, ObjectContainer outInfo);

	public static native int EdsGetUPnPCameraList(ObjectContainer outRef);

	public static native int EdsSetOption(int camera, int option, Object value);

	public static native int EdsSetUPnPCameraDetectHandler(String handler, String context, Object cb);

	public static native int EdsStartUPnPCameraDetector(String cameraName);

	public static native int EdsStopUPnPCameraDetector();

	public static native int EdsPairingUPnPCamera(int camera, String data1, byte[] data2);

	public static native int EdsSetUPnPDeviceInfo(int camera, UPnPDeviceInfo devInfo);

	public native static int DeleteLogFile(String path);

	public native static int EdsWirelessAdapterConnect(int inRef);

	/**
	 * byte uuid[] is the C-style spelling of byte[], so the parameter is an ordinary byte array.
	 */
	public native static int EdsDirectConnectPtpipCamera(String inCliantName, String inHostName, byte uuid[]);

	public native static int EdsDiscoverUPnPCamera(String modelName);

	public native static int SetCapacity(int inCamera, ObjectContainer inCapacity);

	public native static int SaveTo(int inRef, int inFileName);

	/**
	 * Public entry for this is SDK4External.OutputUserLog, since SDK itself is package-private.
	 */
	public native static void OutputUserLog(String inString);

	static final int EDS_OPTION_IGNORE_SUPPORT_CAMERA = 0;

	/**
	 * Zero is the success status; every other value below marks a failure or condition.
	 */
	static final int ERR_OK = 0x00000000;
	static final int ERR_UNIMPLEMENTED = 0x00000001;
	static final int ERR_INTERNAL_ERROR = 0x00000002;
	static final int ERR_MEM_ALLOC_FAILED = 0x00000003;
	static final int ERR_MEM_FREE_FAILED = 0x00000004;
	static final int ERR_OPERATION_CANCELLED = 0x00000005;
	static final int ERR_INCOMPATIBLE_VERSION = 0x00000006;
	static final int ERR_NOT_SUPPORTED = 0x00000007;
	static final int ERR_UNEXPECTED_EXCEPTION = 0x00000008;
	static final int ERR_PROTECTION_VIOLATION = 0x00000009;
	static final int ERR_MISSING_SUBCOMPONENT = 0x0000000A;
	static final int ERR_SELECTION_UNAVAILABLE = 0x0000000B;
	/**
	 * Codes are grouped by range: 0x20 file, 0x40 directory, 0x50 properties, 0x60 parameters,
	 * 0xA0 stream, 0xC0 communication, 0xD0 USB lock, 0xE0 device launch, 0xF0 miscellaneous.
	 */
	static final int ERR_FILE_IO_ERROR = 0x00000020;
	static final int ERR_FILE_TOO_MANY_OPEN = 0x00000021;
	static final int ERR_FILE_NOT_FOUND = 0x00000022;
	static final int ERR_FILE_OPEN_ERROR = 0x00000023;
	static final int ERR_FILE_CLOSE_ERROR = 0x00000024;
	static final int ERR_FILE_SEEK_ERROR = 0x00000025;
	static final int ERR_FILE_TELL_ERROR = 0x00000026;
	static final int ERR_FILE_READ_ERROR = 0x00000027;
	static final int ERR_FILE_WRITE_ERROR = 0x00000028;
	static final int ERR_FILE_PERMISSION_ERROR = 0x00000029;
	static final int ERR_FILE_DISK_FULL_ERROR = 0x0000002A;
	static final int ERR_FILE_ALREADY_EXISTS = 0x0000002B;
	static final int ERR_FILE_FORMAT_UNRECOGNIZED = 0x0000002C;
	static final int ERR_FILE_DATA_CORRUPT = 0x0000002D;
	static final int ERR_FILE_NAMING_NA = 0x0000002E;
	static final int ERR_DIR_NOT_FOUND = 0x00000040;
	static final int ERR_DIR_IO_ERROR = 0x00000041;
	static final int ERR_DIR_ENTRY_NOT_FOUND = 0x00000042;
	static final int ERR_DIR_ENTRY_EXISTS = 0x00000043;
	static final int ERR_DIR_NOT_EMPTY = 0x00000044;
	static final int ERR_PROPERTIES_UNAVAILABLE = 0x00000050;
	static final int ERR_PROPERTIES_MISMATCH = 0x00000051;
	static final int ERR_PROPERTIES_NOT_LOADED = 0x00000052;
	static final int ERR_INVALID_PARAMETER = 0x00000060;
	static final int ERR_INVALID_HANDLE = 0x00000061;
	static final int ERR_INVALID_POINTER = 0x00000062;
	static final int ERR_INVALID_INDEX = 0x00000063;
	static final int ERR_INVALID_LENGTH = 0x00000064;
	static final int ERR_INVALID_FN_POINTER = 0x00000065;
	static final int ERR_INVALID_SORT_FN = 0x00000066;
	static final int ERR_STREAM_IO_ERROR = 0x000000A0;
	static final int ERR_STREAM_NOT_OPEN = 0x000000A1;
	static final int ERR_STREAM_ALREADY_OPEN = 0x000000A2;
	static final int ERR_STREAM_OPEN_ERROR = 0x000000A3;
	static final int ERR_STREAM_CLOSE_ERROR = 0x000000A4;
	static final int ERR_STREAM_SEEK_ERROR = 0x000000A5;
	static final int ERR_STREAM_TELL_ERROR = 0x000000A6;
	static final int ERR_STREAM_READ_ERROR = 0x000000A7;
	static final int ERR_STREAM_WRITE_ERROR = 0x000000A8;
	static final int ERR_STREAM_PERMISSION_ERROR = 0x000000A9;
	static final int ERR_STREAM_COULDNT_BEGIN_THREAD = 0x000000AA;
	static final int ERR_STREAM_BAD_OPTIONS = 0x000000AB;
	static final int ERR_STREAM_END_OF_STREAM = 0x000000AC;
	static final int ERR_COMM_PORT_IS_IN_USE = 0x000000C0;
	static final int ERR_COMM_DISCONNECTED = 0x000000C1;
	static final int ERR_COMM_DEVICE_INCOMPATIBLE = 0x000000C2;
	static final int ERR_COMM_BUFFER_FULL = 0x000000C3;
	static final int ERR_COMM_USB_BUS_ERR = 0x000000C4;
	static final int ERR_USB_DEVICE_LOCK_ERROR = 0x000000D0;
	static final int ERR_USB_DEVICE_UNLOCK_ERROR = 0x000000D1;
	static final int ERR_STI_UNKNOWN_ERROR = 0x000000E0;
	static final int ERR_STI_INTERNAL_ERROR = 0x000000E1;
	static final int ERR_STI_DEVICE_CREATE_ERROR = 0x000000E2;
	static final int ERR_STI_DEVICE_RELEASE_ERROR = 0x000000E3;
	static final int ERR_DEVICE_NOT_LAUNCHED = 0x000000E4;
	static final int ERR_ENUM_NA = 0x000000F0;
	static final int ERR_INVALID_FN_CALL = 0x000000F1;
	static final int ERR_HANDLE_NOT_FOUND = 0x000000F2;
	static final int ERR_INVALID_ID = 0x000000F3;
	static final int ERR_WAIT_TIMEOUT_ERROR = 0x000000F4;

	/**
	 * One past ERR_WAIT_TIMEOUT_ERROR (0xF4), so a test such as code < 0xF5 covers every generic
	 * code above, including the 0x80 device block declared next, but none of the 0x2000, 0x8D00 or
	 * 0xA000 codes further down.
	 */
	static final int ERR_LAST_GENERIC_ERROR_PLUS_ONE = 0x000000F5;

	/**
	 * Numerically these 0x80–0x8D codes sit below 0xA0, even though they are declared after the
	 * 0xF0 group.
	 */
	static final int ERR_DEVICE_NOT_FOUND = 0x00000080;
	static final int ERR_DEVICE_BUSY = 0x00000081;
	static final int ERR_DEVICE_INVALID = 0x00000082;
	static final int ERR_DEVICE_EMERGENCY = 0x00000083;
	static final int ERR_DEVICE_MEMORY_FULL = 0x00000084;
	static final int ERR_DEVICE_INTERNAL_ERROR = 0x00000085;
	static final int ERR_DEVICE_INVALID_PARAMETER = 0x00000086;
	static final int ERR_DEVICE_NO_DISK = 0x00000087;
	static final int ERR_DEVICE_DISK_ERROR = 0x00000088;
	static final int ERR_DEVICE_CF_GATE_CHANGED = 0x00000089;
	static final int ERR_DEVICE_DIAL_CHANGED = 0x0000008A;
	static final int ERR_DEVICE_NOT_INSTALLED = 0x0000008B;
	static final int ERR_DEVICE_STAY_AWAKE = 0x0000008C;
	static final int ERR_DEVICE_NOT_RELEASED = 0x0000008D;

	/**
	 * The 0xA0xx codes form a separate numbering range from the generic ones, well above
	 * ERR_LAST_GENERIC_ERROR_PLUS_ONE.
	 */
	static final int ERR_CANNOT_MAKE_OBJECT = 0x0000A104;
	static final int ERR_LENS_COVER_CLOSE = 0x0000A006;

	static final int ERR_UNKNOWN_COMMAND = 0x0000A001;
	static final int ERR_OPERATION_REFUSED = 0x0000A005;

	static final int ERR_LOW_BATTERY = 0x0000A101;
	static final int ERR_OBJECT_NOTREADY = 0x0000A102;
	static final int ERR_MEMORYSTATUS_NOTREADY = 0x0000A106;

	/**
	 * Consecutive 0x8D01–0x8D0A block, all above the generic range.
	 */
	static final int ERR_TAKE_PICTURE_AF_NG = 0x00008D01;
	static final int ERR_TAKE_PICTURE_RESERVED = 0x00008D02;
	static final int ERR_TAKE_PICTURE_MIRROR_UP_NG = 0x00008D03;
	static final int ERR_TAKE_PICTURE_SENSOR_CLEANING_NG = 0x00008D04;
	static final int ERR_TAKE_PICTURE_SILENCE_NG = 0x00008D05;
	static final int ERR_TAKE_PICTURE_NO_CARD_NG = 0x00008D06;
	static final int ERR_TAKE_PICTURE_CARD_NG = 0x00008D07;
	static final int ERR_TAKE_PICTURE_CARD_PROTECT_NG = 0x00008D08;
	static final int ERR_TAKE_PICTURE_MOVIE_CROP_NG = 0x00008D09;
	static final int ERR_TAKE_PICTURE_STROBO_CHARGE_NG = 0x00008D0A;

	static final int CAMERACOMMAND_EXTENDSHUTDOWNTIMER = 1;
	static final int CAMERACOMMAND_PRESSSHUTTERBUTTON = 4;
	static final int CAMERACOMMAND_DOEVFAF = 0x00000102;
	static final int CAMERACOMMAND_DRIVELENSEVF = 0x00000103;
	static final int CAMERACOMMAND_PASSTHROUGH = 0x00001000;
	static final int EUNM_CAMERACOMMAND_SHUTTERBUTTON_OFF = 0;
	static final int EUNM_CAMERACOMMAND_SHUTTERBUTTON_HALFWAY = 1;
	static final int EUNM_CAMERACOMMAND_SHUTTERBUTTON_COMPLETELY = 3;
	/**
	 * Each NONAF value is its base value with bit 16 set: 0x00010000 | 1 = 0x00010001 and
	 * 0x00010000 | 3 = 0x00010003, so value & 0xFFFF recovers the plain form.
	 */
	static final int EUNM_CAMERACOMMAND_SHUTTERBUTTON_HALFWAY_NONAF = 0x00010001;
	static final int EUNM_CAMERACOMMAND_SHUTTERBUTTON_COMPLETELY_NONAF = 0x00010003;

	static final int CAMERASTATUSCOMMAND_UILOCK = 0;
	static final int CAMERASTATUSCOMMAND_UIUNLOCK = 1;

	static final int EDS_OPTION_DC_CAMERA = 1;

	/**
	 * All state events share the 0x300 high part, as property events share 0x100 and object events
	 * 0x200, so value & 0xF00 tells the group; for example, 0x31F & 0xF00 = 0x300.
	 */
	static final int STATEEVENT_ALL = 0x00000300;
	static final int STATEEVENT_SHUTDOWN = 0x301;
	static final int STATEEVENT_WILLSOONSHUTDOWN = 0x303;
	static final int STATEEVENT_JOBSTATUSCHANGED = 0x00000302;
	static final int STATEEVENT_CAPTUREERROR = 0x00000305;
	static final int STATEEVENT_AFRESULT = 0x00000309;
	static final int STATEEVENT_DISPINFOCAHNGED = 0x0000031B;
	static final int STATEEVENT_TOUCH_TRANS = 0x0000031E;
	static final int STATEEVENT_IMPORT_ERROR = 0x0000031F;

	/**
	 * The group value 0x100 carries the same high part as its members 0x101 and 0x102.
	 */
	static final int PROPERTYEVENT_ALL = 0x00000100;
	static final int PROPERTYEVENT_PROPERTYCHANGED = 0x00000101;
	static final int PROPERTYEVENT_PROPERTYDESCCHANGED = 0x00000102;

	/**
	 * The object events run from 0x201 to 0x211 with gaps, and all keep the 0x200 high part.
	 */
	static final int OBJECTEVENT_ALL = 0x00000200;
	static final int OBJECTEVENT_VOLUMEINFOCHANGED = 0x00000201;
	static final int OBJECTEVENT_VOLUMEUPDATEITEMS = 0x00000202;
	static final int OBJECTEVENT_FOLDERUPDATEITEMS = 0x00000203;
	static final int OBJECTEVENT_DIRITEMCREATED = 0x00000204;
	static final int OBJECTEVENT_DIRITEMREMOVED = 0x00000205;
	static final int OBJECTEVENT_DIRITEMINFOCHNAGED = 0x00000206;
	static final int OBJECTEVENT_DIRITEMCONTENTCHANGED = 0x00000207;
	static final int OBJECTEVENT_REQUESTTRANSFER = 0x00000208;
	static final int OBJECTEVENT_VOLUMEADDED = 0x0000020C;
	static final int OBJECTEVENT_VOLUMEREMOVED = 0x0000020D;
	static final int OBJECTEVENT_CTGINFOCHECKCOMPLETED = 0x0000020E;
	static final int OBJECTEVENT_OBJECTTRANSFEREXINFO = 0x00000211;

	/**
	 * Consecutive ids 0 to 8, with no gaps.
	 */
	static final int EUNM_DISPINFOID_STATE = 0;
	static final int EUNM_DISPINFOID_TV = 1;
	static final int EUNM_DISPINFOID_AV = 2;
	static final int EUNM_DISPINFOID_ISO = 3;
	static final int EUNM_DISPINFOID_STRING = 4;
	static final int EUNM_DISPINFOID_MESCOMP = 5;
	static final int EUNM_DISPINFOID_COMPDOT = 6;
	static final int EUNM_DISPINFOID_COUNTDOWN = 7;
	static final int EUNM_DISPINFOID_AEB = 8;

	/**
	 * Each value is a separate bit (1, 2, 4, 8), so they can be ORed into one mask; TFT | PC, for
	 * example, gives 0x3.
	 */
	static final int EUNM_EVF_OUTPUTDEVICE_TFT = 0x00000001;
	static final int EUNM_EVF_OUTPUTDEVICE_PC = 0x00000002;
	static final int EUNM_EVF_OUTPUTDEVICE_MOBILE = 0x00000004;
	static final int EUNM_EVF_OUTPUTDEVICE_MOBILE2 = 0x00000008;

	/**
	 * Zero as an int reference, the same value an unset int field or a default
	 * ObjectContainer.getInteger result would need to be compared against.
	 */
	static final int OBJ_NULL = 0x00000000;

	/**
	 * PTP-style 0x20xx codes, declared out of numeric order; they range from 0x2003 to 0x2020.
	 */
	static final int ERR_CAPTURE_ALREADY_TERMINATED = 0x00002018;
	static final int ERR_INVALID_CODE_FORMAT = 0x00002016;
	static final int ERR_NO_VALID_OBJECTINFO = 0x00002015;
	static final int ERR_PARTIAL_DELETION = 0x00002012;
	static final int ERR_SESSION_NOT_OPEN = 0x00002003;
	static final int ERR_INVALID_TRANSACTIONID = 0x00002004;
	static final int ERR_INCOMPLETE_TRANSFER = 0x00002007;
	static final int ERR_DEVICEPROP_NOT_SUPPORTED = 0x0000200A;
	static final int ERR_INVALID_OBJECTFORMATCODE = 0x0000200B;
	static final int ERR_SELF_TEST_FAILED = 0x00002011;
	static final int ERR_INVALID_STRAGEID = 0x00002008;
	static final int ERR_INVALID_DEVICEPROP_FORMAT = 0x0000201B;
	static final int ERR_INVALID_DEVICEPROP_VALUE = 0x0000201C;
	static final int ERR_SPECIFICATION_BY_FORMAT_UNSUPPORTED = 0x00002014;
	static final int ERR_INVALID_PARENTOBJECT = 0x0000201A;
	static final int ERR_SESSION_ALREADY_OPEN = 0x0000201E;
	static final int ERR_TRANSACTION_CANCELLED = 0x0000201F;
	static final int ERR_SPECIFICATION_OF_DESTINATION_UNSUPPORTED = 0x00002020;
}

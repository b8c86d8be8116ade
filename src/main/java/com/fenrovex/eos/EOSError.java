/*
 * Defines the error value the command classes store in mError: an immutable pair of an ErrorType
 * and an integer ID, plus the ID constants. Both fields are final and the constructors are
 * package-private, so only code in this package creates errors. The download commands branch on
 * getErrorID alone, so errors with the same ID but different types are handled alike.
 */
package com.fenrovex.eos;

/**
 * EOSError class<br>
 * Error definition
 */
public class EOSError {
	/**
	 * EOSError.ErrorType Enum for EOSError
	 */
	public enum ErrorType {
		/** EOSError_ErrorType */
		EOS_ERR_TYPE_SDK,
		EOS_ERR_TYPE_CAMERA,
		EOS_ERR_TYPE_INTERNAL
	}
	
	/** EOSError_ErrorID */
	public static final int EOS_ERR_OK = 0;
	
	/**
	 * Nothing ties an ID constant to one ErrorType, so the type travels beside the ID in each
	 * instance.
	 */
	public static final int EOS_ERR_FILE_IO_ERROR			=		32;
	public static final int EOS_ERR_FILE_NOT_FOUND			=		34;
	public static final int EOS_ERR_FILE_PERMISSION_ERROR	=		41;
	public static final int EOS_ERR_FILE_DISK_FULL_ERROR	=		42;
	public static final int EOS_ERR_FILE_FORMAT_UNRECOGNIZED=		44;
	public static final int EOS_ERR_INVALID_LENGTH			=		100;
	
	public static final int EOS_ERR_PROPERTIES_MISMATCH		=		81;
	public static final int EOS_ERR_NOT_SUPPORTED			=		7;
	public static final int EOS_ERR_OPERATION_CANCELLED		=		5;
	
	public static final int EOS_ERR_INTERBAL_ERROR			=		2;
	public static final int EOS_ERR_DEVICE_BUSY				=		129;
	public static final int EOS_ERR_DEVICE_NOT_FOUND		=		128;
	public static final int EOS_ERR_DEVICE_EMERGENCY		=		131;
	public static final int EOS_ERR_BADSEQUENCE				=		0x10000011;
	public static final int EOS_ERR_MEM_ALLOC_FAILED		=		0x10000010;
	public static final int EOS_ERR_PROPERTIES_UNAVAILABLE	=		80;
	public static final int EOS_ERR_INVALID_PARAMETER		=		0x10000001;
	public static final int EOS_ERR_CANNOT_MAKE_OBJECT		=		0x0000A104;	// can not make thumbnail image
	/**
	 * The download commands report both file-not-found and error ID 40 as this value.
	 */
	public static final int EOS_ERR_DOWNLOAD_FAILED_AT_MOBILE_STRAGE_FULL = 0x10000205;
	public static final int EOS_ERR_DEVICE_DISK_ERROR		=		136;
	public static final int EOS_ERR_DEVICE_NOT_RELEASED     =       0x8D;
	
	public static final int EOS_ERR_LOW_BATTERY				=		0x0000A101;
	public static final int EOS_ERR_OBJECT_NOTREADY			=		0x0000A102;
	public static final int EOS_ERR_MEMORYSTATUS_NOTREADY	=		0x0000A106;	//41222
	/** for take picture error */
	public static final int EOS_ERR_TAKE_PICTURE_AF_NG				= 0x00008D01;
	/**
	 * These take-picture IDs are consecutive, one step apart in the low byte.
	 */
	public static final int EOS_ERR_TAKE_PICTURE_RESERVED			= 0x00008D02;
	public static final int EOS_ERR_TAKE_PICTURE_MIRROR_UP_NG		= 0x00008D03;
	public static final int EOS_ERR_TAKE_PICTURE_SENSOR_CLEANING_NG	= 0x00008D04;
	public static final int EOS_ERR_TAKE_PICTURE_SILENCE_NG			= 0x00008D05;
	public static final int EOS_ERR_TAKE_PICTURE_NO_CARD_NG			= 0x00008D06;
	public static final int EOS_ERR_TAKE_PICTURE_CARD_NG			= 0x00008D07;
	public static final int EOS_ERR_TAKE_PICTURE_CARD_PROTECT_NG	= 0x00008D08;
	public static final int EOS_ERR_TAKE_PICTURE_MOVIE_CROP_NG		= 0x00008D09;
	public static final int EOS_ERR_TAKE_PICTURE_STOROBO_CHARGE_NG	= 0x00008D0A;
	
	public static final int EOS_ERR_CAMERA_CONNECTION				= 0x10000102;
	public static final int EOS_ERR_INVALID_CAMERA_PARAMETER		= 0x10000103;
	public static final int EOS_ERR_NOTSUPPORT_CAMERA_CONNECTION	= 0x10000104;
	
	public static final int EOS_ERR_NO_INITIALIZED_SDK				= 0x10000101;
	public static final int EOS_ERR_OPERATED_DISCONNECT_CAMERA		= 0x10000201;
	public static final int EOS_ERR_OPERATED_NOT_EXIST_TARGET		= 0x10000301;
	public static final int EOS_ERR_INIT_DATABASE_NOT_EXSIST_TARGET	= 0x10000202;
	
	/** for Download error */
	public static final int EOS_ERR_DOWNLOADING_SAME_ITEM				= 0x10000204;
	public static final int EOS_ERR_RESIZE_OTHER_CAMERA_ITEM 			= 0x10000208;
	public static final int EOS_ERR_RESIZE_TO_SMALL_ITEM 				= 0x10000209;
	public static final int EOS_ERR_RATING_OTHER_CAMERA_ITEM 				= 0x1000020A;
	public static final int EOS_ERR_REQEST_DOWNLOAD_NOT_CR2_ITEM			= 0x1000020B;
	public static final int EOS_ERR_DELETE_REQEST_DELETED_ITEM				= 0x1000020C;
	public static final int EOS_ERR_DOWNLOAD_REQEST_NOTSUPPORT_ITEM			= 0x1000020D;
	/**
	 * The download commands rebuild a caught error with this ID as an SDK-type error.
	 */
	public static final int EOS_ERR_DOWNLOAD_USER_CANCELED 				= 0x10000206;
	public static final int EOS_ERR_COMMAND_CANCELED 					= 0x10000207;
	public static final int EOS_ERR_REQEST_ALREADY_AF_ON				= 0x1000020E;
	/**
	 * The resize download rebuilds this ID with the SDK type when it catches it.
	 */
	public static final int EOS_ERR_RESIZE_REQUEST_SUSPENDED 			= 0x1000020F;
	
	/** ERR_UNKNOWN */
	public static final int EOS_ERR_UNKNOWN				= 0x100000FF;

	/** ErrorType */
	private final ErrorType	mErrorType;
	/**
	 * Gets error type.
	 * @return mErrorType ErrorType
	 */
	public ErrorType getErrorType() { return mErrorType; }
	
	/** ErrorID */
	private final int mErrorID;
	/**
	 * Gets error ID.
	 * @return mErroID int
	 */
	public int getErrorID() { return mErrorID; }
	
	/**
	 * EOSError constructor.
	 */
	EOSError() {
		// With no arguments this is an SDK-type error with EOS_ERR_OK, the value behind NOERR.
		mErrorType = ErrorType.EOS_ERR_TYPE_SDK;
		mErrorID = EOS_ERR_OK;
	}
	
	/**
	 * EOSError constructor
	 * @param inErrorType ErrorType enum
	 * @param inErrorID int
	 */
	EOSError(ErrorType inErrorType, int inErrorID) {
		// Any type and any integer are accepted without validation.
		mErrorType = inErrorType;
		mErrorID = inErrorID;
	}
	
	/** EOSError_NOERR */
	static final EOSError NOERR = new EOSError();                               // 0x00000000
	
	/** EOSError_PARAMERROR */
	static final EOSError PARAMERROR = new EOSError(ErrorType.EOS_ERR_TYPE_SDK, EOS_ERR_INVALID_PARAMETER);
	
	/** EOSError_MEMORYERROR */
	static final EOSError MEMORYERROR = new EOSError(ErrorType.EOS_ERR_TYPE_SDK, EOS_ERR_MEM_ALLOC_FAILED);
	
	/** EOSError_SEQUENCEERROR */
	static final EOSError SEQUENCEERROR = new EOSError(ErrorType.EOS_ERR_TYPE_SDK, EOS_ERR_BADSEQUENCE);
	
	/** EOSError_NOTCONNECTEDERROR */
	static final EOSError NOTCONNECTEDERROR = new EOSError(ErrorType.EOS_ERR_TYPE_SDK, EOS_ERR_OPERATED_DISCONNECT_CAMERA);
	
	/** EOSError_UNKNOWNERROR */
	static final EOSError UNKNOWNERROR = new EOSError(ErrorType.EOS_ERR_TYPE_SDK, EOS_ERR_UNKNOWN);
}

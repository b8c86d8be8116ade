/*
 * Acts as the process-wide application object that starts the camera SDK, tracks Wi-Fi and NFC
 * state, and offers shared helpers to the activities. onCreate registers a Wi-Fi broadcast
 * receiver, builds the NFC filters, starts a watchdog thread and registers itself as an SDK
 * listener; onTerminate removes the registration and the receiver. SDK events and Wi-Fi broadcasts
 * both write one static status code that callers read with getStatusForMain, and Wi-Fi changes are
 * also pushed to the single TheAppI listener. Activities must report resume and pause so the
 * watchdog can drop the camera connection after a long stay in background. The other methods build
 * download paths, copy files against a free-space check, rotate thumbnails, resize JPEGs, write
 * GPS Exif data and map SDK errors to the ERR_ codes.
 */
package jp.co.fenrovex.ic.eos.eosremote;

import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.location.Location;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.nfc.NfcAdapter;
import android.nfc.tech.IsoDep;
import android.nfc.tech.NfcF;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import com.fenrovex.eos.EOSCamera;
import com.fenrovex.eos.EOSCore;
import com.fenrovex.eos.EOSError;
import com.fenrovex.eos.EOSEvent;
import com.fenrovex.eos.EOSEventBroadcaster;
import com.fenrovex.eos.EOSEventListener;
import com.fenrovex.eos.EOSItem;
import com.fenrovex.eos.EOSStorageInfo;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * Controlling camera status by processing Camera Event
 * 
 */

public class TheApp extends Application implements EOSEventListener {
	
	/**
	 * Written on the calling thread by notifyActivityResumed/Paused and read by the delayed
	 * runnables and the watchdog thread, hence volatile. It starts true so nothing is stopped or
	 * disconnected before the first pause.
	 */
	static private volatile boolean mIsApplicationInForeground = true;
	
	static final boolean DEBUG_ENABLED = false;
	static final boolean LOG_OUTPUT = false;
	static boolean NFC_INFO_OUTPUT = false;

	static final boolean EXIF_ENABLED = true;
	public static final boolean FastCameraConnection = true;
	
	// Pairing result 
	static final int MSG_NOT_DETECTED = 0x01;				// no enable devices
	static final int MSG_WIFI_OFF = 0x02;					// Wi-Fi off
	static final int MSG_HAS_CONNECTED = 0x03;				// already Connect to Camera
	static final int MSG_DETECT_PAIRING_DEVICE = 0x04;		// exist enable devices
	static final int MSG_HAS_DISCONNECTED = 0x05;			// Camera Disconnected

	static final int MSG_NO_CARD = 0x06;					// no or uninitialized SD-card
	static final int MSG_BROWSE_LIMITED = 0x07;				// Read-Only SD-card

	// Operation preparation result
	static final int MSG_NOT_CONNECT =						0x08;		// not connect
	static final int MSG_ALREADY_CONNECTED =				0x09;		// already connect to Camera
	static final int MSG_IN_CONNECTING =					0x0A;		// in connect process
	static final int MSG_IN_PAIRING_PROC =					0x0B;		// already detect camera, now registering
	static final int MSG_SEL_DEVICE =						0x0C;		// no select device
	static final int MSG_WIFI_AP_CHANGED =					0x0D;		// AP changed
	static final int MSG_CARD_LOCKED =						0x0E;		// Locked SDc-ard
	static final int MSG_MANUAL_SENSOR_CLEANING =			0x0F;		// Manual sensor cleaning
	static final int MSG_WIFI_CAMERA_AP_CHANGED =			0x10;		// Updated to CameraAP
	static final int MSG_UNSUPPORTED_CAMERA =				0x11;		// Connect Unsupported Camera Mode
	static final int MSG_CANDLE_LIGHT_MODE =				0x12;		// Candle Light Mode
	/**
	 * MSG_ERROR_NO_ERROR is the starting value of mStatus. All MSG_ codes share one value space
	 * because every one of them ends up in mStatus through updateStatusForMain, so a new code must
	 * not reuse an existing value.
	 */
	static final int MSG_ERROR_NO_ERROR = 					0x00;		// No error

	// appendix queries
	static final String PREF_FILENAME = new String("MobileEU");
	/**
	 * Keys inside the PREF_FILENAME preference file: the connect event reads MAIL_TEMP_PATH,
	 * Connect_SelectedCaomera stores a detected camera's MAC address under CAMERANAME, and the
	 * Wi-Fi receiver stores the previous camera SSID under CAMERA_SSID.
	 */
	static final String PREF_KEY_DISPLAYINFO = new String("DisplayInfomation");
	static final String PREF_KEY_CAMERANAME = new String("CameraName");
	static final String PREF_KEY_MOBILENAME = new String("keyDeviceName");
	static final String PREF_KEY_MAIL_TEMP_PATH = new String("MailTempPath");
	static final String PREF_KEY_CAMERA_SSID = new String("CameraSSID");
	static final String PREF_KEY_NFC_TEST_COUNT = new String("ncfTestCount");
	
	public static final boolean useExifInfo = EXIF_ENABLED;
	
	// Error type definition (ERR_xxx type)
	static final int ERR_NO_ERROR = 0;
	/**
	 * ERR_ codes are what copyFile and convertEOSErrorToAppError return. They are not in numeric
	 * order. ERR_FAIL_SEND_MAIL (25) is also accepted by displayAlertDialog, which works because
	 * no ALERT_TYPE_ value reaches 25.
	 */
	static final int ERR_UI_CANCELD = 19;			
	static final int ERR_STORAGE_LOW = 22;			// Insufficient capacity of the destination storage	
	static final int ERR_FAIL_SEND_MAIL = 25;		// failed sendmail 
	static final int ERR_FILE_WRITE = 20;			// File write error	
	static final int ERR_STORAGE_NOT_EXITS = 26;	// can not found storage(FILE_ERR_DIR_NOT_FOUND)
	static final int ERR_SDK_ERROR = 24;			// SDK Error (Cannot recovery)
	static final int ERR_UNSUPPORTED_IMAGE = 21;
	// NFC type
	static final int ERR_NFC_UNSUPPORTED_CAMERA = 11;		// Unsupported Camera Connect
	static final int ERR_NFC_UNKNOWN_DEVICE = 12;			// unknow device
	static final int ERR_NFC_READ_NDEF = 13;				// failed read NDEF data
	static final int ERR_NFC_ALREADY_CAMERA_CONNECTED = 14;	// Camera already connected
	static final int ERR_NFC_CONNECT_FAIL = 15;				// Failed to Camera Connect
	static final int ERR_NFC_DISABLED = 16;					// NFC disabled on the device
	static final int ERR_NO_CARD = 17;						// Insufficient  storage(no card)
	static final int ERR_NFC_UNTOUCH = 18;					// NFC untouch
	static final int ERR_NFC_IGNORE_TOUCH = 23;				// NFC touch ignore that device related NFC action are taking place
	static final int ERR_NFC_INVALID_DATA_WRITE = 27;		// Invalid Data Write on NFC tag
	
	// Release Camera Connect when application stays in background longer than this (10min)
	static final int CAMERA_KEEP_CONNECT_TIME = 600000;		

	// Camera Status
	static int mStatus = MSG_ERROR_NO_ERROR ;

	// Splash appearance status check
	boolean	mfDisplaySplash = true;	
	// Additional parameters of camera items, keyed by item tag
	private SparseArray<AdditionalItemParameter> mAdditionalItemParameter;
	// Next item tag to assign
	private Integer	mnCameraItemParamId;
	
	/**
	 * Set from the connected camera's name on every connect event and left unchanged on
	 * disconnect.
	 */
	String	mStrCameraName	= null;	
	volatile boolean mIsWaitingConnectProcFinish = false; 
	
	// Callback for Wi-Fi status changes
	private TheAppI mStatusChangeListener = null;
		
	// Latest Wi-Fi AP name 
	private String mLatestWiFiAPName = new String();
	/**
	 * Starts true and is corrected in onCreate. The receiver only reacts when a broadcast changes
	 * this value, so the starting value decides whether the first broadcast counts as a change.
	 */
	private boolean mIsWiFiEnabled = true;	
	
	// Broadcast Receiver for monitoring Wi-Fi status change
	private NetworkStateChangedReceiver mReceiver = new NetworkStateChangedReceiver();
	
	/**
	 * Cleared in onCreate when no SSID is connected, and by the receiver whenever the connection
	 * is lost or reports a placeholder SSID. The receiver sets it back, and sends
	 * WIFI_AP_BECOME_VALID, only on the false-to-true transition.
	 */
	private boolean mIsValidAPExist = true;
	
	/**
	 * These three fields decide whether the receiver re-enables every saved network after losing
	 * the AP. disableAllConfigureNetworks sets the first and requestOthreWifiAutoEnable sets the
	 * second. connectWifi records the requested SSID in the third, and only when enabling the new
	 * network succeeds.
	 */
	private boolean mIsOtherWifiApDisable = false;
	private boolean mRequestOthreWifiAutoEnable = false;
	private String mConnectReqestWiFiAPName = new String();
	
	/**
	 * Null until the first SCAN_RESULTS_AVAILABLE broadcast arrives, then replaced by each new
	 * result list.
	 */
	private List<ScanResult> mScanResultList;

	/**
	 * Inputs to displayAlertDialog; EXTERNALSTORAGE_NA and FILE_WRITE_ERROR show the same message.
	 */
	public static final int ALERT_TYPE_MOVIE = 1;
	public static final int ALERT_TYPE_PROTECT = 2;
	public static final int ALERT_TYPE_OPERATION_NA_IMAGE = 3;
	public static final int ALERT_TYPE_STORAGE_LOCKED = 4;
	public static final int ALERT_TYPE_OPERATION_NA_VIEWABLEIMAGES = 5;
	public static final int ALERT_TYPE_INVALID_VALUE = 6;
	public static final int ALERT_TYPE_EXTERNALSTORAGE_NA = 7;
	public static final int ALERT_TYPE_INSUFFICIENT_MEMORY = 8;
	public static final int ALERT_TYPE_OPNA_CAMERA_IN_ACCESSFILE = 9;
	public static final int ALERT_TYPE_FILE_WRITE_ERROR = 10;
	
	/**
	 * Free space that must remain after a copy: 5 × 1024 × 1024 = 5,242,880 bytes, added to the
	 * file length in isExternalStorageAvailableSizeOverRequiredSize.
	 */
	final private int REQUIRED_MEMORY_MINSIZE = 1024 * 1024 * 5;
	
	/**
	 * Built in onCreate and null before it. mTechList holds two one-entry arrays, so a tag matches
	 * if it offers either IsoDep or NfcF.
	 */
	public static IntentFilter[] mNdefFilters = null;
	public static String[][] mTechList = null;

	/**
	 * onCreate sets this to true when the package's manifest requests android.permission.NFC;
	 * nothing shown here sets it back to false.
	 */
	public static boolean hasNFCPermission = false;
	public static boolean isNfcConnect = false;
	
    /**
     * Labels read from resources in onCreate. getFileTypeDescription joins them, putting
     * mFileTypeAppendMK between two labels.
     */
    private String mFileTypeDescJPG;
    private String mFileTypeDescRAW;
    private String mFileTypeDescMOV;
    private String mFileTypeDescMP4;
    private String mFileTypeDescAVI;
    private String mFileTypeAppendMK;
    
    static boolean supportUSBConnect = false;
	
	/**
	 * Created in onCreate, so it posts to the main thread's looper.
	 */
	Handler mHandler;
	
	private Thread mSdkStatusCheckThread;
    
	/**
	 * 0 means no disconnection countdown is running. Any other value is the time in milliseconds
	 * at which the background countdown began. Reset to 0 at start and on resume, and volatile
	 * because the watchdog thread reads it.
	 */
	static volatile long mnConnectDelay = 0;
    
    /**
     * Returns the list last stored by the receiver, which is null until a scan result broadcast
     * has arrived.
     */
    public List<ScanResult> getWifiScanResultList() {
    	return mScanResultList;
    }
	
	public static void myToastDebugMessage(Context inContext,String inMessage) {
	}
	
	/** Marks the application as in foreground and cancels the pending camera disconnection
	 */
	public void notifyActivityResumed() {
		// Zeroing mnConnectDelay stops the watchdog's countdown, because the watchdog only
		// measures elapsed time while the value is nonzero.
		mIsApplicationInForeground = true;
		mnConnectDelay = 0;		
		return ;
	}
	
	/** 
	 * Marks the application as in background; stops camera search and starts the disconnection timer after a delay
	 */
	public void notifyActivityPaused() {
			
		// The flag is set before the two runnables are posted, and both check it again when they
		// run 2000 ms later, so a resume within those two seconds cancels both actions. new
		// Handler() binds to the calling thread's looper, so this must be called from a thread
		// that has one.
		mIsApplicationInForeground = false;
		
		Handler hdl = new Handler();
		hdl.postDelayed(new stopSearchCameraIfNecessary(), 2000);

		Handler timerSetHandler = new Handler();
		timerSetHandler.postDelayed(new SetDisconnectCameraTimer(), 2000);

		return;
	}

	/**
	 * Stops the SDK's camera search only if the application is still in background when the
	 * delayed run happens.
	 */
	static class stopSearchCameraIfNecessary implements Runnable {

        public void run() {
        	
        	// 動作状態判定
        	if (!mIsApplicationInForeground) {
        		// background遷移後、再初期化の場合は処理を行わない
        		EOSCore.getInstance().searchCamera(false);
        	}
        }
    } 

	/**
	 * Starts the watchdog countdown by stamping the current time. For a pause at time T, the stamp
	 * is about T+2000 ms, and the watchdog disconnects at its first check after T+602000 ms.
	 */
	static class SetDisconnectCameraTimer implements Runnable {

        public void run() {
        	
        	// fastmode切断有効化
        	if (!mIsApplicationInForeground) {
        		// background遷移後、再初期化の場合は処理を行わない
        		mnConnectDelay = System.currentTimeMillis();
        	}
        }
    }


	/*******
	 * callback interface
	 * 
	 */
	public interface TheAppI {
		/**
		 * Sent by the receiver. GET_ENABLED and GET_DISABLED report on/off changes; AP_NONE
		 * reports a lost or placeholder connection and AP_BECOME_VALID its recovery. AP_CHANGED or
		 * CAMERA_AP_CHANGED report an SSID change, SSID_SCAN_RESULT follows scans, and the two
		 * SUPPLICANT values are forwarded as they arrive.
		 */
		public enum WiFiChangeType {
			WIFI_GET_DISABLED,
			WIFI_GET_ENABLED,			
			WIFI_AP_CHANGED,
			WIFI_AP_NONE,
			WIFI_CAMERA_AP_CHANGED,
			WIFI_AP_BECOME_VALID,
			WIFI_SSID_SCAN_RESULT,
			WIFI_SUPPLICANT_CONNECT_CHANGE,
			WIFI_SUPPLICANT_STATE_CHANGED
		}
		public void notifyWiFiStatusChanged(WiFiChangeType inWiFiChangeType);
	}

	private enum SdkStatus {
		NOT_READY,
		CONNECT,
		DISCONNECT,
		AUTO
	}

	SdkStatus nSdkStatus = SdkStatus.NOT_READY;
	// number of registered SDK listeners
	private int nSdkConnectCounter = 0;
	
	Integer mnPictureTag = 0;
	String mStrToastErrorMessage = new String();
	
	public TheApp() {
	}

	/**
	 * Receives core and camera events because InitEDSDK(this) registered the application for both
	 * types. Only connect, disconnect and detect events change anything, each by writing a status
	 * code for activities to poll.
	 */
	@Override
	public void handleEvent(EOSEvent.EventType inEventType, Object inObject,
			EOSEvent inEvent) {

		// On connect the status is set first. Then the camera name is cached, leftover mail
		// attachments are removed, and per-item parameters from the earlier session are dropped.
		if(inEvent.getEventID() ==  EOSEvent.EventID.EOS_EVENT_CAMERA_CONNECTED) {
			// notify updated state change to various UIs when Connection Completed
			updateStatusForMain(MSG_HAS_CONNECTED);
			
			// Camera(Access Point) Name update
			mStrCameraName	=  EOSCore.getInstance().getConnectedCamera().getCameraName();

			// Delete the files left in the mail temporary folder
			SharedPreferences pref = getSharedPreferences(PREF_FILENAME, 0);
			// The default "" and a stored empty path both skip the clean-up.
			String mailDirPath = pref.getString(PREF_KEY_MAIL_TEMP_PATH, "");
			if ((mailDirPath != null) && (mailDirPath.compareTo("") != 0)) {
				File mailDir = new File(mailDirPath);
				// list() returns null when the path is missing or is not a directory, which keeps
				// the loop from running; only files directly inside the folder are deleted.
				String[] files = mailDir.list();
				if (mailDir.exists() && (files != null)) {
					for (int i = 0; i < files.length; i++) {
						new File(mailDirPath + "/" + files[i]).delete();
					}
				}
			}
			// Items still carrying a tag from before this clear get null from getItemParam
			// afterwards, since their tag is nonzero but no longer in the map.
			mAdditionalItemParameter.clear();
        
	        return;
			        
		} else if(inEvent.getEventID() == EOSEvent.EventID.EOS_EVENT_CAMERA_DISCONNECTED) {
			// notify references release and updated state change to various UIs
			updateStatusForMain(MSG_HAS_DISCONNECTED);
			// Disconnect clears the NFC connection flag, as onCreate does at start.
			isNfcConnect = false;		// NFC接続フラグを落とす
		}
		else if(inEvent.getEventID() == EOSEvent.EventID.EOS_EVENT_CAMERA_DETECTED) {
			// when detect event (waiting detection during pairing)
			// detect registered camera
			List<Map<String, Object>> cameraList = EOSCore.getInstance().getDetectCameraList();

			// Scans the detected cameras up to the first one flagged as pairing. Entries without
			// the flag are skipped, and the status changes only when no camera is connected yet.
			for (Map<String,Object> listEntry : cameraList) {
				if (listEntry.containsKey("EOS_DETECT_CAMERA_PAREING")) {
					if ((Boolean)listEntry.get("EOS_DETECT_CAMERA_PAREING") == true) {
						
						if (! isCameraConnected()) {
							// if detect already connected camera, ignore
							updateStatusForMain(MSG_DETECT_PAIRING_DEVICE);
						}
						break;
					}
				}
			}
        } 


    }
	
	/*
	 * Application Start processing
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		
		MyUtilLib.init(this);
		
		// Wi-Fi status change, SSID change, Scan SSID Receiver
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
		intentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
		intentFilter.addAction(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION);
		intentFilter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
		// Registered once for the life of the application and unregistered in onTerminate; the
		// five actions match the five branches of NetworkStateChangedReceiver.onReceive.
		registerReceiver(mReceiver, intentFilter);
		
		// Item parameter store initialization
		mnCameraItemParamId = 1;
		// Tags are handed out from 1 because getItemParam treats tag 0 as an item that has no
		// entry yet.
		mAdditionalItemParameter = new SparseArray<AdditionalItemParameter>();
		mnConnectDelay = 0;

		//Invalid Wi-Fi AP name check
		WifiManager wifi = (WifiManager)getSystemService(WIFI_SERVICE);
		if(wifi != null) {
			if(wifi.isWifiEnabled()) {
				mIsWiFiEnabled = true;
				
				// myGetSSID(true) returns "" unless Wi-Fi is actually connected, so a radio that
				// is on but not connected leaves mIsValidAPExist false.
				mLatestWiFiAPName = myGetSSID(true);
				
				// Is SSID invalid (only "")?
				if ((mLatestWiFiAPName == null) || (mLatestWiFiAPName.compareTo("") == 0)) {
					mIsValidAPExist = false;
				}
			
				// The scan runs asynchronously. Its results come back through the
				// SCAN_RESULTS_AVAILABLE branch of the receiver, which fills mScanResultList.
				wifi.startScan();
			}
			else {
				mIsWiFiEnabled = false;
			}
		}
		
		// NFC permission (android.permission.NFC) Check
		PackageManager packageManager;
		packageManager = getPackageManager();
		if (packageManager != null) {
			String[] requestedPermissions = null;
			PackageInfo packageInfo = null;
			
			try {
				// GET_PERMISSIONS is what fills requestedPermissions. The check below is
				// case-insensitive and stops at the first match.
				packageInfo = packageManager.getPackageInfo(getPackageName(), PackageManager.GET_PERMISSIONS);
			} catch (PackageManager.NameNotFoundException e) {
			}
			requestedPermissions = packageInfo.requestedPermissions;
			
			for (String requestedPermission : requestedPermissions) {
				if (requestedPermission.equalsIgnoreCase("android.permission.NFC")) {
					
					hasNFCPermission = true;
					break;					
				}
			}
		}// packageManager check
		
		// NFC intent filters and tech list
		IntentFilter ndefFiler_mime = IntentFilter.create("android.nfc.action.NDEF_DISCOVERED", "*/*");
        // Four filters are offered for NFC dispatch: NDEF of any MIME type, NDEF URIs with the
        // listed schemes, and the generic tech and tag discovery actions.
        IntentFilter ndefFilter_scheme = new IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED); 
        ndefFilter_scheme.addDataScheme("canon-a01-cw");
        ndefFilter_scheme.addDataScheme("canon-a01-er");
        ndefFilter_scheme.addDataScheme("canon-a01");
        ndefFilter_scheme.addDataScheme("http");
        
        IntentFilter techFilter = new IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED);
        IntentFilter tagFilter = new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED);
        
        mTechList = new String[][] {
        		new String[] { IsoDep.class.getName() },
        		new String[] { NfcF.class.getName() }
        };
        
        mNdefFilters = new IntentFilter[] {
        		ndefFiler_mime,
        		ndefFilter_scheme,
        		techFilter,
        		tagFilter        			
        };
		// Every start begins with no NFC connection recorded.
		isNfcConnect = false;		// application startup initialize
		
        mFileTypeDescJPG = getResources().getString(R.string.file_type_jpg);
        mFileTypeDescRAW = getResources().getString(R.string.file_type_raw);
        mFileTypeDescMOV = getResources().getString(R.string.file_type_mov);
        mFileTypeDescMP4 = getResources().getString(R.string.file_type_mp4);
        mFileTypeDescAVI = getResources().getString(R.string.file_type_avi);
        mFileTypeAppendMK = getResources().getString(R.string.file_type_appendmk);
        
        // Created on the thread running onCreate, which for an Application is the main thread.
        mHandler = new Handler();	
        
		/********
		 * Disconnects the camera once the application has stayed in background
		 * longer than CAMERA_KEEP_CONNECT_TIME
		 */
		mSdkStatusCheckThread = new Thread(new Runnable() {

			// Watchdog loop. Every 3000 ms it checks whether the app has been in background, with
			// a countdown running, for longer than CAMERA_KEEP_CONNECT_TIME (600000 ms); if so it
			// disconnects the camera.
			@Override
			public void run() {
				
				//Process level priority setting 
				android.os.Process.setThreadPriority(1);
				
				// The loop ends only when the interrupt flag is seen at the top. An interrupt that
				// arrives during sleep is caught below, which clears the flag, so the loop keeps
				// running.
				while(true) {
										
					if (Thread.interrupted()) {
						break;
					}
					
					if (!mIsApplicationInForeground && (mnConnectDelay != 0)) {
						//background遷移後、10min後に強制切断
						final long nCurrentTime = System.currentTimeMillis();

						// Example: a countdown stamped at 1,000,000 ms triggers once the clock
						// passes 1,600,000 ms.
						if (nCurrentTime > (mnConnectDelay + CAMERA_KEEP_CONNECT_TIME)) {

							// A counter of 1 means only the application's own InitEDSDK
							// registration is active; while more listeners are registered, the
							// connection is kept.
							if ((nSdkConnectCounter <= 1) && EOSCore.getInstance().getConnectedCamera() != null) {
								//他のActivityにより起動していないかどうかの判定
								
									EOSCore.getInstance().disconnectCamera(EOSCore.getInstance().getConnectedCamera()
											, 0);
							}
							continue;
						}						
					} 
					
					try {
						
						Thread.sleep(3000);
					} catch (InterruptedException e) {
						
						System.out.println(e);
					}
				}// end of while;
			}
    	});
	
		// Started before InitEDSDK, but it acts only after a pause has stamped mnConnectDelay,
		// which was just set to 0, so this order does not matter for the first run.
		mSdkStatusCheckThread.start();				
		
		// Passing the application itself terminates any core left initialized, then initializes it
		// and registers the first listener, so nSdkConnectCounter becomes 1.
		InitEDSDK(this);				
		
	}

	@Override
	public void onTerminate() {
		// Removes this listener, and terminates the core if no other registration remains.
		ExitEDSDK(this);
		
		// SDK連動スレッド参照解放
		mSdkStatusCheckThread = null;
		if (mAdditionalItemParameter != null) {
			mAdditionalItemParameter.clear();
			mAdditionalItemParameter = null;
		}
		// Paired with registerReceiver in onCreate.
		unregisterReceiver(mReceiver);
		
		super.onTerminate();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	// Wi-Fi on/off取得
	public boolean isWiFiEnabled() {
		return mIsWiFiEnabled;
	}
	
	/**
	 * Last SSID seen by onCreate or the receiver, without the surrounding quotes on API 17 and
	 * later; empty when no connection was found at start.
	 */
	public String getWiFiAPName() {
		return mLatestWiFiAPName;
	}
	// Validitiy of AP？
	boolean IsValidAPExist() {
		return mIsValidAPExist;
	}
	
	/**
	 * With inNeedConnectivityCheck true, the SSID is read only if Wi-Fi is on and connected. With
	 * false it is read whenever Wi-Fi is on, which may yield placeholders such as "<unknown ssid>"
	 * that the receiver then filters. Always returns a non-null string, "" when nothing applies.
	 */
	public String myGetSSID(boolean inNeedConnectivityCheck) {
		WifiManager wifiManager = (WifiManager)getSystemService(Context.WIFI_SERVICE);
		String ssid = "";
		
			// Wi-Fi接続状態
		ConnectivityManager connManager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			
		
		if ((wifiManager.isWifiEnabled()) 	// Wi-Fi On状態？
			&& ((inNeedConnectivityCheck && (info != null) && (info.isConnected()))		// 接続保持確認が必要な場合は接続状態を確認
					|| (! inNeedConnectivityCheck))) {
			
			WifiInfo wifiInfo = wifiManager.getConnectionInfo();		// 接続中APのSSID取得
			if (wifiInfo != null) {
					ssid = wifiInfo.getSSID();
					if (ssid == null) {
						ssid = "";
					}
					// Example on API 17 and later: a reported "Home" with surrounding quotes
					// becomes Home, while an unquoted SSID is returned unchanged.
					if ((ssid.compareTo("") != 0)
						&& (Build.VERSION.SDK_INT >= 17) ) {
						// Android4.2以降の場合、SSIDの前後にダブルクォートがつくので削除
						ssid = trimQuotationsFromSSIDIfSystemAbove17(ssid);
					}
			}
		} // if 接続中？		
			
		return ssid;
	}
	 
	// Trim SSID's both end quotation marks from Android 4.2 (17) onwards
	public String trimQuotationsFromSSIDIfSystemAbove17(String SSID) {
		
		// Removes exactly one leading and one trailing quote, and only when both are present and
		// the API level is at least 17; null is returned as null.
		if (SSID != null) {
			if ((android.os.Build.VERSION.SDK_INT >= 17) 
				&& (SSID.startsWith("\"") && SSID.endsWith("\""))) {
				SSID = SSID.substring(1,SSID.length() - 1);
			}
		}
		return SSID;
	}
	
	// MainActivity返答処理
	public void updateStatusForMain(int i_nStatus) {
		// Overwrites the single shared status. The last writer wins and nobody is notified, so
		// callers must poll getStatusForMain.
		mStatus = i_nStatus;
	}
	
	public int getStatusForMain() {		
		return mStatus;
	}
	
	public void setStatusChangeListener(TheAppI inListener) {
		// Only one listener is kept: setting a new one replaces the old, and null stops all
		// notifications.
		mStatusChangeListener = inListener;
	}
	
	/*******
	 * EDSDK interface part
	 * */

    // Initializes the SDK and registers the listener for core and camera events
	public synchronized void InitEDSDK(Context eosEventListener) {
        
        // The context must also implement EOSEventListener, because it is cast below. Only the
        // application itself forces a restart of an already initialized core; other callers reuse
        // it.
        if (eosEventListener == this) {
            EOSCore core =  EOSCore.getInstance();
            // already Initialize state check
            if (core.isInitialized()) {
            	core.terminate();
            }
        }
        
        if (eosEventListener != null) {	        
            EOSCore core =  EOSCore.getInstance();
            // already Initialize state check
            if (!core.isInitialized()) {
                // These three setOption calls run only right after a fresh initialize.
                core.initialize(eosEventListener);
                EOSCore.setOption(268435456, 0);
                EOSCore.setOption(268470569, null);
                EOSCore.setOption(268435460, 0);
            }
            
            // Each call registers for both event types and adds one to nSdkConnectCounter. Every
            // InitEDSDK needs a matching ExitEDSDK, because the core is terminated only when the
            // count returns to 0.
            EOSEventBroadcaster.getInstance().addEventListener(EOSEvent.EventType.EOS_CORE_EVENT, (EOSEventListener)eosEventListener);
            EOSEventBroadcaster.getInstance().addEventListener(EOSEvent.EventType.EOS_CAMERA_EVENT, (EOSEventListener)eosEventListener);
            // counter increment
            nSdkConnectCounter++;
        }
                

    }

	public synchronized void ExitEDSDK(Context eosEventListener) {
    	// destroy lister
        if (eosEventListener != null) {
            EOSEventBroadcaster.getInstance().removeEventListener((EOSEventListener)eosEventListener);
            // Example: the application plus one activity give a count of 2. The activity's exit
            // brings it to 1 and keeps the core running; the application's exit brings it to 0 and
            // terminates the core.
            --nSdkConnectCounter;
            // terminate when Ending
            if (nSdkConnectCounter == 0) {
                EOSCore.getInstance().terminate();
            }
        }

    }

    /**
     * Does nothing while a camera is connected. Otherwise it connects the first detected camera
     * whose pairing flag is false, skipping entries without the flag, and records that camera's
     * MAC address under PREF_KEY_CAMERANAME.
     */
    public synchronized void Connect_SelectedCaomera() {
        
        if (EOSCore.getInstance().getConnectedCamera() == null) {
            
            List<Map<String, Object>> mCameraList = EOSCore.getInstance().getDetectCameraList();
            for (Map<String,Object> listEntry : mCameraList) {
            	if (listEntry.containsKey("EOS_DETECT_CAMERA_PAREING")) {
            		if ((Boolean)listEntry.get("EOS_DETECT_CAMERA_PAREING") == false) {
            			EOSCore.getInstance().connectCamera((String) listEntry.get("EOS_DETECT_CAMERA_MAC_ADDRESS"), true, null);
            			
    		        	SharedPreferences pref = getSharedPreferences(PREF_FILENAME, 0);
    		        	
    		        	// 設定値を保存する
    		            SharedPreferences.Editor e = pref.edit(); 	// 設定値を書き込むためのEditorを取得
    		            e.putString(PREF_KEY_CAMERANAME, (String)listEntry.get("EOS_DETECT_CAMERA_MAC_ADDRESS"));	// キーと値を設定
    		            // commit writes synchronously before the loop breaks.
    		            e.commit();					// 変更内容を保存
            			
            			break;
            		}
            	}
            }
        }        

    }


    // Function to acquire the instance of WifiConfiguration by matching the given WifiConfiguration
    public static WifiConfiguration getWifiConfiguration(WifiManager wifiMgr, WifiConfiguration configToFind)
    {
        // A saved network matches only when its SSID is exactly equal and its BSSID, uppercased,
        // equals the requested BSSID. Saved entries without a BSSID never match. The requested
        // BSSID is not uppercased, so it must already be in uppercase form to match.
        String  ssid = configToFind.SSID;
        String  bssid = configToFind.BSSID;

        
        WifiConfiguration   result = null;
        

        // An empty SSID returns null without querying the saved networks.
        if(ssid.length()==0)
        {
            return null;
        }
        

        List<WifiConfiguration> configurations = wifiMgr.getConfiguredNetworks();
        if (configurations != null)
        {
	        for (WifiConfiguration config : configurations)
	        {
	            if(config == null)
	            {
	                continue;
	            }

	            if(ssid.equals(config.SSID))
	            {
	                if(config.BSSID == null)
	                {
	                    continue;
	                }

	                String  temp    = config.BSSID;

	                temp    = temp.toUpperCase();

	                if(bssid.equals(temp))
	                {
	                    result  = config;
	                    break;
	                }
	            }
	        }
        }

        return result;
    }
    /**
     * Passes every saved network back to updateNetwork unchanged; null entries and a null list are
     * skipped.
     */
    public void updateWifiConfiguration(WifiManager wifiMgr) {

        List<WifiConfiguration> configurations = wifiMgr.getConfiguredNetworks();
        if (configurations != null) {

            for (WifiConfiguration config : configurations)
            {
                if(config == null)
                {
                    continue;
                }

                wifiMgr.updateNetwork(config);
            }
        }
    }

    /**
     * Sorts in place by ascending priority. The subtraction only wraps around if two priorities
     * differ by more than the int range.
     */
    public static void sortByPriority(List<WifiConfiguration> configurations) {
    	Collections.sort(configurations, new Comparator<WifiConfiguration>()
        {
            @Override
            public int compare(WifiConfiguration object1, WifiConfiguration object2)
            {
                return object1.priority -  object2.priority;
            }
        });
    }

    // enable all configured Wi-Fi APs
    public void enableAllConfigureNetworks() {
    	
	    // Re-enables each saved network without disabling the others and writes it back. The flag
	    // is cleared only when the list could be read.
	    WifiManager wifi = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
	    if (wifi != null) {
	    	List<WifiConfiguration> wiconArray;
	    	
	    	wiconArray = wifi.getConfiguredNetworks();
	    	if (wiconArray != null) {
	    		for (int i=0; i<wiconArray.size(); i++) {
			    	wifi.enableNetwork(wiconArray.get(i).networkId, false);
			    	wifi.updateNetwork(wiconArray.get(i));
	    		}
	    		mIsOtherWifiApDisable = false;
	    	}
	    }	    
    }
    
    // disable all configured Wi-Fi APs
    public void disableAllConfigureNetworks() {
    	
	    // Disables every saved network, and sets mIsOtherWifiApDisable only when the list could be
	    // read; the receiver later uses that flag to decide on re-enabling.
	    WifiManager wifi = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
	    if (wifi != null) {
	    	List<WifiConfiguration> wiconArray;
	    	
	    	wiconArray = wifi.getConfiguredNetworks();
	    	if (wiconArray != null) {
	    		for (int i=0;i<wiconArray.size(); i++) {
			    	wifi.disableNetwork(wiconArray.get(i).networkId);
	    		}
	    		mIsOtherWifiApDisable = true;
	    	}
	    }	    
    }

    /**
     * The receiver re-enables saved networks after losing the AP only while this is true.
     */
    public void requestOthreWifiAutoEnable(boolean OnOff) {
    	mRequestOthreWifiAutoEnable = OnOff;
    }
    
    private  boolean	validateWifiInfoFromNfc( WifiConfiguration config)
    {
        WifiManager     wifi_manager;
        boolean         result;
        boolean         stat;

        result  = false;
        wifi_manager    = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        if(wifi_manager != null)
        {
            stat    = wifi_manager.enableNetwork(config.networkId, true);

            if(stat)
            {
                wifi_manager.reassociate();
                result  = true;
            }
        }

        return result;
    }

    // Wi-Fi AP Connect process
    public synchronized WifiConfiguration connectWifi(String ssid, String bssid, String KEY) {
		// Builds a configuration for the given SSID and BSSID and removes any saved duplicate. It
		// then disables all other saved networks, adds and enables the new one, and checks the
		// last scan results for the SSID. Returns null when Wi-Fi is unavailable or the SSID is
		// not in those results, even though the network was already added.
		WifiConfiguration reswifi = null;
		WifiManager wifi = (WifiManager)getSystemService(WIFI_SERVICE);

		if (wifi != null) {
			WifiConfiguration wifiCong;

			wifiCong = new WifiConfiguration();
			wifiCong.SSID = ssid;
			wifiCong.BSSID = bssid;
			reswifi = wifiCong;

	        if(wifiCong != null){
	        	// An empty KEY gives an open network; any other KEY gives a WPA2-PSK setup with
	        	// TKIP and CCMP ciphers. A null KEY also takes this branch but leaves preSharedKey
	        	// unset.
	        	if(!"".equals(KEY)){
	        		wifiCong.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
	        		wifiCong.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);

	        		wifiCong.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
    
	        		wifiCong.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
	        		wifiCong.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
    
	        		wifiCong.allowedProtocols.set(WifiConfiguration.Protocol.RSN);

	        		if(!TextUtils.isEmpty(KEY)) {
	        			// The stored key is KEY written eight times in a row without quotes,
	        			// unlike connectWifiOld, which wraps a single KEY in quotes.
	        			wifiCong.preSharedKey = KEY+KEY+KEY+KEY+KEY+KEY+KEY+KEY;
	        		}  		            

	        	}else{
	        		wifiCong.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
	        	}
	        	
				// Matching uses getWifiConfiguration, so a saved entry is removed only when both
				// SSID and uppercased BSSID agree. On Lollipop and later, Wi-Fi is then turned off
				// and on, blocking until both state changes are seen.
				WifiConfiguration tempConfig =getWifiConfiguration(wifi, wifiCong);

				// remove existed network configuration
				if (tempConfig != null) {
					wifi.removeNetwork(tempConfig.networkId);
					if(Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP){
						doWifiOffOn();
					}
				}
			}
			// Enabling and then disabling every saved network leaves all of them disabled with
			// mIsOtherWifiApDisable true, so after the disconnect only the network added below can
			// be joined.
			enableAllConfigureNetworks();
			disableAllConfigureNetworks();
			wifi.disconnect();

			// connect to Access Point
	       	int network = wifi.addNetwork(wifiCong);
	    	// addNetwork returns -1 on failure; in that case no network is enabled and
	    	// mConnectReqestWiFiAPName keeps its old value.
	    	if (network != -1) {
	    		
	    		if(wifi.enableNetwork(network, true)){
	    			mConnectReqestWiFiAPName = wifiCong.SSID;
	    			wifi.saveConfiguration();
	    		}
	    	}
			// updateWifiConfiguration and reconnect run whether or not the add succeeded.
			updateWifiConfiguration(wifi);
			wifi.reconnect();
			
			//カメラAPの存在チェック
			boolean existCameraAP = false;
			// startScan only requests a scan, so the loop reads the previous results. Each scanned
			// SSID is wrapped in quotes before a case-insensitive compare, so ssid is expected in
			// quoted form: a scanned CAM matches a passed "cam" in quotes.
			wifi.startScan();
			for (ScanResult tempResult : wifi.getScanResults()) {
				String scanResultSSID = "\"" + tempResult.SSID + "\"";
				if(scanResultSSID.compareToIgnoreCase(ssid) == 0){
					existCameraAP = true;
					break;
				}
			}
			if (existCameraAP == false) {
				reswifi = null;
			}
		}
		return reswifi;
    }

    /**
     * Busy-waits on isWifiEnabled in both directions, and only when Wi-Fi was on. The caller's
     * thread is held until the radio has gone off and come back on.
     */
    public void doWifiOffOn() {
		WifiManager wifiManager = (WifiManager)getSystemService(Context.WIFI_SERVICE);

		if (wifiManager.isWifiEnabled()) {
			wifiManager.setWifiEnabled(false);
			while (wifiManager.isWifiEnabled()) {
			}; // wait for until Wi-Fi off complete
			wifiManager.setWifiEnabled(true);
			while (! wifiManager.isWifiEnabled()) {
			}; // wait for until Wi-Fi on complete			
		}    	
    }
    
    // Wi-Fi AP Connect process
    public synchronized WifiConfiguration connectWifiOld(String ssid, String bssid, String KEY) {
		// Older connect path: adds a network with priority 40 and a quoted key, then enables it
		// while disabling others. Returns null only when addNetwork fails. It neither removes
		// duplicates nor checks scan results, and a null BSSID is left unset.
		WifiConfiguration reswifi = null;
		WifiManager wifi = (WifiManager)getSystemService(WIFI_SERVICE);

	   if (wifi != null) {	   
	        WifiConfiguration    wifiCong = new WifiConfiguration();

	        wifiCong.SSID = ssid;
	        if (bssid != null) {
	        	wifiCong.BSSID = bssid;
	        }
	        
	        wifiCong.priority = 40;
	        reswifi = wifiCong;

	        if(wifiCong != null){
	            if(!"".equals(KEY)){
	            	wifiCong.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
	            	wifiCong.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);

		    	    wifiCong.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);

		    	    wifiCong.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
     	    	    wifiCong.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
	        		
		    	    wifiCong.allowedProtocols.set(WifiConfiguration.Protocol.RSN);

		            if(!TextUtils.isEmpty(KEY)) {
		            	wifiCong.preSharedKey = "\""+KEY+"\"";
		            }   		            
	            }else{
	            	wifiCong.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
	            }
		        
	            int res =  wifi.addNetwork(wifiCong);
	            if(res >= 0){
	            	wifi.enableNetwork(res, true);
	            }else{
	            	reswifi = null;
	            }
	            
	        }
	   } 

		return reswifi;
    }
    
	/**
	 * An item with tag 0 gets a new parameter object under the next id, and that id is written
	 * back to the item. Example: the first untagged item gets tag 1 and the counter moves to 2;
	 * later calls with tag 1 return that same object. The map's lock also guards the counter.
	 */
	public AdditionalItemParameter getItemParam(EOSItem eosItem) {
		AdditionalItemParameter itemParam;
		
		int tag = eosItem.getTag();
		synchronized(mAdditionalItemParameter) {
			if(tag == 0) {
				itemParam = new AdditionalItemParameter();
				mAdditionalItemParameter.put(mnCameraItemParamId, itemParam);
				Integer nTemp = mnCameraItemParamId;
				++mnCameraItemParamId;
				eosItem.setTag(nTemp);
			}
			else {			
				itemParam = mAdditionalItemParameter.get(tag);
			}
		}
		return itemParam;
	}
	
	/**
	 * Turns off the selection switch on every stored parameter, under the same lock used by
	 * getItemParam.
	 */
	public void ClearParamSelectAll() {
		synchronized(mAdditionalItemParameter) {
			for(int i=0; i<mAdditionalItemParameter.size(); i++) {
				AdditionalItemParameter param = mAdditionalItemParameter.valueAt(i);

				param.setSelect(AdditionalItemParameter.SW_PARAM_OFF);
			}
		}		
	}
	
	/**
	 * Decodes the thumbnail file and rotates it by 180, 90 or 270 degrees for orientations 3, 6 or
	 * 8. The result, which may be null, is stored in the item's parameters. Running out of memory
	 * while decoding gives null rather than an error.
	 */
	Bitmap getItemThumbnail(EOSItem eosItem) {
		Bitmap bmpSrc = null;
		Bitmap bmpReturn = null;
		
		try {
			
			bmpSrc = BitmapFactory.decodeFile(eosItem.getThumbnailPath());
		} catch(OutOfMemoryError e) {
			e.printStackTrace();		
		}
		
		if(bmpSrc != null) {
			Matrix matrix = new Matrix();
            switch (eosItem.getOrientation()) {
                case 3:
                    matrix.postRotate(180);
                    break;
                case 6:
                    matrix.postRotate(90);
                    break;
                case 8:
                    matrix.postRotate(270);
                    break;
                default:
                    matrix.postRotate(0);
                    break;
            }
			
            if(eosItem.getOrientation() == 3
            		|| eosItem.getOrientation() == 6
            		|| eosItem.getOrientation() == 8){
                // The rotated copy replaces the source, so the source is recycled. For other
                // orientations the decoded bitmap is returned as is.
                bmpReturn = Bitmap.createBitmap(bmpSrc, 0, 0, bmpSrc.getWidth(), bmpSrc.getHeight(), matrix, true);
                bmpSrc.recycle();
            }else{
            	bmpReturn = bmpSrc;
            }
		}
		getItemParam(eosItem).setThumb(bmpReturn);
		
		return bmpReturn;
	}
	
	/**
	 * Builds <root>/<shooting time>_<name without extension><ext>, with the time formatted as
	 * yyyyMMddHHmmss in UTC. The extension is ".JPG" when inResizeOrMove is 0 and the item's own
	 * extension otherwise. Example: item IMG_0001.CR2 with inResizeOrMove 0 gives
	 * <root>/<time>_IMG_0001.JPG.
	 */
	public static String createDownloadFilePath(String inRootPath,EOSItem inEOSItem,int inResizeOrMove) {
		String createExt = ".JPG";
		
		if (inResizeOrMove != 0) {
			String fileName = inEOSItem.getItemName();
			int pointPosi = fileName.lastIndexOf('.');		// '.' 
			createExt = fileName.substring(pointPosi, fileName.length());
		}
		// Without a shooting time, the calendar holds the current time but the formatter keeps the
		// default time zone, so that stamp is in local time rather than UTC.
		Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        SimpleDateFormat dateFormat = new	SimpleDateFormat("yyyyMMddHHmmss");

		if (inEOSItem.getShootingTime() != null) {
			calendar.setTimeInMillis(inEOSItem.getShootingTime().getTime());
            dateFormat.setTimeZone(calendar.getTimeZone());		// タイムゾーンを設定
		}
		
		String fileName = String.format("%s_%s", dateFormat.format(calendar.getTime())
				,inEOSItem.getItemName().substring(0, inEOSItem.getItemName().lastIndexOf('.')));
		String base = inRootPath + "/" +  fileName;
		String createPath = base + createExt;

		// check file exist 
		if(checkFileExist(createPath)) {
			boolean isExist;

			// On a clash, numeric suffixes are tried from _1 upwards until a free name is found,
			// e.g. <base>_1.JPG, then <base>_2.JPG.
			int i = 1;
			do {
				createPath = base + String.format("_%d",i) + createExt;
				isExist = checkFileExist(createPath);
				i++;
			} while(isExist);
		}

		return createPath;
	}
	/**
	 * Returns the plain path unless a regular file already sits there; an existing directory is
	 * reused. Suffixes start at _0, so a clash gives <root>/<dir>_0, then _1.
	 */
	public static String createFolderPath(String inRootPath,String inDirName) {		
		/* 同名のファイルが存在する場合、連番を付けて対処する */

		
		String base = inRootPath + "/" + inDirName;
		String createPath = base;
		
		int i = 0;
		boolean isValidPath = false;
		File dir = new File(createPath);
		
		do {
			if (dir.exists() && dir.isFile()) {
				createPath = base + String.format("_%d",i);
				dir = new File(createPath);
				i++;
			} else {
				isValidPath = true;
			}
			
		} while (!isValidPath);
			
		return createPath;
	}
	
	public static boolean checkFileExist(String inCheckPath) {
		boolean fReturn = false;
		File file = new File(inCheckPath);
		if(file.exists()) {
			fReturn = true;
		}
		
		return fReturn;
	}

	//** Write Exif Tag to the destinated jpg file
	public void writeExifTag(EOSItem iEosItem, String iFilePath) {
		// Only GPS tags are written, and only when the keySaveGpsInfo preference is true and the
		// item has a GPS map. saveAttributes is called inside that branch, so otherwise the file
		// is untouched. An IOException ends the method silently.
		try {
			ExifInterface exif = new ExifInterface(iFilePath);
			
			SharedPreferences sPref;
			sPref = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
			
			final String PreferenceTag = "keySaveGpsInfo";
			boolean writeGPSInfo = sPref.getBoolean(PreferenceTag, false);
			if (writeGPSInfo) {
				Map<String,Object> gpsInfoMap = iEosItem.getGps();
				if (gpsInfoMap != null) {
					Double altitude = (Double)gpsInfoMap.get("EOS_ITEM_GPS_ALTITUDE");
					if (altitude != null) {
			            // The altitude becomes a decimal rational based on its shortest text.
			            // 123.45 has scale 2, so pow is 100 and the value written is 12345/100.
			            BigDecimal bi = new BigDecimal(String.valueOf(altitude));
			            double doubleVal = bi.doubleValue();
			            int pow = (int)Math.pow(10, bi.scale());
						String val = String.valueOf((int)(doubleVal*pow))+ "/" + String.valueOf(pow);
						exif.setAttribute("GPSAltitude", val);
					}
					
					Integer altitude_ref = (Integer)gpsInfoMap.get("EOS_ITEM_GPS_ALTITUDE_REF");
					if (altitude_ref != null) {
						exif.setAttribute("GPSAltitudeRef", altitude_ref.toString());
					}
					
					Double latitude = (Double)gpsInfoMap.get("EOS_ITEM_GPS_LATITUDE");
					String latitude_ref = (String)gpsInfoMap.get("EOS_ITEM_GPS_LATITUDE_REF");
					if (latitude != null) {
						try {
							// Location.convert with format 2 yields degrees:minutes:seconds text.
							// Degrees and minutes are written over 1 and seconds as a scaled
							// rational, so a text of 35:41:22.2 becomes 35/1,41/1,222/10. Any
							// failure drops only this tag.
							String convert = Location.convert(latitude, 2);
							
                            String[] split = convert.split(":");

				            BigDecimal bi = new BigDecimal(split[2]);
				            double doubleVal = bi.doubleValue();
				            int pow = (int)Math.pow(10, bi.scale());
				            
				            String val = split[0]+"/1,";
				            val += split[1]+"/1,";
				            val += String.valueOf((int)(doubleVal*pow))+ "/" + String.valueOf(pow);
				            
				            exif.setAttribute("GPSLatitude", val);
						} catch (Exception e) {
						}
					}
					
					// The reference is written even when the coordinate itself was missing or
					// failed to convert.
					if (latitude_ref != null) {
						exif.setAttribute("GPSLatitudeRef", latitude_ref);
					}
					
					Double longitude = (Double)gpsInfoMap.get("EOS_ITEM_GPS_LONGITUDE");
					String longitude_ref = (String)gpsInfoMap.get("EOS_ITEM_GPS_LONGITUDE_REF");
					
					if (longitude != null) {
						try {
							String convert = Location.convert(longitude, 2);
                            
                            String[] split = convert.split(":");
                            
				            BigDecimal bi = new BigDecimal(split[2]);
				            double doubleVal = bi.doubleValue();
				            int pow = (int)Math.pow(10, bi.scale());

				            String val = split[0]+"/1,";
				            val += split[1]+"/1,";
				            val += String.valueOf((int)(doubleVal*pow))+ "/" + String.valueOf(pow);

                            exif.setAttribute("GPSLongitude", val);
						} catch (Exception e) {
						}
					}
					if (longitude_ref != null) {
						exif.setAttribute("GPSLongitudeRef", longitude_ref);
					}
					String dateStamp = (String)gpsInfoMap.get("EOS_ITEM_GPS_DATESTAMP");
					if (dateStamp != null) {
						exif.setAttribute("GPSDateStamp", dateStamp);
					}
					String timeStamp = (String)gpsInfoMap.get("EOS_ITEM_GPS_TIMESTAMP");
					if (timeStamp != null) {
						// The timestamp is split on colons and each part is truncated to a whole
						// number, so 12:34:56.7 becomes 12/1,34/1,56/1. A text with fewer than
						// three fields throws an exception that is not an IOException, so it
						// leaves the method.
						String[] split = timeStamp.split(":");
						
						BigDecimal biHour = new BigDecimal(split[0]);
						BigDecimal biMinute = new BigDecimal(split[1]);
						BigDecimal biSecond = new BigDecimal(split[2]);
						
						String val = String.valueOf(biHour.intValue()) + "/1,";
						val += String.valueOf(biMinute.intValue()) + "/1,";
						val += String.valueOf(biSecond.intValue()) + "/1";
						
						exif.setAttribute("GPSTimeStamp",val);
						
					}
					
					exif.saveAttributes();
				}
			}// if (writeGPSInfo)
		} catch (IOException e) {
			
		}
	}
	
	//** Write Exif Tag to the destinated jpg file
	public void writeExifTagWithExifInfo(EOSItem iEosItem, String iFilePath, String oFilePath) {
		// Loads Exif data from iFilePath into ExifInfo and sets mandatory tags, pixel dimensions,
		// shooting time, orientation and, if enabled, GPS tags. The result is written to
		// oFilePath. Unlike writeExifTag, the non-GPS tags are written every time.
		try {
			ExifInfo exifInfo = new ExifInfo();
			exifInfo.loadExifInfo(iFilePath, false);
			
			SharedPreferences sPref;
			sPref = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
			
			final String PreferenceTag = "keySaveGpsInfo";
			boolean writeGPSInfo = sPref.getBoolean(PreferenceTag, false);

			// Set mandatory tags
			exifInfo.setMandatoryTag();
			
			
			// Set image width
			BitmapFactory.Options options = new BitmapFactory.Options();
			// A bounds-only decode reads width and height without allocating pixels; setOrderInt32
			// packs each into 4 bytes.
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(iFilePath, options);
			int owi = options.outWidth;
			byte[] xPix = new byte[4];		
			exifInfo.setOrderInt32(xPix, owi);
			
			// Set image height
			int ohi = options.outHeight;
			byte[] yPix = new byte[4];		
			exifInfo.setOrderInt32(yPix, ohi);
			exifInfo.setExifInfo(40962, xPix);		// PixelXDimension
			exifInfo.setExifInfo(40963, yPix);		// PixelYDimension
			
			// Set Shooting DateTime
			final String DATETIME_FORMAT = "yyyy:MM:dd HH:mm:ss";
			// Uses the UTC shooting time; DateTimeOriginal is skipped when the item has no
			// shooting time.
			String time = getShootingDateTime(iEosItem, DATETIME_FORMAT);
			if (time != null) {
				exifInfo.setExifInfo(36867, time);		// DateTimeOriginal
			}

			// Set image orientation
			byte[] orientation = new byte[2];
			exifInfo.setOrderInt16(orientation, (short)iEosItem.getOrientation());
			exifInfo.setExifInfo(274, orientation);		// Orientation
			
			if (writeGPSInfo) {
				Map<String,Object> gpsInfoMap = iEosItem.getGps();
				if (gpsInfoMap != null) {
					Double altitude = (Double)gpsInfoMap.get("EOS_ITEM_GPS_ALTITUDE");
					if (altitude != null) {
			            BigDecimal bi = new BigDecimal(String.valueOf(altitude));
			            double doubleVal = bi.doubleValue();
			            int pow = (int)Math.pow(10, bi.scale());
			            
			            // setOrderRational fills 8 bytes from two integers, here the scaled
			            // altitude and the power of ten; 123.45 gives 12345 and 100.
			            byte[] alt = new byte[8];
			            int denominator = (int)(doubleVal*pow);
			            exifInfo.setOrderRational(alt, denominator, pow);
			            exifInfo.setExifInfo(6, alt);		// GPSAltitude
					}
					Integer altitude_ref = (Integer)gpsInfoMap.get("EOS_ITEM_GPS_ALTITUDE_REF");
					if (altitude_ref != null) {
						byte[] alt_ref = new byte[1];
						alt_ref[0] = altitude_ref.byteValue();
						exifInfo.setExifInfo(5, alt_ref);		// GPSAltitudeRef
					}
					Double latitude = (Double)gpsInfoMap.get("EOS_ITEM_GPS_LATITUDE");
					String latitude_ref = (String)gpsInfoMap.get("EOS_ITEM_GPS_LATITUDE_REF");
					if (latitude != null) {
						try {
							String convert = Location.convert(latitude, 2);
                            
                            String[] split = convert.split(":");
                            
				            BigDecimal bi = new BigDecimal(split[2]);
				            double doubleVal = bi.doubleValue();
				            int pow = (int)Math.pow(10, bi.scale());
				            
				            // Three 8-byte rationals are packed into one 24-byte value: degrees at
				            // offset 0, minutes copied to 8, and scaled seconds copied to 16.
				            byte[] lat = new byte[24];
				            exifInfo.setOrderRational(lat, Integer.parseInt(split[0]), 1);

				            byte[] lat_temp1 = new byte[8];
				            exifInfo.setOrderRational(lat_temp1, Integer.parseInt(split[1]), 1);
				            System.arraycopy(lat_temp1, 0, lat, 8, 8);
				            
				            byte[] lat_temp2 = new byte[8];
				            int denominator = (int)(doubleVal*pow);
				            exifInfo.setOrderRational(lat_temp2, denominator, pow);
				            System.arraycopy(lat_temp2, 0, lat, 16, 8);
				            
				            exifInfo.setExifInfo(2, lat);		// GPSLatitude
				            
						} catch (Exception e) {
						}
					}

					if (latitude_ref != null) {
						exifInfo.setExifInfo(1, latitude_ref);		// GPSLatitudeRef
					}
					Double longitude = (Double)gpsInfoMap.get("EOS_ITEM_GPS_LONGITUDE");
					String longitude_ref = (String)gpsInfoMap.get("EOS_ITEM_GPS_LONGITUDE_REF");
					if (longitude != null) {
						try {
							String convert = Location.convert(longitude, 2);
                            
                            String[] split = convert.split(":");
                            
				            BigDecimal bi = new BigDecimal(split[2]);
				            double doubleVal = bi.doubleValue();
				            int pow = (int)Math.pow(10, bi.scale());

				            byte[] lon = new byte[24];
				            exifInfo.setOrderRational(lon, Integer.parseInt(split[0]), 1);

				            byte[] lon_temp1 = new byte[8];
				            exifInfo.setOrderRational(lon_temp1, Integer.parseInt(split[1]), 1);
				            System.arraycopy(lon_temp1, 0, lon, 8, 8);
				            
				            byte[] lon_temp2 = new byte[8];
				            int denominator = (int)(doubleVal*pow);
				            exifInfo.setOrderRational(lon_temp2, denominator, pow);
				            System.arraycopy(lon_temp2, 0, lon, 16, 8);
				            
				            exifInfo.setExifInfo(4, lon);		// GPSLongitude

						} catch (Exception e) {
						}
					}
					if (longitude_ref != null) {
						exifInfo.setExifInfo(3, longitude_ref);		// GPSLongitudeRef
					}
					String dateStamp = (String)gpsInfoMap.get("EOS_ITEM_GPS_DATESTAMP");
					if (dateStamp != null) {
						Log.d("byteVal_gpsdate",dateStamp);
						exifInfo.setExifInfo(29, dateStamp);		// GPSDateStamp
					}
					String timeStamp = (String)gpsInfoMap.get("EOS_ITEM_GPS_TIMESTAMP");
					if (timeStamp != null) {
						String[] split = timeStamp.split(":");
						
						BigDecimal biHour = new BigDecimal(split[0]);
						BigDecimal biMinute = new BigDecimal(split[1]);
						BigDecimal biSecond = new BigDecimal(split[2]);
						
				        // Hour, minute and truncated second are packed like the coordinates, each
				        // as a rational over 1 at offsets 0, 8 and 16.
				        byte[] gpsTimeStamp = new byte[24];
				        
				        exifInfo.setOrderRational(gpsTimeStamp, biHour.intValue(), 1);

				        byte[] time_temp1 = new byte[8];
				        exifInfo.setOrderRational(time_temp1, biMinute.intValue(), 1);
				        System.arraycopy(time_temp1, 0, gpsTimeStamp, 8, 8);
				        
				        byte[] time_temp2 = new byte[8];	            	
				        exifInfo.setOrderRational(time_temp2, biSecond.intValue(), 1);
				        System.arraycopy(time_temp2, 0, gpsTimeStamp, 16, 8);
			            
			            exifInfo.setExifInfo(7, gpsTimeStamp );		// GPSTimeStamp
						
					}
				}
			}
			// Written only after all tags are set. An IOException from loading or writing is
			// swallowed, so the caller cannot tell whether oFilePath was written.
			exifInfo.writeExifInfo(oFilePath);
		} catch (IOException e) {
			
		}
	}
	
	/*
	 * Display alert Dialog
	 */
	public static void displayAlertDialog(Context inContext,int inWhat) {
		
		// -1 means no message, so unknown types show nothing. The OK button's listener adds
		// nothing beyond the default dismissal.
		int messageID = -1;
		
		switch ( inWhat ){
			case ALERT_TYPE_MOVIE:
				messageID = R.string.msg_download_format_error;
				break;
			case ALERT_TYPE_PROTECT:
				messageID = R.string.msg_file_protected;
				break;
			case ALERT_TYPE_OPERATION_NA_IMAGE:
				messageID = R.string.msg_file_format_error;
				break;
			case ALERT_TYPE_STORAGE_LOCKED:
				messageID = R.string.msg_card_write_protected;
				break;
			case ALERT_TYPE_OPERATION_NA_VIEWABLEIMAGES:
				messageID = R.string.msg_stat_security;
				break;
			case ALERT_TYPE_INVALID_VALUE:
				messageID = R.string.msg_err_invalid_value;
				break;
			case ALERT_TYPE_EXTERNALSTORAGE_NA:
				messageID = R.string.msg_cannot_writefile;
				break;
			case ALERT_TYPE_INSUFFICIENT_MEMORY:
				messageID = R.string.msg_insufficient_memory;
				break;
			case ALERT_TYPE_OPNA_CAMERA_IN_ACCESSFILE:
				messageID = R.string.msg_camera_accessing_file;
				break;
			case ALERT_TYPE_FILE_WRITE_ERROR:
				messageID = R.string.msg_cannot_writefile;
				break;
			case ERR_FAIL_SEND_MAIL:
				messageID = R.string.msg_fail_sendingmail;
				break;
			default:
				break;
		}
		
		if(messageID != -1){
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(inContext);
			alertDialog.setMessage(messageID);
			alertDialog.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			});
			alertDialog.create();
			alertDialog.show();
		}
	}

	/**
	 * Only a full read-write mount counts; a read-only mount returns false.
	 */
	public boolean isExternalStorageWritable() {
		
		String status = Environment.getExternalStorageState();
		return (status != null)
						&& (status.compareToIgnoreCase(Environment.MEDIA_MOUNTED) == 0);
	}

	public long getExternalStorageAvailableSize() {
			
		String extstorage_path = Environment.getExternalStorageDirectory().getAbsolutePath();
		StatFs	extstorage_stat = new StatFs(extstorage_path);
		// Casting before multiplying keeps the product in long: 4096-byte blocks × 1,000,000
		// available blocks is 4,096,000,000, beyond the int range.
		long	free_space =
						((long)extstorage_stat.getBlockSize()) * extstorage_stat.getAvailableBlocks();

		return free_space;
	}

	public boolean isExternalStorageAvailableSizeOverRequiredSize(long inAppendLength) {
		
		
		boolean isSizeOK = false;
		if(isExternalStorageWritable()){
			long needMemorySize;
			long	free_space = getExternalStorageAvailableSize();
			
			// Example: a 10,485,760-byte file needs 15,728,640 bytes free. Storage that is not
			// writable fails the check whatever its space.
			needMemorySize = REQUIRED_MEMORY_MINSIZE + inAppendLength;
			if (needMemorySize <= free_space) {
				isSizeOK = true;
			}
		}
		return isSizeOK;
	}

	public enum FileType {FILE_TYPE_UNSUPPORTED, FILE_TYPE_JPG, FILE_TYPE_RAW, FILE_TYPE_MOV, FILE_TYPE_MP4, FILE_TYPE_AVI, FILE_TYPE_CRW};

	/**
	 * Follows the item and its getGroupItem chain, taking the text after the last dot of each
	 * name. CR2 is inserted at the front and every other type is appended, so a JPG grouped with a
	 * CR2 yields [RAW, JPG]. A name without a dot uses the whole name as its extension.
	 */
	private void getFileType(EOSItem inEosItem, ArrayList<FileType> outFileTypeArray) {
		EOSItem item = inEosItem;
		while (item != null) {
			String str = item.getItemName();
			str = str.substring(str.lastIndexOf('.') + 1, str.length());
			if (str.equalsIgnoreCase("CR2"))
				outFileTypeArray.add(0, FileType.FILE_TYPE_RAW);
			else if(str.equalsIgnoreCase("CRW"))
				outFileTypeArray.add(FileType.FILE_TYPE_CRW);
			else
				outFileTypeArray.add(str.equalsIgnoreCase("JPG") ? FileType.FILE_TYPE_JPG
					: str.equalsIgnoreCase("MOV") ? FileType.FILE_TYPE_MOV
                    : str.equalsIgnoreCase("MP4") ? FileType.FILE_TYPE_MP4
					: str.equalsIgnoreCase("AVI") ? FileType.FILE_TYPE_AVI
					: FileType.FILE_TYPE_UNSUPPORTED);

			item = item.getGroupItem();
		}
	}

	/**
	 * Appends one label per detected type, with mFileTypeAppendMK between them: RAW then JPG gives
	 * the RAW label, the mark, then the JPG label. Unsupported types add no label but still get a
	 * separator before them.
	 */
	public void getFileTypeDescription(EOSItem inEosItem, StringBuffer outFileTypeDesc) {
		ArrayList<FileType> fileTypeArray = new ArrayList<FileType>();
		getFileType(inEosItem, fileTypeArray);

		for (int i=0; i < fileTypeArray.size(); ++i) {
			if (1 <= i)
				outFileTypeDesc.append(mFileTypeAppendMK);
			switch (fileTypeArray.get(i)) {
			case FILE_TYPE_JPG:
				outFileTypeDesc.append(mFileTypeDescJPG);
				break;
			case FILE_TYPE_RAW:
				outFileTypeDesc.append(mFileTypeDescRAW);
				break;
			case FILE_TYPE_MOV:
				outFileTypeDesc.append(mFileTypeDescMOV);
				break;
			case FILE_TYPE_MP4:
				outFileTypeDesc.append(mFileTypeDescMP4);
				break;
			case FILE_TYPE_AVI:
				outFileTypeDesc.append(mFileTypeDescAVI);
				break;
			case FILE_TYPE_CRW:
				outFileTypeDesc.append("CRW");
				break;
			default:
				outFileTypeDesc.append("");
				break;
			}
		}
	}

	/**
	 * Returns 0 without writing when the item has no image path, the bounds cannot be read, or no
	 * rotation is asked and the size already fits. Otherwise it returns the result of
	 * MyUtilLib.resizeJpeg. A connected camera is required, because its resize width is read.
	 */
	int saveDecodeResizeImage(EOSItem iEosItem, String inSaveToPath, boolean executeRotation) {

		int err = 0;

		if (iEosItem.getImagePath() == null)
			return err;

		// 読み込み画像サイズ取得
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(iEosItem.getImagePath(), options);
		if (options.outWidth <= 0 || options.outHeight <= 0)
			return err;

		// カメラのリサイズサイズ
		int nCameraTypeOfResizeSizeWi = EOSCore.getInstance().getConnectedCamera().getTypeOfResizeSize();
		int nCameraTypeOfResizeSizeHi;
		

		// Only the widths 1920 and 2304 have a height. For any other width the height target is 0,
		// which drives both targets to 0 in the fit below.
		if(nCameraTypeOfResizeSizeWi  == 1920){  // WxH 1920x1280
			nCameraTypeOfResizeSizeHi = 1280;
		}else if(nCameraTypeOfResizeSizeWi  == 2304){	// WxH 2304x1536
			nCameraTypeOfResizeSizeHi = 1536;
		}else{
			nCameraTypeOfResizeSizeHi = 0;
		}

		int owi = options.outWidth;
		int ohi = options.outHeight;

		// リサイズ処理
		int dwi = Math.min(nCameraTypeOfResizeSizeWi,  options.outWidth);
		int dhi = Math.min(nCameraTypeOfResizeSizeHi, options.outHeight);
		// Fits the image inside the target, keeping its aspect ratio, by comparing cross products.
		// Example: 6000×3376 into 1920×1280. 6000×1280 = 7,680,000 exceeds 3376×1920 = 6,481,920,
		// so the height becomes 3376×1920/6000 = 1080 and the output is 1920×1080.
		if(owi * dhi > ohi * dwi){
			dhi = ohi * dwi / owi;
		}else{
			dwi = owi * dhi / ohi;
		}

		int rotate;

		// Rotation uses the same orientation codes as getItemThumbnail. With executeRotation
		// false, a resize still happens when the size changes.
		if(!executeRotation){
			rotate = 0;
		}else{
			switch(iEosItem.getOrientation()){
			case 3:
				rotate = 180;
				break;
			case 6:
				rotate = 90;
				break;
			case 8:	
				rotate = 270;
				break;
			default:
				rotate = 0;
				break;
			}
		}

		String filePath = iEosItem.getImagePath();
		if (executeRotation || dwi != owi || dhi != ohi)
			err = MyUtilLib.resizeJpeg(filePath , inSaveToPath ,dwi ,dhi ,rotate);
		return err;
	}

	/**
	 * Draws sh one-pixel rings just outside rc, each one pixel further out and fainter. Alpha is
	 * 64×(sh−i)/sh, so sh = 4 gives 64, 48, 32, 16. The inner two rings are full rectangles; from
	 * the third ring on, only the middle part of each side is drawn. With sh 0 nothing is drawn.
	 */
	void drawDropShadow(Canvas cv, RectF rc, int sh)
	{
		Paint	paint;
		
		paint = new Paint();

		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(1);

		for( int i = 0; i < sh; i++ )
		{
			RectF	r;
			int		col;
			
			
			r = new RectF(rc);
			r.inset(-(i + 1), -(i + 1));
			r.right -= 1;
			r.bottom -= 1;
			
			col = Color.argb(64 * (sh - i) / sh, 0, 0, 0);
			paint.setColor(col);
			
			if ( i < 2 ){
				cv.drawRect(r, paint);
			}
			else{
				float n;
				float dev;
				
				
				// The drawn length is the side of rc times 2/i, so lines shrink as rings move
				// outward and the shadow fades toward the corners. For i = 2 the line spans the
				// width of rc, for i = 4 half of it, centred by dev.
				n = rc.width() / i * 2;
				dev = (r.width() - n) / 2;
				
				cv.drawLine(r.left + dev, r.top, r.right - dev, r.top, paint);
				cv.drawLine(r.left + dev, r.bottom, r.right - dev, r.bottom, paint);

				n = rc.height() / i * 2;
				dev = (r.height() - n) / 2;
				
				cv.drawLine(r.left, r.top + dev, r.left, r.bottom - dev, paint);
				cv.drawLine(r.right, r.top + dev, r.right, r.bottom - dev, paint);
			}
		}
	}
	
	/**
	 * True only when the core is initialized and has a connected camera that reports itself
	 * connected.
	 */
	public Boolean isCameraConnected () {
		Boolean fReturn = false;
		
		EOSCore core = EOSCore.getInstance();
		
		if (core.isInitialized()) {
			if ((core.getConnectedCamera() != null) 
				&& (core.getConnectedCamera().isConnected())) {
				fReturn = true;
			}
		}
		
		return fReturn;
	}
	/**
	 * Looks only at the first storage inside the camera; read-only access there counts as write
	 * protected. With no camera connected the result is false.
	 */
	boolean isStorageWriteProtected() {
		boolean isStorageWriteProtected = false;
		
	    EOSCamera camera = EOSCore.getInstance().getConnectedCamera();
		if (camera != null) {
			for (EOSStorageInfo storage : camera.getStorageInfoList()) {
				if (storage.isStorageInCamera()) {
					if (storage.getAccess() == EOSStorageInfo.EOSAccessType.EOS_ACCESS_READ) {
						isStorageWriteProtected = true;
					}
					break;
				}
			}
		}
		return isStorageWriteProtected;		
	}

	/**
	 * Error IDs in this set, including the plain value 5, are treated as cancellation and map to
	 * ERR_UI_CANCELD in convertEOSErrorToAppError.
	 */
	boolean isEOSErrorCancelError(int inErrorID) {

		boolean isCancelError	= false;
		
		switch(inErrorID) {
			case 5:
			case EOSError.EOS_ERR_DOWNLOAD_USER_CANCELED:
			case EOSError.EOS_ERR_COMMAND_CANCELED:
			case EOSError.EOS_ERR_TAKE_PICTURE_AF_NG:
			case EOSError.EOS_ERR_TAKE_PICTURE_RESERVED:
			case EOSError.EOS_ERR_MEMORYSTATUS_NOTREADY:
			case EOSError.EOS_ERR_RESIZE_TO_SMALL_ITEM:
			case EOSError.EOS_ERR_RESIZE_REQUEST_SUSPENDED:
				isCancelError = true;
				break;
		}
		return isCancelError;
	}
	/**
	 * Busy, memory-not-ready and resize-suspended are retryable. The last two are also in the
	 * cancel set, so convertEOSErrorToAppError reports them as ERR_UI_CANCELD.
	 */
	boolean needRetryDownloadError(int inErrorID) {
		boolean isRetryDownloadError	= false;
		
		switch(inErrorID) {
			case EOSError.EOS_ERR_DEVICE_BUSY:
			case EOSError.EOS_ERR_MEMORYSTATUS_NOTREADY:
			case EOSError.EOS_ERR_RESIZE_REQUEST_SUSPENDED:
				isRetryDownloadError = true;
				break;
		}
		return isRetryDownloadError;
	}
	
	/**
	 * 0 maps to ERR_NO_ERROR, the cancel set to ERR_UI_CANCELD (19), mobile storage full to
	 * ERR_STORAGE_LOW (22), and everything else to ERR_SDK_ERROR (24). For example
	 * EOS_ERR_DEVICE_BUSY, though retryable, becomes 24.
	 */
	int convertEOSErrorToAppError(int inEOSError) {
		
		int err;
		
		if ( inEOSError == 0 ){
			err = TheApp.ERR_NO_ERROR;
		}
		else if ( isEOSErrorCancelError(inEOSError) == true ){
			err = TheApp.ERR_UI_CANCELD;
		}
		else{
			switch ( inEOSError ){
				case EOSError.EOS_ERR_DOWNLOAD_FAILED_AT_MOBILE_STRAGE_FULL:
					err = TheApp.ERR_STORAGE_LOW;
					break;
				default:
					err = TheApp.ERR_SDK_ERROR;
					break;
			}
		}
		return err;
	}
	
	
	/**
	 * Starts a thumbnail download when the item has none and its support value is not 2, but only
	 * while a camera is connected. The support value is returned at once, without waiting for that
	 * download.
	 */
	int getEosItemSupportStatus(EOSItem eosItem) {
		
		if ((eosItem.getThumbnailPath() == null)
			&& (eosItem.getItemSupport() != 2)) {
			
			// サムネイル未取得の場合はダウンロード
			if (isCameraConnected()) {
				EOSCore.getInstance().getConnectedCamera().downloadThumbnail(eosItem, true, null);
			}
		}
		return eosItem.getItemSupport();
		
	}
	/**
	 * True only when the connected camera's display info state is 24. A camera must be connected,
	 * because getConnectedCamera is used without a null check.
	 */
	boolean isCameraInManualCleaning() {
		
		boolean fReturn = false;
		
		if (EOSCore.getInstance().getConnectedCamera().getDispInfoState() == 24) {
			fReturn = true;
		}			
		return fReturn;
	}
	
	/**
	 * Returns false when quality equals one of the listed codes, and true for every other value,
	 * including codes not listed.
	 */
	boolean checkCameraSettingContainRawQuality(int quality) {
		
		boolean fContain = false;
		
		if ((quality == 1113871)
			|| (quality == 84999951)
			|| (quality == 101777167)
			|| (quality == 34668303)
			|| (quality == 1310479)
			|| (quality == 1244943)
			|| (quality == 18087695)
			|| (quality == 18022159)
			|| (quality == 34864911)
			|| (quality == 34799375)
			|| (quality == 236191503)
			|| (quality == 236125967)
			|| (quality == 252968719)
			|| (quality == 269745935)
			|| (quality == 6618895)
			|| (quality == 23396111)
			|| (quality == 40173327)
		) {			
		}
		else {
			fContain = true;
		}
		return fContain;
	} 
	/**
	 * Linear search by equals. Returns the index of the first match, or -1 when the item is absent
	 * or the list is empty.
	 */
	int indexOfEOSItem(List<EOSItem> iEosItemList, EOSItem iEosItem) {
		
		int nLoop = -1;
		int nIndex = 0;
		for(EOSItem entryItem:iEosItemList){
			if (entryItem.equals(iEosItem)) {
				nLoop = nIndex;
				break;
			}
			nIndex++;
		}
		return nLoop;
	}
	

	/** Returns the shooting date and time of the item formatted in UTC with the given format,
	 *  or null when the item has no shooting time.
	 */
	public String getShootingDateTime(EOSItem inEosItem, String inFormat) {
		
		String shootDateTime = null;
		
		if (inEosItem.getShootingTime() != null) {
			Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            calendar.setTimeInMillis(inEosItem.getShootingTime().getTime());
            SimpleDateFormat dateFormat = new SimpleDateFormat(inFormat);
            dateFormat.setTimeZone(calendar.getTimeZone());
            shootDateTime = dateFormat.format(calendar.getTime());
		}
		
		return shootDateTime;
	}
	
	/*
	 * Item can be deleted unless
	 * 1)it is write protected, 2)it is unsupported
	 */
	public boolean canDeleteEOSItem(EOSItem inEosItem) {
		boolean canDelete			= true;

		if (	inEosItem.getIsWriteProtect()
			||	(inEosItem.getItemSupport() == 2)
			) {
			
			canDelete			= false;
		}

		return canDelete;
	}
	
	/**
	 * Returns -1 for a deletable item. Write protection is checked first, so an item that is both
	 * protected and unsupported reports ALERT_TYPE_PROTECT, consistent with canDeleteEOSItem.
	 */
	public int getAlertTypeForCannotDeleteEOSItem(EOSItem inEosItem) {
		int alertType = -1;

		if ( inEosItem.getIsWriteProtect() == true ){
			alertType = TheApp.ALERT_TYPE_PROTECT;
		}
		else if( inEosItem.getItemSupport() == 2){
			alertType = TheApp.ALERT_TYPE_OPERATION_NA_IMAGE;
		}

		return alertType;
	}
	
	// ------  Copy file
	public int copyFile(File srcPath, File destPath, copyFileIF callback) {

		// Requires free space equal to the source length plus 5,242,880 bytes. Copies in 32 KiB
		// blocks and checks the callback after each written block. The result is ERR_NO_ERROR,
		// ERR_UI_CANCELD, ERR_FILE_WRITE or ERR_STORAGE_LOW, and on any non-zero result destPath
		// is deleted.
		int err = 0;
		if (isExternalStorageAvailableSizeOverRequiredSize(srcPath.length())) {
			// 空容量OK
			FileInputStream  srcFileStream;
			FileOutputStream dstFileStream;
			
			try {
				srcFileStream = new FileInputStream(srcPath);
				dstFileStream = new FileOutputStream(destPath);
				
				BufferedInputStream  srcStream = new BufferedInputStream(srcFileStream);
				BufferedOutputStream dstStream = new BufferedOutputStream(dstFileStream);
			
	            // Example: a 100 KiB file is read as blocks of 32, 32, 32 and 4 KiB.
	            byte[] xferBuffer = new byte[32 * 1024];
	
	            // ファイルから読み込んだデータをそのまま書き込み
	            long xferedTotal = 0;
	            int blockWritten;
	            while ( (blockWritten = srcStream.read(xferBuffer)) != -1 ){
	            	dstStream.write(xferBuffer, 0, blockWritten);
	            	xferedTotal += blockWritten;
	
					if (callback != null) {
	            		// Cancel is checked after the block has been written. A cancel seen after
	            		// the last block therefore still fails the copy and deletes the file.
	            		if(callback.isCancel() == true){
		            		err = TheApp.ERR_UI_CANCELD;
		            		break;
		            	}
	            	}
	            }
	
	            //ストリームを閉じる
	            dstStream.close();
	            srcStream.close();
	
	            // データ完結チェック
	            if ( (err == TheApp.ERR_NO_ERROR) && (xferedTotal != srcPath.length()) ){
	            	err = TheApp.ERR_FILE_WRITE;
	            }
			} catch (IOException e) {
				err = TheApp.ERR_FILE_WRITE;
				e.printStackTrace();
			}
	
			if ( (err != TheApp.ERR_NO_ERROR) && (err != TheApp.ERR_UI_CANCELD) ){
	    		err = TheApp.ERR_FILE_WRITE;			
			}
		}
		else {
			err = TheApp.ERR_STORAGE_LOW;
		}

		// Also runs for ERR_STORAGE_LOW, when destPath may not exist; delete then has nothing to
		// remove.
		if ( err != TheApp.ERR_NO_ERROR ){
			// 失敗だったらファイル削除
			File file = new File(destPath.getPath());
			file.delete();
		}
		
		return err;
	}

	/**
	 * Lets copyFile ask its caller whether to stop. A null callback means the copy cannot be
	 * cancelled.
	 */
	public interface copyFileIF {
		boolean isCancel();
	}

	/**
	 * Handles the five Wi-Fi actions registered in onCreate. It updates the shared Wi-Fi fields
	 * and mStatus, and forwards a WiFiChangeType to the listener if one is set.
	 */
	private class NetworkStateChangedReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equalsIgnoreCase(action)) {

				NetworkInfo networkInfo;

				networkInfo = (NetworkInfo)intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);

				// myGetSSID(false) reads the SSID even when not connected, so the placeholder
				// values checked next can appear.
				String currentAP = myGetSSID(false);

				boolean isUnKnownSsidName = currentAP.equals("<unknown ssid>");
				boolean is0xSsidName = currentAP.equals("0x");

				// Invalid WiFi AP？
				if ((networkInfo.isConnected() == false) || isUnKnownSsidName || is0xSsidName) {

					// A disconnected state or a placeholder SSID marks the AP invalid and notifies
					// WIFI_AP_NONE. The branch then stops here and leaves mLatestWiFiAPName
					// unchanged.
					mIsValidAPExist = false;

					if (mStatusChangeListener != null) {
						mStatusChangeListener.notifyWiFiStatusChanged(
								TheApp.TheAppI.WiFiChangeType.WIFI_AP_NONE);
					}

					// mLatestWiFiAPName is stored without quotes, so it is wrapped in quotes to
					// compare with the quoted SSID recorded by connectWifi. Saved networks are
					// re-enabled only when that AP was the one requested, the others were
					// disabled, and auto-enable was requested.
					String CompareSSID = "\"" + mLatestWiFiAPName + "\"";

					if (mIsOtherWifiApDisable == true && CompareSSID.equals(mConnectReqestWiFiAPName) == true && mRequestOthreWifiAutoEnable == true) {
						Log.d("TheApp Wifi", "enableAllConfigureNetworks");
						enableAllConfigureNetworks();
					}

					return;		// not validate to cotinue process
				}else if (mIsValidAPExist == false) {
					mIsValidAPExist = true;
					
					if (mStatusChangeListener != null) {
						mStatusChangeListener.notifyWiFiStatusChanged(
								TheApp.TheAppI.WiFiChangeType.WIFI_AP_BECOME_VALID);
					}
				}

				// An SSID that is equal ignoring case means no real change, so nothing else
				// happens.
				if ((currentAP == null) || (mLatestWiFiAPName == null)
						|| (currentAP.compareToIgnoreCase(mLatestWiFiAPName) == 0)) {
					// When SSID changed: do not any action if unchange actually
					return;
				}

				boolean wasCameraAPMode = false;

				// check whether the previous AP was the camera's AP
				List<Map<String, String>> list = EOSCore.getInstance().getConnectedCameraHistory();
				// Uses the newest history entry. If the previous AP's name equals its nickname and
				// no camera is connected, the previous AP was the camera's. Its SSID is then saved
				// under PREF_KEY_CAMERA_SSID and the change is reported as a camera AP change.
				if (list.size() > 0) {


					String CameraNickName = list.get(0).get("EOS_CONNECTED_CAMERA_NICKNAME");

					if ((mLatestWiFiAPName != null) && (CameraNickName != null)
							&& (mLatestWiFiAPName.compareToIgnoreCase(CameraNickName) == 0)) {

						EOSCamera connection;

						connection = EOSCore.getInstance().getConnectedCamera();
						if (connection == null) {

							if (mLatestWiFiAPName.compareToIgnoreCase(currentAP) != 0) {

								wasCameraAPMode = true;

								SharedPreferences pref = getSharedPreferences(PREF_FILENAME, 0);

	 							// Store setting
	 					        SharedPreferences.Editor e = pref.edit(); // Get editor for writing setting
								e.putString(TheApp.PREF_KEY_CAMERA_SSID, mLatestWiFiAPName); // set key and value
								e.commit(); // save change
							}
						}
					}
				}

				// The new SSID becomes the reference for the next comparison before the status and
				// the listener are updated.
				mLatestWiFiAPName = currentAP;

				updateStatusForMain(wasCameraAPMode ?
						MSG_WIFI_CAMERA_AP_CHANGED : MSG_WIFI_AP_CHANGED);
				if (mStatusChangeListener != null) {
					mStatusChangeListener.notifyWiFiStatusChanged(
							wasCameraAPMode ?
									TheApp.TheAppI.WiFiChangeType.WIFI_CAMERA_AP_CHANGED :
									TheApp.TheAppI.WiFiChangeType.WIFI_AP_CHANGED);
				}

			} else if (WifiManager.WIFI_STATE_CHANGED_ACTION.equalsIgnoreCase(action)) {

				//ON/OFF status check
				int nWiFiState;
				boolean isWiFiEnabledNow;

				// A missing extra reads as disabled. Intermediate states such as enabling or
				// disabling count as not enabled, so disabling from an enabled state is reported
				// at once as MSG_WIFI_OFF. A repeated state sends nothing.
				nWiFiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE
							, WifiManager.WIFI_STATE_DISABLED);

				isWiFiEnabledNow = (nWiFiState == WifiManager.WIFI_STATE_ENABLED);
				// Do not process or notify if no change in current and next-to state
				if (mIsWiFiEnabled != isWiFiEnabledNow) {

					mIsWiFiEnabled = isWiFiEnabledNow;

					if (! isWiFiEnabledNow) { // BroadcastReceiver Wi-Fi disabled?
						updateStatusForMain(TheApp.MSG_WIFI_OFF);
					} else {
						updateStatusForMain(TheApp.MSG_NOT_DETECTED);	// wi-fi enable
					}

					if (mStatusChangeListener != null) {
						mStatusChangeListener.notifyWiFiStatusChanged(
								isWiFiEnabledNow ? TheApp.TheAppI.WiFiChangeType.WIFI_GET_ENABLED :
											TheApp.TheAppI.WiFiChangeType.WIFI_GET_DISABLED);
					}
				}
			} else if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equalsIgnoreCase(action)) {
				WifiManager wifi = (WifiManager)getSystemService(WIFI_SERVICE);

				// scan result
				if (wifi != null) {
					// Replaces the stored list each time. The listener is only told that new
					// results exist, and can read them through getWifiScanResultList.
					mScanResultList = wifi.getScanResults();
					// notify to subscriber
					if (mStatusChangeListener != null) {
						mStatusChangeListener.notifyWiFiStatusChanged(
								TheApp.TheAppI.WiFiChangeType.WIFI_SSID_SCAN_RESULT);
					}
				}
			} else if (WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION.equalsIgnoreCase(action)) {

				// Supplicant changes are passed on without changing any stored state.
				if (mStatusChangeListener != null) {
					mStatusChangeListener.notifyWiFiStatusChanged(
					TheApp.TheAppI.WiFiChangeType.WIFI_SUPPLICANT_CONNECT_CHANGE);
				}
			}
			else if (WifiManager.SUPPLICANT_STATE_CHANGED_ACTION.equalsIgnoreCase(action)) {

				if (mStatusChangeListener != null) {
					mStatusChangeListener.notifyWiFiStatusChanged(
					TheApp.TheAppI.WiFiChangeType.WIFI_SUPPLICANT_STATE_CHANGED);
				}
			}
		}
	}
}

/*
 * Runs the app's start screen. On first run it lays the mEuraView panel over the screen and keeps
 * the navigation buttons disabled until its OK button stores the acceptance flag; otherwise it
 * plays a splash that a delayed runnable hides. While resumed it registers as TheApp's status
 * listener, starts camera search, enables NFC foreground dispatch, and turns camera events and
 * Wi-Fi changes into a status line through Disp_TopMessage, which also records the code in TheApp
 * so the next onResume can show it again. Button taps check connection, storage and camera mode
 * before opening another screen. NFC tags are checked through NfcConnector and lead to
 * AutoConnectActivity.
 */
package jp.co.fenrovex.ic.eos.eosremote;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenrovex.eos.EOSCamera;
import com.fenrovex.eos.EOSCore;
import com.fenrovex.eos.EOSError;
import com.fenrovex.eos.EOSEvent;
import com.fenrovex.eos.EOSEvent.EventID;
import com.fenrovex.eos.EOSEvent.EventType;
import com.fenrovex.eos.EOSEventListener;
import com.fenrovex.eos.EOSProperty;
import com.fenrovex.eos.EOSStorageInfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Gets camera events through handleEvent, button taps through onClick, and Wi-Fi changes through
 * notifyWiFiStatusChanged.
 */
public class MainActivity extends Activity
    implements EOSEventListener, OnClickListener, TheApp.TheAppI {

    /**
     * Dialog IDs that myShowDialog passes to showDialog and that onCreateDialog switches on.
     */
    static final int DIALOG_ASK_WIFI_ON = 0;
    static final int DIALOG_SHOW_ALERT = 1;
    static final int DIALOG_SHOW_CHANGEAPP = 2;
    /**
     * Request code for AutoConnectActivity, matched in onActivityResult.
     */
    private static final int AUTO_CONNECT_ACTIVITY = 0;

    /**
     * Delay in ms between detecting a pairing camera and opening CameraConnectActivity
     * automatically.
     */
    private static final int DELAYTIME_START_CONNECTACT = 1000;
    private static final int APPNAME_FADEIN_DURATION = 800;
    /**
     * Time in ms after onResume before splashHandler hides the splash layout.
     */
    private static final int DISP_SPLASH_TIME = 1600;
    private static final int SPLASH_FADEOUT_DURATION = 300;
    /**
     * Fade-in used for the status line when Disp_TopMessage is given -1.
     */
    private static final int STAT_FADEIN_DURATION = 300;

    /**
     * Bundle key that carries an error code into the DIALOG_SHOW_ALERT dialog.
     */
    public static final String KEY_ERR_CODE="KEY_ERR_CODE";

    /**
     * Non-null while the panel is on screen; camera search, USB detection, auto-connect and NFC
     * connection are all held back while it is set.
     */
    View mEuraView = null;
    private NfcAdapter mNfcAdapter;
    private PendingIntent mPendingIntent;
    private NfcConnector mNfcConnector;
    /**
     * Set when an NFC connection is requested while the panel is showing; the panel's OK handler
     * clears it and replays connectToCameraWifi.
     */
    private boolean mDoneNFCTouchDuringEULA = false;
    /**
     * Becomes true only when the DIALOG_SHOW_CHANGEAPP dialog is built. handleNfcTagInfo does
     * nothing until then, and splashHandler does not show that dialog again once it is set.
     */
    private boolean mIsDispChangeAppMsg = false;
    /**
     * Last dialog returned by onCreateDialog, possibly null; onNewIntent ignores tags while it is
     * showing.
     */
    private Dialog mAlertDialog = null;



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.main);

        // Hardware acceleration is requested only on API levels above 10.
        if (Build.VERSION.SDK_INT > 10) {
            getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                    WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        }

        SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // The default of false means a fresh install shows the panel.
        boolean fAcceptEndUserLicenseAgreement = sPref.getBoolean("keyAcceptEndUserLicenseAgreement", false);
        if( !fAcceptEndUserLicenseAgreement && !fAcceptEndUserLicenseAgreement) {
            // Buttons stay disabled until the panel's OK handler enables them.
            setThisActivityButtonStatus(false);
            displayEuraDialog();
        }

        // The splash is handled here only when no panel is shown; after the panel is accepted, the
        // OK handler starts the splash itself.
        if (mEuraView == null) {
            if( ((TheApp)getApplication()).mfDisplaySplash ) {
                startSplashDisply();
            }
            else {
                FrameLayout splash = (FrameLayout)findViewById(R.id.main_splash_layout);
                if( splash != null ) {
                    splash.setVisibility(View.GONE);
                }
            }
        }

        ((TextView)findViewById(R.id.main_status_text)).setText("");

        ((Button)findViewById(R.id.main_picture_button)).setOnClickListener(this);
        ((Button)findViewById(R.id.main_remote_button)).setOnClickListener(this);
        ((ImageButton)findViewById(R.id.main_settings_button)).setOnClickListener(this);
        ((Button)findViewById(R.id.main_connect_button)).setOnClickListener(this);

        // Disconnect button: it unlocks the camera, then disconnects it, and hides itself only
        // when the error ID is 0. It starts hidden, and only updateViewStatusRelatedConnection
        // makes it visible.
        ImageButton btnConnect = (ImageButton)findViewById(R.id.main_disconnect_button);
        btnConnect.setOnClickListener ( new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if( (EOSCore.getInstance().getConnectedCamera() != null) &&
                        (EOSCore.getInstance().getConnectedCamera().isConnected()) ) {

                    EOSCore.getInstance().getConnectedCamera().unlock(EOSCamera.EOSLockType.EOS_LOCK_TYPE_NOMAL);
                    EOSError eosError = EOSCore.getInstance().disconnectCamera(EOSCore.getInstance().getConnectedCamera(), 1);
                    if( eosError.getErrorID() == 0 ) {
                        findViewById(R.id.main_disconnect_button).setVisibility(View.INVISIBLE);
                    }
                }
            }
        });
        btnConnect.setVisibility(View.INVISIBLE);


        // Without TheApp.hasNFCPermission the adapter stays null, and onResume and onPause then
        // skip foreground dispatch.
        if (TheApp.hasNFCPermission) {
            mNfcAdapter = NfcAdapter.getDefaultAdapter(this);
        }
        else {
            mNfcAdapter = null;
        }

        // Tags caught by foreground dispatch relaunch this activity with SINGLE_TOP, so a running
        // instance receives them in onNewIntent instead of a new instance being started.
        mPendingIntent = PendingIntent.getActivity(
                this, 0,
                new Intent(this, getClass())
                        .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                0
        );
        // A launch caused by an NDEF tag goes through the same tag handling as onNewIntent.
        if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(getIntent().getAction())) {
            handleNfcTagInfo(getIntent());
        }
    }


    /**
     * With the panel showing, the request is only noted. With Wi-Fi off, the user is asked to turn
     * it on. Otherwise startCameraAutoConnect is posted with zero delay, so it runs on a later
     * pass of the main loop rather than inside this call.
     */
    private void connectToCameraWifi() {
        if (mEuraView != null) {
            mDoneNFCTouchDuringEULA = true;
        }
        else {
            WifiManager wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
            if (!wifi.isWifiEnabled()) {
                myShowDialog(DIALOG_ASK_WIFI_ON, null);
            }
            else {
                Handler hdl = new Handler();
                hdl.postDelayed(new startCameraAutoConnect(), 0);
            }
        }
    }

    /**
     * Decides on an error code for a tag intent. A connected camera gives
     * ERR_NFC_ALREADY_CAMERA_CONNECTED. An NDEF intent is read, its messages checked, the camera
     * state checked, a URI from getEosRemoteWriteUri written back to the tag, and only then is
     * Wi-Fi connection started. A failed write gives ERR_NFC_UNTOUCH, no messages give -1, a
     * failed-write intent gives ERR_NFC_INVALID_DATA_WRITE, and anything else gives
     * ERR_NFC_UNTOUCH.
     */
    private void handleNfcTagInfo(Intent intent) {

        // NFC handling needs API level 14 or higher.
        if (Build.VERSION.SDK_INT < 14) {
            return;
        }

        // Tags are ignored until the change-app dialog has been created.
        if(!mIsDispChangeAppMsg) {
            return;
        }

        // The connector is created once and kept, so startCameraAutoConnect later reads the values
        // it parsed from the tag.
        if(mNfcConnector == null) {
            mNfcConnector = new NfcConnector();
            mNfcConnector.setActivity(this);
        }

        int errCode = 0;

        if (errCode == 0) {
            if( (EOSCore.getInstance().getConnectedCamera() != null) &&
                (EOSCore.getInstance().getConnectedCamera().isConnected()) ) {
                errCode = TheApp.ERR_NFC_ALREADY_CAMERA_CONNECTED;
            }
            else if (mNfcConnector.isNdefDiscoveredIntent(intent)) {
                Tag tag = (Tag) intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);

                NdefMessage[] msgs = mNfcConnector.getNdefMessage(intent);

                if (msgs != null) {
                    errCode = mNfcConnector.checkNdefMessage(msgs, tag);
                    if (errCode == 0) {
                        errCode = mNfcConnector.checkCameraState();
                        if (errCode == 0) {
                            if (mNfcConnector.writeNDEFUri((byte) 0, Uri.parse(mNfcConnector.getEosRemoteWriteUri()), tag)) {
                                connectToCameraWifi();
                            }
                            else {
                                errCode = TheApp.ERR_NFC_UNTOUCH;
                            }
                        }
                    }
                }
                else {
                    errCode = -1;
                }
            }
            else if (mNfcConnector.isFailWriteNfcTag(intent)) {
                errCode = TheApp.ERR_NFC_INVALID_DATA_WRITE;
            }
            else {
                errCode = TheApp.ERR_NFC_UNTOUCH;
            }
        }

        // -1 means no NDEF message was found; no alert is shown for it
        if ((errCode == 0) ||
            (errCode == -1)){
        }
        else {
            // Any other code goes to the alert dialog; onCreateDialog builds a dialog only for the
            // codes it lists.
            Bundle data = new Bundle();
            data.putInt(KEY_ERR_CODE, errCode);
            myShowDialog(DIALOG_SHOW_ALERT, data);
        }
    }


    @Override
    protected void onNewIntent(Intent intent) {

        String action = intent.getAction();
        // Accepts any of the three NFC actions; handleNfcTagInfo still asks NfcConnector which
        // kind of intent it is.
        if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action) ||
                NfcAdapter.ACTION_TECH_DISCOVERED.equals(action) ||
                NfcAdapter.ACTION_TAG_DISCOVERED.equals(action)) {

            // A tag is dropped while an alert is on screen or while an earlier touch is waiting
            // for the panel to be accepted.
            if ((mAlertDialog == null || !mAlertDialog.isShowing())  &&
                !mDoneNFCTouchDuringEULA) {
                handleNfcTagInfo(intent);
            }
        }

    }



    @Override
    protected void onResume() {
        super.onResume();

        ((TheApp)getApplication()).notifyActivityResumed();

        ((TheApp)getApplication()).InitEDSDK( this );

        SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // The device name sent to EOSCore comes from preferences and defaults to the phone's model
        // name.
        EOSCore.getInstance().setMobileDevName( sPref.getString(TheApp.PREF_KEY_MOBILENAME, android.os.Build.MODEL) );

        // Brings the disconnect button and title in line with the current connection before any
        // status is shown.
        updateViewStatusRelatedConnection();

        // Camera search starts only when the panel is not showing.
        if( mEuraView == null ) {
            EOSCore.getInstance().searchCamera( true );
        }

        ((TheApp)getApplication()).setStatusChangeListener(this);

        // When TheApp holds no status (0), one is worked out here. With Wi-Fi on and no detected
        // cameras it is 1 (msg_stat_camera_disconnect); with Wi-Fi off it is 2
        // (msg_stat_wifi_off); otherwise it stays 0 and the status line is left alone. A non-zero
        // stored code is shown again.
        int status = 0;
        if( ((TheApp)getApplication()).getStatusForMain() == 0 ) {

            if( ((TheApp)getApplication()).isWiFiEnabled() ) {

                List<Map<String, Object>> cameraList = EOSCore.getInstance().getDetectCameraList();
                if( cameraList.size() == 0 ) {
                    status = 1;
                }
            }
            else {
                status = 2;
            }
        } else {
            status = ((TheApp)getApplication()).getStatusForMain();
        }

        // A duration of 0 shows the text with no visible fade.
        Disp_TopMessage(status, 0);

        // The hide runnable is scheduled on every resume while the flag is set; splashHandler
        // clears the flag.
        if( ((TheApp)getApplication()).mfDisplaySplash ) {
            startSplashThread();
        }

        if( mEuraView == null ) {
            setThisActivityButtonStatus(true);
        }

        // USB detection runs only when TheApp supports it and the panel is not showing.
        if( (TheApp.supportUSBConnect) && (mEuraView == null) ) {
            EOSCore.getInstance().detectUSBCamera();
        }


        boolean isNFCBoot = false;
        if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(getIntent().getAction())) {
            isNFCBoot = true;
        }

        // Uses TheApp's NDEF filters and tech list; it is paired with disableForegroundDispatch in
        // onPause.
        if (mNfcAdapter != null) {
            mNfcAdapter.enableForegroundDispatch(
                    this, mPendingIntent,
                    TheApp.mNdefFilters, TheApp.mTechList
            );
        }

        // When the camera reports a pending touch transfer, DownloadViewActivity opens, and the
        // flag is cleared so it opens only once.
        if( (EOSCore.getInstance().getConnectedCamera() != null) &&
                (EOSCore.getInstance().getConnectedCamera().isConnected()) ) {
            boolean bTouchTrance = EOSCore.getInstance().getConnectedCamera().getTouchTranceState();
            if (bTouchTrance == true) {
                Intent intent = new Intent(MainActivity.this, DownloadViewActivity.class);
                startActivity(intent);

                EOSCore.getInstance().getConnectedCamera().setTouchTranceState(false);

            }
        }
    }

    /**
     * ExitEDSDK is called with this activity, and with null as well when the activity is
     * finishing. The status listener is then removed so TheApp stops calling back into a paused
     * screen.
     */
    @Override
    protected void onPause() {
        ((TheApp)getApplication()).ExitEDSDK(this);
        if( isFinishing() ) {
            ((TheApp)getApplication()).ExitEDSDK(null);
        }

        ((TheApp)getApplication()).setStatusChangeListener(null);

        ((TheApp)getApplication()).notifyActivityPaused();

        // Foreground dispatch must be turned off before the activity finishes pausing.
        if (mNfcAdapter != null) {
            mNfcAdapter.disableForegroundDispatch(this);
        }

        super.onPause();
    }

    @Override
    @Deprecated
    protected Dialog onCreateDialog(int id, Bundle data) {
        Dialog dialog;

        switch(id) {
        // OK turns Wi-Fi on and posts the auto-connect runnable at once; Cancel only closes the
        // dialog.
        case DIALOG_ASK_WIFI_ON:
            dialog = new AlertDialog.Builder(this)
                    .setMessage(R.string.msg_nfc_wifi_on)
                    .setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            WifiManager wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
                            wifi.setWifiEnabled(true);

                            Handler hdl = new Handler();
                            hdl.postDelayed(new startCameraAutoConnect(), 0);
                        }
                    })
                    .setNegativeButton(R.string.alert_dialog_cancel, null)
                    .create();
            break;

        case DIALOG_SHOW_ALERT:

            int messageID = -1;

            // The Bundle must be non-null for this ID; a missing key reads as 0, which matches no
            // case.
            int errCode = data.getInt(KEY_ERR_CODE,0);

            // Maps error codes to messages. For example, onActivityResult passes 15, which shows
            // nfc_connect_fail. Unlisted codes leave messageID at -1, so the dialog is null and
            // nothing is shown.
            switch(errCode) {

            case 15:
                messageID = R.string.nfc_connect_fail;
                break;
            case 12:
                messageID = R.string.nfc_unknown_device;
                break;
            case 11:
                messageID = R.string.nfc_unsupported_camera;
                break;
            case 14:
                messageID = R.string.nfc_already_camera_connected;
                break;
            case 16:
                messageID = R.string.msg_nfc_check_camera_stat;
                break;
            case 17:
                messageID = R.string.msg_stat_nocard;
                break;
            case 18:
                messageID = R.string.msg_nfc_keep_touch;
                break;
            case 27:
                messageID = R.string.msg_nfc_camera_power_on;
                break;
            }

            if (messageID != -1) {
                dialog = new AlertDialog.Builder(this)
                        .setMessage(messageID)
                        .setPositiveButton(R.string.alert_dialog_ok, null)
                        .create();
            }
            else {
                dialog = null;
            }
            break;

        // Building this dialog sets mIsDispChangeAppMsg, which lets handleNfcTagInfo act on later
        // tags.
        case DIALOG_SHOW_CHANGEAPP:
            dialog = new AlertDialog.Builder(this)
                .setMessage(R.string.msg_change_application)
                .setPositiveButton(R.string.alert_dialog_ok, null)
                .create();
            mIsDispChangeAppMsg = true;
            break;

        default:
            dialog = null;
        }

        // Every dialog built here, including a null one, becomes the one onNewIntent checks.
        mAlertDialog = dialog;
        return dialog;
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch(requestCode) {
        // Only a canceled AutoConnectActivity whose AUTO_CONNECT_RESULT extra is 1 shows an alert
        // (code 15, nfc_connect_fail). A missing extra reads as 0 and is ignored, as are all other
        // results.
        case AUTO_CONNECT_ACTIVITY:
            switch(resultCode) {
            case RESULT_CANCELED:
                if(data != null) {
                    int resultInfo = data.getIntExtra(AutoConnectActivity.AUTO_CONNECT_RESULT, 0);
                    if(resultInfo == 1) {
                        Bundle bundleData = new Bundle();
                        bundleData.putInt(KEY_ERR_CODE, 15);
                        myShowDialog(DIALOG_SHOW_ALERT, bundleData);
                    }
                }
                break;
            default:
                break;
            }
            break;
        default:
            break;
        }
    }


  /**
   * removeDialog drops the cached dialog so onCreateDialog runs again with the new Bundle;
   * showDialog alone would reuse the earlier dialog and its old message.
   */
  private void myShowDialog(int inDialogID, Bundle inData) {
      removeDialog(inDialogID);

      showDialog(inDialogID, inData);
  }


    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        if( event.getAction() == KeyEvent.ACTION_DOWN ) {
            switch( event.getKeyCode() ) {
            // Back on key-down sets the splash flag for the next launch, finishes the activity and
            // consumes the event; other keys and key-up events take the default path.
            case KeyEvent.KEYCODE_BACK:
                ((TheApp)getApplication()).mfDisplaySplash = true;
                finish();
                return true;
            }
        }

        return super.dispatchKeyEvent(event);
    }


    @Override
    public void onClick(View v) {
        // Opening pictures needs a connected camera (else status 8), storage in the camera (else
        // 6), and no manual sensor cleaning (else 15). These messages fade in over 100 ms.
        if( v.getId() == R.id.main_picture_button ) {

            if( (EOSCore.getInstance().getConnectedCamera() != null) &&
                 (EOSCore.getInstance().getConnectedCamera().isConnected()) ) {

                if( isStorageInCamera() ) {
                    if( ! ((TheApp)getApplication()).isCameraInManualCleaning() ) {
                        // After the buttons are disabled this check fails, so a second quick tap
                        // cannot open a second screen.
                        if (((Button)findViewById(R.id.main_picture_button)).isEnabled()) {
                            setThisActivityButtonStatus(false);

                            // Camera search stops before leaving this screen; onResume starts it
                            // again.
                            EOSCore.getInstance().searchCamera(false);

                            Intent intent = new Intent(this, ThumbViewActivity2.class);
                            startActivity(intent);
                        }
                    }
                    else {
                        Disp_TopMessage(15, 100);
                    }
                }
                else {
                    Disp_TopMessage(6, 100);
                }
            }
            else {
                Disp_TopMessage(8, 100);
            }
        }
        else if( v.getId() == R.id.main_remote_button ) {
            // The checks set status to the first failure, leaving 0 only when every check passes.
            // For example, a connected camera with a write-protected card gives 14, which shows
            // msg_card_write_protected; a limited show mode gives 7; AE mode 28 gives 18.
            boolean ok = false;
            int status = 0;

            if( (EOSCore.getInstance().getConnectedCamera() != null) &&
                (EOSCore.getInstance().getConnectedCamera().isConnected()) ) {

                if( isStorageInCamera() ) {
                    if( ! ((TheApp)getApplication()).isStorageWriteProtected() ) {

                        if( EOSCore.getInstance().getConnectedCamera().getShowLimitedMode() != EOSCamera.EOS_SHOW_LIMITED_MODE_ALL ) {
                            status = 7;

                        } else {
                            if( isCandleLightMode() ) {
                                status = 18;
                            }
                        }
                    } else {
                        status = 14;
                    }
                } else {
                    status = 6;
                }
            } else {
                status = 8;
            }

            // Manual cleaning is checked only after all the other checks pass.
            if( status == 0 ) {
                if( ((TheApp)getApplication()).isCameraInManualCleaning() ) {
                    status = 15;
                }
            }
            if( status == 0 ) {
                ok = true;
            }

            if( ok ) {
                if (((Button)findViewById(R.id.main_remote_button)).isEnabled()) {
                    setThisActivityButtonStatus(false);

                    EOSCore.getInstance().searchCamera(false);

                    Intent intent = new Intent(this, CaptureActivity.class);
                    startActivity(intent);
                }
            } else {
                Disp_TopMessage(status, 100);
            }
        }
        else if( v.getId() == R.id.main_settings_button ) {
            if (((ImageButton)findViewById(R.id.main_settings_button)).isEnabled()) {
                setThisActivityButtonStatus(false);

                Intent intent = new Intent(this, AppMainPreferenceActivity.class);
                startActivity(intent);
            }
        }
        else if( v.getId() == R.id.main_connect_button ) {
            // Opened by hand, so IS_AUTO_TRANSITION is false; the delayed pairing runnable passes
            // true.
            if (((Button)findViewById(R.id.main_connect_button)).isEnabled()) {
                setThisActivityButtonStatus(false);

                Intent intent = new Intent(this, CameraConnectActivity.class);
                intent.putExtra("IS_AUTO_TRANSITION", false);
                startActivity(intent);
            }
        }

    }


    /**
     * Enables or disables the four navigation buttons together; the disconnect button is not
     * included. A null argument would throw when it is unboxed.
     */
    void setThisActivityButtonStatus (Boolean ifEnable) {
        ((Button)findViewById(R.id.main_picture_button)).setEnabled(ifEnable);
        ((Button)findViewById(R.id.main_remote_button)).setEnabled(ifEnable);
        ((ImageButton)findViewById(R.id.main_settings_button)).setEnabled(ifEnable);
        ((Button)findViewById(R.id.main_connect_button)).setEnabled(ifEnable);
    }


    /**
     * Asks TheApp to connect its selected camera only when no camera is connected.
     */
    void Check_CameraConnection() {
        if( (EOSCore.getInstance().getConnectedCamera() == null) ||
        ( ! EOSCore.getInstance().getConnectedCamera().isConnected()) ) {
            ((TheApp)getApplication()).Connect_SelectedCaomera();
        }
    }


    /**
     * Connect and disconnect events set status 3 or 5 and refresh the disconnect button. A
     * detection event scans the detected-camera list. A touch-transfer event opens
     * DownloadViewActivity. Any chosen status is shown with the default fade.
     */
    @Override
    public void handleEvent(EventType inEventType, Object inObject, EOSEvent inEvent) {


        boolean isReflectTopMessage = false;
        int status = 0;

        if( inEvent.getEventID() == EventID.EOS_EVENT_CAMERA_CONNECTED ) {
            isReflectTopMessage = true;
            status = 3;

            updateViewStatusRelatedConnection();

        }
        else if( inEvent.getEventID() == EventID.EOS_EVENT_CAMERA_DISCONNECTED ) {
            isReflectTopMessage = true;
            status = 5;

            updateViewStatusRelatedConnection();

        }
        else if( inEvent.getEventID() == EventID.EOS_EVENT_CAMERA_DETECTED ) {
            List<Map<String, Object>> cameraList = EOSCore.getInstance().getDetectCameraList();

            Iterator<Map<String,Object>> iterator = cameraList.iterator();
            while (iterator.hasNext()) {
                Map<String,Object> listEntry = iterator.next();

                // An entry whose pairing flag is false triggers Check_CameraConnection and the
                // scan continues. The first entry with the flag true ends the scan, and it
                // schedules CameraConnectActivity only when the panel is absent and nothing is
                // connected.
                if (listEntry.containsKey("EOS_DETECT_CAMERA_PAREING")) {
                    if( ! (Boolean)listEntry.get("EOS_DETECT_CAMERA_PAREING") ) {
                        Check_CameraConnection();
                        continue;

                    } else {
                        if( (mEuraView == null) &&
                        ((EOSCore.getInstance().getConnectedCamera() == null) ||
                        (! EOSCore.getInstance().getConnectedCamera().isConnected())) ) {
                            isReflectTopMessage = true;
                            status = 4;

                            Handler hdl = new Handler();
                            hdl.postDelayed(new startCameraConnectActivityHandler(), DELAYTIME_START_CONNECTACT);
                        }
                    }
                    break;
                }

                else if( listEntry.containsKey("EOS_DETECT_CAMERA_USB_ID") ) {
                    if( mEuraView == null ) {
                        if( (EOSCore.getInstance().getConnectedCamera() == null) ||
                        (! EOSCore.getInstance().getConnectedCamera().isConnected()) ) {
                            // A USB entry ends the scan only once a connect call is made. An entry
                            // skipped because the panel is showing or a camera is connected lets
                            // the scan go on.
                            String usbid = (String)listEntry.get("EOS_DETECT_CAMERA_USB_ID");
                            if(usbid != null) {
                                EOSCore.getInstance().connectCamera("USBID:" + (String)listEntry.get("EOS_DETECT_CAMERA_USB_ID"), true, null);
                                break;
                            }
                        }
                    }
                }
            }
        }
        else if( inEvent.getEventID() == EventID.EOS_EVENT_TOUCH_TRANS) {
            if( (EOSCore.getInstance().getConnectedCamera() != null) &&
                (EOSCore.getInstance().getConnectedCamera().isConnected()) ) {
                boolean bTouchTrance = EOSCore.getInstance().getConnectedCamera().getTouchTranceState();
                if (bTouchTrance == true) {
                    Intent intent = new Intent(this, DownloadViewActivity.class);
                    startActivity(intent);

                    EOSCore.getInstance().getConnectedCamera().setTouchTranceState(false);

                }
            }
        }

        if( isReflectTopMessage ) {
            Disp_TopMessage(status, -1);
        }

    }


    @Override
    public void notifyWiFiStatusChanged(WiFiChangeType inChangeType) {

        int status = 0;

        // Only these three change types produce a message (2, 13, 16); any other leaves status 0
        // and the line unchanged.
        switch( inChangeType ) {
        case WIFI_GET_DISABLED:
            status = 2;
            break;
        case WIFI_AP_CHANGED:
            status = 13;
            break;
        case WIFI_CAMERA_AP_CHANGED:
            status = 16;
            break;
        }

        if( status != 0 ) {
            Disp_TopMessage(status, -1);
        }
    }



    /**
     * The disconnect button and camera name appear only for a connected camera that is not on USB;
     * otherwise the button is hidden and the app name is shown.
     */
    void updateViewStatusRelatedConnection() {
        ImageButton btnConnect = (ImageButton)findViewById(R.id.main_disconnect_button);
        if( (EOSCore.getInstance().getConnectedCamera() != null) &&
             (EOSCore.getInstance().getConnectedCamera().isConnected()) &&
             (! EOSCore.getInstance().getConnectedCamera().isUsbConnected()) ) {

            btnConnect.setVisibility(ImageButton.VISIBLE);

            ((TextView)findViewById(R.id.main_appname_text)).setText( EOSCore.getInstance().getConnectedCamera().getCameraName() );

        } else {
            btnConnect.setVisibility(ImageButton.INVISIBLE);

            ((TextView)findViewById(R.id.main_appname_text)).setText( R.string.app_name );
        }
    }



    /**
     * Runs DELAYTIME_START_CONNECTACT after a pairing camera is found. It checks the connect
     * button's state when it runs, so if buttons were disabled in the meantime by leaving this
     * screen, it does nothing.
     */
    class startCameraConnectActivityHandler implements Runnable  {
        public void run() {
            if (((Button)findViewById(R.id.main_connect_button)).isEnabled()) {
                setThisActivityButtonStatus(false);

                Intent intent = new Intent(MainActivity.this, CameraConnectActivity.class);
                intent.putExtra("IS_AUTO_TRANSITION", true);
                startActivity(intent);
            }
        }
    }


    /**
     * Unlike the runnable above, this does not check button state. It needs mNfcConnector to have
     * been set by handleNfcTagInfo, and it hands the connection values parsed from the tag to
     * AutoConnectActivity, whose result returns in onActivityResult.
     */
    class startCameraAutoConnect implements Runnable  {
        public void run() {
            setThisActivityButtonStatus(false);

            Intent intent = new Intent(MainActivity.this, AutoConnectActivity.class);
            intent.putExtra(AutoConnectActivity.IS_NFC_CAMERA_CONNECT, true);
            intent.putExtra(AutoConnectActivity.NFC_CAMERA_CONNECT_BSSID, mNfcConnector.getAutoConnectBssid());
            intent.putExtra(AutoConnectActivity.NFC_CAMERA_CONNECT_SSID, mNfcConnector.getAutoConnectSsid());
            intent.putExtra(AutoConnectActivity.NFC_CAMERA_CONNECT_PASS, mNfcConnector.getAutoConnectPass());
            intent.putExtra(AutoConnectActivity.NFC_CAMERA_CONNECT_IP_ADDRESS, mNfcConnector.getAutoConnectIpadd());
            intent.putExtra(AutoConnectActivity.NFC_CAMERA_CONNECT_WTIME, mNfcConnector.getAutoConnectWtime());
            intent.putExtra(AutoConnectActivity.NFC_CAMERA_CONNECT_CAMERA_NAME, mNfcConnector.getAutoConnectCameraName());

            startActivityForResult(intent,AUTO_CONNECT_ACTIVITY);
        }
    }


    /**
     * A type of 0 changes nothing, including the status stored in TheApp. Other types pick a
     * string; unlisted types blank the line. The text fades in from transparent over inDuration
     * ms, with -1 meaning STAT_FADEIN_DURATION, and the type is saved in TheApp for onResume to
     * restore.
     */
    void Disp_TopMessage(int inType, int inDuration) {

        String strMessage;

        if ( inType == 0) {
        } else {

        switch(inType) {

            case 1:
                strMessage = getResources().getString(R.string.msg_stat_camera_disconnect);
                break;

            case 2:
                strMessage = getResources().getString(R.string.msg_stat_wifi_off);
                break;

            case 3:

                // Reads the name from the connected camera, so this case is used only when one is
                // present, as on the connect event.
                String strWithCameraName = getResources().getString(R.string.msg_connect_connected);

                strMessage = String.format(strWithCameraName, EOSCore.getInstance().getConnectedCamera().getCameraName());
                break;

            case 4:
                strMessage = getResources().getString(R.string.msg_stat_detect_pairing);
                break;

            case 5:

                String strWithCameraName2 = getResources().getString(R.string.msg_connect_disconnected);

                // The disconnected message takes its name from TheApp.mStrCameraName rather than
                // from EOSCore.
                strMessage = String.format(strWithCameraName2, ((TheApp)getApplication()).mStrCameraName);
                break;

            case 6:
                strMessage = getResources().getString(R.string.msg_stat_nocard);
                break;

            case 7:
                strMessage = getResources().getString(R.string.msg_stat_security);
                break;

            case 8:
                strMessage = getResources().getString(R.string.msg_not_connected_camera);
                break;

            case 13:
                strMessage = String.format(getResources().getString(R.string.msg_stat_wifi_ap_changed), ((TheApp)getApplication()).getWiFiAPName());
                break;
            case 14:
                strMessage = getResources().getString(R.string.msg_card_write_protected);
                break;
            case 15:
            strMessage = getResources().getString(R.string.msg_capture_cleaning_sensor);
            break;
            case 16: {
                // Fills in the stored camera SSID (empty if never saved) and the current access
                // point name.
                SharedPreferences pref = getSharedPreferences(TheApp.PREF_FILENAME, Context.MODE_PRIVATE);
                String cameraSSID = pref.getString(TheApp.PREF_KEY_CAMERA_SSID, "");
                strMessage = String.format(getResources().getString(R.string.msg_stat_wifi_ap_changed_camera), cameraSSID,((TheApp)getApplication()).getWiFiAPName());
                break;
            }
            case 18:
                strMessage = getResources().getString(R.string.msg_stat_camera_setting);
                break;
            default:
                strMessage = "";
                break;
            }

            TextView stat = (TextView)findViewById(R.id.main_status_text);
            stat.setText(strMessage);
            AlphaAnimation animation = new AlphaAnimation(0.0F, 1.0F);
            if( inDuration == -1 ) {
                inDuration = STAT_FADEIN_DURATION;
            }
            animation.setDuration(inDuration);
            stat.startAnimation(animation);

            ((TheApp)getApplication()).updateStatusForMain(inType);
        }
    }


    /**
     * True when any storage entry of the current camera reports being in the camera; false with no
     * camera or an empty list. It does not check whether the camera is connected.
     */
    boolean isStorageInCamera() {
        boolean isStorageInCamera = false;
        EOSCamera camera = EOSCore.getInstance().getConnectedCamera();
        if( camera != null ) {
            Iterator<EOSStorageInfo> iterator = camera.getStorageInfoList().iterator();
            while (iterator.hasNext()) {
                EOSStorageInfo storageInfo = iterator.next();
                if( storageInfo.isStorageInCamera() ) {
                    isStorageInCamera = true;
                    break;
                }
            }
        }
        return isStorageInCamera;
    }


    /**
     * True only for a connected camera whose AE mode property is present and equals 28.
     */
    boolean isCandleLightMode() {
        boolean ok = false;

        if( (EOSCore.getInstance().getConnectedCamera() != null) &&
             (EOSCore.getInstance().getConnectedCamera().isConnected()) ) {
            EOSProperty eosProperty = EOSCore.getInstance().getConnectedCamera().getAEMode();
            if( eosProperty != null ) {
                Log.i("AEMode", String.format("AEMode = %d", (Integer)eosProperty.getData()));
                int aemode = (Integer)eosProperty.getData();
                // AE mode 28 is the candle light scene
                if( aemode == 28 ) {
                    ok = true;
                }
            }
        }

        return ok;
    }


    /**
     * Goes full screen and fades the app name in over 800 ms with an accelerating curve;
     * splashHandler later undoes the full-screen flag.
     */
    void startSplashDisply() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        ImageView appNameView = (ImageView)findViewById(R.id.main_splash_appname_image);
        AlphaAnimation animation = new AlphaAnimation(0.0F, 1.0F);
        animation.setInterpolator(new AccelerateInterpolator());
        animation.setDuration(APPNAME_FADEIN_DURATION);
        appNameView.startAnimation(animation);
    }


    void startSplashThread() {
        Handler hdl = new Handler();
        hdl.postDelayed(new splashHandler(), DISP_SPLASH_TIME);
    }



    /**
     * Hides the splash, clears full screen, and clears the splash flag so later resumes do not
     * schedule this again. It then shows the change-app dialog if that dialog has not yet been
     * created. Any exception is only logged.
     */
    class splashHandler implements Runnable  {
        public void run() {
            try {
                FrameLayout splash = (FrameLayout)findViewById(R.id.main_splash_layout);
                if( splash != null ) {
                    splash.setVisibility(View.GONE);

                    FrameLayout frameSplash = (FrameLayout)findViewById(R.id.main_splash_layout);
                    AlphaAnimation animation = new AlphaAnimation(1.0F, 0.0F);
                    animation.setDuration(SPLASH_FADEOUT_DURATION);
                    frameSplash.startAnimation(animation);

                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

                    ((TheApp)getApplication()).mfDisplaySplash = false;

                    if(!mIsDispChangeAppMsg) {
                        myShowDialog(DIALOG_SHOW_CHANGEAPP, null);
                    }
                }
            } catch (Exception e) {
                Log.d("ERROR", e.getMessage() );
            }
        }
    }


    /**
     * Adds the panel on top of the main layout and fills its text view from a raw resource, read
     * line by line with a newline after each line. An IOException leaves whatever text was read so
     * far.
     */
    void displayEuraDialog() {
        LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        mEuraView = inflater.inflate(R.layout.dialog_eura, null);

        FrameLayout frame = (FrameLayout)findViewById(R.id.main_top_layout);
        frame.addView(mEuraView);

        String eulaStr;
        InputStream is = getResources().openRawResource(R.raw.eura);
        BufferedReader br = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();

        try {
            String line;
            try {
                while((line = br.readLine()) != null) {
                    sb.append(line+"\n");
                }
            }
            finally {
                if(br != null) {
                    br.close();
                }
            }
        }
        catch(IOException e) {
        }

        eulaStr = sb.toString();

        ((TextView)mEuraView.findViewById(R.id.eura_textview)).setText(eulaStr);

        ((Button)mEuraView.findViewById(R.id.eura_ok_button)).setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                if( mEuraView != null ) {

                    SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                    SharedPreferences.Editor editor = sPref.edit();
                    editor.putBoolean("keyAcceptEndUserLicenseAgreement", true);
                    // commit writes the flag before returning, so a relaunch straight away does
                    // not show the panel again.
                    editor.commit();

                    FrameLayout splash = (FrameLayout)findViewById(R.id.main_splash_layout);
                    if( splash != null ) {
                        splash.setVisibility(View.VISIBLE);

                        startSplashDisply();
                        startSplashThread();
                    }

                    FrameLayout frame = (FrameLayout)findViewById(R.id.main_top_layout);
                    frame.removeView(mEuraView);
                    // mEuraView must be null before connectToCameraWifi runs below, or that call
                    // would only defer the request again.
                    mEuraView = null;

                    EOSCore.getInstance().searchCamera(true);
                    setThisActivityButtonStatus(true);

                    if (mDoneNFCTouchDuringEULA) {
                        mDoneNFCTouchDuringEULA = false;
                        connectToCameraWifi();
                    }
                }
            }
        });

        ((Button)mEuraView.findViewById(R.id.eura_cancel_button)).setOnClickListener(new OnClickListener() {
            // Declining closes the activity; the flag stays unset, so the panel returns on the
            // next launch.
            public void onClick(View v) {
                finish();
            }
        });

    }
}

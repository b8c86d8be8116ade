package jp.co.fenrovex.ic.eos.eosremote;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioGroup;

import com.fenrovex.eos.EOSCamera;
import com.fenrovex.eos.EOSCore;
import com.fenrovex.eos.EOSError;
import com.fenrovex.eos.EOSEvent;
import com.fenrovex.eos.EOSEventListener;
import com.fenrovex.eos.EOSItem;
import com.fenrovex.eos.EOSItemDatabase;
import com.fenrovex.eos.EOSProperty;

import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

public class AppMainPreferenceActivity extends PreferenceActivity implements EOSEventListener{

    @Override
    public void onCreate(Bundle savedInstanceState){
        // This runs before super.onCreate and before inflation, so by the time the XML preferences
        // are loaded an empty stored device name has already been replaced with Build.MODEL.
        initPreferences();
        super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        addPreferencesFromResource( R.layout.app_main_preference );
        
        // device name setting
        final SharedPreferences sPref = 
            PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // The title shows the current name instead of a fixed label. It is updated again in the
        // change listener when a new name is accepted.
        String strDeviceName = sPref.getString(strKeyDeviceName, Build.MODEL);
        // The default "resizeOn" matches the default in displayResizePictureDialog, so the summary
        // and the dialog agree when the key was never written.
        String strResize = sPref.getString("keySaveResizeImage", "resizeOn");
        EditTextPreference prefDeviceName = (EditTextPreference)findPreference(strKeyDeviceName);
        prefDeviceName.setTitle(strDeviceName);
        prefDeviceName.setDefaultValue(Build.MODEL);
        prefDeviceName.setOnPreferenceChangeListener(
                new Preference.OnPreferenceChangeListener(){
                    @Override
                    public boolean onPreferenceChange(Preference pref, Object value){
                        // Returning false rejects the edit, so the stored value stays as it was.
                        // An empty entry is rejected with no dialog at all.
                        boolean result = false;
                        String strNewValue = (String)value;
                        String strTrim = new String(strNewValue);
                        strTrim = strTrim.trim();
                        // Length is checked on the untrimmed text and the character set on the
                        // trimmed text. For example, 40 characters shows the limit dialog with 39.
                        // Three spaces pass the length check, but trim to "", which fails the
                        // regex because it needs at least one character, so the format error is
                        // shown.
                        if((strNewValue.length() == 0) || (MAX_DEV_STRING < strNewValue.length())){
                            if(MAX_DEV_STRING < strNewValue.length()){
                                AlertDialog.Builder alertDialog = new AlertDialog.Builder(AppMainPreferenceActivity.this);
                                alertDialog.setTitle(R.string.msg_dialog_title);
                                alertDialog.setMessage(
                                        String.format(
                                                getResources().getString(R.string.msg_pref_devname_max_err),
                                                MAX_DEV_STRING));
                                alertDialog.setPositiveButton(R.string.alert_dialog_ok, null);
                                alertDialog.create();
                                alertDialog.show();
                            }
                        }else if(!strTrim.matches(REGEXP_MATCH_ASCII)){
                            AlertDialog.Builder alertDialog = new AlertDialog.Builder(AppMainPreferenceActivity.this);
                            alertDialog.setTitle(R.string.msg_dialog_title);
                            alertDialog.setMessage(
                                    getResources().getString(R.string.msg_pref_devname_err));
                            alertDialog.setPositiveButton(R.string.alert_dialog_ok, null);
                            alertDialog.create();
                            alertDialog.show();
                        }else{
                            // The untrimmed value becomes the title and is sent to EOSCore.
                            // Returning true lets the framework persist it.
                            pref.setTitle((String)value);
                            EOSCore.getInstance().setMobileDevName((String)value);
                            result = true;
                        }
                        return result;
                    }
                });
        
        CheckBoxPreference preSaveGPS = (CheckBoxPreference)findPreference("keySaveGpsInfo");
        preSaveGPS.setOnPreferenceChangeListener(
                new Preference.OnPreferenceChangeListener(){
                	@Override
                    public boolean onPreferenceChange(Preference pref, Object value){
                		// The warning appears only when saving is turned on. The change is
                		// accepted either way.
                		if((Boolean)value == true){
                			AlertDialog.Builder alertbuilder = new AlertDialog.Builder(AppMainPreferenceActivity.this);
                			alertbuilder.setTitle(R.string.msg_dialog_title);
                			alertbuilder.setMessage(getResources().getString(R.string.msg_pref_savegpsinfo_warn));
                			alertbuilder.setPositiveButton(R.string.alert_dialog_ok, null);
                			alertbuilder.create();
                			alertbuilder.show();
                		}
                		return true;
                	}
                });
        
        Preference pre_saveresizeimage = (Preference)findPreference("keySaveResizeImageDialog");
        pre_saveresizeimage.setOnPreferenceClickListener(
				new Preference.OnPreferenceClickListener(){
					@Override
					public boolean onPreferenceClick( Preference pref ) {
						// A custom radio dialog is used instead of a list preference, and it
						// writes "keySaveResizeImage" itself.
						displayResizePictureDialog();
						return true;
					}
				});
        
        // Sets the summary from the stored value at startup. Later changes refresh it from the
        // dialog's OK handler.
        SetSaveResizeSummary( strResize );
        
        // application version
        Preference prefAppVersion = (Preference)findPreference("keyAppVersion");
        PackageInfo pk;
        try {
            // The version name is appended to the title from XML. On NameNotFoundException the
            // title is left unchanged.
            pk = getPackageManager().getPackageInfo( getPackageName(), 0);
            if( pk != null ){
                String str = String.valueOf(prefAppVersion.getTitle());
                str += " " + pk.versionName;
                prefAppVersion.setTitle(str);
            }
        } catch ( PackageManager.NameNotFoundException e ) {
        }
        
        // copyright from the activity meta-data as summary
        try {
            ActivityInfo ai = getPackageManager().getActivityInfo(
                    getComponentName(), PackageManager.GET_META_DATA);
            if( ai != null  &&  ai.metaData != null ){
                prefAppVersion.setSummary(
                        ai.metaData.getString("keyApplicationCopyright"));
            }
        } catch( PackageManager.NameNotFoundException e ) {
        }
        
        // camera date/time setting
        PreferenceScreen prefCameraDateSettingScreen 
                = (PreferenceScreen)findPreference("keyCameraDateSettingScreen");
        prefCameraDateSettingScreen.setOnPreferenceClickListener(
                new Preference.OnPreferenceClickListener(){
                    @Override
                    public boolean onPreferenceClick( Preference pref ) {
                        boolean result = false;
                        // Only a camera reporting time-setting type 1 gets the offer to send the
                        // phone's clock. Any other type disables this entry and rechecks the
                        // connection, which re-enables it only while connected.
                        if( EOSCore.getInstance().getConnectedCamera().getTypeOfTimesetting()
                                == 1 ){
                            
                            AlertDialog.Builder alert = new AlertDialog.Builder(
                                    AppMainPreferenceActivity.this);
                            alert.setTitle(R.string.camera_date_time);
                            alert.setMessage(R.string.msg_pref_send_os_time);
                            alert.setPositiveButton( R.string.alert_dialog_ok,
                                    new DialogInterface.OnClickListener(){
                                        public void onClick( DialogInterface dialog, int which ){
                                            // getTime gives the current instant; the UTC zone
                                            // affects only the Calendar's field values, not the
                                            // Date that is sent.
                                            Calendar Calendar_UTC = Calendar.getInstance(
                                                    TimeZone.getTimeZone("UTC"));
                                            EOSError error;
                                            EOSCamera m_camera = EOSCore.getInstance().
                                                    getConnectedCamera();
                                            // The camera may have disconnected between the dialog
                                            // showing and OK being pressed; in that case nothing
                                            // is sent.
                                            if( m_camera == null ){
                                                return;
                                            }
                                            // send the current OS time to the camera
                                            error = m_camera.setPropertyData(
                                                    EOSProperty.newInstanceProperty(
                                                            16777238,
                                                            EOSProperty.EOSDataType.EOS_DATA_TYPE_DATE,
                                                            Calendar_UTC.getTime()),
                                                    true, 
                                                    null 
                                                    );			
                                            if (error.getErrorID() == 0) {
                                            }
                                        }
                                    });
                            alert.setNegativeButton(R.string.alert_dialog_cancel,
                                    new DialogInterface.OnClickListener(){
                                        public void onClick( DialogInterface dialog, int which ){
                                        }
                                    });
                            alert.show();
                            // True reports the click as handled; the other branch returns false.
                            result = true;
                        }else{
                            PreferenceScreen prefCameraDateSettingScreen 
                                    = (PreferenceScreen)
                                            findPreference("keyCameraDateSettingScreen");
                            prefCameraDateSettingScreen.setEnabled(false);
                            // check the camera connection to decide whether the setting is available
                            Check_CameraConnection();
                        }
                        return result;
                    }
                });

        // hide the debug settings
        PreferenceScreen prefScreen = (PreferenceScreen)findPreference("keyScreen");
        PreferenceCategory prefDebugSettingCategory = 
                (PreferenceCategory)findPreference("keyDebugSettingCategory");
        // The debug category is defined in XML but removed from the root screen here, so it never
        // appears.
        prefScreen.removePreference(prefDebugSettingCategory);
    }
    
    @Override
    protected void onResume(){
        super.onResume();
        ((TheApp)getApplication()).notifyActivityResumed();
        ((TheApp)getApplication()).InitEDSDK( AppMainPreferenceActivity.this ); 
        // InitEDSDK runs before searchCamera, so the search starts on an initialised SDK.
        EOSCore.getInstance().searchCamera( true );
        PreferenceScreen prefCameraDateSettingScreen 
                = (PreferenceScreen)findPreference("keyCameraDateSettingScreen");
        // The date entry is disabled first and stays off until Check_CameraConnection confirms a
        // connection.
        prefCameraDateSettingScreen.setEnabled(false);
        
        // check the camera connection to decide whether the setting is available
        Check_CameraConnection();
    }
    
    @Override
    protected void onPause(){
        ((TheApp)getApplication()).ExitEDSDK( AppMainPreferenceActivity.this );
        ((TheApp)getApplication()).notifyActivityPaused();
        super.onPause();
    }
    
	@Override
	public void handleEvent( EOSEvent.EventType inEventType, Object inObject, EOSEvent inEvent ) {
        // Only detection, connection and disconnection events trigger a recheck; all other events
        // are ignored.
        EOSEvent.EventID getEventID = inEvent.getEventID();
        if( getEventID == EOSEvent.EventID.EOS_EVENT_CAMERA_DETECTED
                ||  getEventID == EOSEvent.EventID.EOS_EVENT_CAMERA_CONNECTED 
                ||  getEventID == EOSEvent.EventID.EOS_EVENT_CAMERA_DISCONNECTED ){
            // check the camera connection to decide whether the setting is available
            Check_CameraConnection();
        }
	}
	        
    /**
     * If there is no camera, or it is not connected, the application is asked to connect the
     * selected camera. The resulting state then decides the UI: the device name is editable only
     * while disconnected, and the date entry is enabled only while connected.
     */
    void Check_CameraConnection(){
        if( EOSCore.getInstance().getConnectedCamera() == null
                ||  EOSCore.getInstance().getConnectedCamera().isConnected() == false ){
            ((TheApp)getApplication()).Connect_SelectedCaomera();
        }
        // The flag comes from the application, not from the camera check above, so it reflects the
        // state after the connect attempt.
        Boolean fConnect = ((TheApp)getApplication()).isCameraConnected();
        EditTextPreference prefDeviceName = (EditTextPreference)findPreference(strKeyDeviceName);
        prefDeviceName.setEnabled(!fConnect);
        PreferenceScreen prefCameraDateSettingScreen = 
                (PreferenceScreen)findPreference("keyCameraDateSettingScreen");
        prefCameraDateSettingScreen.setEnabled(fConnect);
        String strSummary = "";
        if( !fConnect ){
            strSummary = getResources().getString(R.string.pref_timeconfig_noconnect_msg);
        }
        // The empty summary clears the no-connection message left over from an earlier
        // disconnected check.
        prefCameraDateSettingScreen.setSummary(strSummary);
    }
    
    void initPreferences(){
        // use the device model as the default device name
        final SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // A missing key also yields "", so both a missing and an empty name are replaced. commit
        // writes the change synchronously.
        String strDeviceName = sPref.getString( strKeyDeviceName, "" );     
        if( strDeviceName.equalsIgnoreCase("") ){
            final SharedPreferences.Editor ed = sPref.edit();
            ed.putString( strKeyDeviceName, Build.MODEL );
            ed.commit();
        }
    }
    
    /**
     * Appends three spaces and the name to the format string; for example, "Pixel" gives the title
     * text followed by "   Pixel".
     */
    String createMobileNamePreferenceTitle( String inMobileName ){
        String proper_title = 
                getResources().getString(R.string.pref_devicename_title_format);
        proper_title += "   " + inMobileName;
        
        return proper_title;
    }
    
    void SetSaveResizeSummary( String strValue ){
        String strSummary;
        // Any value other than the two known ones, including "resizeSelect", gets the "select"
        // summary.
        if( strValue.equals("resizeOn") == true ){
            strSummary = getResources().getString(R.string.pref_saveresizeimage_checkpref_value_on);
        }else if( strValue.equals("resizeOff") == true ){
            strSummary = getResources().getString(R.string.pref_saveresizeimage_checkpref_value_off);
        }else{
            strSummary = getResources().getString(R.string.pref_saveresizeimage_checkpref_value_select);
        }
        Preference pre_saveresizeimage = (Preference)findPreference( "keySaveResizeImageDialog" );
        pre_saveresizeimage.setSummary( strSummary );
    }

    void ClearDwonloadImage(){
        // Only acts when a camera is connected and has an item database.
        if( EOSCore.getInstance().getConnectedCamera() != null ){
            EOSItemDatabase database = EOSCore.getInstance().getConnectedCamera().
                    getCameraItemDatabase();
            if( database != null ){
                List<Object> directoryList;
                EOSItemDatabase.EOSItemDatabaseInfo directoryInfo;
                // Walks every folder from low to high and deletes the cached image of each item in
                // it; the camera is fetched from EOSCore again for each item.
                directoryInfo = database.getDatabaseInfo(
                        EOSItemDatabase.DatabaseInfoType.EOS_DATABASE_INFO_DIRECTORY,
                        EOSItemDatabase.DatabaseOrder.EOS_ORDER_LOW_TO_HIGH);
                directoryList = directoryInfo.getInfoList();
                for( Object directoryInfoObj : directoryList ){
                    List<EOSItem> mEosFileItemList;
                    EOSItemDatabase.EOSFolderInfo folder =(EOSItemDatabase.EOSFolderInfo)directoryInfoObj;
                    mEosFileItemList = database.getItemListFolder(folder.getName());
                    for( EOSItem fileItem : mEosFileItemList ){
                        EOSCore.getInstance().getConnectedCamera().deleteCacheItem(
                                fileItem, EOSCamera.EOSDeleteTarget.EOS_DELETE_TARGET_IMAGE);
                    }
                }
            }
        }
    }
    
    void displayResizePictureDialog(){
        SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        String strResize = sPref.getString( "keySaveResizeImage", "resizeOn" );
        int nCheckId;
        // Maps the stored string to a radio id; the OK handler applies the reverse mapping.
        if( strResize.equals("resizeOn") ){
            nCheckId = R.id.resize_small;
        }else if( strResize.equals("resizeOff") ){
            nCheckId = R.id.resize_noresize;
        }else{
            nCheckId = R.id.resize_setresize;
        }
        final LayoutInflater factory = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
        final View view = factory.inflate(R.layout.app_main_preference_resize_dialog, null);
        
        RadioGroup rgView = (RadioGroup)view.findViewById(R.id.resize);
        rgView.check(nCheckId);
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setView(view);
        alert.setTitle(R.string.pref_saveresizeimage_checkpref_title);
        alert.setPositiveButton( R.string.alert_dialog_ok,
            new DialogInterface.OnClickListener(){
                public void onClick( DialogInterface dialog, int which ){
                    // The captured view is read at click time, so the current choice is used
                    // rather than the initial one.
                    RadioGroup rgView = (RadioGroup)view.findViewById(R.id.resize);
                    int id = rgView.getCheckedRadioButtonId();
                    String strResize;
                    if( id == R.id.resize_small ){
                        strResize = "resizeOn";
                    }else if( id == R.id.resize_noresize ){
                        strResize = "resizeOff";
                    }else{
                        // Any id other than the two known buttons maps to "resizeSelect".
                        strResize = "resizeSelect";
                    }
                    final SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                    final SharedPreferences.Editor edit = sPref.edit();
                    edit.putString( "keySaveResizeImage", strResize );
                    // The value is committed before the summary is updated, so the summary always
                    // matches what was stored. Dismissing the dialog without OK leaves both
                    // unchanged.
                    edit.commit();
                    
                    SetSaveResizeSummary( strResize );
                }	  
            }
        );
        alert.show();
    }
       
    /**
     * The key is shared with TheApp, so both read and write the same stored device name.
     */
    public static final String strKeyDeviceName = TheApp.PREF_KEY_MOBILENAME;
    /**
     * A name of 39 characters is accepted; 40 is rejected.
     */
    private static final int MAX_DEV_STRING = 39;
    /**
     * The pattern matches one or more characters from space through tilde and nothing else.
     */
    private static final String REGEXP_MATCH_ASCII = 
            "^" + "[" + "\\u0020-\\u007E" + "]+" + "$";
}

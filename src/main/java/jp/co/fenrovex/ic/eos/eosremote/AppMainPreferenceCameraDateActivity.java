/*
 * Shows and edits the date, time, area (time zone) and summer-time setting of the connected
 * camera, and writes them back to it. The displayed time is never stored: each refresh builds it
 * as the phone's UTC clock plus mDeltaTime (camera clock minus phone clock), plus mDeltaZone
 * (minutes from the selected zone value), plus one hour when summer time is on. onResume builds
 * the area-name table, reads the camera through Check_CameraConnection, locks the camera and
 * starts a 500 ms refresh loop. onPause stops the loop and unlocks. Picker edits only shift
 * mDeltaTime. sendDateTimeSettings writes three properties, and the matching property-change event
 * briefly greys the labels.
 */
package jp.co.fenrovex.ic.eos.eosremote;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TimePicker;

import com.fenrovex.eos.EOSCamera;
import com.fenrovex.eos.EOSCore;
import com.fenrovex.eos.EOSError;
import com.fenrovex.eos.EOSEvent;
import com.fenrovex.eos.EOSEventListener;
import com.fenrovex.eos.EOSProperty;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * Registered as an EOSEventListener so that handleEvent can close the screen on disconnect and
 * re-read the settings when the date property changes.
 */
public class AppMainPreferenceCameraDateActivity extends Activity
	implements EOSEventListener {

	/**
	 * Pattern for the date button, read from resources in onCreate; the time button always uses
	 * HH:mm:ss.
	 */
	private String		mCameraDateFormat;
	
	// タイムゾーン
	Long				mDeltaTime;
	/**
	 * Zone offset in ms, always recomputed from the low 16 bits (signed minutes) of the selected
	 * zone value. The unnumbered mDeltaTime above holds the camera-minus-phone offset in ms.
	 */
	Long				mDeltaZone;
	/**
	 * Maps each display label to the raw 32-bit zone value from the camera's available list. Its
	 * insertion order is the dialog's item order. Two values with the same label collapse into one
	 * key, and the last value wins.
	 */
	Map<String, Integer>	mTimeZoneMap;
	/**
	 * Maps an area id (upper 16 bits of a zone value) to a string resource. It is filled in
	 * onResume and emptied in onPause, and an id with no entry yields an empty name.
	 */
	Map<Integer, Integer>	sTimezoneResID;

	// サマータイム
	Boolean				mfSummerTime;

	// カレントカメラ
	String				mstrCameraTimeZone;

	/**
	 * Re-entry guard for Check_CameraConnection, set on entry and cleared at its end.
	 */
	volatile Boolean	mfCheckCameraConnection;

	// 一番小さな日付け
	final int			MIN_CAMERA_YEAR = 2012;
	/**
	 * Upper year bound used by normalizationControlTime; MIN_CAMERA_YEAR is only the starting and
	 * fallback value of mnMinCameraYear.
	 */
	final int			MAX_CAMERA_YEAR = 2050;
	/**
	 * Lower year bound for normalization, replaced by the camera's getInitializeYear() whenever
	 * the camera can be read.
	 */
	int					mnMinCameraYear;

	// カメラへ設定時
	Boolean				mfSettingCameraTime;

	/**
	 * Created in onCreate; it runs the periodic refresh and the delayed colour restore in
	 * displayCameraReplay.
	 */
	private Handler mHandler = null;
	/**
	 * Periodic refresh task. Setting it to null stops the chain, because each run re-posts only
	 * while this field is non-null.
	 */
	private Runnable mRunnable = null;

	// 起動
	@Override
	public void onCreate( Bundle savedInstanceState ) {

		super.onCreate( savedInstanceState );
		setContentView(R.layout.app_main_preference_camera_date);

		// Neutral state until Check_CameraConnection reads the camera in onResume.
		mDeltaTime = new Long(0);
		mDeltaZone = new Long(0);
		mTimeZoneMap = new LinkedHashMap<String, Integer>();
		sTimezoneResID = new LinkedHashMap<Integer, Integer>();

		mfSummerTime = false;
		mstrCameraTimeZone = new String("");

		mfCheckCameraConnection = false;
		mnMinCameraYear = MIN_CAMERA_YEAR;

		mfSettingCameraTime = false;

		// 日付フォーマット
		mCameraDateFormat = getResources().getString(R.string.camera_date_format);

		mHandler = new Handler();
		// 戻る
        ImageButton mWidgetBtnReturnBack = (ImageButton) findViewById(R.id.btn_return_back);
        mWidgetBtnReturnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
        });

		// 日付の変更
		Button mWidgetBtnDate = (Button)findViewById(R.id.date_edit_date_button);
		// Opens a date picker seeded with the currently displayed camera date.
		mWidgetBtnDate.setOnClickListener( new View.OnClickListener() {
			public void onClick( View v ) {

				Calendar calendar = getControlTime();
				DatePickerDialog datepickerdialog = new DatePickerDialog (
					AppMainPreferenceCameraDateActivity.this,
					new DatePickerDialog.OnDateSetListener() {
						public void onDateSet( DatePicker view, int year,
								int monthOfYear, int dayOfMonth ) {
							Calendar calNow = getControlTime();
							Calendar calNew = getControlTime();
							// Replaces year, month and day but keeps the time of day. calNow and
							// calNew carry the same zone and summer-time offsets, so their
							// difference is a pure date shift; moving from the 10th to the 12th
							// adds 172,800,000 ms to mDeltaTime.
							calNew.set( year, monthOfYear, dayOfMonth );
							mDeltaTime += calNew.getTimeInMillis() - calNow.getTimeInMillis();
							// Only the year clamp applied to mDeltaTime matters here; the returned
							// calendar is ignored.
							normalizationControlTime();
							// Refreshes at once instead of waiting for the next loop tick.
							Update_DateTime();
						}
					},
					calendar.get( Calendar.YEAR ), calendar.get( Calendar.MONTH ),
					calendar.get( Calendar.DATE ) );

				datepickerdialog.show();
			}
		});

		// 時間の変更
		Button mWidgetBtnTime = (Button)findViewById(R.id.date_edit_time_button);
		mWidgetBtnTime.setOnClickListener( new View.OnClickListener() {
			public void onClick( View v ) {
				Calendar calendar = getControlTime();
				TimePickerDialog timepickerdialog = new TimePickerDialog (
					AppMainPreferenceCameraDateActivity.this,
					new TimePickerDialog.OnTimeSetListener() {
						public void onTimeSet( TimePicker view, int hourOfDay, int minute ) {
							Calendar calNow = getControlTime();
							Calendar calNew = getControlTime();
							// Seconds are forced to 0. If 14:05:37 is shown and 15:30 is chosen,
							// the difference is 5,063,000 ms.
							calNew.set(
									calNew.get( Calendar.YEAR ),
									calNew.get( Calendar.MONTH ),
									calNew.get( Calendar.DATE ),
									hourOfDay, minute, 0 );
							mDeltaTime += calNew.getTimeInMillis() - calNow.getTimeInMillis();
							normalizationControlTime();
							Update_DateTime();
						}
					},
					calendar.get( Calendar.HOUR_OF_DAY ), calendar.get( Calendar.MINUTE ),
					true );

				timepickerdialog.show();
			}
		});

		// スマートフォンに合わせる
		Button mWidgetBtnSmaphoTime = (Button)findViewById(R.id.date_smapho_time_button);
		mWidgetBtnSmaphoTime.setOnClickListener( new View.OnClickListener() {
			public void onClick( View v ) {
				// With no offset the display becomes the phone's UTC time plus the zone and
				// summer-time offsets.
				mDeltaTime = (long)0;
				Update_DateTime();
			}
		});

		// エリアの変更
		Button mWidgetBtnArea = (Button)findViewById(R.id.date_edit_area_button);
		// The dialog opens only after the camera has supplied zones; an empty map makes the button
		// do nothing.
		mWidgetBtnArea.setOnClickListener( new View.OnClickListener() {
			public void onClick( View v ) {
				int nDefault;
				if ( mTimeZoneMap.size() > 0 ) {
					// 選択肢群 更新
					List<String> listItems = new ArrayList<String>();
					for ( Map.Entry<String, Integer> entry : mTimeZoneMap.entrySet() ) {
						listItems.add( entry.getKey() );
					}
					CharSequence[] str_items = new CharSequence[listItems.size()]; 
					str_items = listItems.toArray( str_items );

					// 選択済み値 更新
					nDefault = listItems.indexOf( mstrCameraTimeZone );
					nDefault = Math.min( (mTimeZoneMap.size()-1), nDefault );
					nDefault = Math.max( 0, nDefault );

					new AlertDialog.Builder( AppMainPreferenceCameraDateActivity.this )
						.setTitle( R.string.camera_area_set )
						.setSingleChoiceItems(
								str_items,
								nDefault,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick( DialogInterface dialog, int which ) {
										// The list is rebuilt in the same map order as the shown
										// items, so which points at the label the user tapped.
										List<String> listItems = new ArrayList<String>();
										for ( Map.Entry<String, Integer> entry : mTimeZoneMap.entrySet() ) {
											listItems.add( entry.getKey() );
										}
										// Only the label is stored here; getControlTime derives
										// the new zone offset from it on the next refresh.
										mstrCameraTimeZone = new String( listItems.get( which ) );
										Button mWidgetBtnArea = (Button)findViewById( R.id.date_edit_area_button );
										mWidgetBtnArea.setText( mstrCameraTimeZone );
										dialog.cancel();
									}
								} )
						.setNegativeButton( R.string.alert_dialog_cancel,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick( DialogInterface dialog, int which ) {
									}
								} )
						.show();
				}
			}
		});

		// サマータイム設定追加
		AppMainPreferenceSlideSwitch swView = new AppMainPreferenceSlideSwitch( AppMainPreferenceCameraDateActivity.this );
		// The slide switch is built in code and added to the summer-time row. Clicking it changes
		// mfSummerTime only locally until the settings are sent.
		LinearLayout linearLayout = (LinearLayout)findViewById( R.id.date_summer_time_layout );
		linearLayout.addView( swView );
		swView.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick( View v ) {
				mfSummerTime = (( AppMainPreferenceSlideSwitch ) v).getSwitch() != 0;
			}
		});
		swView.setSwitch( mfSummerTime ? 1 : 0 );

		// サマータイム設定
		FrameLayout baseSummerTimeView = ( FrameLayout )findViewById( R.id.date_slide_button_layout );
		// The switch takes the layout parameters of the placeholder frame from the layout file.
		LinearLayout.LayoutParams summerTimeLayoutParams = (LinearLayout.LayoutParams)baseSummerTimeView.getLayoutParams();
		swView.setLayoutParams( summerTimeLayoutParams );
		// The placeholder is removed before the switch takes its id, so this lookup still finds
		// the frame. Later findViewById calls for that id in Check_CameraConnection then return
		// the switch.
		linearLayout.removeView( findViewById( R.id.date_slide_button_layout ) );
		swView.setId( R.id.date_slide_button_layout );

		// カメラへ設定
		Button mWidgetBtnSetCamea = (Button)findViewById(R.id.date_setto_camera_button);
		mWidgetBtnSetCamea.setOnClickListener( new View.OnClickListener() {
			public void onClick( View v ) {
				// 日付けと時刻新設定
				sendDateTimeSettings();
			}
		});
	}

	// 再開
	@Override
	protected void onResume() {

		super.onResume();

		((TheApp) getApplication()).notifyActivityResumed();
		((TheApp) getApplication()).InitEDSDK( this );

		// EDSDKタイムゾーン・コード変換テーブル
		sTimezoneResID.clear();
		// The table is rebuilt on every resume because onPause clears it. It must be filled before
		// Check_CameraConnection below formats the zone labels.
		sTimezoneResID.put(    1,  R.string.camera_area_chatham );
		sTimezoneResID.put(    2,  R.string.camera_area_wellington );
		sTimezoneResID.put(    3,  R.string.camera_area_solomon );
		sTimezoneResID.put(    4,  R.string.camera_area_sydney );
		sTimezoneResID.put(    5,  R.string.camera_area_adelaide );
		sTimezoneResID.put(    6,  R.string.camera_area_tokyo );
		sTimezoneResID.put(    7,  R.string.camera_area_hongkong );
		sTimezoneResID.put(    8,  R.string.camera_area_bangkok );
		sTimezoneResID.put(    9,  R.string.camera_area_yangon );
		sTimezoneResID.put(   10,  R.string.camera_area_dacca );
		sTimezoneResID.put(   11,  R.string.camera_area_kathmandu );
		sTimezoneResID.put(   12,  R.string.camera_area_delhi );
		sTimezoneResID.put(   13,  R.string.camera_area_karachi );
		sTimezoneResID.put(   14,  R.string.camera_area_kabul );
		sTimezoneResID.put(   15,  R.string.camera_area_dubai );
		sTimezoneResID.put(   16,  R.string.camera_area_tehran );
		sTimezoneResID.put(   17,  R.string.camera_area_moscow );
		sTimezoneResID.put(   18,  R.string.camera_area_cairo );
		sTimezoneResID.put(   19,  R.string.camera_area_paris );
		sTimezoneResID.put(   20,  R.string.camera_area_london );
		sTimezoneResID.put(   21,  R.string.camera_area_azores );
		sTimezoneResID.put(   22,  R.string.camera_area_fernando );
		sTimezoneResID.put(   23,  R.string.camera_area_saopaulo );
		sTimezoneResID.put(   24,  R.string.camera_area_newfoundland );
		sTimezoneResID.put(   25,  R.string.camera_area_santiago );
		sTimezoneResID.put(   26,  R.string.camera_area_caracas );
		sTimezoneResID.put(   27,  R.string.camera_area_newyork );
		sTimezoneResID.put(   28,  R.string.camera_area_chicago );
		sTimezoneResID.put(   29,  R.string.camera_area_denver );
		sTimezoneResID.put(   30,  R.string.camera_area_losangeles );
		sTimezoneResID.put(   31,  R.string.camera_area_anchorage );
		sTimezoneResID.put(   32,  R.string.camera_area_honolulu );
		sTimezoneResID.put(   33,  R.string.camera_area_samoa );
		sTimezoneResID.put(   34,  R.string.camera_area_riyadh );

		// 表示項目 初期化
		Button mWidgetBtn;
		mWidgetBtn = ( Button ) findViewById( R.id.date_edit_date_button );
		// The date and time texts are blanked until the first successful read fills them.
		mWidgetBtn.setText( "" );
		mWidgetBtn = ( Button ) findViewById( R.id.date_edit_time_button );
		mWidgetBtn.setText( "" );

		mfSettingCameraTime = false;

		Check_CameraConnection();

		// カメラロック
		boolean fIsCameraLock = true;
		{
			// Locking is tried only when connected; if not connected, the flag stays true but the
			// check below still finishes the activity.
			if( ((TheApp) getApplication()).isCameraConnected() ) {
				EOSError eosError = EOSCore.getInstance().getConnectedCamera().lock();

				if( eosError.getErrorID() == 0 ) {
					fIsCameraLock = true;
				} else {
					fIsCameraLock = false;
				}
			}
		}

		// Closes the screen when the camera is missing, in manual cleaning, or refused the lock;
		// otherwise it starts the refresh loop.
		if( !((TheApp) getApplication()).isCameraConnected() ||
							((TheApp) getApplication()).isCameraInManualCleaning() ||
							fIsCameraLock == false ) {
			finish();
		}
		else
		{
			/**
			 * 日時情報の定期更新
			 */
			mRunnable = new Runnable() {
				@Override
				public void run()
				{
					// Each run redraws and then re-posts itself 500 ms later. The first run comes
					// 1000 ms after resume.
					Update_DateTime();

					if ( null != mRunnable ) {
						mHandler.postDelayed( mRunnable, 500 );
					}
				}
			};
			mHandler.postDelayed(mRunnable, 1000);
		}

	}

	// EOSイベント処理
	public void handleEvent( EOSEvent.EventType inEventType, Object inObject, EOSEvent inEvent ) {
		// A disconnect closes the screen. A property change is checked against the date property
		// id that sendDateTimeSettings writes.
		if ( inEvent.getEventID() == EOSEvent.EventID.EOS_EVENT_CAMERA_DISCONNECTED ) {
			// カメラ切断通知
			finish();
		}
		else if ( inEvent.getEventID() == EOSEvent.EventID.EOS_EVENT_PROPERTY_CHANGED){
			// プロパティ変更
			EOSProperty eosProperty = (EOSProperty)inEvent.getEventArg();
			if ( eosProperty != null ) {
				int nPropID = eosProperty.getPropertyID();
				switch (nPropID) {
				// Re-reads all settings. If a write from sendDateTimeSettings is pending, the flag
				// is cleared and the labels flash grey once.
				case 16777238:
					Check_CameraConnection();
					if( mfSettingCameraTime ) {
						mfSettingCameraTime = false;
						displayCameraReplay();
					}
					break;
				}
			}
		}
	}

	// ポーズ
	@Override
	protected void onPause() {

		// A run already queued still executes once, but it sees null and does not re-post.
		mRunnable = null;
		sTimezoneResID.clear();

		if( ((TheApp) getApplication()).isCameraConnected() ) {
			// Releases the lock taken in onResume, and only while still connected.
			EOSCore.getInstance().getConnectedCamera().unlock(EOSCamera.EOSLockType.EOS_LOCK_TYPE_NOMAL);
		}

		((TheApp) getApplication()).ExitEDSDK( this );

		((TheApp) getApplication()).notifyActivityPaused();
		super.onPause();
	}

	/**
	 * カメラへの日付と時刻の設定
	 */
	public void sendDateTimeSettings() {

		if( ((TheApp) getApplication()).isCameraConnected() ) {

			boolean fEnableRange = true;
			Calendar calendar;

			if( fEnableRange ) {
				if( Check_CameraSettingsEnable() ) {
					// Set before writing so that the resulting property-change event triggers
					// displayCameraReplay.
					mfSettingCameraTime = true;
					// カメラの日時設定
					EOSError eosError = null;
					// The value sent is phone UTC plus mDeltaTime only, without zone or summer
					// time, because those two go to the camera as separate properties.
					calendar = Calendar.getInstance( TimeZone.getTimeZone( "UTC" ) );
					calendar.setTimeInMillis( System.currentTimeMillis() + mDeltaTime );
					eosError = EOSCore.getInstance().getConnectedCamera()
							.setPropertyData( EOSProperty.newInstanceProperty(
												16777238,
												EOSProperty.EOSDataType.EOS_DATA_TYPE_DATE,
												calendar.getTime() ), true, null );
					// Zone and summer time are written only when the date write returned error id
					// 0.
					if( eosError.getErrorID() == 0 ) {
						// タイムゾーンの設定
						EOSCore.getInstance().getConnectedCamera()
								.setPropertyData( EOSProperty.newInstanceProperty(
										16777239,
										EOSProperty.EOSDataType.EOS_DATA_TYPE_UINT32, mTimeZoneMap
												.get( mstrCameraTimeZone ) ), true,
										null );
						if( eosError.getErrorID() == 0 ) {
							// サマータイムの設定
							EOSCore.getInstance().getConnectedCamera()
									.setPropertyData( EOSProperty.newInstanceProperty(
											16777240,
											EOSProperty.EOSDataType.EOS_DATA_TYPE_UINT32,
											new Integer( mfSummerTime ? 1 : 0) ), true, null );
						}
					}
				}
				
				// カメラから設定を再取得する
				Check_CameraConnection();
			}
			else {
				// 範囲外を知らせる
				TheApp.displayAlertDialog( this, 6 );
			}
		}
	}

	/**
	 * カメラ生存チェック
	 */
	void Check_CameraConnection() {
		// Skipped while a call is already running.
		if( mfCheckCameraConnection == false ) {
			mfCheckCameraConnection = true;
			// Asks the app to reconnect the selected camera when none is connected.
			if( EOSCore.getInstance().getConnectedCamera() == null ||
					EOSCore.getInstance().getConnectedCamera().isConnected() == false ) {
				// 接続チェック
				((TheApp) getApplication()).Connect_SelectedCaomera();
			}
			// カメラ設定可能か？
			Boolean fConnect = Check_CameraSettingsEnable();
			// When the camera's time can't be read, all camera-derived state returns to its
			// defaults, so the display and dialog have nothing to show.
			if( fConnect == false ) {
				// 設定不能な場合はリソース開放
				mDeltaTime = (long) 0;
				mDeltaZone = (long) 0;
				mTimeZoneMap.clear();
				mfSummerTime = false;
				mstrCameraTimeZone = new String("");
				mnMinCameraYear = MIN_CAMERA_YEAR;
			}
			if( fConnect ) {
				EOSCamera camera = EOSCore.getInstance().getConnectedCamera();

				// タイムゾーンの取得
				mDeltaTime = (long) 0;
				mDeltaZone = (long) 0;
				mTimeZoneMap.clear();
				camera.getPropertyData( 16777238, true, null );
				camera.getPropertyData( 16777239, true, null );
				camera.getPropertyData( 16777240, true, null );

				// 時間差取得
				Date utc = camera.getUtcDate();
				// Camera clock minus phone clock; a camera running 90 s ahead gives +90,000 ms.
				mDeltaTime = utc.getTime() - System.currentTimeMillis();

				// カメラが対応する一番小さな日付け取得
				mnMinCameraYear = camera.getInitializeYear();

				// カメラ用タイムゾーン 展開
				List<String> astrTimeZoneEntrys = new ArrayList<String>();
				String strSelectEntry = new String("");
				EOSProperty timeZone = EOSCore.getInstance().getConnectedCamera().getTimeZone();
				// Builds one label per available zone value and records which value is the
				// camera's current one.
				if( ( timeZone.getAvailList() != null ) && ( timeZone.getAvailList().size() > 0) ) {
					int nTimeZoneID;
					for ( Object object : timeZone.getAvailList() ) {
						int value = (Integer) object;
						// 上位16ビット:エリアID、下位16ビット:時差(分)
						nTimeZoneID = ( short ) ( ( value & 0xffff0000 ) >> 16 );
						int nTimeZoneLag = ( short ) ( 0x0000ffff & value );
						// The sign is chosen before the lag is made positive for the hour and
						// minute split.
						String strETimeZoneFormat = " " + ( nTimeZoneLag >= 0 ? "+" : "-" ) + "%02d:%02d";
						nTimeZoneLag *= nTimeZoneLag < 0 ? -1 : 1;
						String strTimeZone = String.format( strETimeZoneFormat, nTimeZoneLag / 60, nTimeZoneLag % 60 );
						// An area id missing from the table yields an empty name, so the label
						// starts with a space.
						String s = sTimezoneResID.get(nTimeZoneID) == null ? "" : getResources().getString(sTimezoneResID.get(nTimeZoneID));
						String strEntry = s + " " + strTimeZone;
						astrTimeZoneEntrys.add( strEntry );
						mTimeZoneMap.put( strEntry, (Integer)object );
						// The entry matching the camera's current value becomes the selection and
						// sets mDeltaZone.
						if ( ((Integer)timeZone.getData()).intValue() == value ) {
							strSelectEntry = strEntry;
							mDeltaZone = ( long ) ( ( short ) ( 0xffff & value ) * 60 * 1000 );
						}
					}
				}
				// If no entry matched, the label is empty. getControlTime then uses a zone offset
				// of 0, and the dialog preselects the first item.
				mstrCameraTimeZone = new String( strSelectEntry );

				// サマータイム取得
				mfSummerTime = camera.getSummerTime() != 0;
			}

			// Id:date_edit_area_button : カメラタイムゾーン
			Button mWidgetBtnArea = (Button)findViewById( R.id.date_edit_area_button );
			mWidgetBtnArea.setText( mstrCameraTimeZone );

			// Id:date_summer_time_layout : サマータイム
			AppMainPreferenceSlideSwitch swView;
			swView = (AppMainPreferenceSlideSwitch)findViewById( R.id.date_slide_button_layout );
			swView.setSwitch( mfSummerTime ? 1 : 0 );

			// カメラへ設定に合わせて表示
			Update_DateTime();

			// Releases the guard so later events and resumes can read again.
			mfCheckCameraConnection = false;
		}
	}

	/**
	 * 日時表示更新
	 */
	void Update_DateTime() {
		// Nothing is drawn while no camera time is available, so the buttons keep their previous
		// text.
		if ( Check_CameraSettingsEnable() ) {
			// タイムゾーン適用後の時間取得
			Calendar calendar = getControlTime();
			if ( calendar != null ) {
				// Id:date_edit_date_button : カメラ日付表示格納
				SimpleDateFormat sdf = new SimpleDateFormat( mCameraDateFormat );
				// The calendar is UTC with all offsets already added to the instant, so formatting
				// in UTC shows the camera's local wall time.
				sdf.setTimeZone( calendar.getTimeZone() );
				String strDate = sdf.format( calendar.getTime() );
				Button mWidgetBtnDate = (Button)findViewById( R.id.date_edit_date_button );
				mWidgetBtnDate.setText( strDate );

				// Id:date_edit_time_button : カメラ時間表示格納
				sdf = new SimpleDateFormat( "HH:mm:ss" );
				sdf.setTimeZone( calendar.getTimeZone() );
				String strTime = sdf.format( calendar.getTime() );

				Button mWidgetBtnTime = (Button)findViewById( R.id.date_edit_time_button );
				mWidgetBtnTime.setText( strTime );
			}
		}
	}

	/**
	 * タイムゾーン適用後の時間取得
	 */
	Calendar getControlTime() {
		// デルタ情報更新
		Integer intValue = mTimeZoneMap.get( mstrCameraTimeZone );
		// Zero when mstrCameraTimeZone is not a key of mTimeZoneMap; Check_CameraConnection fills
		// both together.
		mDeltaZone = intValue == null ? 0L : ( long ) ( ( short ) ( 0xffff & (int)intValue ) * 60 * 1000 );
		// タイムゾーンデルタ＋サマータイム適用
		long deltaTerm = mDeltaTime + mDeltaZone;
		// Summer time adds 3,600,000 ms. Example: 90,000 + 32,400,000 (+540 min) + 3,600,000 gives
		// 36,090,000 ms ahead of phone UTC.
		deltaTerm += mfSummerTime ? 60 * 60 * 1000 * 1 : 0;
		// UTC is used so that the phone's own zone never affects the fields that are read or set.
		Calendar calendar = Calendar.getInstance( TimeZone.getTimeZone( "UTC" ) );
		calendar.setTimeInMillis( System.currentTimeMillis() + deltaTerm );

		return calendar;
	}

	/**
	 * タイムゾーン適用後の時間の正規化
	 */
	Calendar normalizationControlTime() {
		// デルタ情報更新
		Integer intValue = mTimeZoneMap.get( mstrCameraTimeZone );
		// The clamp below works on phone UTC plus mDeltaTime only, which is the same instant
		// sendDateTimeSettings writes, not the displayed time.
		mDeltaZone = intValue == null ? 0L : ( long ) ( ( short ) ( 0xffff & (int)intValue ) * 60 * 1000 );
		// タイムゾーンの取得
		Calendar calendar = Calendar.getInstance( TimeZone.getTimeZone( "UTC" ) );
		calendar.setTimeInMillis( System.currentTimeMillis() + mDeltaTime );

		// カメラが表示できる一番小さな値に補正
		int nYear = calendar.get( Calendar.YEAR );
		// A year below the camera minimum is moved to 1 January, 00:00:00 of that year. The shift
		// is added to mDeltaTime, so later refreshes stay in range.
		if ( nYear < mnMinCameraYear ) {
			Calendar calNow = Calendar.getInstance( TimeZone.getTimeZone( "UTC" ) );
			calNow.setTimeInMillis( calendar.getTimeInMillis() );
			calendar.set( mnMinCameraYear, 0, 1, 0, 0, 0 );
			mDeltaTime += calendar.getTimeInMillis() - calNow.getTimeInMillis();
		} else if ( nYear > MAX_CAMERA_YEAR ) {
			// カメラが表示できる一番大きな値に補正
			Calendar calNow = Calendar.getInstance( TimeZone.getTimeZone( "UTC" ) );
			calNow.setTimeInMillis( calendar.getTimeInMillis() );
			// A year above MAX_CAMERA_YEAR is moved to 31 December, 23:59:59 of that year, and the
			// shift is added to mDeltaTime in the same way.
			calendar.set( MAX_CAMERA_YEAR, 11, 31, 23, 59, 59 );
			mDeltaTime += calendar.getTimeInMillis() - calNow.getTimeInMillis();
		}

		return calendar;
	}

	/**
	 * カメラ設定可否判断 カメラが存在していて、時刻が取れるかどうか
	 */
	Boolean Check_CameraSettingsEnable(){
		// True only when a camera exists, reports itself connected and returns a non-null UTC
		// date. Most reads and redraws depend on this.
		Boolean fReturn = false;

		if( EOSCore.getInstance().getConnectedCamera() == null ||
			EOSCore.getInstance().getConnectedCamera().isConnected() == false ||
			EOSCore.getInstance().getConnectedCamera().getUtcDate() == null ) {
			fReturn = false;
		} else {
			fReturn = true;
		}

		return fReturn;
	}

	/**
	 * 項目更新完了表示
	 */
	void displayCameraReplay() {
		// Greys the three value buttons, then restores them to white 500 ms later as confirmation
		// that the camera reported the new date.
		Button mWidgetView;
		mWidgetView = ( Button ) findViewById( R.id.date_edit_date_button );
		mWidgetView.setTextColor( Color.GRAY );
		mWidgetView = ( Button ) findViewById( R.id.date_edit_time_button );
		mWidgetView.setTextColor( Color.GRAY );
		mWidgetView = ( Button ) findViewById( R.id.date_edit_area_button );
		mWidgetView.setTextColor( Color.GRAY );

		mHandler.postDelayed(new Runnable() {
			public void run() {
				Button mWidgetBtnReturnBackView;
				mWidgetBtnReturnBackView = ( Button ) findViewById( R.id.date_edit_date_button );
				mWidgetBtnReturnBackView.setTextColor( Color.WHITE );
				mWidgetBtnReturnBackView = ( Button ) findViewById( R.id.date_edit_time_button );
				mWidgetBtnReturnBackView.setTextColor( Color.WHITE );
				mWidgetBtnReturnBackView = ( Button ) findViewById( R.id.date_edit_area_button );
				mWidgetBtnReturnBackView.setTextColor( Color.WHITE );
			}
		}, 500);
	}
}

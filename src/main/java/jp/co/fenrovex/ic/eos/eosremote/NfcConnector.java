/*
 * Reads a camera's NFC tag, checks whether the camera can be used, and builds the NDEF URI records
 * written back to tags. An NDEF_DISCOVERED intent goes through getNdefMessage and then
 * checkNdefMessage. That reaches readNdefMessage, perseUriFromNdefRecord and getNdefUriString, and
 * finally parseUriRecord, which fills the connection fields and the device status kept in this
 * object. Those fields stay in place for the getters, checkCameraState and getEosRemoteWriteUri,
 * so checkNdefMessage must run first. Writing goes through writeNDEFUri, createNDEFRecordUri and
 * wirteNDEFMessage. Dialogs need setActivity to have been called.
 */
package jp.co.fenrovex.ic.eos.eosremote;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.nfc.tech.NdefFormatable;
import android.nfc.tech.TagTechnology;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.util.Log;

import com.fenrovex.eos.EOSCore;

import java.net.URLEncoder;
import java.nio.charset.Charset;

public class NfcConnector {



	/**
	 * checkNdefMessage compares these without regard to case. Only NDEF_ER_SCHEME is accepted,
	 * NDEF_CW_SCHEME and NDEF_CC_SCHEME give an unsupported-camera error, and NDEF_HTTP_SCHEME is
	 * not checked there.
	 */
	public static final String NDEF_HTTP_SCHEME = "http";
	public static final String NDEF_CW_SCHEME = "canon-a01-cw";
	public static final String NDEF_ER_SCHEME = "canon-a01-er";
	public static final String NDEF_CC_SCHEME = "canon-a01";

	/**
	 * The only two "pdt" values checkNdefMessage accepts, compared without regard to case.
	 */
	private static final String NDEF_PDT_DSLNR = "dslnr";
	private static final String NDEF_PDT_DSLR = "dslr";

	/**
	 * Codes returned by checkNFCType, which only ever returns the F, B and A codes or -1, never
	 * TECH_NFC_ISO.
	 */
	static final int TECH_NFC_F = 0;
	static final int TECH_NFC_B = 1;
	static final int TECH_NFC_ISO = 2;
	static final int TECH_NFC_A = 3;

	/**
	 * Set from the "_st" query value: 0 gives NG, 1 gives OK and 2 gives READY.
	 */
	private enum DeviceStatus{
		DEVICE_STATE_NG,
		DEVICE_STATE_OK,
		DEVICE_STATE_READY;
	}
	
	/**
	 * Set from the "_ng" query value: 0 to 3 in declaration order. checkCameraState reads it only
	 * while the status is NG.
	 */
	private enum DeviceNGInfo{
		NG_NO_ERROR,
		NG_NFC_DISABLE,
		NG_NO_CARD,
		NG_NO_BATTERY;
	}

	/**
	 * Both values persist between tag reads. A tag without "_st" or "_ng" keeps the previous
	 * values, and before any read the status is OK, so such a tag must carry an SSID.
	 */
	private DeviceStatus mDeviceStatus = DeviceStatus.DEVICE_STATE_OK;
	private DeviceNGInfo mDeviceNGInfo = DeviceNGInfo.NG_NO_ERROR;
	
	

	/**
	 * Overwritten together only when parseUriRecord succeeds. A query parameter missing from the
	 * URI is stored as null, so these can be null after a read.
	 */
	private String mAutoCameraConnectBssid = "";
	private String mAutoCameraConnectSsid = "";
	private String mAutoCameraConnectPass = "";
	private String mAutoCameraConnectIpadd = "";
	private String mAutoCameraConnectWtime = "";
	private String mAutoCameraConnectUsbid = "";
	private String mAutoCameraConnectCameraName = "";
	private String mCameraNdefScheme = "";
	private String mCameraNdefProductType = "";

	public String getAutoConnectBssid(){
		return mAutoCameraConnectBssid;
	}
	public String getAutoConnectSsid(){
		return mAutoCameraConnectSsid;
	}
	public String getAutoConnectPass(){
		return mAutoCameraConnectPass;
	}
	public String getAutoConnectIpadd(){
		return mAutoCameraConnectIpadd;
	}
	public String getAutoConnectWtime(){
		return mAutoCameraConnectWtime;
	}
	public String getAutoConnectUsbid(){
		return mAutoCameraConnectUsbid;
	}
	public String getAutoConnectCameraName(){
		return mAutoCameraConnectCameraName;
	}
	public String getCameraNdefScheme(){
		return mCameraNdefScheme;
	}
	public String getCameraNdefProductType(){
		return mCameraNdefProductType;
	}

	/**
	 * Only read and written through the two accessors below. Nothing in this class sets or
	 * consults it itself.
	 */
	private boolean mIsInTouchProcess = false;
	
	Activity mActivity;

	AlertDialog.Builder mAlertDialog;
	AlertDialog.Builder mTagErrorDialog;



	public void setActivity(Activity activity){
		mActivity = activity;
	}
	
	public boolean isInTouchProcess(){
		return mIsInTouchProcess;
	}

	public void setIsInTouchProcess(boolean inIsInTouchProcess){
		mIsInTouchProcess = inIsInTouchProcess;
	}

	private boolean parseUriRecord(String uriString){

		Uri uri = Uri.parse(uriString);

		String hostString = uri.getHost();

		String schemeString = uri.getScheme();

        String versionString = uri.getQueryParameter("vsn");

        String usbIdString = uri.getQueryParameter("mid");
        String modelNameString = uri.getQueryParameter("mn");

        String ssidString = uri.getQueryParameter("_ssid");
        String passString = uri.getQueryParameter("_nkey");
        String stateString = uri.getQueryParameter("_st");
        String errString = uri.getQueryParameter("_ng");
        String bssidString = uri.getQueryParameter("_id");
        String ipAddString = uri.getQueryParameter("_cip");
        String wtimeString = uri.getQueryParameter("_wtime");

		String productTypeString = uri.getQueryParameter("pdt");


		// The "_nkey" value is written as asterisks (or "null" when absent), so the secret never
		// reaches the log.
		if(TheApp.NFC_INFO_OUTPUT){
            StringBuilder builder = new StringBuilder();
            builder.append("URI-HOST:");
            builder.append(hostString);
            builder.append(",");

            builder.append("SCHEME:");
            builder.append(schemeString);
            builder.append(",");

            builder.append("_ssid:");
            builder.append(ssidString);
            builder.append(",");

            builder.append("_nkey:");
            builder.append(passString != null ? "****" : null);
            builder.append(",");

            builder.append("_st:");
            builder.append(stateString);
            builder.append(",");

            builder.append("_ng:");
            builder.append(errString);
            builder.append(",");

            builder.append("_id:");
            builder.append(bssidString);
            builder.append(",");

            builder.append("_cip:");
            builder.append(ipAddString);
            builder.append(",");

            builder.append("_wtime:");
            builder.append(wtimeString);

            Log.v("MEU",builder.toString());
        }

		//状態設定
		if(stateString != null){
            // A non-numeric value throws NumberFormatException out of this method. A number
            // outside 0 to 2 leaves the previous status.
            switch (Integer.valueOf(stateString)) {
                case 0:
                    mDeviceStatus = DeviceStatus.DEVICE_STATE_NG;
                    break;
                case 1:
                    mDeviceStatus = DeviceStatus.DEVICE_STATE_OK;
                    break;
                case 2:
                    mDeviceStatus = DeviceStatus.DEVICE_STATE_READY;
                    break;

                default:
                    break;
            }
        }


		//正常or異常を判定
		if(errString != null){
            switch (Integer.valueOf(errString)) {
                case 0:
                    mDeviceNGInfo = DeviceNGInfo.NG_NO_ERROR;
                    break;
                case 1:
                    mDeviceNGInfo = DeviceNGInfo.NG_NFC_DISABLE;
                    break;
                case 2:
                    mDeviceNGInfo = DeviceNGInfo.NG_NO_CARD;
                    break;
                case 3:
                    mDeviceNGInfo = DeviceNGInfo.NG_NO_BATTERY;
                    break;

                default:
                    break;

            }
        }


		boolean result = true;

        //okかreadyの場合、SSIDの値をチェックしてreturnする
		//ngの場合、SSIDの値はないのでチェックなしでreturnする

		if(mDeviceStatus != DeviceStatus.DEVICE_STATE_NG){
            if (ssidString == null || ssidString.isEmpty()) {
                result = false;
            }
        }

		// All nine fields are replaced at once, so the getters never mix values from two different
		// tags.
		if(result)
		{

			mAutoCameraConnectBssid = bssidString;
			mAutoCameraConnectSsid = ssidString;
			mAutoCameraConnectPass = passString;
			mAutoCameraConnectIpadd = ipAddString;
			mAutoCameraConnectWtime = wtimeString;
			mAutoCameraConnectCameraName = modelNameString;
			mAutoCameraConnectUsbid = usbIdString;
			mCameraNdefScheme = schemeString;
			mCameraNdefProductType = productTypeString;

		}

        return result;
    }

	/**
	 * Debug dialog listing the tag technology, then each record's type and TNF, followed by one
	 * line per payload byte with its index, hex value and character form. Each call creates a new
	 * builder.
	 */
	private void dispNdefMessageDlg(Tag tag, NdefMessage msgs[], String tittle){
		String dialogText = tittle;
		NdefRecord[] record;

		int tech = this.checkNFCType(tag);
		switch (tech) {
		case TECH_NFC_F:
			dialogText += "TECH_NFC_F \n";
			break;
		case TECH_NFC_B:
			dialogText += "TECH_NFC_B \n";
			break;
		case TECH_NFC_A:
			dialogText += "TECH_NFC_A \n";
			break;

		default:
			break;
		}

		for(int i = 0; i <msgs.length; i++){
			record = msgs[i].getRecords();
			for (NdefRecord ndefRecord : record) {
				dialogText += "Type : " + new String(ndefRecord.getType()) + "\n";
				dialogText += "TNF : " + ndefRecord.getTnf() + "\n";
				byte[] payload = ndefRecord.getPayload();
				// A record without a payload ends the record loop for that message only; later
				// messages are still listed.
				if(payload == null) break;
				int idx = 0;
				for (byte data : payload) {
					String str = "";
					try{
						// "%c" applied to a Byte can fail for some byte values; the exception
						// leaves the character column empty.
						str = String.format("%c",data);
					}catch (Exception e) {
					}
					dialogText += String.format("Payload[%2d] : 0x%02x / %s\n",idx++ ,data ,str);
				}
			}
		}

		mAlertDialog = null;
		if(null == mAlertDialog )
		{
			mAlertDialog = new AlertDialog.Builder(mActivity);
			mAlertDialog.setTitle("Camera Nfc");
			mAlertDialog.setPositiveButton(R.string.alert_dialog_ok, null );
			mAlertDialog.create();
		}
		mAlertDialog.setMessage(dialogText);
		mAlertDialog.show();
	}

	public void dispTagErrorDispDlg(String message){
		String dialogText = message;

		mTagErrorDialog = null;
		if(null == mTagErrorDialog )
		{
			mTagErrorDialog = new AlertDialog.Builder(mActivity);
			mTagErrorDialog.setTitle("Camera Nfc Error");
			mTagErrorDialog.setPositiveButton(R.string.alert_dialog_ok, null );
			mTagErrorDialog.create();
		}
		mTagErrorDialog.setMessage(dialogText);
		mTagErrorDialog.show();
	}

	private String getNdefUriString(byte[] payload){
		String uriString = "";

		switch (payload[0]) {
		case 0x03:
			uriString = "http://";
			break;

		default:
			break;
		}

		byte[] uribyte= new byte[payload.length-1];
		System.arraycopy(payload, 1, uribyte, 0, uribyte.length);
		uriString += new String(uribyte);

		return uriString;
	}

	/**
	 * Only records of type "U" are parsed. Null is returned when parseUriRecord rejects the URI.
	 */
	private String perseUriFromNdefRecord(NdefRecord ndefRecord) {

        String uriString = null;
		if (new String(ndefRecord.getType()).equals("U")) {
			byte[] payload = ndefRecord.getPayload();
        	uriString = getNdefUriString(payload);
        	if(!parseUriRecord(uriString)){
        		uriString = null;
        	}
		}
        return uriString;
    }

	private boolean readNdefMessage(NdefMessage[] msgs , Tag tag){
		NdefRecord[] record;
		boolean result = false;
		String comment = "Read NDEF Data >>>>>\n";;

		comment += "TECH_LIST" + tag.getTechList().toString() + "\n";

		// Only the first record of the first message is examined. Success means a URI record was
		// found and its contents were accepted.
		record = msgs[0].getRecords();

		String persedUri = perseUriFromNdefRecord(record[0]);
		if(persedUri != null){
			comment += persedUri + "\n";
			result = true;
		}

		if(TheApp.NFC_INFO_OUTPUT){
			dispNdefMessageDlg(tag, msgs, comment);
		}


		return result;

	}

	/**
	 * Runs the checks in order and returns the first error code, or 0 when the camera is accepted.
	 * The order is read and parse, scheme, product type, then the model ID support query. Each
	 * later check relies on the fields filled by the successful parse.
	 */
	public int checkNdefMessage(NdefMessage msgs[] , Tag tag) {
		int err = 0;
		if( err == 0 ){
			boolean isSuccessRead = readNdefMessage(msgs, tag);
			if(!isSuccessRead){
				err = TheApp.ERR_NFC_READ_NDEF;
			}
		}
		if( err == 0 ){
			// Only the scheme accepted here leaves err at 0; any scheme not listed gives
			// ERR_NFC_UNKNOWN_DEVICE.
			if(   this.getCameraNdefScheme().equalsIgnoreCase(NfcConnector.NDEF_CW_SCHEME)
					|| this.getCameraNdefScheme().equalsIgnoreCase(NfcConnector.NDEF_CC_SCHEME)
					){
				err = TheApp.ERR_NFC_UNSUPPORTED_CAMERA;
			}
			else if(this.getCameraNdefScheme() != null && this.getCameraNdefScheme().equalsIgnoreCase(NfcConnector.NDEF_ER_SCHEME)){
			}
			else{
				err = TheApp.ERR_NFC_UNKNOWN_DEVICE;
			}
		}
		if( err == 0 ){
			// A missing "pdt" value counts as unsupported, the same as an unknown one.
			if(	   this.getCameraNdefProductType() == null
					|| (!this.getCameraNdefProductType().equalsIgnoreCase(NfcConnector.NDEF_PDT_DSLR)
					&& !this.getCameraNdefProductType().equalsIgnoreCase(NfcConnector.NDEF_PDT_DSLNR))
					){
				err = TheApp.ERR_NFC_UNSUPPORTED_CAMERA;
			}
		}
		if( err == 0 ){
			EOSCore.getInstance();
			String modelID = this.getAutoConnectUsbid();
			// The "mid" value is read as hexadecimal, so "1A" becomes 26. A non-hex value throws
			// NumberFormatException, and a result of -2 from getIsSupportCamera means unsupported.
			if(modelID == null || EOSCore.getIsSupportCamera( Integer.parseInt(modelID,16)) == -2){
				err = TheApp.ERR_NFC_UNSUPPORTED_CAMERA;
			}
		}
		return err;
	}
	
	/**
	 * Returns null for any action other than ACTION_NDEF_DISCOVERED, so callers must check before
	 * calling checkNdefMessage. For that action, the parcelables are cast one by one into a new
	 * array.
	 */
	public NdefMessage[] getNdefMessage(Intent intent){
		NdefMessage[] msgs = null;
		Parcelable[] rawMsgs = null;
		
		String action = intent.getAction();
		if ( action != null ) {
			Log.d("intent Action = ", action);
		}
		
		if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)) {
			rawMsgs = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
			msgs = new NdefMessage[rawMsgs.length];
			for(int i=0; i<rawMsgs.length; i++){
				msgs[i] = (NdefMessage)rawMsgs[i];
			}
			return msgs;
		} else {
			return  msgs;
		}
		
	}
	
	/**
	 * Returns true only for ACTION_NDEF_DISCOVERED. Tech and tag discovered intents, a null intent
	 * and any other action all give false.
	 */
	public boolean isNdefDiscoveredIntent(Intent inIntent){
		boolean isNdefDiscovered = false;

		if(inIntent == null) return isNdefDiscovered;

		String nfcAction = inIntent.getAction();
		if(NfcAdapter.ACTION_NDEF_DISCOVERED.equals(nfcAction)){
			isNdefDiscovered = true;
		}
		else if(NfcAdapter.ACTION_TECH_DISCOVERED.equals(nfcAction)){			
		}
		else if(NfcAdapter.ACTION_TAG_DISCOVERED.equals(nfcAction)){
		}

		return isNdefDiscovered;
	}

	/**
	 * Only ACTION_TECH_DISCOVERED intents are checked, through the NfcTransceiveManager singleton;
	 * true means that check returned false. Every other case returns false.
	 */
	public boolean isFailWriteNfcTag(Intent inIntent){
		boolean isFailWriteTag = false;

		if(inIntent == null) return isFailWriteTag;

		String nfcAction = inIntent.getAction();
		if(NfcAdapter.ACTION_TECH_DISCOVERED.equals(nfcAction)){			

			NfcTransceiveManager manager = NfcTransceiveManager.getInstance();

			if(! manager.checkNfcDataByUsingTransceive(inIntent)){
				isFailWriteTag = true;	
			}
			else{
			}

		}

		return isFailWriteTag;
	}
	
	/**
	 * Scans the whole tech list, so the last of NfcA, NfcB or NfcF listed wins. Returns -1 when
	 * none of them appear.
	 */
	private int checkNFCType(Tag nfcTag) {
		String[] techList = nfcTag.getTechList();
		int nfcTech = -1;
		for(String tech : techList ) {
			if(tech.equals("android.nfc.tech.NfcB")) {
				nfcTech = TECH_NFC_B;
			}else if(tech.equals("android.nfc.tech.NfcF")) {
				nfcTech = TECH_NFC_F;
			}else if(tech.equals("android.nfc.tech.NfcA")) {
				nfcTech = TECH_NFC_A;
			}	
		}
		return nfcTech;
	}

	long mNdefWriteTime = 0;

	/**
	 * Writes through Ndef when the tag supports it, otherwise formats the tag through
	 * NdefFormatable with the message. A failure to connect, write or format returns false. A
	 * failure to close is ignored, so true means the write or format itself finished.
	 */
	private boolean wirteNDEFMessage(NdefMessage msgs, Tag nfcTag) {
		boolean result = false;
		TagTechnology tag = (Ndef) Ndef.get(nfcTag);
		if (null == tag) {
			// If the tag supports neither technology, tag is null here, and the exception thrown
			// by connect is caught, returning false.
			tag = (NdefFormatable) NdefFormatable.get(nfcTag);
			try {
				tag.connect();
				((NdefFormatable) tag).format(msgs);
			} catch (Exception e) {
				return result;
			}
			try {
				tag.close();
			} catch (Exception e) {
			}
			result = true;
		} else {
			try{
				tag.connect();
			}
			catch (Exception e) {
				e.printStackTrace();
				Log.e("NFC", "writeData Exception", e);
				return result;
			}
			try {
				Log.d("NFC", "writeData");
				// mNdefWriteTime holds the duration of the last successful Ndef write in
				// milliseconds. The format path does not update it.
				long ms = System.currentTimeMillis();
				((Ndef) tag).writeNdefMessage(msgs);
				long ms2 = System.currentTimeMillis();
				mNdefWriteTime = ms2 - ms;
			} catch (Exception e) {
				e.printStackTrace();
				Log.e("NFC", "writeData Exception", e);
				return result;
			}
			try {
				tag.close();
			} catch (Exception e) {
			}
			result = true;
		}
		return result;
	}
	
	/**
	 * The payload is the prefix code byte followed by the URI as US-ASCII. For example, rtd 0x03
	 * with "x" gives {0x03,'x'}. The record ID is empty.
	 */
	private NdefRecord createNDEFRecordUri(byte rtd, Uri uri) {
		byte[] uriField = null;
		uriField = uri.toString().getBytes(Charset.forName("US-ASCII"));
		byte[] userMarker = {rtd};	//先頭に識別子が必要;
        byte[] payload = new byte[uriField.length + 1]; //plus a byte for the URI prefix
        System.arraycopy(userMarker, 0, payload, 0, userMarker.length);
        System.arraycopy(uriField, 0, payload, 1, uriField.length);
        NdefRecord rtdUriRecord = new NdefRecord(NdefRecord.TNF_WELL_KNOWN, NdefRecord.RTD_URI, new byte[0], payload);
        return rtdUriRecord;
	}

	/**
	 * Builds a record of maxPayload+1 bytes: the prefix code, then raw byte values 0 to 9
	 * repeating. With maxPayload 12, the bytes after the prefix are 0,1,…,9,0,1.
	 */
	private NdefRecord createNDEFRecordUri(byte rtd, int maxPayload) {

		byte[] uriField = new byte[maxPayload+1];
		uriField[0] = rtd;	//先頭に識別子が必要;

		for(int i=1;i<=maxPayload;i++){
			uriField[i] = (byte)((i-1)%10);
		}

		NdefRecord rtdUriRecord = new NdefRecord(NdefRecord.TNF_WELL_KNOWN, NdefRecord.RTD_URI, new byte[0], uriField);
		return rtdUriRecord;
	}

	/**
	 * Wraps the single record in a one-record message and returns wirteNDEFMessage's result.
	 */
	public boolean writeNDEFUri(byte rtd, Uri uri, Tag nfcTag) {
		NdefRecord ndefRecord = createNDEFRecordUri(rtd, uri);
        NdefRecord[] records = { ndefRecord };
        NdefMessage msgs = new NdefMessage(records);
		return wirteNDEFMessage(msgs, nfcTag);
	}

	/**
	 * Reads the count saved by NfcTestActivity (default "10") and lists 1 up to count-1, each
	 * followed by a comma. A count of 10 gives "&_test=1,2,3,4,5,6,7,8,9,". A non-numeric count
	 * throws NumberFormatException.
	 */
	private String getTestString() {
		SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(mActivity.getApplicationContext());
		String countText = sPref.getString(TheApp.PREF_KEY_NFC_TEST_COUNT, "10" );
		
		String result = "&_test=";
		int max = Integer.parseInt(countText);
		for(int i = 1; i<max; i++){
			result += String.format("%d,",i);
		}
		return result;
	}
	
	public String getEosRemoteWriteUri() {
		
		// URLEncoder turns spaces into "+", so they are replaced to keep them as %20; "my cam"
		// becomes "my%20cam". The result starts at "://?" with no scheme, and "_id" carries the
		// upper-cased initiator GUID, not the BSSID read from the tag.
		String enc_ssid = URLEncoder.encode(mAutoCameraConnectSsid).replace("+", "%20");
		String guid = EOSCore.getInstance().getInitiatorGUID().toString();
		guid = guid.toUpperCase();

		StringBuilder builder = new StringBuilder();
		builder.append("://?");
		builder.append("vsn=1.1");
		builder.append("&");
		builder.append("pdt=sd");
		builder.append("&");
		builder.append("_id="+guid);
		builder.append("&");
		builder.append("_ssid="+enc_ssid);
					
		String nKeyStr = mAutoCameraConnectPass;
		builder.append("&");
		builder.append("_nkey="+nKeyStr);	

		return builder.toString();
	}

	/**
	 * Returns 0 unless the last read left the status NG. Even then, only the NFC-disabled and
	 * no-card infos map to error codes; NG_NO_BATTERY and NG_NO_ERROR also give 0.
	 */
	public int checkCameraState() {
		int err = 0;
		if(mDeviceStatus == DeviceStatus.DEVICE_STATE_NG){
			switch (mDeviceNGInfo) {
			case NG_NFC_DISABLE:
				err = TheApp.ERR_NFC_DISABLED;
				break;
			case NG_NO_CARD:
				err = TheApp.ERR_NO_CARD;	//sdカード抜き検知
				break;

			default:
				break;
			}
		}
		return err;
	}
}

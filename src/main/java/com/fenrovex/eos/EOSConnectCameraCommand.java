/*
 * Connects to a camera by one of three routes and leaves the result in mConnectedCamera.
 * mIsDirectConnect selects a direct PTP/IP connect. Otherwise an identifier containing "USBID"
 * selects the USB route, and any other identifier is treated as a MAC address for UPnP discovery.
 * The setters change how the checks run inside executeCommand, so they must be called before it
 * executes. Every failure is turned into an EOSException or another exception and stored in mError
 * instead of being thrown to the caller.
 */
package com.fenrovex.eos;

import android.annotation.SuppressLint;
import android.os.Build;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * カメラに接続するコマンド
 * 
 */
class EOSConnectCameraCommand extends EOSCommand {

	/**
	 * カメラ識別子<br>
	 */
	private String mCameraIdentifier;

	/**
	 * モバイル端末機名
	 */
	private String mMobileDevName;

	/**
	 * イニシエータGUID
	 */
	private String mInitiatorGUID;

	/**
	 * 接続したカメラ
	 */
	public EOSCamera mConnectedCamera;

	/**
	 * 無線に接続しているか<br>
	 * 1:接続している それ以外:接続していない
	 */
	private int mWirelessConnect;

	/**
	 * 対応カメラチェックを無視
	 */
	private int mIgnoreSupportCamera;

	/**
	 * Direct接続かどうか
	 */
	private boolean mIsDirectConnect;

	/**
	 * コンストラクタ
	 * 
	 * @param inCameraIdentifier
	 *            カメラ識別子
	 * @param inMobileDevName
	 *            モバイル端末機名
	 * @param inInitiatorGUID
	 *            イニシエータGUID
	 */
	public EOSConnectCameraCommand(String inCameraIdentifier,
			String inMobileDevName, String inInitiatorGUID) {
		// Registered only under the generic Command ID, so the processor's CameraCommand event
		// polling never applies to it.
		super(EnumSet.of(EOSCommand.EOS_CommandID.Command));
		mCameraIdentifier = inCameraIdentifier;
		mMobileDevName = inMobileDevName;
		mInitiatorGUID = inInitiatorGUID;
		mConnectedCamera = null;
		mWirelessConnect = 0;
		mIgnoreSupportCamera = 0;
		mIsDirectConnect = false;
	}

	/**
	 * アップーPnPコネクト情報を取得します。
	 * 
	 * @param inUPnPCameraRef
	 *            アップPnPカメラ参照
	 * @return アップPnPコネクト情報
	 */
	private Map<String, Object> getUPnPConnectionInfoFromCamera(
			int inUPnPCameraRef) {
		Map<String, Object> result = new HashMap<String, Object>();
		SDK.ObjectContainer objectContainer;
		int sdkError = 0;
		objectContainer = new SDK.ObjectContainer();
		// If the device info cannot be read, an empty map is returned, and a MAC lookup on it
		// gives null.
		sdkError = SDK.EdsGetUPnPDeviceInfo(inUPnPCameraRef, objectContainer);

		if (sdkError == 0) {
			SDK.UPnPDeviceInfo deviceInfo = (SDK.UPnPDeviceInfo) objectContainer
					.getObject();
			result.put("EOS_DETECT_CAMERA_NAME", deviceInfo.mFriendlyName);
			result.put("EOS_DETECT_CAMERA_MAC_ADDRESS", deviceInfo.mMacAddress);
			result.put("EOS_DETECT_CAMERA_IP_ADDRESS", deviceInfo.mIPAddress);
			result.put("EOS_DETECT_CAMERA_NICK_NAME", deviceInfo.mNickName);

			// イニシエーターGUIDが一致するかどうか（一致しない場合、ペアリング済みとして設定する）
			boolean result2 = true;

			// 新仕様のイニシエーターGUIDで比較。
			if (EOSCore.isSupportOldInitiatorGUID(deviceInfo.mInitiatorUUID,
					this.mInitiatorGUID) == false) {

				byte[] thisInitiatorGUID = EOSCore
						.getGUIDStringToByteArray(this.mInitiatorGUID);

				// Compares the first 16 bytes and stops at the first difference; any difference
				// sets the pairing flag to true.
				for (int i = 0; result2 && i < 16; i++) {
					if (thisInitiatorGUID[i] == deviceInfo.mInitiatorUUID[i]) {
						result2 = true;
					} else {
						result2 = false;
					}
				}
			}

			result.put("EOS_DETECT_CAMERA_PAREING", !result2);
		}

		return result;
	}

	/**
	 * EOSカメラを取得します
	 * 
	 * @return EOSカメラ
	 */
	public EOSCamera getEosCamera() {
		return mConnectedCamera;
	}

	/**
	 * コマンドを実行します
	 */
	@SuppressLint("NewApi")
	@Override
	public void executeCommand() {
		// Direct接続・WiFi接続・USB接続で処理を分ける
		try {
			if (mIsDirectConnect) {
				// The direct route builds the camera with a null property map, unlike the other
				// two routes.
				EOSException.throwIfSDKError_(SDK.EdsDirectConnectPtpipCamera(
						this.mCameraIdentifier, this.mMobileDevName,
						EOSCore.getGUIDStringToByteArray(this.mInitiatorGUID)));

				mConnectedCamera = new EOSCamera(null);
				EOSException
						.throwIf_(
								mConnectedCamera.connect().getErrorID() != 0,
								new EOSError(
										EOSError.ErrorType.EOS_ERR_TYPE_SDK,
										268435714));
			} else {
				if (mCameraIdentifier.matches(".*USBID.*") == false) {
					// WiFi接続の場合
					Map<String, Object> convertedPropertyInfo = null;
					int resultCameraRef = 0;

					SDK.ObjectContainer objectContainer = new SDK.ObjectContainer();
					EOSException
							.throwIfSDKError_(SDK.EdsGetUPnPCameraList(objectContainer));
					// Each child of the UPnP list is examined in turn; non-matching children are
					// released in the loop, and the matching one is kept for pairing.
					int cameraRef = objectContainer.getObjectRef();

					EOSException.throwIfSDKError_(SDK.EdsGetChildCount(
							cameraRef, objectContainer));
					int cameraCount = objectContainer.getInteger();

					for (int i = 0; i < cameraCount; i++) {
						EOSException.throwIfSDKError_(SDK.EdsGetChildAtIndex(
								cameraRef, i, objectContainer));
						int tempCameraRef = objectContainer.getObjectRef();

						Map<String, Object> convertedPropertyInfo2 = this
								.getUPnPConnectionInfoFromCamera(tempCameraRef);
						// The identifier is compared with each camera's MAC address, and the first
						// equal one wins.
						if (this.mCameraIdentifier
								.equals(convertedPropertyInfo2
										.get("EOS_DETECT_CAMERA_MAC_ADDRESS")) == true) {
							resultCameraRef = tempCameraRef;
							convertedPropertyInfo = convertedPropertyInfo2;
							break;
						}

						SDK.EdsRelease(tempCameraRef);
					}

					SDK.EdsRelease(cameraRef);
					// A camera ref of 0 is treated as meaning that no discovered camera matched.
					EOSException
							.throwIf_(
									(resultCameraRef == 0),
									new EOSError(
											EOSError.ErrorType.EOS_ERR_TYPE_SDK,
											268435715));

					SDK.ObjectContainer o = new SDK.ObjectContainer();
					EOSException.throwIfSDKError_(SDK.EdsGetUPnPDeviceInfo(
							resultCameraRef, o));
					SDK.UPnPDeviceInfo info = (SDK.UPnPDeviceInfo) o.getObject();

					SDK.ObjectContainer status = new SDK.ObjectContainer();
					// The support check is skipped for a wireless connection whose device reports
					// USB ID 0; a status with no object also skips it.
					if ((info.mUsbId == 0) && (mWirelessConnect == 1)) {
						// 何もしない
					} else {
						EOSException.throwIfSDKError_(SDK.EdsIsSupportCamera(
								info.mUsbId, status));
						if (status.getObject() != null) {
							int state = status.getInteger();

							/* チェックを無視する場合は対応カメラとみなす */
							state = (mIgnoreSupportCamera != 0) ? 1 : state;
							EOSException
									.throwIf_(
											state != 1,
											new EOSError(
													EOSError.ErrorType.EOS_ERR_TYPE_SDK,
													268435716));
						}
					}

					byte[] initiatorByte;
					// 旧仕様のイニシエーターGUIDの場合は文字列のバイト列を使用する。
					if (EOSCore.isSupportOldInitiatorGUID(info.mInitiatorUUID,
							this.mInitiatorGUID) == true) {
						initiatorByte = this.mInitiatorGUID.getBytes();
					} else {
						initiatorByte = EOSCore
								.getGUIDStringToByteArray(this.mInitiatorGUID);
					}
					EOSException
							.throwIf_(
									SDK.EdsPairingUPnPCamera(resultCameraRef,
											mMobileDevName, initiatorByte) != 0,
									new EOSError(
											EOSError.ErrorType.EOS_ERR_TYPE_SDK,
											268435715));

					SDK.EdsRelease(resultCameraRef);

					// The camera carries the map of the matched device, the same keys that
					// getUPnPConnectionInfoFromCamera fills.
					mConnectedCamera = new EOSCamera(convertedPropertyInfo);
					EOSException
							.throwIf_(
									mConnectedCamera.connect().getErrorID() != 0,
									new EOSError(
											EOSError.ErrorType.EOS_ERR_TYPE_SDK,
											268435714));
				} else {
					// Below API level 14 the USB route does nothing, so mConnectedCamera stays
					// null and no error is set here.
					if (Build.VERSION.SDK_INT >= 14) {
						// USB接続の場合
						String[] usbArray = mCameraIdentifier.split(":");
						String productId = null;

						// The second ':'-separated part is parsed as hex, so "USBID:1a" gives
						// product ID 26; a parse failure falls through to UNKNOWNERROR.
						if (2 <= usbArray.length) {
							productId = usbArray[1];

							SDK.ObjectContainer status = new SDK.ObjectContainer();
							EOSException.throwIfSDKError_(SDK.EdsIsSupportCamera(
									Integer.parseInt(productId, 16), status));
							if (status.getObject() != null) {
								int state = status.getInteger();

								/* チェックを無視する場合は対応カメラとみなす */
								state = (mIgnoreSupportCamera != 0) ? 1 : state;
								EOSException
										.throwIf_(
												state != 1,
												new EOSError(
														EOSError.ErrorType.EOS_ERR_TYPE_SDK,
														268435716));
							}

							Map<String, Object> map = new HashMap<String, Object>();

							SDK.USBDeviceInfo info = EOSCore.getInstance()
									.getUSBDeviceInfo(productId);
							// When no USB info is found, the camera is still built with an empty
							// map.
							if (info != null) {
								map.put("EOS_DETECT_CAMERA_NAME", info.mDeviceName);
								map.put("EOS_DETECT_CAMERA_USB_ID",
										String.format("%x", info.mProductId));
								map.put("EOS_DETECT_CAMERA_MAC_ADDRESS", "");
								map.put("EOS_DETECT_CAMERA_IP_ADDRESS", "");
								map.put("EOS_DETECT_CAMERA_NICK_NAME", "");
							}
							mConnectedCamera = new EOSCamera(map);
							EOSException
									.throwIf_(
											mConnectedCamera.connect().getErrorID() != 0,
											new EOSError(
													EOSError.ErrorType.EOS_ERR_TYPE_SDK,
													268435714));

						}
					}
				}
			}
		} catch (EOSException e) {
			mError = e.getError();
		} catch (Exception e) {
			// Any non-EOS exception, such as a failed hex parse, is reduced to UNKNOWNERROR.
			mError = EOSError.UNKNOWNERROR;
		}
	}

	/**
	 * Only the value 1 counts as wireless, and it matters only for the support-check skip in the
	 * UPnP route.
	 */
	public void setWirelessConnects(int inWirelessConnect) {
		this.mWirelessConnect = inWirelessConnect;
	}

	/**
	 * 対応カメラチェックを無視する
	 */
	public void setIgnoreSupportCamera(int inIgnoreSupportCamera) {
		this.mIgnoreSupportCamera = inIgnoreSupportCamera;
	}

	/**
	 * Direct接続かどうか
	 * 
	 * @param inIsDirectConnect
	 *            true:direct接続 / false:direct接続ではない
	 */
	public void setDirectConnect(boolean inIsDirectConnect) {
		this.mIsDirectConnect = inIsDirectConnect;
	}

}

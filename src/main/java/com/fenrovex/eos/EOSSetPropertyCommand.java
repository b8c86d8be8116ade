/*
 * Writes one camera property by turning the property's data type into an SDK type code and passing
 * the value to EdsSetPropertyData. Custom functions supply both the value list and the parameter
 * id. Any failure is stored in mError.
 */
package com.fenrovex.eos;

import java.util.EnumSet;
import java.util.List;

class EOSSetPropertyCommand extends EOSCameraCommand {
	protected int mPropertyID;
	protected int mParam;
	protected EOSProperty.EOSDataType mDataType;
	protected Object mData;

	public EOSSetPropertyCommand(EOSCamera inCamera, int inPropertyID, EOSProperty.EOSDataType inDataType, Object inData) {

		// The command is tagged with both the CameraCommand and SetPropertyCommand ids.
		super(inCamera, EnumSet.of(EOSCommand.EOS_CommandID.CameraCommand, EOSCommand.EOS_CommandID.SetPropertyCommand));
		mPropertyID = inPropertyID;
		mDataType = inDataType;
		mData = inData;
		// The parameter stays 0 unless the custom-function branch replaces it.
		mParam = 0;
	}

	public int getPropertyID() {
		return mPropertyID;
	}

	@Override
	public void executeCommand() {
		try {
			int errCode;
			int dataType = 0;
			Object data = mData;

			// map the property data type to the SDK data type; 0 means not settable
			switch (mDataType) {
				case EOS_DATA_TYPE_UINT32:
					dataType = 9;
					break;
				case EOS_DATA_TYPE_DATE:
					dataType = 23;
					break;
				case EOS_DATA_TYPE_POINT:
					dataType = 21;
					break;
				// A custom function sends its value list in place of the wrapper object and its id
				// as the parameter; a null or empty list raises SDK error 268435971 before
				// anything is sent.
				case EOS_DATA_TYPE_CUSTOM_FUNCTION:
					dataType = 36;
					data = ((EOSData.EOSCustomFunction) mData).getValue();
					EOSException.throwIfNull_(data, new EOSError(EOSError.ErrorType.EOS_ERR_TYPE_SDK, 268435971));
					EOSException.throwIf_(((List) data).size() == 0,
							new EOSError(EOSError.ErrorType.EOS_ERR_TYPE_SDK, 268435971));
					mParam = ((EOSData.EOSCustomFunction) mData).getId();
					break;
				case EOS_DATA_TYPE_NFC_APPLIINFO:
					// This type is sent with code -1 and the unchanged data.
					dataType = -1;
					break;
				default:
					break;
			}

			// Types that fall into the default case leave the code at 0, so nothing is sent and
			// mError is not changed.
			if (0 != dataType) {
				errCode = SDK.EdsSetPropertyData(mCamera.getCameraRef(), mPropertyID, mParam, dataType, data);
				EOSException.throwIfSDKError_(errCode);
			}
		} catch (EOSException ex) {
			mError = ex.getError();
		} catch (Exception ex) {
			mError = EOSError.UNKNOWNERROR;
		}
	}
}

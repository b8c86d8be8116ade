/*
 * Holds the value of one camera property. The ID and data type are fixed at construction. The
 * value, the available list and the access flag can be replaced at any time through
 * package-private setters. newInstanceProperty is the public way to build a property that already
 * holds a value.
 */
package com.fenrovex.eos;

import java.util.ArrayList;

/**
 * A camera property: its ID, data type, current value and the values the camera allows.
 */
public class EOSProperty {
    /**
     * Data type of a property value. EOSSetPropertyCommand maps it to the SDK's type code.
     */
    public enum EOSDataType {
        EOS_DATA_TYPE_UNKNOWN,
        EOS_DATA_TYPE_UINT32,
        EOS_DATA_TYPE_DATE,
        EOS_DATA_TYPE_POINT,
        EOS_DATA_TYPE_ARRAY,
        EOS_DATA_TYPE_CUSTOM_FUNCTION,
        EOS_DATA_TYPE_LIVEVIEW_STATE,
        EOS_DATA_TYPE_NFC_APPLIINFO
    }

    private final int mPropertyID;
    private final EOSDataType mDataType;
    /**
     * These fields are volatile, so a value set on one thread is seen on another without locking.
     * Each field is read and written only as a whole reference.
     */
    private volatile Object mData;
    /**
     * The list reference is stored as given and returned as is, so every caller shares the same
     * list object.
     */
    private volatile ArrayList<Object> mAvailList;
    private volatile Integer mPropAccess;

    EOSProperty(int inPropertyID, EOSDataType inDataType) {
        mPropertyID = inPropertyID;
        mDataType = inDataType;
    }

    /**
     * Creates a property holding a value, to be written with EOSCamera.setPropertyData.
     */
    public static EOSProperty newInstanceProperty(int inPropertyID, EOSDataType inDataType, Object inData) {
        EOSProperty prop = new EOSProperty(inPropertyID, inDataType);
        prop.setData(inData);
        return prop;
    }

    public int getPropertyID() {
        return mPropertyID;
    }

    EOSDataType getDataType() {
        return mDataType;
    }

    public Object getData() {
        return mData;
    }

    void setData(Object inData) {
        mData = inData;
    }

    public ArrayList<Object> getAvailList() {
        return mAvailList;
    }

    void setAvailList(ArrayList<Object> inAvailList) {
        mAvailList = inAvailList;
    }

    void setPropAccess(Integer inPropAccess) {
        mPropAccess = inPropAccess;
    }
}

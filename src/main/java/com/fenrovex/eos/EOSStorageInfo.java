/*
 * Wraps one native storage-volume handle and the storage details read from it. The constructor
 * retains the handle and sets defaults (SD card, access error, not in camera), and setVolumeInfo
 * later replaces those defaults from an SDK.VolumeInfo. When the object is collected, finalize
 * releases the handle, so each retain is paired with one release. The catalog flag is separate
 * state guarded by the instance lock.
 */
package com.fenrovex.eos;

public class EOSStorageInfo
{
    EOSStorageInfo(int inVolumeRef,int inStorageId)
    {
        // These defaults stay until setVolumeInfo runs, so a new instance reports itself as not
        // present in the camera.
        mVolumeRef     = inVolumeRef;
        //インタフェースを利用するオブジェクトを格納する際は参照カウントをインクリメントする
        SDK.EdsRetain( mVolumeRef );
        //初期化
        mStorageType   = EOSStorageType.EOS_STORAGE_SD;
        mAccess        = EOSAccessType.EOS_ACCESS_ERROR;
        mIsStorageInCamera = false;
        mHasCatalog = false;
        mStorageId = inStorageId;
    }

    public EOSStorageType getStorageType()
    {
        return mStorageType;
    }

    public EOSAccessType getAccess()
    {
        return mAccess;
    }

    public boolean isStorageInCamera()
    {
        return mIsStorageInCamera;
    }

    int getVolumeRef()
    {
        return mVolumeRef;
    }

    /**
     * Stores the new handle as given, with no retain or release here; finalize releases whichever
     * nonzero handle is held at collection time.
     */
    void setVolumeRef(int inVolumeRef)
    {
        mVolumeRef = inVolumeRef;
    }

    public int getStorageId()
    {
        return mStorageId;
    }

    /**
     * Both catalog accessors lock this instance, so the flag is written and read under the same
     * monitor.
     */
    synchronized void setHasCatalog(boolean inHasCatalog)
    {
        mHasCatalog = inHasCatalog;
    }

    synchronized boolean hasCatalog()
    {
        return mHasCatalog;
    }

    /**
     * Labels must match exactly and case-sensitively; any other label, such as an empty one or
     * "cf", falls back to SD.
     */
    void setVolumeInfo(SDK.VolumeInfo inInfo)
    {
        // ボリュームラベルからストレージ種別を判定する
        if ( inInfo.mVolumeLabel.equals("CF") )
        {
            mStorageType = EOSStorageType.EOS_STORAGE_CF;
        }
        else if ( inInfo.mVolumeLabel.equals("CF1") )
        {
            mStorageType = EOSStorageType.EOS_STORAGE_CF1;
        }
        else if ( inInfo.mVolumeLabel.equals("CF2") )
        {
            mStorageType = EOSStorageType.EOS_STORAGE_CF2;
        }
        else if ( inInfo.mVolumeLabel.equals("HDD") )
        {
            mStorageType = EOSStorageType.EOS_STORAGE_HDD;
        }
        else
        {
            mStorageType = EOSStorageType.EOS_STORAGE_SD;
        }

        // Raw access codes 0, 1 and 2 map to read, write and read/write; any other value, for
        // example 5, maps to the error state.
        if ( inInfo.mAccess == 0 )
        {
            mAccess = EOSAccessType.EOS_ACCESS_READ;
        }
        else if ( inInfo.mAccess == 1 )
        {
            mAccess = EOSAccessType.EOS_ACCESS_WRITE;
        }
        else if ( inInfo.mAccess == 2 )
        {
            mAccess = EOSAccessType.EOS_ACCESS_READWRITE;
        }
        else
        {
            mAccess = EOSAccessType.EOS_ACCESS_ERROR;
        }
        // The in-camera flag depends only on the access result: code 2 gives READWRITE and true,
        // while code 7 gives ERROR and false.
        mIsStorageInCamera = (mAccess == EOSAccessType.EOS_ACCESS_ERROR)
                ? false : true;
    }

    @Override
    protected void finalize()
            throws Throwable
    {
        try
        {
            // A zero handle means nothing is held; clearing the field after release stops a
            // repeated finalize from releasing the same handle twice.
            if ( mVolumeRef != 0 )
            {
                //オブジェクトインタフェースを利用できなくなった際は参照カウントをデクリメントする
                SDK.EdsRelease(mVolumeRef);
                mVolumeRef = 0;
            }
        }
        finally
        {
            super.finalize();
        }
    }

    public enum EOSStorageType
    {
        //! SDメモリーカード
        EOS_STORAGE_SD,

        //! コンパクトフラッシュ
        EOS_STORAGE_CF,

        //! CFスロット1
        EOS_STORAGE_CF1,

        //! CFスロット2
        EOS_STORAGE_CF2,

        //! 内蔵HDD
        EOS_STORAGE_HDD
    }

    public enum EOSAccessType
    {
        //! 読み出しアクセス
        EOS_ACCESS_READ,

        //! 書き込みアクセス
        EOS_ACCESS_WRITE,

        //! 読み出し/書き込みアクセス
        EOS_ACCESS_READWRITE,

        //! 読み書き不可
        EOS_ACCESS_ERROR
    }

    private EOSStorageType mStorageType;

    private EOSAccessType  mAccess;

    private boolean        mIsStorageInCamera;

    private int            mStorageId;

    private int            mVolumeRef;
    private boolean        mHasCatalog;
}

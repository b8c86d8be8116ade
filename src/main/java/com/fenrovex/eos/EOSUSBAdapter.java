/*
 * Connects USB cameras seen by Android's USB host API to the native SDK. initialize must run
 * first: it sets the UsbManager and the maps, registers the static sendDataHandler and
 * receiveDataHandler as the SDK's write and read callbacks, and listens for permission and detach
 * broadcasts. detectUSBCamera and the permission receiver probe each permitted candidate over MTP
 * and keep a map from MtpDeviceInfo to UsbDevice. openUsbDevice opens one device's bulk endpoints
 * as the current EOSDevice and attaches it to the SDK, after which SDK traffic flows through the
 * static handlers. A detach closes the matching current device and triggers a rescan.
 */
package com.fenrovex.eos;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.mtp.MtpDevice;
import android.mtp.MtpDeviceInfo;
import android.os.Handler;
import android.os.Looper;

import java.util.EventListener;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Queue;

@TargetApi(12)
public class EOSUSBAdapter {

	/**
	 * The same action string builds the permission PendingIntent and the receiver's IntentFilter,
	 * so the permission answer is delivered back to mUsbReceiver.
	 */
	private static final String ACTION_USB_PERMISSION = "com.fenrovex.eos.USB_PERMISSION";

	private Context mAppContext;
	private UsbManager mUsbManager;

	/**
	 * Holds cameras that were probed successfully, keyed by their MTP device info. Presence of a
	 * UsbDevice is tested with containsValue, which scans every entry. The map's monitor also
	 * serializes probing between detectUSBCamera and the receiver.
	 */
	private HashMap<MtpDeviceInfo, UsbDevice> mAttachedCameraSet;
	/**
	 * Scratch map, refilled on each detectUSBCamera call with entries whose device is missing from
	 * the latest scan.
	 */
	private HashMap<MtpDeviceInfo, UsbDevice> mDetachedCameraSet;

	private EOSDevice mCurrentDevice;

	/**
	 * Created eagerly with every field null; nothing here works until initialize has run.
	 */
	private static final EOSUSBAdapter sInstance = new EOSUSBAdapter();

    private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // When permission is granted, the device is probed the same way detectUSBCamera probes
            // it, and a detection event fires afterwards even if the device was already
            // registered; a denied permission does nothing.
            if (ACTION_USB_PERMISSION.equals(action))
            {
                synchronized (this)
                {
                    UsbDevice usbDevice = (UsbDevice) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false))
                    {
                        if (usbDevice != null)
                        {
                            synchronized(mAttachedCameraSet)
                            {
                                if( !mAttachedCameraSet.containsValue(usbDevice) )
                                {
                                    UsbDeviceConnection connection = mUsbManager.openDevice(usbDevice);
                                    if( connection != null )
                                    {
                                        MtpDevice mtpDevice = new MtpDevice(usbDevice);
                                        // The MTP session is used only to read the device info; it
                                        // and the connection are closed before leaving, so
                                        // openEOSDevice can later open the device afresh. If open
                                        // or getDeviceInfo fails, the device stays out of the map
                                        // and a later scan tries again.
                                        boolean result = mtpDevice.open(connection);
                                        if( result )
                                        {
                                            MtpDeviceInfo deviceInfo = mtpDevice.getDeviceInfo();
                                            if( deviceInfo != null )
                                            {
                                                mAttachedCameraSet.put(deviceInfo, usbDevice);
                                            }
                                            mtpDevice.close();
                                        }
                                        connection.close();
                                    }
                                }
                                notityDetectedUsbCamera();
                            }
                        }
                    }
                }
            }
            else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action))
            {
                UsbDevice usbDevice = (UsbDevice) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                if (usbDevice != null)
                {
                    close( usbDevice );
                }
            }
        }
    };

    public final static EOSUSBAdapter getInstance()
    {
        return sInstance;
    }

    public void initialize(Context context)
    {
        // The manager and maps must be set before the receiver is registered, because the receiver
        // uses both as soon as a broadcast arrives.
        mAppContext = context;
        mUsbManager = (UsbManager) mAppContext.getSystemService(Context.USB_SERVICE);

        mCurrentDevice = null;

        mAttachedCameraSet = new HashMap<MtpDeviceInfo, UsbDevice>();
        mDetachedCameraSet = new HashMap<MtpDeviceInfo, UsbDevice>();

        // The callbacks are named by class path and method name strings, which must stay in step
        // with the static sendDataHandler and receiveDataHandler below.
        SDK.EdsSetWriteDataUSBHandler("com/fenrovex/eos/EOSUSBAdapter", "sendDataHandler", this);
        SDK.EdsSetReadDataUSBHandler("com/fenrovex/eos/EOSUSBAdapter", "receiveDataHandler", this);

        /* 接続許可要求イベントの登録 */
        IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        context.registerReceiver(mUsbReceiver, filter);
    }

    /**
     * Devices without permission are not probed in this pass; they get a permission request later,
     * and a grant brings them in through mUsbReceiver.
     */
    public boolean detectUSBCamera()
    {
        final Queue<UsbDevice> deviceList = getSupportCanonCameraList();
        int oldSize;

        /*
         * 許可済みで未登録のデバイスはConnectionを生成してMTPのデバイス情報を取得し、即Closeする。
         * 接続中のデバイスのリストと再度比較し、存在しないデバイスの情報を削除する。
        **/

       synchronized(mAttachedCameraSet)
       {
            // The size before the scan decides whether listeners are told. For example, 1 camera
            // before and 2 after fires the event, but one device leaving while another arrives in
            // the same scan leaves the size unchanged and fires nothing.
            oldSize = mAttachedCameraSet.size();

           for( UsbDevice usbDevice : deviceList )
           {
               if( mUsbManager.hasPermission(usbDevice) )
               {
                   if( !mAttachedCameraSet.containsValue(usbDevice) )
                   {
                       UsbDeviceConnection connection = mUsbManager.openDevice(usbDevice);
                       if( connection != null )
                       {
                           MtpDevice mtpDevice = new MtpDevice(usbDevice);
                           boolean result = mtpDevice.open(connection);
                           if( result )
                           {
                               MtpDeviceInfo deviceInfo = mtpDevice.getDeviceInfo();
                               if( deviceInfo != null )
                               {
                                   mAttachedCameraSet.put(deviceInfo, usbDevice);
                               }
                               mtpDevice.close();
                           }
                           connection.close();
                       }
                   }
               }
           }

           // Removal takes two passes because deleting from mAttachedCameraSet while iterating its
           // keySet would throw ConcurrentModificationException; the first pass only collects
           // entries whose device is absent from the current scan.
           mDetachedCameraSet.clear();

           for( MtpDeviceInfo deviceInfo : mAttachedCameraSet.keySet() )
           {
               UsbDevice usbDevice = mAttachedCameraSet.get(deviceInfo);
               if( !deviceList.contains(usbDevice) ) // The device is no longer connected
               {
                   mDetachedCameraSet.put(deviceInfo, usbDevice);
               }

           }

           for( MtpDeviceInfo deviceInfo : mDetachedCameraSet.keySet() )
           {
               UsbDevice usbDevice = mDetachedCameraSet.get(deviceInfo);
               if( mAttachedCameraSet.containsValue(usbDevice) )
               {
                   mAttachedCameraSet.remove(deviceInfo);
               }
           }
       }

       /* デバイスの検出状態に応じて通知　*/
       if( oldSize != mAttachedCameraSet.size() )
       {
         // Both steps are posted to the main looper: the event fires first, and 100 ms later a
         // permission request goes out for each scanned device that still lacks permission.
         final Handler handler = new Handler(Looper.getMainLooper());

         handler.postDelayed(new Runnable()
         {
             @Override
             public void run()
             {
                 notityDetectedUsbCamera();

                 handler.postDelayed(new Runnable()
                 {
                     public void run()
                     {
                         for(UsbDevice usbDevice : deviceList)
                         {
                             if(!mUsbManager.hasPermission(usbDevice))
                             {
                                 PendingIntent mPermissionIntent = PendingIntent.getBroadcast(mAppContext, 0,
                                         new Intent(ACTION_USB_PERMISSION), 0);
                                 mUsbManager.requestPermission(usbDevice, mPermissionIntent);
                             }
                         }
                     }
                 }, 100);
             }
         },0);
       }
       // Always returns true; the outcome is reported only through the event.
       return true;
    }

    /**
     * 事前にdetectUSBCameraで検出したカメラの一覧を取得する
     * @return カメラの一覧（UsbDeviceリスト）
     */
    public final HashMap<MtpDeviceInfo , UsbDevice> detectUsbDeviceList( )
    {
        // Returns the adapter's own map rather than a copy, so callers see later additions and
        // removals; the result is null before initialize.
        HashMap<MtpDeviceInfo , UsbDevice> inAttachedCameraSet = null;
        if( mAttachedCameraSet != null )
        {
            synchronized(mAttachedCameraSet)
            {
                inAttachedCameraSet = mAttachedCameraSet;
            }
        }
        return inAttachedCameraSet;
    }

    /**
     * The event carries EOSCore's camera list, not this adapter's map, and is broadcast as a core
     * event.
     */
    private void notityDetectedUsbCamera()
    {
        EOSEvent event = new EOSEvent( EOSEvent.EventID.EOS_EVENT_CAMERA_DETECTED,
                EOSCore.getInstance().getDetectCameraList() );

        EOSEventBroadcaster.getInstance().fireEvent( EOSEvent.EventType.EOS_CORE_EVENT, null, event);
    }

    /**
    *USBデバイスをOpenする<br>
    */
    public int openUsbDevice( String inProductId )
    {
        // The product id is a hex string: "32b4" selects the device whose product id is 0x32b4,
        // which is 12980.
        return open( getUsbDevice(inProductId) );
    }

    /**
     * The lock covers only the read of the reference; the method returns null when no device is
     * open.
     */
    public EOSDevice getCurrnetDevice()
    {
        EOSDevice retDevice = null;
        if( mCurrentDevice != null )
        {
            synchronized (mCurrentDevice)
            {
                retDevice = mCurrentDevice;
            }
        }

       return retDevice;
    }

    /**
     * Returns 0 on success, 2 when the connection cannot be opened, and otherwise the SDK's attach
     * code. The device is made current before the attach call, so the static data handlers can
     * reach it from that point. The product id is formatted as lowercase hex and parsed back in
     * getUSBDeviceInfo: 12980 becomes "32b4" and then 12980 again.
     */
    private int open(UsbDevice inDevice)
    {
       int result = 2;

       EOSDevice eosDevice = new EOSDevice(inDevice,mUsbManager);
       if( eosDevice != null )
       {
           result = eosDevice.openEOSDevice();

           if( result == 0 )
           {
               synchronized (eosDevice)
               {
                   mCurrentDevice = eosDevice;
               }
               //Actual contents of USBDeviceInfo created in an information acquired by the MTP class
               result = SDK.EdsAttachedCameraUSB(mCurrentDevice.getDeviceId(),
                       getUSBDeviceInfo(String.format("%x",mCurrentDevice.getProductId())));

               // A nonzero attach result undoes the open: the current device is cleared and its
               // endpoints and connection are released.
               if( result != 0 )
               {
                   if( mCurrentDevice != null )
                   {
                       synchronized (mCurrentDevice)
                       {
                           mCurrentDevice = null;
                       }
                   }
                   eosDevice.closeConnectEOSDevice();
               }
           }
           else
           {
               if( mCurrentDevice != null )
               {
                   synchronized (mCurrentDevice)
                   {
                       mCurrentDevice = null;
                   }
               }
           }
       }
       return result;
    }

    /**
     * A detach closes the current device only when its device id matches; every detach, matching
     * or not, triggers a rescan. Always returns 0.
     */
    private int close(UsbDevice inDevice)
    {
       int result = 0;
       EOSDevice eosdev = getCurrnetDevice();
       if( eosdev != null )
       {
           if( eosdev.getDeviceId() == inDevice.getDeviceId() )
           {
                eosdev.closeConnectEOSDevice();
           }
       }
       detectUSBCamera();
       return result;
    }

     /**
      * A device qualifies when its vendor id is 1193 and one of its interfaces has class still
      * image, subclass 1 and protocol 1.
      */
     private Queue<UsbDevice> getSupportCanonCameraList()
     {
        Queue<UsbDevice> result = new LinkedList<UsbDevice>();

        HashMap<String,UsbDevice> usbDeviceList = mUsbManager.getDeviceList();

       for( UsbDevice usbDevice : usbDeviceList.values() )
       {
           // Canon のベンダーID
           if( usbDevice.getVendorId() == 1193 )
           {
               int interfaceCount = usbDevice.getInterfaceCount();

               for( int i=0; i < interfaceCount; i++)
               {
                   UsbInterface usbInterface = usbDevice.getInterface(i);
                   // Still Image クラス / サブクラス1 / プロトコル1
                   if( usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_STILL_IMAGE &&
                       usbInterface.getInterfaceSubclass() == 1 &&
                       usbInterface.getInterfaceProtocol() == 1 )
                   {
                       result.add(usbDevice);
                   }
               }
           }
       }
       return result;
    }

    /**
     * Invoked by the native SDK. Returns 2 when no device is current; otherwise returns the
     * bulk-write result, which is the bytes sent or the last failure value after retries.
     */
    protected static int sendDataHandler(int device ,int size ,byte[] data ,int timeOut)
    {
       int result = 2;

       if( getInstance().getCurrnetDevice() != null )
       {
            result = getInstance().getCurrnetDevice().sendDataUSB(size, data, timeOut);
       }

       return result;
    }

    /**
     * The received bytes do not come back through the return value: InputDevice hands them to the
     * SDK with EdsSetReadDataUSB, and this returns only the byte count, or 2 when no device is
     * current.
     */
    protected static int receiveDataHandler(int device ,int size ,int timeOut)
    {
       int result = 2;

       if( getInstance().getCurrnetDevice() != null )
       {
            result = getInstance().getCurrnetDevice().readDataUSB(device, size, timeOut);
       }

       return result;
    }


    /**
     * Returns the first detected device whose product id equals the hex string's value, or null if
     * none matches; a non-hex string makes Integer.parseInt throw NumberFormatException.
     */
    final UsbDevice getUsbDevice( String inProductId )
    {
        UsbDevice usbDevice = null;
        HashMap<MtpDeviceInfo,UsbDevice> cameraList = detectUsbDeviceList();

        for( MtpDeviceInfo deviceInfo : cameraList.keySet() )
        {
            UsbDevice tmpDevice = cameraList.get(deviceInfo);
            if( tmpDevice.getProductId() == Integer.parseInt(inProductId,16) )
            {
                usbDevice = tmpDevice;
                break;
            }
        }

        return usbDevice;
    }


    /**
     * Pairs the MTP model and serial number with the USB product and device ids. The product id is
     * narrowed to short, so ids above 32767 turn negative: 0xB000, which is 45056, becomes -20480.
     * Returns null when no detected device matches.
     */
    SDK.USBDeviceInfo getUSBDeviceInfo( String inProductId )
    {
        SDK.USBDeviceInfo deviceInfo = null;
        HashMap<MtpDeviceInfo,UsbDevice> cameraList = detectUsbDeviceList();

        for( MtpDeviceInfo mptDeviceInfo : cameraList.keySet() )
        {
            UsbDevice tmpDevice = cameraList.get(mptDeviceInfo);
            if( tmpDevice.getProductId() == Integer.parseInt(inProductId,16) )
            {
                deviceInfo = new SDK.USBDeviceInfo();;
                deviceInfo.mDeviceName   = mptDeviceInfo.getModel();
                deviceInfo.mSerialNumber = mptDeviceInfo.getSerialNumber();
                deviceInfo.mProductId    = (short)tmpDevice.getProductId();
                deviceInfo.mDeviceCode   = tmpDevice.getDeviceId();
                break;
            }
        }

        return deviceInfo;
    }

    /**
     * Represents one opened camera. openEOSDevice must return 0 before sends or reads can reach an
     * endpoint, and closeConnectEOSDevice tells the SDK of the detach before releasing everything.
     */
    static class EOSDevice
    {
        final UsbManager mUsbManager;
        private UsbDevice mDevice;
        private UsbDeviceConnection mConnection;
        private OutputDevice mOutputDevice;
        private InputDevice mInputDevice;
        private final int mProductId;
        private final int mDeviceCode;

        public EOSDevice(UsbDevice inUsbDevice,UsbManager inUsbManager)
        {
            mDevice      = inUsbDevice;
            mUsbManager  = inUsbManager;

            mConnection   = null;
            mOutputDevice = null;
            mInputDevice  = null;

            mProductId = mDevice.getProductId();
            mDeviceCode = mDevice.getDeviceId();
        }

        /**
         * Scans every interface's endpoints and keeps only bulk ones; if several share a
         * direction, the last one found wins. A device without bulk endpoints still returns 0,
         * after which sends and reads return 2.
         */
        public int openEOSDevice()
        {
            int result = 0;

            UsbDeviceConnection connection = mUsbManager.openDevice(mDevice);

            if( connection != null )
            {
                mConnection = connection;

                int usbInterfaceCount = mDevice.getInterfaceCount();

                for( int i=0; i < usbInterfaceCount; i++ )
                {
                    UsbInterface usbInterface = mDevice.getInterface(i);

                    for( int j=0; j<usbInterface.getEndpointCount(); j++ )
                    {
                        UsbEndpoint endPoint = usbInterface.getEndpoint(j);

                        switch( endPoint.getType() )
                        {
                        case UsbConstants.USB_ENDPOINT_XFER_BULK:
                            if( endPoint.getDirection() == UsbConstants.USB_DIR_IN )
                            {
                                mInputDevice  = new InputDevice(mConnection,usbInterface,endPoint,mDevice.getDeviceId());
                            }
                            else
                            {
                                mOutputDevice = new OutputDevice(mConnection,usbInterface,endPoint);
                            }
                            break;
                       default:
                           break;
                        }
                    }
                }
            }
            else
            {
                result = 2;
            }
            return result;
        }

        void closeConnectEOSDevice()
        {
            // The SDK is told of the detach before any USB resource is released.
            SDK.EdsDetachedCameraUSB();
            if( mOutputDevice != null )
            {
                synchronized (mOutputDevice)
                {
                    mOutputDevice.release();
                    mOutputDevice = null;
                }
            }
            if( mInputDevice != null )
            {
                synchronized (mInputDevice)
                {
                    mInputDevice.release();
                    mInputDevice = null;
                }
            }
            if( mConnection != null )
            {
                mConnection.close();
                mConnection = null;
            }

            if( mDevice != null )
            {
                mDevice = null;
            }
        }

       /**
        * Returns 2 when openEOSDevice found no bulk-out endpoint or the device has been closed.
        */
       public int sendDataUSB(int size , byte[] data ,int timeOut )
       {
           int result = 2;
           if( mOutputDevice != null )
           {
               result = mOutputDevice.sendDataUSB(size, data, timeOut);
           }
           return result;
       }

       public int readDataUSB(int device , int size ,int timeOut)
       {
           int result = 2;
           if( mInputDevice != null )
           {
               result = mInputDevice.readDataUSB(device,size,timeOut);
           }
           return result;
       }

       public int getDeviceId()
       {
           return mDeviceCode;
       }

       public int getProductId()
       {
           return mProductId;
       }

       /**
        * Wraps the bulk-out endpoint; constructing it claims the interface with force set, which
        * detaches any kernel driver bound to it.
        */
       static class OutputDevice
       {
           private final UsbDeviceConnection mConnection;
           private final UsbInterface mInterface;
           private final UsbEndpoint mEndpointOut;

           public OutputDevice(UsbDeviceConnection inConnection,
                   UsbInterface inInterface,UsbEndpoint inEndpoint)
           {
               mConnection   = inConnection;
               mInterface    = inInterface;
               mEndpointOut  = inEndpoint;
               mConnection.claimInterface(mInterface,true);
           }

           /**
            * Tries up to 5 times while bulkTransfer returns 0 or less, with no pause between
            * tries. For example, results -1, -1, 512 return 512 after three calls, and five
            * failures return the fifth failure value. Returns -1 at once when the connection or
            * endpoint is null.
            */
           public int sendDataUSB( int size ,byte[] data, int timeOut )
           {
               int result = -1;
               int tryCount = 0;

               if( mConnection != null && mEndpointOut != null )
               {
                    do
                    {
                        result = mConnection.bulkTransfer(mEndpointOut,
                                    data,size,timeOut);

                        if( result <= 0 )
                        {
                            tryCount++;
                        }
                    }
                    while( result <= 0 &&
                            mEndpointOut != null &&
                            mConnection != null &&
                            tryCount < 5 );
               }
               return result;
           }

           public void release()
           {
               mConnection.releaseInterface(mInterface);
               mConnection.close();
           }
       }

       static class InputDevice
       {
           private final UsbDeviceConnection mConnection;
           private final UsbInterface mInterface;
           private final UsbEndpoint mEndpointIn;
           private final int mDeviceId;

           private byte[] mReceiveData;

           public InputDevice(UsbDeviceConnection inConnection,
                   UsbInterface inInterface,
                   UsbEndpoint inEndpoint,
                   int inDeviceId)
           {
               this.mConnection   = inConnection;
               this.mInterface    = inInterface;
               this.mEndpointIn   = inEndpoint;
               this.mDeviceId     = inDeviceId;

               // The receive buffer holds 512 maximum-size packets, for example 512 × 512 = 262144
               // bytes, and every read asks for the whole buffer.
               this.mReceiveData  = new byte[mEndpointIn.getMaxPacketSize() * 512];
               this.mConnection.claimInterface(mInterface, true);
           }

           /**
            * Stops after the first read that returns data and forwards those bytes to the SDK
            * tagged with this device's id. Failed reads are retried up to 16 times with a 10 ms
            * sleep between them, adding about 160 ms of sleep beyond the transfer timeouts in the
            * worst case; an interrupted sleep is ignored.
            */
           public int readDataUSB( int device,int size , int timeOut )
           {
               int result = -1;
               int tryCount = 0;

               if( mEndpointIn != null && mConnection != null )
               {
                    do
                    {
                        result = mConnection.bulkTransfer(mEndpointIn,
                                mReceiveData, mReceiveData.length, timeOut);

                        if( result > 0 )
                        {
                            SDK.EdsSetReadDataUSB(mDeviceId, result, mReceiveData);
                        }
                        else if( result <= 0 )
                        {
                            tryCount++;
                            try
                            {
                                Thread.sleep(10);
                            }
                            catch (InterruptedException e)
                            {
                            }
                        }
                    }
                    while( result <= 0 && tryCount < 16 );
               }
               return result;
           }

           public void release()
           {
               mConnection.releaseInterface(mInterface);
               mConnection.close();
           }
       }
    }

    /**
     * Listener contracts for device attach and detach, each given the affected UsbDevice.
     */
    interface EOSDeviceAttachedListener
    {
        void onDeviceAttached( UsbDevice inDevice );
    }

    interface EOSDeviceDetachedListener
    {
        void onDeviceDetached( UsbDevice inDevice );
    }

    /**
     * Listener type for received data delivered as a String.
     */
    public static interface EOSUsbDataReceiveListener extends EventListener 
    {
        void recieveData( String data );
    }
}

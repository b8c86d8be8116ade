/*
 * Every native call reaches state() first, which empties the shared lists and event queue whenever
 * Robolectric has created a new application, so one test's cameras, handles and pending events do
 * not carry into the next. The app sees int handles from ref(), handed out from 0x1001 upward by
 * object identity and looked up again through sObjects; two marker objects stand for the
 * discovered list and the paired list. StandInCamera.Events posts into sQueue with a due time, and
 * deliver() routes each event either to the detect callback or, by its high byte, to the camera's
 * property, object or state handler, the last three only while the camera is in session. A camera
 * joins the paired list through EdsPairingUPnPCamera or EdsDirectConnectPtpipCamera and must be on
 * it for EdsOpenSession to succeed; closing a session removes it and queues LOST. Failures come
 * back as the integer codes declared at the top, not as exceptions, except when a reflected
 * callback throws.
 */
package com.fenrovex.eos;

import android.graphics.Rect;
import android.os.SystemClock;
import android.util.Log;

import com.fenrovex.eos.stub.StandInCamera;
import com.fenrovex.eos.stub.StandInCamera.Item;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.internal.DoNotInstrument;

/**
 * Stands in for the native camera core EDSDKCore (SDK.java's natives): object refs, discovery,
 * pairing, sessions, properties, the card, downloads and live view, talking to the stand-in
 * cameras of com.fenrovex.eos.stub. Callbacks go back to the Java handlers registered by class
 * path and method name; events are queued and delivered from EdsGetEvent on the main thread,
 * except the property burst of EdsOpenSession, which is delivered inside it.
 */
@DoNotInstrument
@Implements(className = "com.fenrovex.eos.SDK", isInAndroidSdk = false)
public class ShadowSDK {

    private static final int OK = 0;
    private static final int NOT_SUPPORTED = 0x07;
    private static final int FILE_NOT_FOUND = 0x22;
    private static final int FILE_WRITE_ERROR = 0x28;
    private static final int ENTRY_NOT_FOUND = 0x42;
    private static final int PROPERTIES_UNAVAILABLE = 0x50;
    private static final int INVALID_PARAMETER = 0x60;
    private static final int INVALID_HANDLE = 0x61;
    private static final int INVALID_INDEX = 0x63;
    private static final int DEVICE_NOT_FOUND = 0x80;
    private static final int OBJECT_NOTREADY = 0xA102;
    private static final int CANCELLED = 0x10000206;
    /** The product ids of the cameras that this core can drive. */
    private static final List<Integer> SUPPORTED_PRODUCTS = Arrays.asList(0x3250);

    /** The SDK's own lists, told apart from cameras and card entries by identity. */
    private static final Object UPNP_LIST = new Object();
    private static final Object CAMERA_LIST = new Object();

    private static final class Catalog {
        final Map<Item, Integer> ratings = new IdentityHashMap<Item, Integer>();
    }

    private static final class Callback {
        final Method method;
        final Object context;

        Callback(String inClassPath, String inMethod, Object inContext) {
            Method found = null;
            try {
                Class<?> c = Class.forName(inClassPath.replace('/', '.'), true, ShadowSDK.class.getClassLoader());
                for (Method m : c.getDeclaredMethods()) {
                    if (m.getName().equals(inMethod)) found = m;
                }
            } catch (ClassNotFoundException e) {
                throw new IllegalArgumentException(inClassPath, e);
            }
            if (found == null) throw new IllegalArgumentException(inClassPath + "." + inMethod);
            found.setAccessible(true);
            method = found;
            context = inContext;
        }

        void call(Object... inArgs) {
            Object[] args = new Object[inArgs.length + 1];
            System.arraycopy(inArgs, 0, args, 0, inArgs.length);
            args[inArgs.length] = context;
            try {
                method.invoke(null, args);
            } catch (InvocationTargetException e) {
                Throwable cause = e.getCause();
                if (cause instanceof RuntimeException) throw (RuntimeException) cause;
                if (cause instanceof Error) throw (Error) cause;
                throw new IllegalStateException(cause);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private static final class Pending {
        final long due;
        final Runnable run;

        Pending(long inDue, Runnable inRun) {
            due = inDue;
            run = inRun;
        }
    }

    private static final Object LOCK = new Object();
    private static final Map<Integer, Object> sObjects = new HashMap<Integer, Object>();
    private static final Map<Object, Integer> sRefs = new IdentityHashMap<Object, Integer>();
    private static int sNextRef = 0x1001;
    private static Object sOwner;
    private static Callback sDetect;
    private static boolean sDetecting;
    private static final List<StandInCamera> sDiscovered = new ArrayList<StandInCamera>();
    private static final List<StandInCamera> sCameraList = new ArrayList<StandInCamera>();
    private static final Map<StandInCamera, SDK.UPnPDeviceInfo> sWrittenInfo = new IdentityHashMap<StandInCamera, SDK.UPnPDeviceInfo>();
    private static final Map<StandInCamera, Callback[]> sHandlers = new IdentityHashMap<StandInCamera, Callback[]>();
    private static final List<Pending> sQueue = new ArrayList<Pending>();

    /** A new Robolectric application starts a new world: the SDK's lists and queue begin empty. */
    private static void state() {
        Object owner = RuntimeEnvironment.getApplication();
        synchronized (LOCK) {
            if (owner == sOwner) return;
            sOwner = owner;
            sObjects.clear();
            sRefs.clear();
            sDetect = null;
            sDetecting = false;
            sDiscovered.clear();
            sCameraList.clear();
            sWrittenInfo.clear();
            sHandlers.clear();
            sQueue.clear();
        }
        StandInCamera.setEvents(new StandInCamera.Events() {
            @Override
            public void post(final StandInCamera inCamera, final int inEvent, final Object inSubject, final int inParam, long inDelay) {
                enqueue(inDelay, new Runnable() {
                    @Override
                    public void run() {
                        deliver(inCamera, inEvent, inSubject, inParam);
                    }
                });
            }
        });
    }

    private static void enqueue(long inDelay, Runnable inRun) {
        synchronized (LOCK) {
            sQueue.add(new Pending(SystemClock.uptimeMillis() + inDelay, inRun));
        }
    }

    private static void deliver(StandInCamera inCamera, int inEvent, Object inSubject, int inParam) {
        Callback detect = null;
        Callback handler = null;
        synchronized (LOCK) {
            if (inEvent == StandInCamera.DETECTED) {
                if (!sDetecting || sDiscovered.contains(inCamera) || !inCamera.isWirelessOn()) return;
                sDiscovered.add(inCamera);
                detect = sDetect;
            } else if (inEvent == StandInCamera.LOST) {
                sCameraList.remove(inCamera);
                if (!sDiscovered.remove(inCamera)) return;
                detect = sDetect;
            } else {
                Callback[] handlers = sHandlers.get(inCamera);
                if (handlers == null || !inCamera.isInSession()) return;
                handler = handlers[(inEvent >> 8) - 1];
            }
        }
        if (detect != null) {
            detect.call(ref(inCamera), inEvent == StandInCamera.DETECTED);
        } else if (handler != null) {
            if (inEvent < 0x200) handler.call(inEvent, inParam, 0);
            else if (inEvent < 0x300) handler.call(inEvent, ref(inSubject));
            else handler.call(inEvent, inParam);
        }
    }

    private static int ref(Object inObject) {
        synchronized (LOCK) {
            Integer ref = sRefs.get(inObject);
            if (ref == null) {
                ref = sNextRef++;
                sRefs.put(inObject, ref);
                sObjects.put(ref, inObject);
            }
            return ref;
        }
    }

    private static Object object(int inRef) {
        state();
        synchronized (LOCK) {
            return sObjects.get(inRef);
        }
    }

    private static StandInCamera camera(int inRef) {
        Object o = object(inRef);
        return (o instanceof StandInCamera) ? (StandInCamera) o : null;
    }

    /** A card entry still on the card of a camera that is switched on. */
    private static Item item(int inRef) {
        Object o = object(inRef);
        return (o instanceof Item && owner((Item) o) != null) ? (Item) o : null;
    }

    private static StandInCamera owner(Item inItem) {
        for (StandInCamera camera : StandInCamera.all()) {
            if (camera.holds(inItem)) return camera;
        }
        return null;
    }

    private static List<StandInCamera> cameraList() {
        synchronized (LOCK) {
            List<StandInCamera> list = new ArrayList<StandInCamera>();
            for (StandInCamera camera : sCameraList) {
                if (camera.isWirelessOn() && StandInCamera.all().contains(camera)) list.add(camera);
            }
            return list;
        }
    }

    private static List<?> children(Object inObject) {
        if (inObject == UPNP_LIST) {
            synchronized (LOCK) {
                return new ArrayList<StandInCamera>(sDiscovered);
            }
        }
        if (inObject == CAMERA_LIST) return cameraList();
        if (inObject instanceof StandInCamera) {
            StandInCamera camera = (StandInCamera) inObject;
            List<Item> volumes = new ArrayList<Item>();
            if (camera.isInSession() && camera.hasCard()) volumes.add(camera.volume());
            return volumes;
        }
        if (inObject instanceof Item && owner((Item) inObject) != null) return owner((Item) inObject).children((Item) inObject);
        return null;
    }

    // ---- lifecycle ----

    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected static int EdsInitializeSDK() {
        state();
        return OK;
    }

    @Implementation
    protected static int EdsTerminateSDK() {
        state();
        synchronized (LOCK) {
            sDetecting = false;
            sQueue.clear();
        }
        return OK;
    }

    @Implementation
    protected static void EdsGetEvent() {
        state();
        List<Runnable> due = new ArrayList<Runnable>();
        synchronized (LOCK) {
            long now = SystemClock.uptimeMillis();
            for (int i = 0; i < sQueue.size(); i++) {
                if (sQueue.get(i).due <= now) due.add(sQueue.remove(i--).run);
            }
        }
        for (Runnable run : due) run.run();
    }

    @Implementation
    protected static int EdsGetPtpCameraEvent(int inRef, int timeOut) {
        return OK;
    }

    @Implementation
    protected static int EdsSetPtpCameraRequestEventHandler(Object callback) {
        return OK;
    }

    @Implementation
    protected static int SetLogDestination(Object inFileName) {
        return OK;
    }

    @Implementation
    protected static int DeleteLogFile(String path) {
        return new File(path).delete() ? OK : FILE_NOT_FOUND;
    }

    @Implementation
    protected static void OutputUserLog(String inString) {
        Log.d("EDSDK", inString);
    }

    @Implementation
    protected static int EdsSetOption(int camera, int option, Object value) {
        return OK;
    }

    @Implementation
    protected static int EdsWirelessAdapterConnect(int inRef) {
        return OK;
    }

    @Implementation
    protected static int EdsRetain(int object) {
        return (object == 0 || object(object) != null) ? OK : INVALID_HANDLE;
    }

    @Implementation
    protected static int EdsRelease(int object) {
        return (object == 0 || object(object) != null) ? OK : INVALID_HANDLE;
    }

    // ---- discovery and connection ----

    @Implementation
    protected static int EdsSetUPnPCameraDetectHandler(String handler, String context, Object cb) {
        state();
        synchronized (LOCK) {
            sDetect = new Callback(handler, context, cb);
        }
        return OK;
    }

    @Implementation
    protected static int EdsStartUPnPCameraDetector(String cameraName) {
        state();
        synchronized (LOCK) {
            sDetecting = true;
        }
        discover();
        return OK;
    }

    private static void discover() {
        for (StandInCamera camera : StandInCamera.all()) {
            final StandInCamera found = camera;
            enqueue(0, new Runnable() {
                @Override
                public void run() {
                    deliver(found, StandInCamera.DETECTED, null, 0);
                }
            });
        }
    }

    @Implementation
    protected static int EdsStopUPnPCameraDetector() {
        state();
        synchronized (LOCK) {
            sDetecting = false;
        }
        return OK;
    }

    @Implementation
    protected static int EdsDiscoverUPnPCamera(String modelName) {
        state();
        synchronized (LOCK) {
            if (sDetecting) return OK;
            sDetecting = true;
        }
        discover();
        enqueue(0, new Runnable() {
            @Override
            public void run() {
                synchronized (LOCK) {
                    sDetecting = false;
                }
            }
        });
        return OK;
    }

    @Implementation
    protected static int EdsGetUPnPCameraList(SDK.ObjectContainer outRef) {
        state();
        outRef.setObject(ref(UPNP_LIST));
        return OK;
    }

    @Implementation
    protected static int EdsGetCameraList(SDK.ObjectContainer outCameraListRef) {
        state();
        outCameraListRef.setObject(ref(CAMERA_LIST));
        return OK;
    }

    @Implementation
    protected static int EdsGetChildCount(int inRef, SDK.ObjectContainer outCount) {
        List<?> children = children(object(inRef));
        if (children == null) return INVALID_HANDLE;
        outCount.setObject(children.size());
        return OK;
    }

    @Implementation
    protected static int EdsGetChildAtIndex(int inRef, int inIndex, SDK.ObjectContainer outChildRef) {
        List<?> children = children(object(inRef));
        if (children == null) return INVALID_HANDLE;
        if (inIndex < 0 || children.size() <= inIndex) return INVALID_INDEX;
        outChildRef.setObject(ref(children.get(inIndex)));
        return OK;
    }

    @Implementation
    protected static int EdsGetUPnPDeviceInfo(int inRef, SDK.ObjectContainer uPnPInfo) {
        StandInCamera camera = camera(inRef);
        if (camera == null) return INVALID_HANDLE;
        SDK.UPnPDeviceInfo info = new SDK.UPnPDeviceInfo();
        synchronized (LOCK) {
            SDK.UPnPDeviceInfo written = sWrittenInfo.get(camera);
            info.mIPAddress = written != null ? written.mIPAddress : camera.ipAddress;
            info.mMacAddress = written != null ? written.mMacAddress : camera.macAddress;
            info.mFriendlyName = written != null ? written.mFriendlyName : camera.friendlyName;
        }
        info.mNickName = camera.nickName;
        byte[] guid = camera.getPairedGuid();
        info.mInitiatorUUID = guid != null ? guid : new byte[16];
        info.mUsbId = camera.usbId;
        uPnPInfo.setObject(info);
        return OK;
    }

    @Implementation
    protected static int EdsSetUPnPDeviceInfo(int camera, SDK.UPnPDeviceInfo devInfo) {
        StandInCamera c = camera(camera);
        if (c == null || devInfo == null) return INVALID_HANDLE;
        synchronized (LOCK) {
            sWrittenInfo.put(c, devInfo);
        }
        return OK;
    }

    @Implementation
    protected static int EdsIsSupportCamera(int inCamera, SDK.ObjectContainer outSupported) {
        outSupported.setObject(SUPPORTED_PRODUCTS.contains(inCamera) ? 1 : 0);
        return OK;
    }

    @Implementation
    protected static int EdsPairingUPnPCamera(int camera, String data1, byte[] data2) {
        StandInCamera c = camera(camera);
        if (c == null || !c.pair(data1, data2)) return DEVICE_NOT_FOUND;
        synchronized (LOCK) {
            sCameraList.remove(c);
            sCameraList.add(c);
        }
        return OK;
    }

    @Implementation
    protected static int EdsDirectConnectPtpipCamera(String inCliantName, String inHostName, byte uuid[]) {
        state();
        for (StandInCamera camera : StandInCamera.all()) {
            if (camera.ipAddress.equals(inCliantName) && !camera.isInSession() && camera.pair(inHostName, uuid)) {
                synchronized (LOCK) {
                    sCameraList.remove(camera);
                    sCameraList.add(camera);
                }
                return OK;
            }
        }
        return DEVICE_NOT_FOUND;
    }

    @Implementation
    protected static int EdsGetUSBDeviceInfo(int inRef, SDK.ObjectContainer outUsb) {
        return NOT_SUPPORTED;
    }

    @Implementation
    protected static int EdsAttachedCameraUSB(int product_id, SDK.USBDeviceInfo inInfo) {
        return DEVICE_NOT_FOUND;
    }

    @Implementation
    protected static int EdsDetachedCameraUSB() {
        return OK;
    }

    @Implementation
    protected static int EdsSetWriteDataUSBHandler(String inHandler, String inContext, Object inWriteCallback) {
        return OK;
    }

    @Implementation
    protected static int EdsSetReadDataUSBHandler(String inHandler, String inContext, Object inReadCallback) {
        return OK;
    }

    @Implementation
    protected static int EdsSetReadDataUSB(int len, int bufferSize, byte[] inBuffer) {
        return OK;
    }

    private static int setHandler(int inRef, int inKind, String inClassPath, String inMethod, Object inContext) {
        StandInCamera camera = camera(inRef);
        if (camera == null) return INVALID_HANDLE;
        synchronized (LOCK) {
            Callback[] handlers = sHandlers.get(camera);
            if (handlers == null) sHandlers.put(camera, handlers = new Callback[3]);
            handlers[inKind] = inMethod == null ? null : new Callback(inClassPath, inMethod, inContext);
        }
        return OK;
    }

    @Implementation
    protected static int EdsSetPropertyEventHandler(int inRef, int inEvent, String inHandler, String inContext, Object callback) {
        return setHandler(inRef, 0, inHandler, inContext, callback);
    }

    @Implementation
    protected static int EdsSetObjectEventHandler(int inRef, int inEvent, String inHandler, String inContext, Object callback) {
        return setHandler(inRef, 1, inHandler, inContext, callback);
    }

    @Implementation
    protected static int EdsSetCameraStateEventHandler(int inRef, int inEvent, String inHandler, String inContext, Object callback) {
        return setHandler(inRef, 2, inHandler, inContext, callback);
    }

    @Implementation
    protected static int EdsOpenSession(int inRef) {
        StandInCamera camera = camera(inRef);
        if (camera == null || !cameraList().contains(camera) || !camera.openSession()) return DEVICE_NOT_FOUND;
        Callback handler;
        synchronized (LOCK) {
            Callback[] handlers = sHandlers.get(camera);
            handler = handlers != null ? handlers[0] : null;
        }
        if (handler != null) {
            for (int id : camera.propertyIds()) handler.call(0x101, id, 0);
            for (int id : camera.descIds()) handler.call(0x102, id, 0);
        }
        final StandInCamera opened = camera;
        enqueue(0, new Runnable() {
            @Override
            public void run() {
                deliver(opened, 0x20E, opened.volume(), 0);
            }
        });
        return OK;
    }

    @Implementation
    protected static int EdsCloseSession(int inRef) {
        StandInCamera camera = camera(inRef);
        if (camera == null) return INVALID_HANDLE;
        if (camera.closeSession()) {
            synchronized (LOCK) {
                sCameraList.remove(camera);
            }
            deliverLater(camera, StandInCamera.LOST);
        }
        return OK;
    }

    private static void deliverLater(final StandInCamera inCamera, final int inEvent) {
        enqueue(0, new Runnable() {
            @Override
            public void run() {
                deliver(inCamera, inEvent, null, 0);
            }
        });
    }

    // ---- properties ----

    @Implementation
    protected static int EdsGetPropertyData(int inRef, int propertyID, int inParam, SDK.ObjectContainer outAttr) {
        Object o = object(inRef);
        if (o instanceof Catalog) {
            if (propertyID != 0x01000212) return PROPERTIES_UNAVAILABLE;
            Integer rating;
            synchronized (LOCK) {
                rating = ((Catalog) o).ratings.get(object(inParam));
            }
            if (rating == null) return PROPERTIES_UNAVAILABLE;
            outAttr.setObject(rating);
            return OK;
        }
        if (!(o instanceof StandInCamera)) return INVALID_HANDLE;
        StandInCamera camera = (StandInCamera) o;
        if (propertyID == 0x0F000008) {
            outAttr.setObject(0);
            return OK;
        }
        if (propertyID == 0x01000001) {
            outAttr.setObject(camera.modelId);
            return OK;
        }
        if (!camera.hasProperty(propertyID)) return PROPERTIES_UNAVAILABLE;
        Object value = camera.get(propertyID);
        if (value instanceof Object[]) {
            Object[] nfc = (Object[]) value;
            value = new EOSData.EOSNfcData((Integer) nfc[0], (String) nfc[1], (String) nfc[2]);
        }
        outAttr.setObject(value);
        return OK;
    }

    @Implementation
    protected static int EdsGetPropertyDesc(int inRef, int inPropertyID, SDK.ObjectContainer outAllowed, SDK.ObjectContainer outType) {
        StandInCamera camera = camera(inRef);
        if (camera == null) return INVALID_HANDLE;
        if (!camera.hasProperty(inPropertyID)) return PROPERTIES_UNAVAILABLE;
        List<Integer> avail = camera.getAvail(inPropertyID);
        outAllowed.setObject(avail == null ? null : new ArrayList<Integer>(avail));
        outType.setObject(avail != null && avail.size() > 1 ? 1 : 0);
        return OK;
    }

    @Implementation
    protected static int EdsSetPropertyData(int inRef, int inPropertyID, int inParam, int inPropertySize, Object inPropertyData) {
        StandInCamera camera = camera(inRef);
        if (camera == null) return INVALID_HANDLE;
        Object value = inPropertyData;
        switch (inPropertySize) {
            case 9:
                if (!(value instanceof Integer)) return INVALID_PARAMETER;
                break;
            case 23:
                if (!(value instanceof Date)) return INVALID_PARAMETER;
                break;
            case 21:
                if (!(value instanceof EOSData.EOSPoint)) return INVALID_PARAMETER;
                value = new int[] {((EOSData.EOSPoint) value).getX(), ((EOSData.EOSPoint) value).getY()};
                break;
            case -1:
                if (!(value instanceof EOSData.EOSNfcData)) return INVALID_PARAMETER;
                EOSData.EOSNfcData nfc = (EOSData.EOSNfcData) value;
                value = new Object[] {nfc.getVersion(), nfc.getAAR(), nfc.getURI()};
                break;
            default:
                return PROPERTIES_UNAVAILABLE;
        }
        return camera.set(inPropertyID, value);
    }

    // ---- the card ----

    @Implementation
    protected static int EdsGetVolumeInfo(int inVolumeRef, SDK.ObjectContainer outInfo) {
        Item volume = item(inVolumeRef);
        if (volume == null || volume.parent != null) return INVALID_HANDLE;
        StandInCamera camera = owner(volume);
        SDK.VolumeInfo info = new SDK.VolumeInfo();
        info.mStorageType = 2;
        info.mAccess = 2;
        if (camera.writeProtected) info.mAccess = 0;
        info.mMaxCapacity = camera.capacity();
        info.mFreeSpaceInBytes = camera.freeSpace();
        info.mVolumeLabel = volume.name;
        info.mStorageID = 0x00020001;
        outInfo.setObject(info);
        return OK;
    }

    private static SDK.DirectoryItemInfo info(Item inItem) {
        SDK.DirectoryItemInfo info = new SDK.DirectoryItemInfo();
        info.mGroupID = inItem.objectId;
        info.mObjectID = inItem.objectId;
        info.mFormat = inItem.folder ? 0x3001 : 0x3801;
        info.mIsFolder = inItem.folder;
        info.mFileName = inItem.name;
        info.mSize = inItem.data != null ? inItem.data.length : 0;
        info.mDateTime = inItem.time / 1000;
        return info;
    }

    @Implementation
    protected static int EdsGetDirectoryItemInfo(int inRef, SDK.ObjectContainer outInfo) {
        Item item = item(inRef);
        if (item == null || item.parent == null) return ENTRY_NOT_FOUND;
        outInfo.setObject(info(item));
        return OK;
    }

    @Implementation
    protected static int EdsGetParent(int inRef, SDK.ObjectContainer outParentRef) {
        Item item = item(inRef);
        if (item == null) return ENTRY_NOT_FOUND;
        outParentRef.setObject(ref(item.parent != null ? item.parent : owner(item)));
        return OK;
    }

    @Implementation
    protected static int EdsGetAttribute(int inDirectoryItem, SDK.ObjectContainer outAttribute) {
        Item item = item(inDirectoryItem);
        if (item == null) return ENTRY_NOT_FOUND;
        outAttribute.setObject(item.attribute);
        return OK;
    }

    @Implementation
    protected static int EdsCreateCtgInfoRef(SDK.ObjectContainer outCtgInfo) {
        state();
        outCtgInfo.setObject(ref(new Catalog()));
        return OK;
    }

    @Implementation
    protected static int EdsDownloadCtgInfo(int inRef, int inCtgInfo, int inSize) {
        Item item = item(inRef);
        Object catalog = object(inSize);
        if (item == null || !(catalog instanceof Catalog)) return INVALID_HANDLE;
        synchronized (LOCK) {
            load(owner(item), item, ((Catalog) catalog).ratings);
        }
        return OK;
    }

    private static void load(StandInCamera inCamera, Item inItem, Map<Item, Integer> outRatings) {
        if (!inItem.folder) outRatings.put(inItem, inItem.rating);
        for (Item child : inCamera.children(inItem)) load(inCamera, child, outRatings);
    }

    @Implementation
    protected static int EdsDeleteDirectoryItem(int inRef) {
        Item item = item(inRef);
        return item == null ? ENTRY_NOT_FOUND : owner(item).delete(item);
    }

    @Implementation
    protected static int EdsSetRating(int inRef, int inRating) {
        Item item = item(inRef);
        return item == null ? ENTRY_NOT_FOUND : owner(item).rate(item, inRating);
    }

    // ---- camera-initiated transfer ----

    @Implementation
    protected static int EdsGetImportInfo(int inImportRef, SDK.ObjectContainer outImportInfo) {
        StandInCamera camera = camera(inImportRef);
        if (camera == null) return INVALID_HANDLE;
        List<Item> items = camera.importItems();
        if (items.isEmpty()) return OBJECT_NOTREADY;
        SDK.ImportInfo info = new SDK.ImportInfo();
        info.mImportItemNum = items.size();
        outImportInfo.setObject(info);
        return OK;
    }

    @Implementation
    protected static int EdsGetImportItemInfo(int inImport, int inItemIndex, SDK.ObjectContainer outItemInfo) {
        StandInCamera camera = camera(inImport);
        if (camera == null) return INVALID_HANDLE;
        List<Item> items = camera.importItems();
        if (inItemIndex < 0 || items.size() <= inItemIndex) return INVALID_INDEX;
        outItemInfo.setObject(info(items.get(inItemIndex)));
        return OK;
    }

    @Implementation
    protected static int EdsGetImportItemRef(int inImport, int inItemIndex, SDK.ObjectContainer outRef) {
        StandInCamera camera = camera(inImport);
        if (camera == null) return INVALID_HANDLE;
        List<Item> items = camera.importItems();
        if (inItemIndex < 0 || items.size() <= inItemIndex) return INVALID_INDEX;
        outRef.setObject(ref(items.get(inItemIndex)));
        return OK;
    }

    @Implementation
    protected static int EdsNotifyEstimateNumberOfImport(int inImport, int inFileCount) {
        StandInCamera camera = camera(inImport);
        return camera == null ? INVALID_HANDLE : (inFileCount < 0 ? INVALID_PARAMETER : OK);
    }

    @Implementation
    protected static int EdsNotifyNumberOfImported(int inImport, int inFileCount) {
        StandInCamera camera = camera(inImport);
        if (camera == null) return INVALID_HANDLE;
        camera.imported(inFileCount);
        return OK;
    }

    @Implementation
    protected static int EdsNotifyFinish(int inImport, int inFileCount) {
        StandInCamera camera = camera(inImport);
        if (camera == null) return INVALID_HANDLE;
        camera.finishImport(inFileCount);
        return OK;
    }

    @Implementation
    protected static int EdsNotifySizeOfPartialDataTransfer(int inRef, long inCurrent, long inTotal) {
        return camera(inRef) == null ? INVALID_HANDLE : (inCurrent > inTotal ? INVALID_PARAMETER : OK);
    }

    // ---- downloads ----

    private static boolean cancelled(Object inHolder) {
        return inHolder instanceof SDK.ObjectContainer && Boolean.TRUE.equals(((SDK.ObjectContainer) inHolder).getObject());
    }

    private static int write(byte[] inData, int inLength, String inPath, Object inCommand, Object inCancel) {
        if (cancelled(inCancel)) return CANCELLED;
        File file = new File(inPath);
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            for (int part = 1; part <= 4; part++) {
                if (inCommand != null && (Boolean) call(inCommand, "isCancel")) {
                    out.close();
                    file.delete();
                    return CANCELLED;
                }
                out.write(inData, inLength * (part - 1) / 4, inLength * part / 4 - inLength * (part - 1) / 4);
                if (inCommand != null) call(inCommand, "progressHandler", part * 25);
            }
            return OK;
        } catch (IOException e) {
            return file.getParentFile() != null && file.getParentFile().isDirectory() ? FILE_WRITE_ERROR : FILE_NOT_FOUND;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                }
            }
        }
    }

    private static Object call(Object inTarget, String inName, Object... inArgs) {
        for (Class<?> c = inTarget.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(inName) && m.getParameterTypes().length == inArgs.length) {
                    try {
                        m.setAccessible(true);
                        return m.invoke(inTarget, inArgs);
                    } catch (Exception e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
        throw new IllegalArgumentException(inName);
    }

    @Implementation
    protected static int DownloadImage(int inRef, String inFileName, Object callbackObject) {
        Item item = item(inRef);
        if (item == null || item.folder) return ENTRY_NOT_FOUND;
        return write(item.data, item.data.length, inFileName, callbackObject, null);
    }

    @Implementation
    protected static int DownloadMpfImage(int inRef, String inFileName, Object callbackObject) {
        return DownloadImage(inRef, inFileName, callbackObject);
    }

    @Implementation
    protected static int DownloadPartialMovie(int movie, String destPathName, int length, Object cb) {
        Item item = item(movie);
        if (item == null || item.folder) return ENTRY_NOT_FOUND;
        return write(item.data, Math.min(length, item.data.length), destPathName, cb, null);
    }

    @Implementation
    protected static int DownloadPreview(int inDirectoryItem, int imageQuality, String inPath, SDK.ObjectContainer outImageSize, SDK.ObjectContainer outSize) {
        Item item = item(imageQuality);
        if (camera(inDirectoryItem) == null || item == null || item.folder) return ENTRY_NOT_FOUND;
        if (outImageSize != null) outImageSize.setObject(1);
        return write(item.data, item.data.length, inPath, null, outSize);
    }

    @Implementation
    protected static int DownloadResizeImage(int inDirectoryItem, int inResizeSize, String inPath, SDK.ObjectContainer outReplySize) {
        Item item = item(inResizeSize);
        if (camera(inDirectoryItem) == null || item == null || item.folder) return ENTRY_NOT_FOUND;
        if (cancelled(outReplySize)) return CANCELLED;
        byte[] data = StandInCamera.resized(item);
        return write(data, data.length, inPath, null, outReplySize);
    }

    @Implementation
    protected static int DownloadThumbnailEx(int inRef, int imgQuality, SDK.ObjectContainer outExInfo, SDK.ObjectContainer outSaveSize,
            SDK.ObjectContainer outOrigWidth, SDK.ObjectContainer outOrigHeight, SDK.ObjectContainer outThumbSize) {
        Item item = item(inRef);
        if (camera(imgQuality) == null || item == null || item.folder) return ENTRY_NOT_FOUND;
        if (cancelled(outThumbSize)) return CANCELLED;
        if (outExInfo != null || outSaveSize != null) {
            Object[] thumb = StandInCamera.thumbnail(item);
            int[] rect = (int[]) thumb[1];
            if (outExInfo != null) outExInfo.setObject(thumb[0]);
            if (outSaveSize != null) {
                SDK.ImageInfo info = new SDK.ImageInfo();
                info.mWidth = 160;
                info.mHeight = 120;
                info.mNumOfComponents = 3;
                info.mComponentDepth = 8;
                info.mEffectiveRect = new Rect(rect[0], rect[1], rect[2], rect[3]);
                outSaveSize.setObject(info);
            }
        }
        if (outOrigWidth != null) outOrigWidth.setObject(shootingInfo(item));
        if (outOrigHeight != null) outOrigHeight.setObject(1);
        return OK;
    }

    /** The shooting settings recorded with the picture, as fractions. */
    private static SDK.ThumbnailImagePropertyEx shootingInfo(Item inItem) {
        SDK.ThumbnailImagePropertyEx info = new SDK.ThumbnailImagePropertyEx();
        info.mOrientation = 1;
        info.mAvNumerator = (int) Math.floor(Math.pow(2, (inItem.av - 8) / 16.0) * 10);
        info.mAvDenominator = 10;
        double seconds = Math.pow(2, (56 - inItem.tv) / 8.0);
        info.mTvNumerator = seconds >= 0.3 ? (int) Math.round(seconds * 10) : 1;
        info.mTvDenominator = seconds >= 0.3 ? 10 : (int) Math.round(1 / seconds);
        int comp = (byte) inItem.expComp;
        int whole = comp / 8;
        int part = comp % 8;
        int sign = part < 0 ? -1 : 1;
        info.mExpCompDenominator = part == 0 ? 1 : (Math.abs(part) == 4 ? 2 : 3);
        info.mExpCompNumerator = part == 0 ? whole
                : whole * info.mExpCompDenominator + sign * (Math.abs(part) == 5 ? 2 : 1);
        info.mISO = (int) Math.round(100 * Math.pow(2, ((inItem.iso != 0 ? inItem.iso : 88) - 72) / 8.0));
        info.mImageQuality = inItem.quality;
        info.mShootingTime = new Date(inItem.time);
        if (inItem.gps != null) {
            SDK.GpsInfo gps = new SDK.GpsInfo();
            gps.mGPSStatus = "A";
            gps.mGPSLatitude = Math.abs(inItem.gps[0]);
            gps.mGPSLatitudeRef = inItem.gps[0] < 0 ? "S" : "N";
            gps.mGPSLongitude = Math.abs(inItem.gps[1]);
            gps.mGPSLongitudeRef = inItem.gps[1] < 0 ? "W" : "E";
            gps.mGPSAltitude = Math.abs(inItem.gps[2]);
            gps.mGPSAltitudeRef = inItem.gps[2] < 0 ? 1 : 0;
            java.text.SimpleDateFormat utc = new java.text.SimpleDateFormat("yyyy:MM:dd HH:mm:ss");
            utc.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
            String[] stamp = utc.format(new Date(inItem.time)).split(" ");
            gps.mGPSDateStamp = stamp[0];
            gps.mGPSTimeStamp = stamp[1];
            info.mGps = gps;
        }
        return info;
    }

    // ---- camera commands and live view ----

    @Implementation
    protected static int EdsSendCommand(int inRef, int inCommand, int inParam) {
        StandInCamera camera = camera(inRef);
        if (camera == null || !camera.isInSession()) return DEVICE_NOT_FOUND;
        switch (inCommand) {
            case 4:
                return camera.shutter(inParam);
            case 0x103:
                return camera.driveLens(inParam);
            case 1:
            case 0x102:
                return OK;
            default:
                return 0xA001;
        }
    }

    @Implementation
    protected static int EdsSendCommandEx(int inRef, int inCommand, Object inParam) {
        return camera(inRef) == null ? DEVICE_NOT_FOUND : NOT_SUPPORTED;
    }

    @Implementation
    protected static int EdsSendStatusCommand(int inRef, int inCommand, int inParam) {
        StandInCamera camera = camera(inRef);
        if (camera == null || !camera.isInSession()) return DEVICE_NOT_FOUND;
        return (inCommand == 0 || inCommand == 1) ? OK : INVALID_PARAMETER;
    }

    @Implementation
    protected static int EdsSetFramePoint(int camera, int x, int y) {
        StandInCamera c = camera(camera);
        return c == null ? DEVICE_NOT_FOUND : c.setAfPoint(x, y);
    }

    @Implementation
    protected static int SaveTo(int inRef, int inFileName) {
        return camera(inRef) == null ? DEVICE_NOT_FOUND : OK;
    }

    @Implementation
    protected static int StartEvf(int camera, int index) {
        StandInCamera c = camera(camera);
        return (c == null || !c.isInSession()) ? DEVICE_NOT_FOUND : c.setLiveViewDevices(index);
    }

    @Implementation
    protected static int EndEvf(int camera, int index) {
        return StartEvf(camera, index);
    }

    @Implementation
    protected static int EdsGetDispInfoData(int inRef, int inDispInfoID, SDK.ObjectContainer outDispInfo) {
        StandInCamera camera = camera(inRef);
        if (camera == null) return DEVICE_NOT_FOUND;
        SDK.DispInfo info = new SDK.DispInfo();
        int[] ids = {0, 1030, 1029, 1026};
        if (inDispInfoID == 7) {
            info.mType = 1;
            info.mKind = 1;
            info.mValue = camera.timerLeft();
            outDispInfo.setObject(info);
            return OK;
        }
        if (inDispInfoID < 0 || ids.length <= inDispInfoID) return INVALID_PARAMETER;
        info.mType = inDispInfoID == 0 ? 0 : 1;
        info.mState = inDispInfoID == 0 ? camera.dispState() : 0;
        info.mValue = inDispInfoID == 0 ? 0 : (Integer) camera.get(ids[inDispInfoID]);
        outDispInfo.setObject(info);
        return OK;
    }

    @Implementation
    protected static int DownloadLiveViewData(int inRef, SDK.ObjectContainer outAttr, SDK.ObjectContainer outCameraResult,
            SDK.ObjectContainer outLiveViewHeight, SDK.ObjectContainer outLocalBufferSize, SDK.ObjectContainer outHeaderSize) {
        StandInCamera camera = camera(inRef);
        if (camera == null || !camera.isInSession()) return DEVICE_NOT_FOUND;
        if (!camera.isLiveViewOnPhone()) return OBJECT_NOTREADY;
        byte[] frame = camera.liveViewFrame();
        Object buffer = outAttr.getObject();
        if (buffer instanceof byte[] && frame.length <= ((byte[]) buffer).length) {
            System.arraycopy(frame, 0, buffer, 0, frame.length);
        } else {
            outAttr.setObject(frame);
        }
        int[] zoom = camera.zoomRect();
        int[] area = camera.zoomFrame();
        outCameraResult.setObject(new Rect(area[0], area[1], area[2], area[3]));
        outLiveViewHeight.setObject(new Rect(zoom[0], zoom[1], zoom[2], zoom[3]));
        outLocalBufferSize.setObject(new Rect(0, 0, 6000, 4000));
        outHeaderSize.setObject(camera.zoom());
        return OK;
    }

    @Implementation
    protected static int GetFocusInfo(int inCamera, SDK.ObjectContainer outFocusInfo) {
        StandInCamera camera = camera(inCamera);
        if (camera == null || !camera.isInSession()) return DEVICE_NOT_FOUND;
        int[] point = camera.afPoint();
        if (point == null) point = new int[] {3000, 2000};
        EOSData.EOSFocusInfoData.EOSFocusPointData focus = new EOSData.EOSFocusInfoData.EOSFocusPointData();
        focus.mRect = new Rect(point[0] - 150, point[1] - 100, point[0] + 150, point[1] + 100);
        focus.mValid = 1;
        focus.mSelected = 1;
        ArrayList<EOSData.EOSFocusInfoData.EOSFocusPointData> points = new ArrayList<EOSData.EOSFocusInfoData.EOSFocusPointData>();
        points.add(focus);
        EOSData.EOSFocusInfoData info = new EOSData.EOSFocusInfoData();
        try {
            setField(info, "mImageRect", new Rect(0, 0, 6000, 4000));
            setField(info, "mFocusPoint", points);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        outFocusInfo.setObject(info);
        return OK;
    }

    private static void setField(Object inTarget, String inName, Object inValue) throws ReflectiveOperationException {
        Field field = inTarget.getClass().getDeclaredField(inName);
        field.setAccessible(true);
        field.set(inTarget, inValue);
    }
}

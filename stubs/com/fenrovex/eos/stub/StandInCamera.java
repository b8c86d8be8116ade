package com.fenrovex.eos.stub;

import android.os.SystemClock;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import javax.imageio.ImageIO;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.internal.DoNotInstrument;

/**
 * Stands in for the camera itself (the device on the Wi-Fi network): its identity, pairing,
 * settings with their allowed values, its card with JPEG pictures, shutter, live view and the
 * acts of the person holding it. ShadowSDK (the stand-in for the native core) talks to it.
 * Each Robolectric application gets a fresh world that starts with one camera.
 */
@DoNotInstrument
public class StandInCamera {

    /** What the camera reports to the core; events as the SDK numbers them, or DETECTED/LOST. */
    public interface Events {
        void post(StandInCamera camera, int event, Object subject, int param, long delayMillis);
    }

    public static final int DETECTED = -1;
    public static final int LOST = -2;

    /** One entry of the card: the volume, a folder or a picture. */
    public static final class Item {
        public final String name;
        public final boolean folder;
        public Item parent;
        public final List<Item> children = new ArrayList<Item>();
        public final int objectId;
        public byte[] data;
        public int width;
        public int height;
        public long time;
        public int rating;
        public int attribute = 0x20;
        public int av;
        public int tv;
        public int iso;
        public int expComp;
        public int quality;
        /** Where the picture was taken: latitude, longitude (degrees, south/west negative), altitude (m). */
        public double[] gps;

        Item(String inName, boolean inFolder, int inObjectId) {
            name = inName;
            folder = inFolder;
            objectId = inObjectId;
        }
    }

    private static final Object LOCK = new Object();
    private static final List<StandInCamera> sCameras = new ArrayList<StandInCamera>();
    private static Object sWorldOwner;
    /** The number of the last camera switched on in this world: a new camera never takes an old one's. */
    private static int sNumbered;
    private static Events sEvents;

    private static final long CAPACITY = 8L * 1024 * 1024 * 1024;
    private static final long BYTES_PER_SHOT = 6L * 1024 * 1024;
    private static final int THUMB_W = 160;
    private static final int THUMB_H = 120;
    private static final int RESIZE_LONG_SIDE = 480;
    /** Area IDs of the camera's world-time menu and the zone each one stands for. */
    private static final String[] AREAS = {"Pacific/Chatham", "Pacific/Auckland", "Pacific/Guadalcanal",
            "Australia/Sydney", "Australia/Adelaide", "Asia/Tokyo", "Asia/Hong_Kong", "Asia/Bangkok",
            "Asia/Yangon", "Asia/Dhaka", "Asia/Kathmandu", "Asia/Kolkata", "Asia/Karachi", "Asia/Kabul",
            "Asia/Dubai", "Asia/Tehran", "Europe/Moscow", "Africa/Cairo", "Europe/Paris", "Europe/London",
            "Atlantic/Azores", "America/Noronha", "America/Sao_Paulo", "America/St_Johns",
            "America/Santiago", "America/Caracas", "America/New_York", "America/Chicago", "America/Denver",
            "America/Los_Angeles", "America/Anchorage", "Pacific/Honolulu", "Pacific/Pago_Pago",
            "Asia/Riyadh"};

    public final String friendlyName;
    public final String nickName;
    public final String macAddress;
    public final String ipAddress;
    /** Its product id; set it before connecting to be a product that the core does not support. */
    public short usbId = 0x3250;
    /** The model it reports (as EOSCamera's MODELID_ values); set it before connecting to be another model. */
    public int modelId = 0x80000347;
    /** The card's write-protect tab: the card reads as read-only, and nothing on it is deleted or rated. */
    public volatile boolean writeProtected;
    /** The key of the camera's own Wi-Fi network (named by its nickname), as its NFC tag gives it. */
    public final String networkKey;

    private byte[] mPairedGuid;
    private String mPairedPhone;
    private boolean mWireless = true;
    private boolean mWirelessOffAtClose;
    private boolean mCard = true;
    private boolean mInSession;
    private final Map<Integer, Object> mProps = new LinkedHashMap<Integer, Object>();
    private final Map<Integer, List<Integer>> mAvail = new LinkedHashMap<Integer, List<Integer>>();
    private long mClockOffset;
    private final Item mVolume;
    private final Item mFolder;
    private int mNextObjectId = 1;
    private int mNextFileNumber = 1;
    private int mShots;
    private long mFrame;
    private int mZoom = 1;
    private int[] mZoomPoint = {2400, 1600};
    private int[] mAfPoint;
    private final List<Item> mImport = new ArrayList<Item>();
    private int mImported;
    private int mLastFinish;
    /** The position that the camera's GPS receiver reports and records with each picture. */
    private final double[] mPosition = {35.681236, 139.767125, 40.5};
    private int mRefuseShot;
    private int mLens;
    private long mTimerEnd = -1;

    private StandInCamera(int inNumber) {
        friendlyName = "EOS Stand-in";
        nickName = "STANDIN-" + inNumber;
        macAddress = String.format("02:00:5E:00:00:%02X", inNumber);
        String setting = System.getProperty("standin.camera.ip");
        ipAddress = inNumber == 1 && setting != null ? setting : "127.0.0." + inNumber;
        networkKey = String.format("%08x", 0x1F2E3D4C + inNumber);

        setUp(1024, 3, 0, 1, 2, 3, 19, 22);
        setUp(1025, 0, 0, 1, 16, 17);
        setUp(1026, 72, 0, 72, 80, 88, 96, 104, 112, 120);
        setUp(1027, 3, 1, 3, 4, 5);
        setUp(1028, 0, 0, 1, 2);
        setUp(1029, 48, 32, 35, 37, 40, 43, 45, 48, 51, 53, 56, 59, 61, 64, 67, 69, 72);
        setUp(1030, 120, 56, 64, 72, 80, 88, 96, 104, 112, 120, 128, 136, 144, 152, 160);
        setUp(1031, 0, 0xF0, 0xF3, 0xF5, 0xF8, 0xFB, 0xFD, 0, 3, 5, 8, 11, 13, 16);
        setUp(256, 0x10FF0F, 0x10FF0F, 0x13FF0F, 0x510FF0F, 0x64FF0F);
        setUp(262, 0, 0, 1, 2, 3, 4, 5, 8);
        mProps.put(1034, null);
        mProps.put(8, null);
        mProps.put(1280, 0);
        setUp(1281, 1, 0, 1);
        setUp(1294, 1, 0, 1, 2, 3);
        setUp(1296, 0, 0, 4);
        setUp(1046, 1, 0, 1);
        mProps.put(16778261, 0);
        mProps.put(16777238, null);
        int[] zones = new int[AREAS.length];
        int zone = -1;
        for (int i = 0; i < AREAS.length; i++) {
            int minutes = TimeZone.getTimeZone(AREAS[i]).getRawOffset() / 60000;
            zones[i] = ((i + 1) << 16) | (minutes & 0xffff);
            if (zone == -1 && minutes * 60000 == TimeZone.getDefault().getRawOffset()) zone = zones[i];
        }
        setUp(16777239, zone != -1 ? zone : zones[19], zones);
        setUp(16777240, 0, 0, 1);
        setUp(16778289, 0, 0, 1, 2, 7);
        mProps.put(16778511, 0);
        setUp(16778275, 0x00010500, 0x00010500, 0x00010700, 0x00020500);
        setUp(16778291, 0, 0, 1);
        setUp(16778302, 0, 0, 1);
        mProps.put(16780931, new Object[] {1, "jp.co.fenrovex.ic.eos.eosremote", "http://" + ipAddress + "/"});
        setUp(16778296, 0, 0, 1);

        mVolume = new Item("SD", true, mNextObjectId++);
        Item dcim = add(mVolume, new Item("DCIM", true, mNextObjectId++));
        mFolder = add(dcim, new Item("100STAND", true, mNextObjectId++));
        long day = 24L * 60 * 60 * 1000;
        // noon today, so that the hours added below keep two pictures of one day on that day
        Calendar noon = Calendar.getInstance();
        noon.set(Calendar.HOUR_OF_DAY, 12);
        // width, height, colour, days before today
        int[][] pictures = {{640, 480, 0xC0392B, 3}, {480, 640, 0x27AE60, 2}, {800, 600, 0x2E86C1, 2}, {1024, 683, 0xE67E22, 1}};
        for (int i = 0; i < pictures.length; i++) {
            Item item = newPicture(noon.getTimeInMillis() - pictures[i][3] * day + i * 3600000L);
            item.width = pictures[i][0];
            item.height = pictures[i][1];
            item.data = jpeg(picture(item.width, item.height, new Color(pictures[i][2]), i));
        }
    }

    private void setUp(int inId, int inValue, int... inAvail) {
        mProps.put(inId, inValue);
        List<Integer> list = new ArrayList<Integer>();
        for (int v : inAvail) list.add(v);
        mAvail.put(inId, list);
    }

    private static Item add(Item inParent, Item inChild) {
        inChild.parent = inParent;
        inParent.children.add(inChild);
        return inChild;
    }

    private Item newPicture(long inTime) {
        Item item = add(mFolder, new Item(String.format("STND%04d.JPG", mNextFileNumber++), false, mNextObjectId++));
        item.time = inTime;
        item.av = (Integer) mProps.get(1029);
        item.tv = (Integer) mProps.get(1030);
        item.iso = (Integer) mProps.get(1026);
        item.expComp = (Integer) mProps.get(1031);
        item.quality = (Integer) mProps.get(256);
        item.gps = mPosition.clone();
        return item;
    }

    // ---- the world ----

    private static List<StandInCamera> world() {
        Object owner = RuntimeEnvironment.getApplication();
        synchronized (LOCK) {
            if (owner != sWorldOwner) {
                sWorldOwner = owner;
                sCameras.clear();
                sNumbered = 0;
                sCameras.add(new StandInCamera(++sNumbered));
            }
            return sCameras;
        }
    }

    /** All cameras near the phone, switched on. */
    public static List<StandInCamera> all() {
        synchronized (LOCK) {
            return new ArrayList<StandInCamera>(world());
        }
    }

    /** The camera the world starts with. */
    public static StandInCamera first() {
        return all().get(0);
    }

    /** Called by the core to hear what the cameras report. */
    public static void setEvents(Events inEvents) {
        sEvents = inEvents;
    }

    private void post(int inEvent, Object inSubject, int inParam, long inDelay) {
        Events events = sEvents;
        if (events != null) events.post(this, inEvent, inSubject, inParam, inDelay);
    }

    /** The person switches on a second (third, ...) camera near the phone. */
    public static StandInCamera addCamera() {
        StandInCamera camera;
        synchronized (LOCK) {
            List<StandInCamera> cameras = world();
            camera = new StandInCamera(++sNumbered);
            cameras.add(camera);
        }
        camera.post(DETECTED, null, 0, 0);
        return camera;
    }

    /** The person switches the camera off: a session ends with a shutdown, and it leaves the network. */
    public void switchOff() {
        boolean inSession;
        synchronized (this) {
            mWireless = false;
            inSession = mInSession;
        }
        if (inSession) post(0x301, null, 0, 0);
        synchronized (LOCK) {
            world().remove(this);
        }
        post(LOST, null, 0, 0);
    }

    /** The person turns the camera's wireless function back on after the phone turned it off. */
    public void turnWirelessOn() {
        synchronized (this) {
            if (mWireless) return;
            mWireless = true;
        }
        post(DETECTED, null, 0, 0);
    }

    /**
     * The person picks pictures on the camera and sends them to the connected phone: the camera
     * asks for the transfer at once and gives the list a second later. Returns false when no
     * phone is connected or a name is not on the card.
     */
    public boolean startTransfer(String... inNames) {
        synchronized (this) {
            if (!mInSession) return false;
            List<Item> items = new ArrayList<Item>();
            for (String name : inNames) {
                Item item = find(mFolder, name);
                if (item == null) return false;
                items.add(item);
            }
            mImport.clear();
            mImport.addAll(items);
            mImported = 0;
            mLastFinish = 0;
        }
        post(0x31E, null, 0, 0);
        for (Item item : importItems()) post(0x208, item, 0, 1000);
        post(0x211, this, 0, 1000);
        return true;
    }

    private static Item find(Item inDir, String inName) {
        for (Item item : inDir.children) {
            if (item.name.equals(inName)) return item;
        }
        return null;
    }

    /** The person takes the memory card out of the camera. */
    public synchronized void takeOutCard() {
        mCard = false;
    }

    public synchronized boolean hasCard() {
        return mCard;
    }

    // ---- identity and connection ----

    public synchronized boolean isWirelessOn() {
        return mWireless;
    }

    public synchronized byte[] getPairedGuid() {
        return mPairedGuid;
    }

    public synchronized String getPairedPhone() {
        return mPairedPhone;
    }

    public synchronized boolean pair(String inPhoneName, byte[] inGuid) {
        if (!mWireless || inGuid == null || inGuid.length < 16) return false;
        mPairedPhone = inPhoneName;
        mPairedGuid = inGuid.clone();
        return true;
    }

    public synchronized boolean isInSession() {
        return mInSession;
    }

    public synchronized boolean openSession() {
        if (!mWireless || mPairedGuid == null || mInSession) return false;
        mInSession = true;
        return true;
    }

    /** Returns true when the wireless function went off with this close (the phone asked for it). */
    public synchronized boolean closeSession() {
        mInSession = false;
        if (mWirelessOffAtClose) {
            mWirelessOffAtClose = false;
            mWireless = false;
            return true;
        }
        return false;
    }

    // ---- settings ----

    public synchronized List<Integer> propertyIds() {
        return new ArrayList<Integer>(mProps.keySet());
    }

    public synchronized List<Integer> descIds() {
        return new ArrayList<Integer>(mAvail.keySet());
    }

    public synchronized boolean hasProperty(int inId) {
        return mProps.containsKey(inId);
    }

    /** The value of a setting: Integer, Date, or Object[]{version, AAR, URI} for the NFC app info. */
    public synchronized Object get(int inId) {
        switch (inId) {
            case 1034:
                return mProps.get(1034) != null ? mProps.get(1034) : (int) (freeSpace() / BYTES_PER_SHOT);
            case 8:
                return mProps.get(8) != null ? mProps.get(8) : Math.max(5, 100 - mShots / 4);
            case 16777238:
                return new Date(System.currentTimeMillis() + mClockOffset);
            default:
                Object value = mProps.get(inId);
                return value instanceof Object[] ? ((Object[]) value).clone() : value;
        }
    }

    public synchronized List<Integer> getAvail(int inId) {
        List<Integer> list = mAvail.get(inId);
        return list == null ? null : new ArrayList<Integer>(list);
    }

    /**
     * Writes a setting; returns 0 or the camera's error code. A changed readable setting is
     * reported back with a property-changed event.
     */
    public int set(int inId, Object inValue) {
        synchronized (this) {
            switch (inId) {
                case 16777216:
                case 1284:
                    return inValue instanceof Integer ? 0 : 0x60;
                case 16777251:
                    if (!(inValue instanceof Integer)) return 0x60;
                    mWirelessOffAtClose = ((Integer) inValue).intValue() == 0;
                    return 0;
                case 1287:
                    if (!(inValue instanceof Integer)) return 0x60;
                    int zoom = (Integer) inValue;
                    if (zoom != 1 && zoom != 5 && zoom != 10) return 0x86;
                    mZoom = zoom;
                    return 0;
                case 1288:
                    if (!(inValue instanceof int[])) return 0x60;
                    int[] point = (int[]) inValue;
                    mZoomPoint = new int[] {Math.max(0, Math.min(4800, point[0])), Math.max(0, Math.min(3200, point[1]))};
                    mAfPoint = new int[] {mZoomPoint[0] + 600, mZoomPoint[1] + 400};
                    return 0;
                case 16777238:
                    if (!(inValue instanceof Date)) return 0x60;
                    mClockOffset = ((Date) inValue).getTime() - System.currentTimeMillis();
                    break;
                case 16780931:
                    if (!(inValue instanceof Object[])) return 0x60;
                    mProps.put(inId, ((Object[]) inValue).clone());
                    break;
                case 1034:
                case 8:
                case 1280:
                case 1046:
                case 16778261:
                    return 0x50;
                default:
                    if (!mProps.containsKey(inId)) return 0x50;
                    if (!(inValue instanceof Integer)) return 0x60;
                    List<Integer> avail = mAvail.get(inId);
                    if (avail != null && !avail.contains(inValue)) return 0x86;
                    mProps.put(inId, inValue);
            }
        }
        post(0x101, null, inId, 0);
        return 0;
    }

    // ---- the card ----

    public Item volume() {
        return mVolume;
    }

    public synchronized long freeSpace() {
        return CAPACITY - used(mVolume);
    }

    public long capacity() {
        return CAPACITY;
    }

    private static long used(Item inItem) {
        long sum = inItem.data != null ? inItem.data.length : 0;
        for (Item child : inItem.children) sum += used(child);
        return sum;
    }

    public synchronized List<Item> children(Item inItem) {
        return new ArrayList<Item>(inItem.children);
    }

    /** Whether the entry is still on this camera's card. */
    public synchronized boolean holds(Item inItem) {
        Item item = inItem;
        while (item.parent != null) {
            if (!item.parent.children.contains(item)) return false;
            item = item.parent;
        }
        return item == mVolume;
    }

    /** Removes a picture; returns 0 or an error code. Reports the folder and the shots left. */
    public int delete(Item inItem) {
        Item parent;
        synchronized (this) {
            if (inItem.folder || !holds(inItem)) return 0x42;
            if (writeProtected) return 0x09;
            if ((inItem.attribute & 0x01) != 0) return 0x09;
            parent = inItem.parent;
            parent.children.remove(inItem);
            mImport.remove(inItem);
        }
        post(0x203, parent, 0, 0);
        post(0x101, null, 1034, 0);
        return 0;
    }

    /** Rates a picture 0..5; returns 0 or an error code. Reports that the picture's content and the catalog changed. */
    public int rate(Item inItem, int inRating) {
        synchronized (this) {
            if (inItem.folder || !holds(inItem)) return 0x42;
            if (inRating < 0 || 5 < inRating) return 0x60;
            if (writeProtected) return 0x09;
            inItem.rating = inRating;
        }
        post(0x207, inItem, 0, 0);
        post(0x20E, mVolume, 0, 0);
        return 0;
    }

    /** The shutter button: 0 off, 1 halfway, 3 completely (bit 16 = without AF). */
    public int shutter(int inParam) {
        int position = inParam & 0xffff;
        if (position != 0 && position != 1 && position != 3) return 0x60;
        if (position != 3) return 0;
        Item item;
        synchronized (this) {
            if (mRefuseShot != 0) {
                int refusal = mRefuseShot;
                mRefuseShot = 0;
                return refusal;
            }
            if (freeSpace() < BYTES_PER_SHOT) return 0x8D07;
            int quality = (Integer) mProps.get(256);
            int longSide = (quality & 0x0F000000) == 0x05000000 ? 800 : 1024;
            item = newPicture(System.currentTimeMillis() + mClockOffset);
            item.width = longSide;
            item.height = longSide * 2 / 3;
            item.data = jpeg(scene(item.width, item.height));
            mShots++;
        }
        post(0x204, item, 0, 0);
        post(0x101, null, 1034, 0);
        post(0x101, null, 8, 0);
        return 0;
    }

    // ---- live view ----

    /** Start or end live view on the given output devices (the new value of 0x500). */
    public int setLiveViewDevices(int inDevices) {
        synchronized (this) {
            if (inDevices < 0 || 0x0F < inDevices) return 0x60;
            mProps.put(1280, inDevices);
        }
        post(0x101, null, 1280, 0);
        return 0;
    }

    public synchronized boolean isLiveViewOnPhone() {
        return ((Integer) mProps.get(1280) & 0x0E) != 0;
    }

    /** The next live view frame as JPEG; the frame is 640x424 of a 6000x4000 sensor. */
    public byte[] liveViewFrame() {
        synchronized (this) {
            mFrame++;
        }
        return jpeg(scene(640, 424));
    }

    /** The part of the 6000x4000 sensor that the frame shows, {left, top, right, bottom}. */
    public synchronized int[] zoomRect() {
        int w = 6000 / mZoom;
        int h = 4000 / mZoom;
        int left = Math.max(0, Math.min(6000 - w, mZoomPoint[0] + (1200 - w) / 2));
        int top = Math.max(0, Math.min(4000 - h, mZoomPoint[1] + (800 - h) / 2));
        return new int[] {left, top, left + w, top + h};
    }

    /** The zoom frame, the part that 5x shows: 0x508 sets its top left, and the AF point moves to its centre. */
    public synchronized int[] zoomFrame() {
        return new int[] {mZoomPoint[0], mZoomPoint[1], mZoomPoint[0] + 1200, mZoomPoint[1] + 800};
    }

    public synchronized int zoom() {
        return mZoom;
    }

    public synchronized int setAfPoint(int inX, int inY) {
        if (inX < 0 || inY < 0 || 6000 <= inX || 4000 <= inY) return 0x60;
        mAfPoint = new int[] {inX, inY};
        return 0;
    }

    public synchronized int[] afPoint() {
        return mAfPoint == null ? null : mAfPoint.clone();
    }

    /** Drive lens command: 0x0001-0x0003 near, 0x8001-0x8003 far, in small, medium and large steps. */
    public synchronized int driveLens(int inParam) {
        int step = inParam & 0x7fff;
        if (step < 1 || 3 < step || (inParam & ~0xffff) != 0) return 0x60;
        int size = step == 1 ? 1 : (step == 2 ? 10 : 100);
        mLens += (inParam & 0x8000) != 0 ? size : -size;
        return 0;
    }

    /** The focus position of the lens, moved by driveLens. */
    public synchronized int lensPosition() {
        return mLens;
    }

    /** The person makes the camera refuse the next shot with this error (e.g. 0x8D01, focus failure). */
    public synchronized void refuseNextShot(int inError) {
        mRefuseShot = inError;
    }

    /** The person changes a setting on the camera itself (or the battery drains): reported as a property change. */
    public void adjust(int inId, int inValue) {
        synchronized (this) {
            mProps.put(inId, inValue);
        }
        post(0x101, null, inId, 0);
    }

    /** The person presses the camera's shutter with the self-timer: it reports each second left, then shoots. */
    public void startSelfTimer(int inSeconds) {
        synchronized (this) {
            mTimerEnd = SystemClock.uptimeMillis() + inSeconds * 1000L;
        }
        for (int i = 0; i <= inSeconds; i++) {
            post(0x31B, null, 0, i * 1000L);
            post(0x31B, null, 7, i * 1000L);
        }
    }

    /** The display state: 7 while the self-timer counts down, else 1; the shot is taken when it ends. */
    public int dispState() {
        synchronized (this) {
            if (mTimerEnd < 0) return 1;
            if (SystemClock.uptimeMillis() < mTimerEnd) return 7;
            mTimerEnd = -1;
        }
        shutter(3);
        return 1;
    }

    /** Seconds left on the self-timer. */
    public synchronized int timerLeft() {
        return mTimerEnd < 0 ? 0 : (int) ((mTimerEnd - SystemClock.uptimeMillis() + 999) / 1000);
    }

    // ---- camera-initiated transfer ----

    public synchronized List<Item> importItems() {
        return new ArrayList<Item>(mImport);
    }

    public synchronized void imported(int inCount) {
        mImported = inCount;
    }

    public synchronized int importedCount() {
        return mImported;
    }

    /** The phone ends the transfer with a reason; the camera drops the list. */
    public synchronized void finishImport(int inReason) {
        mLastFinish = inReason;
        mImport.clear();
    }

    public synchronized int lastFinishReason() {
        return mLastFinish;
    }

    // ---- pictures ----

    /** Thumbnail: the picture fitted into 160x120 on black, and {left, top, right, bottom} of the picture in it. */
    public static Object[] thumbnail(Item inItem) {
        BufferedImage source = decode(inItem.data);
        double scale = Math.min((double) THUMB_W / source.getWidth(), (double) THUMB_H / source.getHeight());
        int w = (int) Math.round(source.getWidth() * scale);
        int h = (int) Math.round(source.getHeight() * scale);
        int x = (THUMB_W - w) / 2;
        int y = (THUMB_H - h) / 2;
        BufferedImage thumb = new BufferedImage(THUMB_W, THUMB_H, BufferedImage.TYPE_INT_RGB);
        draw(thumb, source, x, y, w, h);
        return new Object[] {jpeg(thumb), new int[] {x, y + h, x + w, y}};
    }

    /** The picture made smaller so that its long side is at most 480. */
    public static byte[] resized(Item inItem) {
        BufferedImage source = decode(inItem.data);
        double scale = Math.min(1.0, (double) RESIZE_LONG_SIDE / Math.max(source.getWidth(), source.getHeight()));
        int w = (int) Math.round(source.getWidth() * scale);
        int h = (int) Math.round(source.getHeight() * scale);
        BufferedImage small = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        draw(small, source, 0, 0, w, h);
        return jpeg(small);
    }

    private static void draw(BufferedImage inTarget, BufferedImage inSource, int inX, int inY, int inW, int inH) {
        Graphics2D g = inTarget.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(inSource, inX, inY, inW, inH, null);
        g.dispose();
    }

    private static BufferedImage picture(int inW, int inH, Color inColor, int inSeed) {
        BufferedImage image = new BufferedImage(inW, inH, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(inColor);
        g.fillRect(0, 0, inW, inH);
        g.setColor(inColor.brighter().brighter());
        int d = Math.min(inW, inH) / 2;
        g.fillOval(inW / 5 + inSeed * inW / 8, inH / 4, d, d);
        g.setColor(inColor.darker().darker());
        g.fillRect(0, inH * 3 / 4, inW, inH / 4);
        g.dispose();
        return image;
    }

    /** What the lens sees now: sky and ground, a ball that moves with time, lit by the exposure setting. */
    private synchronized BufferedImage scene(int inW, int inH) {
        int comp = (byte) ((Integer) mProps.get(1031)).intValue();
        float light = (float) Math.min(1.6, Math.max(0.4, Math.pow(2, comp / 16.0)));
        BufferedImage image = new BufferedImage(inW, inH, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(shade(0x87CEEB, light));
        g.fillRect(0, 0, inW, inH);
        g.setColor(shade(0x556B2F, light));
        g.fillRect(0, inH * 2 / 3, inW, inH / 3);
        g.setColor(shade(0xFFD700, light));
        int d = inH / 4;
        g.fillOval((int) (mFrame * 8 % (inW + d)) - d, inH / 3, d, d);
        g.dispose();
        return image;
    }

    private static Color shade(int inRgb, float inLight) {
        Color c = new Color(inRgb);
        return new Color(Math.min(255, (int) (c.getRed() * inLight)), Math.min(255, (int) (c.getGreen() * inLight)),
                Math.min(255, (int) (c.getBlue() * inLight)));
    }

    public static byte[] jpeg(BufferedImage inImage) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(inImage, "jpg", out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static BufferedImage decode(byte[] inJpeg) {
        try {
            return ImageIO.read(new ByteArrayInputStream(inJpeg));
        } catch (IOException e) {
            return null;
        }
    }
}

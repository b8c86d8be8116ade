/*
 * Stages EXIF edits for a JPEG. loadExifInfo opens the source and empties the staged map. The
 * setters convert each value to the string form that android.media.ExifInterface accepts and store
 * it under the ExifInterface tag name. writeExifInfo copies the source file to the destination,
 * applies the staged strings there and saves. Calls must go load, then set, then write, and a
 * later set replaces an earlier one for the same tag.
 */
package jp.co.fenrovex.ic.eos.eosremote;

import android.media.ExifInterface;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Rewrites the EXIF of a JPEG. loadExifInfo reads the source, setExifInfo sets tags by their EXIF
 * tag number (GPS numbers 1-7 and 29 are the GPS IFD's), and writeExifInfo writes the source image
 * with its EXIF and the set tags to the destination. Raw values are given as the EXIF bytes of the
 * tag's type, made with setOrderInt16/Int32/Rational. Built on android.media.ExifInterface.
 */
public class ExifInfo {

    /**
     * EXIF types used to decode the raw bytes passed to setExifInfo(int, byte[]).
     */
    private static final int TYPE_BYTE = 1;
    private static final int TYPE_ASCII = 2;
    private static final int TYPE_SHORT = 3;
    private static final int TYPE_LONG = 4;
    private static final int TYPE_RATIONAL = 5;
    // GPSTimeStamp: three RATIONALs that ExifInterface takes as "hh:mm:ss".
    private static final int TYPE_GPS_TIME = 100;

    /**
     * Maps an EXIF tag number to its ExifInterface name and the type used to decode it; both
     * setters drop numbers that are not here.
     */
    private static final Map<Integer, Object[]> TAGS = new HashMap<Integer, Object[]>();
    static {
        TAGS.put(1, new Object[] { ExifInterface.TAG_GPS_LATITUDE_REF, TYPE_ASCII });
        TAGS.put(2, new Object[] { ExifInterface.TAG_GPS_LATITUDE, TYPE_RATIONAL });
        TAGS.put(3, new Object[] { ExifInterface.TAG_GPS_LONGITUDE_REF, TYPE_ASCII });
        TAGS.put(4, new Object[] { ExifInterface.TAG_GPS_LONGITUDE, TYPE_RATIONAL });
        TAGS.put(5, new Object[] { ExifInterface.TAG_GPS_ALTITUDE_REF, TYPE_BYTE });
        TAGS.put(6, new Object[] { ExifInterface.TAG_GPS_ALTITUDE, TYPE_RATIONAL });
        TAGS.put(7, new Object[] { ExifInterface.TAG_GPS_TIMESTAMP, TYPE_GPS_TIME });
        TAGS.put(29, new Object[] { ExifInterface.TAG_GPS_DATESTAMP, TYPE_ASCII });
        TAGS.put(274, new Object[] { ExifInterface.TAG_ORIENTATION, TYPE_SHORT });
        TAGS.put(36867, new Object[] { ExifInterface.TAG_DATETIME_ORIGINAL, TYPE_ASCII });
        TAGS.put(40962, new Object[] { ExifInterface.TAG_PIXEL_X_DIMENSION, TYPE_LONG });
        TAGS.put(40963, new Object[] { ExifInterface.TAG_PIXEL_Y_DIMENSION, TYPE_LONG });
    }

    // The tags an EXIF file must hold, with the values written when the source has none.
    private static final String[][] MANDATORY_TAGS = {
        { ExifInterface.TAG_X_RESOLUTION, "72/1" },
        { ExifInterface.TAG_Y_RESOLUTION, "72/1" },
        { ExifInterface.TAG_RESOLUTION_UNIT, "2" },
        { ExifInterface.TAG_Y_CB_CR_POSITIONING, "1" },
        { ExifInterface.TAG_EXIF_VERSION, "0230" },
        { ExifInterface.TAG_FLASHPIX_VERSION, "0100" },
        { ExifInterface.TAG_COLOR_SPACE, "1" },
    };

    // setOrder* and setExifInfo(int, byte[]) share this order; ExifInterface writes the file in
    // the order of the source's EXIF.
    private final ByteOrder mOrder = ByteOrder.BIG_ENDIAN;

    private String mSrcPath;
    private ExifInterface mSrcExif;
    /**
     * Insertion order is kept, so writeExifInfo applies tags in the order they were first set.
     */
    private final LinkedHashMap<String, String> mTags = new LinkedHashMap<String, String>();

    public ExifInfo() {
    }

    /**
     * Reads the EXIF of the JPEG at srcPath, whose image writeExifInfo will write. The one caller
     * passes false as the flag, which has no use here.
     */
    public void loadExifInfo(String srcPath, boolean flag) throws IOException {
        // If the constructor throws IOException, the earlier path, EXIF and staged tags stay as
        // they were.
        mSrcExif = new ExifInterface(srcPath);
        mSrcPath = srcPath;
        mTags.clear();
    }

    /** Sets the mandatory tags that the source lacks. */
    public void setMandatoryTag() {
        for (String[] tag : MANDATORY_TAGS) {
            // Before any load mSrcExif is null, so every default is staged.
            if (mSrcExif == null || mSrcExif.getAttribute(tag[0]) == null) {
                mTags.put(tag[0], tag[1]);
            }
        }
    }

    public void setOrderInt32(byte[] out, int value) {
        // out must hold at least 4 bytes, or ByteBuffer throws BufferOverflowException; any bytes
        // beyond are left untouched.
        ByteBuffer.wrap(out).order(mOrder).putInt(value);
    }

    public void setOrderInt16(byte[] out, short value) {
        // out must hold at least 2 bytes.
        ByteBuffer.wrap(out).order(mOrder).putShort(value);
    }

    /** Writes one RATIONAL, numerator then denominator, at the start of out. */
    public void setOrderRational(byte[] out, int numerator, int denominator) {
        // Needs 8 bytes. Example: 35/1 writes 00 00 00 23 00 00 00 01 in big-endian order.
        ByteBuffer.wrap(out).order(mOrder).putInt(numerator).putInt(denominator);
    }

    /** Sets a tag from the raw bytes of its EXIF type. Unknown tag numbers are ignored. */
    public void setExifInfo(int tag, byte[] value) {
        Object[] def = TAGS.get(tag);
        if (def == null || value == null) {
            return;
        }
        // Reads in the same order the setOrder helpers write, so values round-trip.
        ByteBuffer buf = ByteBuffer.wrap(value).order(mOrder);
        StringBuilder sb = new StringBuilder();
        switch ((Integer) def[1]) {
        case TYPE_BYTE:
            // BYTE reads only the first byte, unsigned, so 0xFF becomes 255.
            sb.append(value[0] & 0xff);
            break;
        case TYPE_ASCII:
            int len = 0;
            // ASCII stops at the first zero byte or at the end of the array, so a terminator is
            // optional; the bytes are decoded with the platform default charset.
            while (len < value.length && value[len] != 0) {
                len++;
            }
            sb.append(new String(value, 0, len));
            break;
        case TYPE_SHORT:
            // The mask gives the unsigned value: bytes FF FF become 65535, not -1. Too few bytes
            // throws BufferUnderflowException.
            sb.append(buf.getShort() & 0xffff);
            break;
        case TYPE_LONG:
            // Four bytes are read unsigned into a long, so FF FF FF FF becomes 4294967295.
            sb.append(buf.getInt() & 0xffffffffL);
            break;
        case TYPE_RATIONAL:
            // Each 8-byte group becomes num/den, joined by commas, and a trailing group shorter
            // than 8 bytes is dropped. Example: 35/1, 30/1 and 1234/100 give "35/1,30/1,1234/100".
            while (buf.remaining() >= 8) {
                if (sb.length() > 0) {
                    sb.append(',');
                }
                sb.append(buf.getInt() & 0xffffffffL).append('/').append(buf.getInt() & 0xffffffffL);
            }
            break;
        case TYPE_GPS_TIME:
            // At most three RATIONALs are read, each reduced to a whole number by integer division
            // and padded to two digits; a zero denominator gives 00. Example: 9/1, 5/1 and
            // 3050/100 give "09:05:30".
            for (int i = 0; i < 3 && buf.remaining() >= 8; i++) {
                long num = buf.getInt() & 0xffffffffL;
                long den = buf.getInt() & 0xffffffffL;
                if (i > 0) {
                    sb.append(':');
                }
                sb.append(String.format(Locale.US, "%02d", den == 0 ? 0 : num / den));
            }
            break;
        }
        // Every known tag is staged, even when decoding produced an empty string, as a RATIONAL
        // shorter than 8 bytes does.
        mTags.put((String) def[0], sb.toString());
    }

    /** Sets an ASCII tag. Unknown tag numbers are ignored. */
    public void setExifInfo(int tag, String value) {
        Object[] def = TAGS.get(tag);
        if (def == null || value == null) {
            return;
        }
        // The string is stored as given for any known tag, whatever its EXIF type, so the caller
        // must pass the string form ExifInterface expects.
        mTags.put((String) def[0], value);
    }

    /** Writes the loaded JPEG with its EXIF and every tag set since to dstPath. */
    public void writeExifInfo(String dstPath) throws IOException {
        if (mSrcPath == null) {
            throw new IOException("no source loaded");
        }
        // Canonical paths catch the same file reached by different names; opening a
        // FileOutputStream on the source would truncate it before it is read.
        if (!new File(mSrcPath).getCanonicalPath().equals(new File(dstPath).getCanonicalPath())) {
            copyFile(mSrcPath, dstPath);
        }
        // Reopens the destination so that the staged tags are applied over the EXIF the copy
        // carried.
        ExifInterface exif = new ExifInterface(dstPath);
        for (Map.Entry<String, String> e : mTags.entrySet()) {
            exif.setAttribute(e.getKey(), e.getValue());
        }
        // No change reaches the destination's metadata until this call.
        exif.saveAttributes();
    }

    private static void copyFile(String src, String dst) throws IOException {
        InputStream in = new FileInputStream(src);
        try {
            OutputStream out = new FileOutputStream(dst);
            try {
                byte[] buf = new byte[64 * 1024];
                int n;
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                }
            } finally {
                // The nested finally blocks close the output and the input even when opening the
                // output or writing to it fails.
                out.close();
            }
        } finally {
            in.close();
        }
    }
}

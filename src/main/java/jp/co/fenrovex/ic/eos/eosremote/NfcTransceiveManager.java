/*
 * Reads the first block of the NFC tag carried by an NFC intent and judges whether its NDEF data
 * is broken; it also builds NDEF message bytes and a matching 16-byte header. startNfcTranceive
 * picks IsoDep (preferred) or NfcF from the intent's tag and records which type it found. It then
 * hands that tech object to a Type-B or Type-F transceiver, and the Type-B transceiver fills the
 * shared read buffer through getReadData and setReadData. checkNfcDataByUsingTransceive then
 * inspects that buffer as hex text at fixed offsets and searches it for "pdt=sd". The read buffer
 * and the rewrite flag are static, so every caller of getInstance sees the same values.
 */
package jp.co.fenrovex.ic.eos.eosremote;

import android.annotation.TargetApi;
import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.nfc.tech.NfcF;
import android.os.Build;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NfcTransceiveManager {
    public static final String URI_RECORD_14S1_CW =
            "canon-a01-cw://?vsn=1.0&pdt=dsc&gen=1401";
    public static final String AAR_RECORD_14S1_CW =
            "jp.co.fenrovex.ic.camcomapp.cw.ui.activity";
    public static final int ADDRESS_FOR_TECH = 0;
    /**
     * Size of the shared read buffer, 48 bytes; the Type-B reader requests the same count through
     * its own constant.
     */
    public static final byte READ_LEN = 0x30;     // 0x00-0xFF
    public static final int READ = 0;
    public static final int WRTIE = 1;
    public static final int PLAIN = 0;
    public static final int CIPHER = 1;
    public static final int TYPE_B = 0;
    public static final int TYPE_F = 1;
    public static final int UNKNOWN = -1;
    private static NfcTransceiveManager instance = null;
    private static String TAG = "NfcTransceiveUtil";
    private static boolean DEBUG = false;
    /**
     * Shared by every instance and overwritten in place by the Type-B read; isBrokenNfcData takes
     * bytes 9, 12 and 13 from it, so it must hold at least 14 bytes.
     */
    private static byte[] mReadData = new byte[READ_LEN];
    public static final String ERR_NDEF_LEN = "0000";
    public static final String ERR_WRITEF = "0F";
    public static final String PDT_SD = "pdt=sd";
    /**
     * Static, so it applies to all callers; true (the default) makes createNdefMessageFor14S1
     * build the CC record pair.
     */
    private static boolean isRewrite = true;
    public static String URI_RECORD_CC = "canon-a01://?vsn=1.0&pdt=dsc&gen=1401";
    public static String AAR_RECORD_CC = "jp.co.fenrovex.ic.cameraconnect";

    /**
     * Set only when a supported tech is detected; while it is UNKNOWN, isBrokenNfcData reports the
     * data as not broken.
     */
    private int mNfcType = UNKNOWN;
    private Intent mIntent = null;
    private IsoDep mBinstance = null;
    private NfcF mFinstance = null;

    /**
     * Hex text cut from the read buffer by the last isBrokenNfcData call; both fields are cleared
     * at the start of each call.
     */
    private String mWriteF = null;
    private String mNdefLen = null;

    /**
     * The first call creates the instance, and later calls return that same object.
     */
    public static NfcTransceiveManager getInstance() {
        if (instance == null) {
            instance = new NfcTransceiveManager();
        }
        return instance;
    }

    /**
     * Returns false for a null intent, a negative address or an unknown mode before the tag is
     * touched. Otherwise it keeps the intent for getPicc, detects the tech and returns the
     * delegate's result, or false when the tag offers neither IsoDep nor NfcF.
     */
    public boolean startNfcTranceive(Intent intent,
            int address, int rwMode, int cipherMode) {
        if (intent == null) {
            return false;
        }
        if (address < 0) {
            return false;
        }
        if ((rwMode != READ) && (rwMode != WRTIE)) {
            return false;
        }
        if ((cipherMode != PLAIN) && (cipherMode != CIPHER)) {
            return false;
        }
        mIntent = intent;
        boolean isSuccess = false;
        NfcTransceiveTypeB nfcTransB;
        NfcTransceiveTypeF nfcTransF;
        // getTagTech also stores mBinstance and mFinstance as a side effect, and those fields are
        // what get passed to the delegates below.
        int nfcType = getTagTech(mIntent);
        if (nfcType == TYPE_B) {
            mNfcType = TYPE_B;
            if (DEBUG) {
                Log.w(TAG, "Type B");
            }
            nfcTransB = new NfcTransceiveTypeB();
            isSuccess = nfcTransB.startNfcTranceiveTypeB(
                           mBinstance, address, rwMode, cipherMode);
        } else if (nfcType == TYPE_F) {
            mNfcType = TYPE_F;
            if (DEBUG) {
                Log.w(TAG, "Type F");
            }
            nfcTransF = new NfcTransceiveTypeF();
            isSuccess = nfcTransF.startNfcTranceiveTypeF(
                           mFinstance, address, rwMode, cipherMode);
        } else {
            isSuccess = false;
        }
        return isSuccess;
    }

    /**
     * Reads the tag; returns false only when the read succeeded and the
     * NDEF data is judged broken.
     */
    public boolean checkNfcDataByUsingTransceive(Intent intent) {
        // Plain read from address 0; isBrokenNfcData then works on whatever the delegate left in
        // the shared buffer.
        if (!startNfcTranceive(intent, ADDRESS_FOR_TECH, READ, PLAIN)) {
            return true;
        }
        return !isBrokenNfcData();
    }

    /**
     * Each byte becomes two uppercase hex digits, with negative bytes shown unsigned ((byte) -1
     * gives "FF"). With isSpace, {0x0A, (byte) 0xF0} gives "0A F0", because trim drops the
     * trailing space; without it the result is "0AF0". An empty array gives "".
     */
    public String bytesToText(byte[] data, boolean isSpace) {
        StringBuilder buffer = new StringBuilder();
        for (byte b : data) {
            String s = String.format("%02X", b);
            if (isSpace) {
                buffer.append(s);
                buffer.append(" ");
            } else {
                buffer.append(s);
            }
        }
        String str = buffer.toString().trim();

        return str;
    }

    /**
     * Returns null below API 14, the level that NdefRecord.createUri and createApplicationRecord
     * need.
     */
    @TargetApi(14)
    public int[] createNdefMessageFor14S1() {
        byte[] byteAry;
        int[] intAry = null;
        if (Build.VERSION.SDK_INT < 14) {
            return intAry;
        }

        // isRewrite selects the CC records, otherwise the 14S1 CW records
        NdefMessage msg;
        if (isRewrite) {
            if (DEBUG) {
                Log.w(TAG, "\u66f8\u304d\u63db\u3048");
            }
            NdefRecord uri = NdefRecord.createUri(URI_RECORD_CC);
            NdefRecord aar = NdefRecord.createApplicationRecord(AAR_RECORD_CC);
            msg = new NdefMessage(new NdefRecord[] {uri, aar});
        } else {
            if (DEBUG) {
                Log.w(TAG, "\u66f8\u304d\u623b\u3057");
            }
            NdefRecord uri = NdefRecord.createUri(URI_RECORD_14S1_CW);
            NdefRecord aar = NdefRecord.createApplicationRecord(AAR_RECORD_14S1_CW);
            msg = new NdefMessage(new NdefRecord[] {uri, aar});
        }
        // Widening each byte to int keeps its sign, so bytes from 0x80 up come out negative; for
        // example, 0xD1 becomes -47.
        byteAry = msg.toByteArray();
        intAry = new int[byteAry.length];
        int i = 0;
        for (int b : byteAry) {
            intAry[i] = b;
            i++;
        }
        return intAry;
    }

    /**
     * Lays out 11 fixed bytes, then the low 24 bits of ndefMessageLen big-endian at indices 11 to
     * 13, then a two-byte sum at 14 and 15. For length 300 (0x00012C) the length bytes are 00 01
     * 2C. The fixed bytes sum to 62, and adding 45 gives 107, so the checksum is 00 6B. Lengths
     * above 0xFFFFFF lose their upper bits, and the output ints are sign-extended.
     */
    public int[] createNdefHeader(int ndefMessageLen) {
        int i = 0;
        ByteBuffer bb = ByteBuffer.allocate(16);
        byte cclen = (byte) 0x10;
        byte vno = (byte) 0x0F;
        byte memSize = (byte) 0x0B;
        byte addrMSB = (byte) 0x00;
        byte addrLSB = (byte) 0x13;
        byte readAccess = (byte) 0x00;
        byte writeAccess = (byte) 0x00;
        byte tslMSB = (byte) 0x00;
        byte tslISB = (byte) 0x00;
        byte tslLSB = (byte) 0x00;
        byte tag = (byte) 0x01;
        byte lem = (byte) ((ndefMessageLen >>> 16) & 0xFF);
        byte lel = (byte) ((ndefMessageLen >>> 8)  & 0xFF);
        byte llb = (byte) (ndefMessageLen & 0xFF);

        bb.put(cclen);
        bb.put(vno);
        bb.put(memSize);
        bb.put(addrMSB);
        bb.put(addrLSB);
        bb.put(readAccess);
        bb.put(writeAccess);
        bb.put(tslMSB);
        bb.put(tslISB);
        bb.put(tslLSB);
        bb.put(tag);
        bb.put(lem);
        bb.put(lel);
        bb.put(llb);
        // two-byte sum over the header fills the last bytes
        byte[] crc = checksum(bb.array());
        bb.put(crc);
        byte[] cc = bb.array();
        int[] intAryCC = new int[cc.length];
        i = 0;
        for (int b : cc) {
            intAryCC[i] = b;
            i++;
        }

        return intAryCC;
    }

    /**
     * Adds the unsigned byte values and returns the high byte, then the low byte; 16 bytes sum to
     * at most 4080, so nothing is lost above 0xFFFF.
     */
    private byte[] checksum(byte[] ccBytes) {
        int sum = 0;
        for (byte b : ccBytes) {
            sum += (b & 0xFF);
        }
        byte h = (byte) ((sum >>> 8) & 0xFF);
        byte l = (byte) (sum & 0xFF);
        return new byte[] {h, l};
    }

    /**
     * Returns the tag ID (EXTRA_ID) from the intent last given to startNfcTranceive, or null
     * before any call; the values are sign-extended like the other int arrays.
     */
    public int[] getPicc() {
        if (mIntent == null) {
            return null;
        }
        byte[] byteAry;
        int[] intAry = null;
        byteAry = mIntent.getByteArrayExtra(NfcAdapter.EXTRA_ID);
        intAry = new int[byteAry.length];
        int i = 0;
        for (int b : byteAry) {
            intAry[i] = b;
            i++;
        }
        return intAry;
    }

    /**
     * Splits the text into pairs and parses each pair as base 16, so "0A1F" gives {10, 31} and ""
     * gives an empty array. An odd length makes the last substring run past the end and throw, and
     * non-hex digits throw NumberFormatException. Only the first k slots of ccDiv are used.
     */
    public int[] changeStringToIntCol(String checkCode) {
        // two hex digits per value
        int checkCodeLen = 2;
        String selectCheckCode = null;
        String[] ccDiv = new String[checkCode.length()];
        int k = 0;
        for (int i = 0; i < checkCode.length(); i = i + checkCodeLen) {
            selectCheckCode = checkCode.substring(i, i + checkCodeLen);
            ccDiv[k] = selectCheckCode;
            k++;
        }
        int[] intCC = new int[k];
        for (int i = 0; i < k; i++) {
            intCC[i] = Integer.parseInt(ccDiv[i], 16);
        }
        return intCC;
    }

    public IsoDep getBinstance() {
        return mBinstance;
    }

    public NfcF getFinstance() {
        return mFinstance;
    }

    /**
     * Returns the shared array itself, so writes into it change what isBrokenNfcData later reads.
     */
    public byte[] getReadData() {
        return mReadData;
    }

    /**
     * Replaces the buffer for every instance; an array shorter than 14 bytes makes the substring
     * offsets in isBrokenNfcData throw.
     */
    public void setReadData(byte[] readData) {
        mReadData = readData;
    }

    public boolean getIsRewrite() {
        return isRewrite;
    }

    public void setIsRewite(boolean is) {
        isRewrite = is;
    }

    /**
     * IsoDep.get and NfcF.get return null when the tag lacks that tech. Both fields are
     * overwritten on every call, and when a tag supports both techs, Type B is chosen.
     */
    private int getTagTech(Intent intent) {
        int type = UNKNOWN;
        Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        mBinstance = IsoDep.get(tag);    // type-B -> instance
        mFinstance = NfcF.get(tag);      // type-F -> instance

        if (mBinstance != null) {
            type = TYPE_B;
        } else if ((type == UNKNOWN) && (mFinstance != null)) {
            type = TYPE_F;
        }
        return type;
    }

    /**
     * Works on the buffer's hex text, where byte n sits at characters 2n and 2n+1; a 48-byte
     * buffer gives 96 characters. For Type B the data is broken when bytes 12 and 13 read "0000"
     * or "pdt=sd" appears. Type F first tests byte 9 for "0F". With no known type or no buffer,
     * the data counts as not broken.
     */
    private boolean isBrokenNfcData() {
        boolean isBrokenNfcData = false;

        // Clearing these first keeps a previous read's values from surviving an early return.
        mWriteF = null;
        mNdefLen = null;

        if (mNfcType == UNKNOWN) {
            return isBrokenNfcData;
        }
        if (mReadData == null) {
            return isBrokenNfcData;
        }

        if (DEBUG) {
            Log.w(TAG, "realDataStr : " + bytesToText(mReadData, true));
        }

        if (mNfcType == TYPE_B) {
            int CC_NDEF_LEN = 24;
            int CC_NDEF_LEN_SIZE = 4;

            // Characters 24 to 27 are bytes 12 and 13; for example, 0x00 and 0x2C give "002C",
            // which is not broken unless "pdt=sd" is found.
            mNdefLen = bytesToText(mReadData, false).substring(
                    CC_NDEF_LEN, CC_NDEF_LEN + CC_NDEF_LEN_SIZE);

            if (DEBUG) {
                Log.w(TAG, "NDEF LEN: " + mNdefLen);
            }

            if (mNdefLen.equals(ERR_NDEF_LEN)) {
                // NDEF length is 0000
                isBrokenNfcData = true;
            } else if (isWrittenPdtFromSmartDevice()) {
                isBrokenNfcData = true;
            }
        } else if (mNfcType == TYPE_F) {
            int CC_WRITEF = 18;
            int CC_WRITEF_SIZE = 2;
            int CC_NDEF_LEN = 24;
            int CC_NDEF_LEN_SIZE = 4;
            // Characters 18 and 19 are byte 9 of the buffer.
            mWriteF = bytesToText(mReadData, false).substring(
                    CC_WRITEF, CC_WRITEF + CC_WRITEF_SIZE);

            if (DEBUG) {
                Log.w(TAG, "WriteF  : " + mWriteF);
            }

            if (mWriteF.equals(ERR_WRITEF)) {
                // writef is 0F
                isBrokenNfcData = true;
            } else {
                mNdefLen = bytesToText(mReadData, false).substring(
                        CC_NDEF_LEN, CC_NDEF_LEN + CC_NDEF_LEN_SIZE);

                if (mNdefLen.equals(ERR_NDEF_LEN)) {
                    // NDEF length is 0000
                    isBrokenNfcData = true;
                } else if (isWrittenPdtFromSmartDevice()) {
                    isBrokenNfcData = true;
                }
            }
        }
        return isBrokenNfcData;
    }

    // true when the read data contains "pdt=sd"
    private boolean isWrittenPdtFromSmartDevice() {
        // The whole buffer is decoded as US-ASCII, binary bytes included. The pattern has no regex
        // metacharacters, so find is a plain substring search anywhere in the data. Every Java
        // platform must support US-ASCII.
        boolean isWrittenPdtFromSmartDevice = false;
        String realDataStr = null;
        try {
            realDataStr = new String(mReadData, "US-ASCII");
            if (DEBUG) {
                Log.w(TAG, "realDataStr :" + realDataStr);
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        Pattern pattern = Pattern.compile(PDT_SD);
        Matcher matcher = pattern.matcher(realDataStr);
        if (matcher.find()) {
            isWrittenPdtFromSmartDevice = true;
        }
        return isWrittenPdtFromSmartDevice;
    }

}

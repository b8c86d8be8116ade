/*
 * Builds an android.nfc.Tag backed by this object and answers its NDEF reads and writes from one
 * lock-guarded message, the camera's own until a write replaces it.
 */
package com.fenrovex.eos.stub;

import android.net.Uri;
import android.nfc.INfcTag;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.Tag;
import android.nfc.TransceiveResult;
import android.nfc.tech.Ndef;
import android.nfc.tech.NfcF;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import java.nio.charset.StandardCharsets;

import org.robolectric.annotation.internal.DoNotInstrument;

/**
 * Stands in for the NFC tag built into the camera (StandInCamera): a FeliCa (NFC-F) tag holding
 * NDEF, seen by the phone as an android.nfc.Tag whose tag service (this class) answers NDEF read
 * and write as the camera's tag does. The camera computes the tag's message from its state: one
 * URI record with the scheme given, its product type, USB model id and name, its own Wi-Fi network
 * (SSID = nickname, key, BSSID = MAC), its address, the wait before joining, and its state (ready,
 * or NG with the reason: no card). A message the phone writes stays on the tag. Raw frames
 * (transceive) get no answer.
 */
@DoNotInstrument
public class StandInNfcTag extends INfcTag.Stub {

    private static final int HANDLE = 1;
    private static final int SUCCESS = 0;
    private static final int ERROR_IO = -1;

    public final StandInCamera camera;
    private final String mScheme;
    private NdefMessage mWritten;

    public StandInNfcTag(StandInCamera inCamera, String inScheme) {
        camera = inCamera;
        mScheme = inScheme;
    }

    /** The message on the tag now: the camera's own until the phone writes one. */
    public synchronized NdefMessage message() {
        return mWritten != null ? mWritten : cameraMessage();
    }

    private NdefMessage cameraMessage() {
        boolean card = camera.hasCard();
        String uri = mScheme + "://?vsn=1.0&pdt=dslr&mid=" + Integer.toHexString(camera.usbId)
                + "&mn=" + Uri.encode(camera.friendlyName) + "&_st=" + (card ? 1 : 0) + "&_ng=" + (card ? 0 : 2)
                + "&_ssid=" + Uri.encode(camera.nickName) + "&_nkey=" + camera.networkKey
                + "&_id=" + camera.macAddress.replace(":", "") + "&_cip=" + camera.ipAddress + "&_wtime=3000";
        byte[] text = uri.getBytes(StandardCharsets.US_ASCII);
        byte[] payload = new byte[text.length + 1];
        System.arraycopy(text, 0, payload, 1, text.length);
        return new NdefMessage(new NdefRecord(NdefRecord.TNF_WELL_KNOWN, NdefRecord.RTD_URI, new byte[0], payload));
    }

    /** The tag as Android discovers it when the phone comes near. */
    public Tag tag() {
        Bundle felica = new Bundle();
        felica.putByteArray(NfcF.EXTRA_SC, new byte[] {0x12, (byte) 0xFC});
        felica.putByteArray(NfcF.EXTRA_PMM, new byte[8]);
        Bundle ndef = new Bundle();
        ndef.putParcelable(Ndef.EXTRA_NDEF_MSG, message());
        ndef.putInt(Ndef.EXTRA_NDEF_MAXLENGTH, 1024);
        ndef.putInt(Ndef.EXTRA_NDEF_CARDSTATE, Ndef.NDEF_MODE_READ_WRITE);
        ndef.putInt(Ndef.EXTRA_NDEF_TYPE, Ndef.TYPE_3);
        byte[] id = camera.macAddress.replace(":", "").substring(4).getBytes(StandardCharsets.US_ASCII);
        return new Tag(id, new int[] {TagTechnology.NFC_F, TagTechnology.NDEF}, new Bundle[] {felica, ndef}, HANDLE, 0, this);
    }

    @Override
    public int connect(int inHandle, int inTech) {
        return inTech == TagTechnology.NFC_F || inTech == TagTechnology.NDEF ? SUCCESS : ERROR_IO;
    }

    @Override
    public int reconnect(int inHandle) {
        return SUCCESS;
    }

    @Override
    public int[] getTechList(int inHandle) {
        return new int[] {TagTechnology.NFC_F, TagTechnology.NDEF};
    }

    @Override
    public boolean isNdef(int inHandle) {
        return true;
    }

    @Override
    public boolean isPresent(int inHandle) {
        return true;
    }

    @Override
    public TransceiveResult transceive(int inHandle, byte[] inData, boolean inRaw) {
        return new TransceiveResult(TransceiveResult.RESULT_FAILURE, null);
    }

    @Override
    public NdefMessage ndefRead(int inHandle) {
        return message();
    }

    @Override
    public synchronized int ndefWrite(int inHandle, NdefMessage inMessage) {
        mWritten = inMessage;
        return SUCCESS;
    }

    @Override
    public int ndefMakeReadOnly(int inHandle) {
        return ERROR_IO;
    }

    @Override
    public boolean ndefIsWritable(int inHandle) {
        return true;
    }

    @Override
    public int formatNdef(int inHandle, byte[] inKey) {
        return ERROR_IO;
    }

    @Override
    public Tag rediscover(int inHandle) {
        return tag();
    }

    @Override
    public int setTimeout(int inTech, int inTimeout) {
        return SUCCESS;
    }

    @Override
    public int getTimeout(int inTech) {
        return 0;
    }

    @Override
    public void resetTimeouts() {
    }

    @Override
    public boolean canMakeReadOnly(int inNdefType) {
        return false;
    }

    @Override
    public int getMaxTransceiveLength(int inTech) {
        return 254;
    }

    @Override
    public boolean getExtendedLengthApdusSupported() {
        return false;
    }

    @Override
    public boolean isTagUpToDate(long inCookie) {
        return true;
    }
}

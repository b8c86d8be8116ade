/*
 * Sends one ISO-DEP read to a Type-B tag and copies the returned data into the manager's shared
 * read buffer. startNfcTranceiveTypeB builds an APDU for the plain-read case, then transceive
 * connects and selects the NDEF application and then the file. It then sends the read, requires
 * status "9000" and copies the data bytes. The manager singleton supplies both the hex formatting
 * and the buffer, and the tag is closed in a finally block on every path.
 */
package jp.co.fenrovex.ic.eos.eosremote;

import android.annotation.TargetApi;
import android.nfc.tech.IsoDep;
import android.util.Log;

import java.io.IOException;

public class NfcTransceiveTypeB {

    private static String TAG = "NfcTransceiveTypeB";
    private static boolean DEBUG = false;

    // Select NDEF tag application
    private static final byte[] CMD_SELECT_NDEF_APP = {
        (byte) 0x00, // CLA
        (byte) 0xA4, // INS
        (byte) 0x04, // P1
        (byte) 0x00, // P2
        (byte) 0x07, // Lc
        (byte) 0xD2, // NDEF Tag Application name
        (byte) 0x76, // NDEF Tag Application name
        (byte) 0x00, // NDEF Tag Application name
        (byte) 0x00, // NDEF Tag Application name
        (byte) 0x85, // NDEF Tag Application name
        (byte) 0x01, // NDEF Tag Application name
        (byte) 0x01, // NDEF Tag Application name
        (byte) 0x00  // Le
    };

    // NDEF SelectFile
    private static final byte[] CMD_SELECT_EF_FILE = {
        (byte) 0x00, // CLA
        (byte) 0xA4, // INS
        (byte) 0x02, // P1
        (byte) 0x0C, // P2
        (byte) 0x02, // Lc
        (byte) 0x00, // File ID
        (byte) 0x00  // File ID
    };

    private static final int[] IV = {
        (byte) 0x00,           // 01
        (byte) 0x00,           // 02
        (byte) 0x00,           // 03
        (byte) 0x00,           // 04
        (byte) 0x00,           // 05
        (byte) 0x00,           // 06
        (byte) 0x00,           // 07
        (byte) 0x00,           // 08
        (byte) 0x00,           // 09
        (byte) 0x00,           // 10
        (byte) 0x00,           // 11
        (byte) 0x00,           // 12
        (byte) 0x00,           // 13
        (byte) 0x00,           // 14
        (byte) 0x00,           // 15
        (byte) 0x00            // 16
    };

    /**
     * Number of data bytes requested, 48; the read response is expected as these bytes followed by
     * a two-byte status word at indices 48 and 49.
     */
    private static final byte READ_LEN = 0x30;     // 0x00-0xFF
    private static final int CLA_LENGTH = 1;
    private static final int CMD_INFO_LC_LENGTH = 1;
    private static final int CMD_READ_COMMAND_CODE = 0xB0;
    private static final int CMD_WRITE_COMMAND_CODE[] = {
        0xd6
    };
    private static final int CMD_COM_MODE = 0x03;
    private static final int MAC_LENGTH = 16;
    private static final int CMD_CLS = 0;
    private static final int CMD_P1P2_LENGTH = 2;
    /**
     * Compared with the status word rendered as four hex digits by bytesToText.
     */
    private static final String TYPE_B_SUCCESS_RESPONSE = "9000";

    private int[] mNdefHeader = null;

    /**
     * The address goes into the read command as P1 and P2, and the result is whatever transceive
     * reports.
     */
    public boolean startNfcTranceiveTypeB(
                IsoDep Binstance, int adderss, int rwMode, int cipherMode) {
        byte[] cmdAryRw = null;

        cmdAryRw = makeTransceiveCommand(Binstance, adderss, rwMode, cipherMode);

        return transceive(Binstance, cmdAryRw, rwMode);
    }

    // only plain read is supported; other modes give no command
    private byte[] makeTransceiveCommand(
                IsoDep Binstance, int address, int rwMode, int cipherMode) {
        byte[] cmdAryRw = null;
        if ((rwMode == NfcTransceiveManager.READ)
                &&  (cipherMode == NfcTransceiveManager.PLAIN)) {
            cmdAryRw = createTypeBReadCmd(address, READ_LEN);
        }
        return cmdAryRw;
    }

    // NDEF header + message, zero padded; null when it does not fit one transceive
    @TargetApi(14)
    private int[] createWriteMessege(IsoDep Binstance) {
        NfcTransceiveManager nfcTransMngr = NfcTransceiveManager.getInstance();
        if (nfcTransMngr == null) {
            return null;
        }

        int maxLen = Binstance.getMaxTransceiveLength();

        int[] realData = nfcTransMngr.createNdefMessageFor14S1();
        int realDataLen = realData.length;
        mNdefHeader = nfcTransMngr.createNdefHeader(realDataLen);
        int i = 0;
        int t = CMD_WRITE_COMMAND_CODE.length + CLA_LENGTH
                + NfcTransceiveTypeB.CMD_P1P2_LENGTH + CMD_INFO_LC_LENGTH
                + IV.length + MAC_LENGTH;

        while ((16 * i) - realDataLen < 0) {
            i++;
        }

        int realNdefLen = realDataLen + mNdefHeader.length + (16 * i - realDataLen);
        int[] writeMessege = new int[realNdefLen];

        int k = 0;
        for (int j = 0; j < mNdefHeader.length; j++) {
            writeMessege[k] = mNdefHeader[j];
            k++;
        }
        for (int j = 0; j < realDataLen; j++) {
            writeMessege[k] = realData[j];
            k++;
        }
        for (int j = k; j < writeMessege.length; j++) {
            writeMessege[j] = 0;
        }

        if (writeMessege.length > (maxLen - maxLen % 16 - t)) {
            writeMessege = null;
        }
        return writeMessege;
    }

    /**
     * The order matters: the application is selected before the file, and the file before the read
     * command. Only an IOException from the two selects aborts, because their responses are not
     * inspected. Connect failures and any IOException return false, and returns inside the try
     * still run the finally block that closes the tag.
     */
    private boolean transceive(IsoDep Binstance, byte[] cmdAryRw, int rwMode) {
        boolean isSuccess = false;
        NfcTransceiveManager nfcTransMngr = NfcTransceiveManager.getInstance();

        try {
            Binstance.connect();
        } catch (IOException e) {
            e.printStackTrace();
            return isSuccess;
        }

        try {
            if (Binstance.isConnected()) {
                // Select NDEF tag application
                try {
                    Binstance.transceive(CMD_SELECT_NDEF_APP);
                } catch (IOException e) {
                    e.printStackTrace();
                    return isSuccess;
                }
                // NDEF SelectFile
                try {
                    Binstance.transceive(CMD_SELECT_EF_FILE);
                } catch (IOException e) {
                    e.printStackTrace();
                    return isSuccess;
                }

                try {
                    // For a read, a response shorter than 50 bytes leaves the status as {0, 0},
                    // giving "0000", so it counts as a failure.
                    byte[] array = Binstance.transceive(cmdAryRw);
                    byte[] recvData = getTranceiveResponse(array, rwMode);
                    String recvDataStr;
                    recvDataStr = nfcTransMngr.bytesToText(recvData, false);
                    if (!recvDataStr.equals(
                            NfcTransceiveTypeB.TYPE_B_SUCCESS_RESPONSE)) {
                        if (DEBUG) {
                        Log.w(TAG, "recvDataStr: " + recvDataStr);
                        }
                        isSuccess = false;
                        return isSuccess;
                    }
                    if (rwMode == NfcTransceiveManager.READ) {
                        // Copying starts at response offset 0 and runs for the buffer's length.
                        // Because the status check passed, the response has at least 50 bytes, so
                        // a 48-byte buffer fits. The array is filled in place, so setReadData
                        // stores the same array back.
                        byte[] readData = nfcTransMngr.getReadData();
                        for (int i = 0; i < readData.length; i++) {
                            readData[i] = array[i +
                                NfcTransceiveTypeB.READ_RESPONSE_INFO_DATA_INDEX];
                        }

                        nfcTransMngr.setReadData(readData);
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                    return isSuccess;
                }
            }
        } finally {
            // Runs on every path, early returns included; a close error is only printed and does
            // not change the result.
            try {
                Binstance.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        isSuccess = true;
        return isSuccess;
    }

    /**
     * Builds a 5-byte APDU: CLA 0 (the default value of cmdInfoAry[0]), INS 0xB0, then P1 and P2
     * as the address's high and low byte, then Le = readLen. Address 0 with readLen 0x30 gives 00
     * B0 00 00 30, and address 0x0123 gives P1 0x01 and P2 0x23. Address bits above 16 are
     * ignored.
     */
    private byte[] createTypeBReadCmd(int address, int readLen) {
        int[] cmdAryRw = new int[3];
        // CLA, INS
        int[] cmdInfoAry  = new int[2];
        cmdInfoAry[1] = NfcTransceiveTypeB.CMD_READ_COMMAND_CODE;
        // P1, P2 from the address, then Le
        int j = 0;
        for (int i = 0; i < NfcTransceiveTypeB.CMD_P1P2_LENGTH; i++) {
            cmdAryRw[j] = (address >> (8 * (1 - i))) & 0xFF;
            j++;
        }
        cmdAryRw[j] = readLen;

        byte[] byteCmdAry = new byte[cmdInfoAry.length + cmdAryRw.length];

        int i = 0;
        for (int b : cmdInfoAry) {
            byteCmdAry[i] = (byte) b;
            i++;
        }

        for (int b : cmdAryRw) {
            byteCmdAry[i] = (byte) b;
            i++;
        }
        return byteCmdAry;
    }

    /**
     * Read data begins at the first byte of the response.
     */
    private static final int READ_RESPONSE_INFO_DATA_INDEX = 0;

    // status word of the Type-B response
    private byte[] getTranceiveResponse(byte[] byteResponse, int rwMode) {
        // For a read, the status is the two bytes after the READ_LEN data bytes, and for a write
        // it is the first two bytes. Other modes return null. A read response that is too short
        // leaves both bytes at zero.
        byte[] recvData = new byte[2];
        if (rwMode == NfcTransceiveManager.READ) {
            if (byteResponse.length >= NfcTransceiveTypeB.READ_LEN + 2) {
                recvData[0] = byteResponse[0 + NfcTransceiveTypeB.READ_LEN];
                recvData[1] = byteResponse[1 + NfcTransceiveTypeB.READ_LEN];
            }
        } else if (rwMode == NfcTransceiveManager.WRTIE) {
            recvData[0] = byteResponse[0];
            recvData[1] = byteResponse[1];
        } else {
            recvData = null;
        }
        return recvData;
    }
}

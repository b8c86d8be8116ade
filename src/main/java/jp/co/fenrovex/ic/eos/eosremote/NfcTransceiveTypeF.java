/*
 * Builds a Type F read command for three consecutive blocks, exchanges it with an NfcF tag and
 * hands the read bytes to the shared NfcTransceiveManager. startNfcTranceiveTypeF drives the path:
 * makeTransceiveCommand copies the manager's PICC bytes into mPicc, makeTypeFReadCmd lays them
 * into the command, and transceive connects, sends, checks the two status bytes and, in read mode,
 * copies response bytes into the manager's read buffer before closing the tag. A command is built
 * only for rwMode 0 with cipherMode 0. createWriteMessege separately pads an NDEF payload to whole
 * 16-byte blocks and checks it against the tag's transceive limit.
 */
package jp.co.fenrovex.ic.eos.eosremote;

import android.annotation.TargetApi;
import android.nfc.tech.NfcF;
import android.os.Build;
import android.util.Log;

import java.io.IOException;

public class NfcTransceiveTypeF {

    private static String TAG = "NfcTransceiveTypeF";
	/**
	 * When true, transceive logs the status text of a rejected response.
	 */
	private static boolean DEBUG = false;

	public NfcTransceiveTypeF() {
	}
	
	// ステータスフラグ1, 2
	private static final int INFO_FIELD_STATUS_LENGTH = 2;
	/**
	 * Offset 10 (2 + 8) in the response where the two status bytes begin.
	 */
	private static final int CMD_RESPONSE_STATUS_INDEX = INFO_FIELD_STATUS_LENGTH + 8;

    // リクエストサービス
    private static final int CMD_LEN_LENGTH = 1;
    private static final int CMD_COM_MODE = 3;
    private static final int CMD_BLOCK_NUM_LENGTH = 1;	// n2
	private static final int[] CMD_SVS = new int[]{0x01, 0x09, 0x00};		// リクエストサービス
	
	// 認証関連
	// 使用コマンドコード (sendcode)
	private static final int[] CMD_COMMAND_CODE = new int[]{0x06};		// 読み込み用
	private static final int	BLOCK_LIST_D0 = 0; // ブロック番号
	
	private static final int MAC_LENGTH = 16;
	private static final int BYTE_LENGTH_FOR_BLOCK = 16;
	
	// Read
	private static final int READ_RESPONSE_DATA_INDEX = INFO_FIELD_STATUS_LENGTH + 11;
	/**
	 * Together these size the read command's block list: 3 entries of 2 bytes, 6 bytes in all.
	 */
	private static final int READ_BLOCK_NUM = 3;			// サービスあたりのブロック数
	private static final int READ_BLOCK_ELEMENT = 2;		// ブロックあたりの要素数

	
	// Write
	private static final int[] CMD_WRITE_COMMAND_CODE = new int[]{0x08};		// 書き込み用
	private static final int WRITE_BLOCK_ELEMENT = 3;
	private static int[] COUNTER = new int[8];	// リクエストのカウンタ

	/**
	 * Compared with the manager's text form of the two status bytes; any other text makes
	 * transceive return false.
	 */
	private static final String TYPE_Ｆ_SUCCESS_RESPONSE = "0000";


    /**
     * Starts as 8 zeros and is replaced by the manager's array in makeTransceiveCommand; both
     * command builders size their output from its length.
     */
    private int[] mPicc = new int[8];
    private int mBlockNum = -1;
    private int[] mNdefHeader = null;

    public boolean startNfcTranceiveTypeF(NfcF instance, final int address, final int rwMode, final int cipherMode) {
    	byte[] cmd = makeTransceiveCommand(instance, address, rwMode, cipherMode);
    	
    	return transceive(instance, cmd, rwMode);
    }
    
    private byte[] makeTransceiveCommand(final NfcF instance, final int address, final int rwMode, final int cipherMode) {
    	byte[] cmd = null;
    	NfcTransceiveManager nfcTransMngr = NfcTransceiveManager.getInstance();
    	// Without a manager null is returned before mPicc is touched.
    	if (nfcTransMngr == null) {
    		return null;
    	}
    	
    	// 用意されている Picc を取得する
    	mPicc = nfcTransMngr.getPicc();
    	
		// 読み込み・平文モードのみ対応
		if( (rwMode == 0) && (cipherMode == 0) ) {
			// Read
            cmd = makeTypeFReadCmd(address, 0x03);
		}
		
		// Null for any mode other than plain read (rwMode 0, cipherMode 0).
		return cmd;
    }

    /**
     * Ndef フォーマットに変換する
     */
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private int[] createWriteMessege(final NfcF instance) {
    	// Ndef に変換する
    	NfcTransceiveManager nfcTransMngr = NfcTransceiveManager.getInstance();
    	if (nfcTransMngr == null) {
    		return null;
    	}
    	final int maxTranceiveLength = instance.getMaxTransceiveLength();

    	int[] payload = nfcTransMngr.createNdefMessageFor14S1();
    	int payloadLen = payload.length;
    	mNdefHeader = nfcTransMngr.createNdefHeader(payloadLen);

    	// payload の長さが 16 の倍数でない場合、16 の倍数になるようにゼロで埋める
    	int i = 0;
    	// Finds the smallest i with i*16 >= payloadLen, e.g. payloadLen 20 gives i = 2 and zeroLen
    	// 12, payloadLen 32 gives zeroLen 0.
    	while (i*BYTE_LENGTH_FOR_BLOCK - payloadLen < 0) {
        	i++;
        }
    	int zeroLen = i * BYTE_LENGTH_FOR_BLOCK - payloadLen;
    	
    	// コマンドの大きさ
    	int finalPayloadLen = payloadLen + mNdefHeader.length + zeroLen;
    	// Header, then payload, then zeros; the padding is sized from the payload alone, so the
    	// total is a multiple of 16 only when the header length is.
    	int[] finalPayload = new int[finalPayloadLen];
    	int j = 0;
    	for (int header : mNdefHeader) {
    		finalPayload[j++] = header;
    	}
    	
    	for (int p : payload) {
    		finalPayload[j++] = p;
    	}
    	
    	// 0x00 で追加部分の要素を埋める
    	while (j < finalPayload.length) {
    		finalPayload[j] = 0x00;
    		j++;
    	}
    	
    	// ブロック数を保持
    	mBlockNum = finalPayload.length / BYTE_LENGTH_FOR_BLOCK;

    	// NFC のライト可能なバイト数 (コマンドコードからブロックリスト終端まで)
		final int cmdLenExtPayload = (CMD_LEN_LENGTH + CMD_WRITE_COMMAND_CODE.length + mPicc.length +
								CMD_SVS.length + CMD_BLOCK_NUM_LENGTH) + (3 * (mBlockNum + 2)) +
								mPicc.length + COUNTER.length;
    	// The limit is rounded down to a multiple of 16 (254 leaves surplus 14, so 240) before the
    	// command overhead is subtracted.
    	final int surplus = maxTranceiveLength % BYTE_LENGTH_FOR_BLOCK;
		// 送信するデータのバイト数の最大値
		final int finalMaxTranceiveLength = maxTranceiveLength - surplus - cmdLenExtPayload;
    	
    	// On null, mNdefHeader and mBlockNum have still been set from this payload.
    	return (finalPayload.length > finalMaxTranceiveLength) ? null : finalPayload;
    }

    /**
     * 開始処理
     * @param cmd ペイロード
     * @param rwMode EOS のモード
     * @return
     */
    private boolean transceive(final NfcF instance, final byte[] cmd, final int rwMode) {
    	boolean result = false;
    	NfcTransceiveManager nfcTransMngr = NfcTransceiveManager.getInstance();
    	
        try {
        	// A failed connect returns false without sending or closing.
        	instance.connect();
        } catch (IOException e) {
            e.printStackTrace();

            return result;
        }

        try {
            if (instance.isConnected()) {
                byte[] responseDataArray = instance.transceive(cmd);
                byte[] responseData = new byte[INFO_FIELD_STATUS_LENGTH];
                for(int i = 0; i < responseData.length; i++) {
                	responseData[i] = responseDataArray[i + CMD_RESPONSE_STATUS_INDEX];
                }
                
                String responseDataStr = nfcTransMngr.bytesToText(responseData, false);
                // Any status text other than "0000" returns false; the finally block still closes
                // the tag.
                if (!responseDataStr.equals(TYPE_Ｆ_SUCCESS_RESPONSE)) {
        			if (DEBUG) {
        	            Log.w(TAG, "recvDataStr: " + responseDataStr);
        			}
                	return result;
                }

                // 読み込みモード
                if ( rwMode == 0) {
	                // The manager's array length decides how many bytes are copied from offset 13;
	                // a shorter response throws ArrayIndexOutOfBoundsException, which escapes
	                // after the tag is closed.
	                byte[] readData = nfcTransMngr.getReadData();
	                for (int i = 0; i < readData.length; i++) {
	                	readData[i] = responseDataArray[i + READ_RESPONSE_DATA_INDEX];
	                }
	                nfcTransMngr.setReadData(readData);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();

            return result;
        } finally {
            try {
                // A failed close is only logged; the result stands.
                instance.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Reached when the status matched, and also when isConnected() reported false and nothing
        // was sent.
        return true;
    }

    /**
     * readplockNum must be 3, as the only caller passes: infoField reserves exactly 3 two-byte
     * entries and always writes 3 as the block count.
     */
    private byte[] makeTypeFReadCmd(int address, final int readplockNum) {
        // ブロックリスト作成
        int[] block = new int[]{0x80, 0x00};
        // With an 8-element mPicc this is 1 + 1 + 8 + 3 + 1 + 2*3 = 20, the value stored in the
        // first byte.
        int infoFieldLength = CMD_LEN_LENGTH + CMD_COMMAND_CODE.length + mPicc.length + CMD_SVS.length + CMD_BLOCK_NUM_LENGTH +
		READ_BLOCK_ELEMENT * READ_BLOCK_NUM;
        int[] infoField = new int[infoFieldLength];
        int[] blockList = new int[block.length*readplockNum];
        
    	// ブロックリストに追加
    	for (int i = 0; i < readplockNum; i++) {
    		// Each entry is 0x80 then address + i; address 5 gives 0x80,5,0x80,6,0x80,7. Resetting
    		// block[1] makes the next += start from zero.
    		block[1] += address++;
    		System.arraycopy(block, 0, blockList, block.length * i, block.length);
    		block[1] = 0;
    	}
    	
    	int j = 0;
    	// コマンド
    	// 長さ
    	infoField[j++] = (byte)infoField.length;

    	// リクエストコード
    	for (int c : CMD_COMMAND_CODE) {
    		infoField[j++] = c;
    	}
    	// Picc
    	for (int p : mPicc) {
    		infoField[j++] = ((byte)p & 0xff);
    	}
    	
    	// リクエストサービス
    	for (int s: CMD_SVS) {
    		infoField[j++] = s;
    	}
    	
    	// ブロックリスト数
    	infoField[j++] = READ_BLOCK_NUM;
    	
    	// ブロックリスト要素
    	for (int b : blockList) {
    		infoField[j++] = b;
    	}
    	
    	byte[] cmd = new byte[infoField.length];
    	j = 0;
    	// inFormationField によるコマンド作成
    	for (int i : infoField) {
    		// The byte cast keeps the low 8 bits, so a block number above 255 wraps.
    		cmd[j++] = (byte) i;
    	}
    	
    	return cmd;
    }

   
}

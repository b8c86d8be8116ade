/*
 * Carries an EOSError as an unchecked exception, and its static helpers turn a true condition, a
 * null reference or a non-zero code into a throw. Command classes call these inside try blocks and
 * read the error back through getError to set their result.
 */
package com.fenrovex.eos;

/**
*  例外によるエラーを表すクラス.
*  エラーが発生した際は本クラスの例外を発生させます。 .
*/
class EOSException extends RuntimeException {

    /**
    * コンストラクタ
    * @param  inError : エラー
    */
    EOSException(EOSError inError) {
            super(inError.toString());
            mError = inError;
    }

    /**
    * エラーの種類を取得する
    * @return EOSError
    */
    EOSError getError() {
        return mError;
    }

    // #################
    // 内部データ
    // #################
    EOSError mError;

    // ###########################
    //  static helper methods
    // ###########################
    static void throwIf_(boolean inCondition) {
        if (inCondition) {
            // Without an explicit error, the failure is reported as an SDK-type EOS_ERR_UNKNOWN.
            throw new EOSException(new EOSError(EOSError.ErrorType.EOS_ERR_TYPE_SDK, EOSError.EOS_ERR_UNKNOWN));
        }
    }

    static void throwIf_(boolean inCondition, EOSError inEOSError) {
            if (inCondition) {
                throw new EOSException(inEOSError);
            }
    }

    static void throwIfNull_(Object inObject) {
        if (inObject == null) {
            // A null without an explicit error is reported as an SDK-type memory-allocation
            // failure.
            throw new EOSException(new EOSError(EOSError.ErrorType.EOS_ERR_TYPE_SDK, EOSError.EOS_ERR_MEM_ALLOC_FAILED));
        }
    }

    static void throwIfNull_(Object inObject, EOSError inEOSError) {
            if (inObject == null) {
                throw new EOSException(inEOSError);
            }
    }

    /**
     * Zero means success. Any other SDK code is wrapped with type EOS_ERR_TYPE_SDK and keeps
     * its original value.
     */
    static void throwIfSDKError_(int inSDKError) {
        if (inSDKError != 0) {
            throw new EOSException(new EOSError(EOSError.ErrorType.EOS_ERR_TYPE_SDK, inSDKError));
        }
    }

    static void throwIfEOSError_(EOSError inEOSError) {
        // Error ID 0 means no error. A null argument fails here with a NullPointerException rather
        // than an EOSException.
        if (inEOSError.getErrorID() != 0) {
            throw new EOSException(inEOSError);
        }
    }
}

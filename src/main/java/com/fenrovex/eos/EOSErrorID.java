package com.fenrovex.eos;

/**
 * Return codes of the SDK core.
 */
class EOSErrorID {
    /** success */
    static final int EDS_ERR_OK = 0;
}

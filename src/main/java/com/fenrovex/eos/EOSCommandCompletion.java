/*
 * Callback interface that receives an EOSCommand once that command has finished.
 */
package com.fenrovex.eos;

/**
 * Called when an EOSCommand has finished, inline or on the command's handler.
 */
interface EOSCommandCompletion {
    public void commandCompletion(EOSCommand inCommand);
}

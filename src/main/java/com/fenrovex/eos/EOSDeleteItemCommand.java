/*
 * Deletes one camera item through the SDK when executeCommand runs; an EOSException stores its
 * error in mError, any other exception stores UNKNOWNERROR, and success leaves mError unchanged.
 */
package com.fenrovex.eos;

class EOSDeleteItemCommand extends EOSCameraCommand {
    EOSItem mItem;

    public EOSDeleteItemCommand(EOSCamera inCamera, EOSItem item) {
        super(inCamera);

        mItem = item;
    }

    public EOSItem getItem() {
        return mItem;
    }

    @Override
    public void executeCommand() {
        try {
            int errCode = SDK.EdsDeleteDirectoryItem(mItem.getDirectoryItemRef());
            EOSException.throwIfSDKError_(errCode);

        } catch (EOSException e) {
            mError = e.getError();
        } catch (Exception e) {
            mError = EOSError.UNKNOWNERROR;
        }

    }
}

/*
 * Looks up the directory-item info for a given item reference and wraps it in an EOSItem that
 * remembers that reference. Callers read the result through getItem() after execution.
 */
package com.fenrovex.eos;

class EOSRequestTransferCommand extends EOSCameraCommand {

    private int mRef;
    private EOSItem mItem;

    public EOSRequestTransferCommand(EOSCamera inCamera, int inRef) {
        super(inCamera);
        mRef = inRef;
        mItem = null;
    }

    @Override
    public void executeCommand() {
        try {
            SDK.ObjectContainer container = new SDK.ObjectContainer();
            int errCode = SDK.EdsGetDirectoryItemInfo(mRef,
                                                      container);
            EOSException.throwIfSDKError_(errCode);
            // The new EOSItem does not carry the reference itself, so it is set on the item right
            // after it is built.
            mItem = new EOSItem((SDK.DirectoryItemInfo) container.getObject());
            mItem.setDirectoryItemRef(mRef);
        } catch (EOSException e) {
            mError = e.getError();
        } catch (Exception e) {
            mError = EOSError.UNKNOWNERROR;
        }
    }

    /**
     * Returns null before execution or when the lookup failed.
     */
    public EOSItem getItem() {
        return mItem;
    }

    public int getRef() {
        return mRef;
    }
}

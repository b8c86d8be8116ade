/*
 * Sets the rating of a directory item to a caller-supplied value. It uses the item's stored
 * directory reference, not the camera reference, and stores any failure in mError.
 */
package com.fenrovex.eos;

class EOSSetRatingCommand extends EOSCameraCommand {

    private final EOSItem mItem;
    private final int mValue;

    public EOSSetRatingCommand(EOSCamera inCamera, EOSItem inItem, int inValue) {
        super(inCamera);
        mItem = inItem;
        mValue = inValue;
    }

    @Override
    public void executeCommand() {
        try {
            // A null item causes a NullPointerException here, and the generic catch records it as
            // UNKNOWNERROR.
            int errCode = SDK.EdsSetRating(mItem.getDirectoryItemRef(),
                                           mValue);
            EOSException.throwIfSDKError_(errCode);
        } catch (EOSException e) {
            mError = e.getError();
        } catch (Exception e) {
            mError = EOSError.UNKNOWNERROR;
        }
    }
}

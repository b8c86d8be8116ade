package jp.co.fenrovex.ic.eos.eosremote;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Stands in for Android's managed dialogs of an Activity as the platform runs them:
 * showDialog(id, args) builds the dialog with onCreateDialog(id, args), which the screens override
 * (Robolectric's own ShadowActivity asks only onCreateDialog(id)).
 */
@Implements(Activity.class)
public class ShadowManagedDialogs extends ShadowActivity {

    @RealObject
    private Activity mActivity;
    private final Map<Integer, Dialog> mDialogs = new HashMap<Integer, Dialog>();

    @Implementation
    @Override
    protected boolean showDialog(int inId, Bundle inArgs) {
        Dialog dialog = mDialogs.get(inId);
        if (dialog == null) {
            dialog = ReflectionHelpers.callInstanceMethod(Activity.class, mActivity, "onCreateDialog",
                    ClassParameter.from(int.class, inId), ClassParameter.from(Bundle.class, inArgs));
            if (dialog == null) {
                return false;
            }
            mDialogs.put(inId, dialog);
        }
        ReflectionHelpers.callInstanceMethod(Activity.class, mActivity, "onPrepareDialog", ClassParameter.from(int.class, inId),
                ClassParameter.from(Dialog.class, dialog), ClassParameter.from(Bundle.class, inArgs));
        dialog.show();
        return true;
    }

    @Implementation
    @Override
    protected void dismissDialog(int inId) {
        Dialog dialog = mDialogs.get(inId);
        if (dialog == null) {
            throw new IllegalArgumentException("no dialog with id " + inId + " was ever shown via Activity#showDialog");
        }
        dialog.dismiss();
    }

    @Implementation
    @Override
    protected void removeDialog(int inId) {
        Dialog dialog = mDialogs.remove(inId);
        if (dialog != null) {
            dialog.dismiss();
        }
    }
}

package com.fenrovex.eos.stub;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Stands in for the phone's managed dialogs of an activity (Activity.showDialog, removeDialog,
 * dismissDialog): Robolectric's ShadowActivity builds them through onCreateDialog(int) only,
 * while Android calls onCreateDialog(int, Bundle), which the app's screens override. These run
 * Android's own code.
 */
@Implements(Activity.class)
public class ShadowActivityDialogs extends ShadowActivity {

    @RealObject
    private Activity mReal;

    @Implementation
    @Override
    protected boolean showDialog(int inId, Bundle inArgs) {
        return reflector(ManagedDialogs.class, mReal).showDialog(inId, inArgs);
    }

    @Implementation
    @Override
    protected void removeDialog(int inId) {
        reflector(ManagedDialogs.class, mReal).removeDialog(inId);
    }

    @Implementation
    @Override
    protected void dismissDialog(int inId) {
        reflector(ManagedDialogs.class, mReal).dismissDialog(inId);
    }

    @ForType(Activity.class)
    interface ManagedDialogs {
        @Direct
        boolean showDialog(int inId, Bundle inArgs);

        @Direct
        void removeDialog(int inId);

        @Direct
        void dismissDialog(int inId);
    }
}

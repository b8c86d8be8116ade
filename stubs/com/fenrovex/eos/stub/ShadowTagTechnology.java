package com.fenrovex.eos.stub;

import static org.robolectric.util.reflector.Reflector.reflector;

import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBasicTagTechnology;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Stands in for the phone's connection to an NFC tag (android.nfc.tech.BasicTagTechnology, the
 * base of Ndef, NfcF, IsoDep...): Robolectric's ShadowBasicTagTechnology only flips a flag, while
 * Android asks the tag's service to connect and close, and Ndef checks the technology connected
 * on the Tag. These run Android's own code, so the tag's service (StandInNfcTag) answers.
 */
@Implements(className = "android.nfc.tech.BasicTagTechnology", isInAndroidSdk = false)
public class ShadowTagTechnology extends ShadowBasicTagTechnology {

    @RealObject
    private Object mReal;

    @Implementation
    @Override
    protected boolean isConnected() {
        return reflector(TagTechnology.class, mReal).isConnected();
    }

    @Implementation
    @Override
    protected void connect() throws IOException {
        reflector(TagTechnology.class, mReal).connect();
    }

    @Implementation
    @Override
    protected void close() {
        try {
            reflector(TagTechnology.class, mReal).close();
        } catch (IOException e) {
            // Android's close ignores a failure to reconnect the tag.
        }
    }

    @ForType(className = "android.nfc.tech.BasicTagTechnology")
    interface TagTechnology {
        @Direct
        boolean isConnected();

        @Direct
        void connect() throws IOException;

        @Direct
        void close() throws IOException;
    }
}

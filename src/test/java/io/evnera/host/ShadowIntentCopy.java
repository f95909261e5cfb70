package io.evnera.host;

import android.content.Intent;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowIntent;
import org.robolectric.util.ReflectionHelpers;

/**
 * Android hands each receiver of a broadcast its own copy of the intent (unparcelled from the
 * binder call), so a receiver that changes an array extra in place does not change what the next
 * receiver reads; Robolectric hands all receivers the one intent. The extras are read here as the
 * copy that the receiver would hold: string arrays are copied too. Registered for all tests in
 * src/test/resources/robolectric.properties.
 */
@Implements(Intent.class)
public class ShadowIntentCopy extends ShadowIntent {
    @RealObject
    private Intent real;

    @Implementation
    protected Bundle getExtras() {
        Bundle extras = ReflectionHelpers.getField(real, "mExtras");
        if (extras == null) return null;
        Bundle copy = new Bundle(extras);
        for (String key : extras.keySet()) {
            Object value = extras.get(key);
            if (value instanceof String[]) copy.putStringArray(key, ((String[]) value).clone());
        }
        return copy;
    }

    @Implementation
    protected String[] getStringArrayExtra(String name) {
        Bundle extras = getExtras();
        return extras == null ? null : extras.getStringArray(name);
    }
}

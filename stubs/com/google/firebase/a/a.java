// Stand-in for Firebase Analytics (not served), under the name the code uses: events go to the log.
package com.google.firebase.a;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public final class a {

    private static a instance;

    private a() {
    }

    public static synchronized a a(Context context) {
        if (instance == null) {
            instance = new a();
        }
        return instance;
    }

    public void logEvent(String name, Bundle params) {
        Log.i("Analytics", name + " " + params);
    }
}

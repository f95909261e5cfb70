/*
 * Sets up process-wide services when the app starts and hands out shared handles to the rest of
 * the program. On creation it loads the Roboto typefaces, makes sure a default Firebase app exists
 * before taking the analytics instance, and opens a private preferences store. The static handler
 * and communicator are only read and cleared in this class. On termination it calls
 * Evnera.onDestroy first and then drops the Evnera, communicator and handler references.
 */
package io.evnera.cosmos.legacy;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.analytics.FirebaseAnalytics;

import io.evnera.absolut.Evnera;
import io.evnera.customview.views.font.RobotoTypefaces;

public class CosmosApp extends Application {
    private static FirebaseAnalytics analytics;

    private static SharedPreferences prefs;
    private static CosmosHandler handler = null;
    private static Evnera.EvneraCommunicator communicator = null;
    private Evnera evnera;

    /**
     * Returns an empty string instead of throwing when the package lookup fails.
     */
    public static String getAppVersionName(Context context) {
        String version = "";
        PackageInfo pInfo;
        try {
            pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return version;
    }

    /**
     * Returns -1 when the package lookup fails, so callers can tell a failure apart from a real
     * code.
     */
    public static int getAppVersionCode(Context context) {
        int version = -1;
        PackageInfo pInfo;
        try {
            pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return version;
    }

    public static FirebaseAnalytics getAnalytics() {
        return analytics;
    }

    public static CosmosHandler getHandler() {
        return handler;
    }

    public static Evnera.EvneraCommunicator getCommunicator() {
        return communicator;
    }

    private void initComponents() {
        // init Roboto Typeface
        RobotoTypefaces.init(this);
        // init Firebase
        initFirebase();
        // init Shard Preference
        prefs = getSharedPreferences("CosmosPref", MODE_PRIVATE);
    }

    /**
     * FirebaseApp.getInstance throws IllegalStateException when no default app exists. The app is
     * therefore built from resource values only in that case, and an existing instance is never
     * initialized twice.
     */
    private void initFirebase() {
        try {
            FirebaseApp.getInstance();
        } catch (IllegalStateException e) {
            FirebaseApp.initializeApp(this, FirebaseOptions.fromResource(this));
        }
        // Runs after the default app is certain to exist, which the analytics instance needs.
        analytics = FirebaseAnalytics.getInstance(this);
    }

    public Evnera getEvnera() {
        return evnera;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.e("OldApp Create", (System.currentTimeMillis() + " / " + Thread.currentThread().getId()) + "/ APP CREATE!");
        initComponents();
    }

    @Override
    public void onTerminate() {
        Log.e("OldApp.java", "onTerminate");
        // Android calls onTerminate only in emulated processes, never on production devices, so
        // nothing here is certain to run.
        Evnera.onDestroy(this);
        if (communicator != null) {
            communicator = null;
        }
        if (evnera != null) {
            evnera = null;
        }
        if (handler != null) {
            handler = null;
        }
        super.onTerminate();
    }
}

/*
 * Application object that builds the app-wide services once per process in onCreate and hands them
 * out through static or instance getters. initServices sets things up in order: fonts, Firebase
 * and analytics, the private preferences file, then the MeshEventHandler, and last the
 * communicator built from that handler. The Evnera instance is not made here and stays null until
 * initEvnera is called. The device name is kept in preferences through PrefUtil, not through the
 * preferences field.
 */
package io.evnera.cosmos;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.analytics.FirebaseAnalytics;

import io.evnera.absolut.Evnera;
import io.evnera.absolut.EvneraUnsupportedException;
import io.evnera.cosmos.util.PrefUtil;
import io.evnera.customview.views.font.RobotoTypefaces;

public class App extends Application {

    private static MeshEventHandler eventHandler;
    private static FirebaseAnalytics analytics;
    private static SharedPreferences preferences;
    private Evnera evnera;
    private static Evnera.EvneraCommunicator communicator;

    public static void setDeviceName(String name) {
        PrefUtil.putString("PREF_DEVICE_NAME", name);
    }

    public static String getDeviceName() {
        return PrefUtil.getString("PREF_DEVICE_NAME", "");
    }

    public static Evnera.EvneraCommunicator getCommunicator(){
        return communicator;
    }


    public static SharedPreferences getPreferences() {
        return preferences;
    }

    private void initServices() {
        RobotoTypefaces.init(this);
        try {
            // getInstance throws IllegalStateException when no default Firebase app exists, and
            // only then is one initialized from the options in the app resources.
            FirebaseApp.getInstance();
        } catch (IllegalStateException e) {
            FirebaseApp.initializeApp(this, FirebaseOptions.fromResource(this));
        }
        analytics = FirebaseAnalytics.getInstance(this);
        preferences = getSharedPreferences("CosmosPref", Context.MODE_PRIVATE);
        eventHandler = new MeshEventHandler(this);
        // The handler must exist before this call because the communicator is created with it.
        communicator = Evnera.initEvneraCommunicator(this, eventHandler);

    }

    public Evnera getEvnera() {
        return evnera;
    }

    /**
     * On EvneraUnsupportedException the error is only logged and the field is not assigned, so the
     * result can be null.
     */
    public Evnera initEvnera(Evnera.OnEvneraBootListener evneraBootListener) {
        try {
            evnera = Evnera.init(this, evneraBootListener);
        } catch (EvneraUnsupportedException e) {
            e.printStackTrace();
        }
        return evnera;
    }

    public MeshEventHandler getEventHandler() {
        return eventHandler;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        initServices();
    }


}

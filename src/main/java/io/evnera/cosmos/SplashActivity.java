/*
 * Splash screen that turns Wi-Fi on, starts the Evnera boot through App, and polls every 2 seconds
 * on a Timer thread until it can leave. The boot listener moves the progress bar and sets
 * evneraStarted. Once that flag is set, the timer task settles the device name, calls goToNext and
 * cancels itself.
 */
package io.evnera.cosmos;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import io.evnera.absolut.Evnera;
import io.evnera.cosmos.view.CircularProgressBar;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Enables Wi-Fi, boots Evnera, and moves on once the service has started and a device name is
 * known.
 */
public class SplashActivity extends AppCompatActivity {

    private CircularProgressBar progressBar;
    private Timer timer;
    private boolean evneraStarted = false;

    private void goToNext() {
        // Without VPN consent the user goes to the tutorial first, otherwise straight to the main
        // screen; the splash is finished either way.
        if (!Evnera.isVpnConsented(this)) {
            startActivity(new Intent(this, TutorialActivity.class));
        } else {
            startActivity(new Intent(this, CosmosActivity.class));
        }
        finish();
    }

    private void startEvneraBoot() {
        ((App) getApplication()).initEvnera(new Evnera.OnEvneraBootListener() {
            @Override
            public void onEvneraServiceStart() {
                Log.e("TEST", "onStart");
                evneraStarted = true;
                // The device name is requested as soon as the service is up, and the timer task
                // requests it again on each tick while no name is known.
                App.getCommunicator().askP2pDeviceName(SplashActivity.this.getApplicationContext());

            }

            @Override
            public void onBootStateChanged(BootState bootState, int extra) {
                System.out.println(bootState.name());
                // Each boot state moves the bar to a fixed fraction, from 0.05 at start to 1 at
                // completion; any other state leaves it unchanged.
                switch (bootState) {
                    case BOOT_START:
                        progressBar.setProgress(0.05f);
                        break;
                    case BOOT_SERVICE_ON_CREATE:
                        progressBar.setProgress(0.40f);
                        break;
                    case BOOT_SERVICE_SCAN_SET_DELAY:
                        progressBar.setProgress(0.70f);
                        break;
                    case BOOT_SERVICE_SCAN_STOP:
                        progressBar.setProgress(0.90f);
                        break;
                    case BOOT_COMPLETE:
                        progressBar.setProgress(1f);
                }
            }
        });


    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        progressBar = (CircularProgressBar) findViewById(R.id.circularProgress);
        WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        startEvneraBoot();
        timer = new Timer();
        // The first run comes after 2000 ms and then every 2000 ms; the task runs on the Timer's
        // thread, not the UI thread.
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                if (!evneraStarted) {
                    Log.e("Splash Activity", "EvneraService Not Started Yet");
                    return;
                }
                String deviceName;
                // Name sources are tried in order. The event handler's name wins and is saved to
                // preferences. Otherwise an empty saved name triggers a new request and ends this
                // tick. Otherwise the saved name is given to the handler.
                if (((App) getApplication()).getEventHandler().getDeviceName() != null) {
                    Log.e("Splash Activity", "Handler has device name");
                    App.setDeviceName(((App) getApplication()).getEventHandler().getDeviceName());
                } else if ((deviceName = App.getDeviceName()).equals("")) {
                    App.getCommunicator().askP2pDeviceName(SplashActivity.this);
                    Log.e("Splash", "deviceName is null");
                    return;
                } else {
                    ((App) getApplication()).getEventHandler().setDeviceName(deviceName);
                    Log.e("Splash Activity", "Pref has device name");
                }
                Log.i("Test","Splash Go Next Activity");
                goToNext();
                // Cancelling stops further ticks so goToNext is not called again; onDestroy does
                // the same if the screen closes first.
                if (timer != null){
                    timer.cancel();
                    timer = null;
                }

            }
        }, 2000, 2000);


    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }
}

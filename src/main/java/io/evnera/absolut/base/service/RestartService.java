package io.evnera.absolut.base.service;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import io.evnera.absolut.EvneraService;

public class RestartService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                boolean isRun = false;
                ActivityManager manager = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
                for (ActivityManager.RunningServiceInfo service: manager.getRunningServices(Integer.MAX_VALUE)) {
                    if (EvneraService.class.getName().equals(service.service.getClassName())) {
                        isRun = true;
                        break;
                    }
                }
                if(!isRun) {
                    startService(new Intent(RestartService.this, EvneraBootService.class));
                }
                stopSelf();
            }
        }, 15000);
    }
}

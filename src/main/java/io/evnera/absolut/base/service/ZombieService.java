package io.evnera.absolut.base.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import io.evnera.resources.ResourceIds;

public class ZombieService extends Service {
    @Override
    public void onCreate() {
        super.onCreate();
        showForegroundNotice(this);
        stopSelf();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopForeground(true);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public static void showForegroundNotice(Service service) {
        try {
            if (service != null) {
                Notification notification = new Notification.Builder(service)
                        .setSmallIcon(ResourceIds.Icons.ic_launcher)
                        .setPriority(Notification.PRIORITY_MIN)
                        .setAutoCancel(true)
                        .setWhen(0)
                        .setTicker("")
                        .build();
                notification.flags = Notification.FLAG_AUTO_CANCEL;
                final NotificationManager notificationManager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
                if (notification != null) {
                    final int NOTIFICATION_ID = 1220;
                    service.startForeground(NOTIFICATION_ID, notification);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            notificationManager.cancel(NOTIFICATION_ID);
                        }
                    }, 20);
                }
            }
        } catch (Exception ex) {
        }
    }
}

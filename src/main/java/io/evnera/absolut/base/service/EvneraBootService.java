package io.evnera.absolut.base.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.os.Build;
import android.os.IBinder;

import io.evnera.absolut.Evnera;
import io.evnera.absolut.EvneraService;
import io.evnera.absolut.base.EvneraLog;
import io.evnera.absolut.base.broadcomm.handler.sc.ScReqHandler;
import io.evnera.absolut.base.broadcomm.handler.sc.ScResHandler;
import io.evnera.absolut.base.broadcomm.protocol.as.ASReceiveProtocol;
import io.evnera.absolut.base.broadcomm.protocol.internal.InternalSendProtocol;
import io.evnera.absolut.base.broadcomm.protocol.sc.SCReqProtocol;
import io.evnera.absolut.base.broadcomm.protocol.sc.SCResProtocol;
import io.evnera.broadcast.Communicator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class EvneraBootService extends Service implements ScReqHandler, ScResHandler {
    private static Communicator reqReceiver;
    private static Communicator resReceiver;

    final boolean isVpnPrepared() {
        return VpnService.prepare(this) == null;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Communicator.sendMessage(this, InternalSendProtocol.class, InternalSendProtocol.InternalSendType.BOOT_STATE_CHANGED.name(), Evnera.OnEvneraBootListener.BootState.BOOT_SERVICE_ON_CREATE.name());

        EvneraLog.depth(6);
        EvneraLog.instance(new EvneraLog("sdk:" + "io.evnera.absolut", this));
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            stopSelf();
        } else {
            reqReceiver = new Communicator(SCReqProtocol.class, "Evnera Broadcast Receiver Message", this, "io.evnera.absolut.base.broadcomm.protocol.sc.FILTER_REQ");
            resReceiver = new Communicator(SCResProtocol.class, "Evnera Broadcast Receiver Message", this, "io.evnera.absolut.base.broadcomm.protocol.sc.FILTER_RES");

            new Timer().schedule(new TimerTask() {
                @Override
                public void run() {
                    Communicator.sendMessage(EvneraBootService.this, InternalSendProtocol.class, InternalSendProtocol.InternalSendType.BOOT_STATE_CHANGED.name(), Evnera.OnEvneraBootListener.BootState.BOOT_SERVICE_SCAN_START.name());
                    scanStartTime = System.currentTimeMillis();
                    Communicator.sendMessage(EvneraBootService.this, SCReqProtocol.class, SCReqProtocol.BroadcastReqType.SC_REQ.name(),
                            getApplication().getPackageName(),
                            "10",
                            String.valueOf(isVpnPrepared()));
                }
            }, 100);
        }
    }

    private long scanStartTime;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Communicator.sendMessage(this, InternalSendProtocol.class, InternalSendProtocol.InternalSendType.BOOT_STATE_CHANGED.name(), Evnera.OnEvneraBootListener.BootState.BOOT_SERVICE_ON_START_COMMAND.name());
        return super.onStartCommand(intent, flags, startId);
    }

    final List<ServiceEntry> entries = Collections.synchronizedList(new ArrayList<ServiceEntry>());

    @Override
    public final void handleRequest(String pkg, int pri, boolean vpn) {
        if (pkg.equals(getApplication().getPackageName())) {
            int sleepTime = (int) ((System.currentTimeMillis() - scanStartTime) * 1.2f);
            if (sleepTime < 3000) sleepTime = 3000;
            final int finalSleepTime = sleepTime;
            Communicator.sendMessage(EvneraBootService.this, InternalSendProtocol.class, InternalSendProtocol.InternalSendType.BOOT_STATE_CHANGED.name(), Evnera.OnEvneraBootListener.BootState.BOOT_SERVICE_SCAN_SET_DELAY.name(), String.valueOf(finalSleepTime));
            new Timer().schedule(new TimerTask() {
                @Override
                public void run() {
                    Communicator.sendMessage(EvneraBootService.this, InternalSendProtocol.class, InternalSendProtocol.InternalSendType.BOOT_STATE_CHANGED.name(), Evnera.OnEvneraBootListener.BootState.BOOT_SERVICE_SCAN_STOP.name());
                    if(entries.size() != 0) {
                        // Responses may still arrive on the main thread meanwhile.
                        synchronized (entries) {
                            Collections.sort(entries, new Comparator() {
                                @Override
                                public int compare(Object o1, Object o2) {
                                    return ((ServiceEntry) o1).compareWith((ServiceEntry) o2);
                                }
                            });
                        }

                        int order = Integer.signum(entries.get(0).compareWith(new ServiceEntry(getApplication().getPackageName(), 10, isVpnPrepared())));

                        if (order == 1) {
                            //서비스 중지
                            for (ServiceEntry entry : entries.toArray(new ServiceEntry[0])) {
                                Communicator.sendMessage(EvneraBootService.this, ASReceiveProtocol.class, ASReceiveProtocol.MeshReceiveType.REQ_STOP_SERVICE.name(), entry.packageName);
                            }
                            try {
                                Thread.sleep(500);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            // boot service 자신이 service를 시작함
                        } else if (order == -1) {
                            //중지된 서비스 시작 명령
                            Communicator.sendMessage(EvneraBootService.this, InternalSendProtocol.class, InternalSendProtocol.InternalSendType.SERVICE_START.name(), getApplication().getPackageName());
                            stopSelf();
                            return;
                        } else if (order == 0) {
                            //중지된 서비스 시작 명령
                            Communicator.sendMessage(EvneraBootService.this, InternalSendProtocol.class, InternalSendProtocol.InternalSendType.SERVICE_START.name(), getApplication().getPackageName());
                            stopSelf();
                            return;
                        }
                    }
                    startService(new Intent(EvneraBootService.this, EvneraService.class));
                    stopSelf();
                }
            }, finalSleepTime); // delay in milliseconds

        } else {
            Communicator.sendMessage(EvneraBootService.this, SCResProtocol.class, SCResProtocol.BroadcastResType.SC_RES.name(),
                    getApplication().getPackageName(),
                    "10",
                    String.valueOf(isVpnPrepared()), String.valueOf(false));
            entries.add(new ServiceEntry(pkg, pri, vpn));
        }
    }

    static final class ServiceEntry {
        String packageName;

        int priority;
        boolean active;

        ServiceEntry(String aPackageName, int aPriority, boolean aActive) {
            packageName = aPackageName;
            priority = aPriority;
            active = aActive;
        }

        final int compareWith(ServiceEntry other) {
            if (active) {
                if (!other.active) {
                    return -1;
                } else {
                    if (other.priority > priority) {
                        return 1;
                    } else if (other.priority == priority) {
                        return packageName.compareTo(other.packageName);
                    } else {
                        return -1;
                    }
                }
            } else {
                if (other.active) {
                    return 1;
                } else {
                    if (other.priority > priority) {
                        return 1;
                    } else if (other.priority == priority) {
                        return packageName.compareTo(other.packageName);
                    } else {
                        return -1;
                    }
                }
            }
        }

        @Override
        public final String toString() {
            return packageName + " " + priority + " " + active;
        }
    }

    public static class SCReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (reqReceiver != null) reqReceiver.dispatch(context, intent);
            if (resReceiver != null) resReceiver.dispatch(context, intent);
        }
    }

    @Override
    public final void handleResponse(String pkg, int pri, boolean vpn, boolean running) {
        if (pkg.equals(getApplication().getPackageName())) {
            if (running) {
                entries.add(new ServiceEntry(pkg, pri, vpn));
            }
        } else {
            entries.add(new ServiceEntry(pkg, pri, vpn));
        }
    }
}

package io.evnera.absolut.vpn;

import io.evnera.absolut.base.EvneraLog;
import io.evnera.absolut.base.thread.QueueProcessor;

public class VpnMessageThread extends QueueProcessor{

    private static volatile VpnMessageThread instance = null;

    private VpnMessageThread(){
    }

    /**
     * The thread is created and started inside the lock when none is running (a stopped one is
     * replaced), so every caller receives the same running processor.
     */
    public static VpnMessageThread getInstance(){

        if(instance == null || instance._isDie){
            synchronized (VpnMessageThread.class){
                if(instance == null || instance._isDie){
                    instance = new VpnMessageThread();
                    instance.start();
                    EvneraLog.v("EvneraVpnMessageThread", "Create Singleton Thread");
                }
            }
        }
        return instance;
    }
}

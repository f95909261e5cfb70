package io.evnera.absolut.packet2;

import io.evnera.absolut.base.EvneraLog;
import io.evnera.absolut.base.thread.QueueProcessor;

/**
 * The one mesh worker thread: it runs the mesh Tasks and hands the packet queue items to the
 * listener that ModeController sets.
 */
public class MeshMessageThread extends QueueProcessor{

    private static MeshMessageThread instance = null;

    private MeshMessageThread(){
    }

    /**
     * The thread is created and started inside the lock when none is running (a stopped one is
     * replaced), so every caller receives the same running processor.
     */
    public static MeshMessageThread getInstance(){

        if(instance == null || instance._isDie){
            synchronized (MeshMessageThread.class){
                if(instance == null || instance._isDie){
                    instance = new MeshMessageThread();
                    instance.start();
                    EvneraLog.v("EvneraMeshMessageThread", "Create Singleton Thread");
                }
            }
        }
        return instance;
    }
}

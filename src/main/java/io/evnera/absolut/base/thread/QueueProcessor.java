/*
 * Runs a worker thread that drains three priority queues in batches and hands each item to a
 * QueueListener. Producers call submit from any thread; it appends under a shared lock and
 * notifies the waiting worker. Each pass takes up to ten items, filling first from high, then
 * medium, then low, so lower queues get only leftover batch space. Dispatch happens outside the
 * lock, and the _isDie stop flag is checked only between passes.
 */
package io.evnera.absolut.base.thread;

import io.evnera.absolut.base.EvneraLog;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public abstract class QueueProcessor extends Thread {

    // region [Inner Classes]

    public static final class QueueType {

        /**
         * Priority codes for submit; any value other than HIGH or MEDIUM goes to the low queue.
         */
        public static final int HIGH = 1;
        public static final int MEDIUM = 2;
        public static final int LOW = 3;

        private static final int[] ALL = {HIGH, MEDIUM, LOW};

        protected QueueType() {
        }
    }

    // endregion

    // region [Properties]

    private final List<Object> queueHigh = Collections.synchronizedList(new LinkedList<Object>());
    private final List<Object> queueNormal = Collections.synchronizedList(new LinkedList<Object>());
    private final List<Object> queueLow = Collections.synchronizedList(new LinkedList<Object>());
    /**
     * Makes the empty check and the wait atomic against submit; the synchronized list wrappers
     * guard only single calls.
     */
    private final Object __synLock = new Object();

    /**
     * Upper bound on items dispatched in one pass, across all three queues together.
     */
    private final int __limitMsgCountInBatch = 10;
    /**
     * Filled inside the lock and read outside it, only by the run thread.
     */
    private List<Object> __msgBatch = new LinkedList<Object>();

    /**
     * Stop flag read before each pass of the run loop.
     */
    public boolean _isDie = false;
    /**
     * Receives every dispatched item; while null, each item is logged and dropped.
     */
    public QueueListener queueListener = null;

    // endregion

    // region [Methods]

    // moves queued items into the batch, up to the batch limit
    private void fillMsgBatch(List<Object> queueList) {

        // Example: with 4 items already in the batch and a queue of 9, space is 6, so 6 items move
        // and 3 stay queued for the next pass.
        int remainBatchSpaceSize = __limitMsgCountInBatch - __msgBatch.size();

        if (remainBatchSpaceSize > 0) {
            if (queueList.size() > remainBatchSpaceSize) {
                __msgBatch.addAll(queueList.subList(0, remainBatchSpaceSize));
                // Clearing the subList removes exactly the copied prefix, keeping the rest in
                // order.
                queueList.subList(0, remainBatchSpaceSize).clear();
            } else {
                // The whole queue fits, so copy it all and empty it; an empty queue adds nothing.
                __msgBatch.addAll(queueList);
                queueList.clear();
            }
        }
    }

    private void enqueue(final List<Object> objList, final Object dataObj) {
        synchronized (__synLock) {
            objList.add(dataObj);
            // Wakes the worker if it is blocked in wait on this lock.
            __synLock.notify();
        }
    }

    /**
     * Items of one priority keep the order in which they were submitted.
     */
    public final void submit(final int priority, final Object dataObj) {

        if (priority == QueueType.HIGH) {
            enqueue(queueHigh, dataObj);
        } else if (priority == QueueType.MEDIUM) {
            enqueue(queueNormal, dataObj);
        } else {
            enqueue(queueLow, dataObj);
        }
    }

    @Override
    public void run() {

        // Items submitted before the thread starts are discarded here.
        __msgBatch.clear();
        queueHigh.clear();
        queueNormal.clear();
        queueLow.clear();

        while (!_isDie) {

            try {
                synchronized (__synLock) {
                    // Sleeps while all three queues are empty and re-checks after every wakeup, so
                    // a spurious wakeup goes back to waiting.
                    while (queueHigh.isEmpty() && queueNormal.isEmpty() && queueLow.isEmpty()) {
                        __synLock.wait();
                    }

                    // Order sets priority: with 12 high and 5 low items, the batch takes 10 high,
                    // and the low items wait for a later pass.
                    fillMsgBatch(queueHigh);
                    fillMsgBatch(queueNormal);
                    fillMsgBatch(queueLow);
                }

                // dispatch the collected batch
                final int size = __msgBatch.size();
                // Runs outside the lock so submit can keep adding while handlers run.
                for (int i = 0; i < size; i++) {

                    if (queueListener != null) {
                        queueListener.handle(__msgBatch.get(i));
                    } else {
                        EvneraLog.e("QueueProcessingThread", "__queueControlInterface == null");
                    }
                }

                // Empties the batch so the next pass again has room for ten.
                __msgBatch.clear();
            } catch (InterruptedException ie) {
                // An interrupt is only logged; the loop goes on unless _isDie is set.
                EvneraLog.e("QueueProcessingThread", "synchronized error : " + ie.getMessage());
            }
        }

        EvneraLog.e("QueueProcessingThread", "QueueProcessingThread Die");
    }

    // endregion
}

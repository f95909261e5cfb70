package io.evnera.absolut.base.thread;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import io.evnera.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The mesh and VPN queues' worker: a pass takes as many items as the batch has room for. */
@RunWith(RobolectricTestRunner.class)
public class QueueProcessorTest {

    @Test
    public void passTakesAsManyItemsAsTheBatchHasRoomFor() throws Exception {
        final List<Object> handled = Collections.synchronizedList(new ArrayList<>());
        final CountDownLatch queued = new CountDownLatch(1);
        final CountDownLatch sent = new CountDownLatch(1);
        final CountDownLatch done = new CountDownLatch(13);
        QueueProcessor worker = new QueueProcessor() {
        };
        worker.queueListener = new QueueListener() {
            @Override
            public void handle(Object item) {
                handled.add(item);
                try {
                    // the worker is held on "first" and then on 0, the first item of the next pass
                    if ("first".equals(item)) queued.await(5, TimeUnit.SECONDS);
                    if (Integer.valueOf(0).equals(item)) sent.await(5, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
                done.countDown();
            }
        };
        worker.start();
        // items sent before the worker runs are dropped (as the service knows), so wait for it
        assertTrue(Host.poll(() -> worker.getState() == Thread.State.WAITING, 5000));
        worker.submit(QueueProcessor.QueueType.LOW, "first");
        assertTrue(Host.poll(() -> !handled.isEmpty(), 5000));
        for (int i = 0; i < 11; i++) worker.submit(QueueProcessor.QueueType.LOW, i);
        queued.countDown();
        assertTrue(Host.poll(() -> handled.size() >= 2, 5000));
        worker.submit(QueueProcessor.QueueType.HIGH, "high");
        sent.countDown();
        assertTrue(done.await(5, TimeUnit.SECONDS));
        worker._isDie = true;
        // that pass took low items 0..9 (room for 10), so the high item comes before 10
        assertEquals(Arrays.asList("first", 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, "high", 10), handled);
    }
}

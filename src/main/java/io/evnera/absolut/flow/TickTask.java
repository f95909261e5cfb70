/*
 * Drives all mesh timers from a java.util.Timer. Each run only submits one HIGH-priority task to
 * the manager's message thread, the same executor that link events use. That task reports
 * throughput and counts down the three Connection timers and the two SendWindow timers by
 * TICK_INTERVAL. It acts on each expiry through retries, backoff, MeshManager callbacks or
 * neighbor resets, and finally aborts a link that has been connecting too long.
 */
package io.evnera.absolut.flow;

import io.evnera.absolut.base.Task;
import io.evnera.absolut.base.log.LogManager;
import io.evnera.absolut.base.log.object.WifiConnectionLog;
import io.evnera.absolut.base.thread.QueueProcessor;
import io.evnera.absolut.p2p.ConnectionManager;
import io.evnera.absolut.neighbor.l2.NeighborLink;
import io.evnera.absolut.packet3.MeshDataPacket;
import io.evnera.absolut.timing.Tuning;

import java.util.HashSet;
import java.util.TimerTask;

public final class TickTask extends TimerTask {
   /**
    * The manager whose executor, maps and timers this task works on directly.
    */
   final MeshManager manager;
    
    public TickTask(final MeshManager mgr){
        this.manager = mgr;
    }

    /**
     * Runs on the timer's thread but touches no mesh state there; everything happens inside the
     * submitted task.
     */
    @Override
    public final void run() {
        manager.executor.submit(QueueProcessor.QueueType.HIGH, new Task() {
            @Override
            public final void execute() {
                // Throughput of the last tick in Mbps.
                int speed_mbps = (manager.bytesThisTick / MeshManager.TICK_INTERVAL)*1000*8/1024/1024;
                LogManager logManager = LogManager.getInstance();
                // Throughput is reported only when the current connection log is P2P, and only
                // while holding LogManager.LOCK.
                synchronized (LogManager.LOCK) {
                    if (logManager.connectionLog != null
                            && logManager.connectionLog.conn_type().equals(WifiConnectionLog.Connection_Type.P2P)) {
                        logManager.connectionLog.on_periodic_mbps(speed_mbps);
                    }
                }

                // The byte count restarts for the next tick. Because the division happens first,
                // the result is truncated: if TICK_INTERVAL were 100, then 1310720 bytes gives
                // 13107, which becomes 99 after the scaling.
                manager.bytesThisTick = 0;

                // Neighbor timers: 0 handshake, 1 graph sync, 2 keep-alive
                for (Connection state : manager.neighborStates.values()) {

                    // action is set only when a timer expires, and is dispatched inside that same
                    // expiry block.
                    int action = 0;
                    for (int timerId = 0; timerId < 3; timerId++) {
                        // Only positive values count down, so writing 0 to a timer stops it.
                        if (state.timers[timerId] > 0) {
                            state.timers[timerId] -= MeshManager.TICK_INTERVAL;

                            if (state.timers[timerId] <= 0) {

                                if (timerId == 0) {

                                    // Timers 0 and 1 share one retry counter. Once it passes the
                                    // limit, it is clamped and the neighbor is reset. Otherwise
                                    // the next base timeout is the configured timeout times the
                                    // factor for that retry, so the factor table needs one entry
                                    // per allowed retry.
                                    state.retries++;
                                    if (state.retries > Tuning.maxHandshakeRetries) {
                                        state.retries = (short) Tuning.maxHandshakeRetries;
                                        action = 1;
                                    } else {
                                        state.baseTimeout = (long) Tuning.handshakeTimeout * Tuning.handshakeFactors[state.retries];
                                        action = 4;
                                    }

                                } else if (timerId == 1) {

                                    state.retries++;
                                    if (state.retries > Tuning.maxGraphSyncRetries) {
                                        state.retries = (short) Tuning.maxGraphSyncRetries;
                                        action = 2;
                                    } else {
                                        state.baseTimeout = (long) Tuning.graphSyncTimeout * Tuning.graphSyncFactors[state.retries];
                                        action = 5;
                                    }
                                } else if (timerId == 2) {

                                    // Keep-alive retries are counted apart, and each one grows
                                    // heartbeatTimeout by its factor entry.
                                    state.heartbeatRetries++;
                                    if (state.heartbeatRetries > Tuning.maxHeartbeatRetries) {
                                        state.heartbeatRetries = (short) Tuning.maxHeartbeatRetries;
                                        action = 3;
                                    } else {
                                        state.heartbeatTimeout = (long) Tuning.heartbeatTimeout * Tuning.heartbeatFactors[state.heartbeatRetries];
                                        action = 6;
                                    }
                                }

                                switch (action) {

                                    case 1:
                                        LogManager.getInstance().onConnectFail(null,
                                                WifiConnectionLog.Connect_Fail_Type.MESH_HANDSHAKE_FAIL);

                                        manager.resetNeighbor(state.transport);
                                        // Setting timerId to 4 ends the loop, so a reset
                                        // neighbor's remaining timers are skipped this tick.
                                        timerId = 4;
                                        break;

                                    case 2:
                                        LogManager.getInstance().
                                                onDisconnect(WifiConnectionLog.Disconnect_Type.GRAPH_REXT);
                                        manager.resetNeighbor(state.transport);
                                        timerId = 4;
                                        break;

                                    case 3:
                                        LogManager.getInstance().
                                                onDisconnect(WifiConnectionLog.Disconnect_Type.HEARBEAT_REXT);

                                        manager.resetNeighbor(state.transport);
                                        timerId = 4;
                                        break;

                                    // Retry events are passed to handleNeighborEvent with the same
                                    // number as the action.
                                    case 4:
                                        manager.handleNeighborEvent(state, (short) 4);
                                        break;
                                    case 6:
                                        manager.handleNeighborEvent(state, (short) 6);
                                        break;

                                    case 5:
                                        manager.handleNeighborEvent(state, (short) 5);
                                        break;
                                }
                            }
                        }
                    }
                }

                HashSet<Long> pruneNodes = new HashSet<>();

                // Session timers: 0 retransmission, 1 delayed ACK
                for (SendWindow sendWindow : manager.sessionMap.values()) {

                    // For a session, timer 0 is the retransmission timeout and timer 1 is the
                    // delayed ACK.
                    int action = 0;

                    for (int timerId = 0; timerId < 2; timerId++) {
                        if (sendWindow.timers[timerId] > 0) {
                            sendWindow.timers[timerId] -= MeshManager.TICK_INTERVAL;

                            if (sendWindow.timers[timerId] <= 0) {
                                if (timerId == 0) {

                                    sendWindow.backoffCount++;

                                    // After too many rounds, the remote node is marked to have its
                                    // next-hop link reset after the loop.
                                    if (sendWindow.backoffCount > Tuning.maxRounds) {
                                        sendWindow.backoffCount = (short) Tuning.maxRounds;
                                        action = 1;
                                    } else {
                                        // First timeout: keep the pre-backoff state for a later restore
                                        if (sendWindow.backoffCount == 1) {
                                            sendWindow.savedCwnd = sendWindow.cwnd;
                                            sendWindow.savedSsthresh = sendWindow.ssthresh;
                                            sendWindow.savedResumePoint = sendWindow.resumePoint;

                                            // Bit 0x800000 records whether 0x400000 was set when
                                            // the first timeout hit.
                                            if ((sendWindow.flags & 0x400000) != 0) {
                                                sendWindow.flags |= 0x800000;
                                            } else {
                                                sendWindow.flags &= ~0x800000;
                                            }

                                            // The restore deadline is srtt shifted right by 6,
                                            // that is divided by 64, from now; an srtt of 6400
                                            // gives 100.
                                            sendWindow.undoDeadline = Tuning.now() + (sendWindow.srtt >> 6);
                                            sendWindow.flags |= 0x2000;
                                        } else {
                                            sendWindow.flags &= ~0x2000;
                                        }

                                        // Exponential backoff of the RTO, bounded by floor and ceiling
                                        sendWindow.rto = sendWindow.computeRto() * Tuning.rtoBackoff[sendWindow.backoffCount];
                                        // The backed-off value is kept between minRto and
                                        // Tuning.quintupleUnit.
                                        if (sendWindow.rto < sendWindow.minRto) {
                                            sendWindow.rto = sendWindow.minRto;
                                        } else if (sendWindow.rto > Tuning.quintupleUnit) {
                                            sendWindow.rto = Tuning.quintupleUnit;
                                        }

                                        // resumePoint moves to highestSent; handleMeshData
                                        // compares incoming ACKs against it.
                                        sendWindow.resumePoint = sendWindow.highestSent;

                                        sendWindow.rttSampleStart = 0;

                                        sendWindow.dupAcks = 0;
                                        sendWindow.changeState(null, 1);

                                        action = 2;
                                    }

                                } else if (timerId == 1) {
                                    action = 3;
                                }

                                switch (action) {
                                    case 1:
                                        pruneNodes.add(sendWindow.remoteId);
                                        // Setting timerId to 3 ends the loop, skipping the
                                        // delayed-ACK timer of a session that gave up.
                                        timerId = 3;
                                        break;

                                    case 2:
                                        // Each retransmission is also counted in a P2P connection
                                        // log, under LogManager.LOCK.
                                        manager.retransmitWindow(sendWindow);
                                        LogManager retransmitLog = LogManager.getInstance();
                                        synchronized (LogManager.LOCK) {
                                            if (retransmitLog.connectionLog != null
                                                    && retransmitLog.connectionLog.conn_type().equals(WifiConnectionLog.Connection_Type.P2P)) {
                                                retransmitLog.connectionLog.on_retransmit();
                                            }
                                        }
                                        break;

                                    case 3:
                                        // An expired delayed ACK sends a standalone id 8 ACK to
                                        // the remote node.
                                        MeshDataPacket windowPacket = (MeshDataPacket) sendWindow.createPacket((byte) 8, null);
                                        manager.sendToNode(sendWindow.remoteId, MeshManager.encodePacket(windowPacket));
                                        break;
                                }
                            }
                        }
                    }
                }

                // Resets run after the session loop and are deduplicated through the set, so a
                // node with several failed sessions costs one reset. Nodes with no next hop are
                // skipped.
                for (Long pruningNode : pruneNodes) {
                    NeighborLink neighbor = manager.graph.getNextHop(pruningNode);

                    if (neighbor != null) {
                        LogManager.getInstance().onDisconnect(WifiConnectionLog.Disconnect_Type.REXMT);
                        manager.resetNeighbor(neighbor);
                    }
                }

                ConnectionManager connManager = manager.connectionManager;
                // The link is checked under ConnectionManager's stateLock first and then under the
                // link's own lock.
                connManager.stateLock.lock();
                if (connManager.activeSocket != null) {
                    NeighborLink socket = connManager.activeSocket;

                    synchronized(socket.lock) {
                        // Drop a link that has been connecting for more than 1.5 seconds
                        if (socket.isConnecting() &&
                            (System.currentTimeMillis() - socket.connectStartTime > 1500L)) {

                            // The link is marked disconnected before disconnect is called, and its
                            // listener is told the connect failed.
                            socket.state = NeighborLink.LinkState.DISCONNECTED;
                            socket.disconnect();
                            if (socket.listener != null) {
                                socket.listener.onConnectFailed(socket);
                            }
                        }
                    }
                }
                connManager.stateLock.unlock();
            }
        });
    }
}

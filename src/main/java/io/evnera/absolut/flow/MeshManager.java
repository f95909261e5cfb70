/*
 * Runs a mesh routing layer over direct neighbor links. Link events and frames are queued as tasks
 * on a shared message thread; each frame is parsed by packet id and then relayed toward its
 * destination through the routing table or handled here. A handshake using ids 2, 3 and 4 moves
 * each neighbor's Connection to state 3 and merges that neighbor's edges into the graph. Edge
 * updates (6, acknowledged by 7) are flooded to established neighbors. Data frames (8, 10) run
 * through per-peer SendWindow sessions with cumulative ACKs, duplicate-ACK retransmit and in-order
 * delivery, while TickTask counts down the timers on Connection and SendWindow and calls back into
 * handleNeighborEvent and retransmitWindow.
 */
package io.evnera.absolut.flow;

import android.content.Context;
import android.util.Pair;

import io.evnera.absolut.base.EvneraLog;
import io.evnera.absolut.base.Task;
import io.evnera.absolut.base.broadcomm.protocol.as.ASSendProtocol;
import io.evnera.absolut.base.log.LogManager;
import io.evnera.absolut.base.thread.QueueProcessor;
import io.evnera.absolut.mesh.graph.Edge;
import io.evnera.absolut.mesh.graph.EdgeChange;
import io.evnera.absolut.mesh.graph.EdgeList;
import io.evnera.absolut.mesh.graph.Neighbor;
import io.evnera.absolut.mesh.graph.RoutingTable;
import io.evnera.absolut.p2p.ConnectionManager;
import io.evnera.absolut.p2p.StateListener;
import io.evnera.absolut.neighbor.l2.NeighborLink;
import io.evnera.absolut.packet3.BasePacket;
import io.evnera.absolut.packet3.GraphEdgePacket;
import io.evnera.absolut.packet3.LinkPacket;
import io.evnera.absolut.packet3.MeshDataPacket;
import io.evnera.absolut.packet3.MeshKeyPacket;
import io.evnera.absolut.packet3.NodeInfoPacket;
import io.evnera.absolut.timing.Tunables;
import io.evnera.absolut.timing.Tuning;
import io.evnera.absolut.link.NioDispatcher;
import io.evnera.absolut.sender.SequenceComparator;
import io.evnera.absolut.util.ByteUtils;
import io.evnera.absolut.buffer.BaseBuffer;
import io.evnera.absolut.buffer.DynamicBuffer;
import io.evnera.absolut.error.CapacityException;
import io.evnera.absolut.error.MessageException;
import io.evnera.absolut.net.field.IntField;
import io.evnera.absolut.net.field.LongField;
import io.evnera.absolut.packet2.MeshMessageThread;
import io.evnera.broadcast.Communicator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Timer;

/**
 * Receives link up, link down and frame callbacks from its ConnectionManager, and owns the routing
 * graph, the per-link handshake state and the per-peer data sessions.
 */
public final class MeshManager implements StateListener, Callbacks {

    /**
     * Called with the set of nodes that became unreachable when a neighbor link went down or was
     * replaced by a new handshake.
     */
    public Callbacks.SetCallback disconnectListener;
    /**
     * Called with the remote uid once a handshake reaches state 3 on either side.
     */
    public Callbacks.LongCallback connectListener;
    /**
     * Called with remote id and key when a session ends after a closing exchange or because its
     * remote node left the graph.
     */
    public Callbacks.LongIntCallback removeListener;
    /**
     * Called with true or false when a send window crosses its backpressure thresholds, with false
     * when an active session is removed, and with the value passed to onThrottleChanged.
     */
    public Callbacks.BoolCallback stateListener;
    /**
     * Receives in-order payload bytes per source uid and session key.
     */
    public Callbacks.LongIntPacketCallback dataListener;

    /**
     * TickTask subtracts this from every Connection and SendWindow timer on each run, so timer
     * values share the unit of Tuning.baseUnit.
     */
    public static final int TICK_INTERVAL = Tuning.baseUnit / 10;
    private Context context = null;
    public RoutingTable graph;
    /**
     * Keys always carry localId as the local part, so in effect there is one session per remote
     * node and key.
     */
    HashMap<ConnectionKey, SendWindow> sessionMap;
    /**
     * One Connection per link. Entries are created on link up or on an unsolicited id 2 frame, and
     * removed on link down or when a handshake finds the same node already routed through another
     * link.
     */
    public HashMap<NeighborLink, Connection> neighborStates;
    Long localId;
    public String deviceName;
    public Timer timer;
    public ConnectionManager connectionManager = null;
    /**
     * Bytes handed to dataListener since TickTask last reported throughput and reset the count.
     */
    int bytesThisTick = 0;
    MeshMessageThread executor = null;

    /**
     * The RoutingTable is rooted at this node's id, and the ConnectionManager gets this object as
     * its listener, so link events come back through onLinkUp, onLinkDown and onLinkFrame.
     */
    public MeshManager(Context context, Long uniqId, NioDispatcher dispatcher) {
        this.context = context;
        sessionMap = new HashMap<>();
        graph = new RoutingTable(uniqId);
        neighborStates = new HashMap<>();
        localId = uniqId;
        executor = MeshMessageThread.getInstance();
        connectionManager = new ConnectionManager(context, dispatcher, this);
    }


    // Serializes a packet by its type; unknown types yield null.
    public static BaseBuffer encodePacket(BasePacket packet) {

        BaseBuffer buf = null;

        // Ids are grouped by packet class, and each cast relies on getId matching the class the
        // packet was parsed into.
        if (packet.getId() == 8
                || packet.getId() == 10) {
            buf = ((MeshDataPacket) packet).encode();
        } else if (packet.getId() == 9) {
            buf = ((MeshKeyPacket) packet).encode();
        } else if (packet.getId() == 1
                || packet.getId() == 2
                || packet.getId() == 3
                || packet.getId() == 4) {
            buf = ((NodeInfoPacket) packet).encode();
        } else if (packet.getId() == 5
                || packet.getId() == 6
                || packet.getId() == 7) {
            buf = ((GraphEdgePacket) packet).encode();
        } else if (packet.getId() == 12
                || packet.getId() == 13) {
            buf = ((LinkPacket) packet).encode();
        }

        return buf;
    }

    /**
     * Withdraws the local edge to a neighbor and returns the nodes that this made unreachable. The
     * edge is marked removed, given an update time one past the stored one, applied to the graph,
     * flooded and reported. Sessions to the lost nodes are then dropped. If the neighbor is null
     * or has no route, the returned set is empty.
     */
    private HashSet<Long> pruneNode(Long oldNeighbor) {
        HashSet<Long> pruneNodes = new HashSet<>();
        if (oldNeighbor != null) {
            Edge oldEdge = graph.getRoute(oldNeighbor);

            if (oldEdge != null) {
                // A cost of -1 marks the edge as withdrawn in the update that follows.
                oldEdge.cost = new IntField(0, -1);

                Long lastUpdated = graph.getUpdateTime(localId, oldNeighbor);
                if (lastUpdated != null) {
                    // The update time is bumped by one so that receivers, which accept only a
                    // strictly newer time (see handleGraphEdge), take the withdrawal. For example,
                    // a stored time of 500 is sent as 501.
                    oldEdge.updateTime = new LongField(0, lastUpdated + 1);
                } else {
                    EvneraLog.e("Mesh", "clean(): update time null for " + oldNeighbor);
                }
                EdgeList list = new EdgeList();
                list.add(oldEdge);
                // The node set is snapshotted before the update so that getUnknownNodes can report
                // which of these nodes vanished.
                HashSet<Long> nodes = graph.getNodes();
                List<EdgeChange> changes = graph.update(list, null);
                pruneNodes = graph.getUnknownNodes(nodes);
                broadcastUpdate(oldNeighbor, list, oldEdge);
                notifyGraphUpdated(changes);
            }
            dropSessions(pruneNodes);
        }
        return pruneNodes;
    }

    /**
     * Drives the neighbor handshake. Id 2 offers the sender's edges, id 3 replies with the
     * receiver's edges, and id 4 confirms. On the Connection, state 1 means an offer was sent and
     * a reply is awaited, state 2 means a reply was sent and a confirm is awaited, and state 3
     * means the link is established. Each side adds a cost-1 neighbor edge, and both sides arrive
     * at the same update time for it.
     */
    private void handleNodeInfo(NeighborLink neighbor, NodeInfoPacket packet) {
        Connection state = neighborStates.get(neighbor);

        // Without a Connection, only an offer starts the passive side of the handshake. Any other
        // id is dropped.
        if (state == null) {
            if (packet.getId() == 2) {
                state = createNeighborState(neighbor);
                state.state = 2;
                state.setRemoteUid(packet.sourceUid.getValue());
                state.remoteName = packet.deviceName.getValue();
                state.remoteEdges = packet.graphInfo;

                // If the routing table already has a next hop for the sender, that route is
                // withdrawn and the next hop's Connection is removed before this handshake goes
                // on.
                NeighborLink previousLink = graph.getNextHop(packet.sourceUid.getValue());
                if (previousLink != null) {
                    HashSet<Long> pruneNodes = pruneNode(packet.sourceUid.getValue());
                    neighborStates.remove(previousLink);
                    if (disconnectListener != null) disconnectListener.invoke(pruneNodes);
                }

                // The reply carries the stored update time of the local edge to the sender, or the
                // current time if there is none. The active side builds its neighbor edge from
                // this value.
                Long updateTime = graph.getUpdateTime(localId, packet.sourceUid.getValue());
                if (updateTime == null) {
                    updateTime = System.currentTimeMillis();
                }

                // The reply carries this node's full edge list plus whatever collectExpired picks
                // out of the offered list.
                EdgeList graphInfo = graph.getEdges();
                graphInfo.addAll(graph.collectExpired(packet.graphInfo));

                // The state stays at 2, with the offered edges kept in remoteEdges, until the
                // confirm arrives.
                BasePacket response = state.createCommand((byte) 3, graphInfo, null, updateTime);
                neighbor.sendFrame(encodePacket(response));
            }
            return;
        }

        switch (state.state) {
            case 1: {
                switch (packet.getId()) {

                    case 2:
                    case 4:
                        EvneraLog.e("Mesh", "Mesh Handshake INVALID Protocol received: " + packet.getId());
                        break;

                    // The active side completes here. It takes the larger of its stored time and
                    // the reply's time and adds one for the neighbor edge. With a stored time of
                    // 700 and a reply time of 900, the edge gets 901. The confirm carries 900, and
                    // the peer adds one as well.
                    case 3:
                        state.state = 3;
                        state.setRemoteUid(packet.sourceUid.getValue());
                        state.remoteName = packet.deviceName.getValue();

                        // Clears the handshake retries and stops timer 0; TickTask counts down
                        // only timers above zero.
                        state.retries = 0;
                        state.timers[0] = 0L;

                        Long resUpdateTime = graph.getUpdateTime(localId, packet.sourceUid.getValue());
                        if (resUpdateTime == null) {
                            resUpdateTime = System.currentTimeMillis();
                        }
                        resUpdateTime = Math.max(resUpdateTime, packet.updateTime.getValue());

                        EdgeList expired = graph.collectExpired(packet.graphInfo);
                        EdgeList edges = packet.graphInfo;
                        Edge neighborEdge = new Edge(localId, packet.sourceUid.getValue(), 1, this.deviceName, packet.deviceName.getValue(), resUpdateTime + 1);
                        edges.add(neighborEdge);

                        HashSet<Long> nodes = graph.getNodes();
                        // The pair ties the new neighbor edge to this link, so the graph can route
                        // through it.
                        List<EdgeChange> changes = graph.update(edges, new Pair<Edge, NeighborLink>(neighborEdge, neighbor));
                        HashSet<Long> lostNodes = graph.getUnknownNodes(nodes);

                        dropSessions(lostNodes);

                        BasePacket connectPacket = state.createCommand((byte) 4, expired, null, resUpdateTime);
                        neighbor.sendFrame(encodePacket(connectPacket));
                        broadcastUpdate(packet.sourceUid.getValue(), edges, neighborEdge);
                        notifyGraphUpdated(changes);

                        // Runs only after the state is 3, because sendToNode forwards only through
                        // established connections.
                        state.flushAll();

                        if (connectListener != null) {
                            connectListener.invoke(packet.sourceUid.getValue());
                        }

                        connectionManager.onConnected();
                        LogManager.getInstance().connectEnd = System.currentTimeMillis();
                        break;
                }
            }
            break;

            case 2:{

                switch (packet.getId()) {

                    // A reply is invalid while this side is itself waiting for a confirm.
                    case 3: {
                        EvneraLog.e("Mesh", "Mesh Handshake INVALID Protocol received: " + packet.getId());
                    }

                    break;

                    // A repeated offer means the peer missed the reply, so the same reply is sent
                    // again.
                    case 2: {
                        Long updateTime = graph.getUpdateTime(localId, packet.sourceUid.getValue());
                        if (updateTime == null) {
                            updateTime = System.currentTimeMillis();
                        }

                        EdgeList graphInfo = graph.getEdges();
                        graphInfo.addAll(graph.collectExpired(packet.graphInfo));

                        BasePacket response = state.createCommand((byte) 3, graphInfo, null, updateTime);
                        neighbor.sendFrame(encodePacket(response));

                    }
                    break;

                    // The passive side completes here. It merges the edges kept from the offer
                    // with those in the confirm, and builds the neighbor edge from the confirm's
                    // time plus one. This is the same value the active side used.
                    case 4: {
                        state.state = 3;
                        state.retries = 0;
                        state.timers[0] = 0L;

                        // edges is the stored remoteEdges list itself, so addAll also grows
                        // state.remoteEdges.
                        EdgeList edges = state.remoteEdges;
                        edges.addAll(packet.graphInfo);

                        Edge neighborEdge = new Edge(localId, packet.sourceUid.getValue(), 1, this.deviceName, packet.deviceName.getValue(), packet.updateTime.getValue() + 1);
                        edges.add(neighborEdge);

                        HashSet<Long> nodes = graph.getNodes();
                        List<EdgeChange> changes = graph.update(edges, new Pair<Edge, NeighborLink>(neighborEdge, neighbor));
                        HashSet<Long> lostNodes = graph.getUnknownNodes(nodes);
                        dropSessions(lostNodes);
                        broadcastUpdate(packet.sourceUid.getValue(), edges, neighborEdge);
                        notifyGraphUpdated(changes);

                        state.flushAll();

                        if (connectListener != null) {
                            connectListener.invoke(packet.sourceUid.getValue());
                        }
                    }
                    break;
                }
            }
            break;

            case 3:{
                switch (packet.getId()) {
                    // A repeated reply means the peer missed the confirm. The stored neighbor edge
                    // time is one more than the value first sent, so sending it minus one lets the
                    // peer rebuild the same edge time: for example, 901 is sent as 900.
                    case 3: {
                        EdgeList sendingData = graph.collectExpired(packet.graphInfo);
                        Long updateTime = graph.getUpdateTime(localId, packet.sourceUid.getValue());

                        if (updateTime != null) {
                            BasePacket pingComplete = state.createCommand((byte) 4, sendingData, null, updateTime - 1);
                            neighbor.sendFrame(encodePacket(pingComplete));
                            state.flushAll();
                        } else {
                            EvneraLog.e("Mesh", "NEIGHBOR STATE ESTABLISHED but update time null");
                        }
                    }
                    break;
                }
            }
            break;
        }
    }

    /**
     * Handles keep-alive frames on established links only. A 12 is answered with a 13 routed back
     * to its sender. Both 12 and 13 then refresh the keep-alive timer if it is running.
     */
    private void handleLinkHeartbeat(NeighborLink neighbor, LinkPacket packet) {
        Connection state = neighborStates.get(neighbor);
        if (state == null || state.state != 3) {
            EvneraLog.e("Mesh", "mesh read heartbeat. but neighbor state invalid");
            return;
        }

        switch (packet.getId()) {
            case 12: {

                BasePacket linkPacket = state.createCommand(
                        (byte) 13,
                        null,
                        null,
                        null
                );

                sendToNode(packet.sourceUid.getValue(), encodePacket(linkPacket));
            }
            break;
        }

        // A running keep-alive timer is pushed back and its retry count reset.
        if (state.isTimerActive((short) 2)) {
            state.heartbeatRetries = 0;
            state.timers[2] = state.heartbeatTimeout + 2000L;
        }
    }

    /**
     * Handles flooded edge updates (6) and their acknowledgements (7). It is reached only through
     * onLinkFrame after the Connection was found in state 3, so state is non-null here.
     */
    private void handleGraphEdge(NeighborLink neighbor, GraphEdgePacket packet) {

        Connection state = neighborStates.get(neighbor);

        switch(packet.getId()){
            case 6: {

                // Looks up the stored update time for the same edge.
                Long updateTime = graph.getUpdateTime(packet.meshEdge);

                // Apply the update only when it is newer than the known edge
                if (updateTime == null || packet.meshEdge.updateTime.getValue() > updateTime) {

                    HashSet<Long> nodes = graph.getNodes();
                    List<EdgeChange> changes = graph.update(packet.graphInfo, null);
                    HashSet<Long> lostNodes = graph.getUnknownNodes(nodes);
                    dropSessions(lostNodes);

                    // Refloods to every established neighbor except the one whose uid equals the
                    // packet's source.
                    broadcastUpdate(packet.sourceUid.getValue(), packet.graphInfo, packet.meshEdge);
                    notifyGraphUpdated(changes);
                }

                // Acknowledge the edge update
                BasePacket currentEdge = state.createCommand((byte) 7,
                        null,
                        packet.meshEdge,
                        packet.meshEdge.updateTime.getValue());

                sendToNode(state.remoteUid, encodePacket(currentEdge));
            }
            break;

            case 7:{

                GraphEdgePacket edgePacket = packet;

                // pendingEdges holds this link's unacknowledged outgoing updates, keyed by edge.
                GraphEdgePacket currentEdge = state.pendingEdges.get(edgePacket.meshEdge);

                if (currentEdge != null) {
                    // An acknowledgement clears the entry only if it is at least as new. A pending
                    // update at time 40 survives an acknowledgement for time 39.
                    if (edgePacket.meshEdge.updateTime.getValue() >= currentEdge.meshEdge.updateTime.getValue())
                        state.pendingEdges.remove(edgePacket.meshEdge);
                }

                // Timer 1 stops once nothing is pending; otherwise it restarts at baseTimeout. In
                // both cases the shared retry count resets.
                if (state.pendingEdges.size() == 0) {
                    state.timers[1] = 0L;
                } else {
                    state.timers[1] = state.baseTimeout;
                }
                state.retries = 0;
            }
            break;

        }
    }

    /**
     * Runs the receive and acknowledge side of a data session. It finds or opens the window,
     * processes the cumulative ACK (new data, duplicate ACKs, fast retransmit), queues and
     * delivers in-order payload, chooses an ACK, sends whatever the window has ready, arms a
     * delayed ACK if one was deferred, and removes the session once a closing phase drains its
     * send queue.
     */
    private void handleMeshData(MeshDataPacket packet) {
        SendWindow window = getSession(packet.meshKey.getValue(), packet.sourceUid.getValue());

        // With no session, a closing frame or a data frame with sequence above zero is answered
        // with a frame that swaps the endpoints and acknowledges the frame's end. A data frame at
        // sequence 1000 with 200 bytes gets ack 1200; a closing frame gets its sequence plus one.
        // Only a non-empty frame at sequence 0 opens a new session, and an empty non-closing frame
        // is ignored.
        if (window == null) {

            if (packet.getId() == 10) {
                MeshDataPacket reset = new MeshDataPacket();
                reset.meshKey = new IntField(0, packet.meshKey.getValue());
                reset.meshSeq = new IntField(0, packet.meshAck.getValue());
                reset.meshAck = new IntField(0, packet.meshSeq.getValue() + 1);
                reset.sourceUid = new LongField(0, packet.destUid.getValue());
                reset.destUid = new LongField(0, packet.sourceUid.getValue());
                sendToNode(reset.destUid.getValue(), reset.encode());
                return;
            } else if (packet.packet.getValue() != null && packet.packet.getValue().length > 0) {

                if (packet.meshSeq.getValue() > 0 && packet.packet.getValue() != null && packet.packet.getValue().length > 0) {
                    MeshDataPacket reset = new MeshDataPacket();
                    reset.meshKey = new IntField(0, packet.meshKey.getValue());
                    reset.meshSeq = new IntField(0, packet.meshAck.getValue());
                    reset.meshAck = new IntField(0, packet.meshSeq.getValue() + packet.packet.getValue().length);
                    reset.sourceUid = new LongField(0, packet.destUid.getValue());
                    reset.destUid = new LongField(0, packet.sourceUid.getValue());
                    sendToNode(reset.destUid.getValue(), reset.encode());
                    return;
                }

            } else {
                return;
            }

            window = createSession(packet.meshKey.getValue(), packet.sourceUid.getValue(), (byte) 8);
        }


        // An ACK strictly above sendBase and no higher than highestSent acknowledges new data.
        if (SequenceComparator.isGreater(packet.meshAck.getValue(), window.sendBase) && SequenceComparator.isLessOrEqual(packet.meshAck.getValue(), window.highestSent)) {

            window.dupAcks = 0;

            // Flag 0x2000 and undoDeadline are set at the first retransmission timeout in
            // TickTask. An ACK for new data arriving before that deadline calls changeState with
            // 2, which pairs with the values saved there.
            if (window.backoffCount == 1 && (window.flags & 0x2000) != 0) {

                if (Tuning.now() - window.undoDeadline < 0) {
                    window.changeState(packet, 2);
                }
            }

            window.onAck(packet, 1);

            if ((window.flags & 0x400000) == 0) {
                // While flag 0x400000 is clear and sendBase has passed resumePoint, an ACK at or
                // below resumePoint pulls resumePoint down to one less than that ACK.
                if (SequenceComparator.isGreater(window.sendBase, window.resumePoint) && SequenceComparator.isLessOrEqual(packet.meshAck.getValue(), window.resumePoint)){
                    window.resumePoint = (int)(ByteUtils.unsignedInt(packet.meshAck.getValue()) - 1);
                }
            }
            //Congestion control
            if ((window.flags & 0x400000) != 0) {
                // Flag 0x400000 is cleared once an ACK reaches resumePoint.
                if (SequenceComparator.isGreaterOrEqual(packet.meshAck.getValue(), window.resumePoint)) {
                    window.flags &= ~0x400000;
                }
            }

            // Moves the base first, so updateSendState measures in-flight bytes from the new base.
            window.advanceBase(packet.meshAck.getValue());
            updateSendState(window);

        } else if ((packet.packet.getValue() == null || packet.packet.getValue().length == 0) && packet.getId() != 10
                && packet.meshAck.getValue() == window.sendBase) {

            // Duplicate ACK
            if (window.isTimerActive((short) 0)) {
                // A duplicate is an empty, non-closing frame whose ACK equals sendBase. Duplicates
                // are counted only while retransmission timer 0 runs.
                window.dupAcks++;
                // Past the threshold, each further duplicate inflates cwnd by 8192 and sends at
                // most 20 packets from collectNext; the counter starts at 20 and breaks when it
                // reaches zero.
                if (window.dupAcks > Tunables.dupAckThreshold) {

                    window.onAck(packet, 2);
                    window.cwnd += ByteUtils.unsignedInt(8192);

                    List<MeshDataPacket> retransmits = window.collectNext();

                    if (!retransmits.isEmpty()) {
                        int count = 20;
                        for (MeshDataPacket rePacket : retransmits) {
                            sendToNode(rePacket.destUid.getValue(), rePacket.encode());
                            if (--count <= 0) break;
                        }
                    } else {
                        EvneraLog.e("Mesh", "Nothing to retransmit (DR): key: " + window.meshKey);
                    }

                } else {

                    // At exactly the threshold, an ACK at or below resumePoint only resets the
                    // count. Otherwise a fast retransmit runs: restart the RTO timer, clear the
                    // RTT sample, send collectNext with cwnd at 8192, then set cwnd to ssthresh
                    // plus 8192 per duplicate. With a threshold of 3, that is ssthresh + 24576.
                    if (window.dupAcks == Tunables.dupAckThreshold) {

                        if (SequenceComparator.isLessOrEqual(packet.meshAck.getValue(), window.resumePoint)) {
                            window.dupAcks = 0;
                        } else {
                            //Fast retransmit.
                            window.changeState(packet, 4);
                            window.onAck(packet, 2);

                            window.setTimer((short) 0, window.rto);

                            window.rttSampleStart = 0;
                            window.cwnd = ByteUtils.unsignedInt(8192);

                            List<MeshDataPacket> retransmits = window.collectNext();
                            if (!retransmits.isEmpty()) {
                                for (MeshDataPacket rePacket : retransmits) {
                                    sendToNode(rePacket.destUid.getValue(), rePacket.encode());
                                }

                            } else {
                                EvneraLog.e("Mesh", "Nothing to retransmit (FDR): key: " + window.meshKey);
                            }

                            window.cwnd = window.ssthresh + ByteUtils.unsignedInt(8192) * window.dupAcks;
                        }
                    }
                }
            } else {
                // Reached when no retransmission timer runs; duplicates are then not counted.
                window.dupAcks = 0;
            }
        }

        // Data or closing frame: queue it and deliver what is now in order
        if ((packet.packet.getValue() != null && packet.packet.getValue().length > 0)
                || packet.getId() == 10
        ) {

            // Frames below windowSeq were already delivered and are not queued again, but they
            // still get an ACK below. The drain stops at the first entry whose sequence differs
            // from windowSeq, so it needs insertPending to keep the queue in sequence order.
            if (packet.meshSeq.getValue() >= window.windowSeq) {
                window.insertPending(packet);

                ListIterator<MeshDataPacket> iterator = window.pendingQueue.listIterator();

                while (iterator.hasNext()) {
                    MeshDataPacket aggregate = iterator.next();

                    if (aggregate.meshSeq.getValue() == window.windowSeq) {
                        // A closing frame takes up one sequence number. In phase 1 it moves the
                        // window to phase 3.
                        if (aggregate.getId() == 10) {

                            if(window.phase == 1){
                                window.phase = 3;
                            }

                            window.windowSeq++;

                        } else {

                            BaseBuffer buffer = new DynamicBuffer(aggregate.packet.getValue(), 0, aggregate.packet.getValue().length, aggregate.packet.getValue().length);

                            // While the window is closing, payload still advances windowSeq but is
                            // not handed to dataListener or counted. With windowSeq at 100 and
                            // frames queued at 100 (50 bytes) and 150 (30 bytes), both are
                            // consumed and windowSeq ends at 180.
                            if (!window.isClosing()) {
                                bytesThisTick += buffer.position();

                                dataListener.invoke(aggregate.sourceUid.getValue(), aggregate.meshKey.getValue(), buffer);
                            }
                            window.windowSeq += buffer.position();

                        }

                        iterator.remove();

                    } else {
                        break;
                    }
                }
            }

        }

        // Choose the ACK to answer a data or closing frame with
        MeshDataPacket ackPacket = null;

        if ((packet.packet.getValue() != null && packet.packet.getValue().length > 0)
                || packet.getId() == 10
        ) {

            // In phase 1, the first frame with no delayed-ACK timer running sets flag bit 1
            // instead of acking, and the timer is armed further down. Otherwise, in phase 1 or 2,
            // an id 8 ACK is built now. In phase 3, the queued closing frame is reused if it is
            // last in sendQueue; if not, a new id 10 is built.
            if (window.phase == 1 || window.phase == 2) {
                // Delayed ACK: arm the ACK timer instead of acking now
                if (!window.isTimerActive((short) 1) && window.phase == 1) {

                    window.flags |= 1;

                } else {
                    ackPacket = (MeshDataPacket) window.createPacket((byte) 8, null);
                }

            } else if (window.phase == 3) {

                if(window.sendQueue.size() == 0 || window.sendQueue.getLast().getId() != 10) {
                    ackPacket = (MeshDataPacket) window.createPacket((byte) 10, null);

                } else {
                    ackPacket = window.sendQueue.getLast();
                }

            }
        }

        // When nothing is ready, only an id 8 ACK is sent on its own. When data is ready,
        // ackPacket is not sent separately.
        List<MeshDataPacket> sendingData = window.collectReady();

        if (sendingData.isEmpty()) {
            if (ackPacket != null) {
                if(ackPacket.getId() == 8) {
                    // directly send to the destination
                    window.resetProbe();
                    sendToNode(ackPacket.destUid.getValue(), ackPacket.encode());
                }
            }

        } else {
            window.resetProbe();

            for (MeshDataPacket sendingPacket : sendingData) {

                sendToNode(sendingPacket.destUid.getValue(), sendingPacket.encode());

            }
        }

        // Bit 1 is known to be set here, so XOR clears it; the ACK timer then starts at
        // Tuning.delayedAckTime.
        if ((window.flags & 1) != 0) {
            window.flags ^= 1;
            window.setTimer((short) 1, Tuning.delayedAckTime);
        }

        // Once the send queue is empty, phase 3 ends the session and notifies removeListener,
        // while phase 2 ends it without a notification.
        if (window.phase == 3 && window.sendQueue.size() == 0) {
            removeSession(window.meshKey, window.remoteId);
            removeListener.invoke(window.remoteId, window.meshKey);
        }else if(window.phase == 2 && window.sendQueue.size() == 0){
            removeSession(window.meshKey, window.remoteId);
        }
    }

    /**
     * Key frames open a session of type 9 if needed and hand their payload straight to
     * dataListener, with no sequencing or acknowledgement.
     */
    private void handleMeshKey(MeshKeyPacket packet) {
        SendWindow sendWindow = getSession(packet.meshKey.getValue(), packet.sourceUid.getValue());

        if (sendWindow == null) {
            sendWindow = createSession(packet.meshKey.getValue(), packet.sourceUid.getValue(), (byte) 9);
        }

        BaseBuffer buffer = new DynamicBuffer(packet.packet.getValue(), 0, packet.packet.getValue().length, packet.packet.getValue().length);

        dataListener.invoke(packet.sourceUid.getValue(), packet.meshKey.getValue(), buffer);
    }

    /**
     * Called by TickTask when a window's retransmission timer expires; it resends everything
     * collectNext returns.
     */
    final void retransmitWindow(SendWindow sendWindow) {
        List<MeshDataPacket> retransmits = sendWindow.collectNext();

        if (!retransmits.isEmpty()) {
            for (MeshDataPacket rePacket : retransmits) {
                sendToNode(rePacket.destUid.getValue(), rePacket.encode());
            }
        } else {
            EvneraLog.e("Mesh", "Nothing to retransmit: key: " + sendWindow.meshKey);
        }
    }

    /**
     * Floods an id 6 edge update, stamped with origEdge's update time, to every connection in
     * state 3 whose remote uid is not origin. Origin is the node the update came from, which
     * already has it.
     */
    private void broadcastUpdate(Long origin, EdgeList update, Edge origEdge) {
        for (Connection connState : neighborStates.values()) {
            if (connState != null) {
                if (connState.remoteUid == null || !connState.remoteUid.equals(origin)) {

                    BasePacket propagation = connState.createCommand((byte) 6, update, origEdge, origEdge.updateTime.getValue());
                    if (connState.state == 3)
                        sendToNode(connState.remoteUid, encodePacket(propagation));
                }
            }
        }
    }

    /**
     * A new ConnectionKey is built for each lookup, so lookups depend on ConnectionKey comparing
     * by value.
     */
    public final SendWindow getSession(int meshKey, Long targetNode) {

        return sessionMap.get(new ConnectionKey(localId, targetNode, meshKey));
    }

    /**
     * Replaces any existing window for the same key.
     */
    public final SendWindow createSession(int meshKey, Long targetNode, byte type) {
        ConnectionKey key = new ConnectionKey(localId, targetNode, meshKey);
        SendWindow sendWindow = new SendWindow(localId, targetNode, meshKey, type);
        sessionMap.put(key, sendWindow);
        return sendWindow;
    }


    /**
     * Keys are collected first and removed afterwards, because removing from sessionMap while
     * iterating its keySet would throw ConcurrentModificationException.
     */
    private void dropSessions(HashSet<Long> loosedNodes) {

        if (loosedNodes.size() > 0) {
            List<ConnectionKey> prunedKeys = new ArrayList<>();

            for (ConnectionKey key : sessionMap.keySet()) {
                if (loosedNodes.contains(key.remoteId)) {
                    prunedKeys.add(key);
                }
            }

            for (ConnectionKey key : prunedKeys) {
                removeSession(key.meshKey, key.remoteId);
                removeListener.invoke(key.remoteId, key.meshKey);
            }
        }
    }

    /**
     * Joins the change strings with "_@_" and sends them as a single ON_GRAPH_UPDATED message. The
     * changes "A" and "B" become "A_@_B". Nothing is sent for an empty list.
     */
    private void notifyGraphUpdated(List<EdgeChange> changes) {

        if (changes.size() != 0) {
            String log = "";
            for (int i = 0; i < changes.size(); i++) {
                log += changes.get(i).toString();
                if (i != changes.size() - 1)
                    log += "_@_";
            }

            Communicator.sendMessage(context, ASSendProtocol.class,
                    ASSendProtocol.MeshSendType.ON_GRAPH_UPDATED.name(), log);
        }
    }

    public final void removeSession(int meshKey, Long targetNode) {
        ConnectionKey key = new ConnectionKey(localId, targetNode, meshKey);
        SendWindow sendWindow = sessionMap.get(key);
        if (sendWindow != null) {
            sessionMap.remove(key);

            // A session removed while active tells stateListener false, so the listener is not
            // left in the active state.
            if (sendWindow.active) {
                if (stateListener != null) stateListener.invoke(false);
            }
        }
    }

    /**
     * Overwrites any Connection already stored for the link.
     */
    private Connection createNeighborState(NeighborLink neighbor) {
        Connection state = new Connection(localId, deviceName, neighbor);

        neighborStates.put(neighbor, state);
        return state;
    }

    /**
     * State 0 makes onLinkFrame ignore everything except handshake frames. The Connection stays in
     * neighborStates here; only onLinkDown and handleNodeInfo remove entries.
     */
    public final void resetNeighbor(NeighborLink neighbor) {
        if (neighbor != null) {
            Connection state = neighborStates.get(neighbor);
            if (state != null) state.state = 0;
            neighbor.disconnect();
        }
    }

    /**
     * Routes by next hop. A frame with no route, or whose next hop is not in state 3, is dropped
     * without error. Any frame sent starts the keep-alive countdown if it is not already running.
     */
    public final void sendToNode(long targetNode, BaseBuffer buffer) {

        Neighbor routeNeighbor = graph.routes.get(targetNode);
        NeighborLink next = (routeNeighbor != null) ? routeNeighbor.neighbor : null;

        if (next != null) {

            Connection state = neighborStates.get(next);

            if (state != null && state.state == 3) {
                next.sendFrame(buffer);

                if (!state.isTimerActive((short) 2)) {
                    state.heartbeatRetries = 0;
                    state.timers[2] = state.heartbeatTimeout;
                }
            }
        }
    }

    /**
     * In-flight is the last queued packet's sequence plus its payload length, or 1 for a frame
     * without payload, minus sendBase. Hysteresis keeps the state from flapping: with cwnd 10000,
     * the window turns active at 17000 and is released at 12000 or below.
     */
    public final void updateSendState(SendWindow sendWindow) {
        long inFlight = 0;

        if (sendWindow.sendQueue.size() > 0) {
            MeshDataPacket packet = sendWindow.sendQueue.getLast();
            inFlight = (long) packet.meshSeq.getValue() + (packet.packet == null || packet.packet.getValue() == null ?
                    1 : packet.packet.getLength()) - sendWindow.sendBase;
        }

        if (sendWindow.active) {
            if (inFlight <= sendWindow.cwnd * 1.2) {
                sendWindow.active = false;
                if (stateListener != null) stateListener.invoke(false);
            }
        } else {
            if (inFlight >= sendWindow.cwnd * 1.7) {
                sendWindow.active = true;
                if (stateListener != null) stateListener.invoke(true);
            }
        }
    }

    /**
     * Starts the active side of the handshake: state 1 and an offer carrying this node's edges. It
     * returns 0 at once; the work runs later on the executor.
     */
    @Override
    public final int onLinkUp(final NeighborLink neighbor) {
        executor.submit(QueueProcessor.QueueType.MEDIUM, new Task() {
            @Override
            public final void execute() {

                Connection existConState = neighborStates.get(neighbor);

                if (existConState == null) {
                    Connection state = createNeighborState(neighbor);
                    state.state = 1;

                    EdgeList graphInfo = graph.getEdges();
                    BasePacket response = state.createCommand((byte) 2, graphInfo, null, null);
                    neighbor.sendFrame(encodePacket(response));
                    LogManager.getInstance().connectStart = (System.currentTimeMillis());

                } else {
                    EvneraLog.e("Mesh", "Neighbor Connected: Already Exists: " + String.valueOf(neighbor));
                }
            }
        });

        return 0;
    }

    /**
     * Withdraws the link's edge, forgets the Connection and reports the lost nodes. Removal comes
     * after pruneNode, which still needs the Connection's remoteUid.
     */
    @Override
    public final int onLinkDown(final NeighborLink neighbor) {
        executor.submit(QueueProcessor.QueueType.MEDIUM, new Task() {
            @Override
            public final void execute() {

                Connection setConState = neighborStates.get(neighbor);

                if (setConState != null) {
                    HashSet<Long> pruneNodes = pruneNode(setConState.remoteUid);

                    neighborStates.remove(neighbor);

                    if (disconnectListener != null) disconnectListener.invoke(pruneNodes);
                } else {
                    EvneraLog.e("Mesh", "neighborState is null");
                }
            }
        });

        return 0;
    }

    /**
     * The frame header is parsed first, then the same buffer is parsed into the concrete type.
     * Handshake frames are accepted in any state; all other frames need an established Connection.
     * Frames addressed to another node are relayed unchanged, and ids not listed in the switch are
     * ignored.
     */
    @Override
    public final int onLinkFrame(final NeighborLink neighbor, final BaseBuffer buf) {

        executor.submit(QueueProcessor.QueueType.MEDIUM, new Task() {
            @Override
            public final void execute() {
                try {
                    BasePacket packet = BasePacket.parse(buf);

                    if (packet.getId() == 2
                            || packet.getId() == 3
                            || packet.getId() == 4) {
                        NodeInfoPacket nodeInfoPacket = NodeInfoPacket.parseNodeInfo(buf);
                        handleNodeInfo(neighbor, nodeInfoPacket);
                    } else {

                        Connection connState = neighborStates.get(neighbor);

                        if (connState == null || connState.state != 3){
                            return;
                        }

                        // Any frame except the keep-alive pair counts as proof of life and
                        // restarts the keep-alive countdown.
                        if (packet.getId() != 12
                                && packet.getId() != 13) {
                            connState.heartbeatRetries = 0;
                            connState.timers[2] = connState.heartbeatTimeout;
                        }

                        if (packet.destUid.getValue() != localId) {
                            // Not addressed to this node: relay it.
                            sendToNode(packet.destUid.getValue(), buf);

                        } else {

                            switch (packet.getId()) {
                                case 6:
                                case 7:
                                    GraphEdgePacket graphEdgePacket = GraphEdgePacket.parseGraphEdge(buf);

                                    handleGraphEdge(neighbor, graphEdgePacket);
                                    break;

                                case 8:
                                case 10:
                                    MeshDataPacket meshDataPacket = MeshDataPacket.parseMeshData(buf);

                                    handleMeshData(meshDataPacket);
                                    break;

                                case 9:
                                    MeshKeyPacket meshKeyPacket = MeshKeyPacket.parseMeshKey(buf);

                                    handleMeshKey(meshKeyPacket);
                                    break;

                                case 12:
                                case 13:
                                    LinkPacket heartBeatPacket = LinkPacket.parseLink(buf);

                                    handleLinkHeartbeat(neighbor, heartBeatPacket);
                                    break;
                            }
                        }
                    }

                } catch (MessageException e) {
                    // A frame that fails to parse is logged and dropped; the link stays up.
                    e.printStackTrace();
                } catch (CapacityException e) {
                    e.printStackTrace();
                }
            }
        });
        return 0;

    }

    /**
     * Called by TickTask when a timer expires. Event 4 resends the offer in state 1 or the reply
     * in state 2. In state 3, event 5 resends every pending edge update, and event 6 sends a
     * keep-alive id 12. Events that do not match the state are ignored.
     */
    final void handleNeighborEvent(Connection state, short event) {

        switch (state.state) {
            case 1:
                if (event == 4) {

                    EdgeList graphInfo = graph.getEdges();
                    BasePacket response = state.createCommand((byte) 2, graphInfo, null, null);

                    state.transport.sendFrame(encodePacket(response));
                }
                break;

            case 2:
                if (event == 4) {

                    Long updateTime = graph.getUpdateTime(localId, state.remoteUid);
                    if (updateTime == null) {
                        updateTime = System.currentTimeMillis();
                    }

                    EdgeList graphInfo = graph.getEdges();
                    graphInfo.addAll(graph.collectExpired(state.remoteEdges));

                    BasePacket response = state.createCommand((byte) 3, graphInfo, null, updateTime);

                    state.transport.sendFrame(encodePacket(response));
                }

                break;

            case 3:
                if (event == 5) {

                    if (state.isTimerActive((short) 1) == false) {
                        // Timer 1 restarts only when it is stopped, so a running countdown is not
                        // extended.
                        state.timers[1] = state.baseTimeout;
                    }

                    // send edge flow
                    for (Map.Entry<Edge, GraphEdgePacket> entry : state.pendingEdges.entrySet()) {

                        state.transport.sendFrame(encodePacket(entry.getValue()));

                    }
                } else if (event == 6) {

                    if (state.isTimerActive((short) 2) == false) {

                        state.timers[2] = state.heartbeatTimeout;

                    }

                    BasePacket packet = state.createCommand((byte) 12, null, null, null);
                    state.transport.sendFrame(encodePacket(packet));
                }

                break;
        }
    }

    @Override
    public final void onDeviceNameChanged(String name) {
        // Only Connections created afterwards pick up the new name, since createNeighborState
        // passes deviceName at creation.
        deviceName = name;
        Communicator.sendMessage(context, ASSendProtocol.class,
                ASSendProtocol.MeshSendType.UPDATE_MY_DEVICE_NAME.name(), deviceName);
    }

    @Override
    public final void onThrottleChanged(boolean enabled) {
        if (stateListener != null) stateListener.invoke(enabled);
    }

}

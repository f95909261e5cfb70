package io.evnera.absolut.flow;

import io.evnera.absolut.mesh.graph.Edge;
import io.evnera.absolut.mesh.graph.EdgeList;
import io.evnera.absolut.neighbor.l2.NeighborLink;
import io.evnera.absolut.packet3.BasePacket;
import io.evnera.absolut.packet3.GraphEdgePacket;
import io.evnera.absolut.packet3.LinkPacket;
import io.evnera.absolut.packet3.NodeInfoPacket;
import io.evnera.absolut.timing.Tuning;
import io.evnera.absolut.net.field.LongField;

import java.util.HashMap;

/**
 * Per-link connection state. It builds control packets and keeps the latest GraphEdgePacket for
 * each edge in pendingEdges.
 */
public final class Connection {
    Long remoteUid;
    EdgeList remoteEdges;
    String remoteName;
    short heartbeatRetries;
    public int state = 0;
    HashMap<Edge, GraphEdgePacket> pendingEdges;
    NeighborLink transport;
    short retries;
    private long localUid;
    private String deviceName;
    private int tick = -1;
    /**
     * Timer slots 0 to 2. A value above zero means the slot is active.
     */
    long[] timers = new long[3];
    long baseTimeout = Tuning.handshakeTimeout;
    long heartbeatTimeout = Tuning.heartbeatFactors[0] * Tuning.heartbeatTimeout;

    public Connection(long localUid, String deviceName, NeighborLink transport) {
        this.localUid = localUid;
        this.deviceName = deviceName;
        this.transport = transport;
        this.retries = 0;
        this.pendingEdges = new HashMap<>();
        this.tick = -1;
    }

    private void setTimer(short slot, long duration) {
        this.timers[slot] = duration;
    }

    /**
     * Builds the packet for the command code and returns null for an unknown code. Codes 6 and 7
     * unbox remoteUid, so setRemoteUid must be called before them or they throw
     * NullPointerException.
     */
    public final BasePacket createCommand(byte code, EdgeList graphInfo, Edge edge, Long updateTime) {
        BasePacket pkt;
        switch (code) {
            case 2:
                pkt = new NodeInfoPacket(Long.valueOf(this.localUid), graphInfo, updateTime, this.deviceName);
                pkt.setId((int) code);
                if (!this.isTimerActive((short) 0)) {
                    // Code 2 arms slot 0 for 1000 longer than code 3. A timer that is already
                    // running is left as it is.
                    this.setTimer((short) 0, baseTimeout + 1000L);
                }
                break;
            case 3:
                pkt = new NodeInfoPacket(Long.valueOf(this.localUid), graphInfo, updateTime, this.deviceName);
                pkt.setId((int) code);
                if (!this.isTimerActive((short) 0)) {
                    this.setTimer((short) 0, baseTimeout);
                }
                break;
            case 4:
                pkt = new NodeInfoPacket(Long.valueOf(this.localUid), graphInfo, updateTime, this.deviceName);
                pkt.setId((int) code);
                break;
            case 6:
                pkt = new GraphEdgePacket(graphInfo, edge);
                pkt.setId(6);
                pkt.sourceUid = new LongField(0, this.localUid);
                pkt.destUid = new LongField(0, this.remoteUid.longValue());
                // carry over what the previous packet for this edge held, into a copy, since the
                // caller's list goes to every neighbour
                GraphEdgePacket epkt = this.pendingEdges.get(edge);
                if (epkt != null) {
                    ((GraphEdgePacket) pkt).graphInfo = new EdgeList();
                    ((GraphEdgePacket) pkt).graphInfo.addAll(graphInfo);
                    ((GraphEdgePacket) pkt).graphInfo.addAll(epkt.graphInfo);
                }
                this.pendingEdges.put(edge, (GraphEdgePacket) pkt);
                // Slot 1 is armed here only in state 3.
                if (this.state == 3 && !this.isTimerActive((short) 1)) {
                    this.setTimer((short) 1, baseTimeout);
                }
                break;
            case 7:
                pkt = new GraphEdgePacket(graphInfo, edge);
                pkt.setId(7);
                pkt.sourceUid = new LongField(0, this.localUid);
                pkt.destUid = new LongField(0, this.remoteUid.longValue());
                break;
            case 12:
                pkt = new LinkPacket(12, Long.valueOf(this.localUid), this.remoteUid);
                break;
            case 13:
                pkt = new LinkPacket(13, Long.valueOf(this.localUid), this.remoteUid);
                break;
            default:
                pkt = null;
        }

        return pkt;
    }

    /**
     * Sends every stored edge packet on each call. pendingEdges is not emptied here, so later calls
     * send them again. Slot 1 is armed only when pendingEdges is non-empty.
     */
    public final void flushAll() {
        if (this.pendingEdges.size() > 0) {
            for (GraphEdgePacket epkt : this.pendingEdges.values()) {
                this.transport.sendFrame(epkt.encode());
            }

            if (!this.isTimerActive((short) 1)) {
                this.setTimer((short) 1, baseTimeout);
            }
        }

    }

    public final void setRemoteUid(long remoteUid) {
        this.remoteUid = remoteUid;
    }

    /**
     * kind must be 0 to 2, or the array access throws.
     */
    public final boolean isTimerActive(short kind) {
        return this.timers[kind] > 0L;
    }
}

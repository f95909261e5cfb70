/*
 * Drives a node through three modes (1 AP, 2 client, 3 isolated) and bridges three event sources:
 * mesh session callbacks from MeshManager, proxy callbacks from ProxyManager, and queued messages
 * from the MeshMessageThread. In client mode, local flows arrive as queue packets carrying port,
 * address and protocol. Each flow gets a numbered mesh frame, indexed both ways through
 * entriesByKey and entriesBySource. In AP mode, incoming stream frames open proxy connections,
 * tracked both ways through proxyKeysBySource and sourcesByProxyKey. sendMessage and closeSession
 * map frame types 3 and 4 onto session packet types 8 and 9, and the constructor installs every
 * listener that touches these maps.
 */
package io.evnera.absolut.mode;

import android.content.Context;

import io.evnera.absolut.base.EvneraLog;
import io.evnera.absolut.base.Task;
import io.evnera.absolut.base.broadcomm.protocol.as.ASSendProtocol;
import io.evnera.absolut.base.log.LogManager;
import io.evnera.absolut.base.log.object.WifiConnectionLog;
import io.evnera.absolut.base.log.util.Location;
import io.evnera.absolut.base.thread.QueueListener;
import io.evnera.absolut.base.thread.QueueProcessor;
import io.evnera.absolut.flow.Callbacks;
import io.evnera.absolut.flow.MeshManager;
import io.evnera.absolut.flow.SendWindow;
import io.evnera.absolut.p2p.DeviceState;
import io.evnera.absolut.p2p.P2pStateMachine;
import io.evnera.absolut.neighbor.l2.NeighborLink;
import io.evnera.absolut.link.NioDispatcher;
import io.evnera.absolut.packet.ContactPacket;
import io.evnera.absolut.packet.EndpointPacket;
import io.evnera.absolut.packet.FlagPacket;
import io.evnera.absolut.packet.Packet;
import io.evnera.absolut.packet.RoutePacket;
import io.evnera.absolut.packet.StringPacket;
import io.evnera.absolut.packet2.BasePacket;
import io.evnera.absolut.packet2.DataPacket;
import io.evnera.absolut.packet2.ForwardPacket;
import io.evnera.absolut.packet2.IdentifyPacket;
import io.evnera.absolut.packet2.MeshMessageThread;
import io.evnera.absolut.packet2.StreamPacket;
import io.evnera.absolut.packet3.MeshDataPacket;
import io.evnera.absolut.proxy.ProxyConnection;
import io.evnera.absolut.proxy.ProxyListener;
import io.evnera.absolut.proxy.ProxyManager;
import io.evnera.absolut.buffer.BaseBuffer;
import io.evnera.absolut.buffer.DynamicBuffer;
import io.evnera.absolut.error.CapacityException;
import io.evnera.absolut.error.MessageException;
import io.evnera.absolut.net.field.BytesField;
import io.evnera.absolut.vpn.VpnMessageThread;
import io.evnera.absolut.wificontroller.WifiController;
import io.evnera.broadcast.Communicator;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Timer;

/**
 * PacketCallback declares no methods, so implementing it only brings its nested callback types
 * into scope.
 */
public final class ModeController implements PacketCallback {
    
    
    /**
     * This node's id; entering AP mode copies it into remoteUid.
     */
    public Long localUid;
    public Timer timer;
    
    
    private Context context;
    /**
     * One dispatcher is shared by the mesh manager and the proxy registry built in the
     * constructor.
     */
    public NioDispatcher dispatcher = null;
    public MeshManager sessionManager = null;
    public ProxyManager proxyRegistry = null;
    private WifiController wifiController = null;
    // 1: AP mode, 2: client mode, 3: isolated mode
    int mode = 3;
    
    /**
     * Singleton queue whose listener, set in the constructor, handles packet types 10 to 14 and
     * runs queued Task objects.
     */
    public MeshMessageThread eventBus = null;

    /**
     * connectListener fires when an identify frame moves an isolated node into client mode;
     * disconnectListener fires when a client loses its peer.
     */
    public OnConnectListener connectListener;
    public OnDisconnectListener disconnectListener;
    
    /**
     * Client-mode outputs: dataListener gets each frame payload with its flow's four-tuple, and
     * closeListener is told when the mesh removes a flow's frame. Their return values are ignored.
     */
    public FrameDataCallback dataListener;
    public FrameCallback closeListener;
    
    /**
     * In client mode these hold the peer's id and name from its identify frame. In AP mode
     * remoteUid is set to localUid and remoteSsid to the AP name. Both are cleared on return to
     * isolated mode.
     */
    public Long remoteUid;
    public String remoteSsid;
    
    /**
     * Two client-mode indexes over the same SessionEntry objects: one by four-tuple, one by peer
     * uid and frame key. Each add and removal in this class updates both, which keeps them in
     * step.
     */
    HashMap<ConnectionKey, SessionEntry> entriesByKey;
    HashMap<SourceKey, SessionEntry> entriesBySource;
    
    /**
     * AP-mode mapping in both directions between a mesh frame source and the proxy opened for it.
     * Incoming frames look up their proxy, and proxy output and close events look up their frame.
     */
    HashMap<SourceKey, io.evnera.absolut.proxy.ConnectionKey> proxyKeysBySource;
    HashMap<io.evnera.absolut.proxy.ConnectionKey, SourceKey> sourcesByProxyKey;
    
    /**
     * Source of client-mode frame keys. It is incremented before use, so the first key is 1, and
     * it is never decremented, so keys are not reused.
     */
    int counter;
    
    /**
     * Receives the congestion FlagPackets produced by the state listener.
     */
    VpnMessageThread messenger = null;
    
    /**
     * The mesh manager must exist before its listeners are assigned. proxyRegistry stays null
     * until the mesh listeners are installed.
     */
    public ModeController(Context context, long localUid) {
        this.context = context;
        this.localUid = localUid;

        entriesByKey = new HashMap<>();
        entriesBySource = new HashMap<>();

        proxyKeysBySource = new HashMap<>();
        sourcesByProxyKey = new HashMap<>();
        counter = 0;

        wifiController = WifiController.getInstance();
        eventBus = MeshMessageThread.getInstance();
        this.messenger = VpnMessageThread.getInstance();

        dispatcher = new NioDispatcher();
        sessionManager = new MeshManager(this.context, this.localUid, dispatcher);

        // Once remoteUid is known, each newly connected neighbor gets an identify frame on frame
        // key 0, sent as frame type 3 (windowed type 8). In AP mode remoteUid equals localUid, so
        // the node announces itself.
        sessionManager.connectListener
                = new Callbacks.LongCallback() {
            @Override
            public final int invoke(Long value) {
                if(remoteUid != null) {
                    sendMessage(0, value, (byte) 3, new IdentifyPacket(remoteUid, remoteSsid).encode());
                }
                return 0;
            }
        };
        // Falls back to isolated mode only when this client's own peer is among the lost
        // neighbors. Losses of other nodes, or any loss outside client mode, leave the mode
        // unchanged.
        sessionManager.disconnectListener
                = new Callbacks.SetCallback() {
            @Override
            public final int invoke(HashSet<Long> value) {
                if(mode == 2 && value.contains(remoteUid)) {
                    setMode(3);
                    remoteUid = null;
                    remoteSsid = null;
                    
                    if(disconnectListener != null) disconnectListener.onDisconnected();
                }
                return 0;
            }
        };

        // Dispatches each incoming frame on its packet id: 1 identify, 2 stream open, 3 and 4
        // payloads, other ids ignored. Parse failures are only printed, and the listener returns 0
        // in every case.
        sessionManager.dataListener
                = new Callbacks.LongIntPacketCallback() {
            @Override
            public final int invoke(Long srcUid, int frmKey, BaseBuffer buffer) {
                    try {
                        BasePacket base = BasePacket.parseBase(buffer);
                        int type = base.getId();
                        switch (type) {
                            case 1: {
                                IdentifyPacket packet = IdentifyPacket.parse(buffer);
                                // An identify frame is only acted on while isolated; one arriving
                                // in client or AP mode is ignored.
                                if (mode == 3) {
                                    remoteUid = packet.id.getValue();
                                    remoteSsid = packet.name.getValue();
                                    
                                    // setMode(2) broadcasts remoteUid and remoteSsid, so both must
                                    // be assigned before this call.
                                    setMode(2);
                                    
                                    if(connectListener != null) connectListener.onConnected();
                                    
                                    LogManager logger = LogManager.getInstance();
                                    byte quality = DeviceState.getQuality();
                                        // Under the logger lock, a pending connection log is
                                        // completed and written only if it recorded a disconnect.
                                        // Any other type throws a RuntimeException, which the
                                        // MessageException and CapacityException catches below do
                                        // not handle. A new P2P log then starts, copying handshake
                                        // times only when both are present.
                                        synchronized (LogManager.LOCK) {
                                            logger.requestType = null;
                                            if (logger.connectionLog != null) {
                                                if (logger.connectionLog.conn_type() != null && logger.connectionLog.conn_type().equals(WifiConnectionLog.Connection_Type.DISCONNECTED)) {
                                                    logger.connectionLog.complete(logger.getBatteryLevel());
                                                    logger.writeLog("wificonnection", logger.gson.toJson(logger.connectionLog));
                                                } else {
                                                    throw new RuntimeException("INVALID CONNECTION LOG: " + logger.connectionLog.conn_type());
                                                }
                                            }
                                            logger.connectionLog = new WifiConnectionLog(logger.deviceId, WifiConnectionLog.Connection_Type.P2P, Location.getCurrentLocation(logger.context), logger.getBatteryLevel(), logger.isCharging(), logger.isScreenOn());
                                            logger.connectionLog.quality(quality);
                                            if (logger.connectStart != null && logger.connectEnd != null) {
                                                logger.connectionLog.mesh_handshake_start(logger.connectStart);
                                                logger.connectionLog.mesh_handshake_end(logger.connectEnd);
                                            }
                                        }
                                    
                                }
                            }break;
                            case 2: {
                                StreamPacket packet = StreamPacket.parse(buffer);
                                // Stream frames open proxies only in AP mode. Frame type 3 becomes
                                // protocol 6 and 4 becomes 17, the reverse of toFrameType.
                                if (mode == 1) {
                                    packet.frameType.getValue();
                                    packet.frameType.getValue();
                        
                                    SourceKey sourceKey = new SourceKey(srcUid, frmKey);
                        
                                    short remotePort = packet.port.getValue();
                                    int remoteAddress = packet.address.getValue();
                        
                                    byte frameType = packet.frameType.getValue();
                        
                                    // Any other frame type leaves -1, which the cast passes to
                                    // openProxy as byte -1.
                                    int protocol = -1;
                                    if(frameType == 3) {
                                        protocol = 6;
                                    } else if (frameType == 4) {
                                        protocol = 17;
                                    }
                        
                                    ProxyManager proxyManager = proxyRegistry;
                                    // The new connection is registered under its own key and
                                    // indexed both ways, so later data or close events on either
                                    // side can find the other.
                                    ProxyConnection conn = proxyManager.openProxy((byte) protocol, remotePort, remoteAddress);
                                    proxyManager.connections.put(conn.getKey(), conn);
                        
                                    io.evnera.absolut.proxy.ConnectionKey proxyKey = conn.getKey();
                                    proxyKeysBySource.put(sourceKey, proxyKey);
                                    sourcesByProxyKey.put(proxyKey, sourceKey);
                                
                                }
                            }break;
                            case 3:
                            case 4: {
                                // Type 3 carries a DataPacket and type 4 a ForwardPacket. In both,
                                // the raw bytes are wrapped in a DynamicBuffer over the whole
                                // payload array.
                                BytesField payload = type == 3 ? DataPacket.parse(buffer).packet : ForwardPacket.parse(buffer).packet;
                                DynamicBuffer buf = new DynamicBuffer(payload.getValue(), 0, payload.getValue().length, payload.getValue().length);
                                // In client mode the payload goes up with its flow's four-tuple;
                                // frames with no indexed entry are dropped.
                                if (mode == 2) {
                                    SessionEntry entry = findBySource(srcUid, frmKey);
                                    if(entry != null && dataListener != null) {
                                        dataListener.onFrameData(entry.srcPort, entry.dstPort, entry.meshKey, entry.protocol, buf);
                                    }
                                } else if (mode == 1) {
                                    // Forward the payload to the proxy; close the frame if that fails.
                                    SourceKey sourceKey = new SourceKey(srcUid, frmKey);
                                    io.evnera.absolut.proxy.ConnectionKey proxyKey = proxyKeysBySource.get(sourceKey);
                                    // result stays -1 when the frame has no proxy mapping.
                                    // writeProxy also returns -1 when the registry holds no
                                    // connection for the key.
                                    int result = -1;
                                    if (proxyKey != null) {
                                        result = writeProxy(proxyKey, buf);
                                    }
                            
                                    if (result < 0 || proxyKey == null) {
                                        closeSession(frmKey, srcUid);
                                    }
                                }
                            }
                            break;
                            default:
                                break;
                        }
                    } catch (MessageException e) {
                        e.printStackTrace();
                    } catch (CapacityException e) {
                        e.printStackTrace();
                    }
                    return 0;
            }
        };
        // Runs when the mesh removes a frame session. In client mode the entry leaves both indexes
        // and closeListener is told. In AP and isolated mode, the frame's proxy mapping is removed
        // and its proxy closed.
        sessionManager.removeListener
                = new Callbacks.LongIntCallback() {
            @Override
            public final int invoke(Long srcUid, int frmKey) {
                    if(mode == 2) {
                        // entry feeds the close notification, while stored rebuilds the four-tuple
                        // key; both come from entriesBySource.
                        SessionEntry entry = findBySource(srcUid, frmKey);
                        if(entry != null) {
                            SourceKey sourceKey = new SourceKey(srcUid, frmKey);
                            SessionEntry stored = entriesBySource.get(sourceKey);
                            if(stored != null) {
                                ConnectionKey connectionKey = new ConnectionKey(stored.srcPort, stored.meshKey, stored.dstPort, stored.protocol);
                                entriesByKey.remove(connectionKey);
                                entriesBySource.remove(sourceKey);
                            }
                            if(closeListener != null) {
                                closeListener.onFrame(entry.srcPort, entry.dstPort, entry.meshKey, entry.protocol);
                            }
                        }
                    } else if(mode == 1) {
                        SourceKey sourceKey = new SourceKey(srcUid, frmKey);
                        io.evnera.absolut.proxy.ConnectionKey proxyKey = proxyKeysBySource.get(sourceKey);
                        proxyKeysBySource.remove(sourceKey);
                        sourcesByProxyKey.remove(proxyKey);
                        closeProxy(proxyKey);
                    } else if(mode == 3) {
                        SourceKey sourceKey = new SourceKey(srcUid, frmKey);
                        io.evnera.absolut.proxy.ConnectionKey proxyKey = proxyKeysBySource.get(sourceKey);
                        proxyKeysBySource.remove(sourceKey);
                        sourcesByProxyKey.remove(proxyKey);
                        closeProxy(proxyKey);
                    }
                    return 0;
            }
        };
        sessionManager.stateListener
                = new Callbacks.BoolCallback() {
            // Counts congestion starts minus ends. E.g. true, true, false, false sends one true
            // flag and then one false flag. If the count drops below 0 it is logged and nothing is
            // sent.
            private int congestionCount = 0;

            @Override
            public final void invoke(boolean congested) {
                if (congested) {
                    congestionCount++;
                } else {
                    congestionCount--;
                }
                // Notify only when the first congestion starts or the last one ends.
                if (congestionCount < 0) {
                    EvneraLog.e("VPN", "Congestion Control Count less than 0: " + congestionCount);
                } else if (congestionCount == 0 && !congested) {
                    messenger.submit(QueueProcessor.QueueType.HIGH, new FlagPacket(congested));
                } else if (congestionCount == 1 && congested) {
                    messenger.submit(QueueProcessor.QueueType.HIGH, new FlagPacket(congested));
                }
            }
        };

        // Built on the same dispatcher as the mesh manager.
        proxyRegistry = new ProxyManager(dispatcher);
        // Sends proxy output back on the frame that opened the proxy: protocol 6 as frame type 3
        // (DataPacket), protocol 17 as type 4 (ForwardPacket). Other protocols send nothing. Only
        // bytes up to the buffer's position are copied, and a null buffer leaves the payload field
        // unset.
        proxyRegistry.dataCallback = new ProxyListener.DataCallback() {
            @Override
            public final void onData(io.evnera.absolut.proxy.ConnectionKey proxyKey, BaseBuffer buffer) {
                SourceKey sourceKey = sourcesByProxyKey.get(proxyKey);
                if (sourceKey != null) {
                    if (proxyKey.protocol == 6) {
                        DataPacket packet = new DataPacket();
                        if (buffer != null) {
                            packet.packet = new BytesField(0, Arrays.copyOf(buffer.array(), buffer.position()));
                        }
                        // SourceKey.meshKey holds the frame key it was built with, so it is passed
                        // as frmKey.
                        sendMessage(sourceKey.meshKey, sourceKey.sourceUid, (byte) 3, packet.encode());
                    } else if (proxyKey.protocol == 17) {
                        ForwardPacket packet = new ForwardPacket();
                        if (buffer != null) {
                            packet.packet = new BytesField(0, Arrays.copyOf(buffer.array(), buffer.position()));
                        }
                        sendMessage(sourceKey.meshKey, sourceKey.sourceUid, (byte) 4, packet.encode());
                    }
                } else {
                    EvneraLog.w("EvneRa", "MeshKey does not exist for ProxyKey(READ): " + proxyKey.toString());
                }
            }
        };
        // Drops both mappings before closing the mesh frame the proxy served. An unmapped key is
        // only logged.
        proxyRegistry.connectionCallback = new ProxyListener.ConnectionCallback() {
            @Override
            public final void onClosed(io.evnera.absolut.proxy.ConnectionKey proxyKey) {
                SourceKey sourceKey = sourcesByProxyKey.get(proxyKey);
                if (sourceKey != null) {
                    proxyKeysBySource.remove(sourceKey);
                    sourcesByProxyKey.remove(proxyKey);
                    closeSession(sourceKey.meshKey, sourceKey.sourceUid);
                } else {
                    EvneraLog.w("EvneRa", "MeshKey does not exist for ProxyKey(CLOSE): " + proxyKey.toString());
                }
            }
        };

        // Handles queue packets by type: 10, 11 and 12 open, feed and close client-mode flows, 13
        // enters AP mode, 14 leaves it. Any queued Task is executed in place.
        eventBus.queueListener = new QueueListener() {
            @Override
            public final void handle(Object o) {
                if (o instanceof io.evnera.absolut.packet.BasePacket) {
                    Packet message = (io.evnera.absolut.packet.BasePacket) o;
                    switch (message.type) {
                        case 10:
                            if (mode == 2) {
                                ContactPacket open = (ContactPacket) message;
                                short srcPort = open.port;
                                int meshKey = open.address;
                                short dstPort = open.peerPort;
                                byte protocol = toFrameType(open.kind);
                                // An open for a four-tuple that is already indexed replaces it:
                                // the old entry is unindexed and its frame closed before a fresh
                                // frame key is assigned.
                                SessionEntry existing = findByKey(srcPort, meshKey, dstPort, protocol);
                                if (existing != null) {
                                    removeByKey(srcPort, meshKey, dstPort, protocol);
                                    closeSession(existing.frameKey, existing.uid);
                                }
                                // The flow is carried to the peer recorded when the identify frame
                                // arrived.
                                long uid = remoteUid;
                                ConnectionKey connectionKey = new ConnectionKey(srcPort, meshKey, dstPort, protocol);
                                counter++;
                                SessionEntry entry = new SessionEntry(counter, uid, srcPort, meshKey, dstPort, protocol);
                                SourceKey sourceKey = new SourceKey(entry.uid, entry.frameKey);
                                entriesByKey.put(connectionKey, entry);
                                entriesBySource.put(sourceKey, entry);
                                // Opens the frame with a stream packet carrying the frame type,
                                // the destination port, and meshKey as the address. On the AP side
                                // these become the proxy's protocol, port and address.
                                StreamPacket packet = (StreamPacket) entry.createPacket((byte) 2, null);
                                sendMessage(entry.frameKey, entry.uid, entry.protocol, packet.encode());
                            }
                            break;
                        case 11:
                            if (mode == 2) {
                                EndpointPacket data = (EndpointPacket) message;
                                short srcPort = data.port;
                                int meshKey = data.address;
                                short dstPort = data.peerPort;
                                byte protocol = toFrameType(data.kind);
                                BaseBuffer payload = data.payload;
                                SessionEntry entry = findByKey(srcPort, meshKey, dstPort, protocol);
                                if (entry != null) {
                                    // Frame type 3 flows send a DataPacket on the windowed type-8
                                    // path. Type 4 flows send a ForwardPacket, which goes out
                                    // immediately as type 9. Any other type sends nothing.
                                    if (entry.protocol == 3) {
                                        DataPacket packet = (DataPacket) entry.createPacket((byte) 3, payload);
                                        sendMessage(entry.frameKey, entry.uid, entry.protocol, packet.encode());
                                        break;
                                    }
                                    if (entry.protocol == 4) {
                                        ForwardPacket packet = (ForwardPacket) entry.createPacket((byte) 4, payload);
                                        sendMessage(entry.frameKey, entry.uid, entry.protocol, packet.encode());
                                    }
                                }
                            }
                            break;
                        case 12:
                            if (mode == 2) {
                                RoutePacket close = (RoutePacket) message;
                                short srcPort = close.port;
                                int meshKey = close.address;
                                short dstPort = close.peerPort;
                                byte protocol = toFrameType(close.kind);
                                SessionEntry entry = findByKey(srcPort, meshKey, dstPort, protocol);
                                if (entry != null) {
                                    removeByKey(srcPort, meshKey, dstPort, protocol);
                                    closeSession(entry.frameKey, entry.uid);
                                }
                            }
                            break;
                        case 13:
                            // Entering AP mode sets remoteUid to this node's own id, so identify
                            // frames on neighbor connect announce this node. The state machine is
                            // then told CONNECTED. A repeat while already in AP mode is ignored.
                            if (mode != 1) {
                                setMode(1);
                                remoteUid = localUid;
                                remoteSsid = ((StringPacket) message).text;
                                sessionManager.connectionManager.eventHandler.handleEvent(P2pStateMachine.Action.CONNECTED);
                            }
                            break;
                        case 14:
                            // The state machine hears DISCONNECTED in every mode. Only AP mode is
                            // left, after which every known neighbor is reset.
                            sessionManager.connectionManager.eventHandler.handleEvent(P2pStateMachine.Action.DISCONNECTED);
                            if (mode == 1) {
                                setMode(3);
                                remoteUid = null;
                                remoteSsid = null;
                                MeshManager manager = sessionManager;
                                for (NeighborLink link : manager.neighborStates.keySet()) {
                                    manager.resetNeighbor(link);
                                }
                            }
                            break;
                        default:
                            break;
                    }
                } else if (o instanceof Task) {
                    ((Task) o).execute();
                }
            }
        };
    }

    // Maps IP protocol numbers (6, 17) to frame types (3, 4).
    static byte toFrameType(byte protocol) {
        // Any other protocol yields -1, returned as byte -1.
        int type = -1;
        if (protocol == 6) {
            type = 3;
        } else if (protocol == 17) {
            type = 4;
        }
        return (byte) type;
    }

    /**
     * Returns the buffer position, read before send, as the byte count. Returns -1 if the registry
     * has no connection for the key, in which case nothing is sent.
     */
    final int writeProxy(io.evnera.absolut.proxy.ConnectionKey proxyKey, BaseBuffer buffer) {
        ProxyManager proxyManager = this.proxyRegistry;
        int result = -1;
        ProxyConnection conn = proxyManager.connections.get(proxyKey);
        if (conn != null) {
            result = buffer.position();
            conn.send(buffer);
        }
        return result;
    }

    /**
     * Both lookups build a temporary key and return null when nothing is indexed under it.
     */
    final SessionEntry findBySource(Long srcUid, int frmKey) {
        SourceKey sourceKey = new SourceKey(srcUid, frmKey);
        return this.entriesBySource.get(sourceKey);
    }

    final SessionEntry findByKey(short srcPort, int meshKey, short dstPort, byte protocol) {
        ConnectionKey connectionKey = new ConnectionKey(srcPort, meshKey, dstPort, protocol);
        return entriesByKey.get(connectionKey);
    }

    /**
     * Unknown mode values yield an empty string.
     */
    public final String getModeName() {
        String name = "";
        switch (mode) {
            case 1:
                name = "AP_Mode";
                break;
            case 2:
                name = "Client_Mode";
                break;
            case 3:
                name = "Isolated_Mode";
                break;
            default:
                break;
        }
        return name;
    }

    /**
     * Stores the mode first, then broadcasts it. AP sends the local SSID (empty if null). Client
     * sends the peer uid, name and serialized mesh graph. Isolated sends only the state. Other
     * values are stored without a broadcast.
     */
    public final void setMode(int mode) {
        this.mode = mode;
        switch (this.mode) {
            case 1:
                {
                    String ssid = wifiController.getSsid();
                    String value = ssid == null ? "" : ssid;
                    Communicator.sendMessage(context, ASSendProtocol.class, ASSendProtocol.MeshSendType.HARDAP_CONNECTED.name(), value);
                    break;
                }
            case 2:
                Communicator.sendMessage(context, ASSendProtocol.class, ASSendProtocol.MeshSendType.SOFTAP_CONNECTED.name(), String.valueOf(remoteUid),
                        remoteSsid, sessionManager.graph.serialize());
                break;
            case 3:
                Communicator.sendMessage(context, ASSendProtocol.class, ASSendProtocol.MeshSendType.STATE_ISOLATED.name());
                break;
            default:
                break;
        }
    }

    /**
     * For a type-8 session still in phase 1, this moves it to phase 2, creates a type-10 closing
     * packet, and sends whatever chunks are ready. A second call finds phase 2 and does nothing.
     * Type-9 sessions are removed outright, and a missing session is ignored.
     */
    final void closeSession(int frmKey, Long srcUid) {
        MeshManager manager = sessionManager;
        SendWindow session = manager.getSession(frmKey, srcUid);
        if (session != null) {
            if (session.packetType == 8) {
                if (session.phase == 1) {
                    session.phase = 2;
                    session.createPacket((byte) 10, null);
                    for (MeshDataPacket chunk : session.collectReady()) {
                        manager.sendToNode(chunk.destUid.getValue(), chunk.encode());
                    }
                }
            } else if (session.packetType == 9) {
                manager.removeSession(frmKey, srcUid);
            }
        }
    }

    /**
     * Frame types 3 and 4 map to session types 8 and 9; the mapped type is only used when a new
     * session must be created. Data for a closing session is dropped. Type 8 updates the send
     * state and sends the ready chunks, while type 9 encodes the frame and sends it straight to
     * uid.
     */
    final void sendMessage(int frmKey, Long uid, byte protocol, BaseBuffer buffer) {
        int type = -1;
        if (protocol == 3) {
            type = 8;
        } else if (protocol == 4) {
            type = 9;
        }
        MeshManager manager = sessionManager;
        SendWindow session = manager.getSession(frmKey, uid);
        if (session == null) {
            session = manager.createSession(frmKey, uid, (byte) type);
        }
        if (!session.isClosing()) {
            io.evnera.absolut.packet3.BasePacket frame = session.createPacket(session.packetType, buffer);
            if (type == 8) {
                manager.updateSendState(session);
                for (MeshDataPacket chunk : session.collectReady()) {
                    manager.sendToNode(chunk.destUid.getValue(), chunk.encode());
                }
            } else if (type == 9) {
                manager.sendToNode(uid.longValue(), MeshManager.encodePacket(frame));
            }
        }
    }

    final void closeProxy(io.evnera.absolut.proxy.ConnectionKey proxyKey) {
        proxyRegistry.closeConnection(proxyKey);
    }

    /**
     * Unindexes the entry from both maps using its stored uid and frame key. It returns null in
     * every case, so callers fetch the entry with findByKey first.
     */
    final SessionEntry removeByKey(short srcPort, int meshKey, short dstPort, byte protocol) {
        ConnectionKey connectionKey = new ConnectionKey(srcPort, meshKey, dstPort, protocol);
        SessionEntry entry = entriesByKey.get(connectionKey);
        if (entry != null) {
            SourceKey sourceKey = new SourceKey(entry.uid, entry.frameKey);
            entriesByKey.remove(connectionKey);
            entriesBySource.remove(sourceKey);
        }
        return null;
    }

    /**
     * Does not switch mode itself. It queues a StringPacket with the SSID at high priority, and
     * the queue listener's type-13 case, which reads the name from a StringPacket, performs the
     * switch.
     */
    public final void startApMode() {
        StringPacket message = new StringPacket(wifiController.getSsid());
        eventBus.submit(QueueProcessor.QueueType.HIGH, message);
    }

    public abstract static class OnDisconnectListener {
        public abstract void onDisconnected();
    }

    public abstract static class OnConnectListener {
        public abstract void onConnected();
    }
}

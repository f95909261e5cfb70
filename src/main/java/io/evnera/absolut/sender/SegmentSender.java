/*
 * Keeps TCP state for forwarded flows and builds the IPv4 segments and datagrams sent for them.
 * Flows live in connections under a key of local port, peer address, peer port and protocol.
 * processIncoming takes each arriving segment through either a fast path for in-order traffic or a
 * general path of reset, SYN, timestamp, trimming and acknowledgement checks, and most segments
 * then end in updateWindow and processData. Those queue payload, hand it to dataListener through
 * flushPending and call transmit, which loops over sendChunk. handleSignal and dispatchAction
 * drive a flow from the local side, and each packet built here is passed to output.handle, so
 * output and the listeners must be assigned before segments or signals arrive.
 */
package io.evnera.absolut.sender;

import io.evnera.absolut.config.ActionCode;
import io.evnera.absolut.config.Defaults;
import io.evnera.absolut.config.FlagTable;
import io.evnera.absolut.config.Flags;
import io.evnera.absolut.config.Record;
import io.evnera.absolut.config.Timeouts;
import io.evnera.absolut.util.ByteUtils;
import io.evnera.absolut.buffer.BaseBuffer;
import io.evnera.absolut.buffer.DynamicBuffer;
import io.evnera.absolut.error.MessageException;
import io.evnera.absolut.h.e.ipv4.Ipv4Parser;
import io.evnera.absolut.h.e.ipv4.TcpPackets;
import io.evnera.absolut.h.e.ipv4.PacketCodec;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.ListIterator;

/**
 * Keeps the TCP state of forwarded flows and builds the segments sent for them.
 */
public final class SegmentSender implements FlowCallback, FlowMatcher {

    /**
     * Null until assigned; every packet built in this class is wrapped in a DynamicBuffer and
     * passed to its handle method, so any sending path dereferences it.
     */
    public FlowCallback.Handler output = null;
    /**
     * Receives each payload that flushPending drains from a flow's pendingSegments, together with
     * the flow's local port, peer port, peer address and kind.
     */
    public FlowMatcher.PayloadMatcher dataListener = null;
    public FlowMatcher.ReverseMatcher openListener = null;
    /**
     * Called from processData when a peer FIN arrives while the flow is in state 3 or 4, before
     * the flow is driven on to state 8.
     */
    public FlowMatcher.ForwardMatcher closeListener = null;
    /**
     * Keyed by local port, peer address, peer port and protocol; the local address is stored in
     * the flow but is not part of the key, so register with an equal key replaces the earlier
     * flow.
     */
    public HashMap<FlowKey, StreamSender> connections = new HashMap<>();
    /**
     * enterTimeWait appends one Record per flow that reaches state 10, in the order the flows get
     * there; this class only appends to it.
     */
    public LinkedList<Record> pendingQueue = new LinkedList<>();

    /**
     * Packs the header's six boolean flags into one int mask, e.g. a SYN+ACK segment gives
     * FLAG_SYN | FLAG_ACK; if a header read throws, the stack trace is printed and the bits
     * gathered so far are returned.
     */
    public static int flagsOf(TcpPackets.TcpPacket pkt) {
        int flags = 0;
        try {
            if (pkt.getHeader().isSyn()) {
                flags |= TcpPackets.FLAG_SYN;
            }
            if (pkt.getHeader().isFin()) {
                flags |= TcpPackets.FLAG_FIN;
            }
            if (pkt.getHeader().isAck()) {
                flags |= TcpPackets.FLAG_ACK;
            }
            if (pkt.getHeader().isUrg()) {
                flags |= TcpPackets.FLAG_URG;
            }
            if (pkt.getHeader().isPsh()) {
                flags |= TcpPackets.FLAG_PSH;
            }
            if (pkt.getHeader().isRst()) {
                flags |= TcpPackets.FLAG_RST;
            }
        } catch (MessageException e) {
            e.printStackTrace();
        }
        return flags;
    }

    /**
     * Takes data and FIN. needOutput forces a transmit, and so does bit 0x01. Bit 0x02 arms the
     * DELAYED_ACK timer.
     */
    private void processData(StreamSender flow, TcpPackets.TcpPacket pkt, int ctrl, boolean needOutput) {
        try {
            // Set only when a peer FIN moves the flow from state 3 or 4 to state 5; it triggers
            // the CLOSE signal at the end of the method.
            boolean forwarded = false;
            int finFlag;
            // Only data or a FIN on an unfinished flow is considered. In an established flow, a
            // segment in order with no queued segments is taken at once. Otherwise reassemble keeps
            // it and returns its flags, what became contiguous is handed on, and bit 0x01 requests
            // a reply.
            if ((pkt.getHeader().getPayloadLength() > 0 ||
                    (TcpPackets.FLAG_FIN & ctrl) != 0) &&
                    !flow.isFinished()) {
                pkt.getHeader().getSequenceNumber();
                if (pkt.getHeader().getSequenceNumber() == flow.baseSeq &&
                        flow.reassemblyQueue.isEmpty() && flow.isEstablished()) {
                    if (flow.canDelayAck(pkt)) {
                        flow.flags |= 0x02;
                    } else {
                        flow.flags |= 0x01;
                    }
                    // Adds the payload length in unsigned arithmetic and casts back, so baseSeq
                    // wraps modulo 2^32, e.g. 0xFFFFFF00 plus 512 becomes 0x00000100.
                    flow.baseSeq = (int) (ByteUtils.unsignedInt(flow.baseSeq) + pkt.getHeader().getPayloadLength());
                    // On this path the FIN bit is read from the header, not from ctrl, so the
                    // result depends on the segment itself rather than on what the caller passed
                    // in ctrl.
                    finFlag = pkt.getHeader().readFlags() & TcpPackets.FLAG_FIN;
                    // Payload is kept only while the receive side is open; once receiveClosed is
                    // set the sequence number still advances but the bytes are not queued.
                    if (!flow.receiveClosed) {
                        flow.queuePayload(pkt);
                    }
                    // Hands the queued payloads to dataListener right away, in queue order, before
                    // any reply is sent.
                    flushPending(flow);
                } else {
                    finFlag = flow.reassemble(pkt);
                    flushPending(flow);
                    flow.flags |= 0x01;
                }
            } else {
                // No data and no FIN leaves ctrl as it is; on a finished flow a FIN bit is
                // stripped here, so a repeated FIN neither advances baseSeq again nor changes the
                // state below.
                finFlag = ctrl & ~TcpPackets.FLAG_FIN;
            }
            // A FIN takes one sequence number, e.g. baseSeq 2000 becomes 2001. receiveClosed
            // stops further payload from being queued.
            if ((finFlag & TcpPackets.FLAG_FIN) != 0) {
                if (!flow.isFinished()) {
                    flow.receiveClosed = true;
                    // When bit 0x400 is set, which transmit turns into a SYN flag, the ACK for the
                    // FIN is deferred through 0x02 instead of being requested at once through
                    // 0x01.
                    if ((flow.flags & 0x400) != 0) {
                        flow.flags |= 0x02;
                    } else {
                        flow.flags |= 0x01;
                    }
                    flow.baseSeq = (int) (ByteUtils.unsignedInt(flow.baseSeq) + 1L);
                }
                // A FIN in state 3 also stamps establishedTime, since the flow never passed
                // through state 4; both states then go to 5 and the close handler is told.
                if (flow.state == 3 || flow.state == 4) {
                    if (flow.state == 3) {
                        flow.establishedTime = Defaults.currentTimeMillis();
                    }
                    flow.state = 5;
                    closeListener.onFlowClosed(flow.localPort, flow.peerPort, flow.peerAddress, flow.kind);
                    forwarded = true;
                } else if (flow.state == 6) {
                    flow.state = 7;
                } else if (flow.state == 9) {
                    // In state 9 the FIN moves the flow to state 10; the optional ACK from
                    // enterTimeWait is sent, and the early return skips transmit, the delayed-ack
                    // timer and the CLOSE signal.
                    Ipv4Parser.Packet reply = enterTimeWait(flow);
                    if (reply != null)
                        output.handle(new DynamicBuffer(reply, reply.getOffset(), reply.position(), reply.position()));
                    return;
                }
            }
            // The caller's needOutput (for example after a window update) or a pending immediate
            // reply both lead to transmit; otherwise nothing is sent from here.
            if (needOutput || (flow.flags & 0x01) != 0) {
                transmit(flow);
            }
            // Bit 0x02 is cleared before the DELAYED_ACK timer is armed so the request does not
            // carry over to the next segment.
            if ((flow.flags & 0x02) != 0) {
                flow.flags &= ~0x02;
                flow.setEventTime(Timeouts.DELAYED_ACK, Timeouts.TINY);
            }
            // Once the handler is told, the flow is driven as on a CLOSE signal, which moves
            // state 5 to 8 and sends.
            if (forwarded) {
                // The CLOSE branch of handleSignal never reads the payload, so null is passed;
                // pendingSegments is cleared there, but flushPending has already delivered what
                // this segment made ready.
                handleSignal(flow, null, ActionCode.CLOSE, (short) 0);
            }
        } catch (MessageException e) {
            // A failing header read is printed and swallowed, and any state changes made before
            // the throw stay in place.
            e.printStackTrace();
        }
    }

    /**
     * Takes the peer's window and tracks the urgent point, then hands the segment to processData.
     * window is the scaled window; needOutput forces a transmit there.
     */
    private void updateWindow(StreamSender flow, TcpPackets.TcpPacket pkt, long window, int ctrl, boolean needOutput) {
        try {
            // A window update is taken only with ACK and only if it is newer by sequence number,
            // then by acknowledgement, then by a larger window, e.g. same seq 100 and ack 500 with
            // window 8000 over 4000 is taken, but a smaller window with the same seq and ack is
            // ignored.
            if ((TcpPackets.FLAG_ACK & ctrl) != 0 &&
                    (SequenceComparator.isLess(flow.windowUpdateSeq, pkt.getHeader().getSequenceNumber())
                            || flow.windowUpdateSeq == pkt.getHeader().getSequenceNumber() &&
                                    (SequenceComparator.isLess(flow.windowUpdateAck,
                                            pkt.getHeader().readAcknowledgementNumber()) ||
                                            flow.windowUpdateAck == pkt.getHeader().readAcknowledgementNumber() &&
                                                    SequenceComparator.isGreaterLong(window, flow.sendWindow)))) {
                // sendWindow holds the scaled window passed in, and the sequence and
                // acknowledgement of this segment become the reference for the next comparison.
                flow.sendWindow = window;
                flow.windowUpdateSeq = pkt.getHeader().getSequenceNumber();
                flow.windowUpdateAck = pkt.getHeader().readAcknowledgementNumber();
                // maxSendWindow keeps the largest window seen; transmit sends once half of it is
                // available.
                if (SequenceComparator.isGreaterLong(flow.sendWindow, flow.maxSendWindow)) {
                    flow.maxSendWindow = flow.sendWindow;
                }
                // Forces processData to call transmit so data waiting for window space can go out.
                needOutput = true;
            }
            // An urgent pointer that together with getQueuedBytes() exceeds bufferSize is
            // cleared along with URG.
            if ((TcpPackets.FLAG_URG & ctrl) != 0 && pkt.getHeader().getUrgentPointer() > 0 && !flow.isFinished()) {
                if (ByteUtils.unsignedShort(pkt.getHeader().getUrgentPointer()) +
                        flow.getQueuedBytes() > Defaults.bufferSize) {
                    // The packet header is changed in place, so later reads of the urgent pointer
                    // see 0.
                    pkt.getHeader().setUrgentPointer((short) 0);
                    ctrl = ctrl & ~TcpPackets.FLAG_URG;
                    // Returning here skips the recvUrgentPoint update, since the pointer was
                    // cleared.
                    processData(flow, pkt, ctrl, needOutput);
                    return;
                }
                // recvUrgentPoint never moves backwards. It follows the sequence number plus the urgent
                // pointer, or baseSeq without urgent data.
                if (SequenceComparator.isGreater((int) (
                        ByteUtils.unsignedInt(pkt.getHeader().getSequenceNumber()) +
                                ByteUtils.unsignedShort(pkt.getHeader().getUrgentPointer())
                ), flow.recvUrgentPoint)) {
                    flow.recvUrgentPoint = (int) (ByteUtils.unsignedInt(pkt.getHeader().getSequenceNumber()) +
                            ByteUtils.unsignedShort(pkt.getHeader().getUrgentPointer()));
                }
            } else if (SequenceComparator.isGreater(flow.baseSeq, flow.recvUrgentPoint)) {
                // Without usable urgent data the urgent point is pulled up to the next expected
                // sequence number so it never trails received data.
                flow.recvUrgentPoint = flow.baseSeq;
            }
            processData(flow, pkt, ctrl, needOutput);
        } catch (MessageException e) {
            e.printStackTrace();
        }
    }

    /**
     * In state 3, an ack below sendUnacked or above highestSent draws a reset. Everything else draws
     * an immediate ACK.
     */
    private void dropAfterAck(StreamSender flow, TcpPackets.TcpPacket pkt, int ctrl) {
        try {
            // Only in state 3 is an out-of-range ack reset; here an ack equal to sendUnacked or to
            // highestSent passes and is answered with an ACK.
            if (flow.state == 3 && (TcpPackets.FLAG_ACK & ctrl) != 0 &&
                    (SequenceComparator.isGreater(flow.sendUnacked, pkt.getHeader().readAcknowledgementNumber()) ||
                            SequenceComparator.isGreater(pkt.getHeader().readAcknowledgementNumber(), flow.highestSent))) {
                sendReset(flow, pkt, ctrl);
            } else {
                // Bit 0x01 makes transmit reach the branch that sends a segment even when no data
                // is available, which yields a bare ACK.
                flow.flags |= 0x01;
                transmit(flow);
            }
        } catch (MessageException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the options into a Flags object whose present field holds TIMESTAMP, MSS and
     * WINDOW_SCALE for the options found. On failure it returns what was read before.
     */
    public static Flags parseOptions(TcpPackets.TcpPacket pkt) {
        // present starts at 0 and gains one bit per recognised option; kinds other than 8, 2 and 3
        // fall through the switch and are ignored.
        Flags options = new Flags();
        options.present = 0;
        try {
            for (TcpPackets.TcpOption opt : pkt.getHeader().readOptions()) {
                switch (opt.getKind()) {
                    case 0x08:
                        // Timestamp option: value and echo reply.
                        options.present |= Flags.TIMESTAMP;
                        // The first four data bytes are read big-endian as the peer's timestamp
                        // value and the next four as the echo reply.
                        options.tsValue = ByteBuffer
                                .wrap(Arrays.copyOfRange(opt.getData(), 0, 4))
                                .order(ByteOrder.BIG_ENDIAN)
                                .getInt();
                        options.tsEcho = ByteBuffer
                                .wrap(Arrays.copyOfRange(opt.getData(), 4, 8))
                                .order(ByteOrder.BIG_ENDIAN)
                                .getInt();
                        break;
                    case 0x02:
                        // MSS option, only taken from SYN segments.
                        if (pkt.getHeader().isSyn()) {
                            options.present |= Flags.MSS;
                            // The first two data bytes are read big-endian as a signed short.
                            options.mss = ByteBuffer
                                    .wrap(opt.getData())
                                    .order(ByteOrder.BIG_ENDIAN)
                                    .getShort();
                        }
                        break;
                    case 0x03:
                        // Window scale option, only taken from SYN segments.
                        if (pkt.getHeader().isSyn()) {
                            options.present |= Flags.WINDOW_SCALE;
                            // The scale shift is capped at Defaults.maxWindowShift.
                            options.windowScale = (byte) Math.min(opt.getData()[0], Defaults.maxWindowShift);
                        }
                        break;
                }
            }
        } catch (MessageException e) {
            e.printStackTrace();
        }
        return options;
    }

    /**
     * Moves to state 10 and clears the event times and the out-of-order queue. The record is
     * queued in pendingQueue, to expire after twice DEFAULT_TIMEOUT. With 0x01 set it returns an
     * IPv4 packet holding an ACK, otherwise null.
     */
    private Ipv4Parser.Packet enterTimeWait(StreamSender flow) {
        // The state changes first so the flow counts as state 10 while the record is built.
        flow.state = 10;
        Record rec = new Record();
        rec.session = flow;
        if (SequenceComparator.isGreater(flow.advertisedEdge, flow.baseSeq)) {
            // The window left to advertise is shifted down by windowShift, e.g. advertisedEdge
            // 70000 and baseSeq 4464 with shift 2 give 65536 >> 2 = 16384; an edge not past
            // baseSeq gives 0.
            rec.lastWindow = (short) ((ByteUtils.unsignedInt(flow.advertisedEdge) - ByteUtils.unsignedInt(flow.baseSeq)) >> flow.windowShift);
        } else {
            rec.lastWindow = 0;
        }
        // The mask 0x188 compared with 384 (0x180) requires bits 0x100 and 0x80 set and 0x08
        // clear; bit 0x100 is the one set when the peer's SYN carried a timestamp.
        if ((flow.flags & 0x188) == 384) {
            rec.tsRecent = flow.tsEcho;
            rec.tsOffset = flow.tsOffset;
        } else {
            rec.tsRecent = 0L;
            rec.tsOffset = 0L;
        }
        // The record copies the sequence state it needs, so the ACK below is built from the record
        // rather than from the live flow.
        rec.sendNext = flow.sendSeq;
        rec.recvNext = flow.baseSeq;
        rec.initialSendSeq = flow.initialSendSeq;
        rec.initialRecvSeq = flow.initialRecvSeq;
        rec.startTime = flow.establishedTime;
        // The record expires two DEFAULT_TIMEOUT periods after entering state 10.
        rec.deadline = Defaults.currentTimeMillis() + Timeouts.DEFAULT_TIMEOUT * 2;
        pendingQueue.addLast(rec);
        // Every event time of the flow is zeroed so none of its timers stays set.
        for (int i = 0; i < Timeouts.TIMER_COUNT; i++) {
            flow.eventTimes[i] = 0L;
        }
        // Out-of-order data is dropped; nothing more is reassembled for this flow.
        flow.reassemblyQueue.clear();
        Ipv4Parser.Packet reply;
        if ((flow.flags & 0x01) != 0) {
            // flags is fixed to FLAG_ACK, so of the checks below only setAck applies and the
            // timestamp condition reduces to tsRecent being nonzero.
            byte flags = TcpPackets.FLAG_ACK;
            TcpPackets.TcpPacketBuilder builder = new TcpPackets.TcpPacketBuilder();
            // Source and destination are swapped relative to the flow: the segment goes to the
            // local endpoint as if sent by the peer, carrying sendNext as its sequence number and
            // recvNext as its acknowledgement.
            builder.setDestinationAddress(rec.session.localAddress).setSourceAddress(rec.session.peerAddress)
                    .setDestinationPort(rec.session.localPort).setSourcePort(rec.session.peerPort)
                    .setSequenceNumber(rec.sendNext).setAcknowledgementNumber(rec.recvNext)
                    .setWindowSize(rec.lastWindow);
            if ((TcpPackets.FLAG_ACK & flags) != 0) {
                builder.setAck(true);
            }
            if ((TcpPackets.FLAG_SYN & flags) != 0) {
                builder.setSyn(true);
            }
            if ((TcpPackets.FLAG_FIN & flags) != 0) {
                builder.setFin(true);
            }
            if ((TcpPackets.FLAG_RST & flags) != 0) {
                builder.setRst(true);
            }
            if ((TcpPackets.FLAG_PSH & flags) != 0) {
                builder.setPsh(true);
            }
            if ((TcpPackets.FLAG_URG & flags) != 0) {
                builder.setUrg(true);
            }
            if (rec.tsRecent != 0L && flags == TcpPackets.FLAG_ACK) {
                ByteBuffer option = ByteBuffer.allocate(8);
                // The timestamp value is the current millisecond clock plus tsOffset, truncated to
                // 32 bits; the echo reply is tsRecent.
                option.putInt((int) (ByteUtils.unsignedInt(Defaults.currentTimeIntMillis()) + rec.tsOffset));
                option.putInt((int) rec.tsRecent);
                builder.addOption(new TcpPackets.TcpOption((byte) 0x08, (byte) TcpPackets.TcpOption.getKindLength((byte) 0x08), option.array()));
            }
            TcpPackets.TcpPacket segment = (TcpPackets.TcpPacket) builder.build();
            if (segment != null)
                reply = new Ipv4Parser.Ipv4Builder()
                        .setDestinationAddress(rec.session.localAddress).setSourceAddress(rec.session.peerAddress)
                        .setFlags((byte) 0x02).setTtl((short) 0xFFFF).setProtocol((byte) 6)
                        .setPayload(segment.array(), 0, segment.position()).build();
            else
                reply = null;
        } else {
            reply = null;
        }
        return reply;
    }

    /**
     * CLOSE drops the flow. DATA sends the payload as a UDP datagram (protocol 17) between the
     * flow's addresses. Always returns 0.
     */
    public final int dispatchAction(StreamSender flow, BaseBuffer payload, int action) {
        if (action == ActionCode.CLOSE) {
            // CLOSE only removes the flow from connections; no segment is sent for it.
            remove(flow);
        } else if (action == ActionCode.DATA) {
            // The activity stamp uses System.currentTimeMillis, while the TCP paths use
            // Defaults.currentTimeMillis.
            flow.lastActivityMillis = System.currentTimeMillis();
            PacketCodec.PacketBuilder builder = new PacketCodec.PacketBuilder();
            // The datagram goes from the peer's address and port to the local endpoint and carries
            // the payload's backing array.
            builder.setDestinationAddress(flow.localAddress).setSourceAddress(flow.peerAddress).setDestination(flow.localPort).setSource(flow.peerPort)
                    .setData(payload.array());
            PacketCodec.SecuredPacket datagram = (PacketCodec.SecuredPacket) builder.build();
            Ipv4Parser.Packet reply;
            // If the builder returns null, nothing is sent and the method still returns 0.
            if (datagram != null)
                reply = new Ipv4Parser.Ipv4Builder().setDestinationAddress(flow.localAddress).setSourceAddress(flow.peerAddress)
                        .setFlags((byte) 0x02).setTtl((short) 0xFFFF).setProtocol((byte) 17)
                        .setPayload(datagram.array(), 0, datagram.position()).build();
            else
                reply = null;
            if (reply != null)
                output.handle(new DynamicBuffer(reply, reply.getOffset(), reply.position(), reply.position()));
        }
        return 0;
    }

    /**
     * CLOSE below state 4 drops the flow. Otherwise pending segments are discarded, state 4
     * becomes 6 and 5 becomes 8, states 9 and up arm the TWO_MSL timer, and a segment is sent. DATA
     * queues the buffer and sends; TIMER returns handleEvent's result.
     */
    public final int handleSignal(StreamSender flow, BaseBuffer payload, int action, short timer) {
        // The short result is widened to the int return value; only the TIMER branch changes it.
        short result = 0;
        if (action == ActionCode.CLOSE) {
            // Flows below state 4 are removed without a segment being sent.
            if (flow.state < 4) {
                remove(flow);
            } else {
                // From state 4 on, incoming payload stops being queued and undelivered segments
                // are discarded before the close segment is sent.
                flow.receiveClosed = true;
                flow.pendingSegments.clear();
                if (flow.state == 0 || flow.state == 1) {
                    if (flow.state == 1) {
                        flow.state = 0;
                    }
                    remove(flow);
                    flow = null;
                } else {
                    if (flow.state != 3 && flow.state != 2) {
                        // State 4 becomes 6 and state 5 becomes 8; states 6 and above keep their
                        // state here.
                        if (flow.state == 4) {
                            flow.state = 6;
                        } else if (flow.state == 5) {
                            flow.state = 8;
                        }
                    } else {
                        flow.flags |= 0x800;
                    }
                }
                // States 9 and 10 arm the TWO_MSL timer with MAX_WINDOW.
                if (flow.state >= 9) {
                    flow.receiveClosed = true;
                    flow.setEventTime(Timeouts.TWO_MSL, Timeouts.MAX_WINDOW);
                }
                if (flow != null) {
                    // transmit takes its base flags from FlagTable.FLAGS for the new state, so the
                    // state change decides what the segment carries.
                    transmit(flow);
                }
            }
        } else if (action == ActionCode.DATA) {
            // The buffer is appended to sentQueue and transmit sends as much of it as the windows
            // allow.
            flow.sentQueue.addLast(payload);
            transmit(flow);
        } else if (action == ActionCode.TIMER) {
            // The timer id is passed to the flow's handleEvent and its result is returned to the
            // caller.
            result = flow.handleEvent(timer);
        }
        return result;
    }

    /**
     * Builds a fresh flow and stores it under its key; a flow already under an equal key is
     * replaced, and the new flow is returned.
     */
    public final StreamSender register(int localAddress, short localPort, int peerAddress, short peerPort, byte protocol) {
        FlowKey key = new FlowKey(localPort, peerAddress, peerPort, protocol);
        StreamSender flow = new StreamSender(localAddress, localPort, peerAddress, peerPort, protocol);
        connections.put(key, flow);
        return flow;
    }

    /**
     * Looks the flow up under a key made of the same four values used by register; returns null
     * when none is stored.
     */
    public final StreamSender find(short localPort, int peerAddress, short peerPort, byte protocol) {
        FlowKey key = new FlowKey(localPort, peerAddress, peerPort, protocol);
        return connections.get(key);
    }

    /**
     * Rebuilds the key from the flow's own fields, so it removes whatever flow is stored under
     * that key.
     */
    public final void remove(StreamSender flow) {
        FlowKey key = new FlowKey(flow.localPort, flow.peerAddress, flow.peerPort, flow.kind);
        connections.remove(key);
    }

    public final void processIncoming(StreamSender flow, TcpPackets.TcpPacket pkt) {
        // The flags are read once into a local mask; the general path later clears SYN, URG, FIN
        // and PSH in this copy while editing the header to match, and later steps read the copy.
        int flags = flagsOf(pkt);
        try {
            // Stamped for every arriving segment, even ones dropped below; transmit compares it
            // with retransmitTimeout to decide whether cwnd is cut back after an idle spell.
            flow.lastReceiveTime = Defaults.currentTimeMillis();
            if (flow.isEstablished()) {
                // Each segment on an established flow pushes the KEEPALIVE timer out to
                // SESSION_TIMEOUT.
                flow.setEventTime(Timeouts.KEEPALIVE, Timeouts.SESSION_TIMEOUT);
            }
            // The raw window is shifted by the peer's scale, e.g. 4096 with scaleShift 3 gives
            // 32768.
            long window = ByteUtils.unsignedShort(pkt.getHeader().readWindowSize()) << flow.scaleShift;
            // Options are parsed for every segment; later steps check present before using any
            // field.
            Flags options = parseOptions(pkt);
            // Options of the peer's SYN are taken only in state 2. The window of a SYN is stored
            // in sendWindow without the scale shift.
            if (flow.state == 2 && (TcpPackets.FLAG_SYN & flags) != 0) {
                // The scale shift is adopted only if the peer sent the option and this side asked
                // for scaling (bit 0x20); bit 0x40 then records it.
                if ((options.present & Flags.WINDOW_SCALE) != 0 && (flow.flags & 0x20) != 0) {
                    flow.flags |= 0x40;
                    flow.scaleShift = options.windowScale;
                }
                // The SYN's window is stored unscaled, and a later window update replaces it.
                flow.sendWindow = pkt.getHeader().readWindowSize();
                if ((options.present & Flags.TIMESTAMP) != 0) {
                    flow.flags |= 0x100;
                    flow.tsEcho = options.tsValue;
                    // tsEchoTime records when tsEcho was taken; the general path uses its age to
                    // decide whether an older timestamp rejects a segment.
                    flow.tsEchoTime = Defaults.currentTimeIntMillis();
                }
                if ((options.present & Flags.MSS) != 0) {
                    // The peer's MSS is applied only when the option was present.
                    flow.setMss(options.mss);
                }
            }
            // Fast path for in-order segments in the established state.
            fastPath:
            {
                // The fast path applies only in state 4, with the next expected sequence number,
                // and with ACK as the only one of SYN, FIN, RST, URG and ACK (PSH may be set). It
                // also needs nothing being resent (sendSeq equals highestSent), a nonzero window
                // equal to sendWindow, bits 0x800 and 0x400 clear, and no queued out-of-order
                // segments. Anything else falls through to the general path.
                if (flow.state == 4 &&
                        pkt.getHeader().getSequenceNumber() == flow.baseSeq &&
                        (flags & (TcpPackets.FLAG_SYN | TcpPackets.FLAG_FIN | TcpPackets.FLAG_RST | TcpPackets.FLAG_URG | TcpPackets.FLAG_ACK)) == TcpPackets.FLAG_ACK &&
                        flow.sendSeq == flow.highestSent &&
                        window > 0L && window == flow.sendWindow &&
                        (flow.flags & 0x800) == 0 &&
                        (flow.flags & 0x400) == 0 &&
                        flow.reassemblyQueue.isEmpty()) {
                    if ((options.present & Flags.TIMESTAMP) != 0) {
                        long echoed = options.tsValue;
                        long stored = flow.tsEcho;
                        // The two halves are compared high word first, which amounts to requiring
                        // the new timestamp to be at least the stored one, e.g. stored 1000 and
                        // new 999 leave the fast path.
                        if ((echoed >> 32 > stored >> 32 ? 1 : echoed >> 32 >= stored >> 32 && (echoed & ~0L) >= (stored & ~0L) ? 1 : 0) == 0) {
                            break fastPath;
                        }
                    }
                    // tsEcho follows only a segment starting at or before lastAckSent, so segments
                    // further ahead do not replace it.
                    if ((options.present & Flags.TIMESTAMP) != 0 &&
                            SequenceComparator.isLessOrEqual(pkt.getHeader().getSequenceNumber(), flow.lastAckSent)) {
                        flow.tsEchoTime = Defaults.currentTimeIntMillis();
                        flow.tsEcho = options.tsValue;
                    }
                    if (pkt.getHeader().getPayloadLength() == 0) {
                        // A pure ACK is taken here only if it acknowledges new data no further
                        // than highestSent and the bits of 0x500000 are clear. Any other pure ACK
                        // falls through.
                        if (SequenceComparator.isGreater(pkt.getHeader().readAcknowledgementNumber(), flow.sendUnacked) &&
                                SequenceComparator.isLessOrEqual(pkt.getHeader().readAcknowledgementNumber(), flow.highestSent) &&
                                (flow.flags & 0x500000) == 0) {
                            // A rate event is applied only on the first backoff with bit 0x2000
                            // set and before timeoutDeadline has passed.
                            if (flow.backoffCount == 1 &&
                                    (flow.flags & 0x2000) != 0 && Defaults.currentTimeMillis() - flow.timeoutDeadline < 0L) {
                                flow.applyRateEvent(pkt, 4);
                            }
                            if ((options.present & Flags.TIMESTAMP) != 0 && options.tsEcho > 0) {
                                // The RTT sample is now minus the echoed timestamp, e.g. now 5000
                                // and echo 4880 give 120. Without a timestamp, the time since
                                // rttStartTime is used, and only when the ack passes
                                // rttSeq.
                                long rttSample = ByteUtils.unsignedInt(Defaults.currentTimeIntMillis()) - ByteUtils.unsignedInt(options.tsEcho);
                                // minRtt keeps the smallest sample seen; 0 means none yet.
                                if (flow.minRtt == 0L || flow.minRtt > rttSample) {
                                    flow.minRtt = rttSample;
                                }
                                // The sample is converted by scaleToMillis and raised by a tenth
                                // of BASE_UNIT before updateRtt takes it.
                                flow.updateRtt(Timeouts.scaleToMillis((int) rttSample) + Timeouts.BASE_UNIT / 10);
                            } else if (flow.rttStartTime > 0L &&
                                    SequenceComparator.isGreater(pkt.getHeader().readAcknowledgementNumber(), flow.rttSeq)) {
                                if (flow.minRtt == 0L ||
                                        flow.minRtt > Defaults.currentTimeMillis() - flow.rttStartTime) {
                                    flow.minRtt = Defaults.currentTimeMillis() - flow.rttStartTime;
                                }
                                flow.updateRtt(Defaults.currentTimeMillis() - flow.rttStartTime);
                            }
                            // The unsigned difference is the count of newly acknowledged bytes,
                            // e.g. ack 5000 over sendUnacked 3540 releases 1460.
                            flow.ackBytes((int) (ByteUtils.unsignedInt(pkt.getHeader().readAcknowledgementNumber()) - ByteUtils.unsignedInt(flow.sendUnacked)));
                            if (SequenceComparator.isGreater(flow.sendUnacked, flow.recoverPoint) &&
                                    SequenceComparator.isLessOrEqual(pkt.getHeader().readAcknowledgementNumber(), flow.recoverPoint)) {
                                flow.recoverPoint = (int) (ByteUtils.unsignedInt(pkt.getHeader().readAcknowledgementNumber()) - 1L);
                            }
                            // updateCongestion runs before sendUnacked advances, so it still sees
                            // the previous value.
                            flow.updateCongestion(pkt, 1);
                            flow.sendUnacked = pkt.getHeader().readAcknowledgementNumber();
                            flow.windowUpdateAck = pkt.getHeader().readAcknowledgementNumber();
                            // An advancing ack ends any run of duplicates.
                            flow.dupAcks = 0;
                            // With everything acknowledged the RETRANSMIT timer is set to 0.
                            // Otherwise it is set to retransmitTimeout, unless the PERSIST timer is
                            // already set.
                            if (flow.sendUnacked == flow.highestSent) {
                                flow.setEventTime(Timeouts.RETRANSMIT, 0L);
                            } else if (!flow.isEventSet(Timeouts.PERSIST)) {
                                flow.setEventTime(Timeouts.RETRANSMIT, flow.retransmitTimeout);
                            }
                            // transmit is called only when data is queued to send.
                            if (!flow.sentQueue.isEmpty()) {
                                transmit(flow);
                            }
                            if ((flow.flags & 0x02) != 0) {
                                flow.flags &= ~0x02;
                                flow.setEventTime(Timeouts.DELAYED_ACK, Timeouts.TINY);
                            }
                            return;
                        }
                    } else if (pkt.getHeader().readAcknowledgementNumber() == flow.sendUnacked) {
                        flow.baseSeq = (int) (ByteUtils.unsignedInt(flow.baseSeq) + pkt.getHeader().getPayloadLength());
                        // windowUpdateSeq follows the segment so a later window update is compared
                        // against it.
                        flow.windowUpdateSeq = pkt.getHeader().getSequenceNumber();
                        // Without urgent data on this path the urgent point moves with baseSeq.
                        flow.recvUrgentPoint = flow.baseSeq;
                        if (!flow.receiveClosed) {
                            flow.queuePayload(pkt);
                        }
                        flushPending(flow);
                        // canDelayAck chooses between deferring the reply (0x02, which arms the
                        // DELAYED_ACK timer below) and answering at once through transmit.
                        if (flow.canDelayAck(pkt)) {
                            flow.flags |= 0x02;
                        } else {
                            flow.flags |= 0x01;
                            transmit(flow);
                        }
                        if ((flow.flags & 0x02) != 0) {
                            flow.flags &= ~0x02;
                            flow.setEventTime(Timeouts.DELAYED_ACK, Timeouts.TINY);
                        }
                        return;
                    }
                }
            }
            // The receive window used below is the unsigned maxWindow, e.g. 0xFFFF gives 65535;
            // the reset and SYN range checks and the trimming all use it.
            flow.windowBytes = ByteUtils.unsignedShort(Defaults.maxWindow);
            switch (flow.state) {
                case 3:
                    // In state 3 an ack at or below sendUnacked, or past highestSent, draws a
                    // reset and ends processing.
                    if ((TcpPackets.FLAG_ACK & flags) != 0 && (
                            SequenceComparator.isLessOrEqual(pkt.getHeader().readAcknowledgementNumber(), flow.sendUnacked) ||
                                    SequenceComparator.isGreater(pkt.getHeader().readAcknowledgementNumber(), flow.highestSent))) {
                        sendReset(flow, pkt, flags);
                        return;
                    }
                    break;
                default:
                    break;
            }
            // A reset counts only when its sequence number lies in [lastAckSent, lastAckSent
            // + windowBytes), or equals lastAckSent when that width is 0. An exact match drops
            // the flow. Any other in-window reset only draws an ACK, and an out-of-window reset is
            // ignored.
            if ((TcpPackets.FLAG_RST & flags) != 0) {
                if ((SequenceComparator.isGreaterOrEqual(pkt.getHeader().getSequenceNumber(), flow.lastAckSent) &&
                        SequenceComparator.isLess(pkt.getHeader().getSequenceNumber(), (int) (ByteUtils.unsignedInt(flow.lastAckSent) + flow.windowBytes))) ||
                        (flow.windowBytes == 0L && flow.lastAckSent == pkt.getHeader().getSequenceNumber())) {
                    // Only states 3, 4, 5, 6 and 9 are set to 0 before removal; a flow in another
                    // state is removed with its state unchanged.
                    if (flow.lastAckSent == pkt.getHeader().getSequenceNumber()) {
                        if (flow.state == 3 || flow.state == 4 || flow.state == 6 ||
                                flow.state == 9 || flow.state == 5) {
                            flow.state = 0;
                        }
                        remove(flow);
                    } else {
                        // The reply carries baseSeq and sendSeq, and lastAckSent is set to baseSeq
                        // as it is when an ACK is sent.
                        Ipv4Parser.Packet reply = StreamSender.buildResponse(flow, pkt, flow.baseSeq, flow.sendSeq, TcpPackets.FLAG_ACK);
                        if (reply != null)
                            output.handle(new DynamicBuffer(reply, reply.getOffset(), reply.position(), reply.position()));
                        flow.lastAckSent = flow.baseSeq;
                    }
                }
            } else if ((TcpPackets.FLAG_SYN & flags) != 0 && flow.state != 2 && flow.state != 3) {
                if (SequenceComparator.isGreaterOrEqual(pkt.getHeader().getSequenceNumber(), flow.lastAckSent) &&
                        SequenceComparator.isLess(pkt.getHeader().getSequenceNumber(), (int) (ByteUtils.unsignedInt(flow.lastAckSent) + flow.windowBytes))) {
                    // A SYN inside the window ends the flow: closeConnection sends a segment for
                    // state 0 when the flow was in state 3 or above and then removes it.
                    closeConnection(flow);
                } else {
                    Ipv4Parser.Packet reply = StreamSender.buildResponse(flow, pkt, flow.baseSeq, flow.sendSeq, TcpPackets.FLAG_ACK);
                    if (reply != null)
                        output.handle(new DynamicBuffer(reply, reply.getOffset(), reply.position(), reply.position()));
                    flow.lastAckSent = flow.baseSeq;
                }
            } else {
                // A timestamp older than a nonzero tsEcho marks an old segment. Within
                // expiryMillis of the last update (the age taken modulo 2^32) it is dropped, and
                // answered only if it carried data. Past that age tsEcho is reset to 0 and
                // processing continues.
                if ((options.present & Flags.TIMESTAMP) != 0 &&
                        flow.tsEcho > 0L && SequenceComparator.isGreaterLong(flow.tsEcho, options.tsValue)) {
                    if (ByteUtils.unsignedInt(Defaults.currentTimeIntMillis() - (int) flow.tsEchoTime) <= Defaults.expiryMillis) {
                        if (pkt.getHeader().getPayloadLength() > 0) {
                            dropAfterAck(flow, pkt, flags);
                        }
                        return;
                    }
                    flow.tsEcho = 0L;
                }
                // In state 3 a sequence number before initialRecvSeq draws a reset.
                if (flow.state == 3 && SequenceComparator.isLess(pkt.getHeader().getSequenceNumber(), flow.initialRecvSeq)) {
                    sendReset(flow, pkt, flags);
                } else {
                    // Trim data that was already received.
                    int overlap = (int) (ByteUtils.unsignedInt(flow.baseSeq) - ByteUtils.unsignedInt(pkt.getHeader().getSequenceNumber()));
                    if (overlap > 0) {
                        // A SYN takes one sequence number of the overlap: it is cleared, the
                        // sequence moves up by one and the urgent pointer down by one, or URG is
                        // dropped when the pointer is 1 or less.
                        if ((TcpPackets.FLAG_SYN & flags) != 0) {
                            flags = flags & ~TcpPackets.FLAG_SYN;
                            pkt.getHeader().setSequenceNumber((int) (ByteUtils.unsignedInt(pkt.getHeader().getSequenceNumber()) + 1L));
                            if (pkt.getHeader().getUrgentPointer() > 1) {
                                pkt.getHeader().setUrgentPointer((short) (ByteUtils.unsignedShort(pkt.getHeader().getUrgentPointer()) - 1));
                            } else {
                                flags = flags & ~TcpPackets.FLAG_URG;
                            }
                            overlap--;
                        }
                        // A segment holding nothing new loses its FIN and requests an immediate
                        // ACK; overlap is clamped to the payload, e.g. overlap 300 with 200 bytes
                        // trims to 0 bytes.
                        if (overlap > pkt.getHeader().getPayloadLength() ||
                                (overlap == pkt.getHeader().getPayloadLength() &&
                                        (TcpPackets.FLAG_FIN & flags) == 0)) {
                            flags = flags & ~TcpPackets.FLAG_FIN;
                            flow.flags |= 0x01;
                            overlap = pkt.getHeader().getPayloadLength();
                        }
                        // The payload read offset moves past the duplicate bytes so queuePayload
                        // later starts at new data.
                        pkt.getPayload().setCurrentOffset(pkt.getPayload().getCurrentOffset() + overlap);
                        pkt.getHeader().setSequenceNumber((int) (ByteUtils.unsignedInt(pkt.getHeader().getSequenceNumber()) + overlap));
                        pkt.getHeader().setPayloadLength((int) (ByteUtils.unsignedInt(pkt.getHeader().getPayloadLength()) - overlap));
                        // The urgent pointer is moved back by the trimmed amount, or cleared with
                        // URG when the urgent data was all in the trimmed part.
                        if (pkt.getHeader().getUrgentPointer() > overlap) {
                            pkt.getHeader().setUrgentPointer((short) (ByteUtils.unsignedShort(pkt.getHeader().readUrgentPointer()) - overlap));
                        } else {
                            flags = flags & ~TcpPackets.FLAG_URG;
                            pkt.getHeader().setUrgentPointer((short) 0);
                        }
                    }
                    // Data in a state above 5 drops the flow and draws a reset. The flow is
                    // already removed, so sendReset gets null.
                    if (flow.state > 5 && pkt.getHeader().getPayloadLength() > 0) {
                        remove(flow);
                        sendReset(null, pkt, flags);
                    } else {
                        // Trim data beyond the receive window.
                        int excess = (int) (
                                ByteUtils.unsignedInt(pkt.getHeader().getSequenceNumber()) +
                                        ByteUtils.unsignedInt(pkt.getHeader().getPayloadLength()) -
                                        ByteUtils.unsignedInt(flow.baseSeq) -
                                        flow.windowBytes
                        );
                        if (excess > 0) {
                            if (excess >= pkt.getHeader().getPayloadLength()) {
                                // With a zero window, a segment starting exactly at baseSeq is
                                // kept and trimmed to 0 bytes so it still draws an immediate ACK;
                                // any other segment wholly past the window is answered and
                                // dropped.
                                if (flow.windowBytes == 0L &&
                                        pkt.getHeader().getSequenceNumber() == flow.baseSeq) {
                                    flow.flags |= 0x01;
                                } else {
                                    dropAfterAck(flow, pkt, flags);
                                    return;
                                }
                            }
                            pkt.getHeader().setPayloadLength((int) (ByteUtils.unsignedInt(pkt.getHeader().getPayloadLength()) - excess));
                            flags = flags & ~(TcpPackets.FLAG_PSH | TcpPackets.FLAG_FIN);
                        }
                        // segmentEnd is the end of the segment; a SYN or FIN adds one sequence number.
                        long segmentEnd = ByteUtils.unsignedInt(pkt.getHeader().getSequenceNumber()) + ByteUtils.unsignedInt(pkt.getHeader().getPayloadLength());
                        if (((TcpPackets.FLAG_SYN | TcpPackets.FLAG_FIN) & flags) != 0) {
                            segmentEnd++;
                        }
                        // tsEcho only takes the timestamp of a segment that covers lastAckSent,
                        // so later segments cannot move it.
                        if ((options.present & Flags.TIMESTAMP) != 0 &&
                                SequenceComparator.isLessOrEqual(pkt.getHeader().getSequenceNumber(), flow.lastAckSent) &&
                                SequenceComparator.isLessOrEqual(flow.lastAckSent, (int) segmentEnd)) {
                            flow.tsEchoTime = Defaults.currentTimeIntMillis();
                            flow.tsEcho = options.tsValue;
                        }
                        // Without ACK, a segment is dropped outside state 3 unless bit 0x400 is
                        // set. It is answered only when 0x01 was set above. In state 3 or with
                        // 0x400 only its window and data are taken, and the state stays.
                        if ((TcpPackets.FLAG_ACK & flags) == 0) {
                            if (flow.state != 3 && (flow.flags & 0x400) == 0) {
                                if ((flow.flags & 0x01) != 0) {
                                    dropAfterAck(flow, pkt, flags);
                                }
                                return;
                            }
                            updateWindow(flow, pkt, window, flags, false);
                            return;
                        }
                        // In state 3 an acceptable ACK completes the handshake.
                        if (flow.state == 3) {
                            // Scaling applies only when both bits are set; the receive shift
                            // becomes requestedRecvScale and sendWindow is replaced by the scaled
                            // window of this segment.
                            if ((flow.flags & (0x20 | 0x40)) == (0x20 | 0x40)) {
                                flow.windowShift = flow.requestedRecvScale;
                                flow.sendWindow = window;
                            }
                            flow.establishedTime = Defaults.currentTimeMillis();
                            // With bit 0x800 set the flow goes straight to state 6 and the bit is
                            // cleared; otherwise it enters state 4.
                            if ((flow.flags & 0x800) != 0) {
                                flow.state = 6;
                                flow.flags &= ~0x800;
                            } else {
                                flow.state = 4;
                                int mss = flow.effectiveMss();
                                // ssthresh starts at two segments, e.g. mss 1460 gives 2920.
                                flow.ssthresh = mss * 2;
                                // The initial cwnd is two segments above 2190 bytes, three above
                                // 1095, and four otherwise: 1460 gives 4380 and 536 gives 2144.
                                // With largeInitialWindow it is four segments capped at max(two
                                // segments, 4380), so 1460 again gives 4380.
                                if (flow.cwnd == 1L) {
                                    // A cwnd of exactly 1 beforehand is replaced by one segment,
                                    // ahead of the other choices.
                                    flow.cwnd = ByteUtils.unsignedInt(mss);
                                } else if (Defaults.largeInitialWindow) {
                                    flow.cwnd = Math.min(4L * ByteUtils.unsignedInt(mss), Math.max(ByteUtils.unsignedInt(mss) * 2L, 4380L));
                                } else if (ByteUtils.unsignedInt(mss) > 2190L) {
                                    flow.cwnd = ByteUtils.unsignedInt(mss) * 2L;
                                } else if (ByteUtils.unsignedInt(mss) > 1095L) {
                                    flow.cwnd = ByteUtils.unsignedInt(mss) * 3L;
                                } else {
                                    flow.cwnd = ByteUtils.unsignedInt(mss) * 4L;
                                }
                                flow.setEventTime(Timeouts.KEEPALIVE, Timeouts.SESSION_TIMEOUT);
                            }
                            if (pkt.getHeader().getPayloadLength() == 0 &&
                                    (TcpPackets.FLAG_FIN & flags) == 0) {
                                // A bare handshake ACK calls reassemble with null and delivers any
                                // payloads that became ready.
                                flow.reassemble(null);
                                flushPending(flow);
                            }
                            // Setting windowUpdateSeq one below this segment's sequence number
                            // makes updateWindow's newer-sequence test pass for it, so this
                            // segment's window is taken.
                            flow.windowUpdateSeq = (int) (ByteUtils.unsignedInt(pkt.getHeader().getSequenceNumber()) - 1L);
                        }
                        // Becomes true below only when all sent data is acknowledged, which makes
                        // processData transmit.
                        boolean needOutput = false;
                        if (flow.state == 3 || flow.state == 4 || flow.state == 6 ||
                                flow.state == 9 || flow.state == 5 || flow.state == 7 || flow.state == 8) {
                            // An ack past highestSent covers data never sent. dropAfterAck
                            // answers it with a reset in state 3 and with an ACK otherwise.
                            if (SequenceComparator.isGreater(pkt.getHeader().readAcknowledgementNumber(), flow.highestSent)) {
                                dropAfterAck(flow, pkt, flags);
                                return;
                            }
                            // dupAcks counts duplicates only for a pure ACK with an unchanged
                            // window, an ack equal to sendUnacked and the RETRANSMIT timer set. Other old
                            // acks leave the count alone or reset it.
                            if (SequenceComparator.isLessOrEqual(pkt.getHeader().readAcknowledgementNumber(), flow.sendUnacked)) {
                                // Duplicate or old acknowledgement.
                                int mss = flow.effectiveMss();
                                // Only a pure ACK with an unchanged window is a duplicate
                                // candidate; other old acks fall through to updateWindow.
                                if (pkt.getHeader().getPayloadLength() == 0 && window == flow.sendWindow) {
                                    // A FIN on an unfinished flow resets the count instead of
                                    // counting as a duplicate.
                                    if ((TcpPackets.FLAG_FIN & flags) != 0 && !flow.isFinished()) {
                                        flow.dupAcks = 0;
                                    } else if (pkt.getHeader().readAcknowledgementNumber() == flow.sendUnacked) {
                                        // Without the RETRANSMIT timer set there is no outstanding
                                        // data to recover, so the count is reset.
                                        if (!flow.isEventSet(Timeouts.RETRANSMIT)) {
                                            flow.dupAcks = 0;
                                        } else {
                                            flow.dupAcks++;
                                            // Past dupAckThreshold, or with 0x100000 already set, each
                                            // further duplicate grows cwnd by one segment and
                                            // sends.
                                            if (flow.dupAcks > Defaults.dupAckThreshold ||
                                                    (flow.flags & 0x100000) != 0) {
                                                flow.updateCongestion(pkt, 2);
                                                long savedCwnd = flow.cwnd;
                                                // cwnd grows by one segment per further duplicate,
                                                // e.g. 13140 with mss 1460 becomes 14600, and
                                                // transmit may send new data.
                                                flow.cwnd = ByteUtils.unsignedInt(mss) + savedCwnd;
                                                transmit(flow);
                                                return;
                                            }
                                            // At exactly dupAckThreshold with the ack past
                                            // recoverPoint, sendSeq is rewound to the ack and cwnd
                                            // set to one segment, so transmit resends one segment.
                                            // cwnd then becomes ssthresh + mss * (dupAcks -
                                            // limitedSent), e.g. 8760 + 1460 * 3 = 13140. sendSeq is
                                            // restored if it had been further ahead.
                                            if (flow.dupAcks == Defaults.dupAckThreshold) {
                                                int savedSendSeq = flow.sendSeq;
                                                // The rewind happens only when the ack is past
                                                // recoverPoint.
                                                if (!SequenceComparator.isLessOrEqual(pkt.getHeader().readAcknowledgementNumber(), flow.recoverPoint)) {
                                                    flow.applyRateEvent(pkt, 8);
                                                    flow.updateCongestion(pkt, 2);
                                                    flow.setEventTime(Timeouts.RETRANSMIT, 0L);
                                                    flow.rttStartTime = 0L;
                                                    // sendSeq moves back to the duplicated ack and cwnd
                                                    // drops to one segment, so the transmit below
                                                    // resends only the first unacknowledged segment.
                                                    flow.sendSeq = pkt.getHeader().readAcknowledgementNumber();
                                                    flow.cwnd = ByteUtils.unsignedInt(mss);
                                                    transmit(flow);
                                                    flow.cwnd = flow.ssthresh + ByteUtils.unsignedInt(mss) * (flow.dupAcks - ByteUtils.unsignedByte(flow.limitedSent));
                                                    if (SequenceComparator.isGreater(savedSendSeq, flow.sendSeq)) {
                                                        flow.sendSeq = savedSendSeq;
                                                    }
                                                    return;
                                                }
                                                // A count reaching dupAckThreshold at or behind
                                                // recoverPoint is discarded.
                                                flow.dupAcks = 0;
                                            } else if (Defaults.limitedTransmit) {
                                                // Below dupAckThreshold with limitedTransmit set, cwnd is
                                                // raised for one transmit to the bytes outstanding
                                                // plus (dupAcks - limitedSent) segments, then
                                                // restored. limitedSent records what that send moved: 2
                                                // for more than one segment, otherwise plus one.
                                                flow.updateCongestion(pkt, 2);
                                                long savedCwnd = flow.cwnd;
                                                int savedHighestSent = flow.highestSent;
                                                if (flow.dupAcks == 1) {
                                                    flow.limitedSent = 0;
                                                }
                                                // cwnd becomes the bytes outstanding plus the
                                                // allowance, e.g. 2920 outstanding with dupAcks 2
                                                // and limitedSent 1 gives 2920 + 1460 = 4380.
                                                flow.cwnd = ByteUtils.unsignedInt(flow.sendSeq) - ByteUtils.unsignedInt(flow.sendUnacked) +
                                                        (flow.dupAcks - ByteUtils.unsignedInt(flow.limitedSent)) * ByteUtils.unsignedInt(mss);
                                                transmit(flow);
                                                // The rise of highestSent during that transmit is
                                                // the amount newly sent.
                                                int sent = (int) (ByteUtils.unsignedInt(flow.highestSent) - ByteUtils.unsignedInt(savedHighestSent));
                                                if (ByteUtils.unsignedInt(sent) > mss) {
                                                    flow.limitedSent = 2;
                                                } else if (sent != 0) {
                                                    flow.limitedSent = (byte) (ByteUtils.unsignedByte(flow.limitedSent) + 1);
                                                }
                                                flow.cwnd = savedCwnd;
                                                return;
                                            }
                                        }
                                    }
                                }
                            } else {
                                // The acknowledgement advances.
                                flow.dupAcks = 0;
                                if ((flow.flags & 0x100000) != 0) {
                                    // With 0x100000 set, an ack below recoverPoint acknowledges
                                    // only part of the data: the next missing segment is resent
                                    // from the ack and cwnd is deflated.
                                    if (SequenceComparator.isLess(pkt.getHeader().readAcknowledgementNumber(), flow.recoverPoint)) {
                                        try {
                                            int savedSendSeq = flow.sendSeq;
                                            long savedCwnd = flow.cwnd;
                                            int mss = flow.effectiveMss();
                                            flow.setEventTime(Timeouts.RETRANSMIT, 0L);
                                            flow.rttStartTime = 0L;
                                            flow.sendSeq = pkt.getHeader().readAcknowledgementNumber();
                                            long newlyAcked = ByteUtils.unsignedInt(pkt.getHeader().readAcknowledgementNumber()) - ByteUtils.unsignedInt(flow.sendUnacked);
                                            // During the resend cwnd allows one segment plus the
                                            // newly acked bytes, e.g. mss 1460 and 2920 acked give
                                            // 4380.
                                            flow.cwnd = ByteUtils.unsignedInt(mss) + newlyAcked;
                                            flow.flags |= 0x01;
                                            transmit(flow);
                                            // cwnd is restored, reduced by the newly acked bytes
                                            // (floored at 0) and raised by one segment, e.g. 14600
                                            // - 2920 + 1460 = 13140.
                                            flow.cwnd = savedCwnd;
                                            // sendSeq returns to where it was if it had been
                                            // further ahead than the ack.
                                            if (SequenceComparator.isGreater(savedSendSeq, flow.sendSeq)) {
                                                flow.sendSeq = savedSendSeq;
                                            }
                                            if (SequenceComparator.isGreaterLong(flow.cwnd, newlyAcked)) {
                                                flow.cwnd -= newlyAcked;
                                            } else {
                                                flow.cwnd = 0L;
                                            }
                                            flow.cwnd = mss + flow.cwnd;
                                        } catch (MessageException e) {
                                            e.printStackTrace();
                                        }
                                    } else {
                                        try {
                                            // An ack at or past recoverPoint ends recovery: cwnd
                                            // becomes the outstanding bytes plus one segment,
                                            // capped at ssthresh, e.g. 2000 outstanding with
                                            // ssthresh 8760 and mss 1460 gives 3460.
                                            flow.congestionState.currentAck = pkt.getHeader().readAcknowledgementNumber();
                                            int outstanding = 0;
                                            if ((flow.flags & 0x100000) != 0) {
                                                if (!Defaults.trace) {
                                                    // outstanding stays 0 when Defaults.trace is set,
                                                    // which makes cwnd one segment.
                                                    outstanding = flow.highestSent - flow.congestionState.currentAck;
                                                }
                                                if (SequenceComparator.isLessOrEqual(outstanding, flow.ssthresh)) {
                                                    flow.cwnd = outstanding + flow.mss;
                                                } else {
                                                    flow.cwnd = flow.ssthresh;
                                                }
                                            }
                                            flow.bytesAcked = 0;
                                        } catch (MessageException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                                // Bit 0x400 marks our SYN as unacknowledged; this ack covers it,
                                // so the SYN's sequence number is consumed here and not counted as
                                // data, e.g. sendUnacked 1000 and ack 1001 leave acked at 0.
                                if ((flow.flags & 0x400) != 0) {
                                    flow.flags &= ~0x400;
                                    flow.sendUnacked = (int) (ByteUtils.unsignedInt(flow.sendUnacked) + 1L);
                                    // The receive shift is taken only when both scaling bits are
                                    // set.
                                    if ((flow.flags & 0x20) != 0 && (flow.flags & 0x40) != 0) {
                                        flow.windowShift = flow.requestedRecvScale;
                                    }
                                }
                                // acked is the number of newly acknowledged bytes; 0 means only the
                                // window can change.
                                long acked = ByteUtils.unsignedInt(pkt.getHeader().readAcknowledgementNumber()) - ByteUtils.unsignedInt(flow.sendUnacked);
                                // The same rate-event condition as on the fast path, with the time
                                // difference cast to int.
                                if (flow.backoffCount == 1 && (flow.flags & 0x2000) != 0 &&
                                        (int) (Defaults.currentTimeMillis() - flow.timeoutDeadline) < 0) {
                                    flow.applyRateEvent(pkt, 4);
                                }
                                if ((options.present & Flags.TIMESTAMP) != 0 && options.tsEcho > 0) {
                                    long rttSample = ByteUtils.unsignedInt(Defaults.currentTimeIntMillis()) - ByteUtils.unsignedInt(options.tsEcho);
                                    if (flow.minRtt == 0L || flow.minRtt > rttSample) {
                                        flow.minRtt = rttSample;
                                    }
                                    flow.updateRtt(Timeouts.scaleToMillis((int) rttSample) + Timeouts.BASE_UNIT / 10);
                                } else if (flow.rttStartTime > 0L &&
                                        SequenceComparator.isGreater(pkt.getHeader().readAcknowledgementNumber(), flow.rttSeq)) {
                                    if (flow.minRtt == 0L ||
                                            flow.minRtt > Defaults.currentTimeMillis() - flow.rttStartTime) {
                                        flow.minRtt = Defaults.currentTimeMillis() - flow.rttStartTime;
                                    }
                                    flow.updateRtt(Defaults.currentTimeMillis() - flow.rttStartTime);
                                }
                                // When the ack covers all sent data the RETRANSMIT timer is set to
                                // 0 and a transmit is requested; otherwise the timer is restarted
                                // unless the PERSIST timer is set.
                                if (pkt.getHeader().readAcknowledgementNumber() == flow.highestSent) {
                                    flow.setEventTime(Timeouts.RETRANSMIT, 0L);
                                    needOutput = true;
                                } else {
                                    if (!flow.isEventSet(Timeouts.PERSIST)) {
                                        flow.setEventTime(Timeouts.RETRANSMIT, flow.retransmitTimeout);
                                    }
                                    needOutput = false;
                                }
                                // An ack that releases nothing skips congestion and state handling
                                // and goes straight to the window update.
                                if (acked == 0L) {
                                    updateWindow(flow, pkt, window, flags, needOutput);
                                    return;
                                }
                                // updateCongestion sees the old sendUnacked, since it advances
                                // only later.
                                flow.updateCongestion(pkt, 1);
                                long queued = flow.getQueuedBytes();
                                boolean ourFinAcked;
                                // An ack past all queued bytes releases only getQueuedBytes().
                                // ourFinAcked records this case, which drives the state 6, 7 and
                                // 8 steps below.
                                if (acked > queued) {
                                    // sendWindow shrinks by the bytes released, so the usable
                                    // window stays anchored until the next window update.
                                    flow.sendWindow -= queued;
                                    flow.ackBytes((int) queued);
                                    ourFinAcked = true;
                                } else {
                                    flow.ackBytes((int) acked);
                                    flow.sendWindow -= acked;
                                    ourFinAcked = false;
                                }
                                // Outside the 0x500000 bits the recovery point is pulled back to
                                // just below the ack when this ack does not pass it.
                                if ((flow.flags & 0x500000) == 0 &&
                                        SequenceComparator.isGreater(flow.sendUnacked, flow.recoverPoint) &&
                                        SequenceComparator.isLessOrEqual(pkt.getHeader().readAcknowledgementNumber(), flow.recoverPoint)) {
                                    flow.recoverPoint = (int) (ByteUtils.unsignedInt(pkt.getHeader().readAcknowledgementNumber()) - 1L);
                                }
                                // The 0x500000 bits are cleared once the ack reaches recoverPoint.
                                if ((flow.flags & 0x500000) != 0 &&
                                        SequenceComparator.isGreaterOrEqual(pkt.getHeader().readAcknowledgementNumber(), flow.recoverPoint)) {
                                    flow.flags &= ~0x500000;
                                }
                                flow.sendUnacked = pkt.getHeader().readAcknowledgementNumber();
                                // A sendSeq left behind the new sendUnacked, for example after a
                                // rewind, is moved up to it.
                                if (SequenceComparator.isLess(flow.sendSeq, flow.sendUnacked)) {
                                    flow.sendSeq = flow.sendUnacked;
                                }
                                switch (flow.state) {
                                    // With all queued bytes acknowledged, state 6 goes to 9
                                    // (arming TWO_MSL if receiving has closed), state 7 enters
                                    // state 10 through enterTimeWait, and state 8 removes the
                                    // flow.
                                    case 6:
                                        if (ourFinAcked) {
                                            if (flow.receiveClosed) {
                                                flow.setEventTime(Timeouts.TWO_MSL, Timeouts.MAX_WINDOW);
                                            }
                                            flow.state = 9;
                                        }
                                        break;
                                    case 7:
                                        if (ourFinAcked) {
                                            Ipv4Parser.Packet reply = enterTimeWait(flow);
                                            if (reply != null)
                                                output.handle(new DynamicBuffer(reply, reply.getOffset(), reply.position(), reply.position()));
                                            return;
                                        }
                                        break;
                                    case 8:
                                        if (ourFinAcked) {
                                            remove(flow);
                                            return;
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }
                        // Every other path ends here: the window is considered and then the data
                        // and FIN are handled by processData.
                        updateWindow(flow, pkt, window, flags, needOutput);
                    }
                }
            }
        } catch (MessageException e) {
            e.printStackTrace();
        }
    }

    /**
     * flow may be null, as when the flow was removed just before. A segment carrying RST never
     * gets a reset in reply.
     */
    public final void sendReset(StreamSender flow, TcpPackets.TcpPacket pkt, int flags) {
        try {
            if ((TcpPackets.FLAG_RST & flags) == 0) {
                if ((TcpPackets.FLAG_ACK & flags) != 0) {
                    // For a segment with ACK, the reset is built from 0 and the peer's
                    // acknowledgement number, with only RST set.
                    Ipv4Parser.Packet reply = StreamSender.buildResponse(flow, pkt, 0, pkt.getHeader().readAcknowledgementNumber(), TcpPackets.FLAG_RST);
                    if (reply != null)
                        output.handle(new DynamicBuffer(reply, reply.getOffset(), reply.position(), reply.position()));
                } else {
                    if ((TcpPackets.FLAG_SYN & flags) != 0) {
                        // The segment's payload length is raised by one for a SYN, changing the
                        // header in place, so the acknowledged point covers the SYN, e.g. a SYN at
                        // 5000 with no data gives 5001.
                        pkt.getHeader().setPayloadLength(pkt.getHeader().getPayloadLength() + 1);
                    }
                    // Without ACK the reset carries RST and ACK, built from the peer's sequence
                    // number plus its length and 0.
                    Ipv4Parser.Packet reply = StreamSender.buildResponse(flow, pkt,
                            (int) (ByteUtils.unsignedInt(pkt.getHeader().getSequenceNumber()) + ByteUtils.unsignedInt(pkt.getHeader().getPayloadLength())),
                            0, TcpPackets.FLAG_RST | TcpPackets.FLAG_ACK);
                    if (reply != null)
                        output.handle(new DynamicBuffer(reply, reply.getOffset(), reply.position(), reply.position()));
                }
            }
        } catch (MessageException e) {
            e.printStackTrace();
        }
    }

    public final void flushPending(StreamSender flow) {
        // Each payload is removed only after dataListener returns, so if the listener throws the
        // current one stays at the head of the list.
        ListIterator<BaseBuffer> it = flow.pendingSegments.listIterator();
        while (it.hasNext()) {
            BaseBuffer payload = it.next();
            dataListener.onFlowData(flow.localPort, flow.peerPort, flow.peerAddress, flow.kind, payload);
            it.remove();
        }
    }

    /**
     * From state 3 up the state is set to 0 before transmit, so the segment takes its flags from
     * FlagTable.FLAGS for state 0; the flow is removed in every case and null is returned.
     */
    public final StreamSender closeConnection(StreamSender flow) {
        if (flow.state >= 3) {
            flow.state = 0;
            transmit(flow);
        }
        remove(flow);
        return null;
    }

    public final void transmit(StreamSender flow) {
        // The flow counts as idle when nothing sent is unacknowledged, or when bit 0x40000
        // requests it.
        boolean idle = false;
        StreamSender.SendResult result;
        if ((flow.flags & 0x40000) != 0 ||
                flow.highestSent == flow.sendUnacked) {
            idle = true;
        }
        // After retransmitTimeout idle with nothing outstanding (or with 0x40000), cwnd shrinks to
        // the restart window but never grows. That window is two segments, or with largeInitialWindow
        // four segments capped at 4380 and at least two; mss 1460 gives 4380.
        if (idle && Defaults.currentTimeMillis() - flow.lastReceiveTime >= flow.retransmitTimeout) {
            // The restart window is two segments, e.g. mss 1460 gives 2920; with
            // largeInitialWindow, mss 536 gives 4 × 536 = 2144, which is within both limits.
            long restartWindow = flow.mss * 2;
            if (Defaults.largeInitialWindow) {
                restartWindow = flow.mss * 4;
                if (restartWindow > 4380) {
                    restartWindow = 4380;
                }
                if (restartWindow < flow.mss * 2) {
                    restartWindow = flow.mss * 2;
                }
            }
            if (restartWindow > flow.cwnd) {
                restartWindow = flow.cwnd;
            }
            flow.cwnd = restartWindow;
        }
        // Bit 0x40000 is used once: it is cleared after the idle check whether or not cwnd
        // changed.
        flow.flags &= ~0x40000;
        // Each pass builds at most one segment; the loop repeats while sendChunk reports hasMore
        // and stops when a pass decides not to send.
        do {
            // sentOffset counts bytes sent past sendUnacked. usableWindow is the usable window, the
            // smaller of sendWindow and cwnd.
            int sentOffset = (int) (ByteUtils.unsignedInt(flow.sendSeq) - ByteUtils.unsignedInt(flow.sendUnacked));
            long usableWindow = flow.sendWindow;
            if (SequenceComparator.isGreaterLong(flow.sendWindow, flow.cwnd))
                usableWindow = flow.cwnd;
            // The base flags come from FlagTable.FLAGS indexed by the state, so the state must be
            // a valid index.
            int flags = FlagTable.FLAGS[flow.state];
            // Bit 0x800 adds FIN and bit 0x400 adds SYN on top of the table's flags.
            if ((flow.flags & 0x800) != 0) {
                flags |= TcpPackets.FLAG_FIN;
            }
            if ((flow.flags & 0x400) != 0) {
                flags |= TcpPackets.FLAG_SYN;
            }
            // With 0x20000, a zero window counts as one byte so a probe goes out, and FIN is held
            // while data remains. A nonzero window sets the PERSIST timer to 0 and resets backoffCount.
            if ((flow.flags & 0x20000) != 0) {
                if (usableWindow == 0L) {
                    if (sentOffset < flow.getQueuedBytes()) {
                        flags &= ~TcpPackets.FLAG_FIN;
                    }
                    usableWindow = 1L;
                } else {
                    flow.setEventTime(Timeouts.PERSIST, 0L);
                    flow.backoffCount = 0;
                }
            }
            // sendable is the queued bytes capped by the usable window, and avail is what remains
            // past sentOffset, e.g. 5000 queued, window 4380 and offset 1460 give 2920.
            long sendable = flow.getQueuedBytes();
            if (SequenceComparator.isGreaterLong(flow.getQueuedBytes(), usableWindow)) {
                sendable = usableWindow;
            }
            long avail = sendable - sentOffset;
            // A SYN already sent takes one sequence number that is not data, so sentOffset drops by
            // one and avail grows by one. Outside state 3 the SYN is not repeated.
            if ((TcpPackets.FLAG_SYN & flags) != 0 &&
                    SequenceComparator.isGreater(flow.sendSeq, flow.sendUnacked)) {
                if (flow.state != 3) {
                    flags &= ~TcpPackets.FLAG_SYN;
                }
                sentOffset--;
                avail += 1L;
            }
            // With bit 0x08 set, a SYN segment carries no data and no FIN.
            if ((TcpPackets.FLAG_SYN & flags) != 0 && (flow.flags & 0x08) != 0) {
                avail = 0L;
                flags &= ~TcpPackets.FLAG_FIN;
            }
            // With nothing sendable and a zero window on an established flow, sendSeq is rewound
            // to sendUnacked and backOff runs unless the PERSIST timer is set.
            if (avail <= 0L) {
                avail = 0L;
                if (usableWindow == 0L && flow.isEstablished()) {
                    flow.setEventTime(Timeouts.RETRANSMIT, 0L);
                    flow.backoffCount = 0;
                    flow.sendSeq = flow.sendUnacked;
                    if (!flow.isEventSet(Timeouts.PERSIST)) {
                        flow.backOff();
                    }
                }
            }
            // FIN stays only if this send reaches the end of the queued data, e.g. sendSeq 1000
            // plus 500 against sendUnacked 1000 plus 800 queued clears it.
            if (SequenceComparator.isLess(
                    (int) (ByteUtils.unsignedInt(flow.sendSeq) + avail),
                    (int) (ByteUtils.unsignedInt(flow.sendUnacked) + flow.getQueuedBytes()))) {
                flags &= ~TcpPackets.FLAG_FIN;
            }
            // The receive window offered in each segment is the unsigned maxWindow.
            long recvWindow = ByteUtils.unsignedShort(Defaults.maxWindow);
            decide:
            {
                // A segment is sent when a full segment fits, or when all that is left fits (with
                // idle or 0x04, unless 0x1000). It is also sent when probing, when half the
                // largest window is free, or when resending below highestSent.
                if (avail > 0L) {
                    if (avail >= flow.effectiveMss()) {
                        result = flow.sendChunk(flags, avail, false, sentOffset, recvWindow);
                        break decide;
                    }
                    if ((idle || (flow.flags & 0x04) != 0) && sentOffset + avail >= flow.getQueuedBytes() &&
                            (flow.flags & 0x1000) == 0) {
                        result = flow.sendChunk(flags, avail, false, sentOffset, recvWindow);
                        break decide;
                    }
                    if ((flow.flags & 0x20000) != 0) {
                        result = flow.sendChunk(flags, avail, false, sentOffset, recvWindow);
                        break decide;
                    }
                    if (avail >= flow.maxSendWindow / 2L && flow.maxSendWindow != 0L) {
                        result = flow.sendChunk(flags, avail, false, sentOffset, recvWindow);
                        break decide;
                    }
                    if (SequenceComparator.isLess(flow.sendSeq, flow.highestSent)) {
                        result = flow.sendChunk(flags, avail, false, sentOffset, recvWindow);
                        break decide;
                    }
                }
                // Send a window update when the advertised window would grow enough.
                if (recvWindow > 0L && (flow.flags & 0x400) == 0 && (flow.flags & 0x02) == 0 && !flow.isFinished()) {
                    long room = Math.min(recvWindow, (long) ByteUtils.unsignedShort(Defaults.maxWindow) << flow.windowShift);
                    int advertised;
                    if (SequenceComparator.isGreater(flow.advertisedEdge, flow.baseSeq)) {
                        advertised = (int) (ByteUtils.unsignedInt(flow.advertisedEdge) - ByteUtils.unsignedInt(flow.baseSeq));
                        room -= advertised;
                    } else {
                        advertised = 0;
                    }
                    // An update goes out only if the shifted window value would change and the
                    // gain is at least two segments, e.g. shift 0, advertised 10000 and recvWindow
                    // 65535 leave room 55535, enough with mss 1460.
                    if (advertised >> flow.windowShift != (advertised + room) >> flow.windowShift && room >= flow.mss * 2) {
                        result = flow.sendChunk(flags, avail, false, sentOffset, recvWindow);
                        break decide;
                    }
                }
                // With bit 0x01 a segment goes out even when avail is 0, which yields a bare ACK.
                if ((flow.flags & 0x01) != 0) {
                    result = flow.sendChunk(flags, avail, false, sentOffset, recvWindow);
                } else if ((TcpPackets.FLAG_RST & flags) == 0 &&
                        ((TcpPackets.FLAG_SYN & flags) == 0 || (flow.flags & 0x400) != 0)) {
                    // Pending urgent data beyond sendUnacked is sent at once.
                    if (SequenceComparator.isGreater(flow.sendUrgentPoint, flow.sendUnacked)) {
                        result = flow.sendChunk(flags, avail, false, sentOffset, recvWindow);
                    } else if ((TcpPackets.FLAG_FIN & flags) != 0 &&
                            ((flow.flags & 0x10) == 0 || flow.sendSeq == flow.sendUnacked)) {
                        result = flow.sendChunk(flags, avail, false, sentOffset, recvWindow);
                    } else {
                        // Queued data that could not be sent, with neither the RETRANSMIT nor the
                        // PERSIST timer set, starts backOff from a zero count.
                        if (!flow.sentQueue.isEmpty() &&
                                !flow.isEventSet(Timeouts.RETRANSMIT) &&
                                !flow.isEventSet(Timeouts.PERSIST)) {
                            flow.backoffCount = 0;
                            flow.backOff();
                        }
                        result = null;
                    }
                } else {
                    result = flow.sendChunk(flags, avail, false, sentOffset, recvWindow);
                }
            }
            // A pass that decided not to send ends the loop.
            if (result == null)
                return;
            // sendChunk may return no packet; the loop then depends only on hasMore.
            Ipv4Parser.Packet last = result.packet;
            if (last != null)
                output.handle(new DynamicBuffer(last, last.getOffset(), last.position(), last.position()));
        } while (result.hasMore);
    }
}

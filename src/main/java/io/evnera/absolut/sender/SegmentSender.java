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

    public FlowCallback.Handler output = null;
    public FlowMatcher.PayloadMatcher listener = null;
    public FlowMatcher.ReverseMatcher callbacks = null;
    public FlowMatcher.ForwardMatcher handlers = null;
    /**
     * Flows are keyed by a FlowKey of four values; register, find and remove must build it the
     * same way.
     */
    public HashMap<FlowKey, StreamSender> connections = new HashMap<>();
    public LinkedList<Record> pendingQueue = new LinkedList<>();

    /**
     * Collects the header's control bits into a FLAG_ mask. On MessageException it returns the
     * bits read so far, possibly 0.
     */
    public static int flagsOf(TcpPackets.TcpPacket pkt) {
        int t = 0;
        try {
            if (pkt.getHeader().isSyn()) {
                t |= TcpPackets.FLAG_SYN;
            }
            if (pkt.getHeader().isFin()) {
                t |= TcpPackets.FLAG_FIN;
            }
            if (pkt.getHeader().isAck()) {
                t |= TcpPackets.FLAG_ACK;
            }
            if (pkt.getHeader().isUrg()) {
                t |= TcpPackets.FLAG_URG;
            }
            if (pkt.getHeader().isPsh()) {
                t |= TcpPackets.FLAG_PSH;
            }
            if (pkt.getHeader().isRst()) {
                t |= TcpPackets.FLAG_RST;
            }
        } catch (MessageException e) {
            e.printStackTrace();
        }
        return t;
    }

    /**
     * Takes data and FIN. result forces a transmit, and so does bit 0x01. Bit 0x02 arms the
     * DELAYED_ACK timer.
     */
    private void processAck(StreamSender c, TcpPackets.TcpPacket pkt, int ctrl, boolean result) {
        try {
            boolean forwarded = false;
            int fv;
            // Only data or a FIN on an unfinished flow is considered. In an established flow, a
            // segment in order with no queued segments is taken at once. Otherwise insertAck keeps
            // it and returns its flags, what became contiguous is handed on, and bit 0x01 requests
            // a reply.
            if ((pkt.getHeader().getPayloadLength() > 0 ||
                    (TcpPackets.FLAG_FIN & ctrl) != 0) &&
                    !c.isFinished()) {
                pkt.getHeader().getSequenceNumber();
                if (pkt.getHeader().getSequenceNumber() == c.baseSeq &&
                        c.ackQueue.isEmpty() && c.isEstablished()) {
                    if (c.canSendDirect(pkt)) {
                        c.flags |= 0x02;
                    } else {
                        c.flags |= 0x01;
                    }
                    c.baseSeq = (int) (ByteUtils.unsignedInt(c.baseSeq) + pkt.getHeader().getPayloadLength());
                    fv = pkt.getHeader().readFlags() & TcpPackets.FLAG_FIN;
                    if (!c.skipRetransmit) {
                        c.queuePayload(pkt);
                    }
                    flushPending(c);
                } else {
                    fv = c.insertAck(pkt);
                    flushPending(c);
                    c.flags |= 0x01;
                }
            } else {
                // A FIN not handled above is masked out, so it counts only once it is in order.
                fv = ctrl & ~TcpPackets.FLAG_FIN;
            }
            // A FIN takes one sequence number, e.g. baseSeq 2000 becomes 2001. skipRetransmit
            // stops further payload from being queued.
            if ((fv & TcpPackets.FLAG_FIN) != 0) {
                if (!c.isFinished()) {
                    c.skipRetransmit = true;
                    if ((c.flags & 0x400) != 0) {
                        c.flags |= 0x02;
                    } else {
                        c.flags |= 0x01;
                    }
                    c.baseSeq = (int) (ByteUtils.unsignedInt(c.baseSeq) + 1L);
                }
                // States 3 and 4 go to 5 and the forward handler is told. State 6 goes to 7. State
                // 9 sends the closing reply and stops here.
                if (c.state == 3 || c.state == 4) {
                    if (c.state == 3) {
                        c.lastRtoTick = Defaults.currentTimeMillis();
                    }
                    c.state = 5;
                    handlers.matchForward(c.localPort, c.peerPort, c.peerId, c.kind);
                    forwarded = true;
                } else if (c.state == 6) {
                    c.state = 7;
                } else if (c.state == 9) {
                    Ipv4Parser.Packet q = buildPendingPacket(c);
                    if (q != null)
                        output.handle(new DynamicBuffer(q, q.getOffset(), q.position2(), q.position2()));
                    return;
                }
            }
            if (result || (c.flags & 0x01) != 0) {
                transmit(c);
            }
            if ((c.flags & 0x02) != 0) {
                c.flags &= ~0x02;
                c.setEventTime(Timeouts.DELAYED_ACK, Timeouts.TINY);
            }
            // Once the handler is told, the flow is driven as on a CLOSE signal, which moves
            // state 5 to 8 and sends.
            if (forwarded) {
                handleSignal(c, null, ActionCode.CLOSE, (short) 0);
            }
        } catch (MessageException e) {
            e.printStackTrace();
        }
    }

    /**
     * Takes the peer's window and tracks the urgent point, then hands the segment to processAck. m
     * is the scaled window; fired forces a transmit there.
     */
    private void updateWindow(StreamSender c, TcpPackets.TcpPacket pkt, long m, int ctrl, boolean fired) {
        try {
            // A window is accepted only from a segment no older than the last one used. That means
            // a later sequence number, or the same one with a later ack, or both equal with a
            // larger window.
            if ((TcpPackets.FLAG_ACK & ctrl) != 0 &&
                    (SequenceComparator.isLess(c.creditLimit, pkt.getHeader().getSequenceNumber())
                            || c.creditLimit == pkt.getHeader().getSequenceNumber() &&
                                    (SequenceComparator.isLess(c.pendingAcks,
                                            pkt.getHeader().readAcknowledgementNumber()) ||
                                            c.pendingAcks == pkt.getHeader().readAcknowledgementNumber() &&
                                                    SequenceComparator.isGreaterLong(m, c.peakRate)))) {
                c.peakRate = m;
                c.creditLimit = pkt.getHeader().getSequenceNumber();
                c.pendingAcks = pkt.getHeader().readAcknowledgementNumber();
                // sendTimeMark keeps the largest window seen; transmit sends once half of it is
                // available.
                if (SequenceComparator.isGreaterLong(c.peakRate, c.sendTimeMark)) {
                    c.sendTimeMark = c.peakRate;
                }
                fired = true;
            }
            // An urgent pointer that together with getBytesInFlight() exceeds bufferSize is
            // cleared along with URG.
            if ((TcpPackets.FLAG_URG & ctrl) != 0 && pkt.getHeader().getUrgentPointer() > 0 && !c.isFinished()) {
                if (ByteUtils.unsignedShort(pkt.getHeader().getUrgentPointer()) +
                        c.getBytesInFlight() > Defaults.bufferSize) {
                    pkt.getHeader().setUrgentPointer((short) 0);
                    ctrl = ctrl & ~TcpPackets.FLAG_URG;
                    processAck(c, pkt, ctrl, fired);
                    return;
                }
                // recvBase never moves backwards. It follows the sequence number plus the urgent
                // pointer, or baseSeq without urgent data.
                if (SequenceComparator.isGreater((int) (
                        ByteUtils.unsignedInt(pkt.getHeader().getSequenceNumber()) +
                                ByteUtils.unsignedShort(pkt.getHeader().getUrgentPointer())
                ), c.recvBase)) {
                    c.recvBase = (int) (ByteUtils.unsignedInt(pkt.getHeader().getSequenceNumber()) +
                            ByteUtils.unsignedShort(pkt.getHeader().getUrgentPointer()));
                }
            } else if (SequenceComparator.isGreater(c.baseSeq, c.recvBase)) {
                c.recvBase = c.baseSeq;
            }
            processAck(c, pkt, ctrl, fired);
        } catch (MessageException e) {
            e.printStackTrace();
        }
    }

    /**
     * In state 3, an ack below nextSeq or above highestAcked draws a reset. Everything else draws
     * an immediate ACK.
     */
    private void handleRetransmit(StreamSender c, TcpPackets.TcpPacket pkt, int ctrl) {
        try {
            if (c.state == 3 && (TcpPackets.FLAG_ACK & ctrl) != 0 &&
                    (SequenceComparator.isGreater(c.nextSeq, pkt.getHeader().readAcknowledgementNumber()) ||
                            SequenceComparator.isGreater(pkt.getHeader().readAcknowledgementNumber(), c.highestAcked))) {
                processSegment(c, pkt, ctrl);
            } else {
                c.flags |= 0x01;
                transmit(c);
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
        Flags sym = new Flags();
        sym.present = 0;
        try {
            for (TcpPackets.TcpOption opt : pkt.getHeader().readOptions()) {
                switch (opt.getKind()) {
                    case 0x08:
                        // Timestamp option: value and echo reply.
                        sym.present |= Flags.TIMESTAMP;
                        // Both halves are big-endian, the network byte order.
                        sym.tsValue = ByteBuffer
                                .wrap(Arrays.copyOfRange(opt.getData(), 0, 4))
                                .order(ByteOrder.BIG_ENDIAN)
                                .getInt();
                        sym.tsEcho = ByteBuffer
                                .wrap(Arrays.copyOfRange(opt.getData(), 4, 8))
                                .order(ByteOrder.BIG_ENDIAN)
                                .getInt();
                        break;
                    case 0x02:
                        // MSS option, only taken from SYN segments.
                        if (pkt.getHeader().isSyn()) {
                            sym.present |= Flags.MSS;
                            sym.mss = ByteBuffer
                                    .wrap(opt.getData())
                                    .order(ByteOrder.BIG_ENDIAN)
                                    .getShort();
                        }
                        break;
                    case 0x03:
                        // Window scale option, only taken from SYN segments.
                        if (pkt.getHeader().isSyn()) {
                            sym.present |= Flags.WINDOW_SCALE;
                            // The scale shift is capped at Defaults.maxWindowShift.
                            sym.windowScale = (byte) Math.min(opt.getData()[0], Defaults.maxWindowShift);
                        }
                        break;
                }
            }
        } catch (MessageException e) {
            e.printStackTrace();
        }
        return sym;
    }

    /**
     * Moves to state 10 and clears the event times and the out-of-order queue. The record is
     * queued in pendingQueue, to expire after twice DEFAULT_TIMEOUT. With 0x01 set it returns an
     * IPv4 packet holding an ACK, otherwise null.
     */
    private Ipv4Parser.Packet buildPendingPacket(StreamSender c) {
        c.state = 10;
        Record rec = new Record();
        rec.session = c;
        if (SequenceComparator.isGreater(c.sackLimit, c.baseSeq)) {
            // The window is given in scaled units, e.g. 65536 bytes with windowShift 2 give 16384.
            rec.lastWindow = (short) ((ByteUtils.unsignedInt(c.sackLimit) - ByteUtils.unsignedInt(c.baseSeq)) >> c.windowShift);
        } else {
            rec.lastWindow = 0;
        }
        // 384 is 0x180: bits 0x100 and 0x80 set and 0x08 clear. Only then is a timestamp echoed.
        // 0x100 is set when the peer's SYN had a timestamp.
        if ((c.flags & 0x188) == 384) {
            rec.tsRecent = c.tsEcho;
            rec.tsOffset = c.tsOffset;
        } else {
            rec.tsRecent = 0L;
            rec.tsOffset = 0L;
        }
        rec.sendNext = c.sendSeq;
        rec.recvNext = c.baseSeq;
        rec.initialSendSeq = c.seqStep;
        rec.initialRecvSeq = c.lastRecvSeq;
        rec.startTime = c.lastRtoTick;
        rec.deadline = Defaults.currentTimeMillis() + Timeouts.DEFAULT_TIMEOUT * 2;
        pendingQueue.addLast(rec);
        for (int i = 0; i < Timeouts.TIMER_COUNT; i++) {
            c.eventTimes[i] = 0L;
        }
        c.ackQueue.clear();
        Ipv4Parser.Packet q;
        if ((c.flags & 0x01) != 0) {
            byte f = TcpPackets.FLAG_ACK;
            TcpPackets.TcpPacketBuilder tb = new TcpPackets.TcpPacketBuilder();
            tb.setDestinationAddress(rec.session.connId).setSourceAddress(rec.session.peerId)
                    .setDestinationPort(rec.session.localPort).setSourcePort(rec.session.peerPort)
                    .setSequenceNumber(rec.sendNext).setAcknowledgementNumber(rec.recvNext)
                    .setControlBits(rec.lastWindow);
            if ((TcpPackets.FLAG_ACK & f) != 0) {
                tb.setAck(true);
            }
            if ((TcpPackets.FLAG_SYN & f) != 0) {
                tb.setSyn(true);
            }
            if ((TcpPackets.FLAG_FIN & f) != 0) {
                tb.setFin(true);
            }
            if ((TcpPackets.FLAG_RST & f) != 0) {
                tb.setRst(true);
            }
            if ((TcpPackets.FLAG_PSH & f) != 0) {
                tb.setPsh(true);
            }
            if ((TcpPackets.FLAG_URG & f) != 0) {
                tb.setUrg(true);
            }
            if (rec.tsRecent != 0L && f == TcpPackets.FLAG_ACK) {
                ByteBuffer bb = ByteBuffer.allocate(8);
                // The option value is now plus tsOffset; the echo is the stored tsEcho.
                bb.putInt((int) (ByteUtils.unsignedInt(Defaults.currentTimeIntMillis()) + rec.tsOffset));
                bb.putInt((int) rec.tsRecent);
                tb.addOption(new TcpPackets.TcpOption((byte) 0x08, (byte) TcpPackets.TcpOption.getKindLength((byte) 0x08), bb.array()));
            }
            TcpPackets.TcpPacket rep = (TcpPackets.TcpPacket) tb.build();
            // IP protocol 6 is TCP.
            if (rep != null)
                q = new Ipv4Parser.Ipv4Builder()
                        .setDestinationAddress(rec.session.connId).setSourceAddress(rec.session.peerId)
                        .setFlags((byte) 0x02).setTtl((short) 0xFFFF).setProtocol((byte) 6)
                        .setPayload(rep.array(), 0, rep.position2()).build();
            else
                q = null;
        } else {
            q = null;
        }
        return q;
    }

    /**
     * CLOSE drops the flow. DATA sends the payload as a UDP datagram (protocol 17) between the
     * flow's addresses. Always returns 0.
     */
    public final int dispatchAction(StreamSender c, BaseBuffer payload, int action) {
        if (action == ActionCode.CLOSE) {
            remove(c);
        } else if (action == ActionCode.DATA) {
            c.createdMillis = System.currentTimeMillis();
            PacketCodec.PacketBuilder qb = new PacketCodec.PacketBuilder();
            qb.setSeedB(c.connId).setSeedA(c.peerId).setDestination(c.localPort).setSource(c.peerPort)
                    .setData(payload.array());
            PacketCodec.SecuredPacket sp = (PacketCodec.SecuredPacket) qb.build();
            Ipv4Parser.Packet q;
            if (sp != null)
                q = new Ipv4Parser.Ipv4Builder().setDestinationAddress(c.connId).setSourceAddress(c.peerId)
                        .setFlags((byte) 0x02).setTtl((short) 0xFFFF).setProtocol((byte) 17)
                        .setPayload(sp.array(), 0, sp.position2()).build();
            else
                q = null;
            if (q != null)
                output.handle(new DynamicBuffer(q, q.getOffset(), q.position2(), q.position2()));
        }
        return 0;
    }

    /**
     * CLOSE below state 4 drops the flow. Otherwise pending segments are discarded, state 4
     * becomes 6 and 5 becomes 8, states 9 and up arm the TWO_MSL timer, and a segment is sent. DATA
     * queues the buffer and sends; TIMER returns handleEvent's result.
     */
    public final int handleSignal(StreamSender c, BaseBuffer h, int sig, short p) {
        short result = 0;
        if (sig == ActionCode.CLOSE) {
            if (c.state < 4) {
                remove(c);
            } else {
                c.skipRetransmit = true;
                c.pendingSegments.clear();
                if (c.state == 0 || c.state == 1) {
                    if (c.state == 1) {
                        c.state = 0;
                    }
                    remove(c);
                    c = null;
                } else {
                    if (c.state != 3 && c.state != 2) {
                        if (c.state == 4) {
                            c.state = 6;
                        } else if (c.state == 5) {
                            c.state = 8;
                        }
                    } else {
                        c.flags |= 0x800;
                    }
                }
                if (c.state >= 9) {
                    c.skipRetransmit = true;
                    c.setEventTime(Timeouts.TWO_MSL, Timeouts.MAX_WINDOW);
                }
                if (c != null) {
                    transmit(c);
                }
            }
        } else if (sig == ActionCode.DATA) {
            c.sentQueue.addLast(h);
            transmit(c);
        } else if (sig == ActionCode.TIMER) {
            result = c.handleEvent(p);
        }
        return result;
    }

    /**
     * A flow already registered under the same key is replaced.
     */
    public final StreamSender register(int s, short d, int dk, short sp, byte px) {
        FlowKey key = new FlowKey(d, dk, sp, px);
        StreamSender c = new StreamSender(s, d, dk, sp, px);
        connections.put(key, c);
        return c;
    }

    public final StreamSender find(short d, int dk, short sp, byte px) {
        FlowKey key = new FlowKey(d, dk, sp, px);
        return connections.get(key);
    }

    /**
     * The key must match the one register built, or the entry stays in the map.
     */
    public final void remove(StreamSender c) {
        FlowKey key = new FlowKey(c.localPort, c.peerId, c.peerPort, c.kind);
        connections.remove(key);
    }

    public final void processIncoming(StreamSender c, TcpPackets.TcpPacket pkt) {
        int f = flagsOf(pkt);
        try {
            c.startTime = Defaults.currentTimeMillis();
            if (c.isEstablished()) {
                c.setEventTime(Timeouts.KEEPALIVE, Timeouts.SESSION_TIMEOUT);
            }
            // The send window in bytes is the 16-bit field shifted by scaleShift, e.g. 1024 << 7 =
            // 131072.
            long m = ByteUtils.unsignedShort(pkt.getHeader().readWindowSize()) << c.scaleShift;
            Flags sym = parseOptions(pkt);
            // Options of the peer's SYN are taken only in state 2. The window of a SYN is stored
            // in peakRate without the scale shift.
            if (c.state == 2 && (TcpPackets.FLAG_SYN & f) != 0) {
                // The scale shift is adopted only if the peer sent the option and this side asked
                // for scaling (bit 0x20); bit 0x40 then records it.
                if ((sym.present & Flags.WINDOW_SCALE) != 0 && (c.flags & 0x20) != 0) {
                    c.flags |= 0x40;
                    c.scaleShift = sym.windowScale;
                }
                c.peakRate = pkt.getHeader().readWindowSize();
                if ((sym.present & Flags.TIMESTAMP) != 0) {
                    c.flags |= 0x100;
                    c.tsEcho = sym.tsValue;
                    c.sendTimestamp = Defaults.currentTimeIntMillis();
                }
                if ((sym.present & Flags.MSS) != 0) {
                    c.setMss((int) sym.mss);
                }
            }
            // Fast path for in-order segments in the established state.
            fastPath:
            {
                // The fast path applies only in state 4, with the next expected sequence number,
                // and with ACK as the only one of SYN, FIN, RST, URG and ACK (PSH may be set). It
                // also needs nothing being resent (sendSeq equals highestAcked), a nonzero window
                // equal to peakRate, bits 0x800 and 0x400 clear, and no queued out-of-order
                // segments. Anything else falls through to the general path.
                if (c.state == 4 &&
                        pkt.getHeader().getSequenceNumber() == c.baseSeq &&
                        (f & (TcpPackets.FLAG_SYN | TcpPackets.FLAG_FIN | TcpPackets.FLAG_RST | TcpPackets.FLAG_URG | TcpPackets.FLAG_ACK)) == TcpPackets.FLAG_ACK &&
                        c.sendSeq == c.highestAcked &&
                        m > 0L && m == c.peakRate &&
                        (c.flags & 0x800) == 0 &&
                        (c.flags & 0x400) == 0 &&
                        c.ackQueue.isEmpty()) {
                    if ((sym.present & Flags.TIMESTAMP) != 0) {
                        long echoed = sym.tsValue;
                        long stored = c.tsEcho;
                        // A segment whose timestamp value is below the one stored in tsEcho leaves
                        // the fast path and goes through the full checks below.
                        if ((echoed >> 32 > stored >> 32 ? 1 : echoed >> 32 >= stored >> 32 && (echoed & ~0L) >= (stored & ~0L) ? 1 : 0) == 0) {
                            break fastPath;
                        }
                    }
                    if ((sym.present & Flags.TIMESTAMP) != 0 &&
                            SequenceComparator.isLessOrEqual(pkt.getHeader().getSequenceNumber(), c.sentWindowBase)) {
                        c.sendTimestamp = Defaults.currentTimeIntMillis();
                        c.tsEcho = sym.tsValue;
                    }
                    if (pkt.getHeader().getPayloadLength() == 0) {
                        // A pure ACK is taken here only if it acknowledges new data no further
                        // than highestAcked and the bits of 0x500000 are clear. Any other pure ACK
                        // falls through.
                        if (SequenceComparator.isGreater(pkt.getHeader().readAcknowledgementNumber(), c.nextSeq) &&
                                SequenceComparator.isLessOrEqual(pkt.getHeader().readAcknowledgementNumber(), c.highestAcked) &&
                                (c.flags & 0x500000) == 0) {
                            if (c.dupAckCount == 1 &&
                                    (c.flags & 0x2000) != 0 && Defaults.currentTimeMillis() - c.timeoutDeadline < 0L) {
                                c.applyRateEvent(pkt, 4);
                            }
                            if ((sym.present & Flags.TIMESTAMP) != 0 && sym.tsEcho > 0) {
                                // The RTT sample is now minus the echoed timestamp, e.g. now 5000
                                // and echo 4880 give 120. Without a timestamp, the time since
                                // lossStartTime is used, and only when the ack passes
                                // lossWindowSeq.
                                long rm = ByteUtils.unsignedInt(Defaults.currentTimeIntMillis()) - ByteUtils.unsignedInt(sym.tsEcho);
                                // ackTimeMark keeps the smallest sample seen; 0 means none yet.
                                if (c.ackTimeMark == 0L || c.ackTimeMark > rm) {
                                    c.ackTimeMark = rm;
                                }
                                c.updateRtt((long) (Timeouts.scaleToMillis((int) rm) + Timeouts.BASE_UNIT / 10));
                            } else if (c.lossStartTime > 0L &&
                                    SequenceComparator.isGreater(pkt.getHeader().readAcknowledgementNumber(), c.lossWindowSeq)) {
                                if (c.ackTimeMark == 0L ||
                                        c.ackTimeMark > Defaults.currentTimeMillis() - c.lossStartTime) {
                                    c.ackTimeMark = Defaults.currentTimeMillis() - c.lossStartTime;
                                }
                                c.updateRtt(Defaults.currentTimeMillis() - c.lossStartTime);
                            }
                            c.ackBytes((int) (ByteUtils.unsignedInt(pkt.getHeader().readAcknowledgementNumber()) - ByteUtils.unsignedInt(c.nextSeq)));
                            if (SequenceComparator.isGreater(c.nextSeq, c.recoverPoint) &&
                                    SequenceComparator.isLessOrEqual(pkt.getHeader().readAcknowledgementNumber(), c.recoverPoint)) {
                                c.recoverPoint = (int) (ByteUtils.unsignedInt(pkt.getHeader().readAcknowledgementNumber()) - 1L);
                            }
                            c.updateCongestion(pkt, 1);
                            c.nextSeq = pkt.getHeader().readAcknowledgementNumber();
                            c.pendingAcks = pkt.getHeader().readAcknowledgementNumber();
                            c.lossEvents = 0;
                            // With everything acknowledged the RETRANSMIT timer is set to 0.
                            // Otherwise it is set to pacingDelay, unless the PERSIST timer is
                            // already set.
                            if (c.nextSeq == c.highestAcked) {
                                c.setEventTime(Timeouts.RETRANSMIT, 0L);
                            } else if (!c.isEventSet(Timeouts.PERSIST)) {
                                c.setEventTime(Timeouts.RETRANSMIT, c.pacingDelay);
                            }
                            if (!c.sentQueue.isEmpty()) {
                                transmit(c);
                            }
                            if ((c.flags & 0x02) != 0) {
                                c.flags &= ~0x02;
                                c.setEventTime(Timeouts.DELAYED_ACK, Timeouts.TINY);
                            }
                            return;
                        }
                    } else if (pkt.getHeader().readAcknowledgementNumber() == c.nextSeq) {
                        c.baseSeq = (int) (ByteUtils.unsignedInt(c.baseSeq) + pkt.getHeader().getPayloadLength());
                        c.creditLimit = pkt.getHeader().getSequenceNumber();
                        c.recvBase = c.baseSeq;
                        if (!c.skipRetransmit) {
                            c.queuePayload(pkt);
                        }
                        flushPending(c);
                        // canSendDirect chooses between deferring the reply (0x02, which arms the
                        // DELAYED_ACK timer below) and answering at once through transmit.
                        if (c.canSendDirect(pkt)) {
                            c.flags |= 0x02;
                        } else {
                            c.flags |= 0x01;
                            transmit(c);
                        }
                        if ((c.flags & 0x02) != 0) {
                            c.flags &= ~0x02;
                            c.setEventTime(Timeouts.DELAYED_ACK, Timeouts.TINY);
                        }
                        return;
                    }
                }
            }
            // windowBytes is the width used below to decide whether a segment's sequence number is
            // acceptable.
            c.windowBytes = ByteUtils.unsignedShort(Defaults.maxWindow);
            switch (c.state) {
                case 3:
                    if ((TcpPackets.FLAG_ACK & f) != 0 && (
                            SequenceComparator.isLessOrEqual(pkt.getHeader().readAcknowledgementNumber(), c.nextSeq) ||
                                    SequenceComparator.isGreater(pkt.getHeader().readAcknowledgementNumber(), c.highestAcked))) {
                        processSegment(c, pkt, f);
                        return;
                    }
                    break;
                default:
                    break;
            }
            // A reset counts only when its sequence number lies in [sentWindowBase, sentWindowBase
            // + windowBytes), or equals sentWindowBase when that width is 0. An exact match drops
            // the flow. Any other in-window reset only draws an ACK, and an out-of-window reset is
            // ignored.
            if ((TcpPackets.FLAG_RST & f) != 0) {
                if ((SequenceComparator.isGreaterOrEqual(pkt.getHeader().getSequenceNumber(), c.sentWindowBase) &&
                        SequenceComparator.isLess(pkt.getHeader().getSequenceNumber(), (int) (ByteUtils.unsignedInt(c.sentWindowBase) + c.windowBytes))) ||
                        (c.windowBytes == 0L && c.sentWindowBase == pkt.getHeader().getSequenceNumber())) {
                    if (c.sentWindowBase == pkt.getHeader().getSequenceNumber()) {
                        if (c.state == 3 || c.state == 4 || c.state == 6 ||
                                c.state == 9 || c.state == 5) {
                            c.state = 0;
                        }
                        remove(c);
                    } else {
                        Ipv4Parser.Packet q = StreamSender.encodeData(c, pkt, c.baseSeq, c.sendSeq, TcpPackets.FLAG_ACK);
                        if (q != null)
                            output.handle(new DynamicBuffer(q, q.getOffset(), q.position2(), q.position2()));
                        c.sentWindowBase = c.baseSeq;
                    }
                }
            } else if ((TcpPackets.FLAG_SYN & f) != 0 && c.state != 2 && c.state != 3) {
                if (SequenceComparator.isGreaterOrEqual(pkt.getHeader().getSequenceNumber(), c.sentWindowBase) &&
                        SequenceComparator.isLess(pkt.getHeader().getSequenceNumber(), (int) (ByteUtils.unsignedInt(c.sentWindowBase) + c.windowBytes))) {
                    closeConnection(c);
                } else {
                    Ipv4Parser.Packet q = StreamSender.encodeData(c, pkt, c.baseSeq, c.sendSeq, TcpPackets.FLAG_ACK);
                    if (q != null)
                        output.handle(new DynamicBuffer(q, q.getOffset(), q.position2(), q.position2()));
                    c.sentWindowBase = c.baseSeq;
                }
            } else {
                // A timestamp older than a nonzero tsEcho marks an old segment. Within
                // expiryMillis of the last update (the age taken modulo 2^32) it is dropped, and
                // answered only if it carried data. Past that age tsEcho is reset to 0 and
                // processing continues.
                if ((sym.present & Flags.TIMESTAMP) != 0 &&
                        c.tsEcho > 0L && SequenceComparator.isGreaterLong(c.tsEcho, sym.tsValue)) {
                    if (ByteUtils.unsignedInt(Defaults.currentTimeIntMillis() - (int) c.sendTimestamp) <= Defaults.expiryMillis) {
                        if (pkt.getHeader().getPayloadLength() > 0) {
                            handleRetransmit(c, pkt, f);
                        }
                        return;
                    }
                    c.tsEcho = 0L;
                }
                if (c.state == 3 && SequenceComparator.isLess(pkt.getHeader().getSequenceNumber(), c.lastRecvSeq)) {
                    processSegment(c, pkt, f);
                } else {
                    // Trim data that was already received.
                    int nrx = (int) (ByteUtils.unsignedInt(c.baseSeq) - ByteUtils.unsignedInt(pkt.getHeader().getSequenceNumber()));
                    if (nrx > 0) {
                        if ((TcpPackets.FLAG_SYN & f) != 0) {
                            f = f & ~TcpPackets.FLAG_SYN;
                            pkt.getHeader().setSequenceNumber((int) (ByteUtils.unsignedInt(pkt.getHeader().getSequenceNumber()) + 1L));
                            if (pkt.getHeader().getUrgentPointer() > 1) {
                                pkt.getHeader().setUrgentPointer((short) (ByteUtils.unsignedShort(pkt.getHeader().getUrgentPointer()) - 1));
                            } else {
                                f = f & ~TcpPackets.FLAG_URG;
                            }
                            nrx--;
                        }
                        // When the overlap covers the whole payload (and no FIN follows it), the
                        // FIN is dropped, bit 0x01 requests a reply and the whole payload counts
                        // as trimmed.
                        if (nrx > pkt.getHeader().getPayloadLength() ||
                                (nrx == pkt.getHeader().getPayloadLength() &&
                                        (TcpPackets.FLAG_FIN & f) == 0)) {
                            f = f & ~TcpPackets.FLAG_FIN;
                            c.flags |= 0x01;
                            nrx = pkt.getHeader().getPayloadLength();
                        }
                        pkt.getPayload().setCurrentOffset(pkt.getPayload().getCurrentOffset() + nrx);
                        pkt.getHeader().setSequenceNumber((int) (ByteUtils.unsignedInt(pkt.getHeader().getSequenceNumber()) + nrx));
                        pkt.getHeader().setPayloadLength((int) (ByteUtils.unsignedInt(pkt.getHeader().getPayloadLength()) - nrx));
                        if (pkt.getHeader().getUrgentPointer() > nrx) {
                            pkt.getHeader().setUrgentPointer((short) (ByteUtils.unsignedShort(pkt.getHeader().readUrgentPointer()) - nrx));
                        } else {
                            f = f & ~TcpPackets.FLAG_URG;
                            pkt.getHeader().setUrgentPointer((short) 0);
                        }
                    }
                    // Data in a state above 5 drops the flow and draws a reset. The flow is
                    // already removed, so processSegment gets null.
                    if (c.state > 5 && pkt.getHeader().getPayloadLength() > 0) {
                        remove(c);
                        processSegment(null, pkt, f);
                    } else {
                        // Trim data beyond the receive window.
                        int rx = (int) (
                                ByteUtils.unsignedInt(pkt.getHeader().getSequenceNumber()) +
                                        ByteUtils.unsignedInt(pkt.getHeader().getPayloadLength()) -
                                        ByteUtils.unsignedInt(c.baseSeq) -
                                        c.windowBytes
                        );
                        if (rx > 0) {
                            // When nothing fits, a segment exactly at baseSeq with a zero window
                            // still gets a reply through 0x01. Any other segment is answered and
                            // dropped.
                            if (rx >= pkt.getHeader().getPayloadLength()) {
                                if (c.windowBytes == 0L &&
                                        pkt.getHeader().getSequenceNumber() == c.baseSeq) {
                                    c.flags |= 0x01;
                                } else {
                                    handleRetransmit(c, pkt, f);
                                    return;
                                }
                            }
                            pkt.getHeader().setPayloadLength((int) (ByteUtils.unsignedInt(pkt.getHeader().getPayloadLength()) - rx));
                            f = f & ~(TcpPackets.FLAG_PSH | TcpPackets.FLAG_FIN);
                        }
                        // rl is the end of the segment; a SYN or FIN adds one sequence number.
                        long rl = ByteUtils.unsignedInt(pkt.getHeader().getSequenceNumber()) + ByteUtils.unsignedInt(pkt.getHeader().getPayloadLength());
                        if (((TcpPackets.FLAG_SYN | TcpPackets.FLAG_FIN) & f) != 0) {
                            rl++;
                        }
                        // tsEcho only takes the timestamp of a segment that covers sentWindowBase,
                        // so later segments cannot move it.
                        if ((sym.present & Flags.TIMESTAMP) != 0 &&
                                SequenceComparator.isLessOrEqual(pkt.getHeader().getSequenceNumber(), c.sentWindowBase) &&
                                SequenceComparator.isLessOrEqual(c.sentWindowBase, (int) rl)) {
                            c.sendTimestamp = Defaults.currentTimeIntMillis();
                            c.tsEcho = sym.tsValue;
                        }
                        // Without ACK, a segment is dropped outside state 3 unless bit 0x400 is
                        // set. It is answered only when 0x01 was set above. In state 3 or with
                        // 0x400 only its window and data are taken, and the state stays.
                        if ((TcpPackets.FLAG_ACK & f) == 0) {
                            if (c.state != 3 && (c.flags & 0x400) == 0) {
                                if ((c.flags & 0x01) != 0) {
                                    handleRetransmit(c, pkt, f);
                                }
                                return;
                            }
                            updateWindow(c, pkt, m, f, false);
                            return;
                        }
                        // Leaving state 3 goes to state 6 when 0x800 is set, and otherwise to
                        // state 4 with starting congestion values.
                        if (c.state == 3) {
                            if ((c.flags & (0x20 | 0x40)) == (0x20 | 0x40)) {
                                c.windowShift = c.optionByte;
                                c.peakRate = m;
                            }
                            c.lastRtoTick = Defaults.currentTimeMillis();
                            if ((c.flags & 0x800) != 0) {
                                c.state = 6;
                                c.flags &= ~0x800;
                            } else {
                                c.state = 4;
                                int mss = c.availableWindow();
                                c.ssthresh = mss * 2;
                                // The initial cwnd is two segments above 2190 bytes, three above
                                // 1095, and four otherwise: 1460 gives 4380 and 536 gives 2144.
                                // With largeInitialWindow it is four segments capped at max(two
                                // segments, 4380), so 1460 again gives 4380.
                                if (c.cwnd == 1L) {
                                    c.cwnd = ByteUtils.unsignedInt(mss);
                                } else if (Defaults.largeInitialWindow) {
                                    c.cwnd = Math.min(4L * ByteUtils.unsignedInt(mss), Math.max(ByteUtils.unsignedInt(mss) * 2L, 4380L));
                                } else if (ByteUtils.unsignedInt(mss) > 2190L) {
                                    c.cwnd = ByteUtils.unsignedInt(mss) * 2L;
                                } else if (ByteUtils.unsignedInt(mss) > 1095L) {
                                    c.cwnd = ByteUtils.unsignedInt(mss) * 3L;
                                } else {
                                    c.cwnd = ByteUtils.unsignedInt(mss) * 4L;
                                }
                                c.setEventTime(Timeouts.KEEPALIVE, Timeouts.SESSION_TIMEOUT);
                            }
                            if (pkt.getHeader().getPayloadLength() == 0 &&
                                    (TcpPackets.FLAG_FIN & f) == 0) {
                                c.insertAck(null);
                                flushPending(c);
                            }
                            // One below the segment's sequence number, so the first test in
                            // updateWindow accepts this segment's window.
                            c.creditLimit = (int) (ByteUtils.unsignedInt(pkt.getHeader().getSequenceNumber()) - 1L);
                        }
                        boolean fired = false;
                        if (c.state == 3 || c.state == 4 || c.state == 6 ||
                                c.state == 9 || c.state == 5 || c.state == 7 || c.state == 8) {
                            // An ack past highestAcked covers data never sent. handleRetransmit
                            // answers it with a reset in state 3 and with an ACK otherwise.
                            if (SequenceComparator.isGreater(pkt.getHeader().readAcknowledgementNumber(), c.highestAcked)) {
                                handleRetransmit(c, pkt, f);
                                return;
                            }
                            // lossEvents counts duplicates only for a pure ACK with an unchanged
                            // window, an ack equal to nextSeq and the RETRANSMIT timer set. Other old
                            // acks leave the count alone or reset it.
                            if (SequenceComparator.isLessOrEqual(pkt.getHeader().readAcknowledgementNumber(), c.nextSeq)) {
                                // Duplicate or old acknowledgement.
                                int mss = c.availableWindow();
                                if (pkt.getHeader().getPayloadLength() == 0 && m == c.peakRate) {
                                    if ((TcpPackets.FLAG_FIN & f) != 0 && !c.isFinished()) {
                                        c.lossEvents = 0;
                                    } else if (pkt.getHeader().readAcknowledgementNumber() == c.nextSeq) {
                                        if (!c.isEventSet(Timeouts.RETRANSMIT)) {
                                            c.lossEvents = 0;
                                        } else {
                                            c.lossEvents++;
                                            // Past dupAckThreshold, or with 0x100000 already set, each
                                            // further duplicate grows cwnd by one segment and
                                            // sends.
                                            if (c.lossEvents > Defaults.dupAckThreshold ||
                                                    (c.flags & 0x100000) != 0) {
                                                c.updateCongestion(pkt, 2);
                                                long cb = c.cwnd;
                                                c.cwnd = ByteUtils.unsignedInt(mss) + cb;
                                                transmit(c);
                                                return;
                                            }
                                            // At exactly dupAckThreshold with the ack past
                                            // recoverPoint, sendSeq is rewound to the ack and cwnd
                                            // set to one segment, so transmit resends one segment.
                                            // cwnd then becomes ssthresh + mss * (lossEvents -
                                            // flagByte), e.g. 8760 + 1460 * 3 = 13140. sendSeq is
                                            // restored if it had been further ahead.
                                            if (c.lossEvents == Defaults.dupAckThreshold) {
                                                int qn = c.sendSeq;
                                                if (!SequenceComparator.isLessOrEqual(pkt.getHeader().readAcknowledgementNumber(), c.recoverPoint)) {
                                                    c.applyRateEvent(pkt, 8);
                                                    c.updateCongestion(pkt, 2);
                                                    c.setEventTime(Timeouts.RETRANSMIT, 0L);
                                                    c.lossStartTime = 0L;
                                                    c.sendSeq = pkt.getHeader().readAcknowledgementNumber();
                                                    c.cwnd = ByteUtils.unsignedInt(mss);
                                                    transmit(c);
                                                    c.cwnd = c.ssthresh + ByteUtils.unsignedInt(mss) * (c.lossEvents - ByteUtils.unsignedByte(c.flagByte));
                                                    if (SequenceComparator.isGreater(qn, c.sendSeq)) {
                                                        c.sendSeq = qn;
                                                    }
                                                    return;
                                                }
                                                // A count reaching dupAckThreshold at or behind
                                                // recoverPoint is discarded.
                                                c.lossEvents = 0;
                                            } else if (Defaults.limitedTransmit) {
                                                // Below dupAckThreshold with limitedTransmit set, cwnd is
                                                // raised for one transmit to the bytes outstanding
                                                // plus (lossEvents - flagByte) segments, then
                                                // restored. flagByte records what that send moved: 2
                                                // for more than one segment, otherwise plus one.
                                                c.updateCongestion(pkt, 2);
                                                long cb = c.cwnd;
                                                int fq = c.highestAcked;
                                                if (c.lossEvents == 1) {
                                                    c.flagByte = 0;
                                                }
                                                c.cwnd = ByteUtils.unsignedInt(c.sendSeq) - ByteUtils.unsignedInt(c.nextSeq) +
                                                        (c.lossEvents - ByteUtils.unsignedInt(c.flagByte)) * ByteUtils.unsignedInt(mss);
                                                transmit(c);
                                                int sent = (int) (ByteUtils.unsignedInt(c.highestAcked) - ByteUtils.unsignedInt(fq));
                                                if (ByteUtils.unsignedInt(sent) > mss) {
                                                    c.flagByte = 2;
                                                } else if (sent != 0) {
                                                    c.flagByte = (byte) (ByteUtils.unsignedByte(c.flagByte) + 1);
                                                }
                                                c.cwnd = cb;
                                                return;
                                            }
                                        }
                                    }
                                }
                            } else {
                                // The acknowledgement advances.
                                c.lossEvents = 0;
                                if ((c.flags & 0x100000) != 0) {
                                    // A partial ack while 0x100000 is set resends from the ack
                                    // with cwnd of one segment plus the newly acked bytes, then
                                    // deflates. Example: saved 10000, newly acked 2920, mss 1460
                                    // give 10000 - 2920 + 1460 = 8540. The floor is one segment.
                                    if (SequenceComparator.isLess(pkt.getHeader().readAcknowledgementNumber(), c.recoverPoint)) {
                                        try {
                                            int qn = c.sendSeq;
                                            long savedCwnd = c.cwnd;
                                            int mss = c.availableWindow();
                                            c.setEventTime(Timeouts.RETRANSMIT, 0L);
                                            c.lossStartTime = 0L;
                                            c.sendSeq = pkt.getHeader().readAcknowledgementNumber();
                                            long newlyAcked = ByteUtils.unsignedInt(pkt.getHeader().readAcknowledgementNumber()) - ByteUtils.unsignedInt(c.nextSeq);
                                            c.cwnd = ByteUtils.unsignedInt(mss) + newlyAcked;
                                            c.flags |= 0x01;
                                            transmit(c);
                                            c.cwnd = savedCwnd;
                                            if (SequenceComparator.isGreater(qn, c.sendSeq)) {
                                                c.sendSeq = qn;
                                            }
                                            if (SequenceComparator.isGreaterLong(c.cwnd, newlyAcked)) {
                                                c.cwnd -= newlyAcked;
                                            } else {
                                                c.cwnd = 0L;
                                            }
                                            c.cwnd = mss + c.cwnd;
                                        } catch (MessageException e) {
                                            e.printStackTrace();
                                        }
                                    } else {
                                        // An ack at or past recoverPoint sets cwnd to the smaller
                                        // of outstanding + mss and ssthresh.
                                        try {
                                            c.ackTimer.currentAck = pkt.getHeader().readAcknowledgementNumber();
                                            int outstanding = 0;
                                            if ((c.flags & 0x100000) != 0) {
                                                if (!Defaults.trace) {
                                                    outstanding = c.highestAcked - c.ackTimer.currentAck;
                                                }
                                                if (SequenceComparator.isLessOrEqual(outstanding, c.ssthresh)) {
                                                    c.cwnd = outstanding + c.mss;
                                                } else {
                                                    c.cwnd = c.ssthresh;
                                                }
                                            }
                                            c.bytesAcked = 0;
                                        } catch (MessageException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                                // Bit 0x400 adds SYN in transmit. The SYN takes one sequence
                                // number, counted here once on its first acknowledgement.
                                if ((c.flags & 0x400) != 0) {
                                    c.flags &= ~0x400;
                                    c.nextSeq = (int) (ByteUtils.unsignedInt(c.nextSeq) + 1L);
                                    if ((c.flags & 0x20) != 0 && (c.flags & 0x40) != 0) {
                                        c.windowShift = c.optionByte;
                                    }
                                }
                                // cb is the number of newly acknowledged bytes; 0 means only the
                                // window can change.
                                long cb = ByteUtils.unsignedInt(pkt.getHeader().readAcknowledgementNumber()) - ByteUtils.unsignedInt(c.nextSeq);
                                if (c.dupAckCount == 1 && (c.flags & 0x2000) != 0 &&
                                        (int) (Defaults.currentTimeMillis() - c.timeoutDeadline) < 0) {
                                    c.applyRateEvent(pkt, 4);
                                }
                                if ((sym.present & Flags.TIMESTAMP) != 0 && sym.tsEcho > 0) {
                                    long rm = ByteUtils.unsignedInt(Defaults.currentTimeIntMillis()) - ByteUtils.unsignedInt(sym.tsEcho);
                                    if (c.ackTimeMark == 0L || c.ackTimeMark > rm) {
                                        c.ackTimeMark = rm;
                                    }
                                    c.updateRtt((long) (Timeouts.scaleToMillis((int) rm) + Timeouts.BASE_UNIT / 10));
                                } else if (c.lossStartTime > 0L &&
                                        SequenceComparator.isGreater(pkt.getHeader().readAcknowledgementNumber(), c.lossWindowSeq)) {
                                    if (c.ackTimeMark == 0L ||
                                            c.ackTimeMark > Defaults.currentTimeMillis() - c.lossStartTime) {
                                        c.ackTimeMark = Defaults.currentTimeMillis() - c.lossStartTime;
                                    }
                                    c.updateRtt(Defaults.currentTimeMillis() - c.lossStartTime);
                                }
                                if (pkt.getHeader().readAcknowledgementNumber() == c.highestAcked) {
                                    c.setEventTime(Timeouts.RETRANSMIT, 0L);
                                    fired = true;
                                } else {
                                    if (!c.isEventSet(Timeouts.PERSIST)) {
                                        c.setEventTime(Timeouts.RETRANSMIT, c.pacingDelay);
                                    }
                                    fired = false;
                                }
                                if (cb == 0L) {
                                    updateWindow(c, pkt, m, f, fired);
                                    return;
                                }
                                c.updateCongestion(pkt, 1);
                                long cbVirtual = c.getBytesInFlight();
                                boolean slowStartExit;
                                // An ack past all queued bytes releases only getBytesInFlight().
                                // slowStartExit records this case, which drives the state 6, 7 and
                                // 8 steps below.
                                if (cb > cbVirtual) {
                                    c.peakRate -= cbVirtual;
                                    c.ackBytes((int) cbVirtual);
                                    slowStartExit = true;
                                } else {
                                    c.ackBytes((int) cb);
                                    c.peakRate -= cb;
                                    slowStartExit = false;
                                }
                                if ((c.flags & 0x500000) == 0 &&
                                        SequenceComparator.isGreater(c.nextSeq, c.recoverPoint) &&
                                        SequenceComparator.isLessOrEqual(pkt.getHeader().readAcknowledgementNumber(), c.recoverPoint)) {
                                    c.recoverPoint = (int) (ByteUtils.unsignedInt(pkt.getHeader().readAcknowledgementNumber()) - 1L);
                                }
                                // 0x500000 is cleared once the ack reaches recoverPoint.
                                if ((c.flags & 0x500000) != 0 &&
                                        SequenceComparator.isGreaterOrEqual(pkt.getHeader().readAcknowledgementNumber(), c.recoverPoint)) {
                                    c.flags &= ~0x500000;
                                }
                                c.nextSeq = pkt.getHeader().readAcknowledgementNumber();
                                // sendSeq must never lag the acknowledged point.
                                if (SequenceComparator.isLess(c.sendSeq, c.nextSeq)) {
                                    c.sendSeq = c.nextSeq;
                                }
                                // State 6 goes to 9. State 7 sends the closing reply or queues a
                                // record. State 8 drops the flow.
                                switch (c.state) {
                                    case 6:
                                        if (slowStartExit) {
                                            if (c.skipRetransmit) {
                                                c.setEventTime(Timeouts.TWO_MSL, Timeouts.MAX_WINDOW);
                                            }
                                            c.state = 9;
                                        }
                                        break;
                                    case 7:
                                        if (slowStartExit) {
                                            Ipv4Parser.Packet q = buildPendingPacket(c);
                                            if (q != null)
                                                output.handle(new DynamicBuffer(q, q.getOffset(), q.position2(), q.position2()));
                                            return;
                                        }
                                        break;
                                    case 8:
                                        if (slowStartExit) {
                                            remove(c);
                                            return;
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }
                        updateWindow(c, pkt, m, f, fired);
                    }
                }
            }
        } catch (MessageException e) {
            e.printStackTrace();
        }
    }

    /**
     * Answers a segment with a reset, but never answers a reset. With ACK, the reset's sequence
     * number is the peer's ack. Without it, RST|ACK acknowledges the segment's end, with a SYN
     * counting one: a SYN at 1000 with no data gives 1001.
     */
    public final void processSegment(StreamSender c, TcpPackets.TcpPacket pkt, int f) {
        try {
            if ((TcpPackets.FLAG_RST & f) == 0) {
                if ((TcpPackets.FLAG_ACK & f) != 0) {
                    Ipv4Parser.Packet q = StreamSender.encodeData(c, pkt, 0, pkt.getHeader().readAcknowledgementNumber(), TcpPackets.FLAG_RST);
                    if (q != null)
                        output.handle(new DynamicBuffer(q, q.getOffset(), q.position2(), q.position2()));
                } else {
                    if ((TcpPackets.FLAG_SYN & f) != 0) {
                        pkt.getHeader().setPayloadLength(pkt.getHeader().getPayloadLength() + 1);
                    }
                    Ipv4Parser.Packet q = StreamSender.encodeData(c, pkt,
                            (int) (ByteUtils.unsignedInt(pkt.getHeader().getSequenceNumber()) + ByteUtils.unsignedInt(pkt.getHeader().getPayloadLength())),
                            0, TcpPackets.FLAG_RST | TcpPackets.FLAG_ACK);
                    if (q != null)
                        output.handle(new DynamicBuffer(q, q.getOffset(), q.position2(), q.position2()));
                }
            }
        } catch (MessageException e) {
            e.printStackTrace();
        }
    }

    /**
     * Hands each pending segment to listener in order and empties the list.
     */
    public final void flushPending(StreamSender c) {
        ListIterator<BaseBuffer> it = c.pendingSegments.listIterator();
        while (it.hasNext()) {
            BaseBuffer d = it.next();
            listener.matchWithPayload(c.localPort, c.peerPort, c.peerId, c.kind, d);
            it.remove();
        }
    }

    /**
     * In state 3 or above, the state-0 segment from FlagTable goes out before removal. Always
     * returns null, so callers can drop their reference.
     */
    public final StreamSender closeConnection(StreamSender c) {
        if (c.state >= 3) {
            c.state = 0;
            transmit(c);
        }
        remove(c);
        return null;
    }

    /**
     * Sends as many segments as the windows allow, looping while sendChunk reports more.
     */
    public final void transmit(StreamSender c) {
        boolean resetOnNew = false;
        StreamSender.SendResult r;
        if ((c.flags & 0x40000) != 0 ||
                c.highestAcked == c.nextSeq) {
            resetOnNew = true;
        }
        // After pacingDelay idle with nothing outstanding (or with 0x40000), cwnd shrinks to the
        // restart window but never grows. That window is two segments, or with largeInitialWindow
        // four segments capped at 4380 and at least two; mss 1460 gives 4380.
        if (resetOnNew && Defaults.currentTimeMillis() - c.startTime >= c.pacingDelay) {
            long b = c.mss * 2;
            if (Defaults.largeInitialWindow) {
                b = c.mss * 4;
                if (b > 4380) {
                    b = 4380;
                }
                if (b < c.mss * 2) {
                    b = c.mss * 2;
                }
            }
            if (b > c.cwnd) {
                b = c.cwnd;
            }
            c.cwnd = b;
        }
        c.flags &= ~0x40000;
        do {
            // l counts bytes sent past nextSeq. dD is the usable window, the smaller of peakRate
            // and cwnd.
            int l = (int) (ByteUtils.unsignedInt(c.sendSeq) - ByteUtils.unsignedInt(c.nextSeq));
            long dD = c.peakRate;
            if (SequenceComparator.isGreaterLong(c.peakRate, c.cwnd))
                dD = c.cwnd;
            int f = FlagTable.FLAGS[c.state];
            if ((c.flags & 0x800) != 0) {
                f |= TcpPackets.FLAG_FIN;
            }
            if ((c.flags & 0x400) != 0) {
                f |= TcpPackets.FLAG_SYN;
            }
            // With 0x20000, a zero window counts as one byte so a probe goes out, and FIN is held
            // while data remains. A nonzero window sets the PERSIST timer to 0 and resets dupAckCount.
            if ((c.flags & 0x20000) != 0) {
                if (dD == 0L) {
                    if (l < c.getBytesInFlight()) {
                        f &= ~TcpPackets.FLAG_FIN;
                    }
                    dD = 1L;
                } else {
                    c.setEventTime(Timeouts.PERSIST, 0L);
                    c.dupAckCount = 0;
                }
            }
            long cbs = c.getBytesInFlight();
            if (SequenceComparator.isGreaterLong(c.getBytesInFlight(), dD)) {
                cbs = dD;
            }
            // Example: 10000 bytes queued, window 5840 and 2920 already sent give avail 2920.
            long avail = cbs - l;
            // A SYN already sent takes one sequence number that is not data, so l drops by one and
            // avail grows by one. Outside state 3 the SYN is not repeated.
            if ((TcpPackets.FLAG_SYN & f) != 0 &&
                    SequenceComparator.isGreater(c.sendSeq, c.nextSeq)) {
                if (c.state != 3) {
                    f &= ~TcpPackets.FLAG_SYN;
                }
                l--;
                avail += 1L;
            }
            if ((TcpPackets.FLAG_SYN & f) != 0 && (c.flags & 0x08) != 0) {
                avail = 0L;
                f &= ~TcpPackets.FLAG_FIN;
            }
            // With nothing sendable and a zero window on an established flow, sendSeq is rewound
            // to nextSeq and backOff runs unless the PERSIST timer is set.
            if (avail <= 0L) {
                avail = 0L;
                if (dD == 0L && c.isEstablished()) {
                    c.setEventTime(Timeouts.RETRANSMIT, 0L);
                    c.dupAckCount = 0;
                    c.sendSeq = c.nextSeq;
                    if (!c.isEventSet(Timeouts.PERSIST)) {
                        c.backOff();
                    }
                }
            }
            // FIN only goes with the last queued byte.
            if (SequenceComparator.isLess(
                    (int) (ByteUtils.unsignedInt(c.sendSeq) + avail),
                    (int) (ByteUtils.unsignedInt(c.nextSeq) + c.getBytesInFlight()))) {
                f &= ~TcpPackets.FLAG_FIN;
            }
            long win = ByteUtils.unsignedShort(Defaults.maxWindow);
            decide:
            {
                // A segment is sent when a full segment fits, or when all that is left fits (with
                // resetOnNew or 0x04, unless 0x1000). It is also sent when probing, when half the
                // largest window is free, or when resending below highestAcked.
                if (avail > 0L) {
                    if (avail >= c.availableWindow()) {
                        r = c.sendChunk(f, avail, false, l, win);
                        break decide;
                    }
                    if ((resetOnNew || (c.flags & 0x04) != 0) && l + avail >= c.getBytesInFlight() &&
                            (c.flags & 0x1000) == 0) {
                        r = c.sendChunk(f, avail, false, l, win);
                        break decide;
                    }
                    if ((c.flags & 0x20000) != 0) {
                        r = c.sendChunk(f, avail, false, l, win);
                        break decide;
                    }
                    if (avail >= c.sendTimeMark / 2L && c.sendTimeMark != 0L) {
                        r = c.sendChunk(f, avail, false, l, win);
                        break decide;
                    }
                    if (SequenceComparator.isLess(c.sendSeq, c.highestAcked)) {
                        r = c.sendChunk(f, avail, false, l, win);
                        break decide;
                    }
                }
                // Send a window update when the advertised window would grow enough.
                if (win > 0L && (c.flags & 0x400) == 0 && (c.flags & 0x02) == 0 && !c.isFinished()) {
                    long room = Math.min(win, (long) ByteUtils.unsignedShort(Defaults.maxWindow) << c.windowShift);
                    int cbnext;
                    if (SequenceComparator.isGreater(c.sackLimit, c.baseSeq)) {
                        cbnext = (int) (ByteUtils.unsignedInt(c.sackLimit) - ByteUtils.unsignedInt(c.baseSeq));
                        room -= cbnext;
                    } else {
                        cbnext = 0;
                    }
                    // A window update goes out only if the advertised value changes in scaled
                    // units and at least two segments of room open, e.g. shift 0, mss 1460 and
                    // room 3000 qualify.
                    if (cbnext >> c.windowShift != (cbnext + room) >> c.windowShift && room >= c.mss * 2) {
                        r = c.sendChunk(f, avail, false, l, win);
                        break decide;
                    }
                }
                if ((c.flags & 0x01) != 0) {
                    r = c.sendChunk(f, avail, false, l, win);
                } else if ((TcpPackets.FLAG_RST & f) == 0 &&
                        ((TcpPackets.FLAG_SYN & f) == 0 || (c.flags & 0x400) != 0)) {
                    if (SequenceComparator.isGreater(c.ackBase, c.nextSeq)) {
                        r = c.sendChunk(f, avail, false, l, win);
                    } else if ((TcpPackets.FLAG_FIN & f) != 0 &&
                            ((c.flags & 0x10) == 0 || c.sendSeq == c.nextSeq)) {
                        r = c.sendChunk(f, avail, false, l, win);
                    } else {
                        if (!c.sentQueue.isEmpty() &&
                                !c.isEventSet(Timeouts.RETRANSMIT) &&
                                !c.isEventSet(Timeouts.PERSIST)) {
                            c.dupAckCount = 0;
                            c.backOff();
                        }
                        r = null;
                    }
                } else {
                    r = c.sendChunk(f, avail, false, l, win);
                }
            }
            if (r == null)
                return;
            Ipv4Parser.Packet last = r.packet;
            if (last != null)
                output.handle(new DynamicBuffer(last, last.getOffset(), last.position2(), last.position2()));
        } while (r.hasMore);
    }
}

/*
 * Paces outbound mesh data for one local and remote id pair and mesh key, numbering packets by
 * payload bytes and limiting what is sent to cwnd bytes past sendBase. createPacket stamps
 * sequence and ack values and appends data packets to sendQueue. collectReady sends new packets
 * that fit the window, and collectNext resends already sent ones from the queue front. advanceBase
 * handles an ack: it takes an RTT sample, trims acknowledged packets and rearms or clears timer
 * slot 0. onAck and changeState adjust cwnd and ssthresh, and flag 0x400000 stops cwnd growth.
 */
package io.evnera.absolut.flow;

import io.evnera.absolut.packet3.BasePacket;
import io.evnera.absolut.packet3.MeshDataPacket;
import io.evnera.absolut.packet3.MeshKeyPacket;
import io.evnera.absolut.timing.Tuning;
import io.evnera.absolut.timing.state.SessionState;
import io.evnera.absolut.sender.SequenceComparator;
import io.evnera.absolut.util.ByteUtils;
import io.evnera.absolut.buffer.BaseBuffer;
import io.evnera.absolut.net.field.BytesField;
import io.evnera.absolut.net.field.IntField;
import io.evnera.absolut.net.field.LongField;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

public final class SendWindow {
    private long rttVariance;
    /**
     * Sequence of the packet whose round trip is being timed; advanceBase completes the sample
     * once an ack passes it.
     */
    private int pendingSeq;
    public byte packetType;
    public int phase = 0;
    /**
     * Copied back into ssthresh by changeState code 2, along with savedCwnd and savedResumePoint.
     */
    long savedSsthresh;
    public long ssthresh;
    int savedResumePoint;
    long minRto;
    short backoffCount;
    /**
     * Start of the window, set from each ack in advanceBase; windowEnd is this plus cwnd.
     */
    int sendBase;
    /**
     * End sequence of the furthest packet collectReady has sent; collectNext resends nothing
     * beyond it.
     */
    int highestSent;
    private SessionState sessionState;
    boolean active;
    /**
     * Packets in sequence order from createPacket, kept until an ack moves sendBase past their
     * start.
     */
    LinkedList<MeshDataPacket> sendQueue;
    short dupAcks;
    /**
     * Window size in sequence units (bytes, or 1 per empty packet), added to sendBase to get the
     * end of the window.
     */
    public long cwnd;
    private Long localId;
    Long remoteId;
    /**
     * Smoothed RTT; while it still equals Tuning.initialSrtt, advanceBase treats the next sample
     * as the first.
     */
    long srtt;
    /**
     * Retransmission timeout loaded into timer slot 0 when it is armed.
     */
    long rto;
    /**
     * Bit 0x400000 stops cwnd growth in onAck, 0x800000 makes changeState code 2 set 0x400000,
     * changeState code 2 clears 0x2000, and resetProbe clears bit 1.
     */
    public int flags;
    LinkedList<MeshDataPacket> pendingQueue;
    long savedCwnd;
    private int nextSeq;
    /**
     * Two timer slots holding durations; a slot counts as active while its value is positive and
     * zero means stopped.
     */
    long[] timers;
    /**
     * Set to highestSent by changeState code 4 and restored from savedResumePoint by code 2.
     */
    int resumePoint;
    int meshKey;
    /**
     * Copied into meshAck of every data packet as it is built or sent.
     */
    int windowSeq;
    /**
     * Time the current RTT sample began; zero means no sample is running.
     */
    long rttSampleStart;
    long undoDeadline;

    public SendWindow(long localId, long remoteId, int meshKey, byte packetType) {
        this.sendQueue = new LinkedList<>();
        this.pendingQueue = new LinkedList<>();
        this.phase = 1;
        this.nextSeq = 0;
        this.sendBase = 0;
        this.windowSeq = 0;
        this.timers = new long[2];
        this.dupAcks = 0;
        this.rttSampleStart = 0L;
        this.srtt = Tuning.initialSrtt;
        this.rto = Tuning.doubleUnit;
        this.minRto = Tuning.doubleUnit;
        this.flags = 0;
        this.resumePoint = 0;
        this.highestSent = 0;
        this.cwnd = 0L;
        this.ssthresh = 0L;
        this.localId = localId;
        this.remoteId = remoteId;
        this.meshKey = meshKey;
        this.packetType = packetType;
        // SessionState gets this window, and onAck and changeState write lastAck and ackedBytes
        // into it.
        this.sessionState = new SessionState(this);
        // These assignments replace the zeros set just above, so cwnd starts at ten times the
        // unsigned value of 8192 and ssthresh at 16384.
        this.ssthresh = 16384L;
        this.cwnd = 10L * ByteUtils.unsignedInt(8192);
        this.active = false;
    }

    /**
     * Code 8 builds a data packet, code 9 a key packet and code 10 an empty data packet; any other
     * code gives null. Only codes 8 and 10 are queued and advance nextSeq. Code 8 with a null
     * payload is neither queued nor given a payload.
     */
    public final BasePacket createPacket(byte type, BaseBuffer payload) {
        BasePacket rpkt;
        switch (type) {
            case 8:
                rpkt = new MeshDataPacket();
                ((MeshDataPacket) rpkt).meshKey = new IntField(0, this.meshKey);
                ((MeshDataPacket) rpkt).meshSeq = new IntField(0, this.nextSeq);
                ((MeshDataPacket) rpkt).meshAck = new IntField(0, this.windowSeq);
                // Without a payload the packet takes no sequence space, so the next packet reuses
                // this nextSeq.
                if (payload != null) {
                    ((MeshDataPacket) rpkt).packet = new BytesField(0, payload.array());
                    // nextSeq advances by payload.position(); with 100 bytes at seq 500, the next
                    // packet starts at 600.
                    this.nextSeq += payload.position();
                    // Appending keeps sendQueue in sequence order, which the front-to-back scans
                    // in collectReady, collectNext and advanceBase depend on.
                    this.sendQueue.addLast((MeshDataPacket) rpkt);
                }
                break;
            case 9:
                rpkt = new MeshKeyPacket();
                ((MeshKeyPacket) rpkt).meshKey = new IntField(0, this.meshKey);
                // Key packets carry no sequence number and are never queued, so the window does
                // not govern them.
                if (payload != null) {
                    ((MeshKeyPacket) rpkt).packet = new BytesField(0, payload.array());
                }
                break;
            case 10:
                rpkt = new MeshDataPacket();
                ((MeshDataPacket) rpkt).setId(10);
                ((MeshDataPacket) rpkt).meshKey = new IntField(0, this.meshKey);
                ((MeshDataPacket) rpkt).meshSeq = new IntField(0, this.nextSeq);
                ((MeshDataPacket) rpkt).meshAck = new IntField(0, this.windowSeq);
                // An empty packet takes one sequence number, matching the length of 1 that
                // collectReady and collectNext give to packets without a payload.
                ++this.nextSeq;
                this.sendQueue.addLast((MeshDataPacket) rpkt);
                break;
            default:
                rpkt = null;
        }

        if (rpkt != null) {
            // Data and key packets both get the pair's ids here, so the switch above does not need
            // to set them.
            rpkt.sourceUid = new LongField(0, this.localId.longValue());
            rpkt.destUid = new LongField(0, this.remoteId.longValue());
        }

        return rpkt;
    }

    /**
     * Sends queued packets that start at or after highestSent and end within the window. It stops
     * at the first packet that does not fit, so send order is kept. highestSent is raised to the
     * highest end sent.
     */
    public final List<MeshDataPacket> collectReady() {
        List<MeshDataPacket> sending = new ArrayList<>();
        long base = this.sendBase;
        long windowEnd = this.cwnd + base;

        ListIterator<MeshDataPacket> iter = this.sendQueue.listIterator();
        while (iter.hasNext()) {
            MeshDataPacket pkt = iter.next();
            // A packet starting below highestSent was already sent and is skipped here; resending
            // it is left to collectNext.
            if (pkt.meshSeq.getValue() < this.highestSent) {
                continue;
            }

            long startSeq = pkt.meshSeq.getValue();
            // With sendBase 0 and cwnd 81920 the window ends at 81920, so a 100-byte packet at seq
            // 600 ends at 700 and fits.
            long endSeq = startSeq + (long) (pkt.packet != null && pkt.packet.getValue() != null ? pkt.packet.getValue().length : 1);
            if (!SequenceComparator.isLessEqualLong(endSeq, windowEnd)) {
                // Stopping at the first packet that does not fit, rather than skipping it, keeps
                // later packets from going out ahead of it.
                break;
            }

            // The ack is refreshed at send time so it reports the current windowSeq, not the value
            // when the packet was built.
            pkt.meshAck = new IntField(0, this.windowSeq);
            if (SequenceComparator.isGreater((int) endSeq, this.highestSent)) {
                this.highestSent = (int) endSeq;
            }
            sending.add(pkt);
        }

        if (!sending.isEmpty()) {
            MeshDataPacket pkt = sending.get(0);
            // start an RTT sample on the first packet carrying data
            if (pkt.packet != null && pkt.packet.getValue() != null && pkt.packet.getValue().length > 0 && this.rttSampleStart == 0L) {
                this.rttSampleStart = Tuning.now();
                this.pendingSeq = pkt.meshSeq.getValue();
            }

            // A running retransmission timer is left alone, and a fresh one also resets
            // backoffCount.
            if (!this.isTimerActive((short) 0)) {
                this.backoffCount = 0;
                this.timers[0] = this.rto;
            }

            this.resetProbe();
        }

        return sending;
    }

    /**
     * Handles a cumulative ack: it completes any RTT sample, moves sendBase, drops packets that
     * start below it and rearms or stops timer slot 0.
     */
    public final void advanceBase(int meshAck) {
        // The sample counts only once the ack passes the timed packet's sequence, so acks of
        // earlier data do not end it.
        if (this.rttSampleStart > 0L && SequenceComparator.isGreater(meshAck, this.pendingSeq)) {
            long elapsed = Tuning.now() - this.rttSampleStart;
            long delta2;
            // update the smoothed RTT and its variance from the sample
            if (this.srtt != Tuning.initialSrtt) {
                delta2 = Math.abs(this.srtt - elapsed);
                // Variance moves a quarter and srtt an eighth toward the sample; with srtt 200,
                // variance 40 and a 280 sample, variance becomes 40-10+20=50 and srtt
                // 200-25+35=210.
                this.rttVariance = this.rttVariance - (this.rttVariance >> 2) + (delta2 >> 2);
                this.srtt = this.srtt - (this.srtt >> 3) + (elapsed >> 3);
            } else {
                // First sample: srtt takes it whole and the variance is set to half of it.
                this.srtt = elapsed;
                this.rttVariance = elapsed / 2L;
            }

            this.rttSampleStart = 0L;
            this.backoffCount = 0;
            this.rto = this.computeRto();
            // The lower bound wins over the upper one; with srtt 210, variance 50 and elapsed 280,
            // computeRto gives 260, which is raised to 282.
            if (this.rto < Math.max(this.minRto, elapsed + 2L)) {
                this.rto = Math.max(this.minRto, elapsed + 2L);
            } else if (this.rto > Tuning.quintupleUnit) {
                this.rto = Tuning.quintupleUnit;
            }
        }

        this.sendBase = meshAck;

        // The for update removes each packet that did not break out, so the first packet starting
        // at or past sendBase and everything after it are kept.
        for (ListIterator<MeshDataPacket> iter = this.sendQueue.listIterator(); iter.hasNext(); iter.remove()) {
            MeshDataPacket pkt = iter.next();
            if (pkt.meshSeq.getValue() >= this.sendBase) {
                break;
            }
        }

        // The timer stops when nothing is queued or every sent byte is acknowledged; otherwise it
        // restarts with the new rto.
        if (this.sendQueue.size() == 0 || this.sendBase == this.highestSent) {
            this.timers[0] = 0L;
        } else {
            this.timers[0] = this.rto;
        }

    }

    /**
     * Keeps pendingQueue sorted by sequence and ignores a packet whose sequence is already
     * present.
     */
    public final void insertPending(MeshDataPacket pkt) {
        int index = 0;
        ListIterator<MeshDataPacket> iter = this.pendingQueue.listIterator();

        MeshDataPacket npkt;
        // index ends at the first entry with a sequence at or above the new one, or at the list
        // size when every entry is smaller.
        for (npkt = null; iter.hasNext(); ++index) {
            npkt = iter.next();
            if (npkt.meshSeq.getValue() >= pkt.meshSeq.getValue()) {
                break;
            }
        }

        // With entries 100 and 300, a packet at 200 goes to index 1 and a packet at 300 is dropped
        // as a duplicate.
        if (npkt == null || npkt.meshSeq.getValue() != pkt.meshSeq.getValue()) {
            this.pendingQueue.add(index, pkt);
        }

    }

    /**
     * Code 1 grows cwnd unless flag 0x400000 is set. ackedBytes is the unsigned distance from
     * sendBase to the packet's ack, cast back to int.
     */
    public final void onAck(MeshDataPacket pkt, int code) {
        // With sendBase 1000 and an ack of 1500, ackedBytes is 500.
        this.sessionState.ackedBytes = (int) (ByteUtils.unsignedInt(pkt.meshAck.getValue()) - ByteUtils.unsignedInt(this.sendBase));
        this.sessionState.lastAck = pkt.meshAck.getValue();
        // slow start below ssthresh, congestion avoidance above it
        if (code == 1 && (this.flags & 0x400000) == 0) {
            if (SequenceComparator.isGreaterLong(this.cwnd, this.ssthresh)) {
                // Above ssthresh each ack adds 8192 squared divided by cwnd, about one 8192 unit
                // per window; at cwnd 81920 that is 819.
                long increment = Math.max(67108864L / this.cwnd, 1L);
                if (increment > 0L) {
                    this.cwnd += increment;
                }
            } else {
                // At or below ssthresh each ack adds a full 8192.
                this.cwnd += 8192L;
            }
        }

    }

    public final void setTimer(short kind, long duration) {
        this.timers[kind] = duration;
    }

    public final boolean isTimerActive(short kind) {
        return this.timers[kind] > 0L;
    }

    /**
     * Resends from the queue front only packets ending within both the window and highestSent,
     * and stops at the first that fails. Slot 0 is armed even when nothing is sent.
     */
    public final List<MeshDataPacket> collectNext() {
        List<MeshDataPacket> sending = new ArrayList<>();
        long base = this.sendBase;
        long windowEnd = this.cwnd + base;

        ListIterator<MeshDataPacket> it = this.sendQueue.listIterator();
        while (it.hasNext()) {
            MeshDataPacket pkt = it.next();
            long startSeq = pkt.meshSeq.getValue();
            int length = 1;
            if (pkt.packet != null && pkt.packet.getValue() != null) {
                length = pkt.packet.getValue().length;
            }
            long endSeq = startSeq + (long) length;
            // The highestSent bound limits this to packets already sent once; with highestSent
            // 700, a packet ending at 800 stops the scan.
            if (!SequenceComparator.isLessEqualLong(endSeq, windowEnd) || !SequenceComparator.isLessEqualLong(endSeq, this.highestSent)) {
                break;
            }

            pkt.meshAck = new IntField(0, this.windowSeq);
            sending.add(pkt);
        }

        // Unlike collectReady, arming the timer here leaves backoffCount unchanged.
        if (!this.isTimerActive((short) 0)) {
            this.timers[0] = this.rto;
        }

        if (!sending.isEmpty()) {
            this.resetProbe();
        }

        return sending;
    }

    public final void changeState(MeshDataPacket pkt, int code) {
        switch (code) {
            case 1:
                this.dupAcks = 0;
                this.flags &= ~0x400000;
                // ssthresh becomes half of cwnd rounded down to 8192 units, at least two; cwnd
                // 81920 gives 40960, and cwnd drops to one unit.
                this.ssthresh = Math.max(2L, this.cwnd / 2L / 8192L) * 8192L;
                this.cwnd = 8192L;
                break;
            case 2:
                // Code 2 restores the saved window values and clears flag 0x2000 and the
                // undo deadline.
                this.cwnd = this.savedCwnd;
                this.ssthresh = this.savedSsthresh;
                this.resumePoint = this.savedResumePoint;
                if ((this.flags & 0x800000) != 0) {
                    this.flags |= 0x400000;
                }

                this.flags &= ~0x2000;
                this.undoDeadline = 0;
                break;
            case 4:
                this.resumePoint = this.highestSent;
                break;
            default:
                break;
        }

        // pkt may be null, and then lastAck keeps its old value.
        if (pkt != null) {
            this.sessionState.lastAck = pkt.meshAck.getValue();
        }

        // half is worked out after the first switch, from the cwnd as it stands now.
        long half = Math.max(this.cwnd / 2L / 8192L, 2L) * 8192L;
        switch (code) {
            case 4:
                // ssthresh is lowered only on entering the 0x400000 state, so repeated code 4
                // calls do not keep halving it.
                if ((this.flags & 0x400000) == 0) {
                    this.ssthresh = half;
                }

                this.flags |= 0x400000;
                break;
            default:
                break;
        }

    }

    public final void resetProbe() {
        // -2 is the mask ~1, so only bit 1 of flags is cleared.
        this.flags &= -2;
        if (this.isTimerActive((short) 1)) {
            this.timers[1] = 0L;
        }

    }

    public final boolean isClosing() {
        // The constructor sets phase 1, so a new window is not closing.
        return this.phase > 1;
    }

    final long computeRto() {
        return this.srtt + this.rttVariance;
    }
}

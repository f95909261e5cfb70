/*
 * Holds the state of one TCP or UDP flow and builds outgoing TCP/IPv4 segments from it. sendChunk
 * takes queued bytes from sentQueue through takeSegment, adds options, fills in the sequence, ack
 * and window fields, then moves sendSeq, highestSent and the timers forward. buildHandshake builds
 * the SYN-ACK and buildResponse builds bare ACK or RST replies. Received segments pass through
 * reassemble, which keeps them in sequence order; deliverReassembled then moves contiguous payload
 * into pendingSegments. updateRtt, handleEvent, backOff, updateCongestion and applyRateEvent all
 * read and write srtt, rttvar, cwnd, ssthresh, backoffCount and the flag bits, and eventTimes
 * holds the timer values that isEventSet reads.
 */
package io.evnera.absolut.sender;

import io.evnera.absolut.config.Defaults;
import io.evnera.absolut.config.Timeouts;
import io.evnera.absolut.config.state.Tracker;
import io.evnera.absolut.util.ByteUtils;
import io.evnera.absolut.buffer.BaseBuffer;
import io.evnera.absolut.buffer.DynamicBuffer;
import io.evnera.absolut.error.MessageException;
import io.evnera.absolut.config.Flags;
import io.evnera.absolut.h.e.ipv4.Ipv4Parser.Ipv4Builder;
import io.evnera.absolut.h.e.ipv4.Ipv4Parser.Packet;
import io.evnera.absolut.h.e.ipv4.TcpPackets;
import io.evnera.absolut.h.e.ipv4.TcpPackets.TcpOption;
import io.evnera.absolut.h.e.ipv4.TcpPackets.TcpPacket;
import io.evnera.absolut.h.e.ipv4.TcpPackets.TcpPacketBuilder;
import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.ListIterator;

public final class StreamSender {

	/**
	 * Pairs the built packet, which is null when building failed, with hasMore. sendChunk passes
	 * on the caller's hasMore and forces it to true when the payload had to be cut down to fit the
	 * mss.
	 */
	public final class SendResult {
		boolean hasMore;
		Packet packet;
		
		public SendResult(boolean hasMore, Packet packet) {
			this.hasMore = hasMore;
			this.packet = packet;
		}
	}

	/**
	 * Only the TCP branch of the constructor creates this, so it stays null for other kinds.
	 */
	public Tracker congestionState;

	int localAddress;
	public short localPort;

	public int peerAddress;
	public short peerPort;

	/**
	 * Set to baseSeq each time sendChunk builds a packet.
	 */
	public int lastAckSent;
	public int recoverPoint = 0;
	long sendWindow;
	public int sendSeq;
	/**
	 * Next receive sequence number expected. deliverReassembled advances it, and it is sent as the
	 * ack number.
	 */
	public int baseSeq;
	/**
	 * Highest right edge, baseSeq plus window, advertised so far. sendChunk uses it to keep the
	 * window from shrinking.
	 */
	public int advertisedEdge;
	/**
	 * Highest sequence number sent. handleEvent can rewind sendSeq below it, and applyRateEvent
	 * type 4 moves sendSeq back up to it.
	 */
	public int highestSent;
	public int sendUrgentPoint;

	public long cwnd;
	public long ssthresh;
	long lastReceiveTime = 0;
	/**
	 * The constructor sets 1 for TCP. isEstablished treats 4 and above as established, and
	 * isFinished treats 10 and above as finished.
	 */
	public int state = 0;
	public short mss = (short) Defaults.maxPayload;
	/**
	 * Bit set shared across the class. Bit 8 turns off all options in sendChunk and effectiveMss.
	 * Bits 0x20, 0x80 and 0x100 gate the window scale and timestamp options. Bits 0x100000 to
	 * 0x800000 hold the recovery state that handleEvent saves and applyRateEvent restores.
	 */
	public int flags = 0;
	/**
	 * Used only by buildHandshake. Bit 1 turns off all options, bit 2 adds window scale and bit 4
	 * adds a timestamp.
	 */
	public byte optionFlags = 0;
	public int windowUpdateSeq;
	public int sendUnacked;
	public int initialRecvSeq;
	public int recvUrgentPoint;
	long retransmitTimeout = Timeouts.SHORT_TIMEOUT;
	public int initialSendSeq = 1;
	public long lastActivityMillis;

	public byte kind;
	/**
	 * Indexed by the Timeouts event constants. A value above zero means the timer is armed and
	 * zero means it is off.
	 */
	public long[] eventTimes = new long[Timeouts.TIMER_COUNT];
	public long windowBytes;
	long establishedTime;
	int timeoutDeadline;

	int windowUpdateAck = 0;
	short backoffCount;
	short dupAcks;
	byte limitedSent;
	int rttSeq;

	private int savedRecover;
	/**
	 * Copied on the first RETRANSMIT expiry so that applyRateEvent type 4 can put them back.
	 */
	private long savedCwnd, savedSsthresh;

	public long handshakeTimestamp;
	public long tsOffset;
	public long tsEcho;
	public long tsEchoTime;

	long rttStartTime = 0;
	public byte scaleShift = 0;

	/**
	 * Bytes queued for sending. ackBytes trims acknowledged bytes from the front, and takeSegment
	 * copies from it by offset.
	 */
	LinkedList<BaseBuffer> sentQueue = new LinkedList<>();
	/**
	 * In-order received payload, appended through queueSegment.
	 */
	LinkedList<BaseBuffer> pendingSegments  = new LinkedList<>();
	/**
	 * Received segments that cannot be delivered yet, kept sorted by sequence number.
	 */
	LinkedList<TcpPacket> reassemblyQueue = new LinkedList<>();
	
	byte windowShift = 0;
	/**
	 * Scaled estimate. updateRtt stores the first sample shifted left by 5, so 100 becomes 3200.
	 */
	private long srtt = Timeouts.ZERO;
	private long rttvar = ((Timeouts.SHORT_TIMEOUT - Timeouts.ZERO) << 4) / 4;
	private long bestRtt;
	private long minRetransmitTimeout = Timeouts.SHORT_TIMEOUT;

	public byte requestedRecvScale = 0;
	public byte requestedSendScale = 0;
	int bytesAcked = 0;

	long maxSendWindow = 0;
	long minRtt = 0;
	boolean receiveClosed = false;

	public StreamSender(int localAddress, short localPort, int peerAddress, short peerPort, byte kind) {

		this.localAddress = localAddress;
		this.localPort = localPort;

		this.peerAddress = peerAddress;
		this.peerPort = peerPort;

		// cwnd and ssthresh start at the largest scaled window, so slow start is not limited at
		// first.
		this.cwnd = ByteUtils.unsignedShort(Defaults.maxWindow) << Defaults.maxWindowShift;
		this.ssthresh = ByteUtils.unsignedShort(Defaults.maxWindow) << Defaults.maxWindowShift;
		
		this.kind = kind;
		
		// 6 = TCP, 17 = UDP
		if(kind == 6) {
			this.state = 1;
			this.lastReceiveTime = Defaults.currentTimeMillis();
			if(Defaults.cacheEnabled)
				this.flags = 160;
			this.congestionState = new Tracker(this);
		} else if(kind == 17) {
			this.lastActivityMillis = System.currentTimeMillis();
		}
	}

	/**
	 * Copies up to len bytes from sentQueue starting at byte offset off, spanning buffers by
	 * position(). Example: buffers of 100 and 50 with off 120 and len 40 yield 30 bytes. It
	 * returns null when off is past the end.
	 */
	private BaseBuffer takeSegment(int off, long len) {
		// off is rebased as each buffer is passed, so it always measures from the start of the
		// current buffer.
		ListIterator<BaseBuffer> it = sentQueue.listIterator();
		BaseBuffer seg = null;
		
		while(it.hasNext()) {
			BaseBuffer buf = it.next();
			
			// A buffer that ends at or before off adds nothing; its length is subtracted from off.
			if(buf.position() <= off) {
				off -= buf.position();
			} else {
				int count = buf.position() - off;
				
				if(count >= len)
					count = (int) len;
				
				if(seg == null)
					seg = new DynamicBuffer(buf, off, count, count);
				else
					seg.append(buf, off, count);
					
				// Only the first piece starts partway into a buffer; later buffers are read from
				// their start.
				off = 0;
				if((len -= count) <= 0)
					break;
			}
		}
		
		return seg;
	}

	/**
	 * Builds a bare ACK or RST. With a packet, its addresses and ports are swapped for the reply.
	 * With packet null, the fields of conn are used and flags are forced to ACK, so conn must not
	 * be null then. An RST carries a zero window.
	 */
	public static Packet buildResponse(StreamSender conn, TcpPacket packet, int ackNumber, int seqNumber, int flags) {

		try {

			short windowField = 0;
			int window = 0;
			if (conn != null) {
				if ((TcpPackets.FLAG_RST & flags) == 0) {
					window = ByteUtils.unsignedShort(Defaults.maxWindow);
					if (window > (ByteUtils.unsignedShort(Defaults.maxWindow) << conn.windowShift))
						window = ByteUtils.unsignedShort(Defaults.maxWindow) << conn.windowShift;
				}
			}

			// A timestamp needs a connection with bit 8 clear, and is added only if bit 0x100 is
			// also set.
			boolean addTimestamp = conn != null ? (conn.flags & 8) == 0 : false;
			int srcAddr = 0;
			int dstAddr = 0;
			short srcPort = 0;
			short dstPort = 0;
			if (packet == null) {

				srcAddr = conn.peerAddress;
				dstAddr = conn.localAddress;
				srcPort = conn.peerPort;
				dstPort = conn.localPort;
				flags = TcpPackets.FLAG_ACK;

			} else {
				
				srcAddr = packet.getDestinationAddress();
				dstAddr = packet.getSourceAddress();
				srcPort = packet.getHeader().readDestinationPort();
				dstPort = packet.getHeader().readSourcePort();
			
			}
			
			TcpPacketBuilder hBuilder = new TcpPacketBuilder();
			hBuilder.setDestinationAddress(dstAddr).setSourceAddress(srcAddr)
					.setDestinationPort(dstPort).setSourcePort(srcPort)
					.setSequenceNumber(seqNumber)
					.setAcknowledgementNumber(ackNumber);

			if (addTimestamp && (conn.flags & 0x100) != 0) {
				// timestamp option (kind 8)
				ByteBuffer buf = ByteBuffer.allocate(8);
				buf.putInt((int) (Defaults.currentTimeMillis() + conn.tsOffset));
				buf.putInt((int) conn.tsEcho);
				hBuilder.addOption(new TcpOption(Byte.valueOf((byte) 8),
							Byte.valueOf((byte) TcpOption.getKindLength((byte) 8)),
							buf.array()));
			}

			if ((TcpPackets.FLAG_ACK & flags) != 0)
				hBuilder.setAck(true);

			if ((TcpPackets.FLAG_RST & flags) != 0)
				hBuilder.setRst(true);

			if (conn == null) {

				windowField = (short) window;
				hBuilder.setWindowSize(windowField);

			} else {

				// The window is sent right-shifted by windowShift. For example 65535 with a shift
				// of 2 is sent as 16383.
				windowField = (short) (window >> conn.windowShift);
				hBuilder.setWindowSize(windowField);

			}

			TcpPacket segment = (TcpPacket) hBuilder.build();
			Packet reply = null;
			if (segment != null) {
				
				Ipv4Builder rBuilder = new Ipv4Builder();
				rBuilder.setDestinationAddress(dstAddr).setSourceAddress(srcAddr)
						.setFlags((byte) 2).setTtl((short) -1)
						.setProtocol((byte) 6)
						.setPayload(segment.array(), 0, segment.position());

				reply = rBuilder.build();
			}

			return reply;
		} catch (MessageException ex) {
			// When building fails, the stack trace is printed and null is returned.
			ex.printStackTrace();
		}

		return null;
	}

	private static int sizeToBlocks(int size) {

		// For example an input of 4 gives 4 and an input of 3 gives 12. effectiveMss uses these
		// results as option space.
		return (4 * ((size / 4) + (size % 4)));
	}

	/**
	 * Consumes segments from the head of reassemblyQueue only while each starts exactly at baseSeq,
	 * and advances baseSeq by its payload length. It returns 0 before the connection is established,
	 * when the queue is empty, or when the head leaves a gap. Otherwise it returns the FIN bit of
	 * the last segment consumed.
	 */
	private int deliverReassembled() {

		int flags = 0;

		try {

			if (!isEstablished())
				return 0;

			if (reassemblyQueue.isEmpty()) {
				return 0;
			}

			ListIterator<TcpPacket> it = reassemblyQueue.listIterator();
			TcpPacket prev = it.next();

			if (prev.getHeader().getSequenceNumber() != baseSeq) {

				flags = 0;

			} else {

				do {

					// The sum is taken on unsigned values and cast back to int, so the sequence
					// wraps past 2^32.
					baseSeq = (int) (ByteUtils.unsignedInt(baseSeq) + prev.getHeader().getPayloadLength());
					byte headerFlags = prev.getHeader().readFlags();
					flags = TcpPackets.FLAG_FIN & headerFlags;

					// Once receiving is closed, data still moves baseSeq forward but its payload
					// is dropped.
					if (!receiveClosed)
						queuePayload(prev);

					it.remove();

					if (!it.hasNext()) {
						break;
					}

					// The loop goes on only while the next queued segment starts exactly at the
					// new baseSeq.
					prev = it.next();
				} while (prev.getHeader().getSequenceNumber() == baseSeq);
			}

			return flags;

		} catch (MessageException ex) {
			ex.printStackTrace();
		}
		
		return flags;
	}

	private long computeTimeout() {

		// srtt is scaled by 32, so this is the smoothed RTT plus rttvar. After a first sample of
		// 100, srtt is 3200 and rttvar is 800, which gives 900.
		return (srtt >> 5) + rttvar;
	}

	/**
	 * Adds up mark to position for each buffer, which is the bytes still held.
	 */
	public final long getQueuedBytes() {

		ListIterator<BaseBuffer> it = sentQueue.listIterator();
		long bytes = 0;
		while (it.hasNext()) {

			BaseBuffer segment = it.next();
			bytes += segment.position() - segment.mark();
		}

		return bytes;
	}

	/**
	 * Builds one segment of at most one mss, starting payloadSize bytes into sentQueue at
	 * sentOffset. It then updates the send sequence, timers, window edge and ack state.
	 */
	final SendResult sendChunk(int flags, long payloadSize, boolean hasMore, int sentOffset, long windowSize) {

		TcpPacketBuilder builder = new TcpPacketBuilder();
		builder.setDestinationAddress(localAddress).setSourceAddress(peerAddress)
			   .setDestinationPort(localPort).setSourcePort(peerPort);

		int optLen = 0;
		// Options are added only when bit 8 is clear. optLen adds up their lengths so that payload
		// plus options stays within mss.
		if ((this.flags & 8) == 0) {
			if ((TcpPackets.FLAG_SYN & flags) != 0) {

				// A SYN always starts at initialSendSeq, so a resent SYN reuses the same number.
				sendSeq = initialSendSeq;

				// MSS option (kind 2)
				ByteBuffer buf = ByteBuffer.allocate(2);
				// Advertises the MTU minus 40 bytes for the IPv4 and TCP base headers.
				buf.putShort((short) (Defaults.mtu - 40));
				builder.addOption(new TcpOption(Byte.valueOf((byte) 2), 
							Byte.valueOf((byte) TcpOption.getKindLength((byte) 2)),
							buf.array()));
				optLen += TcpOption.getKindLength((byte) 2);
			}

			if ((TcpPackets.FLAG_SYN & flags) != 0 && (this.flags & 0x20) != 0) {

				// NOP (kind 1) followed by window scale (kind 3)
				builder.addOption(new TcpOption(Byte.valueOf((byte) 1), null, null));
				optLen += 1;

				ByteBuffer buf = ByteBuffer.allocate(1);
				buf.put(requestedRecvScale);
				builder.addOption(new TcpOption(Byte.valueOf((byte) 3),
							Byte.valueOf((byte) TcpOption.getKindLength((byte) 3)),
							buf.array()));
				optLen += TcpOption.getKindLength((byte) 3);
			}

			if ((this.flags & 0x100) != 0 || ((TcpPackets.FLAG_SYN & flags) != 0 && (this.flags & 0x80) != 0)) {

				// timestamp option (kind 8)
				ByteBuffer buf = ByteBuffer.allocate(8);
				buf.putInt((int) (Defaults.currentTimeMillis() + tsOffset));
				buf.putInt((int) tsEcho);
				builder.addOption(new TcpOption(Byte.valueOf((byte) 8),
							Byte.valueOf((byte) TcpOption.getKindLength((byte) 8)),
							buf.array()));
				optLen += TcpOption.getKindLength((byte) 8);
			}
		}


		// For example, with mss 1000, optLen 20 and a request of 3000, the payload becomes 980.
		// hasMore is set and FIN is cleared, so FIN can only go with the last chunk.
		if (payloadSize > mss - optLen) {

			payloadSize = mss - optLen;
			hasMore = true;
			flags &= ~TcpPackets.FLAG_FIN;
		}

		if (payloadSize > 0) {

			BaseBuffer payloadBuffer = takeSegment(sentOffset, payloadSize);

			builder.setPayload(payloadBuffer.array(), 0, payloadBuffer.position());

			// PSH is set when this chunk reaches the end of the queued bytes, except on a SYN.
			if (sentOffset + payloadSize  == getQueuedBytes() && (TcpPackets.FLAG_SYN & flags) == 0) {
				flags |= TcpPackets.FLAG_PSH;
			}
		}

		// Bit 0x10 is set once a FIN has been sent. Resending FIN at highestSent steps back one
		// so the FIN reuses its original sequence number.
		if ((TcpPackets.FLAG_FIN & flags) != 0 && (this.flags & 0x10) != 0 && sendSeq == highestSent)
			sendSeq = (int) (ByteUtils.unsignedInt(sendSeq) - 1);

		// A bare ACK, with no data, SYN or FIN and no persist timer, carries highestSent rather
		// than a sendSeq that may have been rewound.
		if (payloadSize <= 0 && ((TcpPackets.FLAG_SYN | TcpPackets.FLAG_FIN) & flags) == 0 && !isEventSet(Timeouts.PERSIST))
			builder.setSequenceNumber(highestSent);
		else 
			builder.setSequenceNumber(sendSeq);

		builder.setAcknowledgementNumber(baseSeq);

		if ((TcpPackets.FLAG_SYN & flags) != 0)
			builder.setSyn(true);

		if ((TcpPackets.FLAG_ACK & flags) != 0)
			builder.setAck(true);

		if ((TcpPackets.FLAG_FIN & flags) != 0)
			builder.setFin(true);

		if ((TcpPackets.FLAG_RST & flags) != 0)
			builder.setRst(true);

		if ((TcpPackets.FLAG_PSH & flags) != 0)
			builder.setPsh(true);

		if ((TcpPackets.FLAG_URG & flags) != 0)
			builder.setUrg(true);

		// Windows smaller than one mss are advertised as zero, which avoids silly-window updates.
		if (windowSize < mss)
			windowSize = 0;

		// The advertised right edge, baseSeq + window, never moves back before advertisedEdge.
		if (SequenceComparator.isGreater(advertisedEdge, baseSeq) &&
				windowSize < ByteUtils.unsignedInt(advertisedEdge) - ByteUtils.unsignedInt(baseSeq))
			windowSize = ByteUtils.unsignedInt(advertisedEdge) - ByteUtils.unsignedInt(baseSeq);
		
		if (windowSize > (long) ByteUtils.unsignedShort(Defaults.maxWindow) << windowShift)
			windowSize = (long) ByteUtils.unsignedShort(Defaults.maxWindow) << windowShift;

		short windowField;
		// A SYN carries the raw maximum because TCP window scaling does not apply to SYN segments.
		if ((TcpPackets.FLAG_SYN & flags) != 0)
			windowField = Defaults.maxWindow;
		else
			windowField = (short) (windowSize >> windowShift);

		builder.setWindowSize(windowField);

		// Bit 0x80000 records that a zero window was advertised; canDelayAck refuses while it is
		// set.
		if (windowField == 0)
			this.flags |= 0x80000;
		else
			this.flags &= ~0x80000;

		// The urgent pointer is an offset from sendSeq. Once sendSeq reaches or passes
		// sendUrgentPoint, the urgent point is pulled to sendUnacked.
		if (SequenceComparator.isGreater(sendUrgentPoint, sendSeq)) {

			builder.setUrgentPointer((short) (ByteUtils.unsignedInt(sendUrgentPoint) - ByteUtils.unsignedInt(sendSeq)));
			builder.setUrg(true);
		
		} else {
			
			sendUrgentPoint = sendUnacked;
		}

		// With bit 0x20000 set and the PERSIST timer armed, sendSeq stays put and only highestSent
		// can move forward.
		if ((this.flags & 0x20000) != 0 && isEventSet(Timeouts.PERSIST)) {
			
			int seqLength = (int) payloadSize;
			
			if((TcpPackets.FLAG_SYN & flags) != 0)
				seqLength++;
			
			if((flags & TcpPackets.FLAG_FIN) != 0) {
				
				seqLength++;
				this.flags |= 0x10;
			}

			if(SequenceComparator.isGreater((int) (seqLength + ByteUtils.unsignedInt(sendSeq)), highestSent))
				highestSent = (int) (ByteUtils.unsignedInt(sendSeq) + payloadSize);
			
		} else {
			
			// The start sequence is kept before advancing, so RTT timing refers to the first byte
			// of this segment.
			int seq = sendSeq;
			if (((TcpPackets.FLAG_SYN | TcpPackets.FLAG_FIN) & flags) != 0) {

				if ((TcpPackets.FLAG_SYN & flags) != 0)
					sendSeq = (int) (ByteUtils.unsignedInt(sendSeq) + 1);

				if ((flags & TcpPackets.FLAG_FIN) != 0) {
					sendSeq = (int) (ByteUtils.unsignedInt(sendSeq) + 1);
					this.flags |= 0x10;
				}
			}

			sendSeq = (int) (ByteUtils.unsignedInt(sendSeq) + payloadSize);

			if(SequenceComparator.isGreater(sendSeq, highestSent)) {

				highestSent = sendSeq;

				// Only one RTT measurement runs at a time. updateRtt and handleEvent set
				// rttStartTime back to 0.
				if(rttStartTime == 0) {

					rttStartTime = Defaults.currentTimeMillis();
					rttSeq = seq;
				}
			}
			
			// If data is outstanding, the RETRANSMIT timer is armed with retransmitTimeout, which cancels
			// the PERSIST timer. A segment with nothing outstanding and no timer armed starts the
			// backoff instead.
			if (!isEventSet(Timeouts.RETRANSMIT) && sendSeq != sendUnacked) {

				if (isEventSet(Timeouts.PERSIST)) {
					
					eventTimes[Timeouts.PERSIST] = 0;
					backoffCount = 0;
				}
				
				eventTimes[Timeouts.RETRANSMIT] = retransmitTimeout;

			} else if (payloadSize == 0 && !isEventSet(Timeouts.RETRANSMIT) && !isEventSet(Timeouts.PERSIST)) {

				backoffCount = 0;
				// backOff arms PERSIST starting from the first slot of its tables.
				backOff();
			}
		}

		// If building fails, the packet is null and none of the bookkeeping below runs.
		TcpPacket segment = (TcpPacket) builder.build();
		Packet reply = null;
		if (segment != null) {
			
			Ipv4Builder rBuilder = new Ipv4Builder();
			rBuilder.setDestinationAddress(localAddress).setSourceAddress(peerAddress)
					.setFlags((byte) 2).setTtl((short) -1).setProtocol((byte) 6)
					.setPayload(segment.array(), 0, segment.position());

			reply = rBuilder.build();
		}

		if (reply != null) {
			
			// The new right edge is recorded in advertisedEdge so that later advertisements cannot
			// shrink it.
			if (windowSize > 0 && SequenceComparator.isGreater(
						(int) (ByteUtils.unsignedInt(baseSeq) + windowSize), advertisedEdge))
				advertisedEdge = (int) (ByteUtils.unsignedInt(baseSeq) + windowSize);

			lastAckSent = baseSeq;
			
			// Clears the low two bits. handleEvent sets bit 1 to ask for a send, so sending
			// answers that request.
			this.flags &= ~3;

			// A sent segment carries the ack, so any pending delayed-ack timer is turned off.
			if(isEventSet(Timeouts.DELAYED_ACK))
				eventTimes[Timeouts.DELAYED_ACK] = 0;
		}
		
		return new SendResult(hasMore, reply);
	}

	/**
	 * Builds the SYN-ACK. The ack is initialRecvSeq + 1 because the peer's SYN consumes one sequence
	 * number. The peer's mss is accepted only within 32..Defaults.mtu - 40.
	 */
	public final Packet buildHandshake(Flags opts) {

		int segSize = (Defaults.mtu - 40);

		if ((opts.present & Flags.MSS) != 0) {
			
			segSize = Math.max(Math.min(ByteUtils.unsignedShort(opts.mss), segSize), 32);
		}

		// The clamped value is kept as the connection mss for later sendChunk calls.
		mss = (short) segSize;

		TcpPacketBuilder builder = new TcpPacketBuilder();
		builder.setDestinationAddress(localAddress).setSourceAddress(peerAddress)
			   .setDestinationPort(localPort).setSourcePort(peerPort)
			   .setSequenceNumber(initialSendSeq).setAcknowledgementNumber(initialRecvSeq + 1)
			   .setWindowSize((short) windowBytes)
			   .setSyn(true)
			   .setAck(true);

		if ((this.optionFlags & 1) == 0) {
			
			// MSS option (kind 2)
			ByteBuffer buf = ByteBuffer.allocate(2);
			buf.putShort((short) segSize);
			builder.addOption(new TcpOption(Byte.valueOf((byte) 2),
						Byte.valueOf((byte) TcpOption.getKindLength((byte) 2)),
						buf.array()));

			if ((this.optionFlags & 2) != 0) {

				// NOP (kind 1) followed by window scale (kind 3)
				builder.addOption(new TcpOption(Byte.valueOf((byte) 1), null, null));

				buf = ByteBuffer.allocate(1);
				buf.put(requestedRecvScale);
				builder.addOption(new TcpOption(Byte.valueOf((byte) 3),
							Byte.valueOf((byte) TcpOption.getKindLength((byte) 3)),
							buf.array()));
			}

			if ((this.optionFlags & 4) != 0) {
				
				// timestamp option (kind 8)
				buf = ByteBuffer.allocate(8);
				// Uses handshakeTimestamp rather than the current clock plus tsOffset that
				// sendChunk uses.
				buf.putInt((int) handshakeTimestamp);
				buf.putInt((int) tsEcho);
				builder.addOption(new TcpOption(Byte.valueOf((byte) 8),
							Byte.valueOf((byte) TcpOption.getKindLength((byte) 8)),
							buf.array()));
			}
		}

		TcpPacket segment = (TcpPacket) builder.build();
		Packet reply = null;
		if (segment != null) {
			
			Ipv4Builder rBuilder = new Ipv4Builder();
			rBuilder.setDestinationAddress(localAddress)
					.setSourceAddress(peerAddress)
					.setFlags((byte) 2)
					.setTtl((short) -1)
					.setProtocol((byte) 6)
					.setPayload(segment.array(), 0, segment.position());

			reply = rBuilder.build();
		}
		
		return reply;
	}

	public final void queueSegment(BaseBuffer payload) {

		pendingSegments.addLast(payload);
	}

	/**
	 * Empty payloads are skipped. The copy starts at the payload's current offset, which
	 * reassemble may have moved past overlapping bytes.
	 */
	public final void queuePayload(TcpPacket packet) {

		if(packet.getHeader().getPayloadLength() > 0)
			queueSegment(new DynamicBuffer(packet.getPayload(), packet.getPayload().getCurrentOffset(),
										packet.getHeader().getPayloadLength(), packet.getHeader().getPayloadLength()));
	}

	/**
	 * congestionState.bytesThisAck holds the bytes newly acknowledged past sendUnacked. Growth happens
	 * only
	 * when type is 1, bits 0x500000 are clear and ackTimer.flags bit 2 is set.
	 */
	public final void updateCongestion(TcpPacket segment, int type) {

		try {

			// For example, with an ack of 5000 and sendUnacked 4000, the value is 1000.
			congestionState.bytesThisAck = (int) (ByteUtils.unsignedInt(segment.getHeader().readAcknowledgementNumber()) -
					ByteUtils.unsignedInt(sendUnacked));
			
			// Bit 2 marks that cwnd, not sendWindow, is the limit; growth below only happens then.
			if(SequenceComparator.isLessEqualLong(cwnd, sendWindow)) 
				congestionState.flags |= 2;
			else
				congestionState.flags &= ~2;
			
			if(type == 1) {

				if(SequenceComparator.isGreaterLong(cwnd, ssthresh)) {

					// Above ssthresh, acknowledged bytes are accumulated, with at most
					// byteCountingLimit * effectiveMss() credited per ACK. Each full cwnd worth
					// acknowledged sets ackTimer.flags bit 1 and keeps the remainder.
					bytesAcked += Math.min(congestionState.bytesThisAck, Defaults.byteCountingLimit * effectiveMss());
					
					if(bytesAcked  >= cwnd) {
						bytesAcked -= cwnd;
						congestionState.flags |= 1;
					}
					
				} else {
					// At or below ssthresh, the byte counter is reset and the full-window bit is
					// cleared.
					congestionState.flags &= ~1;
					bytesAcked = 0;
				}
			}

			congestionState.currentAck = segment.getHeader().readAcknowledgementNumber();

			if (type == 1 && (this.flags & 0x500000) == 0 && (congestionState.flags & 2) != 0) {

				long cWnd = cwnd;
				long deltaCwnd = mss;

				if(SequenceComparator.isGreaterLong(cWnd, ssthresh)) {
					
					if(Defaults.byteCounting) {
						
						if((congestionState.flags & 1) != 0)
							congestionState.flags &= ~1;
						else
							deltaCwnd = 0;
						
					} else 
						deltaCwnd = Math.max(deltaCwnd * deltaCwnd / cWnd, 1);
					
				} else {
					
					if(Defaults.byteCounting) {
						
						// In slow start, if byteCountingLimit were 2, mss 1000 and 3000 bytes
						// acked, the credit is 2000 when sendSeq has caught up with highestSent,
						// and 1000 otherwise.
						if(sendSeq == highestSent)
							deltaCwnd = Math.min(congestionState.bytesThisAck, Defaults.byteCountingLimit * mss);
						else
							deltaCwnd = Math.min(congestionState.bytesThisAck, mss);
					}
				}

				if (deltaCwnd > 0) {

					// Growth is capped at unsignedShort(Defaults.maxWindow) << scaleShift.
					cwnd = Math.min(deltaCwnd + cWnd, ByteUtils.unsignedShort(Defaults.maxWindow) << scaleShift);
				}
			}
		} catch (MessageException ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Drops limit bytes from the head of sentQueue. With 300 and 500 bytes held and a limit of
	 * 400, the first buffer is removed and the second becomes a 400-byte view past its mark. A
	 * limit of zero or less changes nothing.
	 */
	public final void ackBytes(int limit) {

		ListIterator<BaseBuffer> it = sentQueue.listIterator();

		while (it.hasNext() && limit > 0) {

			BaseBuffer buf = it.next();
			int length = buf.position() - buf.mark();
			if (length > limit) {
				
				it.set(new DynamicBuffer(buf, buf.mark() + limit, length - limit, length - limit));
				break;

			} else {
				
				limit -= length;
				it.remove();
			}
		}
	}

	/**
	 * rtt is an RTT sample here. srtt == 0 means no sample yet. Both srtt and rttvar are kept at
	 * least 1 so that state is not re-entered by accident.
	 */
	public final void updateRtt(long rtt) {

		if (srtt != 0) {

			// Uses a gain of 1/8 in 32-scaled units. With srtt 3200, rttvar 800 and a sample of
			// 121, rttval is 480 - 400 = 80, srtt becomes 3280 and rttvar becomes 80 - 200 + 800 =
			// 680.
			int rttval = (int) (((rtt - 1) << 2) - (srtt >> 3));
			srtt += rttval;
			if (srtt <= 0)
				srtt = 1;

			rttvar = (int) ((rttval < 0 ? rttval * -1 : rttval) - (rttvar >> 2)) + rttvar;
			if (rttvar <= 0)
				rttvar = 1;
			
			if (bestRtt > srtt + rttvar)
				bestRtt = srtt + rttvar;

		} else {

			// The first sample seeds both values, so 100 gives srtt 3200 and rttvar 800.
			srtt = (rtt << 5);
			rttvar = (rtt << 3);
			
			bestRtt = srtt + rttvar;
		}
		
		// The measurement is done and an ack got through, so the timer sample and the backoff are
		// cleared.
		rttStartTime = 0;
		backoffCount = 0;

		retransmitTimeout = computeTimeout();
		
		// retransmitTimeout is clamped between max(minRetransmitTimeout, sample + 2) and
		// Timeouts.STEP_LONG.
		if (retransmitTimeout < Math.max(minRetransmitTimeout, 2 + rtt)) {
			
			retransmitTimeout = Math.max(minRetransmitTimeout, 2 + rtt);
		
		} else if (retransmitTimeout > Timeouts.STEP_LONG) {
			
			retransmitTimeout = Timeouts.STEP_LONG;
		}
	}

	/**
	 * Returns an action code for the caller: 1, 2, 3, 4, or 0 for nothing. For the RETRANSMIT
	 * timer, backoffCount counts consecutive expiries and never exceeds Timeouts.SLOTS, so the
	 * backoff and retry tables need SLOTS + 1 entries.
	 */
	public final short handleEvent(short event) {

		int action = 0;

		if(event == Timeouts.TWO_MSL) {

			// The connection is reported for closing, with action 2, only after MAX_RETRIES
			// keepalive intervals with nothing received. Otherwise the timer is set again.
			if (Defaults.currentTimeMillis() - lastReceiveTime > Timeouts.MAX_RETRIES * Timeouts.KEEPALIVE_TIMEOUT)
				action = 2;
			else
				eventTimes[Timeouts.TWO_MSL] = Timeouts.KEEPALIVE_TIMEOUT;

		} else if(event == Timeouts.RETRANSMIT) {

			backoffCount += 1;

			// Past SLOTS expiries the count stays at SLOTS and action 1 is returned instead of a
			// retransmit.
			if(backoffCount > Timeouts.SLOTS) {

				backoffCount = (short) Timeouts.SLOTS;

				action = 1;

			} else {

				if(state == 2) {

					cwnd = 0;

				} else if(backoffCount == 1) {

					// The first expiry keeps cwnd, ssthresh, recoverPoint and the recovery bits,
					// so applyRateEvent type 4 can restore them.
					savedCwnd = cwnd;
					savedSsthresh = ssthresh;
					savedRecover = recoverPoint;

					if((this.flags & 0x100000) != 0)
						this.flags |= 0x200000;
					else
						this.flags &= ~0x200000;

					if((this.flags & 0x400000) != 0)
						this.flags |= 0x800000;
					else
						this.flags &= ~0x800000;
						
					// srtt is scaled by 32, so this deadline is half a smoothed RTT from now; srtt
					// 3200 gives 50.
					timeoutDeadline = (int)(Defaults.currentTimeMillis() + (srtt >> 6));
					this.flags |= 0x2000;
					
				} else 
					this.flags &= ~0x2000;

				// States 2 and 3 scale SHORT_TIMEOUT by BACKOFF_TABLE. Other states scale the
				// computed RTO by RETRY_TABLE.
				retransmitTimeout = (state == 2 || state == 3) ?
						Timeouts.SHORT_TIMEOUT * Timeouts.BACKOFF_TABLE[backoffCount] :
						computeTimeout() * Timeouts.RETRY_TABLE[backoffCount];

				if(retransmitTimeout < minRetransmitTimeout)
					retransmitTimeout = minRetransmitTimeout;
				else if(retransmitTimeout > Timeouts.STEP_LONG)
					retransmitTimeout = Timeouts.STEP_LONG;

				// After more than a quarter of SLOTS expiries, srtt is folded into rttvar and
				// zeroed, so the next updateRtt starts from a fresh sample.
				if(backoffCount > (Timeouts.SLOTS / 4)) {

					rttvar += (srtt >> 5);
					srtt = 0;
				}

				// Rewinds sending to sendUnacked so that everything after it is sent again, then
				// collapses cwnd through case 2.
				sendSeq = sendUnacked;
				recoverPoint = highestSent;
				this.flags |= 1;
				rttStartTime = 0;

				applyRateEvent(null, 2);

				action = 3;
			}

		} else if(event == Timeouts.PERSIST) {

			// PERSIST gives up, with action 1, only when state is above 5 and nothing has arrived
			// for LONG_TIMEOUT. Otherwise it backs off and asks for a probe with action 4.
			if(state > 5 && Defaults.currentTimeMillis() - lastReceiveTime >= Timeouts.LONG_TIMEOUT) {

				action = 1;

			} else {

				backOff();

				action = 4;
			}

		} else if(event == Timeouts.KEEPALIVE) {

			// A keepalive expiry before establishment returns action 1.
			if(state < 4)
				action = 1;

		} else if(event == Timeouts.DELAYED_ACK) {

			// Sets send-request bit 1 and returns action 3 so that the caller sends an ACK.
			this.flags |= 1;

			action = 3;
		}

		return (short) action;
	}

	public final void setEventTime(short event, long time) {

		// A time of 0 turns the timer off.
		eventTimes[event] = time;
	}

	/**
	 * Type 2 collapses cwnd after a timeout. Types 1 and 8 enter recovery and differ in whether
	 * cwnd is cut. Type 4 undoes the changes saved on the first retransmit timeout.
	 */
	public final void applyRateEvent(TcpPacket segment, int type) {

		try {

			switch(type) {
				
				case 2: {
				
					int segSize = effectiveMss();

					dupAcks = 0;
					bytesAcked = 0;
					this.flags &= ~0x500000;

					// Halving starts from the smaller of cwnd and sendWindow.
					long cWnd = SequenceComparator.isGreaterLong(sendWindow, cwnd) ? cwnd : sendWindow;
					// Example: cwnd 20000, sendWindow larger, segSize 1000. Then ssthresh is 10000
					// and cwnd is 1000. ssthresh never falls below two segments.
					ssthresh = Math.max(2, (cWnd / 2) / segSize) * segSize;

					cwnd = segSize;

					break;
				}

				case 1: {

					// The recovery point is set only when not already in recovery under bit
					// 0x400000.
					if ((this.flags & 0x400000) == 0)
						recoverPoint = highestSent;

					break;
				}
				
				case 4: {

					cwnd = savedCwnd;
					ssthresh = savedSsthresh;
					recoverPoint = savedRecover;

					if((this.flags & 0x200000) != 0)
						this.flags |= 0x100000;

					if((this.flags & 0x800000) != 0)
						this.flags |= 0x400000;

					// sendSeq jumps forward to highestSent, so data rewound by the timeout is not
					// sent again.
					sendSeq = highestSent;

					this.flags &= ~0x2000;
					timeoutDeadline = 0;

					break;
				}

				case 8: {

					if ((this.flags & 0x100000) == 0)
						recoverPoint = highestSent;

					break;
				}
			}

			if (segment != null)
				congestionState.currentAck = segment.getHeader().readAcknowledgementNumber();

			// Half of cwnd rounded down to whole mss, but at least two. cwnd 20000 with mss 1000
			// gives 10000.
			long deltaCwnd = Math.max(cwnd / 2 / mss, 2) * mss;
		
			switch(type) {
				
				case 8: {

					// Type 8 lowers only ssthresh and sets both recovery bits, leaving cwnd as it
					// is.
					if ((this.flags & 0x100000) == 0) {
						
						if ((this.flags & 0x400000) == 0)
							ssthresh = deltaCwnd;

						this.flags |= 0x500000;
					}

					break;
				}

				case 1: {

					// Type 1 cuts ssthresh and cwnd once; it cannot cut again until type 2 clears
					// bit 0x400000.
					if ((this.flags & 0x400000) == 0) {
						
						ssthresh = deltaCwnd;
						cwnd = deltaCwnd;
						this.flags |= 0x400000;
					}

					break;
				}
			}
		
		} catch (MessageException ex) {
			
			ex.printStackTrace();
		}
	}

	public final boolean isEventSet(short event) {

		return eventTimes[event] > 0;
	}

	public final boolean isEstablished() {

		return state >= 4;
	}

	public final boolean canDelayAck(TcpPacket packet) {

		// All four must hold: no delayed ACK pending, the last advertised window not zero, a
		// segment no larger than mss, and either Defaults.retry or bit 0x400.
		return !isEventSet(Timeouts.DELAYED_ACK) &&
				(flags & 0x80000) == 0 &&
				packet.getHeader().getPayloadLength() <= mss &&
				(Defaults.retry || (flags & 0x400) != 0);
	}

	public final boolean isFinished() {

		return state >= 10;
	}

	public final int effectiveMss() {
		
		int minDataSize = 10;
		
		// Subtracts room for options from mss. Established with timestamps (bit 0x100) reserves 10
		// and otherwise 0. Before establishment with bit 0x80 and bit 0x20 set, 22 is reserved, so
		// mss 1000 gives 978.
		if ((flags & 8) != 0)
			return mss;

		if (isEstablished()) {

			if ((flags & 0x100) == 0)
				minDataSize = 0;
		} else {

			if ((flags & 0x80) == 0)
				minDataSize = sizeToBlocks(4);

			if ((flags & 0x20) != 0)
				minDataSize += sizeToBlocks(3);
		}

		return mss - minDataSize;
	}

	/**
	 * Inserts a received segment into reassemblyQueue in sequence order, then delivers whatever
	 * became contiguous. Overlapping bytes are cut from the new segment's front and from following
	 * segments, and the headers and payload offsets are changed in place. A null segment only runs
	 * deliverReassembled.
	 */
	public final int reassemble(TcpPacket segment) {

		if(segment != null) {

			TcpPacket prev = null;
			TcpPacket preceding = null;
			int idx = 0;

			ListIterator<TcpPacket> it = reassemblyQueue.listIterator();

			while(it.hasNext()) {

				prev = it.next();

				// The scan stops at the first queued segment that starts after the new one. idx
				// becomes the insert index and preceding the last segment starting at or before
				// it. A segment with an equal start counts as preceding.
				if(SequenceComparator.isGreater(prev.getHeader().getSequenceNumber(),
						segment.getHeader().getSequenceNumber()))
					break;

				idx++;
				preceding = prev;
			}

			if (preceding != null) {

				int overlap = (int) ((ByteUtils.unsignedInt(preceding.getHeader().getSequenceNumber()) +
							preceding.getHeader().getPayloadLength()) - ByteUtils.unsignedInt(segment.getHeader().getSequenceNumber()));

				// Example: the preceding segment is seq 1000, len 500 and the segment is seq 1200,
				// len 400. The overlap is 300, so the segment becomes seq 1500, len 100. A segment
				// wholly covered by its predecessor is never inserted.
				if (overlap > 0) {

					if (overlap >= segment.getHeader().getPayloadLength()) {
						return deliverReassembled();
					} else {

						segment.getPayload().setCurrentOffset(segment.getPayload().getCurrentOffset() + overlap);
						segment.getHeader().setSequenceNumber(
								(int) (ByteUtils.unsignedInt(segment.getHeader().getSequenceNumber()) + overlap));
						segment.getHeader().setPayloadLength(
								(int) (ByteUtils.unsignedInt(segment.getHeader().getPayloadLength()) - overlap));
					}
				}
			}

			// This runs only when the scan stopped on a later segment. If the scan ran off the
			// end, prev is the last segment and idx equals size.
			if (idx < reassemblyQueue.size() && prev != null) {
				
				while (true) {

					int overlap = (int) ((ByteUtils.unsignedInt(segment.getHeader().getSequenceNumber()) +
							segment.getHeader().getPayloadLength()) - ByteUtils.unsignedInt(prev.getHeader().getSequenceNumber()));
					if (overlap <= 0)
						break;

					if (overlap < prev.getHeader().getPayloadLength()) {

						// A following segment that is only partly covered loses the covered front
						// bytes, and trimming stops there.
						prev.getPayload().setCurrentOffset(prev.getPayload().getCurrentOffset() + overlap);
						prev.getHeader().setSequenceNumber(
								(int) (ByteUtils.unsignedInt(prev.getHeader().getSequenceNumber()) + overlap));
						prev.getHeader().setPayloadLength(
								(int) (ByteUtils.unsignedInt(prev.getHeader().getPayloadLength()) - overlap));
						break;

					} else {

						// A following segment that is wholly covered is removed, and the next one
						// is checked.
						it.remove();

						if (!it.hasNext())
							break;

						prev = it.next();
					}
				}
			}

			// Removals only happened at or after idx, so idx is still the right place to insert.
			reassemblyQueue.add(idx, segment);

			return deliverReassembled();
			
		} else
			return deliverReassembled();
	}

	/**
	 * Arms the PERSIST timer with the RTO times the retry factor for the current count, clamped to
	 * RETRY_TIMEOUT..LONG_TIMEOUT. The count then rises, saturating at SLOTS.
	 */
	public final void backOff() {

		// Half of srtt/4 plus rttvar; srtt 3200 and rttvar 800 give 800.
		long rto = ((srtt >> 2) + rttvar) >> 1;

		// Clears bit 0x2000, which handleEvent sets on the first retransmit timeout.
		flags &= ~0x2000;

		eventTimes[Timeouts.PERSIST] = rto * Timeouts.RETRY_TABLE[backoffCount];

		if(eventTimes[Timeouts.PERSIST] < Timeouts.RETRY_TIMEOUT)
			eventTimes[Timeouts.PERSIST] = Timeouts.RETRY_TIMEOUT;

		else if(eventTimes[Timeouts.PERSIST] > Timeouts.LONG_TIMEOUT)
			eventTimes[Timeouts.PERSIST] = Timeouts.LONG_TIMEOUT;

		if(backoffCount < Timeouts.SLOTS)
			backoffCount += 1;
	}

	/**
	 * A value of 0 selects Defaults.maxPayload. The result is always within 64..Defaults.mtu -
	 * 40, so setMss(40) gives 64.
	 */
	public final void setMss(int mss) {

		// mss is reset first so that case 0 yields the default instead of the old value.
		this.mss = (short) Defaults.maxPayload;

		int segSize = switch(mss) {
			
			case(0): yield this.mss;
			default: yield Math.max(mss, 32);
		};
		
		// Any value larger than the MTU minus 40 is cut down to that limit.
		segSize = Math.max(Math.min((Defaults.mtu - 40), segSize), 64);

		this.mss = (short) segSize;
	}
}

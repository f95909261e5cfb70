/*
 * Parses TCP segments out of buffers and builds new segments into them. TcpHeader and TcpPayload
 * are DelegatingBuffer views over the same backing array, each addressed by an offset, so reading
 * a field means indexing that array directly. Every header reader first checks that position()
 * covers the field's last byte and throws MessageException otherwise. createPacket validates a
 * received segment and wires a TcpPacket to its header and payload views. TcpPacketBuilder goes
 * the other way: it writes the fixed fields, options, padding, data offset and payload, and then
 * patches in the checksum from computeChecksum.
 */
package io.evnera.absolut.h.e.ipv4;

import io.evnera.absolut.util.ByteUtils;
import io.evnera.absolut.buffer.BaseBuffer;
import io.evnera.absolut.buffer.DelegatingBuffer;
import io.evnera.absolut.buffer.DynamicBuffer;
import io.evnera.absolut.error.MessageException;
import io.evnera.absolut.error.StateException;

import java.util.ArrayList;
import java.util.List;

public class TcpPackets {
	/**
	 * Header length with no options, five 32-bit words, which is also where the options area
	 * starts in readOptions and build.
	 */
	public static int DEFAULT_HEADER_LENGTH = 20;
	/**
	 * Each flag constant is the same bit that the TcpHeader predicates test in header byte 13.
	 */
	public static byte FLAG_FIN = 0x01;
	public static byte FLAG_SYN = 0x02;
	public static byte FLAG_RST = 0x04;
	public static byte FLAG_PSH = 0x08;
	public static byte FLAG_ACK = 0x10;
	public static byte FLAG_URG = 0x20;
	// kind 2 (maximum segment size), length 4, value 14600
	public static final TcpOption DEFAULT_MSS_OPTION = new TcpOption(
					Byte.valueOf((byte) 2), Byte.valueOf((byte) 4),
					ByteUtils.shortToBytes((short)14600));

	/**
	 * A single header option: kind alone for single-byte kinds, or kind, total length and the
	 * bytes that follow those two.
	 */
	public static class TcpOption {
		byte[] data = null;
		/**
		 * length stays null for kinds 0 and 1, which occupy one byte; kind is null only in an
		 * instance made with the no-argument constructor.
		 */
		Byte kind = null, length = null;
		public TcpOption(){}
		public TcpOption(Byte kind, Byte length, byte[] data) {
			this.kind = kind;
			this.length = length;
			this.data = ByteUtils.copyOf(data);
		}
		public TcpOption(Byte kind, Byte length, byte[] data, int offset, int dataLength){
			this.kind = kind;
			this.length = length;
			// With dataLength 0, for example kind 4 whose total length is 2, data stays null and
			// toBytes writes only kind and length.
			if(dataLength>0)
				this.data = ByteUtils.copyRange(data, offset, dataLength);
		}
		/**
		 * Returns null when there is nothing left to read or the kind is unknown, which is how
		 * readOptions knows to stop; it throws StateException when a known option does not fit in
		 * the remaining bytes.
		 */
		public static TcpOption parse(BaseBuffer buffer, int offset, int length) throws StateException {
			if(buffer==null || offset<0 || offset>=buffer.position()||length<=0)
				return null;
			// Clamps length to the bytes actually written, so a caller's length can never carry
			// the read past position().
			if(buffer.position()-offset<length)
				length = buffer.position()-offset;

			byte kind = buffer.array()[offset];
			int size = getKindLength(kind);
			// Kinds 0 and 1 are checked before the switch because getKindLength gives them 0,
			// which the default branch would turn into a negative data length.
			if(kind==0||kind==1)
				return new TcpOption(kind, null, null);

			switch(size){
				case -1: return null;
				// 255 marks a variable-length kind, whose real total length is read from the byte
				// after the kind.
				case 255: {
					if(2>length)
						throw new StateException();
					size = buffer.array()[offset+1] & 0xFF;
					// A total below 2 could not even hold kind and length; one above the remaining
					// bytes would read past the options area.
					if(size < 2 || size > length) throw new StateException();
					final byte optionLength = (byte)size;
					size += -2;//option 타입 길이(1byte)와 길이필드 길이(1byte)만큼 뺀값.
					return new TcpOption(kind, optionLength, buffer.array(), offset+2, size);
				}
				default:{
					// Fixed-size kinds take their total from getKindLength; for example an MSS
					// option (4) needs 4 bytes left and yields 2 data bytes starting at offset+2.
					if(size>length)
						throw new StateException();
					final byte optionLength = (byte)size;
					size += -2;//option 타입 길이(1byte)와 길이필드 길이(1byte)만큼 뺀값.
					return new TcpOption(kind, optionLength, buffer.array(), offset+2, size);
				}
			}
		}
		/**
		 * Unknown kinds give an empty string, so toString still formats.
		 */
		public static String getKindName(byte kind){
			String name = "";
			switch (kind){
				case 0: name = "EndOfOptionList"; break;
				case 1: name = "NoOperation"; break;
				case 2: name = "MaximumSegmentSize"; break;
				case 3: name = "WindowScaling"; break;
				case 4: name = "SelectiveAcknowledgementPermitted"; break;
				case 5: name = "SelectiveAcknowledgement"; break;
				case 8: name = "Timestamps"; break;
				case 19: name = "MD5Sig"; break;
			}
			return name;
		}
		/**
		 * Gives the total option size including kind and length bytes, 0xFF for the
		 * variable-length kind 5, and -1 for kinds parse cannot handle.
		 */
		public static short getKindLength(byte kind){
			int length = 0;
			switch (kind){
				case 0:
				case 1: length = 0; break;
				case 2: length = 4; break;
				case 3: length = 3; break;
				case 4: length = 2; break;
				case 5: length = 0xFF; break;
				case 8: length = 10; break;
				case 19: length = 18; break;
				default:length = -1; break;
			}
			return (short)length;
		}

		public Byte getKind() {
			return kind;
		}
		public Byte getLength() {
			return length;
		}
		public byte[] getData() {
			return data;
		}

		/**
		 * Produces the wire form that the builder appends: one byte when length is null, otherwise
		 * kind, length and data; returns null for an option without a kind, and build skips those.
		 */
		public byte[] toBytes(){
			byte[] bytes = null;
			if(kind!=null) {
				// kind(1) + length(1)
				bytes = new byte[1 + (length != null ? 1 : 0) + (data != null ? data.length : 0)];
				bytes[0] = kind;
				if(length!=null) {
					bytes[1] = length;
					if(data != null)
						System.arraycopy(data, 0, bytes, 2, data.length);
				}
			}
			return bytes;
		}

		@Override
		public String toString() {
			// Single-byte options report length 1, matching how readOptions advances past them.
			return String.format("{ type: %s, length: %d }", getKindName(kind), length!=null? ByteUtils.unsignedByte(length):(short)1);
		}
	}

	/**
	 * View of a TCP header beginning at offset inside the delegate buffer.
	 */
	public static class TcpHeader extends DelegatingBuffer {
		/**
		 * sequenceNumber, payloadLength and urgentPointer are filled only by the three-argument
		 * constructor; the setters change these cached values and never the buffer.
		 */
		private int offset = 0, totalLength =0, payloadLength =0;
		private int sequenceNumber=0;
		private short urgentPointer = 0;
		private List<TcpOption> options = new ArrayList<TcpOption>();

		public TcpHeader(){};
		public TcpHeader(BaseBuffer buffer, int offset) {
			super(buffer);
			this.offset = offset;
		}
		public TcpHeader(BaseBuffer buffer, int offset, int length){
			super(buffer);
			this.offset = offset;
			this.totalLength = length;
			try {
				this.sequenceNumber = readSequenceNumber();
				// payloadLength is the segment length minus the header length, for example 60
				// bytes with data offset 8 gives 60 - 32 = 28.
				this.payloadLength = length-(readDataOffset()*4);
				this.urgentPointer = readUrgentPointer();
			} catch (MessageException e) {
				e.printStackTrace();
			}
		}

		/**
		 * Each flag test needs bytes up to offset+13 written, hence position() must be at least
		 * offset+14.
		 */
		public boolean isSyn() throws MessageException {
			if(array()==null || position()<getOffset()+14)
				throw new MessageException();
			return (array()[getOffset()+13]&0x02)!=0;
		}
		public boolean isFin() throws MessageException {
			if(array()==null || position()<getOffset()+14)
				throw new MessageException();
			return (array()[getOffset()+13]&0x01)!=0;
		}
		/**
		 * Window size sits in bytes 14 and 15, so the check requires position() to be at least
		 * offset+16.
		 */
		public short readWindowSize() throws MessageException {
			if(array()==null || position()<getOffset()+16)
				throw new MessageException();
			return ByteUtils.readShort(array(), getOffset()+14);
		}
		public short readChecksum() throws MessageException {
			if(array()==null || position()<getOffset()+18)
				throw new MessageException();
			return ByteUtils.readShort(array(), getOffset()+16);
		}
		public short readUrgentPointer() throws MessageException {
			if(array()==null || position()<getOffset()+20)
				throw new MessageException("bytes()==null || bytes().length<20)==true");
			return ByteUtils.readShort(array(), getOffset()+18);
		}
		/**
		 * Walks the options area between byte 20 and the header length given by the data offset,
		 * rebuilding the options list on every call.
		 */
		public List<TcpOption> readOptions(){
			try {
				final int size = readDataOffset() * 4;
				final int optionBytesOffset = 20;
				final int optionBytesLength = size - optionBytesOffset;
				if(array()!=null && optionBytesLength>0){
					TcpOption op = null;
					options = new ArrayList<TcpOption>();
					int offset = 0;
					while(true) {
						// Offsets passed to parse are absolute in the delegate's array, so the
						// header's own offset is added to each one.
						op = TcpOption.parse(this.getDelegate(), getOffset() + optionBytesOffset + offset, (optionBytesLength - offset));
						if(op==null) break;
						// NoOperation options are dropped from the list but still advance the walk
						// by one byte.
						if(op.getKind()!=1)
							options.add(op);
						// Advances by the option's total length, read unsigned, or by 1 for
						// single-byte kinds; for example MSS, NOP, NOP, window scaling steps
						// through offsets 0, 4, 5, 6 and then 9.
						offset += (op.getLength()!=null? ByteUtils.unsignedByte(op.getLength()):(short)1);
					}
				}
			} catch (MessageException e) {
				e.printStackTrace();
			} finally {
				// Returning from finally discards any exception thrown in the loop, so callers get
				// whatever options were collected up to that point.
				return options;
			}
		}
		public void setUrgentPointer(short value) {
			this.urgentPointer=value;
		}
		public void setPayloadLength(int value) {
			this.payloadLength=value;
		}
		public void setSequenceNumber(int value) {
			this.sequenceNumber=value;
		}
		@Override
		public int getOffset() {
			return this.offset;
		}
		public int getPayloadLength() {
			return this.payloadLength;
		}
		public int getSequenceNumber() {
			return this.sequenceNumber;
		}
		public short getUrgentPointer() {
			return this.urgentPointer;
		}
		public short readSourcePort() throws MessageException {
			if(array()==null || position()<getOffset()+2)
				throw new MessageException();
			return ByteUtils.readShort(array(), getOffset()+0);
		}
		public short readDestinationPort() throws MessageException {
			if(array()==null || position()<getOffset()+4)
				throw new MessageException();
			return ByteUtils.readShort(array(), getOffset()+2);
		}
		public int readSequenceNumber() throws MessageException {
			if(array()==null || position()<getOffset()+8)
				throw new MessageException();
			return ByteUtils.readInt(array(), getOffset()+4);
		}
		public int readAcknowledgementNumber() throws MessageException {
			if(array()==null || position()<getOffset()+12)
				throw new MessageException();
			return ByteUtils.readInt(array(), getOffset()+8);
		}
		/**
		 * The data offset is the upper nibble of byte 12 and counts 32-bit words, for example 0x50
		 * gives 5, a 20-byte header.
		 */
		public byte readDataOffset() throws MessageException {
			if(array()==null || position()<getOffset()+13)
				throw new MessageException();
			return ((byte)((array()[getOffset()+12]>>4)&0x0F));
		}
		/**
		 * NS is the lowest bit of the same byte that holds the data offset.
		 */
		public boolean isNs() throws MessageException {
			if(array()==null || position()<getOffset()+13)
				throw new MessageException();
			return (array()[getOffset()+12]&0x01)!=0;
		}
		public byte readFlags() throws MessageException {
			if(array()==null || position()<getOffset()+14)
				throw new MessageException();
			return array()[getOffset()+13];
		}
		@Override
		public String toString() {
			// Stays "null" if any field read fails because the buffer is too short.
			String text = "null";
			try {
				text = String.format("{\t source: %d,\t destination: %d,\t sequence: %d,\t acknowledgement: %d\t data_offset: %d\t ns: %s" +
								"\t cwr: %s\t ece: %s\t urg: %s\t ack: %s\t psh: %s\t rst: %s\t syn: %s\t fin: %s\t window size: %d\t " +
								"checksum: %d\t urgent pointer: %d }",
						ByteUtils.unsignedShort(readSourcePort()), ByteUtils.unsignedShort(readDestinationPort()),
						readSequenceNumber(), readAcknowledgementNumber(), readDataOffset(), isNs()?"true":"false",
						isCwr()?"true":"false", isEce()?"true":"false", isUrg()?"true":"false", isAck()?"true":"false",
						isPsh()?"true":"false", isRst()?"true":"false", isSyn()?"true":"false", isFin()?"true":"false",
						readWindowSize(), readChecksum(), readUrgentPointer()
				);
			} catch (MessageException ex) {
				ex.printStackTrace();
			}
			return text;
		}

		public boolean isCwr() throws MessageException {
			if(array()==null || position()<getOffset()+14)
				throw new MessageException();
			return (array()[getOffset()+13]&0x80)!=0;
		}

		public boolean isEce() throws MessageException {
			if(array()==null || position()<getOffset()+14)
				throw new MessageException();
			return (array()[getOffset()+13]&0x40)!=0;
		}

		public boolean isUrg() throws MessageException {
			if(array()==null || position()<getOffset()+14)
				throw new MessageException();
			return (array()[getOffset()+13]&0x20)!=0;
		}

		public boolean isAck() throws MessageException {
			if(array()==null || position()<getOffset()+14)
				throw new MessageException();
			return (array()[getOffset()+13]&0x10)!=0;
		}

		public boolean isPsh() throws MessageException {
			if(array()==null || position()<getOffset()+14)
				throw new MessageException();
			return (array()[getOffset()+13]&0x08)!=0;
		}

		public boolean isRst() throws MessageException {
			if(array()==null || position()<getOffset()+14)
				throw new MessageException();
			return (array()[getOffset()+13]&0x04)!=0;
		}
	}

	/**
	 * View of the segment data after the header; offset and length are fixed at construction,
	 * while the current pair starts equal to them and moves only through the setters.
	 */
	public static class TcpPayload extends DelegatingBuffer {
		private int offset = 0, length = 0;
		private int currentOffset = 0, currentLength = 0;
		public TcpPayload(){};
		public TcpPayload(BaseBuffer buffer, int offset, int length) {
			super(buffer);
			this.offset = offset;
			this.length = length;
			this.currentOffset = offset;
			this.currentLength = length;
		}
		public void setCurrentOffset(int value){
			currentOffset = value;
		}
		public void setCurrentLength(int value){
			currentLength = value;
		}
		@Override
		public int getOffset() {
			return offset;
		}
		public int getCurrentOffset() {
			return currentOffset;
		}
		public int getCurrentLength() {
			return currentLength;
		}
	}

	/**
	 * Segment view that ties together the header and payload views and the IPv4 addresses used for
	 * checksumming.
	 */
	public static class TcpPacket extends Ipv4Parser.PacketBody {
		private int offset = 0, length = 0;
		private TcpHeader header = null;
		private TcpPayload payload = null;
		private int sourceAddress=0, destinationAddress=0;
		public TcpPacket(){}
		public TcpPacket(BaseBuffer buffer, int offset, int length) {
			super(buffer, offset);
			this.offset = offset;
			this.length = length;
		}
		public TcpPacket(BaseBuffer buffer) {
			super(buffer, 0);
			// Treats everything written in the buffer, from index 0 to position(), as the segment.
			this.length = buffer.position();
		}
		public void setPayload(TcpPayload payload) {
			this.payload=payload;
		}
		public void setHeader(TcpHeader header) {
			this.header = header;
		}
		public void setSourceAddress(int value) {
			sourceAddress = value;
		}
		public void setDestinationAddress(int value) {
			destinationAddress = value;
		}
		@Override
		public int getOffset() {
			return offset;
		}
		public int getSourceAddress() {
			return sourceAddress;
		}
		public int getDestinationAddress() {
			return destinationAddress;
		}
		public TcpHeader getHeader() {
			return header;
		}
		public TcpPayload getPayload() {
			return payload;
		}
	}

	/**
	 * Reads the data offset straight from a buffer, without building a header view, so
	 * createPacket can validate before building views.
	 */
	public static byte getDataOffset(BaseBuffer buffer, int offset) throws MessageException {
		if(buffer==null || buffer.position()<offset+13)
			throw new MessageException();
		return (byte)(((buffer.array()[offset+12]>>4)&0x0F));
	}

	/**
	 * Sums the segment as big-endian 16-bit words plus the IPv4 pseudo-header: both addresses as
	 * two halves each, protocol 6 and the segment length. Word 8 (bytes 16-17) is skipped, so any
	 * value already in the checksum field does not change the result. The high half of the sum is
	 * then added to the low half, twice so that the carry is folded in, and the low 16 bits are
	 * complemented.
	 */
	public static short computeChecksum(BaseBuffer buffer, int offset, int length, int sourceAddress, int destinationAddress) throws MessageException {
		int sum = 0;
		if(buffer!=null && offset>=0 && offset<buffer.position() && length>0){
			// Covers only the bytes actually written, up to the caller's length; the pseudo-header
			// below still adds the caller's length value itself.
			int tcpLength = buffer.position()- offset;
			if(tcpLength>=length) tcpLength=length;
			// Rounds up so an odd length gets a final half word, for example 21 bytes give 10 + 1
			// = 11 words.
			final int wordCount = tcpLength/2+(tcpLength%2!=0? 1:0);
			for(int i=0;i<wordCount;++i){
				// word 8 is the checksum field itself
				if(i==8) continue;
				// Only the last word of an odd-length segment goes here, contributing its single
				// byte as the high half.
				if(((i+1)==wordCount)&&(tcpLength%2!=0)){
					sum += 0xFF00 & (buffer.array()[i*2+offset]<<8);// odd final byte, low byte padded with 00
				} else {
					sum += ByteUtils.unsignedShort(ByteUtils.readShort(buffer.array(), i*2+offset));
				}
			}
			final short[] sourceParts = ByteUtils.intToShorts(sourceAddress);
			sum += (ByteUtils.unsignedShort(sourceParts[0])+ByteUtils.unsignedShort(sourceParts[1]));

			final short[] destinationParts = ByteUtils.intToShorts(destinationAddress);
			sum += (ByteUtils.unsignedShort(destinationParts[0])+ByteUtils.unsignedShort(destinationParts[1]));
			// Protocol number 6 is added as its own 16-bit word of the pseudo-header.
			sum += ByteUtils.unsignedShort(ByteUtils.unsignedByte((byte) 6));
			sum += length;

			// First fold, for example 0x23456 becomes 0x3456 + 0x2 = 0x3458; the second fold
			// absorbs any carry this addition creates.
			sum = (sum & 0xFFFF) + (sum >>> 16);
			final short[] halves = ByteUtils.intToShorts(sum);
			// Complementing after the second fold, 0x3458 becomes 0xCBA7.
			sum = ~((ByteUtils.unsignedShort(halves[0])+ByteUtils.unsignedShort(halves[1]))&0xFFFF);
			return (short)(sum&0x0000FFFF);
		}
		// Input that fails the guard returns 0.
		return (short)sum;
	}

	/**
	 * Collects field values through chained setters and writes a complete segment only when build
	 * is called.
	 */
	public static class TcpPacketBuilder {
		private short sourcePort=0, destinationPort=0;
		private int sequenceNumber=0, acknowledgementNumber=0;
		private byte dataOffset = 0, reserved = 0;
		private boolean ns = false, cwr = false, ece = false, urg = false, ack = false, psh = false, rst = false, syn = false, fin = false;
		private short windowSize = 0, checksum = 0, urgentPointer= 0;
		private List<TcpOption> options = new ArrayList<TcpOption>();
		private byte[] extraBytes = null, payload=null;
		private int sourceAddress=0, destinationAddress=0;

		public DelegatingBuffer build(){
			// 60 bytes is the largest header a 4-bit data offset can describe (15 words of 4
			// bytes), plus room for the payload.
			DynamicBuffer buffer = new DynamicBuffer(60+(payload!=null?payload.length:0));
			//1. source, destination port. 2. sequence. 3. acknowledgement. 4. control bits & window size
			buffer.append(ByteUtils.intToBytes((sourcePort<<16&0xFFFF0000)|(destinationPort&0xFFFF)));
			buffer.append(ByteUtils.intToBytes(sequenceNumber));
			buffer.append(ByteUtils.intToBytes(this.acknowledgementNumber));

			// The window occupies the low 16 bits of the fourth word, and the flag bits above it
			// land in header bytes 12 and 13.
			int wholeControlBits = windowSize&0xFFFF;
			if(ns) wholeControlBits |= (0x01<<24);
			if(cwr) wholeControlBits |= (0x01<<23);
			if(ece) wholeControlBits |= (0x01<<22);
			if(urg) wholeControlBits |= (0x01<<21);
			if(ack) wholeControlBits |= (0x01<<20);
			if(psh) wholeControlBits |= (0x01<<19);
			if(rst) wholeControlBits |= (0x01<<18);
			if(syn) wholeControlBits |= (0x01<<17);
			if(fin) wholeControlBits |= (0x01<<16);
			buffer.append(ByteUtils.intToBytes(wholeControlBits));// dataoffset+reserved bytes(1) + controlbits(1) + window size(2)

			buffer.append(ByteUtils.intToBytes(urgentPointer&0xFFFF)); // checksum(2, filled in below) + urgent pointer(2)
			for(int i=0;i< options.size();++i){
				final TcpOption option = options.get(i);
				byte[] bytes = option.toBytes();
				if(bytes != null) {
					// The first option that would push the header beyond 60 bytes ends option
					// writing, and any later options are not added.
					if(buffer.position()+bytes.length>60){
						System.out.println("warning..... not setted option");
						break;
					}
					buffer.append(bytes);
				}
			}
			// The header must be a whole number of words; for example 20 bytes plus a 3-byte
			// window-scaling option gives 23, one padding byte, and data offset 6.
			if(buffer.position()%4==0)
				dataOffset = (byte)(buffer.position()/4);
			else {
				// pad the header to a multiple of 4 bytes
				final int padding = 4 - buffer.position()%4;
				for(int i=0;i<padding;++i){
					buffer.put((byte)0);
				}
				dataOffset = (byte)(buffer.position()/4);
			}
			// Writes the data offset into the upper nibble of byte 12 and sets the rest of that
			// byte to zero.
			buffer.array()[12] = (byte)((dataOffset<<4)&0xF0);
			if(payload!=null) buffer.append(payload);

			try {
				// Runs after the payload is appended so the sum covers the whole segment; bytes 16
				// and 17 are skipped by computeChecksum, so their current value does not matter.
				checksum = computeChecksum(buffer, 0, buffer.position(), sourceAddress, destinationAddress);
				byte[] checksumBytes = ByteUtils.shortToBytes(checksum);
				buffer.array()[16]=checksumBytes[0]; buffer.array()[17]=checksumBytes[1];

				//real packet by buffer. fill payload, header, ...
				TcpPacket packet = new TcpPacket(buffer);
				packet.setHeader(new TcpHeader(buffer, 0));
				// The payload view starts right after the padded header, so its length is
				// everything written past dataOffset*4.
				packet.setPayload(new TcpPayload(buffer, dataOffset*4, buffer.position()-(dataOffset*4)));
				return packet;
			}catch(MessageException ex){
				ex.printStackTrace();
				// On failure, build returns null instead of a packet.
				return null;
			}
		}

		public TcpPacketBuilder setSequenceNumber(int value){
			this.sequenceNumber = value;
			return this;
		}
		public TcpPacketBuilder addOption(TcpOption option){
			if(option!=null)
				this.options.add(option);
			return this;
		}

		public TcpPacketBuilder setSourcePort(short value){
			this.sourcePort = value;
			return this;
		}

		public TcpPacketBuilder setUrg(boolean value){
			this.urg = value;
			return this;
		}

		public TcpPacketBuilder setAck(boolean value){
			this.ack = value;
			return this;
		}

		public TcpPacketBuilder setAcknowledgementNumber(int value){
			this.acknowledgementNumber = value;
			return this;
		}

		public TcpPacketBuilder setDestinationPort(short value){
			this.destinationPort = value;
			return this;
		}

		public TcpPacketBuilder setPsh(boolean value){
			this.psh = value;
			return this;
		}

		public TcpPacketBuilder setSourceAddress(int value){
			this.sourceAddress = value;
			return this;
		}

		public TcpPacketBuilder setWindowSize(short value){
			this.windowSize = value;
			return this;
		}

		public TcpPacketBuilder setRst(boolean value){
			this.rst = value;
			return this;
		}

		public TcpPacketBuilder setDestinationAddress(int value){
			this.destinationAddress = value;
			return this;
		}

		public TcpPacketBuilder setUrgentPointer(short value){
			this.urgentPointer = value;
			return this;
		}

		public TcpPacketBuilder setSyn(boolean value){
			this.syn = value;
			return this;
		}

		public TcpPacketBuilder setFin(boolean value){
			this.fin = value;
			return this;
		}

		/**
		 * Keeps its own copy of the given range, so later changes to the caller's array do not
		 * reach the built segment.
		 */
		public TcpPacketBuilder setPayload(byte[] bytes, int offset, int length) {
			this.payload= ByteUtils.copyRange(bytes, offset, length);
			return this;
		}
	}

	/**
	 * Unlike TcpOption.parse, bad arguments throw StateException here rather than returning null.
	 */
	public static TcpPacket createPacket(BaseBuffer buffer, int offset, int length, int sourceAddress, int destinationAddress) throws StateException, MessageException {
		if(buffer==null  || offset<0 || offset>=buffer.position() || length<=0)
			throw new StateException();
		if(buffer.position()-offset<length)
			length = buffer.position()-offset;

		// Reading the data offset throws MessageException when fewer than 13 bytes follow offset.
		final int headerLength = getDataOffset(buffer, offset)*4;
		// A header longer than the available segment would leave a negative payload length.
		if(headerLength>length)
			throw new StateException();

		TcpPacket packet = new TcpPacket(buffer, offset, length);
		packet.setSourceAddress(sourceAddress);
		packet.setDestinationAddress(destinationAddress);
		packet.setHeader(new TcpHeader(buffer,offset,length));
		// For example offset 20, length 60 and data offset 8 give a payload view at 52 covering 28
		// bytes.
		packet.setPayload(new TcpPayload(buffer, offset+headerLength, length-headerLength));
		return packet;
	}
}

/*
 * Parses and builds packets that start with an 8-byte header of four 16-bit words (source,
 * destination, total length and checksum), followed by payload bytes. parse reads the length word
 * through readDataLength and checks the stored checksum against computeChecksum. It then wraps the
 * frame in a SecuredPacket, whose PacketHeader and PayloadSection receive the same buffer at
 * offset and offset + 8. PacketBuilder runs the reverse path: it writes the header with a zero
 * checksum, appends the data, computes the checksum over the result and writes it into bytes 6 and
 * 7. The checksum mixes in the two int addresses given by the caller, so parse must get the same
 * addresses that build used.
 */
package io.evnera.absolut.h.e.ipv4;

import io.evnera.absolut.util.ByteUtils;
import io.evnera.absolut.buffer.BaseBuffer;
import io.evnera.absolut.buffer.DelegatingBuffer;
import io.evnera.absolut.buffer.DynamicBuffer;
import io.evnera.absolut.error.CapacityException;
import io.evnera.absolut.error.MessageException;
import io.evnera.absolut.error.StateException;
import io.evnera.absolut.h.e.ipv4.Ipv4Parser.PacketBody;

public class PacketCodec {
	
	/**
	 * Returns the total-length word, bytes 4 and 5 after offset, as an unsigned value from 0 to
	 * 65535. At least 6 bytes must be written from offset, counted against position() rather than
	 * array capacity; for example, offset 10 needs position() of 16 or more, or MessageException
	 * is thrown.
	 */
	public static int readDataLength(BaseBuffer frame, int offset) throws MessageException {
		if(frame == null || offset < 0 || offset + 6 > frame.position()) {
			throw new MessageException();
		}

		return ByteUtils.unsignedShort(ByteUtils.readShort(frame.array(), offset + 4));
	}

    /**
     * Computes a 16-bit one's complement checksum over the packet bytes plus a pseudo header made
     * of both addresses, the value 17 and length. Word 3, the stored checksum, is left out, so the
     * same call works for building and for checking. Bytes are summed only up to position() and at
     * most length, but the full length value is still added. A null packet, an offset outside the
     * written bytes or a non-positive length returns 0 instead of throwing.
     */
    public static short computeChecksum(BaseBuffer packet, int offset, int length, int sourceAddress, int destinationAddress) throws MessageException {
    	short checksum = 0;

    	if(packet != null && offset >= 0 && offset < packet.position() && length > 0) {
    		// only the bytes present in the buffer are summed
    		int coveredLength = packet.position() - offset;
    		// Example: position 30, offset 10 and length 40 give 20 covered bytes; with length 12
    		// only 12 bytes are covered.
    		if(coveredLength >= length) coveredLength = length;
    		// The word count rounds up: 9 covered bytes make 5 words, and the fifth holds a single
    		// byte.
    		int commonLength = coveredLength / 2;
    		if((coveredLength % 2) != 0) commonLength++;
            int commonChecksum = 0;
            
			// word 3 holds the checksum field and is skipped
			for (int i = 0; i < commonLength; i++) {
				if(i == 3) continue;
				// an odd last byte is padded with a zero low byte
				if(i + 1 == commonLength && (coveredLength % 2) != 0) {
					// The mask drops the sign extension the byte gets when shifted, so a byte 0xAB
					// adds 0xAB00 rather than a negative amount.
					commonChecksum = commonChecksum + ((packet.array()[i * 2 + offset] << 8) & 0xFF00);
				}
				else {
					// Full words are read as unsigned, so a word with its high bit set adds 0x8000
					// or more instead of subtracting.
					commonChecksum = commonChecksum + ByteUtils.unsignedShort(ByteUtils.readShort(packet.array(), i * 2 + offset));
				}
			}
			
			// add both addresses, the value 17 and the requested length
			short[] words = ByteUtils.intToShorts(sourceAddress);
			int partialChecksum = ByteUtils.unsignedShort(words[0]);
			partialChecksum = partialChecksum + ByteUtils.unsignedShort(words[1]);
			partialChecksum = partialChecksum + commonChecksum;
			
			words = ByteUtils.intToShorts(destinationAddress);
			partialChecksum = partialChecksum + ByteUtils.unsignedShort(words[0]);
			partialChecksum = partialChecksum + ByteUtils.unsignedShort(words[1]);
			partialChecksum = partialChecksum + ByteUtils.unsignedShort(ByteUtils.unsignedByte((byte)17));
			partialChecksum = partialChecksum + length;
			
			// fold twice to 16 bits and take the one's complement
			partialChecksum = (partialChecksum & 0xFFFF) + (partialChecksum >>> 16);
			words = ByteUtils.intToShorts(partialChecksum);
			// The second fold absorbs the carry the first can produce. Example: a sum of 0x2FFFF
			// folds to 0xFFFF + 0x2 = 0x10001; its two halves add to 0x0002, and the complement
			// masked to 16 bits is 0xFFFD.
			checksum = (short)(~(ByteUtils.unsignedShort(words[0]) + ByteUtils.unsignedShort(words[1]) & 0xFFFF) & 0xFFFF);
    	}
    	
    	return checksum;
    }

    /**
     * Checks one packet at offset and wraps it. length is only the caller's upper bound and is
     * clamped to the bytes actually written. Bad arguments, or a length word outside 8 up to the
     * clamped length, raise StateException; a checksum mismatch raises CapacityException.
     */
    public static SecuredPacket parse(BaseBuffer frame, int offset, int length, int sourceAddress, int destinationAddress) throws CapacityException, StateException, MessageException {
		if(frame == null || offset < 0 || offset >= frame.position() || length <= 0) {
			throw new StateException();
		}
					
        // Example: position 100, offset 20 and length 200 clamp to 80.
        length = frame.position() - offset >= length ? length : (frame.position() - offset);
		int dataLength = PacketCodec.readDataLength(frame, offset);
		// A length word below 8 cannot cover even the header.
		if(dataLength < 8 || dataLength > length) {
			System.out.println("dataLength: " + dataLength + " : length: " + length);
			throw new StateException();
		}
    	
		// The checksum covers only dataLength bytes, so bytes written after the packet's own
		// length are ignored.
		short calculatedChecksum = PacketCodec.computeChecksum(frame, offset, dataLength, sourceAddress, destinationAddress);
		short checksum = ByteUtils.readShort(frame.array(), (offset + 6));
		if(checksum != calculatedChecksum) {
			throw new CapacityException();
		}

		// The packet, header and payload all receive the same frame, each with its own offset: the
		// packet and header at offset, the payload at offset + 8.
		SecuredPacket packet = new SecuredPacket(frame, offset, dataLength);
		packet.setSourceAddress(sourceAddress);
		packet.setDestinationAddress(destinationAddress);
		packet.setHeader(new PacketHeader(frame, offset));
		// Payload length excludes the 8 header bytes, so a dataLength of exactly 8 gives an empty
		// payload.
		dataLength -= 8;
		packet.setPayload(new PayloadSection(
				frame, offset + 8, dataLength));
        
        return packet;
    }

    /**
     * Collects header words, data and the two addresses, and assembles them only in build; each
     * setter returns this so calls can be chained.
     */
    public static class PacketBuilder {
    	private short source;
    	private short destination;
    	private int totalLength;
    	private short checksum;
    	private byte[] data;
    	/**
    	 * The addresses go only into the checksum and the resulting packet, never into the header
    	 * bytes.
    	 */
    	private int sourceAddress;
    	private int destinationAddress;
    	
    	public PacketBuilder() {
    		this.source = 0;
    		this.destination = 0;
    		this.totalLength = 0;
    		this.checksum = 0;
    		this.data = null;
    		this.sourceAddress = 0;
    		this.destinationAddress = 0;
    	}
    	
    	/**
    	 * Returns null if data was never set, if 8 + data.length reaches 65536, or if computing
    	 * the checksum throws; each cause is only printed.
    	 */
    	public DelegatingBuffer build() {
    		DelegatingBuffer packet = null;
    		
    		if(data != null) {
	    		// totalLength counts the 8 header bytes, so at most 65527 data bytes pass the
	    		// range check below.
	    		totalLength = 8 + data.length;
	    		if(totalLength >= 0 && totalLength < 65536) {
		    		DynamicBuffer frame = new DynamicBuffer(data.length);
		    		// Element 1 of the split is the one written as the length word.
		    		short shorts[] = ByteUtils.intToShorts(totalLength);
		    		frame.append(ByteUtils.shortToBytes(source));
		    		frame.append(ByteUtils.shortToBytes(destination));
		    		frame.append(ByteUtils.shortToBytes(shorts[1]));
		    		// The checksum slot is zeroed first and filled in once the whole frame exists;
		    		// computeChecksum skips this word in any case.
		    		frame.append(ByteUtils.shortToBytes((short)0));
		    		frame.append(data);
		    		try {
			    		byte checksumArray[] = ByteUtils.shortToBytes
			    				(computeChecksum(frame, 0, totalLength, sourceAddress, destinationAddress));
			    		// Bytes 6 and 7 are the checksum word that parse reads back at offset + 6.
			    		frame.array()[6] = checksumArray[0];
			    		frame.array()[7] = checksumArray[1];
			    		SecuredPacket egressPacket = new SecuredPacket(frame, 0, totalLength);
			    		egressPacket.setSourceAddress(sourceAddress);
			    		egressPacket.setDestinationAddress(destinationAddress);
			    		egressPacket.setHeader(new PacketHeader(frame, 0));
			    		egressPacket.setPayload(
			    				new PayloadSection(frame, 8, totalLength - 8));
					    packet = egressPacket;
		    		} catch (MessageException e) {
						e.printStackTrace();
					}
	    		}
	    		else {
	    			System.out.println("invalid protocol");
	    		}
    		}
    		else {
    			System.out.println("__data is null");
    		}
    		
    		return packet;
    	}
    	
    	public PacketBuilder setSourceAddress(int sourceAddress) {
    		this.sourceAddress = sourceAddress;
    		return this;
    	}
    	
    	public PacketBuilder setSource(short source) {
    		this.source = source;
    		return this;
    	}
    	
    	public PacketBuilder setData(byte[] data) {
    		this.data = ByteUtils.copyOf(data);
    		return this;
    	}
    	
    	public PacketBuilder setDestinationAddress(int destinationAddress) {
    		this.destinationAddress = destinationAddress;
    		return this;
    	}
    	
    	public PacketBuilder setDestination(short destination) {
    		this.destination = destination;
    		return this;
    	}
    }
    
    /**
     * Holds a parsed or built packet's start offset and length in the frame, and the header and
     * payload views attached after construction.
     */
    public static class SecuredPacket extends PacketBody {
        
        //////////////////////////////
        // Data
        private int offset;
        private int length;
        private PacketHeader header;
        private PayloadSection payload;
        private int sourceAddress;
        private int destinationAddress;
        
        //////////////////////////////
        // Functions
        public SecuredPacket() {
            super();
            
            this.offset = 0;
            this.length = 0;
            this.header = null;
            this.payload = null;
            this.sourceAddress = 0;
            this.destinationAddress = 0;
        }
        
        /**
         * Hands the frame and offset to PacketBody; header, payload and addresses start empty and
         * must be set by the caller, as parse and PacketBuilder.build do.
         */
        public SecuredPacket(BaseBuffer buffer, int offset, int length) {
            super(buffer, offset);
            
            this.offset = offset;
            this.length = length;
            this.header = null;
            this.payload = null;
            this.sourceAddress = 0;
            this.destinationAddress = 0;
        }
        
        //////////////////////////////
        // Property setters
        public void setPayload(PayloadSection section) {
            this.payload = section;
        }
        
        public void setHeader(PacketHeader header) {
            this.header = header;
        }
        
        public void setSourceAddress(int sourceAddress) {
            this.sourceAddress = sourceAddress;
        }
        
        public void setDestinationAddress(int destinationAddress) {
            this.destinationAddress = destinationAddress;
        }
        
        //////////////////////////////
        // Property getters
        @Override
        public int getOffset() {
            return this.offset;
        }
        
        public PacketHeader getHeader() {
            return this.header;
        }
        
        public PayloadSection getPayload() {
            return this.payload;
        }
    }
    
    /**
     * Describes the payload bytes: offset is where they start in the buffer and length is how many
     * follow; neither is checked against the buffer here.
     */
    public static class PayloadSection extends DelegatingBuffer {
        
        //////////////////////////////
        // Data
        private int offset;
        private int length;
        
        //////////////////////////////
        // Functions
        public PayloadSection() {
            super();
            
            this.offset = 0;
            this.length = 0;
        }
        
        public PayloadSection(BaseBuffer buffer, int offset, int length) {
            super(buffer);
            
            this.offset = offset;
            this.length = length;
        }
        
        //////////////////////////////
        // Property getters
        @Override
        public int getOffset() {
            return this.offset;
        }
        
        public int getLength() {
            return this.length;
        }
    }
    
    /**
     * Reads the four header words starting at offset; each getter first checks that position()
     * reaches the end of its word.
     */
    public static class PacketHeader extends DelegatingBuffer {
        
        //////////////////////////////
        // Data
        private int offset;
        
        //////////////////////////////
        // Functions
        public PacketHeader() {
            super();
            
            this.offset = 0;
        }
        
        public PacketHeader(BaseBuffer array, int offset) {
            super(array);
            
            this.offset = offset;
        }
        
        //////////////////////////////
        // Property getters
        @Override
        public int getOffset() {
            return this.offset;
        }
        
        public short getSource() throws MessageException {
            if(this.array() == null || this.position() < (this.getOffset() + 2)) {
                throw new MessageException();
            }
            
            return ByteUtils.readShort(this.array(), (this.getOffset() + 0));
        }
        
        public short getDestination() throws MessageException {
        	
            if(this.array() == null || this.position() < (this.getOffset() + 4)) {
                throw new MessageException();
            }
            
            return ByteUtils.readShort(this.array(), (this.getOffset() + 2));
        }
        
        public short getLength() throws MessageException {
        	
            if(this.array() == null || this.position() < (this.getOffset() + 6)) {
                throw new MessageException();
            }
            
            return ByteUtils.readShort(this.array(), (this.getOffset() + 4));
        }
        
        /**
         * Words sit at offsets 0, 2, 4 and 6 from offset; for example, with offset 20, getChecksum
         * needs position() of at least 28.
         */
        public short getChecksum() throws MessageException {
            if(this.array() == null || this.position() < (this.getOffset() + 8)) {
                throw new MessageException();
            }
            
            return ByteUtils.readShort(this.array(), (this.getOffset() + 6));
        }
        
        //////////////////////////////
        // Utilities
        @Override
		public String toString() {
        	
			// Returns the text "null" if any getter throws. Source and destination are printed
			// unsigned, while length and checksum are printed as signed shorts, so values of 32768
			// and above show as negative.
			String value = "null";
			try {
				value = String.format("{ source: %d, destination: %d, length: %d, checksum: %d}", 
				        ByteUtils.unsignedShort(getSource()), 
				        ByteUtils.unsignedShort(getDestination()), 
				        getLength(), 
				        getChecksum());
			} catch (MessageException e) {
				e.printStackTrace();
			}
			
			return value;
		}
    }    
}

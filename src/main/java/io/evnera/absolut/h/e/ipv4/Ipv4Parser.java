/*
 * Parses raw IPv4 packets out of a BaseBuffer into Packet objects, renders header fields as text,
 * and builds new IPv4 packets from a payload. The parse entry points validate the version, the
 * length fields and the header checksum. They then wrap the packet bytes in a Packet holding an
 * Ipv4Header view and a body whose type depends on the protocol byte: UDP, TCP or a generic
 * PacketBody. The header accessors and Ipv4Builder share computeChecksum, so a packet produced by
 * build passes the checksum test in parse. Ipv4Builder draws identification numbers from one
 * static counter shared by every builder instance.
 */
package io.evnera.absolut.h.e.ipv4;

import io.evnera.absolut.util.ByteUtils;
import io.evnera.absolut.buffer.BaseBuffer;
import io.evnera.absolut.buffer.DelegatingBuffer;
import io.evnera.absolut.buffer.DynamicBuffer;
import io.evnera.absolut.error.ArgumentException;
import io.evnera.absolut.error.CapacityException;
import io.evnera.absolut.error.MessageException;
import io.evnera.absolut.error.StateException;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Holds only static helpers and nested types, so callers use it through its static methods and
 * never need an instance.
 */
public class Ipv4Parser {

    /**
     * The shift on a signed byte sign-extends, so the mask is what keeps the result in 0..15; for
     * example 0x45 gives 4, and a lead byte of 0xF0 (-16) shifts to -1 and masks to 15.
     */
    public static byte getVersion(byte lead) {
        return (byte) ((lead >> 4) & 0xf);
    }

    /**
     * Returns null when there is nothing to read, throws StateException for short or inconsistent
     * lengths, and throws CapacityException for a wrong version or a bad checksum. Accessor
     * failures surface as MessageException.
     */
    public static Packet parse(BaseBuffer buffer, int offset) throws CapacityException, StateException, MessageException {
        // An offset at or past position() has no readable bytes, so null is returned instead of an
        // exception.
        if (buffer == null || offset < 0 || offset >= buffer.position()) {
            return null;
        }
        // Twenty bytes is the smallest IPv4 header, which is enough to read every fixed field
        // checked below.
        if (20 > buffer.position() - offset) {
            throw new StateException();
        }
        // Only the high nibble of the first byte is tested; anything other than 4 is rejected
        // before any length field is trusted.
        if (getVersion(buffer.array()[offset]) != 4) {
            throw new CapacityException();
        }
        // The total length sits in bytes 2 and 3 and is read unsigned, so values from 32768 up to
        // 65535 stay positive and compare correctly below.
        int total_length = Ipv4Header.readUnsignedShort(buffer.array(), offset + 2);
        byte header_length = Ipv4Header.lowNibble(buffer.array()[offset]);
        // The IHL counts 32-bit words, so 5 means 20 bytes. Example: IHL 5 with total length 60
        // needs at least 60 bytes between offset and position(). A total length of 16 with IHL 5
        // fails because 16 is less than 20.
        if (header_length < 5 || total_length < header_length * 4 || total_length > buffer.position() - offset) {
            throw new StateException();
        }
        // computeChecksum leaves out the stored checksum word and recomputes it, so a match with
        // the short at offset + 10 means the header is intact. The length passed is the IHL in
        // bytes, because header_length * 32 / 8 equals header_length * 4.
        if (Ipv4Header.computeChecksum(buffer, offset, header_length * 32 / 8) != ByteUtils.readShort(buffer.array(), offset + 10)) {
            throw new CapacityException();
        }
        Packet packet;
        // The packet is limited to total_length bytes starting at offset, so any trailing bytes
        // past the IP packet are not included in what follows.
        DynamicBuffer payload = new DynamicBuffer(buffer, offset, total_length);
        packet = new Packet(payload);
        // The header is read at offset 0 of the new buffer, so every header accessor expects the
        // packet bytes to start there.
        Ipv4Header header = new Ipv4Header(payload, 0);
        packet.setHeader(header);
        // Protocol 17 is UDP and 6 is TCP; each is handed the body start (the header length in
        // bytes), the body length, and both addresses.
        if (header.getProtocol() == 17) {
            // Example: total length 60 with IHL 5 gives a body starting at byte 20 with 40 bytes.
            packet.setBody(PacketCodec.parse(payload, header_length * 32 / 8, header.getTotalLength() - header_length * 32 / 8, header.getSourceAddress(), header.getDestinationAddress()));
        } else if (header.getProtocol() == 6) {
            packet.setBody(TcpPackets.createPacket(payload, header_length * 32 / 8, header.getTotalLength() - header_length * 32 / 8, header.getSourceAddress(), header.getDestinationAddress()));
        } else {
            // Every other protocol gets a plain PacketBody that only records where the body
            // starts.
            packet.setBody(new PacketBody(payload, header_length * 32 / 8));
        }
        return packet;
    }

    public static String formatAddress(int address) {
        return "" + (short) ((~0xffffff & address) >> 24 & 0xff) + "." + (short) ((0xff0000 & address) >> 16 & 0xff) + "." + (short) ((0xff00 & address) >> 8 & 0xff) + "." + (short) ((0xff & address) & 0xff);
    }

    /**
     * Maps IP protocol numbers to their names. Because the argument is a signed byte, numbers 128
     * to 142 appear as cases -128 to -114.
     */
    public static String protocolName(byte protocol) {
        String str;
        switch (protocol) {
            case 0:
                str = "HOPOPT";
                break;
            case 1:
                str = "ICMP";
                break;
            case 2:
                str = "IGMP";
                break;
            case 3:
                str = "GGP";
                break;
            case 4:
                str = "IP-in-IP";
                break;
            case 5:
                str = "ST";
                break;
            case 6:
                str = "TCP";
                break;
            case 7:
                str = "CBT";
                break;
            case 8:
                str = "EGP";
                break;
            case 9:
                str = "IGP";
                break;
            case 10:
                str = "BBN-RCC-MON";
                break;
            case 11:
                str = "NVP-II";
                break;
            case 12:
                str = "PUP";
                break;
            case 13:
                str = "ARGUS";
                break;
            case 14:
                str = "EMCON";
                break;
            case 15:
                str = "XNET";
                break;
            case 16:
                str = "CHAOS";
                break;
            case 17:
                str = "UDP";
                break;
            case 18:
                str = "MUX";
                break;
            case 19:
                str = "DCN-MEAS";
                break;
            case 20:
                str = "HMP";
                break;
            case 21:
                str = "PRM";
                break;
            case 22:
                str = "XNS-IDP";
                break;
            case 23:
                str = "TRUNK-1";
                break;
            case 24:
                str = "TRUNK-2";
                break;
            case 25:
                str = "LEAF-1";
                break;
            case 26:
                str = "LEAF-2";
                break;
            case 27:
                str = "RDP";
                break;
            case 28:
                str = "IRTP";
                break;
            case 29:
                str = "ISO-TP4";
                break;
            case 30:
                str = "NETBLT";
                break;
            case 31:
                str = "MFE-NSP";
                break;
            case 32:
                str = "MERIT-INP";
                break;
            case 33:
                str = "DCCP";
                break;
            case 34:
                str = "3PC";
                break;
            case 35:
                str = "IDPR";
                break;
            case 36:
                str = "XTP";
                break;
            case 37:
                str = "DDP";
                break;
            case 38:
                str = "IDPR-CMTP";
                break;
            case 39:
                str = "TP++";
                break;
            case 40:
                str = "IL";
                break;
            case 41:
                str = "IPv6";
                break;
            case 42:
                str = "SDRP";
                break;
            case 43:
                str = "IPv6-Route";
                break;
            case 44:
                str = "IPv6-Frag";
                break;
            case 45:
                str = "IDRP";
                break;
            case 46:
                str = "RSVP";
                break;
            case 47:
                str = "GRE";
                break;
            case 48:
                str = "MHRP";
                break;
            case 49:
                str = "BNA";
                break;
            case 50:
                str = "ESP";
                break;
            case 51:
                str = "AH";
                break;
            case 52:
                str = "I-NLSP";
                break;
            case 53:
                str = "SWIPE";
                break;
            case 54:
                str = "NARP";
                break;
            case 55:
                str = "MOBILE";
                break;
            case 56:
                str = "TLSP";
                break;
            case 57:
                str = "SKIP";
                break;
            case 58:
                str = "IPv6-ICMP";
                break;
            case 59:
                str = "IPv6-NoNxt";
                break;
            case 60:
                str = "IPv6-Opt";
                break;
            case 61:
                str = "Any host internal protocol";
                break;
            case 62:
                str = "CFTP";
                break;
            case 63:
                str = "Any local network";
                break;
            case 64:
                str = "SAT-EXPAK";
                break;
            case 65:
                str = "KRYPTOLAN";
                break;
            case 66:
                str = "RVD";
                break;
            case 67:
                str = "IPPC";
                break;
            case 68:
                str = "Any Distributed file system";
                break;
            case 69:
                str = "SAT-MON";
                break;
            case 70:
                str = "VISA";
                break;
            case 71:
                str = "IPCU";
                break;
            case 72:
                str = "CPNX";
                break;
            case 73:
                str = "CPHB";
                break;
            case 74:
                str = "WSN";
                break;
            case 75:
                str = "PVP";
                break;
            case 76:
                str = "BR-SAT-MON";
                break;
            case 77:
                str = "SUN-ND";
                break;
            case 78:
                str = "WB-MON";
                break;
            case 79:
                str = "WB-EXPAK";
                break;
            case 80:
                str = "ISO-IP";
                break;
            case 81:
                str = "VMTP";
                break;
            case 82:
                str = "SECURE-VMTP";
                break;
            case 83:
                str = "VINES";
                break;
            case 84:
                str = "TTP";
                break;
            case 85:
                str = "NSFNET-IGP";
                break;
            case 86:
                str = "DGP";
                break;
            case 87:
                str = "TCF";
                break;
            case 88:
                str = "EIGRP";
                break;
            case 89:
                str = "OSPF";
                break;
            case 90:
                str = "Sprite=RPC";
                break;
            case 91:
                str = "LARP";
                break;
            case 92:
                str = "MTP";
                break;
            case 93:
                str = "AX.25";
                break;
            case 94:
                str = "IPIP";
                break;
            case 95:
                str = "MICP";
                break;
            case 96:
                str = "SCC-SP";
                break;
            case 97:
                str = "ETHERIP";
                break;
            case 98:
                str = "ENCAP";
                break;
            case 99:
                str = "Any Private Encryption Scheme";
                break;
            case 100:
                str = "GMTP";
                break;
            case 101:
                str = "IFMP";
                break;
            case 102:
                str = "PNNI";
                break;
            case 103:
                str = "PIM";
                break;
            case 104:
                str = "ARIS";
                break;
            case 105:
                str = "SCPS";
                break;
            case 106:
                str = "QNX";
                break;
            case 107:
                str = "A/N";
                break;
            case 108:
                str = "IPComp";
                break;
            case 109:
                str = "SNP";
                break;
            case 110:
                str = "Compaq-Peer";
                break;
            case 111:
                str = "IPX-in-IP";
                break;
            case 112:
                str = "VRRP";
                break;
            case 113:
                str = "PGM";
                break;
            case 114:
                str = "Any 0-hop protocol";
                break;
            case 115:
                str = "L2TP";
                break;
            case 116:
                str = "DDX";
                break;
            case 117:
                str = "IATP";
                break;
            case 118:
                str = "STP";
                break;
            case 119:
                str = "SRP";
                break;
            case 120:
                str = "UTI";
                break;
            case 121:
                str = "SMP";
                break;
            case 122:
                str = "SM";
                break;
            case 123:
                str = "PTP";
                break;
            case 124:
                str = "IS-IS over IPv4";
                break;
            case 125:
                str = "FIRE";
                break;
            case 126:
                str = "CRTP";
                break;
            case 127:
                str = "CRUDP";
                break;
            // From here on, case -128 stands for protocol 128 and each following case is one
            // higher, ending with -114 for 142.
            case -128:
                str = "SSCOPMCE";
                break;
            case -127:
                str = "IPLT";
                break;
            case -126:
                str = "SPS";
                break;
            case -125:
                str = "PIPE";
                break;
            case -124:
                str = "SCTP";
                break;
            case -123:
                str = "FC";
                break;
            case -122:
                str = "RSVP-E2E-IGNORE";
                break;
            case -121:
                str = "Mobility Header";
                break;
            case -120:
                str = "UDPLite";
                break;
            case -119:
                str = "MPLS-in-IP";
                break;
            case -118:
                str = "manet";
                break;
            case -117:
                str = "HIP";
                break;
            case -116:
                str = "Shim6";
                break;
            case -115:
                str = "WESP";
                break;
            case -114:
                str = "ROHC";
                break;
            // Unlisted numbers print as the signed byte, so protocol 200 comes out as "-56".
            default:
                str = Integer.toString(protocol);
        }
        return str;
    }

    /**
     * Wraps the whole packet buffer. parse fills in the header and body, while packets returned by
     * Ipv4Builder.build leave both null.
     */
    public static class Packet extends DelegatingBuffer {
        private BaseHeader header = null;
        private PacketBody body = null;

        public Packet() {
        }

        public Packet(BaseBuffer buffer) {
            super(buffer);
        }

        public void setBody(PacketBody body) {
            this.body = body;
        }

        public void setHeader(BaseHeader header) {
            this.header = header;
        }

        public BaseHeader getHeader() {
            return header;
        }

        public PacketBody getBody() {
            return body;
        }

        @Override
        public String toString() {
            // Null parts are printed as the word null, so this never throws for a packet with no
            // header or body.
            return String.format("{ header: %s, body: %s }", header != null ? header.toString() : "null", body != null ? body.toString() : "null");
        }
    }

    /**
     * A view over a shared buffer that starts at a fixed offset; subclasses read their fields
     * relative to getOffset() and check position() before each read.
     */
    public static abstract class BaseHeader extends DelegatingBuffer {
        /**
         * Overrides the delegate's offset, so field reads start at the header instead of at the
         * start of the wrapped buffer.
         */
        private int offset = 0;

        public BaseHeader() {
        }

        public BaseHeader(BaseBuffer buffer, int offset) {
            super(buffer);
            this.offset = offset;
        }

        @Override
        public int getOffset() {
            return offset;
        }

        /**
         * Same nibble extraction as the static getVersion, but it first checks that the byte at
         * getOffset() is within position().
         */
        public byte getVersion() throws MessageException {
            if (array() == null || position() < getOffset() + 1) {
                throw new MessageException();
            }
            return (byte) ((array()[getOffset() + 0] >> 4) & 0xf);
        }
    }

    /**
     * Each accessor throws MessageException unless position() reaches the last byte of its field;
     * for example, getDestinationAddress needs getOffset() + 20.
     */
    public static class Ipv4Header extends BaseHeader {
        public Ipv4Header() {
        }

        public Ipv4Header(BaseBuffer buffer, int offset) {
            super(buffer, offset);
        }

        /**
         * Returns the 16-bit value from ByteUtils.readShort widened to int without its sign, so
         * 32768 and up stay positive; parse uses it for the total length field at offset + 2.
         */
        public static int readUnsignedShort(byte[] buffer, int offset) throws MessageException {
            return ByteUtils.unsignedShort(ByteUtils.readShort(buffer, offset));
        }

        /**
         * Keeps bits 0 to 3; applied to the first header byte this yields the IHL, so 0x45 gives
         * 5.
         */
        public static byte lowNibble(byte value) {
            return (byte) (value & 0xf);
        }

        /**
         * Returns the ones' complement of the 16-bit ones' complement sum of the header words,
         * treating word 5 as if it were zero. Both parse and build rely on that skip, so the
         * stored checksum never affects its own computation.
         */
        public static short computeChecksum(BaseBuffer buffer, int offset, int length) throws CapacityException, MessageException {
            // Out-of-range input yields 0 instead of an exception, so parse would then compare the
            // stored checksum against 0.
            if (buffer == null || offset < 0 || offset >= buffer.position() || length <= 0) {
                return 0;
            }
            // The length is cut to the bytes actually present, so a header that claims more than
            // the buffer holds is summed only over what is there.
            if (length > buffer.position() - offset) {
                length = buffer.position() - offset;
            }
            // Words are read two bytes at a time, so an odd length cannot be summed and is
            // rejected.
            if (length % 2 != 0) {
                throw new CapacityException();
            }
            int sum = 0;
            for (int i = 0; i < length / 2; i++) {
                // word 5 holds the checksum field itself
                if (i != 5) {
                    sum += ByteUtils.unsignedShort(ByteUtils.readShort(buffer.array(), (i * 2) + offset));
                }
            }
            // The carry is folded back in first, so the two halves below cannot carry again.
            sum = (sum & 65535) + (sum >>> 16);
            short[] shorts = ByteUtils.intToShorts(sum);
            // The outer masks keep only the low 16 bits of the complement. Example: a folded sum
            // of 0xB1E6 gives 0x4E19.
            return (short) (65535 & (65535 & (~(ByteUtils.unsignedShort(shorts[0]) + ByteUtils.unsignedShort(shorts[1])))));
        }

        /**
         * Returns the IHL in 32-bit words, not bytes; multiply by 4 for the byte count.
         */
        public byte getHeaderLength() throws MessageException {
            if (array() == null || position() < getOffset() + 1) {
                throw new MessageException();
            }
            return (byte) (array()[getOffset() + 0] & 0xf);
        }

        /**
         * DSCP is the top 6 bits of byte 1, and ECN is the low 2 bits that getEcn reads from the
         * same byte.
         */
        public byte getDscp() throws MessageException {
            if (array() == null || position() < getOffset() + 2) {
                throw new MessageException();
            }
            return (byte) ((array()[getOffset() + 1] >> 2) & 0x3f);
        }

        public byte getEcn() throws MessageException {
            if (array() == null || position() < getOffset() + 2) {
                throw new MessageException();
            }
            return (byte) (array()[getOffset() + 1] & 0x3);
        }

        /**
         * Read unsigned, so it ranges from 0 to 65535 and includes the header bytes.
         */
        public int getTotalLength() throws MessageException {
            if (array() == null || position() < getOffset() + 4) {
                throw new MessageException();
            }
            return ByteUtils.unsignedShort(ByteUtils.readShort(array(), getOffset() + 2));
        }

        public int getIdentification() throws MessageException {
            if (array() == null || position() < getOffset() + 6) {
                throw new MessageException();
            }
            return ByteUtils.unsignedShort(ByteUtils.readShort(array(), getOffset() + 4));
        }

        /**
         * Flags are the top 3 bits of byte 6, and the remaining 13 bits together with byte 7 form
         * the fragment offset.
         */
        public byte getFlags() throws MessageException {
            if (array() == null || position() < getOffset() + 7) {
                throw new MessageException();
            }
            return (byte) ((array()[getOffset() + 6] >> 5) & 7);
        }

        /**
         * The mask 8191 keeps the low 13 bits of bytes 6 and 7, dropping the flags bits.
         */
        public short getFragmentOffset() throws MessageException {
            if (array() == null || position() < getOffset() + 8) {
                throw new MessageException();
            }
            return (short) (ByteUtils.readShort(array(), getOffset() + 6) & 8191);
        }

        /**
         * Widened through unsignedByte, so a TTL byte of 0xFF reads as 255 instead of -1.
         */
        public short getTtl() throws MessageException {
            if (array() == null || position() < getOffset() + 9) {
                throw new MessageException();
            }
            return ByteUtils.unsignedByte(array()[getOffset() + 8]);
        }

        /**
         * Returned as a raw signed byte, which is the form protocolName and the dispatch in parse
         * expect.
         */
        public byte getProtocol() throws MessageException {
            if (array() == null || position() < getOffset() + 10) {
                throw new MessageException();
            }
            return array()[getOffset() + 9];
        }

        /**
         * Returns the stored field as read; parse is the code that compares it with
         * computeChecksum.
         */
        public short getChecksum() throws MessageException {
            if (array() == null || position() < getOffset() + 12) {
                throw new MessageException();
            }
            return ByteUtils.readShort(array(), getOffset() + 10);
        }

        /**
         * Both addresses are returned as 32-bit ints in the form formatAddress expects.
         */
        public int getSourceAddress() throws MessageException {
            if (array() == null || position() < getOffset() + 16) {
                throw new MessageException();
            }
            return ByteUtils.readInt(array(), getOffset() + 12);
        }

        public int getDestinationAddress() throws MessageException {
            if (array() == null || position() < getOffset() + 20) {
                throw new MessageException();
            }
            return ByteUtils.readInt(array(), getOffset() + 16);
        }

        @Override
        public String toString() {
            // If any accessor throws, the catch leaves str at its initial value, so a truncated
            // header prints as an empty string and never throws.
            String str = "";
            try {
                str = String.format("{"
                                + "  \"version\": %d"
                                + "  \"internet header length\": %d"
                                + " \"differentiated services code point\": %d"
                                + " \"explicit congestion notification\": %d"
                                + " \"total length\": %d"
                                + " \"identification\": %d"
                                + " \"flags\": %d"
                                + " \"fragment offset\": %d"
                                + " \"time to live\": %d"
                                + " \"protocol\": \"%s\""
                                + " \"header checksum\": %d"
                                + " \"source address\": \"%s\""
                                + " \"destination address\": \"%s\"}",
                        getVersion(),
                        getHeaderLength(),
                        getDscp(),
                        getEcn(),
                        getTotalLength(),
                        getIdentification(),
                        getFlags(),
                        getFragmentOffset(),
                        getTtl(),
                        protocolName(getProtocol()),
                        getChecksum(),
                        formatAddress(getSourceAddress()),
                        formatAddress(getDestinationAddress()));
            } catch (MessageException e) {
            }
            return str;
        }
    }

    /**
     * Collects header values through chained setters and assembles a packet in build. Version,
     * DSCP, ECN and fragment offset are fixed by build, and the identification always comes from
     * nextId.
     */
    public static class Ipv4Builder {
        /**
         * Static and shared by all builders, guarded by the static lock, so concurrent builds get
         * distinct identifications starting from 0.
         */
        private static int nextId = 0;
        public static Lock lock = new ReentrantLock();
        private int destinationAddress;
        private byte[] options;
        private byte[] payload;
        private byte flags = 0;
        private int sourceAddress = 0;
        private short ttl = 0;
        private byte protocol = 0;
        private int identification = 0;
        private short checksum = 0;
        private byte headerLength = 0;
        private byte version = 4;
        private byte dscp = 0;
        private byte ecn = 0;
        private int totalLength = 0;
        private short fragmentOffset = 0;

        public Ipv4Builder() {
            options = null;
            payload = null;
            destinationAddress = 0;
        }

        /**
         * Returns the current counter and then advances it under the lock, so the first build
         * after class load gets 0 and the next gets 1.
         */
        public int nextId() {
            lock.lock();
            int i = nextId;
            nextId = i + 1;
            lock.unlock();
            return i;
        }

        public Ipv4Builder setFlags(byte flags) {
            this.flags = flags;
            return this;
        }

        public Ipv4Builder setSourceAddress(int sourceAddress) {
            this.sourceAddress = sourceAddress;
            return this;
        }

        public Ipv4Builder setTtl(short ttl) {
            this.ttl = ttl;
            return this;
        }

        /**
         * Stores the bytes from ByteUtils.copyRange over the given range; until a payload is set,
         * build returns null.
         */
        public Ipv4Builder setPayload(byte[] payload, int offset, int length) {
            this.payload = ByteUtils.copyRange(payload, offset, length);
            return this;
        }

        public Ipv4Builder setProtocol(byte protocol) {
            this.protocol = protocol;
            return this;
        }

        public Ipv4Builder setDestinationAddress(int destinationAddress) {
            this.destinationAddress = destinationAddress;
            return this;
        }

        /**
         * Returns null after printing a message when the header length is not a multiple of 4, the
         * version is not 4, or no payload was set; checksum errors are also turned into null.
         */
        public Packet build() {
            int header_length = 20;
            if (options != null) {
                header_length = 20 + options.length;
            }
            // The IHL field counts 4-byte words, so any options must bring the header to a
            // multiple of 4 bytes.
            if (header_length % 4 != 0) {
                System.out.println("header_length%4!=0");
                return null;
            }
            // Example: a 20-byte header gives an IHL of 5, and 24 bytes with options gives 6.
            headerLength = (byte) (header_length / 4);
            if (version != 4) {
                System.out.println("version!=4");
                return null;
            } else if (payload == null) {
                System.out.println("__data is null");
                return null;
            } else {
                // Example: a 100-byte payload with a 20-byte header gives a total length of 120.
                totalLength = (payload != null ? payload.length : 0) + (headerLength * 4);
                // Each successful pass through this branch takes a new number from the shared
                // counter, so rebuilding the same builder changes the identification.
                identification = nextId();
                dscp = 0;
                ecn = 0;
                fragmentOffset = 0;
                DynamicBuffer msg = new DynamicBuffer(totalLength);
                // Packs the first 32-bit word: version in bits 28 to 31, IHL in 24 to 27, then
                // DSCP and ECN, with the total length in the low 16 bits. For version 4, IHL 5 and
                // total length 120 the word is 0x45000078.
                msg.append(ByteUtils.intToBytes(((version & 15) << 28) | ((headerLength & 15) << 24) | ((dscp & 252) << 18) | ((ecn & 3) << 16) | (totalLength & 65535)));
                // Identification fills the high 16 bits, flags take bits 13 to 15, and the
                // fragment offset takes the low 13 bits.
                msg.append(ByteUtils.intToBytes(((identification & 65535) << 16) | ((flags & 7) << 13) | (fragmentOffset & 8191)));
                // TTL, protocol and the current checksum field fill this word. The checksum half
                // is overwritten below, and computeChecksum skips it, so its starting value does
                // not change the result.
                msg.append(ByteUtils.intToBytes(((ttl & 255) << 24) | ((protocol & 255) << 16) | (checksum & 65535)));
                msg.append(ByteUtils.intToBytes(sourceAddress));
                msg.append(ByteUtils.intToBytes(destinationAddress));
                if (options != null) {
                    msg.append(options);
                }
                try {
                    // The checksum is computed over the header only, before the payload is
                    // appended, and written big-endian into bytes 10 and 11 where parse reads it
                    // back.
                    checksum = Ipv4Header.computeChecksum(msg, 0, headerLength * 4);
                    byte[] checksumBytes = ByteUtils.shortToBytes(checksum);
                    msg.array()[10] = checksumBytes[0];
                    msg.array()[11] = checksumBytes[1];
                    // Payload bytes follow the header and are outside the checksum, matching what
                    // parse verifies.
                    if (payload != null) {
                        msg.append(payload);
                    }
                    return new Packet(msg);
                } catch (CapacityException e) {
                    e.printStackTrace();
                    return null;
                } catch (MessageException e2) {
                    e2.printStackTrace();
                    return null;
                }
            }
        }
    }

    /**
     * Marks where a protocol body starts inside the wrapped packet buffer; getOffset() returns
     * that start instead of the delegate's offset.
     */
    public static class PacketBody extends DelegatingBuffer {
        private int offset = 0;
        private int reserved = 0;

        public PacketBody() {
        }

        public PacketBody(BaseBuffer buffer, int offset) {
            super(buffer);
            this.offset = offset;
        }

        @Override
        public int getOffset() {
            return offset;
        }
    }

    /**
     * Repeats the same null and minimum-length checks as parse, then dispatches on the version
     * nibble so that callers can tell IPv6 apart from other unsupported input.
     */
    public static Packet parseChecked(BaseBuffer buffer, int offset) throws CapacityException, StateException, MessageException, ArgumentException {
        if (buffer == null || offset < 0 || offset >= buffer.position()) {
            return null;
        }
        if (20 > buffer.position() - offset) {
            throw new StateException();
        }
        // Version 4 goes on to full parsing, 6 raises ArgumentException, and every other value
        // raises CapacityException, which is the same exception parse itself throws for a wrong
        // version.
        switch (getVersion(buffer.array()[offset])) {
            case 4:
                return parse(buffer, offset);
            case 6:
                throw new ArgumentException();
            default:
                throw new CapacityException();
        }
    }
}

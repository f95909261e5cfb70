package io.evnera.absolut.packet2;

import io.evnera.absolut.util.ByteUtils;
import io.evnera.absolut.buffer.BaseBuffer;
import io.evnera.absolut.buffer.DelegatingBuffer;
import io.evnera.absolut.error.CapacityException;
import io.evnera.absolut.error.MessageException;
import io.evnera.absolut.net.field.ByteField;
import io.evnera.absolut.net.field.IntField;
import io.evnera.absolut.net.field.ShortField;

/**
 * Packet with a byte frame type, a short port and an int address laid back to back after the
 * 13-byte frame header; its id is 2.
 */
public final class StreamPacket extends BasePacket {

    public ByteField frameType = null;
    public ShortField port = null;
    public IntField address = null;

    public StreamPacket() {
        setId(2);
    }

    /**
     * Returns null while the buffer holds fewer bytes than the declared length, so the caller can
     * wait for more. Throws CapacityException on a bad header, a kind other than 3, or a field
     * that fails to parse.
     */
    public static StreamPacket parse(BaseBuffer buffer) throws CapacityException, MessageException {
        StreamPacket node = new StreamPacket();
        byte type = BasePacket.readType(buffer, 0);
        int length = BasePacket.readLength(buffer, 0);
        int tag = BasePacket.readId(buffer, 0);
        // Length below 13 cannot even cover the frame header.
        if (type != -1 || 13 > length) {
            throw new CapacityException();
        }
        if (length > buffer.position()) return null;
        // the kind stored at offset 9 must match this packet; it is read once the frame is whole
        if (ByteUtils.readInt(buffer.array(), 9) != 3) {
            throw new CapacityException();
        }
        node.setLength(length);
        node.setId(tag);
        ByteField frameType;
        frameType = ByteField.parse(buffer, 13);
        if (frameType == null) throw new CapacityException();
        node.frameType = frameType;
        // Each field starts where the previous one ends; a 1-byte frame type puts the port at offset
        // 14.
        int pos = frameType.getLength() + 13;
        ShortField port;
        port = ShortField.parse(buffer, pos);
        if (port == null) throw new CapacityException();
        node.port = port;
        IntField address;
        address = IntField.parse(buffer, pos + port.getLength());
        if (address == null) throw new CapacityException();
        node.address = address;
        return node;
    }

    @Override
    public final DelegatingBuffer encode() {
        clear();
        // Add order must match the order parse reads the fields.
        add(this.frameType);
        add(this.port);
        add(this.address);
        return super.encode();
    }

}

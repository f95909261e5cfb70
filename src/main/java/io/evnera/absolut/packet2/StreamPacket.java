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
 * Packet with a byte header, a short body and an int footer laid back to back after the 13-byte
 * frame header; its id is 2.
 */
public final class StreamPacket extends BasePacket {

    public ByteField header = null;
    public ShortField body = null;
    public IntField footer = null;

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
        byte flags = BasePacket.readType(buffer, 0);
        int length = BasePacket.readLength(buffer, 0);
        int tag = BasePacket.readId(buffer, 0);
        // Length below 13 cannot even cover the frame header.
        if (flags != -1 || 13 > length) {
            throw new CapacityException();
        }
        if (length + 0 > buffer.position()) return null;
        // the kind stored at offset 9 must match this packet; it is read once the frame is whole
        if (ByteUtils.readInt(buffer.array(), 9) != 3) {
            throw new CapacityException();
        }
        node.setLength(length);
        node.setId(tag);
        ByteField header;
        header = ByteField.parse(buffer, 13);
        if (header == null) throw new CapacityException();
        node.header = header;
        // Each field starts where the previous one ends; a 1-byte header puts the body at offset
        // 14.
        int pos = header.getLength() + 13;
        ShortField body;
        body = ShortField.parse(buffer, pos);
        if (body == null) throw new CapacityException();
        node.body = body;
        IntField footer;
        footer = IntField.parse(buffer, pos + body.getLength());
        if (footer == null) throw new CapacityException();
        node.footer = footer;
        return node;
    }

    @Override
    public final DelegatingBuffer encode() {
        clear();
        // Add order must match the order parse reads the fields.
        add(this.header);
        add(this.body);
        add(this.footer);
        return super.encode();
    }

}

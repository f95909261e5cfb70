/*
 * Carries one byte field after a 13-byte header, with id 3 by default. parse checks the header as
 * BasePacket.parseBase does, returns null while the frame is incomplete, requires kind 1 at offset
 * 9 and reads the body field at offset 13. encode clears the field list before adding the body, so
 * repeated calls do not add it twice.
 */
package io.evnera.absolut.packet2;

import io.evnera.absolut.util.ByteUtils;
import io.evnera.absolut.buffer.BaseBuffer;
import io.evnera.absolut.buffer.DelegatingBuffer;
import io.evnera.absolut.error.CapacityException;
import io.evnera.absolut.error.MessageException;
import io.evnera.absolut.net.field.BytesField;

public final class DataPacket extends BasePacket {

    public BytesField packet = null;

    public DataPacket() {
        setId(3);
    }

    public static DataPacket parse(BaseBuffer buffer) throws CapacityException, MessageException {
        DataPacket node = new DataPacket();
        byte type = BasePacket.readType(buffer, 0);
        int length = BasePacket.readLength(buffer, 0);
        int tag = BasePacket.readId(buffer, 0);
        if (type != -1 || 13 > length) {
            throw new CapacityException();
        }
        if (length > buffer.position()) return null;
        // the kind stored at offset 9 must match this packet; it is read once the frame is whole
        if (ByteUtils.readInt(buffer.array(), 9) != 1) {
            throw new CapacityException();
        }
        node.setLength(length);
        // The id read from the header replaces the constructor's 3.
        node.setId(tag);
        BytesField packet;
        packet = BytesField.parse(buffer, 13);
        if (packet == null) throw new CapacityException();
        node.packet = packet;
        return node;
    }

    @Override
    public final DelegatingBuffer encode() {
        clear();
        if (this.packet == null) {
            // An unset body is replaced with an empty field, so encode always writes one.
            this.packet = new BytesField();
        }
        add(this.packet);
        return super.encode();
    }

    @Override
    public final String toString() {
        return String.format("{ packet: %s }", this.packet != null ? Integer.valueOf(this.packet.getValue().length) : "null");
    }
}

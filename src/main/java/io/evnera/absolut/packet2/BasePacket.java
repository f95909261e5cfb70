/*
 * Parses a generic frame header: the type byte must be -1 and the length at least 13, and the body
 * is not read. parseBase returns a packet with the header's length and id, or null while the
 * buffer holds fewer bytes than the frame length.
 */
package io.evnera.absolut.packet2;

import io.evnera.absolut.util.ByteUtils;
import io.evnera.absolut.buffer.BaseBuffer;
import io.evnera.absolut.buffer.DelegatingBuffer;
import io.evnera.absolut.error.CapacityException;
import io.evnera.absolut.error.MessageException;
import io.evnera.absolut.net.field.CompositeField;

public class BasePacket extends CompositeField {

    public BasePacket() {
        setId(0);
    }

    public static BasePacket parseBase(BaseBuffer buffer) throws CapacityException, MessageException {
        BasePacket node = new BasePacket();
        byte type = readType(buffer, 0);
        int length = readLength(buffer, 0);
        int tag = readId(buffer, 0);
        ByteUtils.readInt(buffer.array(), 9);
        if (type != -1 || 13 > length) {
            throw new CapacityException();
        }
        // A null result means buffer.position() has not yet reached the frame length.
        if (length > buffer.position()) return null;
        node.setLength(length);
        node.setId(tag);
        return node;
    }

    @Override
    public DelegatingBuffer encode() {
        return super.encode();
    }

    @Override
    public String toString() {
        return "{ }";
    }

}

/*
 * Carries a long id and a string name back to back after a 13-byte header, with id 1 by default.
 * parse checks the header type and length, returns null while the frame is incomplete and requires
 * kind 2 at offset 9. It then reads the long at offset 13 and the string right after it. encode
 * rebuilds the field list from both fields on every call.
 */
package io.evnera.absolut.packet2;

import io.evnera.absolut.util.ByteUtils;
import io.evnera.absolut.buffer.BaseBuffer;
import io.evnera.absolut.buffer.DelegatingBuffer;
import io.evnera.absolut.error.CapacityException;
import io.evnera.absolut.error.MessageException;
import io.evnera.absolut.net.field.LongField;
import io.evnera.absolut.net.field.StringField;

public final class IdentifyPacket extends BasePacket {

    public LongField id = null;
    public StringField name = null;

    public IdentifyPacket() {
        setId(1);
    }

    public IdentifyPacket(Long id, String name) {
        setId(1);
        // id is unboxed here, so a null id throws NullPointerException.
        this.id = new LongField(0, id.longValue());
        this.name = new StringField(0, name);
    }

    public static IdentifyPacket parse(BaseBuffer buffer) throws CapacityException, MessageException {
        IdentifyPacket node = new IdentifyPacket();
        byte type = BasePacket.readType(buffer, 0);
        int length = BasePacket.readLength(buffer, 0);
        int tag = BasePacket.readId(buffer, 0);
        if (type != -1 || 13 > length) {
            throw new CapacityException();
        }
        if (length > buffer.position()) return null;
        // the kind stored at offset 9 must match this packet; it is read once the frame is whole
        if (ByteUtils.readInt(buffer.array(), 9) != 2) {
            throw new CapacityException();
        }
        node.setLength(length);
        node.setId(tag);
        LongField id;
        id = LongField.parse(buffer, 13);
        if (id == null) throw new CapacityException();
        node.id = id;
        StringField name;
        // The name starts where the id field ends; an 8-byte id field would put it at offset 21.
        name = StringField.parse(buffer, id.getLength() + 13);
        if (name == null) throw new CapacityException();
        node.name = name;
        return node;
    }

    @Override
    public final DelegatingBuffer encode() {
        // Clearing first means repeated encode calls write each field only once.
        clear();
        add(this.id);
        add(this.name);
        return super.encode();
    }

}

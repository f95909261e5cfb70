/*
 * Encodes and decodes a TLV field of type 2 holding a 4-byte int, with a fixed length of 13. The
 * value is the 9 header bytes plus one int, written by ByteUtils.intToBytes and read back by
 * ByteUtils.readInt at offset 9.
 */
package io.evnera.absolut.net.field;

import io.evnera.absolut.util.ByteUtils;
import io.evnera.absolut.buffer.BaseBuffer;
import io.evnera.absolut.buffer.DelegatingBuffer;
import io.evnera.absolut.buffer.DynamicBuffer;
import io.evnera.absolut.error.CapacityException;
import io.evnera.absolut.error.MessageException;

public class IntField extends TlvField {

    private int value;

    public IntField() {
        this.length = 9 + 4;
        this.type = 2;
        this.value = 0;
    }

    public IntField(int id, int value) {
        this.length = 9 + 4;
        this.type = 2;
        this.value = 0;
        this.id = id;
        this.setValue(value);
    }

    /**
     * Rejects a type other than 2, or a length other than 13, with CapacityException. Returns null
     * when fewer than 13 bytes are written from offset; for example, offset 7 needs position() of
     * 20.
     */
    public static IntField parse(BaseBuffer buffer, int offset) throws CapacityException, MessageException {
        IntField tlvInt = null;

        byte type = TlvField.readType(buffer, offset);
        int length = TlvField.readLength(buffer, offset);
        int id = TlvField.readId(buffer, offset);

        if(type != 2 || length != (9 + 4)) {
            throw new CapacityException();
        }

        if((offset + 9 + 4) <= buffer.position()) {
            tlvInt = new IntField();
            tlvInt.setId(id);
            tlvInt.setValue(ByteUtils.readInt(buffer.array(), offset + 9));
        }

        return tlvInt;
    }

    @Override
    public DelegatingBuffer encode() {

        // length stays 13 for every value, so encode does not recompute it.
        BaseBuffer section = new DynamicBuffer(this.length);
        section.put(this.type);
        section.append(ByteUtils.intToBytes(this.length));
        section.append(ByteUtils.intToBytes(this.id));
        section.append(ByteUtils.intToBytes(this.value));

        return new DelegatingBuffer(section);
    }

    public void setValue(int value) {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }

    @Override
    public String toString() {
        return String.format("{ \"id\": %d, \"type\": \"%s\", \"length\": %d, \"value\": %d }", this.id, TlvField.typeName(this.type), this.length, this.value);
    }
}

/*
 * Encodes and decodes a TLV field of type 7 holding an 8-byte long, with a fixed length of 17 made
 * of the 9 header bytes plus the value at offset 9.
 */
package io.evnera.absolut.net.field;

import io.evnera.absolut.util.ByteUtils;
import io.evnera.absolut.buffer.BaseBuffer;
import io.evnera.absolut.buffer.DelegatingBuffer;
import io.evnera.absolut.buffer.DynamicBuffer;
import io.evnera.absolut.error.CapacityException;
import io.evnera.absolut.error.MessageException;

public class LongField extends TlvField {

    private long value;

    public LongField() {
        this.length = 9 + 8;
        this.type = 7;
        this.value = 0;
    }

    public LongField(int id, long value) {
        this.length = 9 + 8;
        this.type = 7;
        this.value = 0;
        this.id = id;
        this.setValue(value);
    }

    /**
     * Prints type and length before rejecting a type other than 7 or a length other than 17.
     * Returns null when fewer than 17 bytes are written from offset; for example, offset 3 needs
     * position() of 20.
     */
    public static LongField parse(BaseBuffer buffer, int offset) throws CapacityException, MessageException {
        LongField tlvLong = null;

        byte type = TlvField.readType(buffer, offset);
        int length = TlvField.readLength(buffer, offset);
        int id = TlvField.readId(buffer, offset);

        if(type != 7 || length != (9 + 8)) {
            System.out.println("{ type: " + type + ", length: " + length + " }");
            throw new CapacityException();
        }

        if((offset + 9 + 8) <= buffer.position()) {
            tlvLong = new LongField();
            tlvLong.setId(id);
            tlvLong.setValue(ByteUtils.readLong(buffer.array(), offset + 9));
        }

        return tlvLong;
    }

    @Override
    public DelegatingBuffer encode() {

        // The value is written with ByteUtils.longToBytes, and parse reads it back with
        // ByteUtils.readLong at offset 9.
        BaseBuffer section = new DynamicBuffer(this.length);
        section.put(this.type);
        section.append(ByteUtils.intToBytes(this.length));
        section.append(ByteUtils.intToBytes(this.id));
        section.append(ByteUtils.longToBytes(this.value));

        return new DelegatingBuffer(section);
    }

    public void setValue(long value) {
        this.value = value;
    }

    public long getValue() {
        return this.value;
    }

    @Override
    public String toString() {
        return String.format("{ \"id\": %d, \"type\": \"%s\", \"length\": %d, \"value\": %d }", this.id, TlvField.typeName(this.type), this.length, this.value);
    }
}

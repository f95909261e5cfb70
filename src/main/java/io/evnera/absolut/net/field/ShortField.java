/*
 * Encodes and decodes a TLV field of type 8 holding a 2-byte short, with a fixed length of 11 made
 * of the 9 header bytes plus the value at offset 9.
 */
package io.evnera.absolut.net.field;

import io.evnera.absolut.util.ByteUtils;
import io.evnera.absolut.buffer.BaseBuffer;
import io.evnera.absolut.buffer.DelegatingBuffer;
import io.evnera.absolut.buffer.DynamicBuffer;
import io.evnera.absolut.error.CapacityException;
import io.evnera.absolut.error.MessageException;

public class ShortField extends TlvField {

    private short value;

    public ShortField() {
        this.length = 9 + 2;
        this.type = 8;
        this.value = 0;
    }

    public ShortField(int id, short value) {
        this.length = 9 + 2;
        this.type = 8;
        this.value = 0;
        this.id = id;
        this.setValue(value);
    }

    /**
     * Rejects a type other than 8, or a length other than 11, with CapacityException. Returns null
     * when fewer than 11 bytes are written from offset; for example, offset 9 needs position() of
     * 20.
     */
    public static ShortField parse(BaseBuffer buffer, int offset) throws CapacityException, MessageException {
        ShortField tlvShort = null;

        byte type = TlvField.readType(buffer, offset);
        int length = TlvField.readLength(buffer, offset);
        int id = TlvField.readId(buffer, offset);

        if(type != 8 || length != (9 + 2)) {
            throw new CapacityException();
        }

        if((offset + 9 + 2) <= buffer.position()) {
            tlvShort = new ShortField();
            tlvShort.setId(id);
            tlvShort.setValue(ByteUtils.readShort(buffer.array(), offset + 9));
        }

        return tlvShort;
    }

    @Override
    public DelegatingBuffer encode() {

        // length stays 11 for every value, and the two value bytes come from
        // ByteUtils.shortToBytes, matching the readShort in parse.
        BaseBuffer section = new DynamicBuffer(this.length);
        section.put(this.type);
        section.append(ByteUtils.intToBytes(this.length));
        section.append(ByteUtils.intToBytes(this.id));
        section.append(ByteUtils.shortToBytes(this.value));

        return new DelegatingBuffer(section);
    }

    public void setValue(short value) {
        this.value = value;
    }

    public short getValue() {
        return this.value;
    }

    @Override
    public String toString() {
        return String.format("{ \"id\": %d, \"type\": \"%s\", \"length\": %d, \"value\": %d }", this.id, TlvField.typeName(this.type), this.length, this.value);
    }
}

/*
 * Encodes and decodes a one-byte TLV field: type 4, a fixed length of 10 covering the 9-byte
 * header plus the value, the id, and the value byte at offset 9.
 */
package io.evnera.absolut.net.field;

import io.evnera.absolut.util.ByteUtils;
import io.evnera.absolut.buffer.BaseBuffer;
import io.evnera.absolut.buffer.DelegatingBuffer;
import io.evnera.absolut.buffer.DynamicBuffer;
import io.evnera.absolut.error.CapacityException;
import io.evnera.absolut.error.MessageException;

public class ByteField extends TlvField {

    private byte value;

    public ByteField() {
        this.length = 9 + 1;
        this.type = 4;
        this.value = 0;
    }

    public ByteField(int id, byte value) {
        this.length = 9 + 1;
        this.type = 4;
        this.value = 0;
        this.id = id;
        this.setValue(value);
    }

    /**
     * Reads the header through TlvField and rejects any type other than 4, or any length other
     * than 10, with CapacityException. Returns null when fewer than 10 bytes are written from
     * offset; for example, offset 5 needs position() of 15.
     */
    public static ByteField parse(BaseBuffer buffer, int offset) throws CapacityException, MessageException {
        ByteField tlvByte = null;

        byte type = TlvField.readType(buffer, offset);
        int length = TlvField.readLength(buffer, offset);
        int id = TlvField.readId(buffer, offset);

        if(type != 4 || length != (9 + 1)) {
            throw new CapacityException();
        }

        if((offset + 9 + 1) <= buffer.position()) {
            tlvByte = new ByteField();
            tlvByte.setId(id);
            tlvByte.setValue(buffer.array()[offset + 9]);
        }

        return tlvByte;
    }

    @Override
    public DelegatingBuffer encode() {

        // Writes type, length and id in the order parse reads them (offsets 0, 1 to 4 and 5 to 8),
        // then the value at 9.
        BaseBuffer section = new DynamicBuffer(this.length);
        section.put(this.type);
        section.append(ByteUtils.intToBytes(this.length));
        section.append(ByteUtils.intToBytes(this.id));
        section.put(this.value);

        return new DelegatingBuffer(section);
    }

    public void setValue(byte value) {
        this.value = value;
    }

    public byte getValue() {
        return this.value;
    }

    @Override
    public String toString() {
        return String.format("{ \"id\": %d, \"type\": \"%s\", \"length\": %d, \"value\": %d }", this.id, TlvField.typeName(this.type), this.length, this.value);
    }
}

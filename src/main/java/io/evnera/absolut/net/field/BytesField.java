/*
 * Encodes and decodes a TLV field of type 6 that carries a byte array of any size, with length
 * equal to the 9 header bytes plus the array size. setValue and encode both recompute length from
 * the value, so the header matches the bytes written.
 */
package io.evnera.absolut.net.field;

import io.evnera.absolut.util.ByteUtils;
import io.evnera.absolut.buffer.BaseBuffer;
import io.evnera.absolut.buffer.DelegatingBuffer;
import io.evnera.absolut.buffer.DynamicBuffer;
import io.evnera.absolut.error.CapacityException;
import io.evnera.absolut.error.MessageException;

public class BytesField extends TlvField {

    private byte[] value;

    public BytesField() {
        this.type = 6;
        this.length = 9;
        this.value = null;
    }

    /**
     * The 10 set here is replaced by setValue, which recomputes length from the array.
     */
    public BytesField(int id, byte[] value) {
        this.type = 6;
        this.length = 9 + 1;
        this.value = null;
        this.id = id;
        this.setValue(value);
    }

    /**
     * Any length of 9 or more is accepted, and 9 means an empty array. Returns null when fewer
     * than length bytes are written from offset; for example, offset 4 and length 20 need
     * position() of 24.
     */
    public static BytesField parse(BaseBuffer buffer, int offset) throws CapacityException, MessageException {
        BytesField tlvBytes = null;

        byte type = TlvField.readType(buffer, offset);
        int length = TlvField.readLength(buffer, offset);
        int id = TlvField.readId(buffer, offset);

        if(type != 6 || 9 > length) {
            System.out.println(String.format("{ type: %d, length: %d }", type, length));
            throw new CapacityException();
        }

        if(length <= buffer.position() - offset) {
            tlvBytes = new BytesField();
            tlvBytes.setId(id);
            tlvBytes.setValue(ByteUtils.copyRange(buffer.array(), offset + 9, length - 9));
        }

        return tlvBytes;
    }

    @Override
    public DelegatingBuffer encode() {

        byte[] value = null;
        if(this.value != null) {
            value = ByteUtils.copyOf(this.value);
        }

        // Recomputed from the value so the written length matches the appended bytes; a null value
        // encodes as a bare 9-byte header.
        this.length = 9 + (value != null ? value.length : 0);
        BaseBuffer section = new DynamicBuffer(this.length);
        section.put(this.type);
        section.append(ByteUtils.intToBytes(this.length));
        section.append(ByteUtils.intToBytes(this.id));
        if(this.value != null) {
            section.append(value);
        }

        return new DelegatingBuffer(section);
    }

    /**
     * Keeps its own copy made with System.arraycopy, so later writes to the caller's array do not
     * reach this field; null resets length to 9.
     */
    public void setValue(byte[] value) {
        this.value = null;
        this.length = 9;

        if(value != null) {
            this.value = new byte[value.length];
            System.arraycopy(value, 0, this.value, 0, value.length);
            this.length = this.length + this.value.length;
        }
    }

    public byte[] getValue() {
        return this.value;
    }

    @Override
    public String toString() {
        // %s on a byte array prints Java's default array text, not the bytes.
        return String.format("{ \"id\": %d, \"type\": \"%s\", \"length\": %d, \"value\": \"%s\" }", this.id, TlvField.typeName(this.type), this.length, this.value);
    }
}

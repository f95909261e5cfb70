/*
 * Encodes and decodes a TLV field of type 3 holding text. Its length is 9 plus the number of bytes
 * the string encodes to in the platform default charset, which both getBytes and the String
 * constructor in parse use.
 */
package io.evnera.absolut.net.field;

import io.evnera.absolut.util.ByteUtils;
import io.evnera.absolut.buffer.BaseBuffer;
import io.evnera.absolut.buffer.DelegatingBuffer;
import io.evnera.absolut.buffer.DynamicBuffer;
import io.evnera.absolut.error.CapacityException;
import io.evnera.absolut.error.MessageException;

public class StringField extends TlvField {

    private String value;

    public StringField() {
        this.length = 9;
        this.type = 3;
        this.value = null;
    }

    /**
     * The 10 set here is replaced by setValue, which recomputes length from the string.
     */
    public StringField(int id, String value) {
        this.length = 9 + 1;
        this.type = 3;
        this.value = null;
        this.id = id;
        this.setValue(value);
    }

    public static StringField parse(BaseBuffer buffer, int offset) throws CapacityException, MessageException {
        StringField tlvString = null;

        byte type = TlvField.readType(buffer, offset);
        int length = TlvField.readLength(buffer, offset);
        int id = TlvField.readId(buffer, offset);

        if(type != 3 || 9 > length) {
            throw new CapacityException();
        }

        // Returns null when fewer than length bytes are written from offset; a length of exactly 9
        // gives an empty string.
        if(length <= buffer.position() - offset) {
            tlvString = new StringField();
            tlvString.setId(id);
            tlvString.setValue(new String(buffer.array(), offset + 9, length - 9));
        }

        return tlvString;
    }

    @Override
    public DelegatingBuffer encode() {

        // A null value encodes as no bytes, giving a bare 9-byte field that parse reads back as an
        // empty string, not null.
        byte[] bytesValue = this.value != null ? this.value.getBytes() : new byte[0];
        this.length = 9 + bytesValue.length;
        BaseBuffer section = new DynamicBuffer(this.length);
        section.put(this.type);
        section.append(ByteUtils.intToBytes(this.length));
        section.append(ByteUtils.intToBytes(this.id));
        section.append(bytesValue);

        return new DelegatingBuffer(section);
    }

    public void setValue(String value) {
        this.value = value;
        this.length = 9;

        if(this.value != null) {
            // Length counts encoded bytes, not characters; a string that encodes to 5 bytes gives
            // 14.
            this.length = this.length + this.value.getBytes().length;
        }
    }

    public String getValue() {
        return this.value;
    }

    @Override
    public String toString() {
        return String.format("{ \"id\": %d, \"type\": \"%s\", \"length\": %d, \"value\": \"%s\" }", this.id, TlvField.typeName(this.type), this.length, this.value);
    }
}

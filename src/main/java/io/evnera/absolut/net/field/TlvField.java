/*
 * Base for TLV fields laid out as a type byte, a 4-byte length covering the whole field, a 4-byte
 * id, and then the value from byte 9. The static readers decode those header parts at a given
 * offset for the subclasses' parse methods. typeName maps type codes to the labels that every
 * toString prints. The base encode uses the written bytes of frame as its value.
 */
package io.evnera.absolut.net.field;

import io.evnera.absolut.util.ByteUtils;
import io.evnera.absolut.buffer.BaseBuffer;
import io.evnera.absolut.buffer.DelegatingBuffer;
import io.evnera.absolut.buffer.DynamicBuffer;
import io.evnera.absolut.error.MessageException;

public class TlvField {

    protected byte type;
    protected int length;
    protected int id;
    protected BaseBuffer frame;

    public TlvField() {
        this.type = 0;
        this.length = 0;
        this.id = 0;
        this.frame = null;
    }

    public static byte readType(BaseBuffer buffer, int offset) throws MessageException {

        // The only bounds check among the header readers: offset must be below position().
        if(buffer == null || offset >= buffer.position()) {
            throw new MessageException();
        }

        return buffer.array()[offset];
    }

    /**
     * Codes not listed give "unknown"; -1 is the type CompositeField uses.
     */
    public static String typeName(byte type) {
        String value = "";

        switch(type) {
            case -1: value = "complex"; break;
            case 2: value = "integer"; break;
            case 3: value = "string"; break;
            case 4: value = "byte"; break;
            case 5: value = "boolean"; break;
            case 6: value = "bytes"; break;
            case 7: value = "long"; break;
            case 8: value = "short"; break;
            default: value = "unknown"; break;
        }

        return value;
    }

    public static int readLength(BaseBuffer buffer, int offset) throws MessageException {
        // There is no bounds check here, and a null buffer is passed on to ByteUtils.readInt as a
        // null array; readId below works the same way at offset + 5.
        return ByteUtils.readInt(buffer != null ? buffer.array() : null, offset + 1);
    }

    public static int readId(BaseBuffer buffer, int offset) throws MessageException {
        return ByteUtils.readInt(buffer != null ? buffer.array() : null, offset + 5);
    }

    public DelegatingBuffer encode() {
        // Length is recomputed from frame's written bytes, and is 9 when frame is null.
        this.length = 9 + (this.frame != null ? this.frame.position() : 0);
        BaseBuffer section = new DynamicBuffer(this.length);
        section.put(this.type);
        section.append(ByteUtils.intToBytes(this.length));
        section.append(ByteUtils.intToBytes(this.id));
        section.append(this.frame);
        return new DelegatingBuffer(section);
    }

    public void setId(int id) {
        this.id = id;
    }

    /**
     * Variable-size subclasses update length only in setValue and encode, so read it after those
     * calls.
     */
    public int getLength() {
        return this.length;
    }

    public int getId() {
        return this.id;
    }

    @Override
    public String toString() {
        return String.format("{ \"id\": %d, \"type\": \"%s\", \"length\": %d }", this.id, TlvField.typeName(this.type), this.length);
    }
}

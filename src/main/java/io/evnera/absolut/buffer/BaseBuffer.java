package io.evnera.absolut.buffer;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

/**
 * Base for byte buffers whose data is bytes 0 up to position(); the ByteBuffer position is the
 * write end, and append, copy and describe read only that range.
 */
public abstract class BaseBuffer {

    protected ByteBuffer buffer = null;

    /**
     * -1 stands for "no buffer"; DynamicBuffer sets it to 0 whenever it allocates one.
     */
    protected int mark = -1;

    /**
     * Decodes only the bytes before position as UTF-8, so a buffer with position 3 and capacity
     * 4096 shows 3 bytes of data. Returns null for a null buffer.
     */
    public static String describe( ByteBuffer data) {

        String description = null;

        if( data != null) {

            String text = null;

            try {

                text = new String(data.array(), 0, data.position(), "UTF-8");
            } catch ( UnsupportedEncodingException e) {

                e.printStackTrace();
            }

            description = String.format("{ data: %s, direct: %s position: %d, limit: %d, capacity: %d }",
                    ( text != null ? ( text.length() == 0 ? "\"\"" : text) : "null"),
                    ( data.isDirect() ? "true" : "false"),
                    data.position(),
                    data.limit(),
                    data.capacity());
        }

        return description;
    }

    /**
     * If buffer is null, return -1.
     * otherwise returns this "capacity".
     * @return
     */
    public int capacity() {
        return this.buffer != null ? this.buffer.capacity() : -1;

    }

    /**
     * Appends a single byte.
     * @param b
     */
    public abstract void put( byte b);

    /**
     * If "buffer" is not null and "position" >= 0 and "position" <= "capacity", set "position" to this.
     * @param position
     */
    public void setPosition(int position) {
        // An out-of-range position is ignored silently, with no exception.
        if( this.buffer != null && position >= 0 && position <= this.capacity()) {
            this.buffer.position(position);

        }
    }

    public abstract void delete( int start, int length);

    public abstract void append( BaseBuffer buffer);

    public abstract void append(BaseBuffer buffer, int start, int length);

    public abstract void append( ByteBuffer data);

    public abstract void append( byte[] data);

    /**
     * If "buffer" is null, return -1.
     * otherwise returns the current position of "buffer".
     * @return
     */
    public int position() {
        return this.buffer != null ? this.buffer.position() : -1;

    }

    /**
     * If "buffer" is not null and "position" >= 0 and "position" <= "buffer.position()", set "mark" to "position".
     * @param position
     */
    public void setMark(int position) {
        // The mark can only be set at or before the current write position.
        if( this.buffer != null && position >= 0 && position <= this.buffer.position()) {
            this.mark = position;

        }
    }

    /**
     * returns mark.
     * @return
     */
    public int mark() {
        return this.mark;
    }

    /**
     * If the buffer is not null returns an array of the array() method
     * buffer. Otherwise, it returns null.
     * @return
     */
    public byte[] array() {
        return this.buffer != null ? this.buffer.array() : null;

    }

    public ByteBuffer getBuffer() {
        return this.buffer;
    }

    public int remaining() {
        // Example: capacity 4096 and position 100 give 3996. With no buffer, -1 minus -1 gives 0.
        return this.capacity() - this.position();
    }

    public abstract BaseBuffer copy();

    public abstract void clear();

    @Override
    public String toString() {

        String description = BaseBuffer.describe( this.buffer);

        return String.format("{ \"__buffer\": %s, \"__mark\": %d }",
                ( description != null ? description : "null"),
                this.mark);
    }
}

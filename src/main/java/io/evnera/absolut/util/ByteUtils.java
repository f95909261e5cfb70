package io.evnera.absolut.util;

import io.evnera.absolut.error.MessageException;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * Byte utils.
 */
public class ByteUtils {

    /** Zero-extends byte to unsigned short (0..255). */
    public static short unsignedByte(byte value) {
        // The byte sign-extends first, so the mask is needed: (byte) 0xFF is -1 and becomes 255.
        return (short) ((short) value & 0xFF);
    }

    /** Zero-extends short to unsigned int (0..65535). */
    public static int unsignedShort(short value) {
        // e.g. (short) -1 becomes 65,535.
        return ((int) value & 0x0000FFFF);
    }

    /** Zero-extends int to unsigned long (0..4294967295). */
    public static long unsignedInt(int value) {
        // The mask must be a long literal; an int 0xFFFFFFFF is -1 and would keep the sign. e.g.
        // -1 becomes 4,294,967,295.
        return ((long) value & 0x00000000FFFFFFFFL);
    }

    /** Big-endian bytes -> int at zero-based offset; 4-byte consumed. */
    public static int readInt(byte[] bytes, int offset) throws MessageException {
        // The (Buffer) casts bind clear() and flip() to Buffer's methods, present on every
        // runtime; ByteBuffer's own overrides exist only from Java 9. ByteBuffer is big-endian by
        // default, so {0, 0, 1, 0} reads as 256.
        ByteBuffer buffer;

        // Allocate buffer length of integer.
        buffer = ByteBuffer.allocate(4);

        try {
            // Clear buffer.
            ((Buffer) buffer).clear();

            // Put data into buffer.
            buffer.put(bytes, offset, 4);

            // Buffer for read mode.
            ((Buffer) buffer).flip();

            // Read integer from buffer.
            return buffer.getInt();
        } catch (RuntimeException ex) {
            // A bad offset, a too-short array or a null array all end up here; only the message
            // survives, not the original exception type.
            throw new MessageException(ex.getMessage());
        }
    }

    /** Big-endian bytes -> short at zero-based offset; 2-byte consumed. */
    public static short readShort(byte[] bytes, int offset) throws MessageException {
        ByteBuffer buffer;

        // Allocate buffer length of short.
        buffer = ByteBuffer.allocate(2);

        try {
            // Clear buffer.
            ((Buffer) buffer).clear();

            // Put data into buffer.
            buffer.put(bytes, offset, 2);

            // Buffer for read mode.
            ((Buffer) buffer).flip();

            // Read short from buffer.
            return buffer.getShort();
        } catch (RuntimeException ex) {
            throw new MessageException(ex.getMessage());
        }
    }

    /** Converts int to byte array, big-endian. */
    public static byte[] intToBytes(int value) {
        ByteBuffer buffer;

        // 32 / 8 = 4 bytes.
        buffer = ByteBuffer.allocate(Integer.SIZE / Byte.SIZE);

        ((Buffer) buffer).clear();

        // Absolute put does not move the position; array() returns the freshly allocated backing
        // array, so the caller owns it. e.g. 256 gives {0, 0, 1, 0}.
        buffer.putInt(0, value);

        return buffer.array();
    }

    /** Converts int into a two-element short array: [high, low]. */
    public static short[] intToShorts(int value) {
        short[] out = new short[2];
        // e.g. 0x12345678 gives {0x1234, 0x5678}; the halves are signed shorts, so 0xFFFF reads
        // back as -1.
        out[0] = (short) ((value >> 16) & 0xFFFF); // high 16
        out[1] = (short) (value & 0xFFFF);         // low 16
        return out;
    }

    /** Converts long to byte array, big-endian. */
    public static byte[] longToBytes(long value) {
        ByteBuffer buffer;

        // 64 / 8 = 8 bytes.
        buffer = ByteBuffer.allocate(Long.SIZE / Byte.SIZE);

        ((Buffer) buffer).clear();

        buffer.putLong(0, value);

        return buffer.array();
    }

    /** Big-endian bytes -> long at zero-based offset; 8-byte consumed. */
    public static long readLong(byte[] bytes, int offset) throws MessageException {
        ByteBuffer buffer;

        // Allocate buffer length of long.
        buffer = ByteBuffer.allocate(Long.SIZE / Byte.SIZE);

        try {
            // Clear buffer.
            ((Buffer) buffer).clear();

            // Put data into buffer.
            buffer.put(bytes, offset, 8);

            // Buffer for read mode.
            ((Buffer) buffer).flip();

            // Read long from buffer.
            return buffer.getLong();
        } catch (RuntimeException ex) {
            throw new MessageException(ex.getMessage());
        }
    }

    /** Converts short to byte array, big-endian. */
    public static byte[] shortToBytes(short value) {
        ByteBuffer buffer;

        // 16 / 8 = 2 bytes.
        buffer = ByteBuffer.allocate(Short.SIZE / Byte.SIZE);

        ((Buffer) buffer).clear();

        buffer.putShort(0, value);

        return buffer.array();
    }

    /**
     * Deep copies a byte array (null if input null).
     */
    public static byte[] copyOf(byte[] array) {
        byte[] out = null;
        if (array != null) {
            // An empty input yields a new empty array, not null.
            out = new byte[array.length];
            System.arraycopy(array, 0, out, 0, array.length);
        }
        return out;
    }

    /** Copies up to len bytes starting at start; null on invalid input. */
    public static byte[] copyRange(byte[] array, int start, int len) {
        // start equal to length is rejected, so an empty array always yields null.
        if (array == null || start < 0 || start >= array.length || len <= 0) {
            return null;
        }
        int available = array.length - start;
        // An overlong len is clamped, not rejected; e.g. length 10, start 8, len 5 copies 2 bytes.
        if (available < len) {
            len = available;
        }

        byte[] out = new byte[len];
        System.arraycopy(array, start, out, 0, len);
        return out;
    }
}

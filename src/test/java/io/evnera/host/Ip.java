package io.evnera.host;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * IPv4/TCP/UDP packets as an app's kernel writes them into the tun, and the checks a kernel makes
 * on what comes back (both checksums), written apart from the code under test.
 */
public final class Ip {
    public static final int FIN = 1, SYN = 2, RST = 4, PSH = 8, ACK = 16;

    public static byte[] tcp(int src, int dst, int sport, int dport, int seq, int ack, int flags, byte[] options, byte[] data) {
        int hl = 20 + options.length;
        ByteBuffer t = ByteBuffer.allocate(hl + data.length);
        t.putShort((short) sport).putShort((short) dport).putInt(seq).putInt(ack)
                .put((byte) (hl / 4 << 4)).put((byte) flags).putShort((short) 65535).putInt(0)
                .put(options).put(data);
        return ip(src, dst, 6, t.array(), 16);
    }

    public static byte[] udp(int src, int dst, int sport, int dport, byte[] data) {
        ByteBuffer u = ByteBuffer.allocate(8 + data.length);
        u.putShort((short) sport).putShort((short) dport).putShort((short) (8 + data.length)).putShort((short) 0).put(data);
        return ip(src, dst, 17, u.array(), 6);
    }

    /** Wraps a transport body in a 20-byte IPv4 header; fills both checksums (none in the body if checksumAt < 0). */
    public static byte[] ip(int src, int dst, int proto, byte[] body, int checksumAt) {
        ByteBuffer p = ByteBuffer.allocate(20 + body.length);
        p.put((byte) 0x45).put((byte) 0).putShort((short) (20 + body.length)).putInt(0x4000)
                .put((byte) 64).put((byte) proto).putShort((short) 0).putInt(src).putInt(dst).put(body);
        byte[] b = p.array();
        if (checksumAt >= 0) {
            put16(b, 20 + checksumAt, ~sum(pseudo(b), b, 20, body.length));
        }
        put16(b, 10, ~sum(0, b, 0, 20));
        return b;
    }

    /** True when both the IPv4 header and the TCP/UDP checksums are right. */
    public static boolean valid(byte[] b) {
        int ihl = (b[0] & 15) * 4;
        return b.length == u16(b, 2) && (sum(0, b, 0, ihl) & 0xFFFF) == 0xFFFF
                && (sum(pseudo(b), b, ihl, b.length - ihl) & 0xFFFF) == 0xFFFF;
    }

    public static int proto(byte[] b) { return b[9]; }
    public static int src(byte[] b) { return ByteBuffer.wrap(b).getInt(12); }
    public static int dst(byte[] b) { return ByteBuffer.wrap(b).getInt(16); }
    public static int sport(byte[] b) { return u16(b, 20); }
    public static int dport(byte[] b) { return u16(b, 22); }
    public static int seq(byte[] b) { return ByteBuffer.wrap(b).getInt(24); }
    public static int ack(byte[] b) { return ByteBuffer.wrap(b).getInt(28); }
    public static int flags(byte[] b) { return b[33] & 0x3F; }

    /** The data of the TCP option of that kind, or null. */
    public static byte[] option(byte[] b, int kind) {
        for (int i = 40; i < 20 + (b[32] >> 4 & 15) * 4 && b[i] != 0; i += b[i] == 1 ? 1 : b[i + 1]) {
            if (b[i] == kind) {
                return Arrays.copyOfRange(b, i + 2, i + b[i + 1]);
            }
        }
        return null;
    }

    /** The TCP or UDP payload. */
    public static byte[] data(byte[] b) {
        return Arrays.copyOfRange(b, 20 + (proto(b) == 6 ? (b[32] >> 4 & 15) * 4 : 8), b.length);
    }

    private static int pseudo(byte[] b) {
        return u16(b, 12) + u16(b, 14) + u16(b, 16) + u16(b, 18) + b[9] + (b.length - (b[0] & 15) * 4);
    }

    /** One's-complement sum, carries folded until none is left. */
    static int sum(int s, byte[] b, int off, int len) {
        for (int i = 0; i < len; i += 2) {
            s += (b[off + i] & 0xFF) << 8 | (i + 1 < len ? b[off + i + 1] & 0xFF : 0);
        }
        while (s >>> 16 != 0) {
            s = (s & 0xFFFF) + (s >>> 16);
        }
        return s;
    }

    private static int u16(byte[] b, int i) { return (b[i] & 0xFF) << 8 | b[i + 1] & 0xFF; }

    private static void put16(byte[] b, int i, int v) { b[i] = (byte) (v >> 8); b[i + 1] = (byte) v; }
}

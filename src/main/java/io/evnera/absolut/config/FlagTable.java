/*
 * Holds a fixed table of TCP flag combinations, built from the TcpPackets flag bits, that callers
 * can read by index.
 */
package io.evnera.absolut.config;

import io.evnera.absolut.h.e.ipv4.TcpPackets;

/**
 * Flag table.
 */
public final class FlagTable {
    /**
     * Eleven entries, each an OR of TcpPackets flag bits; entry 1 is 0, meaning no flag bits set.
     */
    public static final int[] FLAGS = {
            TcpPackets.FLAG_RST | TcpPackets.FLAG_ACK,
            0,
            TcpPackets.FLAG_SYN,
            TcpPackets.FLAG_SYN | TcpPackets.FLAG_ACK,
            TcpPackets.FLAG_ACK,
            TcpPackets.FLAG_ACK,
            TcpPackets.FLAG_FIN | TcpPackets.FLAG_ACK,
            TcpPackets.FLAG_FIN | TcpPackets.FLAG_ACK,
            TcpPackets.FLAG_FIN | TcpPackets.FLAG_ACK,
            TcpPackets.FLAG_ACK,
            TcpPackets.FLAG_ACK
    };
}

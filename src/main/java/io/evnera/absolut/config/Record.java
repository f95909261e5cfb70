/*
 * Plain mutable holder for one session's sender, window, sequence numbers, timestamps and timing,
 * with no validation.
 */
package io.evnera.absolut.config;

import io.evnera.absolut.sender.StreamSender;

/**
 * Session data holder.
 */
public final class Record {
    public StreamSender session;
    public short lastWindow;
    public int initialSendSeq;
    public int initialRecvSeq;
    public int sendNext;
    public int recvNext;
    public long tsRecent;
    public long tsOffset;
    public long startTime;
    public long deadline;
}

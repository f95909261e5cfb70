package io.evnera.absolut.config;

import io.evnera.absolut.sender.StreamSender;

/**
 * Session data holder.
 */
public final class Record {
    /**
     * All fields are public and mutable, and start at null or 0 until assigned.
     */
    public StreamSender session;
    public short flags;
    public int offset;
    public int length;
    public int pageSize;
    public int pageCount;
    public long createdAt;
    public long updatedAt;
    public long expiresAt;
    public long lastAccess;
}

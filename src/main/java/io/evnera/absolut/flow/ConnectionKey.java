package io.evnera.absolut.flow;

/**
 * Hash key made of two ids and a mesh key. equals and hashCode use the same three fields, and both
 * ids must be non-null.
 */
public final class ConnectionKey {

    int meshKey;
    Long remoteId;
    private Long localId;

    public ConnectionKey(Long localId, Long remoteId, int meshKey) {
        this.localId = localId;
        this.remoteId = remoteId;
        this.meshKey = meshKey;
    }

    @Override
    public final boolean equals(Object obj) {
        ConnectionKey that = (ConnectionKey) obj;
        return this.localId.equals(that.localId) && this.remoteId.equals(that.remoteId) && this.meshKey == that.meshKey;
    }

    @Override
    public final int hashCode() {
        // The long combination is truncated to an int.
        return (int) (((this.localId + 31L) * 31L + this.remoteId) * 31L + this.meshKey);
    }
}

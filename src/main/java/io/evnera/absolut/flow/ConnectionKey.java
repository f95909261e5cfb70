package io.evnera.absolut.flow;

/**
 * Hash key made of two ids and a kind. equals and hashCode use the same three fields, and both ids
 * must be non-null.
 */
public final class ConnectionKey {

    int kind;
    Long secondId;
    private Long firstId;

    public ConnectionKey(Long firstId, Long secondId, int kind) {
        this.firstId = firstId;
        this.secondId = secondId;
        this.kind = kind;
    }

    @Override
    public final boolean equals(Object obj) {
        ConnectionKey that = (ConnectionKey) obj;
        return this.firstId.equals(that.firstId) && this.secondId.equals(that.secondId) && this.kind == that.kind;
    }

    @Override
    public final int hashCode() {
        // The long combination is truncated to an int.
        return (int) (((this.firstId + 31L) * 31L + this.secondId) * 31L + this.kind);
    }
}

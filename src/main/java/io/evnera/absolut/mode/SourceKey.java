/*
 * Key for a mesh frame made of its source uid and frame key, with the frame key stored as meshKey.
 */
package io.evnera.absolut.mode;

public final class SourceKey {
    Long sourceUid;
    int meshKey;

    public SourceKey(Long sourceUid, int meshKey) {
        this.sourceUid = sourceUid;
        this.meshKey = meshKey;
    }

    @Override
    public final boolean equals(Object o) {
        SourceKey other = (SourceKey) o;
        return sourceUid.equals(other.sourceUid) && meshKey == other.meshKey;
    }

    @Override
    public final int hashCode() {
        // Combines the long uid and key, then truncates to int; e.g. uid 1 and key 2 give 32*31+2
        // = 994.
        return (int) ((sourceUid + 31L) * 31L + meshKey);
    }

    @Override
    public final String toString() {
        return String.format("{ source_uid: %d, mesh_key: %d }", Long.valueOf(sourceUid == null ? -1L : sourceUid.longValue()),
                Integer.valueOf(meshKey));
    }
}

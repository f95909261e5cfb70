/*
 * Holds one routing entry: a cost, the link to send on and the device names at both ends. In
 * adjacency the cost is that of a single link; in routes it is the path total and the link is the
 * first hop.
 */
package io.evnera.absolut.mesh.graph;

import io.evnera.absolut.neighbor.l2.NeighborLink;

import java.util.Locale;

public final class Neighbor {
    String source = "";
    String dest = "";
    int cost;
    public NeighborLink neighbor;
    public Neighbor() {
        cost = 0;
    }

    public Neighbor(int cost, NeighborLink neighbor, String source, String dest) {
        this.cost = cost;
        this.neighbor = neighbor;
        this.source = source;
        this.dest = dest;
    }

    @Override
    public final String toString() {
        return String.format(Locale.US, "{ cost : %d, neighbor : %s, src : %s, dest : %s }", cost, neighbor != null ? neighbor : "null", source != null ? source : "", dest != null ? dest : "");
    }
}

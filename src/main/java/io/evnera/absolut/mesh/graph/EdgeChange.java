/*
 * Pairs an edge with whether its link appeared (true) or disappeared (false); toString puts 1 or 0
 * before the edge key.
 */
package io.evnera.absolut.mesh.graph;

public final class EdgeChange {
    public boolean connected;
    public Edge edge;

    public EdgeChange(boolean connected, Edge edge) {

        this.connected = connected;
        this.edge = edge;
    }


    @Override
    public final String toString() {
        return (connected ? "1" : "0") + edge.toKey();
    }
}

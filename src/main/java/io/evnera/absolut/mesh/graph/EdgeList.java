/*
 * Wraps a list of edges as one composite wire field. parse reads a 13-byte header, whose int at
 * offset 9 is the edge count, and then each edge in turn. encode writes every non-null edge as a
 * sub-field, and add and addAll skip nulls.
 */
package io.evnera.absolut.mesh.graph;

import io.evnera.absolut.util.ByteUtils;
import io.evnera.absolut.buffer.BaseBuffer;
import io.evnera.absolut.buffer.DelegatingBuffer;
import io.evnera.absolut.error.CapacityException;
import io.evnera.absolut.error.MessageException;
import io.evnera.absolut.net.field.CompositeField;
import io.evnera.absolut.net.field.TlvField;

import java.util.ArrayList;

public final class EdgeList extends CompositeField {
    ArrayList<Edge> edges = new ArrayList<>();

    public EdgeList() {

    }

    /**
     * Returns null when the declared list length runs past buffer.position(). Otherwise each edge
     * must parse, be at least a header long and end within offset + length, or CapacityException
     * is thrown. A count of zero yields an empty list.
     */
    public static EdgeList parse(BaseBuffer buffer, int offset) throws CapacityException, MessageException {
        byte type = readType(buffer, offset);
        int length = readLength(buffer, offset);
        int id = readId(buffer, offset);
        // number of edges that follow the header
        int edgeCount = ByteUtils.readInt(buffer.array(), offset + 9);
        if (type != -1 || 13 > length) {
            throw new CapacityException();
        }

        int pos = offset + 13;
        EdgeList edgeList = null;
        if (offset + length <= buffer.position()) {
            edgeList = new EdgeList();
            edgeList.setLength(length);
            edgeList.setId(id);

            int end = offset + length;
            for (int i = 0; i < edgeCount; i++) {
                // every edge header must fit inside the declared list length
                if (pos + 13 > end) {
                    throw new CapacityException();
                }
                Edge edge = Edge.parse(buffer, pos);
                if (edge == null || edge.getLength() < 13 || pos + edge.getLength() > end) {
                    throw new CapacityException();
                }
                edgeList.add(edge);
                pos += edge.getLength();
            }
        }
        return edgeList;
    }

    @Override
    public final DelegatingBuffer encode() {
        clear();
        for (Edge edge : edges) {
            if (edge != null) {
                // The cast selects the inherited sub-field add rather than add(Edge), which would
                // append to edges while the loop is iterating it.
                add((TlvField) edge);
            }
        }

        return super.encode();
    }

    /**
     * Shares the Edge objects with the other list instead of copying them.
     */
    public final void addAll(EdgeList edgeList) {
        for (Edge edge : edgeList.edges) {
            if (edge != null) {
                edges.add(edge);
            }
        }
    }

    public final void add(Edge edge) {
        if (edge != null) {
            edges.add(edge);
        }
    }

    @Override
    public final String toString() {
        String str = "{ " + edges.size() + " edges: [";
        String s = "";

        for (int i = 0; i < edges.size(); i++) {
            TlvField field = edges.get(i);
            if (field instanceof Edge) {
                s = s + "\n" + ((Edge) field).toString();
            } else {
                s = s + "null";
            }

            if ((i + 1) != edges.size()) {
                s = s + ", ";
            }
        }

        str = str + s + " ] }";

        return str;
    }
}

/*
 * Checks RoutingTable's route choice and pruning on a fixed graph seen from node 1. links() adds
 * the two direct edges with their NeighborLink and two remote edges with none. toTwo and toThree
 * have no channel and serve only as identities for assertSame.
 */
package io.evnera.absolut.mesh.graph;

import android.util.Pair;

import io.evnera.absolut.base.log.LogManager;
import io.evnera.absolut.neighbor.l2.NeighborLink;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

@RunWith(RobolectricTestRunner.class)
public class RoutingTableTest {

    final RoutingTable table = new RoutingTable(1L);
    final NeighborLink toTwo = new NeighborLink(null, null);
    final NeighborLink toThree = new NeighborLink(null, null);

    static EdgeList edges(Edge... edges) {
        EdgeList list = new EdgeList();
        for (Edge edge : edges) list.add(edge);
        return list;
    }

    static Edge edge(long a, long b, int cost, long time) {
        return new Edge(a, b, cost, "n" + a, "n" + b, time);
    }

    /** This node 1 has direct links to 2 (cost 1) and 3 (cost 5); 2-3 and 3-4 cost 1. */
    @Before
    public void links() {
        // Logging is set up before the table is updated.
        LogManager.init(RuntimeEnvironment.getApplication(), 1L);
        Edge one = edge(1, 2, 1, 1), other = edge(1, 3, 5, 1);
        table.update(edges(one), new Pair<>(one, toTwo));
        table.update(edges(other), new Pair<>(other, toThree));
        table.update(edges(edge(2, 3, 1, 1), edge(3, 4, 1, 1)), null);
    }

    @Test
    public void routesTakeTheFirstHopOfTheCheapestPath() {
        // Node 3 via node 2 costs 1 + 1 = 2, below the direct 5, so the route starts at toTwo.
        assertSame(toTwo, table.routes.get(3L).neighbor);
        assertEquals(2, table.routes.get(3L).cost);
        // Node 4 costs 1 + 1 + 1 = 3 through nodes 2 and 3.
        assertSame(toTwo, table.routes.get(4L).neighbor);
        assertEquals(3, table.routes.get(4L).cost);
        // getNextHop still answers toThree for the direct neighbour 3.
        assertSame(toThree, table.getNextHop(3L));
    }

    @Test
    public void nodesCutOffByALostLinkArePruned() {
        // Edge 2-3 is lost (cost -1, newer time 2); node 3 still hangs on the direct edge.
        table.update(edges(edge(2, 3, -1, 2)), null);
        HashSet<Long> before = table.getNodes();
        // Losing 1-3 as well cuts off nodes 3 and 4; the only change listed is that edge's
        // removal.
        List<EdgeChange> changes = table.update(edges(edge(1, 3, -1, 2)), null);
        assertEquals("[0n3[@]3-=-n1[@]1]", changes.toString());
        assertEquals(new HashSet<>(Arrays.asList(3L, 4L)), table.getUnknownNodes(before));
        // Only edge 1-2 is left.
        assertEquals("n2[@]2-=-n1[@]1", table.serialize());
        assertNull(table.routes.get(4L));
    }
}

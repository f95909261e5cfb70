/*
 * Checks how NetworkGraph parses its edge string and how buildTree turns the graph into list rows.
 * The string holds edges split by "_+_"; each edge has two endpoints split by "-=-", and each
 * endpoint is a name and a numeric id split by "[@]". The first constructor argument is this
 * device's id (Me is 3, Owner is 1), and App.setDeviceName supplies the name of that device's row.
 * buildTree returns a flat list of top rows, and the assertions reach deeper rows through
 * getChildren.
 */
package io.evnera.cosmos.graph;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import io.evnera.cosmos.App;
import io.evnera.cosmos.graph.NetworkGraph.GraphNode;
import io.evnera.cosmos.list.TreeNode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The graph of ALL_STATE_INFORMATION and the rows the main screen builds from it. */
@RunWith(RobolectricTestRunner.class)
public class NetworkGraphTest {

    private static List<String> names(List<TreeNode> nodes) {
        List<String> names = new ArrayList<>();
        // Only the names are kept, so each assertion compares the whole row order at once.
        for (TreeNode n : nodes) names.add(n.data.name);
        return names;
    }

    @Test
    public void parsingKeepsWellFormedEdgesAndDropsAnEdgeWithoutItsSecondEnd() {
        // Four parts: the first edge is whole, "C[@]3" has no second end, and "D[@]x" has an id
        // that is not a number. Only the first edge is kept.
        NetworkGraph graph = new NetworkGraph(1, 2, "[Phone] A[@]1-=-B[@]2_+_C[@]3_+_D[@]x-=-B[@]2_+_");
        assertEquals(1, graph.edges.size());
        // The "[Phone] " before the first endpoint does not become part of its name.
        assertEquals("A", graph.edges.get(0).endpointA.name);
        // "C[@]3" alone is not the self-loop C-C.
        assertFalse(graph.containsNode(new GraphNode("", 3)));
    }

    @Test
    public void buildTreeListsThePathFromTheLeaderToThisDeviceAndEndsOnACycle() {
        App.setDeviceName("Me");
        // Me (3) joined B; B's subtree holds the cycle B-C-D-B.
        NetworkGraph graph = new NetworkGraph(3, 1,
                "Leader[@]1-=-B[@]2_+_B[@]2-=-Me[@]3_+_B[@]2-=-C[@]4_+_C[@]4-=-D[@]5_+_D[@]5-=-B[@]2");
        // Leader (1), B (2) and Me (3) form the path, so the top rows are the SSID, Leader, B and
        // Me. B also has C and D as neighbours.
        List<TreeNode> rows = graph.buildTree("AP-SSID");
        assertEquals(List.of("AP-SSID", "Leader", "B", "Me"), names(rows));
        // The SSID row has id -1, which no parsed node has here.
        assertEquals(-1, rows.get(0).data.id);
        TreeNode b = rows.get(2);
        // Both of B's neighbours in the cycle hang under B. Each one repeats the other beneath it,
        // and that branch stops there instead of going back to B.
        assertEquals(List.of("C", "D"), names(b.getChildren()));
        assertEquals(List.of("D"), names(b.getChildren().get(0).getChildren()));
        // D under C would lead back to B, which is already in the tree, so D has no children.
        assertTrue(b.getChildren().get(0).getChildren().get(0).getChildren().isEmpty());
        assertEquals(List.of("C"), names(b.getChildren().get(1).getChildren()));
    }

    @Test
    public void buildTreeOfTheGroupOwnerRootsEverythingAtThisDevice() {
        App.setDeviceName("Owner");
        // Both arguments are 1, which is Owner's id, so no separate path to a leader is listed.
        // The top rows are just the SSID and Owner, with B and C below Owner.
        NetworkGraph graph = new NetworkGraph(1, 1, "Owner[@]1-=-B[@]2_+_B[@]2-=-C[@]3");
        List<TreeNode> rows = graph.buildTree("AP-SSID");
        assertEquals(List.of("AP-SSID", "Owner"), names(rows));
        assertTrue(rows.get(1).selectable);
        assertEquals(List.of("B"), names(rows.get(1).getChildren()));
        assertEquals(List.of("C"), names(rows.get(1).getChildren().get(0).getChildren()));
        // C is two hops from this device, B one.
        NetworkGraph.GraphEdge cb = new NetworkGraph.GraphEdge("C[@]3-=-B[@]2");
        // Hops are counted from this device (1): B is one hop away and C two, so C is the farther
        // end of the edge whatever its written order.
        assertEquals(3, graph.getFartherNode(cb).id);
        assertEquals(2, graph.getNearerNode(cb).id);
    }
}

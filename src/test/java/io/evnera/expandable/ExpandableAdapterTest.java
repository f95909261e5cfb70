/*
 * Builds small trees of cosmos TreeNode, each holding a GraphNode with a fresh id, and hands their
 * roots to ConnectionAdapter. Its visibleItems are read back as names after expandAt, collapseAt,
 * removeNodeAt, addNodeAt and insertNode. The positions passed to these calls are indices into the
 * rows visible at that moment, as the traces show.
 */
package io.evnera.expandable;

import static org.junit.Assert.assertEquals;

import io.evnera.cosmos.graph.NetworkGraph.GraphNode;
import io.evnera.cosmos.list.ConnectionAdapter;
import io.evnera.cosmos.list.TreeNode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Rows of the mesh list as they expand, collapse and go. */
@RunWith(RobolectricTestRunner.class)
public class ExpandableAdapterTest {

    /**
     * The counter is never reset, so ids keep growing across tests and no two nodes share one.
     */
    private static long ids = 0;

    private static TreeNode node(String name, TreeNode... children) {
        // The children are copied into an ArrayList so the list can grow, which a list from
        // Arrays.asList alone cannot.
        return new TreeNode(new GraphNode(name, ++ids), new ArrayList<>(Arrays.asList(children)));
    }

    /** A node whose item asks to start expanded. */
    private static TreeNode expanded(String name, TreeNode... children) {
        // The anonymous subclass changes only isExpanded, to true.
        return new TreeNode(new GraphNode(name, ++ids), new ArrayList<>(Arrays.asList(children))) {
            @Override
            public boolean isExpanded() {
                return true;
            }
        };
    }

    private static List<String> rows(ConnectionAdapter adapter) {
        List<String> names = new ArrayList<>();
        // Each row is the tree library's TreeNode, and getItem gives back the cosmos TreeNode it
        // wraps.
        for (io.evnera.tree.node.TreeNode<TreeNode> row : adapter.visibleItems) names.add(row.getItem().data.name);
        return names;
    }

    private static ConnectionAdapter adapter(TreeNode... roots) {
        return new ConnectionAdapter(RuntimeEnvironment.getApplication(), Arrays.asList(roots));
    }

    @Test
    public void expandShowsDirectChildrenAndCollapseHidesEveryShownDescendant() {
        ConnectionAdapter adapter = adapter(node("A", node("a1", node("a11"))), node("B"));
        adapter.expandAt(0);
        adapter.expandAt(1);
        // expandAt(0) shows a1 under A. Index 1 is then a1, and expanding it shows a11.
        assertEquals(List.of("A", "a1", "a11", "B"), rows(adapter));
        adapter.collapseAt(0);
        // Collapsing A hides a11 too, not just its direct child.
        assertEquals(List.of("A", "B"), rows(adapter));
        adapter.expandAt(0);
        // Expanding A again shows only a1, because a1 comes back collapsed.
        assertEquals(List.of("A", "a1", "B"), rows(adapter));
    }

    @Test
    public void collapsingACollapsedRowLeavesTheRowsBelow() {
        ConnectionAdapter adapter = adapter(node("A", node("a1")), node("B"), node("C"));
        adapter.collapseAt(0);
        // A was never expanded, so collapsing it must not remove B or C as if they were its rows.
        assertEquals(List.of("A", "B", "C"), rows(adapter));
    }

    @Test
    public void removingAnExpandedRootRowRemovesItsShownChildren() {
        ConnectionAdapter adapter = adapter(node("A"), node("B", node("b1")), node("C"));
        adapter.expandAt(1);
        // Before the removal the rows are A, B, b1, C, so removing index 1 takes b1 along with B.
        adapter.removeNodeAt(1);
        assertEquals(List.of("A", "C"), rows(adapter));
    }

    @Test
    public void nodesThatStartExpandedShowTheirChildrenAndCollapseOnlyTheirOwnRows() {
        ConnectionAdapter adapter = adapter(expanded("A", expanded("a1", node("a11"))), node("B"));
        // a1 shows because A starts expanded, but a11 stays hidden although a1 also reports itself
        // expanded.
        assertEquals(List.of("A", "a1", "B"), rows(adapter));
        adapter.collapseAt(0);
        assertEquals(List.of("A", "B"), rows(adapter));
        adapter.addNodeAt(expanded("C", node("c1")), 0);
        // C is added at row 0 and, since it starts expanded, brings c1 with it. A stays collapsed.
        assertEquals(List.of("C", "c1", "A", "B"), rows(adapter));
        adapter.collapseAt(0);
        // Index 0 is now C, and collapsing it leaves A and B as they were.
        assertEquals(List.of("C", "A", "B"), rows(adapter));
    }

    @Test
    public void collapsingAParentHidesTheRowsOfAnInsertedChildThatWasExpanded() {
        ConnectionAdapter adapter = adapter(node("A", node("a1")), node("B"));
        adapter.expandAt(0);
        // The path {0} puts a2 under root 0, which is A, after a1, so a2 becomes row 2.
        adapter.insertNode(node("a2", node("a21")), new int[] {0});
        adapter.expandAt(2);
        assertEquals(List.of("A", "a1", "a2", "a21", "B"), rows(adapter));
        adapter.collapseAt(0);
        // Collapsing A hides a1, a2 and a21, the shown child of a2.
        assertEquals(List.of("A", "B"), rows(adapter));
    }
}

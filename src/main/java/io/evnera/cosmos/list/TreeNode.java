/*
 * List item that wraps a graph node with a mutable list of children and plugs into the generic
 * expandable tree. The Object overloads cast and forward to the typed add and remove methods. Two
 * items compare equal when their data compare equal, whatever their children.
 */
package io.evnera.cosmos.list;

import io.evnera.cosmos.graph.NetworkGraph.GraphNode;
import io.evnera.tree.node.ExpandableItem;

import java.util.ArrayList;
import java.util.List;

public class TreeNode implements ExpandableItem {

    public GraphNode data;
    private List<TreeNode> children;

    public TreeNode(GraphNode data, List<TreeNode> children) {
        this.data = data;
        this.children = children;
        // A null list is replaced with an empty one, so getChildren, isExpandable and addChild
        // never see null.
        if(this.children == null) {
            this.children = new ArrayList<>();
        }
    }

    @Override
    public List<TreeNode> getChildren() {
        return children;
    }

    @Override
    public void addChild(Object node) {
        addChild((TreeNode)node);
    }

    public void addChild(TreeNode node) {
        children.add(node);
    }

    @Override
    public void removeChild(Object node) {
        removeChild((TreeNode)node);
    }

    public void removeChild(TreeNode node) {
        children.remove(node);
    }

    public boolean expanded = false;
    public boolean selectable = false;

    @Override
    public boolean isExpandable() {
        // Only nodes that have children are expandable.
        return children.size() != 0;
    }

    @Override
    public boolean isExpanded() {
        return false;
    }

    /**
     * Compares only data, so list removal and indexOf match any item that wraps an equal graph
     * node.
     */
    @Override
    public boolean equals(Object object) {
        if(object != null) {
            if(((TreeNode)object).data == null) {
                return data == null;
            } else {
                return ((TreeNode)object).data.equals(this.data);
            }
        }
        return false;
    }

    @Override
    public String toString() {
        return data == null ? "null" : data.toString();
    }
}

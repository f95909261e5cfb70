/*
 * Wraps an ExpandableItem in a node that mirrors the item's children as child nodes and keeps its
 * own expanded flag. Child lists are built once in the constructor, then kept in step with the
 * item by addChild and removeChild. countVisible walks the expanded nodes to count rows.
 */
package io.evnera.tree.node;

import java.util.ArrayList;
import java.util.List;

public class TreeNode<EI extends ExpandableItem> {

    private TreeNode parent;
    private EI item;
    private boolean expanded;
    private List<TreeNode<EI>> children;

    public TreeNode(EI item) {
        this.item = item;
        // The expanded state is copied from the item here; child nodes built by a parent are then
        // forced to collapsed.
        this.expanded = item.isExpanded();
        // Child nodes are built only for an expandable item with a non-empty child list; otherwise
        // the list starts empty.
        if (item.isExpandable() && item.getChildren() != null && item.getChildren().size() > 0) {
            this.children = buildChildren(item);
        } else {
            this.children = new ArrayList<>();
        }
    }

    private List<TreeNode<EI>> buildChildren(ExpandableItem expandableItem) {
        List childNodes = new ArrayList();
        for (Object child : expandableItem.getChildren()) {
            if (child instanceof ExpandableItem) {
                TreeNode<ExpandableItem> childNode = new TreeNode<>((ExpandableItem) child);
                childNode.setParent(this);
                // A child starts collapsed: the adapter shows its rows only when it is expanded.
                childNode.setExpanded(false);
                childNodes.add(childNode);
            } else {
                // Every child must itself implement ExpandableItem; any other object stops
                // construction.
                throw new IllegalArgumentException("It should be expandable or non-expandable object.\n" +
                        "It's not allowed that recycler view contain item which only extend RecyclerItem");
            }

        }
        return childNodes;
    }


    public EI getItem() {
        return item;
    }

    public void addChild(EI item) {
        // The wrapped item and the node list are updated together so both hold the same children.
        this.item.addChild(item);
        TreeNode<EI> treeNode = new TreeNode<>(item);
        treeNode.setParent(this);
        treeNode.setExpanded(false);
        this.children.add(treeNode);
    }

    public void setParent(TreeNode parent) {
        this.parent = parent;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    public TreeNode getParent() {
        return parent;
    }

    public void removeChild(TreeNode<EI> node) {
        this.item.removeChild(node.getItem());
        this.children.remove(node);
    }

    public boolean isExpanded() {
        // A non-expandable node never reports expanded, whatever its flag says.
        return isExpandable() && expanded;
    }

    public boolean isExpandable() {
        return item.isExpandable();
    }


    public List<TreeNode<EI>> getChildren() {
        // Non-expandable nodes throw rather than return their empty list.
        if (!isExpandable()) {
            throw new IllegalStateException("It't not an expandable item");
        }
        return children;
    }

    @Override
    public boolean equals(Object o) {
        // Nodes are equal when they are the same object or wrap equal items, which matches
        // hashCode below.
        return this == o || item.equals(((TreeNode) o).getItem());
    }

    public int countVisible() {
        // Counts this node plus, if it is expanded, every visible descendant; for example, an
        // expanded root with two collapsed children gives 1 + 1 + 1 = 3.
        int count = 1;
        if (isExpanded()) {
            for (TreeNode<EI> child : children) {
                count += child.countVisible();
            }
        }
        return count;
    }

    @Override
    public int hashCode() {
        return item != null ? item.hashCode() : 0;
    }

    @Override
    public String toString() {
        return item.toString();
    }
}

/*
 * Flattens a tree of ExpandableItem nodes into the row list a RecyclerView shows, and keeps the
 * two in step as nodes expand, collapse, appear or disappear. visibleItems holds one TreeNode per
 * row, with an expanded node's shown children directly after it, while rootItems holds the
 * top-level nodes that tree paths index first. Clicks reach the adapter as row positions through
 * the expandListener handed to each holder. expandAt and collapseAt then insert or remove rows
 * after the node, send the matching range notification and report the node's path to a
 * NodeListener if one is present. Subclasses create and bind the holders and receive each row's
 * path, an int array of child indices starting from the roots.
 */
package io.evnera.expandable;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import io.evnera.tree.node.ExpandableItem;
import io.evnera.tree.node.TreeNode;

public abstract class ExpandableAdapter<EI extends ExpandableItem, EIVH extends ExpandableViewHolder> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * The index equals the adapter position. Every structural change below edits this list first
     * and then sends the matching notify call, since onBindViewHolder reads the list directly.
     */
    protected List<TreeNode<EI>> visibleItems;
    /**
     * Holds only top-level nodes, in order. The first index of every path is a position in this
     * list, not a row.
     */
    protected List<TreeNode<EI>> rootItems;
    protected List<RecyclerView> views = new ArrayList<>();
    private NodeListener listener;
    /**
     * Handed to every holder in onCreateViewHolder. The positions it receives are the holders'
     * adapter positions, used directly as row indices.
     */
    private ExpandableViewHolder.ExpandListener expandListener = new ExpandableViewHolder.ExpandListener() {
        @Override public void onExpanded(int position) {
            expandAt(position);
        }

        @Override public void onCollapsed(int position) {
            collapseAt(position);
        }
    };

    public ExpandableAdapter(List<EI> rootItems) {
        // Roots are taken from the built rows afterwards, because collectRoots keeps only the rows
        // whose node has no parent.
        visibleItems = buildVisibleList(rootItems);
        this.rootItems = collectRoots(visibleItems);

    }

    private List<TreeNode<EI>> buildVisibleList(List<? extends EI> rootItems) {
        List<TreeNode<EI>> result = new ArrayList<>();
        for (int i = 0; i < rootItems.size(); i++) {
            EI item = rootItems.get(i);
            // An expandable item that is already expanded brings its direct children in as rows
            // right after it; any other item becomes a single row.
            if (item.isExpandable()) {
                addNode(result, item, item.isExpanded());
            } else {
                addLeaf(result, item);
            }
        }
        return result;
    }

    /**
     * Only direct children are inserted, right after the node. A node at 3 with two children puts
     * them at 4 and 5. The listener is told only when notifyListener is true.
     */
    private void expandNode(TreeNode<EI> node, int shownPos, boolean notifyListener) {
        // Makes the call a no-op for a node that is already open or cannot open, so no rows are
        // inserted twice and the listener is not called.
        if (node.isExpanded() || !node.isExpandable()) {
            return;
        }
        node.setExpanded(true);
        List<TreeNode<EI>> children = node.getChildren();
        if (children != null) {
            int numAdded = children.size();
            for (int i = 0; i < numAdded; i++) {
                visibleItems.add(shownPos + i + 1, children.get(i));
            }
            // Sends one range notification for all inserted rows, starting just after the node.
            notifyItemRangeInserted(shownPos + 1, numAdded);
        }
        if (notifyListener && listener != null) {
            // The node is still at shownPos because the children were inserted after it, so pathAt
            // resolves the expanded node itself.
            listener.onNodeExpand(pathAt(shownPos));
        }
    }

    private void addLeaf(List<TreeNode<EI>> itemsOut, EI item) {
        itemsOut.add(new TreeNode<>(item));
    }

    private void addNode(List<TreeNode<EI>> itemsOut, EI item, boolean expand) {
        TreeNode<EI> node = new TreeNode<>(item);
        itemsOut.add(node);
        if (expand) {
            addChildren(itemsOut, node);
        }
    }

    /**
     * Only direct children are added; a child node starts collapsed, so it contributes no rows of
     * its own.
     */
    private void addChildren(List<TreeNode<EI>> itemsOut, TreeNode<EI> node) {
        // Marking the node expanded keeps a later expandNode from inserting the same children
        // again.
        node.setExpanded(true);
        List<TreeNode<EI>> children = node.getChildren();
        int childCount = children.size();
        for (int i = 0; i < childCount; i++) {
            itemsOut.add(children.get(i));
        }
    }

    /**
     * Builds the chain from the top root down to node, then looks each link up in the previous
     * level's children, starting with rootItems. For a node that is child 1 of root 2 the result
     * is [2, 1]. A link not found in its level gives -1.
     */
    private int[] pathOf(TreeNode<EI> node) {
        List<TreeNode<EI>> path = new ArrayList<>();
        path.add(0, node);
        while ((node = node.getParent()) != null) {
            path.add(0, node);
        }
        int[] positions = new int[path.size()];
        List<TreeNode<EI>> level = rootItems;
        for (int i = 0; i < positions.length; i++) {
            positions[i] = level.indexOf(path.get(i));
            // Descends one level, except after the last link, where no further lookup follows.
            level = (i != positions.length - 1) ? path.get(i).getChildren() : level;
        }
        return positions;
    }

    private List<TreeNode<EI>> collectRoots(List<TreeNode<EI>> initialList) {
        List<TreeNode<EI>> roots = new ArrayList<>();
        for (TreeNode<EI> node : initialList) {
            if (node.getParent() == null) {
                roots.add(node);
            }
        }
        return roots;
    }

    /**
     * Removes every row shown beneath the node, not only its direct children, and also marks
     * expanded descendants collapsed. Each pass of the while loop scans only the entries that the
     * previous pass appended and adds the children of every expanded one, until a pass adds
     * nothing. Example: a node at row 2 with children A and B, where A is expanded with two
     * children, collects four nodes and removes rows 3 to 6 in one range.
     */
    private void collapseNode(TreeNode<EI> node, int shownPos, boolean notifyListener) {
        if (!node.isExpanded() || !node.isExpandable()) {
            return;
        }
        node.setExpanded(false);
        // Works on a copy, because descendants are appended to this list and the node's own child
        // list must not grow.
        List<TreeNode<EI>> childrenToRemove = copyList(node.getChildren());
        if (childrenToRemove != null) {
            int startPos = 0;
            while (startPos != childrenToRemove.size()) {
                int sizeBefore = childrenToRemove.size();
                for (int i = startPos; i < sizeBefore; i++) {
                    TreeNode<EI> child = childrenToRemove.get(i);
                    if (child.isExpanded() && child.getChildren()
                                                   .size() > 0) {
                        child.setExpanded(false);
                        // Skips a child list that was already gathered, judged by its first
                        // element.
                        if (childrenToRemove.indexOf(child.getChildren()
                                                          .get(0)) == -1) {
                            childrenToRemove.addAll(child.getChildren());
                        }
                    }
                }
                startPos = sizeBefore;
            }
            // Removes from the last row back, so each index still points at the row it is meant to
            // remove. This relies on the descendants filling the rows right after the node.
            for (int i = childrenToRemove.size() - 1; i >= 0; i--) {
                visibleItems.remove(shownPos + i + 1);
            }
            notifyItemRangeRemoved(shownPos + 1, childrenToRemove.size());
        }
        if (notifyListener && listener != null) {
            listener.onNodeCollapse(pathAt(shownPos));
        }
    }

    private <T> List<T> copyList(List<T> list) {
        List<T> copy = new ArrayList<>();
        for (T t : list) {
            copy.add(t);
        }
        return copy;
    }

    protected void expandAt(int shownPos) {
        expandNode(visibleItems.get(shownPos), shownPos, true);
    }

    /**
     * Maps a root index to that root's row. addNodeAt uses it before the new root is inserted.
     */
    private int findVisibleIndex(int pos) {
        return visibleItems.indexOf(rootItems.get(pos));
    }

    protected void collapseAt(int shownPos) {
        collapseNode(visibleItems.get(shownPos), shownPos, true);
    }

    @Override
    public int getItemCount() {
        return visibleItems.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Returns 1 for expandable rows and 0 for leaves; createExpandableViewHolder receives this
        // value as viewType.
        return visibleItems.get(position)
                .isExpandable() ? 1 : 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        EIVH holder = createExpandableViewHolder(parent, viewType);
        // Wiring the listener and the adapter here lets holder clicks come back to expandAt and
        // collapseAt.
        holder.setListener(expandListener);
        holder.adapter = this;
        return holder;
    }

    public abstract EIVH createExpandableViewHolder(ViewGroup parent, int viewType);

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int shownIndex) {
        if (shownIndex >= visibleItems.size()) {
            throw new IllegalStateException("Trying to bind item out of binds, size "
                    + visibleItems.size() + " shownPosition " + shownIndex + ". Was the data changed without a call to notify...()?");
        }
        TreeNode<EI> node = visibleItems.get(shownIndex);
        ExpandableViewHolder expandableHolder = (ExpandableViewHolder) holder;
        if (expandableHolder.isExpandable()) {
            expandableHolder.bindClickListener();
        }
        // Holders are recycled across rows, so the expanded flag is reset from the node on every
        // bind; otherwise a click could toggle the wrong way.
        expandableHolder.setExpanded(node.isExpanded());
        // The holder's onClick reads this item to decide whether the row can toggle.
        expandableHolder.item = node.getItem();
        // The path is recomputed on each bind from the current row position.
        bindNode((EIVH) expandableHolder, pathAt(shownIndex), node.getItem());
    }

    public abstract void bindNode(EIVH holder, int[] path, EI item);

    /**
     * position is a root index. The new root takes the row of the root currently at that index, so
     * it lands before that root and any rows shown under it. With an expanded first root showing
     * two children, addNodeAt(x, 1) puts the new row at 3. The row lookup must run before
     * rootItems.add, which would make that index point to the new node.
     */
    public void addNodeAt(EI item, int position) {
        TreeNode<EI> node = new TreeNode<>(item);
        int visiblePos = findVisibleIndex(position);
        rootItems.add(position, node);
        visibleItems.add(visiblePos, node);
        notifyItemInserted(visiblePos);
        notifyDataSetChanged();
        if (node.isExpanded()) {
            // Shown collapsed so far; expandNode only expands a collapsed node.
            node.setExpanded(false);
            // Shows the item's children right after its row without calling the NodeListener.
            expandNode(node, visiblePos, false);
        }
    }

    /**
     * Every index except the last descends through children; the last selects the node that
     * receives item as a new child. When that node has no row, only the tree changes.
     */
    public void insertNode(EI item, int[] path) {
        List<TreeNode<EI>> level = rootItems;
        for (int i = 0; i < path.length; i++) {
            TreeNode<EI> node = level.get(path[i]);
            if (i != path.length - 1) {
                level = node.getChildren();
            } else {
                node.addChild(item);
                int visiblePosition = visibleItems.indexOf(node);
                if (visiblePosition == -1) {
                    return;
                }
                visibleItems.set(visiblePosition, node);
                // Rebinds the parent's row so its view reflects the new child.
                notifyItemChanged(visiblePosition);
                if (node.isExpanded()) {
                    // The row is the model's own node, so collapsing the parent finds its rows.
                    TreeNode<EI> child = node.getChildren().get(node.getChildren().size() - 1);
                    child.setParent(node);
                    // Places the child relative to the parent's row. With the parent at row 5 and
                    // countVisible() returning 3, the child goes to row 7.
                    int position = node.countVisible() + visiblePosition - 1;
                    visibleItems.add(position, child);
                    notifyItemInserted(position);
                    notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Walks path the same way as insertNode; the last index selects the node to detach from its
     * parent. A node without a parent is left in place, so roots go through removeNodeAt.
     */
    public void removeNode(int[] path) {
        List<TreeNode<EI>> level = rootItems;
        for (int i = 0; i < path.length; i++) {
            TreeNode<EI> node = level.get(path[i]);
            if (i != path.length - 1) {
                level = node.getChildren();
            } else {
                TreeNode<EI> parent = node.getParent();
                // The parent's row is looked up before the child is detached from it.
                int parentVisiblePosition = visibleItems.indexOf(parent);
                if(parent == null) {
                    return;
                }
                parent.removeChild(node);
                // When the parent has no row, the tree changes but no rows do.
                if (parentVisiblePosition == -1) {
                    return;
                }
                if (visibleItems.contains(node)) {
                    int nodePos = visibleItems.indexOf(node);
                    // Collapsing first removes the descendant rows, which all follow nodePos, so
                    // nodePos still marks the node's own row.
                    if (node.isExpanded()) {
                        collapseNode(node, nodePos, false);
                    }
                    visibleItems.remove(nodePos);
                    notifyItemRemoved(nodePos);
                    notifyDataSetChanged();
                }
                if (!parent.isExpandable()) {
                    // Rebinds the parent row, which can also change its view type through
                    // getItemViewType.
                    notifyItemChanged(parentVisiblePosition);
                }
            }
        }
    }

    /**
     * Matching uses TreeNode equality on a fresh wrapper around item, and only expandable nodes are
     * searched below the roots. Returns null if nothing matches.
     */
    public int[] findPath(EI item) {
        TreeNode<EI> query = new TreeNode<>(item);
        if (rootItems.contains(query)) {
            return new int[] {
                    rootItems.indexOf(query)
            };
        }
        // Search state. The queue is consumed from its end, so the most recently added expandable
        // child is explored next; visited keeps a node from being queued twice.
        List<TreeNode<EI>> queue = new ArrayList<>();
        List<TreeNode<EI>> visited = new ArrayList<>();
        for (TreeNode<EI> rootOfEachTree : rootItems) {
            if (rootOfEachTree.isExpandable()) {
                queue.add(rootOfEachTree);
                visited.add(rootOfEachTree);
            }
        }
        while (!queue.isEmpty()) {
            TreeNode<EI> currentItem = queue.get(queue.size() - 1);
            if (!visited.contains(currentItem)) {
                visited.add(currentItem);
            }
            // Copied so that dropping visited children leaves the tree's own list untouched.
            List<TreeNode<EI>> children = copyList(currentItem.getChildren());
            if (children != null) {
                for (TreeNode child : copyList(children)) {
                    if (visited.contains(child)) {
                        children.remove(child);
                    }
                }
            }
            if (children == null || children.size() == 0) {
                queue.remove(currentItem);
                continue;
            }
            for (TreeNode<EI> child : children) {
                if (child.isExpandable() && !visited.contains(child)) {
                    queue.add(child);
                    visited.add(child);
                }
                // Every child is compared, leaf or not, and the first match returns its path
                // through pathOf.
                if (child.equals(query)) {
                    return pathOf(child);
                }
            }
            queue.remove(currentItem);
        }
        return null;
    }

    /**
     * @param shownPosition a position as seen by the user
     */
    public int[] pathAt(int shownPosition) {
        int[] path;
        // Row 0 always holds the first root, so its path is [0] without a lookup.
        if (shownPosition == 0) {
            path = new int[] {0};
        } else {
            TreeNode<EI> node = visibleItems.get(shownPosition);
            List<TreeNode<EI>> chain = new ArrayList<>();
            chain.add(node);
            TreeNode<EI> parent;
            // Climbs from the row's node up to its root, so chain runs child first and root last.
            while ((parent = chain.get(chain.size() - 1).getParent()) != null) {
                chain.add(parent);
            }
            path = new int[chain.size()];
            List<TreeNode<EI>> level = rootItems;
            // Fills path from the root down. For a row holding child 1 of root 2, chain is [child,
            // root] and path becomes [2, 1].
            for (int i = path.length - 1, j = 0; i >= 0; i--, j++) {
                path[j] = level.indexOf(chain.get(i));
                level = (i != 0) ? chain.get(i).getChildren() : level;
            }
        }
        return path;
    }

    /**
     * rootPos is used as a root index, not a row index. The node's row is looked up separately.
     */
    public void removeNodeAt(int rootPos) {
        TreeNode<EI> node = rootItems.get(rootPos);
        int pos = visibleItems.indexOf(node);
        // Collapsing first removes the rows below the root, so pos still marks the root's own row
        // when it is removed.
        if (node.isExpanded()) {
            collapseNode(node, pos, false);
        }
        rootItems.remove(rootPos);
        visibleItems.remove(pos);
        notifyItemRemoved(pos);
        notifyDataSetChanged();
    }

    /**
     * Receives tree paths, not row positions, for expansions and collapses made through expandAt
     * and collapseAt.
     */
    public interface NodeListener {

        /**
         * @param path a tree path to the given node
         * absolutely the same as {@link ExpandableAdapter#pathAt(int)}
         */
        void onNodeExpand(int[] path);

        /**
         * @param path a tree path to the given node
         * absolutely the same as {@link ExpandableAdapter#pathAt(int)}
         */
        void onNodeCollapse(int[] path);
    }
}

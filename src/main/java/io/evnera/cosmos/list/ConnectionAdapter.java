/*
 * Adapter for an expandable tree of TreeNode rows. The item count is the size of the base class's
 * visibleItems list. Each row is inflated from recycler_item, and binding is handed to
 * ConnectionViewHolder together with the root list and the row's multi-level position, so the
 * holder can walk the tree itself.
 */
package io.evnera.cosmos.list;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import io.evnera.cosmos.R;
import io.evnera.expandable.ExpandableAdapter;

import java.util.List;

public class ConnectionAdapter extends ExpandableAdapter<TreeNode, ConnectionViewHolder> {

    private LayoutInflater inflater;

    public ConnectionAdapter(Context context, List<TreeNode> rootItems) {
        super(rootItems);
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getItemCount() {
        return visibleItems.size();
    }

    @Override
    public void bindNode(ConnectionViewHolder holder, int[] multiLevelPosition, TreeNode node) {
        holder.bind(node, rootItems, multiLevelPosition);
    }

    @Override
    public ConnectionViewHolder createExpandableViewHolder(ViewGroup viewGroup, int viewType) {
        View view = inflater.inflate(R.layout.recycler_item, viewGroup, false);
        return new ConnectionViewHolder(view);
    }
}

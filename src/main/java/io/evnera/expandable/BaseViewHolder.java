package io.evnera.expandable;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * The adapter field is filled in by ExpandableAdapter.onCreateViewHolder after construction.
 */
public class BaseViewHolder<I> extends RecyclerView.ViewHolder {
    /**
     * Reference to the adapter that created this holder
     */
    protected ExpandableAdapter adapter;

    public BaseViewHolder(View itemView) {
        super(itemView);
    }
}

/*
 * Base holder for a row that opens and closes on click. onClick checks the bound item, flips the
 * local expanded flag and runs the onExpand or onCollapse hook. It then reports the holder's
 * adapter position to the ExpandListener, which the adapter wires to its own expandAt and
 * collapseAt. The adapter resets the flag from the tree node on every bind.
 */
package io.evnera.expandable;

import android.view.View;

import io.evnera.tree.node.ExpandableItem;

public abstract class ExpandableViewHolder<EI extends ExpandableItem<C>, C> extends BaseViewHolder<C> implements View.OnClickListener {

	protected EI item;
	private ExpandListener listener;
	private boolean expanded = false;

	public boolean isExpanded() {
		return expanded;
	}

	public ExpandableViewHolder(View itemView) {
		super(itemView);


	}

	public void bindClickListener() {
		itemView.setOnClickListener(this);
	}

	public boolean isExpandable() {
		return true;
	}

	protected void expand() {
		setExpanded(true);
		onExpand();
		if (listener != null) {
			listener.onExpanded(getAdapterPosition());
		}
	}

	protected void collapse() {
		setExpanded(false);
		onCollapse();
		if (listener != null) {
			listener.onCollapsed(getAdapterPosition());
		}
	}

	protected void setListener(ExpandListener listener) {
		this.listener = listener;
	}

	protected void setExpanded(boolean expanded) {
		this.expanded = expanded;
	}

	@Override
	public void onClick(View v) {
		// Clicks on items that cannot expand do nothing.
		if(item.isExpandable()) {
			if (expanded) {
				collapse();
			} else {
				expand();
			}
		}
	}

	public void onExpand() {

	}

	public void onCollapse() {

	}

	interface ExpandListener {

		void onExpanded(int position);

		void onCollapsed(int position);
	}
}

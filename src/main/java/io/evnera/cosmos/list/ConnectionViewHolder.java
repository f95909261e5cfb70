/*
 * Binds one row of the connection tree. bind walks from the root list along the multi-level
 * position to find the row's ancestors and siblings. From these it sets the row's margins and
 * padding, the graphic view's line parameters, the drop-down icon and the subtitle naming the
 * parent node. onExpand and onCollapse rotate the icon and redo the layout. Because holders are
 * reused, every layout change starts from resetLayoutParams.
 */
package io.evnera.cosmos.list;

import android.annotation.SuppressLint;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import io.evnera.cosmos.R;
import io.evnera.cosmos.view.ListItemGraphicView;
import io.evnera.customview.util.DensityUtils;
import io.evnera.customview.views.font.RobotoTypefaces;
import io.evnera.expandable.ExpandableViewHolder;

import java.util.ArrayList;
import java.util.List;

public class ConnectionViewHolder extends ExpandableViewHolder {

    /**
     * The sizes are converted from dp to pixels once, when the class loads.
     */
    private static final int topMargin = DensityUtils.dpToPx(40);
    private static final int bottomPadding = DensityUtils.dpToPx(27);

    private static final int itemHeight = DensityUtils.dpToPx(72);

    /**
     * Returns the vertical centre of the row at a position, assuming uniform rows below the top
     * margin; in dp, position 2 gives 40 + 36 + 2 × 72 = 220.
     */
    public static int getItemOffset(int position) {
        return ConnectionViewHolder.topMargin + ConnectionViewHolder.itemHeight / 2 + (position *  ConnectionViewHolder.itemHeight);
    }

    protected LinearLayout rootLayout, contentLayout;
    protected ListItemGraphicView graphicView;
    protected TextView titleView, subtitleView;
    protected ImageView dropDownIcon;
    /**
     * Saved by bind so that onCollapse knows whether to add the bottom padding.
     */
    private boolean isLast;

    public ConnectionViewHolder(View view) {
        super(view);
        rootLayout = (LinearLayout) view.findViewById(R.id.layout);
        contentLayout = (LinearLayout) view.findViewById(R.id.layout_content);
        graphicView = (ListItemGraphicView) view.findViewById(R.id.list_item_graphic);
        titleView = (TextView) view.findViewById(R.id.item_text_1);
        subtitleView = (TextView) view.findViewById(R.id.item_text_2);
        dropDownIcon = (ImageView) view.findViewById(R.id.drop_down_icon);
        dropDownIcon.setVisibility(View.VISIBLE);
        titleView.setTypeface(RobotoTypefaces.getInstance().getMedium());
        subtitleView.setTypeface(RobotoTypefaces.getInstance().getRegular());
    }

    /**
     * Restores the default height and zero margins and padding, removing adjustments left from the
     * row this holder showed before.
     */
    private void resetLayoutParams() {
        LinearLayout.LayoutParams rootLayoutParams = (LinearLayout.LayoutParams) rootLayout.getLayoutParams();
        rootLayoutParams.height = itemHeight;
        rootLayoutParams.setMargins(0, 0, 0, 0);
        rootLayout.setLayoutParams(rootLayoutParams);
        contentLayout.setPadding(0, 0, 0, 0);
    }

    @SuppressLint("SetTextI18n")
    public void bind(TreeNode node, List<io.evnera.tree.node.TreeNode<TreeNode>> rootItems, int[] multiLevelPosition) {
        // The depth of the row: 1 for root rows, 2 for their children, and so on.
        int level = multiLevelPosition.length;
        List<Integer> ancestorPositions = new ArrayList<>();

        boolean ancestorIsExpanded = false;
        List ancestorChildren = rootItems;
        // Each step takes the ancestor at that depth from the current child list. Descent stops at
        // the last index, so ancestorChildren ends as the node's sibling list and the last
        // element's expanded state is the node's own. For example, [1,0,2] visits root 1, then its
        // child 0, then that child's child 2, which is this node.
        for(int i=0; i<multiLevelPosition.length; i++) {
            io.evnera.tree.node.TreeNode ancestor = (io.evnera.tree.node.TreeNode) ancestorChildren.get(multiLevelPosition[i]);

            // Records each middle depth (neither the first nor the last index) whose ancestor is
            // expanded, has children and is not the last of its siblings. The list goes to
            // graphicView.bind.
            if(ancestor.isExpanded() && ancestor.getChildren().size() != 0 && ancestor.getParent() != null) {
                List children = ancestor.getParent().getChildren();
                if(children.indexOf(ancestor) != children.size()-1 && i != multiLevelPosition.length-1 && i != 0) {
                    ancestorPositions.add(i);
                }
            }

            if(i != multiLevelPosition.length - 1) {
                ancestorChildren = ancestor.getChildren();
            } else {
                ancestorIsExpanded = ancestor.isExpanded();
            }

            // At the second-to-last index the ancestor is the node's direct parent, which is named
            // in the subtitle.
            if(i == multiLevelPosition.length - 2) {
                subtitleView.setText("connected to " + ((TreeNode)ancestor.getItem()).data.name);
            }
        }

        // The node's index among its siblings, found by a lookup with a fresh tree wrapper around
        // the node.
        int position = ancestorChildren.indexOf(new io.evnera.tree.node.TreeNode<>(node));
        isLast = position == ancestorChildren.size() - 1;

        resetLayoutParams();

        if(level == 1 && position == 0) { // 1뎁스 첫번째 아이템
            LinearLayout.LayoutParams rootLayoutParams = (LinearLayout.LayoutParams) rootLayout.getLayoutParams();
            rootLayoutParams.setMargins(0, topMargin, 0, 0);
            rootLayout.setLayoutParams(rootLayoutParams);
        } else if (isLast && !isExpanded()) { // 접혀 있는 마지막 아이템
            LinearLayout.LayoutParams rootLayoutParams = (LinearLayout.LayoutParams) rootLayout.getLayoutParams();
            rootLayoutParams.height += bottomPadding;
            rootLayout.setLayoutParams(rootLayoutParams);
            contentLayout.setPadding(0, 0, 0, bottomPadding);
        }

        // True for every nested row whose root-level ancestor is the last root item.
        boolean underLastRoot = false;
        if(multiLevelPosition.length >= 2) {
            if(multiLevelPosition[0] == rootItems.size() - 1) { // 루트 레벨에서 마지막 요소가 확장 되어있는 경우
                underLastRoot = true;
            }
        }
        graphicView.bind(node, position, level, isLast, ancestorIsExpanded, underLastRoot, ancestorPositions);


        if(node.getChildren() == null || node.getChildren().size() == 0) {
            dropDownIcon.setVisibility(View.GONE);
        } else {
            dropDownIcon.setVisibility(View.VISIBLE);
        }
        // The icon's rotation shows the expanded state of the node itself, taken from the last
        // element of the walk.
        dropDownIcon.setRotation((ancestorIsExpanded) ? 180 : 0);

        titleView.setText(node.data.name);

        // Root-level rows show the previous root item as their parent. The first root item has
        // none, so its subtitle is hidden; any other row shows it again, as holders are reused.
        subtitleView.setVisibility(View.VISIBLE);
        if(level == 1) {
            int newPosition = multiLevelPosition[0];
            if(newPosition == 0) {
                subtitleView.setVisibility(View.GONE);
            } else {
                newPosition--;
                io.evnera.tree.node.TreeNode<TreeNode> parentNode = rootItems.get(newPosition);
                subtitleView.setText("connected to " + ((TreeNode)parentNode.getItem()).data.name);
            }
        }
    }

    @Override
    public void onExpand() {
        super.onExpand();
        graphicView.setExpand(true);
        resetLayoutParams();

        // The icon rotates 0→180 about its centre in pixels, and fillAfter keeps it flipped once
        // the animation ends.
        RotateAnimation rotateAnimation = new RotateAnimation(0, 180,
                Animation.ABSOLUTE, dropDownIcon.getWidth() / 2, Animation.ABSOLUTE, dropDownIcon.getHeight() / 2);
        rotateAnimation.setInterpolator(new android.support.v4.view.animation.FastOutSlowInInterpolator());
        rotateAnimation.setDuration(400);
        rotateAnimation.setFillAfter(true);
        dropDownIcon.startAnimation(rotateAnimation);
    }

    @Override
    public void onCollapse() {
        super.onCollapse();
        graphicView.setExpand(false);

        // Ends at 360, which looks the same as the 0 rotation bind sets for a collapsed row.
        RotateAnimation rotateAnimation = new RotateAnimation(180, 360,
                Animation.ABSOLUTE, dropDownIcon.getWidth() / 2, Animation.ABSOLUTE, dropDownIcon.getHeight() / 2);
        rotateAnimation.setInterpolator(new android.support.v4.view.animation.FastOutSlowInInterpolator());
        rotateAnimation.setDuration(400);
        rotateAnimation.setFillAfter(true);
        dropDownIcon.startAnimation(rotateAnimation);

        resetLayoutParams();

        // A collapsed last sibling gets the same extra bottom space that bind gives it.
        if(isLast) {
            LinearLayout.LayoutParams rootLayoutParams = (LinearLayout.LayoutParams) rootLayout.getLayoutParams();
            rootLayoutParams.height += bottomPadding;
            rootLayout.setLayoutParams(rootLayoutParams);
            contentLayout.setPadding(0, 0, 0, bottomPadding);
        }
    }
}

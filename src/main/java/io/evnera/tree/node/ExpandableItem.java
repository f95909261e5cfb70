/*
 * Contract for tree items that own a child list and report whether they can be expanded and are
 * expanded.
 */
package io.evnera.tree.node;

import java.util.List;

public interface ExpandableItem<C> {

    List<C> getChildren();
    void removeChild(C child);
    void addChild(C child);
    boolean isExpandable();
    boolean isExpanded();
}

// Stand-in of the platform's tree-list plug-in events.
package kd.bos.list.plugin;

import java.util.EventObject;

import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.list.events.BuildTreeListFilterEvent;

public interface ITreeListPlugin {
    default void initializeTree(EventObject e) {
    }

    default void buildTreeListFilter(BuildTreeListFilterEvent e) {
    }

    default void treeNodeClick(TreeNodeEvent e) {
    }
}

// Stand-in of the platform's tree-list view: its tree model and tree control.
package kd.bos.list;

import kd.bos.form.control.TreeView;

public interface ITreeListView {
    ITreeModel getTreeModel();

    TreeView getTreeView();
}

// Stand-in of the platform's tree-list plug-in base: a list plug-in with the list's tree.
package kd.bos.list.plugin;

import kd.bos.list.ITreeListView;
import kd.bos.list.ITreeModel;

public class StandardTreeListPlugin extends AbstractListPlugin implements ITreeListPlugin {
    public ITreeListView getTreeListView() {
        return (ITreeListView) getView();
    }

    public ITreeModel getTreeModel() {
        return getTreeListView().getTreeModel();
    }
}

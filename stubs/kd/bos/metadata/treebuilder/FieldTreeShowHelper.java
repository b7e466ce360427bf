// Stand-in of the platform's field tree picker: shows a tree (form "bos_fieldtreeselect", the tree in its params)
// from which the user picks one node; the node's id comes back.
package kd.bos.metadata.treebuilder;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;

public class FieldTreeShowHelper {
    public static void showSingleTreeNode(IFormView view, TreeNode root, CloseCallBack callBack) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("bos_fieldtreeselect");
        p.getOpenStyle().setShowType(ShowType.Modal);
        p.setCustomParam("treenode", SerializationUtils.toJsonString(root));
        p.setCustomParam("multi", false);
        p.setCloseCallBack(callBack);
        view.showForm(p);
    }
}

// Stand-in of the platform's function dialog opener: shows the function-setting form, which returns the function text.
package kd.bos.form.func;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.function.FunctionTypes;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;

public class FuncSettingHelper {
    public static final String FORM_ID = "ide_funcsetting";

    public static void show(String funcsXml, String entityNumber, String treeNodesJson, Object funcId, IFormView view,
            CloseCallBack callBack) {
        FormShowParameter p = parameter(callBack);
        p.setCustomParam("funcs", funcsXml);
        p.setCustomParam("entitynumber", entityNumber);
        p.setCustomParam("treenodes", treeNodesJson);
        view.showForm(p);
    }

    public static void show(FunctionTypes functionTypes, List<Map<String, Object>> entityItems, TreeNode root, Object funcId,
            IFormView view, CloseCallBack callBack) {
        FormShowParameter p = parameter(callBack);
        p.setCustomParam("funcs", FunctionTypes.serializeToXML(functionTypes));
        p.setCustomParam("entityitems", entityItems);
        p.setCustomParam("treenodes", root == null ? null : SerializationUtils.toJsonString(root));
        view.showForm(p);
    }

    private static FormShowParameter parameter(CloseCallBack callBack) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId(FORM_ID);
        p.getOpenStyle().setShowType(ShowType.Modal);
        p.setCloseCallBack(callBack);
        return p;
    }
}

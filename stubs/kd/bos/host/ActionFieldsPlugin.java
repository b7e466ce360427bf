// Stand-in of the platform's plug-in of the fields-or-controls settings page of a form-rule action (a form outside the
// repo binds a subclass of the repo's BaseTreeFormPlugin): a rule editor that gives back the ticked nodes as the saved
// value BaseTreeFormPlugin.setCheckNodeList reads, {list: JSON list text of {"Id": ...}}, the list named by serviceTypeId.
package kd.bos.host;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.designer.property.formruleactiontypes.BaseTreeFormPlugin;
import kd.bos.form.control.TreeView;
import kd.bos.metadata.entity.rule.IBizRuleEditor;

public class ActionFieldsPlugin extends BaseTreeFormPlugin implements IBizRuleEditor {
    /** The ticked nodes, or null when none is ticked. */
    @Override
    public String getOutConfig() {
        Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
        String serviceTypeId = String.valueOf(params.get("serviceTypeId"));
        int serviceType = params.get("serviceType") == null ? 1 : (int) params.get("serviceType");
        List<String> ids = ((TreeView) getView().getControl("treeviewap")).getTreeState().getCheckedNodeIds();
        if (serviceType != 2 && serviceType != 8 && !serviceTypeId.equals("SetFieldFmtAction")) {
            // the nodes are keys: back to element ids, as setCheckNodeList turns ids into keys
            ids = keyAndId(ids, true).get("id");
        }
        if (ids.isEmpty()) {
            return null;
        }
        List<Map<String, Object>> items = new ArrayList<>();
        for (String id : ids) {
            items.add(Map.of("Id", id));
        }
        String list = serviceTypeId.equals("ClientSetFieldfmtAction") || serviceTypeId.equals("SetFieldFmtAction") ? "DisplayStyles"
            : serviceTypeId.contains("Set") ? "ClientProperties" : "Fields";
        return SerializationUtils.toJsonString(Map.of(list, SerializationUtils.toJsonString(items)));
    }
}

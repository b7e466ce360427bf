// Stand-in of the design collaboration service's repository page (dcsplat_warehousemanage): it lists the repository
// entries of a project (or of the app in filterVersion) and pulls the selected ones into this data centre.
package kd.bos.devportal.plugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.host.DcsServer;
import kd.bos.openapi.client.CustomApiClient;
import kd.bos.openapi.common.result.CustomApiResult;

public class WarehouseManagePlugin extends AbstractFormPlugin {
    private static final List<String> TYPES = Arrays.asList("cloud", "app", "meta");

    @Override
    public void registerListener(EventObject e) {
        addClickListeners("btnpull");
    }

    @Override
    @SuppressWarnings("unchecked")
    public void afterBindData(EventObject e) {
        String projectNumber = (String) getView().getFormShowParameter().getCustomParam("projectNumber");
        String filter = (String) getView().getFormShowParameter().getCustomParam("filterVersion");
        Map<String, Object> version = filter == null ? null : SerializationUtils.fromJsonString(filter, Map.class);
        for (Map<String, Object> entry : DcsServer.entries(projectNumber)) {
            if (version != null && !(("cloud".equals(entry.get("metaType")) && StringUtils.equals((String) entry.get("number"),
                    (String) version.get("cloudNumber"))) || ((List<Object>) version.get("appNumber")).contains(entry.get("appNumber")))) {
                continue;
            }
            int row = getModel().createNewEntryRow("entryentity");
            for (String f : new String[] {"metaType", "number", "name", "cloudNumber", "appNumber", "version", "syncedVersion"}) {
                getModel().setValue(f.toLowerCase(), entry.get(f) == null ? null : entry.get(f).toString(), row);
            }
        }
    }

    @Override
    public void click(EventObject e) {
        if ("btnpull".equalsIgnoreCase(((Control) e.getSource()).getKey())) {
            pull();
        }
    }

    /** Pulls the selected entries, clouds before apps before pages, and returns the pulled numbers. */
    private void pull() {
        List<DynamicObject> rows = new ArrayList<>();
        for (int row : ((EntryGrid) getView().getControl("entryentity")).getSelectRows()) {
            rows.add(getModel().getEntryRowEntity("entryentity", row));
        }
        rows.sort((a, b) -> TYPES.indexOf(a.getString("metatype")) - TYPES.indexOf(b.getString("metatype")));
        List<String> pulled = new ArrayList<>();
        for (DynamicObject row : rows) {
            CustomApiResult r = CustomApiClient.invoke("dcs", "pullMetaDataFromGit", row.getString("number"), row.getString("metatype"),
                row.getString("cloudnumber"), row.getString("appnumber"));
            if (r.isStatus()) {
                pulled.add(row.getString("number"));
            } else {
                getView().showErrorNotification(row.getString("number") + ": " + r.getErrorCode() + " " + r.getMessage());
            }
        }
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("pulled", pulled);
        getView().returnDataToParent(data);
        getView().close();
    }
}

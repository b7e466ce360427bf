// The stand-in host's operation pipeline: beforeDoOperation, the operation service (its plug-ins, validators and the
// work of its type on the form's data), afterDoOperation.
package kd.bos.host;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.Delete;
import kd.bos.entity.operate.StatusConvert;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.form.ShowType;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;

public class HostOperation {
    /** Types that store each data entity, after setting the operation's "set" values on it. */
    static final Set<String> WRITES = new HashSet<>(Arrays.asList("save", "submit", "unsubmit", "audit", "unaudit", "enable",
        "disable", "statusconvert", "delete"));
    /** Types that work on the form itself, with no operation service. */
    private static final Set<String> FORM_ONLY = new HashSet<>(Arrays.asList("new", "newentry", "insertentry", "deleteentry",
        "moveentryup", "moveentrydown", "refresh"));
    /** Entry operations a form may run without declaring them: the operation key is the type. */
    private static final Set<String> ENTRY_OPS = new HashSet<>(Arrays.asList("newentry", "insertentry", "deleteentry",
        "moveentryup", "moveentrydown"));

    /** Runs the form's operation with this key; null when a plug-in cancelled it. */
    static OperationResult invoke(HostView view, String key) {
        JSONObject def = view.getFile().getOperation(key);
        if (def == null) {
            // an operation the form file does not declare: an entry operation by its key, else one that does nothing
            def = new JSONObject(true);
            def.put("key", key);
            def.put("type", ENTRY_OPS.contains(key) ? key : "donothing");
        }
        String type = def.getString("type") == null ? "donothing" : def.getString("type").toLowerCase();
        FormOperate op = "delete".equals(type) ? new Delete() : "statusconvert".equals(type) ? new StatusConvert()
            : "donothing".equals(type) ? new kd.bos.entity.operate.Donothing() : new FormOperate();
        op.setOperateKey(def.getString("key"));
        op.setType(type);
        op.setView(view);
        Map<String, Object> rec = new LinkedHashMap<>();
        rec.put("key", op.getOperateKey());
        rec.put("type", type);
        view.operations.add(rec);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(op);
        view.forEachPlugin(p -> p.beforeDoOperation(before));
        if (before.isCancel()) {
            rec.put("cancelled", true);
            return null;
        }
        OperationResult result = FORM_ONLY.contains(type) ? formOperation(view, def, type) : service(view, def, type);
        rec.put("success", result.isSuccess());
        rec.put("successPkIds", result.getSuccessPkIds());
        if (!result.getErrors().isEmpty()) {
            rec.put("errors", result.getErrors());
        }
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(op, op.getOperateKey(), result);
        view.forEachPlugin(p -> p.afterDoOperation(after));
        view.operationDone(type, result);
        return result;
    }

    /** The operation service: plug-ins name fields and add validators, data that passes them gets the type's work. */
    private static OperationResult service(HostView view, JSONObject def, String type) {
        OperationResult result = new OperationResult();
        List<DynamicObject> data = view.operationData();
        List<AbstractOperationServicePlugIn> plugins = new ArrayList<>();
        for (String cls : view.opPlugins(def)) {
            plugins.add((AbstractOperationServicePlugIn) Host.newInstance(cls));
        }
        PreparePropertysEventArgs prepare = new PreparePropertysEventArgs();
        AddValidatorsEventArgs validators = new AddValidatorsEventArgs();
        for (AbstractOperationServicePlugIn p : plugins) {
            p.onPreparePropertys(prepare);
        }
        for (AbstractOperationServicePlugIn p : plugins) {
            p.onAddValidators(validators);
        }
        String billNoField = view.billNoField();
        ExtendedDataEntity[] entities = new ExtendedDataEntity[data.size()];
        for (int i = 0; i < entities.length; i++) {
            entities[i] = new ExtendedDataEntity(data.get(i), i, billNoField == null ? null : data.get(i).getString(billNoField));
        }
        Set<DynamicObject> failed = new HashSet<>();
        for (AbstractValidator v : validators.getValidators()) {
            v.setOperateKey(def.getString("key"));
            v.setDataEntities(entities);
            v.validate();
            for (Map.Entry<ExtendedDataEntity, List<String>> e : v.getErrors().entrySet()) {
                failed.add(e.getKey().getDataEntity());
                for (String msg : e.getValue()) {
                    result.getErrors().add(msg);
                    view.record(view.messages, "type", "validation", "text", msg);
                }
            }
        }
        String entity = view.getEntityId();
        for (ExtendedDataEntity e : entities) {
            DynamicObject obj = e.getDataEntity();
            if (failed.contains(obj)) {
                continue;
            }
            if ("delete".equals(type)) {
                Host.data().delete(entity, obj.getPkValue());
            } else if (WRITES.contains(type)) {
                if (def.getJSONObject("set") != null) {
                    def.getJSONObject("set").forEach(obj::set);
                }
                Host.data().save(entity, obj);
            }
            result.getSuccessPkIds().add(obj.getPkValue());
            result.getBillNos().put(obj.getPkValue(), e.getBillNo());
        }
        result.setSuccess(failed.isEmpty());
        return result;
    }

    /** Operations on the form itself: a new bill from a list, and the entry operations on the entry grid. */
    private static OperationResult formOperation(HostView view, JSONObject def, String type) {
        if ("new".equals(type) && view instanceof HostListView) {
            BillShowParameter p = new BillShowParameter();
            p.setFormId(((HostListView) view).getBillFormId());
            p.setStatus(OperationStatus.ADDNEW);
            p.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            view.showForm(p);
        } else if ("refresh".equals(type) && view instanceof HostListView) {
            ((HostListView) view).refresh();
        }
        String entry = def.getString("entry") != null ? def.getString("entry") : view.getFile().firstEntry();
        if (entry == null || !ENTRY_OPS.contains(type)) {
            return new OperationResult();
        }
        AbstractGrid grid = view.getControl(entry);
        int[] selected = grid.getSelectRows();
        int focus = grid.getEntryState().getFocusRow();
        int count = view.getModel().getEntryRowCount(entry);
        switch (type) {
            case "newentry":
                grid.selectRows(view.getModel().createNewEntryRow(entry), true);
                break;
            case "insertentry":
                grid.selectRows(view.getModel().insertEntryRow(entry, Math.max(focus, 0) - 1), true);
                break;
            case "deleteentry":
                if (selected.length > 0) {
                    view.getModel().deleteEntryRows(entry, selected);
                    int next = Math.min(selected[0], view.getModel().getEntryRowCount(entry) - 1);
                    if (next >= 0) {
                        grid.selectRows(next, true);
                    } else {
                        grid.clearEntryState();
                    }
                }
                break;
            case "moveentryup":
                if (focus > 0 && focus < count) {
                    view.getModel().moveEntryRowUp(entry, focus);
                    grid.selectRows(focus - 1, true);
                }
                break;
            case "moveentrydown":
                if (focus >= 0 && focus < count - 1) {
                    view.getModel().moveEntryRowDown(entry, focus);
                    grid.selectRows(focus + 1, true);
                }
                break;
            default:
                break;
        }
        return new OperationResult();
    }
}

/*
 * The "designerData" action of the example: runs one method of the designer's data layer the way the
 * designer page calls it, on the page the script opened, and gives back what it returned. It reaches the methods of
 * the data layer that nothing in the repo calls, and runs one method alone, without the designer page around it.
 */
package example;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.designer.PropertyEditHelper;
import kd.bos.designer.bizobjext.DesignerDataUtil;
import kd.bos.designer.bizobjext.ExtDeployDesignerData;
import kd.bos.designer.bizobjext.TempSaveDesignerData;
import kd.bos.designer.dao.DesignerData;
import kd.bos.designer.dao.EntityDesignerData;
import kd.bos.designer.dao.FormMetadataUtil;
import kd.bos.designer.dao.GitSaveMetadata;
import kd.bos.designer.dao.LibAddress;
import kd.bos.designer.dao.MetadataUtil;
import kd.bos.designer.dao.OperationInfo;
import kd.bos.form.control.events.PropertyEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.host.BeanMaps;
import kd.bos.host.HostView;
import kd.bos.metadata.domainmodel.DomainModelType;
import kd.bos.metadata.form.ControlAp;

/**
 * Holder of static helpers for the designerData action: run does the work, and the private methods
 * resolve and convert its arguments.
 */
final class DesignerDataAction {
    /**
     * The private constructor means the class is never instantiated; callers use only its static
     * methods.
     */
    private DesignerDataAction() {
    }

    /**
     * {do: "designerData", method, input, old, lang, class}: class picks the data layer (DesignerData,
     * TempSaveDesignerData, ExtDeployDesignerData or EntityDesignerData; DesignerData by default); input, old and id
     * may name the result of an earlier action ("$n", "$n.key").
     */
    @SuppressWarnings("unchecked")
    static Object run(HostView view, JSONObject a, List<Object> results) {
        // method has no default, so a script without "method" reaches the switch with null, and
        // switching on a null String throws NullPointerException before any case runs.
        String method = a.getString("method");
        // The value is resolved first, so "$n" becomes an earlier result, and then deep-copied by
        // java. Replacing "name" below therefore changes the copy, not the stored result or the
        // script. A value that is not a map fails this cast with ClassCastException.
        Map<String, Object> input = (Map<String, Object>) java(ref(a.get("input"), results));
        Map<String, Object> old = (Map<String, Object>) java(ref(a.get("old"), results));
        // A name given as a map becomes an OrmLocaleValue, and each value is turned into text:
        // {"x": 1} gives "1", and a null value gives "null". A name given as a plain string is
        // left unchanged.
        if (input != null && input.get("name") instanceof Map) {
            OrmLocaleValue name = new OrmLocaleValue();
            for (Map.Entry<String, Object> e : ((Map<String, Object>) input.get("name")).entrySet()) {
                name.put(e.getKey(), String.valueOf(e.getValue()));
            }
            input.put("name", name);
        }
        // getString keeps "$0" as text so ref can resolve it; the resolved value is cast to
        // String, so a reference used as id must point at a string.
        String id = (String) ref(a.getString("id"), results);
        // A new data-layer object is built for every action, so nothing is kept in it from one
        // designerData action to the next.
        DesignerData data = dataLayer(a.getString("class"));
        switch (method) {
            case "createBlankModel":
                return data.createBlankModel(input);
            case "createPrintModel":
                return data.createPrintModel(input);
            case "createOriginalLayout":
                return data.createOriginalLayout(input);
            case "save":
                // Without "old" the one-map save runs; with it, the overload that takes the new
                // and the old map.
                return old == null ? data.save(input) : data.save(input, old);
            case "saveDraft":
                // saveDraft always calls the save overload that takes a boolean, passing true, and
                // ignores "old".
                return data.save(input, true);
            case "getDesignerMeatadata":
                return data.getDesignerMeatadata(input);
            case "getMeatadata":
                return data.getMeatadata(input, a.getString("lang"));
            case "loadDesignerMetadata":
                // This case works only with class EntityDesignerData; any other data layer fails
                // the cast with ClassCastException.
                return ((EntityDesignerData) data).loadDesignerMetadata(id, a.getString("lang"));
            case "rollbackExtBillMetadataToBegin":
                // A static helper that uses only id, so class, input and lang play no part here.
                return DesignerDataUtil.rollbackExtBillMetadataToBegin(id);
            case "createDeployShowParameter":
                // An empty anonymous plugin bound to the current view gives the helper a plugin
                // that works against the page the action targets; the action itself returns null.
                AbstractFormPlugin plugin = new AbstractFormPlugin() {
                };
                plugin.setView(view);
                DesignerDataUtil.createDeployShowParameter(plugin, id, a.getString("callBackId"));
                return null;
            case "exportMetadata":
                // No export runs when the subsystem has no library address or has an empty one:
                // the result is null when there is none, and the address turned into a map by
                // BeanMaps when it is empty.
                LibAddress lib = MetadataUtil.getLibAddress(a.getString("subSystem"));
                if (lib == null || lib.getLibAddress().isEmpty()) {
                    return lib == null ? null : BeanMaps.toValue(lib);
                }
                return info(new MetadataUtil().expMetadata(id, lib));
            case "gitSave":
                return info(new GitSaveMetadata().saveMetadataToRepository(a.getString("gitSessionId"),
                    a.getString("bizAppId"), id, "page"));
            case "isSupportCreateListUIElement":
                // item is deep-copied as plain maps and lists, and container is turned into a bean
                // by BeanMaps and cast to ControlAp; a container of another bean type throws
                // ClassCastException.
                return FormMetadataUtil.isSupportCreateListUIElement((Map<String, Object>) java(a.get("item")),
                    (ControlAp<?>) BeanMaps.toBean((Map<String, Object>) java(a.get("container"))));
            case "isSupportListColumnOrderAndFilter":
                return FormMetadataUtil.isSupportListColumnOrderAndFilter(
                    a.getString("modelType") == null ? null : DomainModelType.getDomainModelType(a.getString("modelType")),
                    a.getString("type"));
            case "cachePropEventParam":
                // modelType is written to the page cache before the helper runs; when it is absent
                // nothing is written, and any earlier cached value stays.
                if (a.getString("modelType") != null) {
                    view.getPageCache().put("modelType", a.getString("modelType"));
                }
                PropertyEvent e = new PropertyEvent(view, a.getString("itemId"), a.getString("metaType"),
                    a.getString("propertyName"), input);
                PropertyEditHelper.cachePropEventParam(view, e);
                // The result is whatever the helper left in the view's cache map under
                // PropEventArgs, or null if it left nothing.
                return view.getCacheMap().get("PropEventArgs");
            default:
                throw new IllegalArgumentException("unknown designerData method " + method);
        }
    }

    /** "$n" stands for the result of the script's n-th result-giving action (from 0), "$n.key.key" for a value in it. */
    @SuppressWarnings("unchecked")
    private static Object ref(Object v, List<Object> results) {
        // Only strings that start with "$" are references; maps, numbers, null and other strings
        // pass through unchanged.
        if (v instanceof String && ((String) v).startsWith("$")) {
            // For example, "$1.data.id" splits into ["1","data","id"]: results.get(1), then its
            // "data" map, then that map's "id".
            String[] path = ((String) v).substring(1).split("\\.");
            // An index that is not a number throws NumberFormatException, and one past the results
            // so far throws IndexOutOfBoundsException.
            Object cur = results.get(Integer.parseInt(path[0]));
            for (int i = 1; i < path.length; i++) {
                // Every step must land on a Map: a missing key gives null, and a further step
                // after that throws NullPointerException.
                cur = ((Map<String, Object>) cur).get(path[i]);
            }
            return cur;
        }
        return v;
    }

    /**
     * Matching is exact and case-sensitive; null or any other name falls back to the base
     * DesignerData.
     */
    private static DesignerData dataLayer(String cls) {
        if ("TempSaveDesignerData".equals(cls)) {
            return new TempSaveDesignerData();
        }
        if ("ExtDeployDesignerData".equals(cls)) {
            return new ExtDeployDesignerData();
        }
        if ("EntityDesignerData".equals(cls)) {
            return new EntityDesignerData();
        }
        return new DesignerData();
    }

    /**
     * The operation result is cut down to two keys, and the LinkedHashMap keeps filePath ahead of
     * errorMsg in the printed output.
     */
    private static Map<String, Object> info(OperationInfo info) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("filePath", info.getFilePath());
        m.put("errorMsg", info.getErrorMessage());
        return m;
    }

    /** A script value as the designer holds it: plain maps and lists, whole numbers as Integer. */
    @SuppressWarnings("unchecked")
    static Object java(Object v) {
        // Any Map, fastjson's JSONObject included, is rebuilt as a LinkedHashMap in the same key
        // order, with its values converted recursively.
        if (v instanceof Map) {
            Map<String, Object> m = new LinkedHashMap<>();
            for (Map.Entry<String, Object> e : ((Map<String, Object>) v).entrySet()) {
                m.put(e.getKey(), java(e.getValue()));
            }
            return m;
        }
        if (v instanceof List) {
            List<Object> l = new ArrayList<>();
            for (Object o : (List<Object>) v) {
                l.add(java(o));
            }
            return l;
        }
        // Scalars come back unchanged; numbers keep the type the JSON parser gave them.
        return v;
    }
}

/*
 * The example: does the host's part for one form. Given a form id and a JSON script, it opens the form
 * through the stand-in host with the script's custom params and seed data, applies the script's user
 * actions in order, and prints as JSON what came out. README.md describes the script.
 */
package example;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.host.Host;
import kd.bos.host.HostView;

/**
 * Static entry points over shared static state: RESULTS is cleared at the start of each run and
 * filled by actions, so two runs must not overlap in one process.
 */
public class Example {
    public static void main(String[] args) throws Exception {
        // Both arguments are required; otherwise usage is printed and the process exits with
        // status 2.
        if (args.length < 2) {
            System.err.println("usage: Example <formId|-> <script.json>");
            System.exit(2);
        }
        String script = new String(Files.readAllBytes(Paths.get(args[1])), StandardCharsets.UTF_8);
        // "-" as form id leaves the choice to the script's formId. WriteMapNullValue keeps keys
        // whose value is null, and DisableCircularReferenceDetect writes repeated objects in full
        // instead of as references.
        System.out.println(JSON.toJSONString(run("-".equals(args[0]) ? null : args[0], script), SerializerFeature.PrettyFormat,
            SerializerFeature.WriteMapNullValue, SerializerFeature.DisableCircularReferenceDetect));
    }

    /** Runs a script on a form (formId may be null when the script names it) and gives back what came out. */
    public static Map<String, Object> run(String formId, String scriptText) {
        // OrderedField keeps the script's key order, so seeds, values, cache entries and params
        // are applied in the order they are written.
        JSONObject script = (JSONObject) JSON.parse(scriptText, Feature.OrderedField);
        Host.reset();
        // RESULTS is cleared before anything runs, so "$0" always means the first result of this
        // run, never one left from a previous run in the same process.
        RESULTS.clear();
        seed(script.getJSONObject("seed"));
        HostView parent = null;
        JSONObject parentDef = script.getJSONObject("parent");
        if (parentDef != null) {
            // showParameter names a class that Host.newInstance creates; without it a plain
            // FormShowParameter is used.
            FormShowParameter parentParameter = parentDef.getString("showParameter") == null ? new FormShowParameter()
                : (FormShowParameter) Host.newInstance(parentDef.getString("showParameter"));
            parentParameter.setFormId(parentDef.getString("formId"));
            parentParameter.setPageId(parentDef.getString("pageId"));
            JSONObject form = new JSONObject(true);
            form.put("bill", parentDef.getBooleanValue("bill"));
            form.put("controls", parentDef.getJSONArray("controls"));
            // The parent is opened bare, with its own params and a form description holding only
            // the bill flag and the controls; its values and cache are filled in afterwards.
            parent = Host.openBare(parentParameter, parentDef.getJSONObject("params"), form);
            fill(parent, parentDef);
        }
        FormShowParameter p = new FormShowParameter();
        // Giving pkId or showParameter switches to a bill parameter. showParameter "base" gives
        // BaseShowParameter, and any other value gives BillShowParameter.
        if (script.get("pkId") != null || script.getString("showParameter") != null) {
            kd.bos.bill.BillShowParameter bill = "base".equals(script.getString("showParameter"))
                ? new kd.bos.base.BaseShowParameter() : new kd.bos.bill.BillShowParameter();
            bill.setPkId(script.get("pkId"));
            if (script.getString("status") != null) {
                // status must be the exact name of an OperationStatus constant; otherwise valueOf
                // throws IllegalArgumentException and the run stops.
                bill.setStatus(kd.bos.bill.OperationStatus.valueOf(script.getString("status")));
            }
            p = bill;
        }
        // A form id from the command line wins over the script's formId.
        p.setFormId(formId != null ? formId : script.getString("formId"));
        p.setParentFormId(script.getString("parentFormId"));
        if (script.getJSONObject("closeCallBack") != null) {
            // The callback has no plugin, only the script's actionId; controlKey is set only when
            // given, and is null otherwise.
            kd.bos.form.CloseCallBack cb = new kd.bos.form.CloseCallBack((String) null, script.getJSONObject("closeCallBack").getString("actionId"));
            cb.setControlKey(script.getJSONObject("closeCallBack").getString("controlKey"));
            p.setCloseCallBack(cb);
        }
        if (script.getJSONObject("params") != null) {
            p.setCustomParams(Host.jsonCopy(script.getJSONObject("params")));
        }
        // When Host.open gives null, the cache and actions are skipped and the view is printed as
        // null.
        HostView root = Host.open(p, parent);
        if (root != null && script.getJSONObject("cache") != null) {
            // Only the cache part is applied to the root; the root gets no "values" section.
            JSONObject def = new JSONObject();
            def.put("cache", script.getJSONObject("cache"));
            fill(root, def);
        }
        Map<String, Object> out = new LinkedHashMap<>();
        List<Object> errors = new ArrayList<>();
        JSONArray actions = script.getJSONArray("actions");
        if (root != null && actions != null) {
            // Actions run strictly in order. A RuntimeException in one is recorded with the action
            // and "class: message", and the next action still runs; with the example.trace system
            // property set, the stack trace is printed too.
            for (Object o : actions) {
                JSONObject action = (JSONObject) o;
                try {
                    apply(root, action);
                } catch (RuntimeException e) {
                    if (System.getProperty("example.trace") != null) {
                        e.printStackTrace();
                    }
                    Map<String, Object> err = new LinkedHashMap<>();
                    err.put("action", action);
                    err.put("exception", e.getClass().getName() + ": " + e.getMessage());
                    errors.add(err);
                }
            }
        }
        // The root is printed after all actions have run, including, recursively, the pages it
        // showed.
        out.put("view", root == null ? null : print(root));
        if (parent != null) {
            Map<String, Object> parentOut = new LinkedHashMap<>();
            parentOut.put("model", model(parent));
            parentOut.put("cache", parent.getCacheMap());
            parentOut.put("closedCallBacks", parent.getMessages());
            parentOut.put("controls", plain(parent.getControlStatesView()));
            parentOut.put("clientCalls", plain(parent.getClientCalls()));
            parentOut.put("shownForms", plain(parent.getShownForms()));
            parentOut.put("visible", parent.getVisibleMap());
            out.put("parent", parentOut);
        }
        // saved, savedMetadata and savedSql always appear; results, services and dcs appear only
        // when there is something to report.
        out.put("saved", plain(Host.data().written()));
        out.put("savedMetadata", Host.meta().saved());
        out.put("savedSql", plain(kd.bos.host.HostDb.writtenTables()));
        if (!RESULTS.isEmpty()) {
            out.put("results", new ArrayList<>(RESULTS));
        }
        if (!Host.serviceData().isEmpty()) {
            out.put("services", plain(Host.serviceData()));
        }
        if (kd.bos.host.DcsServer.isUsed()) {
            out.put("dcs", plain(kd.bos.host.DcsServer.snapshot()));
        }
        // errors is always present and is an empty list when every action succeeded.
        out.put("errors", errors);
        return out;
    }

    /**
     * Sections are applied in a fixed order (metadata, data, sql, settings, config, dcs), whatever
     * order the script uses; each one is optional.
     */
    @SuppressWarnings("unchecked")
    private static void seed(JSONObject seed) {
        if (seed == null) {
            return;
        }
        if (seed.getJSONArray("metadata") != null) {
            for (Object o : seed.getJSONArray("metadata")) {
                // Each metadata entry goes through SerializationUtils.longs first, so integral
                // numbers in it are read as Long, as the designer does with client JSON.
                Host.meta().seed((Map<String, Object>) kd.bos.dataentity.serialization.SerializationUtils.longs(o));
            }
        }
        if (seed.getJSONObject("data") != null) {
            for (Map.Entry<String, Object> e : seed.getJSONObject("data").entrySet()) {
                // Each key maps to a list of row maps; a value that is not a list fails the cast
                // with ClassCastException.
                Host.data().seed(e.getKey(), (List<Map<String, Object>>) e.getValue());
            }
        }
        if (seed.getJSONObject("sql") != null) {
            for (Map.Entry<String, Object> e : seed.getJSONObject("sql").entrySet()) {
                kd.bos.host.HostDb.seed(e.getKey(), (List<Map<String, Object>>) e.getValue());
            }
        }
        if (seed.getJSONObject("settings") != null) {
            Host.settings().putAll(seed.getJSONObject("settings"));
        }
        if (seed.getJSONObject("config") != null) {
            for (Map.Entry<String, Object> e : seed.getJSONObject("config").entrySet()) {
                // Config values that are not text are stored as their JSON text: {"a":1} becomes
                // the string {"a":1}, and true becomes "true".
                kd.bos.util.ConfigurationUtil.change(e.getKey(), e.getValue() instanceof String ? (String) e.getValue()
                    : JSON.toJSONString(e.getValue()));
            }
        }
        if (seed.getJSONObject("dcs") != null) {
            kd.bos.host.DcsServer.setup((Map<String, Object>) kd.bos.dataentity.serialization.SerializationUtils.longs(seed.getJSONObject("dcs")));
        }
    }

    /**
     * Values are set before the cache is written; both sections are optional.
     */
    @SuppressWarnings("unchecked")
    private static void fill(HostView view, JSONObject def) {
        if (def.getJSONObject("values") != null) {
            for (Map.Entry<String, Object> e : def.getJSONObject("values").entrySet()) {
                // Each field gets its own beginInit/endInit pair around a single setValue.
                view.getModel().beginInit();
                // A map value is turned into a DynamicObject by object; any other value is passed
                // to setValue as it is.
                view.getModel().setValue(e.getKey(), e.getValue() instanceof Map ? object(e.getKey(), (Map<String, Object>) e.getValue())
                    : e.getValue());
                view.getModel().endInit();
            }
        }
        if (def.getJSONObject("cache") != null) {
            for (Map.Entry<String, Object> e : def.getJSONObject("cache").entrySet()) {
                // Cache values that are not text are stored as JSON text: 5 becomes "5" and [1,2]
                // becomes "[1,2]".
                view.getPageCache().put(e.getKey(), e.getValue() instanceof String ? (String) e.getValue()
                    : JSON.toJSONString(e.getValue()));
            }
        }
    }

    /** A referenced object given as a map: its keys become the properties, in order. */
    private static DynamicObject object(String name, Map<String, Object> values) {
        // The type is named after the field key. Each key becomes a simple property of type Object
        // with a null default, so nested maps stay plain maps inside the object.
        kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType type = new kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType(name);
        for (String k : values.keySet()) {
            type.registerSimpleProperty(k, Object.class, null);
        }
        DynamicObject obj = new DynamicObject(type);
        values.forEach(obj::set);
        return obj;
    }

        /** The page an action is aimed at: the root, or the latest open page of the named form, or a page id. */
    private static HostView target(HostView root, JSONObject action) {
        // A page id wins over form, and the view Host.getView gives for it is used without
        // checking whether it is still open.
        if (action.getString("page") != null) {
            return Host.getView(action.getString("page"));
        }
        String form = action.getString("form");
        if (form == null) {
            return root;
        }
        HostView found = find(root, form);
        // A named form with no open page is an error, which the run records against the action.
        if (found == null) {
            throw new IllegalStateException("no open page of form " + form);
        }
        return found;
    }

    private static HostView find(HostView view, String formId) {
        HostView found = null;
        // The search is depth-first over the children, and a later child's match replaces an
        // earlier one, so the last match in child order wins.
        for (HostView child : view.getChildren()) {
            HostView f = find(child, formId);
            if (f != null) {
                found = f;
            }
        }
        // A view counts only when no descendant matched and it is not closed. For example, root
        // form A with an open child of form A returns the child.
        if (found == null && formId.equals(view.getFormShowParameter().getFormId()) && !view.isClosed()) {
            found = view;
        }
        return found;
    }

    private static void apply(HostView root, JSONObject a) {
        // "do" is required; a missing value makes startsWith throw NullPointerException.
        String what = a.getString("do");
        // The return* actions, except returnParameter, start from the root because returnFromChild
        // finds the child itself; every other action goes to the page chosen by target.
        HostView view = what.startsWith("return") && !"returnParameter".equals(what) ? root : target(root, a);
        String key = a.getString("key");
        switch (what) {
            case "click":
                view.request(() -> control(view, key).click());
                break;
            case "setValue":
                // row defaults to -1 when the action gives none.
                view.request(() -> view.postFieldValue(key, a.get("value"), a.containsKey("row") ? a.getIntValue("row") : -1));
                break;
            case "setText":
                view.request(() -> ((kd.bos.ext.form.control.Markdown) control(view, key)).setText(a.getString("value")));
                break;
            case "operation":
                view.request(() -> view.invokeOperation(key));
                break;
            case "listRowDoubleClick":
                view.request(() -> ((kd.bos.host.HostListView) view).openRow(a.getIntValue("row")));
                break;
            case "listFilter":
                view.request(() -> {
                    List<kd.bos.orm.query.QFilter> filters = new ArrayList<>();
                    for (Object f : a.getJSONArray("filters")) {
                        JSONArray t = (JSONArray) f;
                        // Each filter is an array [field, compare, value]; with only two elements
                        // the value is null.
                        filters.add(new kd.bos.orm.query.QFilter(t.getString(0), t.getString(1), t.size() > 2 ? t.get(2) : null));
                    }
                    ((kd.bos.host.HostListView) view).filter(filters);
                });
                break;
            case "selectListRows":
                view.request(() -> ((kd.bos.host.HostListView) view).selectRows(
                    a.getJSONArray("rows").stream().mapToInt(o -> ((Number) o).intValue()).toArray()));
                break;
            case "itemClick":
                view.request(() -> ((kd.bos.form.control.Toolbar) control(view, key)).itemClick(a.getString("item"),
                    a.getString("operation")));
                break;
            case "rowClick":
            case "rowDoubleClick":
                view.request(() -> ((kd.bos.form.control.AbstractGrid) control(view, key)).rowClick(a.getIntValue("row"),
                    "rowDoubleClick".equals(what)));
                break;
            case "colAllChecked":
                view.request(() -> ((kd.bos.form.control.EntryGrid) control(view, key)).colAllChecked(a.getString("colKey"),
                    a.getBooleanValue("checked")));
                break;
            case "selectRows":
                view.request(() -> {
                    kd.bos.form.control.AbstractGrid grid = (kd.bos.form.control.AbstractGrid) control(view, key);
                    int[] rows = a.getJSONArray("rows").stream().mapToInt(o -> ((Number) o).intValue()).toArray();
                    // The first selected row is passed again as the second argument; an empty list
                    // passes -1.
                    grid.selectRows(rows, rows.length == 0 ? -1 : rows[0]);
                });
                break;
            case "treeNodeClick":
                view.request(() -> ((TreeView) control(view, key)).treeNodeClick(a.getString("node")));
                break;
            case "treeNodeDoubleClick":
                view.request(() -> ((TreeView) control(view, key)).treeNodeDoubleClick(a.getString("node")));
                break;
            case "treeNodeCheck":
                view.request(() -> ((TreeView) control(view, key)).treeNodeCheck(a.getString("node"), a.getBooleanValue("checked")));
                break;
            case "hyperLinkClick":
                view.request(() -> ((kd.bos.host.HostListView) view).hyperLinkClick(a.getString("field"), a.getIntValue("row")));
                break;
            case "listboxClick":
                view.request(() -> ((kd.bos.ext.form.control.Listbox) control(view, key)).listboxClick(a.getString("item")));
                break;
            case "answerConfirm":
                // Unlike clientConfirm below, answerConfirm is called directly, not inside
                // view.request.
                view.answerConfirm(a.getString("callBackId"), MessageBoxResult.valueOf(a.getString("result")));
                break;
            case "close":
                view.request(view::close);
                break;
            case "returnFromChild":
                // With asBean, data is converted by BeanMaps.toBean; otherwise the raw JSON value
                // is passed on.
                returnFromChild(root, a.getString("form"), a.getBooleanValue("asBean") ? kd.bos.host.BeanMaps.toBean(a.getJSONObject("data"))
                    : a.get("data"));
                break;
            case "search":
                view.request(() -> ((kd.bos.form.control.Search) control(view, key)).enter(a.getString("text")));
                break;
            case "removeSelected":
                view.request(() -> ((kd.bos.list.F7SelectedList) control(view, key)).remove(a.getString("value")));
                break;
            case "setFilter":
                view.request(() -> ((kd.bos.form.control.FilterGrid) control(view, key)).SetValue(
                    com.alibaba.fastjson.JSON.parseObject(a.getJSONObject("condition").toJSONString(), kd.bos.entity.filter.FilterCondition.class)));
                break;
            case "f7Select":
                view.request(() -> ((kd.bos.form.field.BasedataEdit) control(view, key)).f7Select(a.getString("sourceMethod")));
                break;
            case "customEvent":
                view.request(() -> view.fireCustomEvent(key, a.getString("eventName"), a.getString("eventArgs")));
                break;
            case "endSelect":
                view.request(() -> ((kd.bos.list.MobileList) control(view, key)).endSelect(selectedRows(a)));
                break;
            case "filterTreeNodes":
                // The filter runs without touching the page, and its result is added to RESULTS,
                // so later actions can refer to it as "$n".
                RESULTS.add(plain(filterTreeNodes(a)));
                break;
            case "tabSelect":
                view.request(() -> ((kd.bos.form.container.Tab) control(view, key)).tabSelect(a.getString("tab")));
                break;
            case "returnBean":
                // The bean class is taken from an instance that Host.newInstance creates for the
                // named class.
                returnFromChild(root, a.getString("form"), kd.bos.host.BeanMaps.toBean(a.getJSONObject("data"),
                    Host.newInstance(a.getString("bean")).getClass()));
                break;
            case "returnListRows": {
                kd.bos.entity.datamodel.ListSelectedRowCollection rows = new kd.bos.entity.datamodel.ListSelectedRowCollection();
                for (Object o : a.getJSONArray("rows")) {
                    JSONObject r = (JSONObject) o;
                    kd.bos.entity.datamodel.ListSelectedRow row = new kd.bos.entity.datamodel.ListSelectedRow(r.get("id"));
                    row.setNumber(r.getString("number"));
                    row.setName(r.getString("name"));
                    rows.add(row);
                }
                returnFromChild(root, a.getString("form"), rows);
                break;
            }
            case "returnParameter":
                // Each plugin of this type adds one result, in plugin order. A page with none adds
                // nothing, so later "$n" indexes do not move.
                view.request(() -> view.forEachPlugin(pl -> {
                    if (pl instanceof kd.bos.metadata.entity.fielddefvalue.AbstractDefValueParamPlugIn) {
                        RESULTS.add(((kd.bos.metadata.entity.fielddefvalue.AbstractDefValueParamPlugIn) pl).returnParameter());
                    }
                }));
                break;
            case "designerData":
                // RESULTS is passed in so references see earlier results. A null result is still
                // added, so it takes up an index.
                view.request(() -> RESULTS.add(plain(DesignerDataAction.run(view, a, RESULTS))));
                break;
            case "showForm":
                view.request(() -> view.showForm(showParameter(a)));
                break;
            case "writeMetaLog":
                view.request(() -> writeMetaLog(a));
                break;
            case "upload":
                view.request(() -> {
                    Object[] urls = a.getJSONArray("urls").toArray();
                    Control c = control(view, key);
                    // A Label control gets the URLs through its own upload; any other control is
                    // cast to Vector, so a control of another type throws ClassCastException.
                    if (c instanceof kd.bos.form.control.Label) {
                        ((kd.bos.form.control.Label) c).upload(urls);
                    } else {
                        ((kd.bos.form.control.Vector) c).upload(urls);
                    }
                });
                break;
            case "propertyClick":
            case "propertyAlias":
            case "propertyUpdate":
            case "openEmbedForm":
                // DESIGNER_EVENTS turns the action into the client event name, for example
                // propertyUpdate into updatePropsValue; itemIdList is optional and is null when
                // absent.
                view.request(() -> designer(view, key).fireProperty(DESIGNER_EVENTS.get(what), a.getString("itemId"),
                    a.getString("metaType"), a.getString("propertyName"), designerParam(a.getJSONObject("param")),
                    a.getJSONArray("itemIdList") == null ? null : a.getJSONArray("itemIdList").toJavaList(String.class)));
                break;
            case "paletteDrop":
                view.request(() -> designer(view, key).createUIByType(designerParam(a.getJSONObject("elementType")),
                    designerParam(a.getJSONObject("container"))));
                break;
            case "ctrlComb":
                view.request(() -> designer(view, key).fireCtrlComb(a.getString("event"), designerParam(a.getJSONObject("params")),
                    a.getString("ctrlCombKey"), a.getBooleanValue("collected")));
                break;
            case "openSubDesigner":
            case "afterSetProperty":
                // These two actions use their own name as the event name and pass no item list.
                view.request(() -> designer(view, key).fireProperty(what, a.getString("itemId"), a.getString("metaType"),
                    a.getString("propertyName"), designerParam(a.getJSONObject("param")), null));
                break;
            case "designerSet":
                view.request(() -> designerSet(designer(view, key), a));
                break;
            case "designerAdd":
                view.request(() -> designerAdd(designer(view, key), a));
                break;
            case "keyDown":
                view.request(() -> designer(view, key).keyDown(a.getIntValue("keyCode"), a.getBooleanValue("ctrl"),
                    a.getBooleanValue("shift"), a.getBooleanValue("alt")));
                break;
            case "afterAddControl":
                view.request(() -> designer(view, key).afterAddControl(designerParam(a.getJSONObject("params"))));
                break;
            case "beforeAddControl":
                view.request(() -> designer(view, key).beforeAddControl(a.getString("fieldType")));
                break;
            case "dragEntityItem":
                view.request(() -> designer(view, key).createUIElemntByEntityItem(designerParam(a.getJSONObject("item")),
                    designerParam(a.getJSONObject("container"))));
                break;
            case "clientCallBack":
                // A missing param is passed as null, whereas designerParam would have given an
                // empty map.
                view.request(() -> view.fireClientCallBack(a.getString("name"), a.getJSONObject("param") == null ? null
                    : designerParam(a.getJSONObject("param"))));
                break;
            case "clientConfirm":
                view.request(() -> view.fireClientConfirm(a.getString("callBackId"), MessageBoxResult.valueOf(a.getString("result"))));
                break;
            case "clientShowForm":
                view.request(() -> view.showForm(clientShowParameter(view, a)));
                break;
            default:
                // An unknown action throws, and the run records it in errors.
                throw new IllegalArgumentException("unknown action " + what);
        }
    }

    /** The rows of an endSelect action: ids or {id, name, number}, and the clear flag. */
    private static kd.bos.entity.datamodel.ListSelectedRowCollection selectedRows(JSONObject a) {
        kd.bos.entity.datamodel.ListSelectedRowCollection rows = new kd.bos.entity.datamodel.ListSelectedRowCollection();
        // Each row is either an object with id, name and number, or a bare id; with no "rows" the
        // collection is empty. clearFlag is false when absent.
        if (a.getJSONArray("rows") != null) {
            for (Object o : a.getJSONArray("rows")) {
                kd.bos.entity.datamodel.ListSelectedRow row = new kd.bos.entity.datamodel.ListSelectedRow();
                if (o instanceof JSONObject) {
                    row.setPrimaryKeyValue(((JSONObject) o).get("id"));
                    row.setName(((JSONObject) o).getString("name"));
                    row.setNumber(((JSONObject) o).getString("number"));
                } else {
                    row.setPrimaryKeyValue(o);
                }
                rows.add(row);
            }
        }
        rows.setClearFlag(a.getBooleanValue("clearFlag"));
        return rows;
    }

    /** A show parameter the page gives the host ({formId, params, showType, callBack}), as a designer opener builds it. */
    private static FormShowParameter showParameter(JSONObject a) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId(a.getString("formId"));
        if (a.getJSONObject("params") != null) {
            p.setCustomParams(Host.jsonCopy(a.getJSONObject("params")));
        }
        // showType defaults to Modal; a name that is not a ShowType constant throws
        // IllegalArgumentException.
        p.getOpenStyle().setShowType(kd.bos.form.ShowType.valueOf(a.getString("showType") == null ? "Modal" : a.getString("showType")));
        if (a.getString("callBack") != null) {
            p.setCloseCallBack(new kd.bos.form.CloseCallBack((String) null, a.getString("callBack")));
        }
        return p;
    }

    /**
     * The user changes a property in the designer's panel: the designer's content (the item of that meta type and id)
     * takes the value, then the designer tells the page (afterSetProperty with the value).
     */
    @SuppressWarnings("unchecked")
    private static void designerSet(kd.bos.form.control.FormDesigner designer, JSONObject a) {
        Map<String, Object> content = designer.getContent();
        // Object and array values go through longs, so integral numbers in them become Long;
        // scalar values are stored as given.
        Object value = a.get("value") instanceof JSONObject || a.get("value") instanceof JSONArray
            ? kd.bos.dataentity.serialization.SerializationUtils.longs(a.get("value")) : a.get("value");
        // When the content is null or has no section for the metaType, no item changes, but
        // afterSetProperty still fires.
        Object meta = content == null ? null : content.get(a.getString("metaType"));
        Object items = meta instanceof Map ? ((Map<String, Object>) meta).get("Items") : null;
        for (Object item : items instanceof List ? (List<Object>) items : new ArrayList<>()) {
            // Every item whose Id equals itemId gets the property, so duplicate ids are all
            // updated. The comparison is with a String, so an Id stored as a number never matches.
            if (item instanceof Map && a.getString("itemId") != null && a.getString("itemId").equals(((Map<String, Object>) item).get("Id"))) {
                ((Map<String, Object>) item).put(a.getString("propertyName"), value);
            }
        }
        Map<String, Object> param = new LinkedHashMap<>();
        param.put("value", value);
        designer.fireProperty("afterSetProperty", a.getString("itemId"), a.getString("metaType"), a.getString("propertyName"),
            param, null);
    }

    /**
     * The user drops a field on the designer: its content takes the entity element (entitymeta) and, when given, its
     * control (formmeta), then the designer tells the page (afterAddElement with the element).
     */
    @SuppressWarnings("unchecked")
    private static void designerAdd(kd.bos.form.control.FormDesigner designer, JSONObject a) {
        Map<String, Object> content = designer.getContent();
        Map<String, Object> element = designerParam(a.getJSONObject("element"));
        ((List<Object>) ((Map<String, Object>) content.get("entitymeta")).get("Items")).add(element);
        if (a.getJSONObject("control") != null) {
            ((List<Object>) ((Map<String, Object>) content.get("formmeta")).get("Items")).add(designerParam(a.getJSONObject("control")));
        }
        // The element is stored first. The event then gets a shallow copy, so keys a listener adds
        // or removes do not reach the stored element.
        designer.afterAddElement(new LinkedHashMap<>(element));
    }

    /**
     * A form the designer's client opens by itself ({formId, params}): when it closes, what it returned goes back to
     * the client (the page's client call "formClosed").
     */
    private static FormShowParameter clientShowParameter(HostView page, JSONObject a) {
        FormShowParameter p = showParameter(a);
        // The callback records a "formClosed" client call on the opening page, with the form id
        // and the data the closed form returned.
        p.setCloseCallBack(new kd.bos.form.CloseCallBack(new kd.bos.form.plugin.AbstractFormPlugin() {
            @Override
            public void closedCallBack(kd.bos.form.events.ClosedCallBackEvent e) {
                page.recordClientCall("formClosed", a.getString("formId"), e.getReturnData());
            }
        }, "clientForm"));
        return p;
    }

    /** The designer's metadata log after a save (FormDesignerPlugin.writeLog): a light extension logs its test save or
     *  deploy (bizOperateKey testsave or testdeploy), any other page its form design. */
    private static void writeMetaLog(JSONObject a) {
        String id = a.getString("id");
        String key = a.getString("bizOperateKey");
        // No key gives FormDesign, "testsave" gives BizObjExtSave, and any other key, such as
        // "deploy", gives BizObjExtDeploy.
        kd.bos.metadata.dao.MetaLogType type = key == null ? kd.bos.metadata.dao.MetaLogType.FormDesign
            : "testsave".equals(key) ? kd.bos.metadata.dao.MetaLogType.BizObjExtSave : kd.bos.metadata.dao.MetaLogType.BizObjExtDeploy;
        kd.bos.service.metadata.MetadataLogService logService = kd.bos.service.ServiceFactory.getService(
            kd.bos.service.metadata.MetadataLogService.class);
        // The form's number is looked up by id, and each call logs under a newly generated global
        // long id.
        logService.addMetaLog(id, kd.bos.metadata.dao.MetadataDao.getNumberById(id), type.getValue(), kd.bos.db.DB.genGlobalLongId(),
            kd.bos.metadata.dao.MetaType.Form.getValue());
    }

    /** The designer client's property panel events, by action. */
    private static final Map<String, String> DESIGNER_EVENTS = Map.of("propertyClick", "click", "propertyAlias", "getPropertyAlias",
        "propertyUpdate", "updatePropsValue", "openEmbedForm", "openEmbedForm");

    /** The form designer control of the page (key "formdesigner" unless the action names one). */
    private static kd.bos.form.control.FormDesigner designer(HostView view, String key) {
        // A null key falls back to "formdesigner"; a control that is not a FormDesigner fails the
        // cast.
        return (kd.bos.form.control.FormDesigner) control(view, key == null ? "formdesigner" : key);
    }

    /** A designer event's map as the platform reads the client's JSON: plain maps and lists, integral numbers as Long. */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> designerParam(JSONObject json) {
        // A missing map becomes an empty ordered JSONObject, so callers never get null.
        return (Map<String, Object>) kd.bos.dataentity.serialization.SerializationUtils.longs(json == null ? new JSONObject(true) : json);
    }

    /** Results of actions that run a helper with no form of its own (filterTreeNodes) or ask a page for a value
     * (returnParameter), in order. */
    private static final List<Object> RESULTS = new ArrayList<>();

    /** The designer's cloud/app tree filter (package-private, no caller in the repo) run on the given nodes. */
    private static Object filterTreeNodes(JSONObject a) {
        try {
            // The class and its no-argument constructor are reached by reflection and opened with
            // setAccessible, because they are not public.
            Class<?> cls = Class.forName("kd.bos.designer.query.TreeNodeFilter");
            java.lang.reflect.Constructor<?> ctor = cls.getDeclaredConstructor();
            ctor.setAccessible(true);
            Object filter = ctor.newInstance();
            // The mere presence of "clouds" picks the cloud filter over "clouds"; otherwise "apps"
            // must be present.
            boolean clouds = a.containsKey("clouds");
            java.lang.reflect.Method m = cls.getDeclaredMethod(clouds ? "filterCloudTreeNode" : "filterAppTreeNode", List.class);
            m.setAccessible(true);
            // The nodes are turned back into JSON text and parsed as TreeNode objects, so the
            // filter receives typed nodes.
            String nodes = a.getJSONArray(clouds ? "clouds" : "apps").toJSONString();
            return m.invoke(filter, JSON.parseArray(nodes, kd.bos.entity.tree.TreeNode.class));
        } catch (java.lang.reflect.InvocationTargetException e) {
            // The filter's own exception is rethrown unwrapped, so the run records it instead of
            // the reflection wrapper.
            throw (RuntimeException) e.getCause();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Control control(HostView view, String key) {
        // A missing control throws IllegalArgumentException naming both the form and the key.
        Control c = view.getControl(key);
        if (c == null) {
            throw new IllegalArgumentException("form " + view.getFormShowParameter().getFormId() + " has no control " + key);
        }
        return c;
    }

    /** A child form returns data and closes: an open child through its own view, a form without a file directly. */
    private static void returnFromChild(HostView root, String formId, Object data) {
        // find can return the root itself; that case, like a form with no open page, goes to
        // Host.returnFromUnopened.
        HostView child = find(root, formId);
        if (child != null && child != root) {
            // Returning data and closing happen inside one request, data first.
            child.request(() -> {
                child.returnDataToParent(data);
                child.close();
            });
            return;
        }
        Host.returnFromUnopened(root, formId, data);
    }

    // ----- output -----

    static Map<String, Object> print(HostView view) {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("formId", view.getFormShowParameter().getFormId());
        // caption is printed only when set, and controls whose state map is empty are left out.
        if (view.getFormShowParameter().getCaption() != null) {
            out.put("caption", view.getFormShowParameter().getCaption());
        }
        out.put("model", model(view));
        out.put("cache", view.getCacheMap());
        Map<String, Object> controls = new LinkedHashMap<>();
        for (Map.Entry<String, Map<String, Object>> e : view.getControlStatesView().entrySet()) {
            if (!e.getValue().isEmpty()) {
                controls.put(e.getKey(), plain(e.getValue()));
            }
        }
        out.put("controls", controls);
        out.put("visible", view.getVisibleMap());
        out.put("enable", view.getEnableMap());
        out.put("messages", plain(view.getMessages()));
        out.put("clientCalls", plain(view.getClientCalls()));
        List<Object> shown = new ArrayList<>();
        for (Map<String, Object> s : view.getShownForms()) {
            Map<String, Object> m = new LinkedHashMap<>(s);
            // A shown form with a pageId that Host.getView resolves has that page printed
            // recursively under "view".
            HostView child = s.get("pageId") == null ? null : Host.getView((String) s.get("pageId"));
            if (child != null) {
                m.put("view", print(child));
            }
            shown.add(plain(m));
        }
        out.put("shownForms", shown);
        out.put("operations", plain(view.getOperations()));
        // List views also print their bill form, filters, rows and selected keys; columns and
        // comboItems appear only when non-empty.
        if (view instanceof kd.bos.host.HostListView) {
            Map<String, Object> list = new LinkedHashMap<>();
            list.put("billFormId", ((kd.bos.host.HostListView) view).getBillFormId());
            list.put("filters", ((kd.bos.host.HostListView) view).getFilters());
            list.put("rows", plain(((kd.bos.host.HostListView) view).getRows()));
            list.put("selected", plain(((kd.bos.host.HostListView) view).getSelectedRows().getPrimaryKeyValues()));
            if (!((kd.bos.host.HostListView) view).getColumns().isEmpty()) {
                list.put("columns", ((kd.bos.host.HostListView) view).getColumns());
            }
            if (!((kd.bos.host.HostListView) view).getComboItems().isEmpty()) {
                list.put("comboItems", ((kd.bos.host.HostListView) view).getComboItems());
            }
            out.put("list", list);
        }
        out.put("returned", view.hasReturned());
        out.put("returnData", plain(view.getReturnData()));
        out.put("closed", view.isClosed());
        return out;
    }

    static Map<String, Object> model(HostView view) {
        Map<String, Object> values = new LinkedHashMap<>();
        DynamicObject data = view.getModel().getDataEntity();
        // Every property of the data entity's type is printed, in type order, converted by plain.
        for (DynamicProperty p : data.getDynamicObjectType().getProperties()) {
            values.put(p.getName(), plain(data.get(p.getName())));
        }
        return values;
    }

    /** A value as plain JSON: objects as their values, locale strings as text. */
    @SuppressWarnings("unchecked")
    public static Object plain(Object v) {
        // The order of checks matters: Long and Integer pass through before BigDecimal, and
        // DynamicObject is checked before Map.
        if (v == null || v instanceof String || v instanceof Boolean || v instanceof Long || v instanceof Integer) {
            return v;
        }
        if (v instanceof BigDecimal) {
            // Decimals become plain text without trailing zeros: 12.500 gives "12.5", and 100.00
            // gives "100", not "1E+2".
            return ((BigDecimal) v).stripTrailingZeros().toPlainString();
        }
        if (v instanceof Number) {
            return v;
        }
        if (v instanceof Date) {
            // Dates are formatted in the JVM's default time zone, for example "2020-01-31
            // 08:05:00" style text.
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v);
        }
        if (v instanceof LocaleString) {
            return v.toString();
        }
        if (v instanceof DynamicObject) {
            Map<String, Object> m = new LinkedHashMap<>();
            for (Map.Entry<String, Object> e : ((DynamicObject) v).getValues().entrySet()) {
                m.put(e.getKey(), plain(e.getValue()));
            }
            return m;
        }
        if (v instanceof Map) {
            Map<String, Object> m = new LinkedHashMap<>();
            for (Map.Entry<Object, Object> e : ((Map<Object, Object>) v).entrySet()) {
                // Keys become strings: key 1 is printed as "1".
                m.put(String.valueOf(e.getKey()), plain(e.getValue()));
            }
            return m;
        }
        if (v instanceof Collection) {
            List<Object> l = new ArrayList<>();
            for (Object o : (Collection<?>) v) {
                l.add(plain(o));
            }
            return l;
        }
        // Only object arrays are handled here; primitive arrays fall through to the last case.
        if (v instanceof Object[]) {
            return plain(java.util.Arrays.asList((Object[]) v));
        }
        if (v instanceof Enum) {
            return ((Enum<?>) v).name();
        }
        // Anything else goes out through fastjson and back in order, then through plain again; a
        // bean, for example, becomes a map of its getter values.
        return plain(JSON.parse(JSON.toJSONString(v, SerializerFeature.DisableCircularReferenceDetect), Feature.OrderedField));
    }
}

// The stand-in host: opens forms from their form files, keeps the open pages, the business-data and metadata
// stores, services and settings of one run.
package kd.bos.host;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.form.events.PreOpenFormEventArgs;

public class Host {
    private static final Map<String, HostView> VIEWS = new LinkedHashMap<>();
    private static final Map<Class<?>, Function<HostView, Object>> SERVICES = new HashMap<>();
    private static final Map<String, Object> SETTINGS = new HashMap<>();
    private static final Map<String, Object> SERVICE_DATA = new LinkedHashMap<>();
    private static DataStore data = new DataStore();
    private static MetaStore meta = new MetaStore();

    /** Forgets every page, store and setting: each run and test starts clean. */
    public static void reset() {
        VIEWS.clear();
        SETTINGS.clear();
        SERVICE_DATA.clear();
        data = new DataStore();
        meta = new MetaStore();
        HostDb.reset();
        kd.bos.util.ConfigurationUtil.reset();
        DcsServer.reset();
    }

    public static DataStore data() {
        return data;
    }

    public static MetaStore meta() {
        return meta;
    }

    public static Map<String, Object> settings() {
        return SETTINGS;
    }

    @SuppressWarnings("unchecked")
    public static <T> T setting(String key, T defaultValue) {
        Object v = SETTINGS.get(key);
        return v == null ? defaultValue : (T) v;
    }

    /** What the stand-in services of the platform received in this run, by service name. */
    public static Map<String, Object> serviceData() {
        return SERVICE_DATA;
    }

    @SuppressWarnings("unchecked")
    public static List<Object> serviceList(String name) {
        return (List<Object>) SERVICE_DATA.computeIfAbsent(name, k -> new ArrayList<>());
    }

    @SuppressWarnings("unchecked")
    public static Map<String, Object> serviceMap(String name) {
        return (Map<String, Object>) SERVICE_DATA.computeIfAbsent(name, k -> new LinkedHashMap<>());
    }

    public static void registerService(Class<?> type, Function<HostView, Object> factory) {
        SERVICES.put(type, factory);
    }

    static Object service(HostView view, Class<?> type) {
        Function<HostView, Object> f = SERVICES.get(type);
        return f == null ? null : f.apply(view);
    }

    public static HostView getView(String pageId) {
        return pageId == null ? null : VIEWS.get(pageId);
    }

    public static Object newInstance(String className) {
        try {
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create " + className, e);
        }
    }

    /** A page with no form file: it holds the custom params, values and cache a run gives it. */
    public static HostView openBare(String formId, Map<String, Object> params) {
        return openBare(formId, params, null);
    }

    /** A bare page with the given page id (a new one when null), which other pages may name in their params. */
    public static HostView openBare(String formId, Map<String, Object> params, String pageId) {
        return openBare(formId, params, pageId, null);
    }

    /** A bare page with a given page id (a new one when null) and controls (as in form files). */
    public static HostView openBare(String formId, Map<String, Object> params, String pageId, com.alibaba.fastjson.JSONArray controls) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId(formId);
        p.setPageId(pageId);
        JSONObject form = new JSONObject(true);
        form.put("controls", controls);
        return openBare(p, params, form);
    }

    /** A page with no form file of its own (a new page id unless p has one); form, when given, is its form
     * definition as in form files (controls, "bill"). */
    public static HostView openBare(FormShowParameter p, Map<String, Object> params, JSONObject form) {
        if (p.getPageId() == null) {
            p.setPageId(UUID.randomUUID().toString().replace("-", ""));
        }
        p.setRootPageId(p.getPageId());
        if (params != null) {
            p.setCustomParams(jsonCopy(params));
        }
        HostView view = new HostView(p, form == null ? FormFile.bare(p.getFormId()) : FormFile.of(p.getFormId(), form), null, true);
        VIEWS.put(p.getPageId(), view);
        return view;
    }

    /** Opens a form from its form file, as a child of parent when one is given, and runs its opening lifecycle. */
    public static HostView open(FormShowParameter p, HostView parent) {
        return open(p, parent, () -> { });
    }

    /** open, running preOpened once the plug-ins' preOpenForm has run. */
    private static HostView open(FormShowParameter p, HostView parent, Runnable preOpened) {
        FormFile file = FormFile.load(p.getFormId());
        if (p.getPageId() == null) {
            p.setPageId(UUID.randomUUID().toString().replace("-", ""));
        }
        if (parent != null) {
            p.setParentPageId(parent.getPageId());
            if (p.getParentFormId() == null) {
                p.setParentFormId(parent.getFormShowParameter().getFormId());
            }
        }
        if (p.getRootPageId() == null) {
            String parentRoot = parent == null ? null : parent.getFormShowParameter().getRootPageId();
            p.setRootPageId(parent == null ? p.getPageId() : parentRoot != null ? parentRoot : parent.getPageId());
        }
        PreOpenFormEventArgs pre = new PreOpenFormEventArgs(p);
        for (String cls : file.getPlugins()) {
            Object plugin = newInstance(cls);
            if (plugin instanceof IFormPlugin) {
                ((IFormPlugin) plugin).preOpenForm(pre);
            }
        }
        preOpened.run();
        if (pre.isCancel()) {
            if (parent != null) {
                parent.record(parent.messages, "type", "openCancelled", "form", p.getFormId(), "text", pre.getCancelMessage());
            }
            return null;
        }
        HostView view = file.getBillFormId() != null ? new HostListView(p, file, parent) : new HostView(p, file, parent, false);
        VIEWS.put(p.getPageId(), view);
        if (parent != null) {
            parent.children.add(view);
        }
        view.request(() -> {
            if (view instanceof HostListView) {
                ((HostListView) view).openList();
            }
            HostModel model = view.getHostModel();
            model.createNewData();
            kd.bos.dataentity.entity.DynamicObject stored = view.loadBill();
            if (stored != null) {
                model.load(stored);
                model.beginInit();
                try {
                    view.forEachPlugin(pl -> pl.afterLoadData(new java.util.EventObject(view)));
                } finally {
                    model.endInit();
                }
            } else {
                BizDataEventArgs create = new BizDataEventArgs(view);
                view.forEachPlugin(pl -> pl.createNewData(create));
                if (create.getDataEntity() instanceof kd.bos.dataentity.entity.DynamicObject) {
                    model.setDataEntity((kd.bos.dataentity.entity.DynamicObject) create.getDataEntity());
                }
                model.beginInit();
                try {
                    view.forEachPlugin(pl -> pl.afterCreateNewData(new java.util.EventObject(view)));
                } finally {
                    model.endInit();
                }
            }
            model.setDataChanged(false);
            view.forEachPlugin(pl -> pl.beforeBindData(new java.util.EventObject(view)));
            view.bindGrids();
            view.forEachPlugin(pl -> pl.afterBindData(new java.util.EventObject(view)));
            if (view instanceof HostListView) {
                ((HostListView) view).refresh();
            }
        });
        return view;
    }

    /** showForm of a page: recorded, and opened through the engine when the form has a form file. */
    static void showForm(HostView parent, FormShowParameter p) {
        if (p instanceof kd.bos.list.ListShowParameter && p.getFormId() == null) {
            // a list with no form of its own: the list form of its bill, the form file under the bill's id that is a list
            String bill = ((kd.bos.list.ListShowParameter) p).getBillFormId();
            if (FormFile.exists(bill) && FormFile.load(bill).getBillFormId() != null) {
                p.setFormId(bill);
            }
        }
        Map<String, Object> shown = new LinkedHashMap<>();
        boolean parentFormGiven = p.getParentFormId() != null;
        // recorded as the form is opened: after its plug-ins' preOpenForm when it has a form file (the parent form id
        // the host gives it left out)
        Runnable record = () -> {
            shown.put("formId", p.getFormId());
            shown.put("showType", p.getOpenStyle() == null || p.getOpenStyle().getShowType() == null ? null
                    : p.getOpenStyle().getShowType().name());
            shown.put("targetKey", p.getOpenStyle() == null ? null : p.getOpenStyle().getTargetKey());
            shown.put("callBack", p.getCloseCallBack() == null ? null : p.getCloseCallBack().getActionId());
            shown.put("params", jsonCopy(p.getCustomParams()));
            shown.put("caption", p.getCaption());
            shown.put("showTitle", p.isShowTitle());
            shown.put("showClose", p.isShowClose());
            if (p instanceof kd.bos.bill.BillShowParameter) {
                shown.put("pkId", ((kd.bos.bill.BillShowParameter) p).getPkId());
                kd.bos.bill.OperationStatus status = ((kd.bos.bill.BillShowParameter) p).getStatus();
                shown.put("status", status == null ? null : status.name());
            }
            if (!(p instanceof kd.bos.bill.BillShowParameter) && p.getStatus() != null) {
                shown.put("status", p.getStatus().name());
            }
            Map<String, Object> details = p.shownDetails();
            if (details != null && !parentFormGiven) {
                details.remove("parentFormId");
            }
            if (details != null && !details.isEmpty()) {
                shown.put("details", details);
            }
            parent.shownForms.add(shown);
        };
        if (FormFile.exists(p.getFormId())) {
            p.setCustomParams(jsonCopy(p.getCustomParams()));
            if (p.getPageId() != null && VIEWS.containsKey(p.getPageId()) && !VIEWS.get(p.getPageId()).isClosed()) {
                // the page id the caller gave is taken by an open page: the form opens on a new one
                p.setPageId(null);
            }
            HostView child = open(p, parent, record);
            shown.put("pageId", child == null ? null : child.getPageId());
        } else {
            record.run();
            parent.unopened.add(p);
        }
    }

    /** A shown form without a form file closes with data: its caller's close callback gets it. */
    public static void returnFromUnopened(HostView root, String formId, Object data) {
        HostView caller = null;
        FormShowParameter shown = null;
        List<HostView> pages = new ArrayList<>();
        pages.add(root);
        for (int i = 0; i < pages.size(); i++) {
            HostView v = pages.get(i);
            pages.addAll(v.children);
            for (FormShowParameter p : v.unopened) {
                if (p.getFormId().equals(formId)) {
                    caller = v;
                    shown = p;
                }
            }
        }
        if (shown == null) {
            throw new IllegalStateException("form " + formId + " was not shown");
        }
        caller.unopened.remove(shown);
        caller.deliverClose(shown, data, null);
    }

    /** Custom params as the client hands them back: JSON objects and arrays. */
    public static JSONObject jsonCopy(Map<String, Object> params) {
        if (params == null) {
            return new JSONObject(true);
        }
        String text = JSON.toJSONString(params, SerializerFeature.DisableCircularReferenceDetect);
        return (JSONObject) JSON.parse(text, Feature.OrderedField);
    }
}

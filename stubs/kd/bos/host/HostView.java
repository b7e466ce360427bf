// The stand-in host's form view: one open page with its model, page cache, plug-ins of the current request,
// controls, and the record of what it showed the user (messages, child forms, client calls, visibility).
package kd.bos.host;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Consumer;

import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.IDataModelChangeListener;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;

public class HostView implements IFormView {
    private final FormShowParameter parameter;
    private final FormFile file;
    private final HostView parent;
    private final HostModel model;
    private final Map<String, String> cache = new LinkedHashMap<>();
    private final Map<String, Map<String, Object>> controlState = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private List<Object> plugins = new ArrayList<>();
    private Map<String, Control> controls = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private final List<Object> extraPlugins = new ArrayList<>();

    final List<Map<String, Object>> messages = new ArrayList<>();
    final List<Map<String, Object>> clientCalls = new ArrayList<>();
    final List<Map<String, Object>> shownForms = new ArrayList<>();
    final Map<String, Object> visible = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    final Map<String, Object> enabled = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    final List<HostView> children = new ArrayList<>();
    /** The operations run on this page: key, type, and whether they were cancelled or succeeded. */
    final List<Map<String, Object>> operations = new ArrayList<>();
    /** Forms this page showed that have no form file, so the host did not open them. */
    final List<FormShowParameter> unopened = new ArrayList<>();
    private Object returnData;
    private boolean returned;
    private boolean closed;
    private final Map<String, ConfirmCallBackListener> confirms = new LinkedHashMap<>();
    private int requests;
    /** Requests running on any page: the user's request and those it leads to on other pages. */
    private static int running;
    private final Map<String, String> confirmValues = new LinkedHashMap<>();
    private final Map<String, MessageBoxOptions> confirmOptions = new LinkedHashMap<>();
    /** The custom params as the page was shown (or last cached): each request of the page starts from them. */
    private Map<String, Object> shownParams;

    public HostView(FormShowParameter parameter, FormFile file, HostView parent, boolean bare) {
        this.parameter = parameter;
        this.file = file;
        this.parent = parent;
        this.model = new HostModel(this, file.buildEntityType(), bare);
        this.shownParams = Host.jsonCopy(parameter.getCustomParams());
    }

    // ----- host side: requests and events -----

    /** Starts a request: fresh plug-in instances and controls, which set up their listeners. */
    public void newRequest() {
        plugins = new ArrayList<>();
        controls = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        for (String cls : file.getPlugins()) {
            plugins.add(Host.newInstance(cls));
        }
        plugins.addAll(extraPlugins);
        for (Object p : plugins) {
            if (p instanceof IFormPlugin) {
                ((IFormPlugin) p).setView(this);
            }
        }
        for (Object p : plugins) {
            if (p instanceof IFormPlugin) {
                ((IFormPlugin) p).initialize();
            }
        }
        EventObject e = new EventObject(this);
        for (Object p : plugins) {
            if (p instanceof IFormPlugin) {
                ((IFormPlugin) p).registerListener(e);
            }
        }
    }

    /** Runs one request on this view and puts back the request that was running before. */
    public void request(Runnable action) {
        List<Object> savedPlugins = plugins;
        Map<String, Control> savedControls = controls;
        if (requests == 0) {
            parameter.setCustomParams(Host.jsonCopy(shownParams));
        }
        requests++;
        if (running++ == 0) {
            kd.bos.cache.ThreadCache.clear();
        }
        try {
            newRequest();
            action.run();
            for (Control c : new ArrayList<>(controls.values())) {
                if (c instanceof kd.bos.form.control.EntryGrid) {
                    ((kd.bos.form.control.EntryGrid) c).packageData();
                }
            }
        } finally {
            requests--;
            running--;
            plugins = savedPlugins;
            controls = savedControls;
        }
    }

    /** The page binds its data: its entry grids send their rows to the client. */
    void bindGrids() {
        for (Control c : new ArrayList<>(controls.values())) {
            if (c instanceof kd.bos.form.control.EntryGrid) {
                ((kd.bos.form.control.EntryGrid) c).bindData();
            }
        }
    }

    /** Whether a request of this view is running. */
    public boolean inRequest() {
        return requests > 0;
    }

    /** A plug-in object that joins every request of this view (used for listeners the platform itself attaches). */
    public void addExtraPlugin(Object plugin) {
        extraPlugins.add(plugin);
    }

    public List<Object> getPlugins() {
        return plugins;
    }

    public void forEachPlugin(Consumer<IFormPlugin> action) {
        for (Object p : new ArrayList<>(plugins)) {
            if (p instanceof IFormPlugin) {
                action.accept((IFormPlugin) p);
            }
        }
    }

    /** The plug-in of this request whose class has the given name. */
    public Object findPlugin(String className) {
        for (Object p : plugins) {
            if (p.getClass().getName().equals(className)) {
                return p;
            }
        }
        return null;
    }

    /** A listener of this request's controls whose class has the given name (a sub-designer's plug-in). */
    public Object findControlListener(String className) {
        for (Control c : new ArrayList<>(controls.values())) {
            if (c instanceof kd.bos.form.control.FormDesigner) {
                for (Object l : ((kd.bos.form.control.FormDesigner) c).listenersOfRequest()) {
                    if (l.getClass().getName().equals(className)) {
                        return l;
                    }
                }
            }
        }
        return null;
    }

    /** A row moved within the entry: the grid's focus, selection and row lock move with it. */
    @SuppressWarnings("unchecked")
    void followMovedRow(String entryKey, int from, int to) {
        Map<String, Object> grid = getControlState(entryKey);
        if (Integer.valueOf(from).equals(grid.get("focusRow"))) {
            grid.put("focusRow", to);
        }
        List<Integer> selected = (List<Integer>) grid.get("selectedRows");
        if (selected != null && selected.remove(Integer.valueOf(from))) {
            selected.add(to);
        }
        Object lockFrom = grid.remove("lock#" + from);
        Object lockTo = grid.remove("lock#" + to);
        if (lockFrom != null) {
            grid.put("lock#" + to, lockFrom);
        }
        if (lockTo != null) {
            grid.put("lock#" + from, lockTo);
        }
        if (model.getEntryCurrentRowIndex(entryKey) == from) {
            model.setEntryCurrentRowIndex(entryKey, to);
        }
    }

    void firePropertyChanged(IDataEntityProperty prop, ChangeData change) {
        PropertyChangedArgs args = new PropertyChangedArgs(prop, new ChangeData[] {change});
        for (Object p : new ArrayList<>(plugins)) {
            if (p instanceof IDataModelChangeListener) {
                ((IDataModelChangeListener) p).propertyChanged(args);
            }
        }
    }

    void fireAfterAddRow(kd.bos.entity.property.EntryProp entry, int rowIndex, kd.bos.dataentity.entity.DynamicObject row) {
        kd.bos.entity.datamodel.events.AfterAddRowEventArgs args = new kd.bos.entity.datamodel.events.AfterAddRowEventArgs(entry,
            new kd.bos.entity.datamodel.RowDataEntity[] {new kd.bos.entity.datamodel.RowDataEntity(rowIndex, row)});
        for (Object p : new ArrayList<>(plugins)) {
            if (p instanceof IDataModelChangeListener) {
                ((IDataModelChangeListener) p).afterAddRow(args);
            }
        }
    }

    /** A row was deleted: the grid keeps its selection within the rows left, then listeners hear of it. */
    @SuppressWarnings("unchecked")
    void fireAfterDeleteRow(String entryKey, int rowIndex, int rowCount) {
        Map<String, Object> state = getControlState(entryKey);
        List<Integer> selected = (List<Integer>) state.get("selectedRows");
        if (selected != null) {
            selected.replaceAll(r -> Math.min(r, rowCount - 1));
            selected.removeIf(r -> r < 0);
        }
        if (state.get("focusRow") != null && (Integer) state.get("focusRow") >= rowCount) {
            state.put("focusRow", rowCount - 1);
        }
        kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs e = new kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs(entryKey, new int[] {rowIndex});
        for (Object p : new ArrayList<>(plugins)) {
            if (p instanceof IDataModelChangeListener) {
                ((IDataModelChangeListener) p).afterDeleteRow(e);
            }
        }
    }

    /** The client posts a field value (the event's source is the field's control; an entry row it is posted in
     *  becomes the entry's current row): plug-ins may refuse it in beforeFieldPostBack, else the model takes it. */
    public void postFieldValue(String key, Object value, int rowIndex) {
        Control field = getControl(key);
        BeforeFieldPostBackEvent e = new BeforeFieldPostBackEvent(field != null ? field : this, key, value, rowIndex);
        forEachPlugin(p -> p.beforeFieldPostBack(e));
        if (rowIndex >= 0 && model.entryOf(key) != null) {
            model.setEntryCurrentRowIndex(model.entryOf(key), rowIndex);
        }
        if (!e.isCancel()) {
            model.setValue(key, e.getValue(), rowIndex);
        }
    }

    /** The stored row a bill opens with: the show parameter's pkId, unless it opens a new record. */
    kd.bos.dataentity.entity.DynamicObject loadBill() {
        if (!(parameter instanceof BillShowParameter) || ((BillShowParameter) parameter).getPkId() == null
                || ((BillShowParameter) parameter).getStatus() == OperationStatus.ADDNEW) {
            return null;
        }
        Object pk = ((BillShowParameter) parameter).getPkId();
        kd.bos.dataentity.entity.DynamicObject stored = Host.data().load(getEntityId(), pk);
        if (stored == null) {
            record(messages, "type", "error", "text", getEntityId() + " " + pk + " does not exist");
        }
        return stored;
    }

    /** The data entities an operation works on: the bill's own data. */
    List<kd.bos.dataentity.entity.DynamicObject> operationData() {
        List<kd.bos.dataentity.entity.DynamicObject> list = new ArrayList<>();
        list.add(model.getDataEntity(true));
        return list;
    }

    /** The operation service plug-ins of an operation of this form. */
    List<String> opPlugins(JSONObject operation) {
        return file.getOpPlugins(operation);
    }

    /** The field holding the bill number of this form's data. */
    String billNoField() {
        return file.getBillNoField();
    }

    /** Called after an operation and its afterDoOperation: a bill's stored data is no longer changed. */
    void operationDone(String type, OperationResult result) {
        if (result.isSuccess() && HostOperation.WRITES.contains(type)) {
            model.setDataChanged(false);
        }
    }

    public List<Map<String, Object>> getOperations() {
        return operations;
    }

    public OperationResult invokeOperation(String operationKey) {
        return HostOperation.invoke(this, operationKey);
    }

    public FormFile getFile() {
        return file;
    }

    public HostModel getHostModel() {
        return model;
    }

    public Map<String, Object> getControlState(String key) {
        return controlState.computeIfAbsent(key == null ? "" : key, k -> new LinkedHashMap<>());
    }

    public Map<String, Map<String, Object>> getControlStatesView() {
        return controlState;
    }

    public Map<String, Object> getVisibleMap() {
        return visible;
    }

    public Map<String, Object> getEnableMap() {
        return enabled;
    }

    public List<HostView> getChildren() {
        return children;
    }

    public boolean isClosed() {
        return closed;
    }

    public boolean hasReturned() {
        return returned;
    }

    public Map<String, String> getCacheMap() {
        return cache;
    }

    void record(List<Map<String, Object>> list, Object... keyValues) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            m.put((String) keyValues[i], keyValues[i + 1]);
        }
        list.add(m);
    }

    public List<Map<String, Object>> getMessages() {
        return messages;
    }

    public List<Map<String, Object>> getClientCalls() {
        return clientCalls;
    }

    public List<Map<String, Object>> getShownForms() {
        return shownForms;
    }

    /** Records a call the page sends to its client. */
    public void recordClientCall(String method, Object... args) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("method", method);
        List<Object> list = new ArrayList<>();
        for (Object a : args) {
            list.add(a);
        }
        m.put("args", list);
        clientCalls.add(m);
    }

    // ----- IFormView -----

    public String getPageId() {
        return parameter.getPageId();
    }

    public String getEntityId() {
        return model.getDataEntityType().getName();
    }

    @SuppressWarnings("unchecked")
    public <T extends FormShowParameter> T getFormShowParameter() {
        return (T) parameter;
    }

    public IDataModel getModel() {
        return model;
    }

    public IPageCache getPageCache() {
        return new IPageCache() {
            public String get(String key) {
                return cache.get(key);
            }

            public void put(String key, String value) {
                if (value == null) {
                    cache.remove(key);
                } else {
                    cache.put(key, value);
                }
            }

            public void put(Map<String, String> values) {
                for (Map.Entry<String, String> e : values.entrySet()) {
                    put(e.getKey(), e.getValue());
                }
            }

            public void remove(String key) {
                cache.remove(key);
            }

            public Map<String, String> getAll() {
                return new LinkedHashMap<>(cache);
            }
        };
    }

    public IFormView getParentView() {
        return parent;
    }

    public IFormView getParentViewNoPlugin() {
        return parent;
    }

    /** The client raises a custom event on a control: each plug-in of this request gets it. */
    public void fireCustomEvent(String key, String eventName, String eventArgs) {
        Control source = getControl(key);
        kd.bos.form.events.CustomEventArgs e = new kd.bos.form.events.CustomEventArgs(source != null ? source : this, key, eventName, eventArgs);
        forEachPlugin(p -> p.customEvent(e));
    }

    public IFormView getView(String pageId) {
        return Host.getView(pageId);
    }

    public IFormView getViewNoPlugin(String pageId) {
        return Host.getView(pageId);
    }

    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        if (key == null) {
            return null;
        }
        Control c = controls.get(key);
        if (c == null) {
            JSONObject def = file.getControl(key);
            if (def == null) {
                return null;
            }
            c = (Control) Host.newInstance(FormFile.controlClass(def.getString("type")).getName());
            c.setKey(def.getString("key"));
            c.setView(this);
            if (c instanceof kd.bos.form.field.BasedataEdit && def.getString("baseEntity") != null) {
                getControlState(c.getKey()).put("baseEntity", def.getString("baseEntity"));
            }
            controls.put(key, c);
        }
        return (T) c;
    }

    @SuppressWarnings("unchecked")
    public <T> T getService(Class<T> type) {
        if (type == IDataModel.class) {
            return (T) model;
        }
        if (type == IPageCache.class) {
            return (T) getPageCache();
        }
        if (type == kd.bos.form.IClientViewProxy.class) {
            return (T) new HostClientProxy(this);
        }
        if (type == kd.bos.mvc.form.IFormController.class) {
            return (T) new kd.bos.mvc.form.FormController(this);
        }
        if (type == FormViewPluginProxy.class) {
            if (!inRequest()) {
                newRequest();
            }
            return (T) new FormViewPluginProxy(plugins);
        }
        return (T) Host.service(this, type);
    }

    /** Runs a form operation (a toolbar item's): the operation pipeline of the host. */
    public void doOperation(String operateKey) {
        invokeOperation(operateKey);
    }

    public void updateControlMetadata(String key, Map<String, Object> meta) {
        recordClientCall("updateControlMetadata", key, meta);
    }

    public void setVisible(Boolean visible, String... keys) {
        for (String k : keys) {
            this.visible.put(k, visible);
        }
    }

    public void setEnable(Boolean enable, String... keys) {
        for (String k : keys) {
            this.enabled.put(k, enable);
        }
    }

    public void setEnable(Boolean enable, int rowIndex, String... keys) {
        for (String k : keys) {
            this.enabled.put(k + "#" + rowIndex, enable);
        }
    }

    public void showForm(FormShowParameter p) {
        Host.showForm(this, p);
    }

    public void returnDataToParent(Object data) {
        returnData = data;
        returned = true;
    }

    public Object getReturnData() {
        return returnData;
    }

    public void close() {
        if (closed) {
            return;
        }
        if (!inRequest()) {
            request(this::close);
            return;
        }
        BeforeClosedEvent before = new BeforeClosedEvent(this);
        forEachPlugin(p -> p.beforeClosed(before));
        if (before.isCancel()) {
            return;
        }
        closed = true;
        if (parent != null) {
            parent.childClosed(this);
        }
    }

    /** A child page closed: its close callback reaches the plug-in of the class that asked for it. */
    void childClosed(HostView child) {
        deliverClose(child.parameter, child.returnData, child);
    }

    /** The close of a form this page showed reaches the callback it gave, with the returned data. */
    public void deliverClose(FormShowParameter shown, Object data, HostView child) {
        CloseCallBack cb = shown.getCloseCallBack();
        if (cb == null) {
            return;
        }
        ClosedCallBackEvent e = new ClosedCallBackEvent(this, cb.getActionId(), data);
        e.setView(child);
        request(() -> dispatch(cb.getClassName(), cb.getListener(), target -> target.closedCallBack(e)));
    }

    /** Calls the plug-in of this request with the class name, else the listener object itself; a callback that names
     *  neither reaches every plug-in of the page. */
    void dispatch(String className, Object listener, Consumer<IFormPlugin> call) {
        if (className == null && listener == null) {
            forEachPlugin(call);
            return;
        }
        Object target = className == null ? null : findPlugin(className);
        if (target == null && className != null) {
            target = findControlListener(className);
        }
        if (target == null) {
            target = listener;
        }
        if (target instanceof IFormPlugin) {
            call.accept((IFormPlugin) target);
        }
    }

    public void openUrl(String url) {
        recordClientCall("openUrl", url);
    }

    public void showMessage(String msg) {
        record(messages, "type", "message", "text", msg);
    }

    public void showTipNotification(String msg) {
        record(messages, "type", "tip", "text", msg);
    }

    public void showTipNotification(String msg, Integer delay) {
        showTipNotification(msg);
    }

    public void showErrorNotification(String msg) {
        record(messages, "type", "error", "text", msg);
    }

    public void showSuccessNotification(String msg) {
        record(messages, "type", "success", "text", msg);
    }

    public void showSuccessNotification(String msg, Integer delay) {
        showSuccessNotification(msg);
    }

    public void showConfirm(String msg, MessageBoxOptions options, ConfirmCallBackListener listener) {
        showConfirm(msg, null, options, null, listener, null, null);
    }

    public void showConfirm(String msg, String detail, MessageBoxOptions options, kd.bos.form.ConfirmTypes confirmType,
            ConfirmCallBackListener listener, Map<Integer, String> btnNames, String customValue) {
        record(messages, "type", "confirm", "text", msg, "options", options == null ? null : options.name(),
            "callBackId", listener == null ? null : listener.getCallBackId());
        if (customValue != null) {
            messages.get(messages.size() - 1).put("customValue", customValue);
        }
        if (listener != null) {
            confirms.put(listener.getCallBackId(), listener);
            confirmValues.put(listener.getCallBackId(), customValue);
            confirmOptions.put(listener.getCallBackId(), options);
        }
    }

    public void showConfirm(String msg, String detail, MessageBoxOptions options, kd.bos.form.ConfirmTypes confirmTypes,
            ConfirmCallBackListener listener, Map<Integer, String> btnNameMaps) {
        showConfirm(msg, options, listener);
        Map<String, Object> m = messages.get(messages.size() - 1);
        m.put("detail", detail);
        m.put("buttons", btnNameMaps == null ? null : new TreeMap<>(btnNameMaps));
    }

    public void showTipNotification(String msg, Integer delay, Boolean showCloseButton) {
        showTipNotification(msg);
    }

    /** The user answers the confirm with this callback id (the latest one when null). */
    public void answerConfirm(String callBackId, MessageBoxResult result) {
        String id = callBackId;
        if (id == null) {
            for (String k : confirms.keySet()) {
                id = k;
            }
        }
        ConfirmCallBackListener l = confirms.remove(id);
        if (l == null) {
            throw new IllegalStateException("no confirm " + callBackId + " is open");
        }
        // the OK button of an OK/Cancel confirm answers Yes
        MessageBoxOptions options = confirmOptions.remove(id);
        MessageBoxResult answer = result == MessageBoxResult.OK && options == MessageBoxOptions.OKCancel ? MessageBoxResult.Yes : result;
        MessageBoxClosedEvent e = new MessageBoxClosedEvent(this, l.getCallBackId(), answer);
        e.setCustomVaule(confirmValues.remove(id));
        if (l.getClassName() == null && l.getListener() == null) {
            // a confirm given no listener reaches the form's plug-ins
            request(() -> forEachPlugin(p -> p.confirmCallBack(e)));
        } else {
            request(() -> dispatch(l.getClassName(), l.getListener(), target -> target.confirmCallBack(e)));
        }
    }

    public void updateView() {
        recordClientCall("updateView");
    }

    public void updateView(String key) {
        recordClientCall("updateView", key);
    }

    public void updateView(String key, int rowIndex) {
        recordClientCall("updateView", key, rowIndex);
    }

    public void showErrMessage(String errorCode, String msg) {
        record(messages, "type", "errMessage", "title", errorCode, "text", msg);
    }

    /** The page keeps its show parameter as it is now: later requests start from these custom params. */
    public void cacheFormShowParameter() {
        shownParams = Host.jsonCopy(parameter.getCustomParams());
        recordClientCall("cacheFormShowParameter");
    }

    public void sendFormAction(IFormView view) {
        recordClientCall("sendFormAction", view == null ? null : view.getPageId());
    }

    public void showConfirm(String msg, MessageBoxOptions options, kd.bos.form.ConfirmTypes confirmType, ConfirmCallBackListener listener) {
        showConfirm(msg, options, listener);
    }

    public void executeClientCommand(String command, Object... args) {
        recordClientCall("executeClientCommand", command, java.util.Arrays.asList(args));
    }

    /** The page asks the client to call back after the delay; the client's answer is a clientCallBack event. */
    public void addClientCallBack(String name, int milliseconds) {
        recordClientCall("addClientCallBack", name, milliseconds);
    }

    /** The user answers a confirm the client showed by itself: each plug-in of this request gets the answer. */
    public void fireClientConfirm(String callBackId, MessageBoxResult result) {
        MessageBoxClosedEvent e = new MessageBoxClosedEvent(this, callBackId, result);
        forEachPlugin(p -> p.confirmCallBack(e));
    }

    /** The client calls back: each plug-in of this request gets it. */
    public void fireClientCallBack(String name, Map<String, Object> param) {
        kd.bos.form.events.ClientCallBackEvent e = new kd.bos.form.events.ClientCallBackEvent(this, name, param);
        forEachPlugin(p -> p.clientCallBack(e));
    }

    public void showConfirm(String msg, MessageBoxOptions options) {
        showConfirm(msg, options, null);
    }
}

// Stand-in of the platform's form designer control: property changes pushed to it are kept as client state.
// The design content it was opened with is kept by reference; property sets and created elements are recorded
// (and applied to the content); the client's events (property panel, palette drops, control combinations) reach
// the listeners the page's plug-ins registered in the current request.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.events.CollectCtrlCombArgs;
import kd.bos.form.control.events.CreateUIByTypeEvent;
import kd.bos.form.control.events.CreateUIElemntListener;
import kd.bos.form.control.events.MetaCtrlCombListener;
import kd.bos.form.control.events.PropertyEvent;
import kd.bos.form.control.events.PropertyListener;

public class FormDesigner extends Control {
    protected final List<PropertyListener> propertyListeners = new ArrayList<>();
    protected final List<CreateUIElemntListener> createUIElemntListeners = new ArrayList<>();
    protected final List<MetaCtrlCombListener> metaCtrlCombListeners = new ArrayList<>();
    protected final List<kd.bos.form.control.events.ShortCutKeyListener> shortCutKeyListeners = new ArrayList<>();
    protected final List<kd.bos.form.control.events.AfterAddControlListener> afterAddControlListeners = new ArrayList<>();
    protected final List<kd.bos.form.control.events.BeforeAddControlListener> beforeAddControlListeners = new ArrayList<>();
    protected final List<kd.bos.form.control.events.AddElementListener> addElementListeners = new ArrayList<>();

    /** Records each property change set (a Map or a List) sent to the designer. */
    @SuppressWarnings("unchecked")
    public void setProperty(Object properties) {
        ((List<Object>) state().computeIfAbsent("properties", k -> new ArrayList<Object>())).add(properties);
        if (properties instanceof List) {
            for (Object p : (List<Object>) properties) {
                applyProperty((Map<String, Object>) p);
            }
        } else if (properties instanceof Map) {
            applyProperty((Map<String, Object>) properties);
        }
    }

    public void addPropertyButtonClickListener(PropertyListener listener) {
        propertyListeners.add(listener);
    }

    public void addCreateUIElemntListener(CreateUIElemntListener listener) {
        createUIElemntListeners.add(listener);
    }

    public void addMetaCtrlCombListener(MetaCtrlCombListener listener) {
        metaCtrlCombListeners.add(listener);
    }

    public void addShortCutKeyListener(kd.bos.form.control.events.ShortCutKeyListener listener) {
        shortCutKeyListeners.add(listener);
    }

    public void addAfterAddControlListener(kd.bos.form.control.events.AfterAddControlListener listener) {
        afterAddControlListeners.add(listener);
    }

    public void addBeforeAddControlListener(kd.bos.form.control.events.BeforeAddControlListener listener) {
        beforeAddControlListeners.add(listener);
    }

    public void addAfterAddElementListener(kd.bos.form.control.events.AddElementListener listener) {
        addElementListeners.add(listener);
    }

    /** Every listener the page's plug-ins registered on this designer in the current request. */
    public List<Object> listenersOfRequest() {
        List<Object> all = new ArrayList<>();
        for (List<?> l : java.util.Arrays.asList(propertyListeners, createUIElemntListeners, metaCtrlCombListeners,
                shortCutKeyListeners, afterAddControlListeners, beforeAddControlListeners, addElementListeners)) {
            for (Object o : l) {
                if (!all.contains(o)) {
                    all.add(o);
                }
            }
        }
        return all;
    }

    /** The page replaces the content the designer holds (the same map is kept). */
    public void setContent(Map<String, Object> content) {
        state().put("content", content);
    }

    /** The client shows these side-bar panels of the designer. */
    public void resetSideBar(String[] panels) {
        state().put("sideBar", java.util.Arrays.asList(panels));
    }

    /** The texts of several languages the designer shows for its elements' properties. */
    public void sendMulLangProperty(Map<String, ?> properties) {
        state().put("mulLangProperty", properties);
    }

    /** The properties the designer locks (not extensible) per element. */
    public void sendFieldProsLock(Object locks) {
        state().put("fieldProsLock", locks);
    }

    /** The designer marks the errors of a refused save on its elements. */
    public void showErrors(List<Map<String, Object>> errors) {
        state().put("errors", errors);
    }

    /** The designer adds a list element (a list column or filter column) to the list it shows: the list layout
     *  (ListMeta) of the root item of its content. */
    @SuppressWarnings("unchecked")
    public void addListElement(Map<String, Object> element) {
        record("listElements", element);
        Map<String, Object> content = getContent();
        Object formmeta = content == null ? null : content.get("formmeta");
        Object items = formmeta instanceof Map ? ((Map<String, Object>) formmeta).get("Items") : null;
        Object root = items instanceof List && !((List<Object>) items).isEmpty() ? ((List<Object>) items).get(0) : null;
        Object listMeta = root instanceof Map ? ((Map<String, Object>) root).get("ListMeta") : null;
        Object listItems = listMeta instanceof Map ? ((Map<String, Object>) listMeta).get("Items") : null;
        if (listItems instanceof List) {
            ((List<Object>) listItems).add(element);
        }
    }

    /** The designer removes every element inside the container with this id. */
    public void removeUIElements(String containerId) {
        record("removedUIElements", containerId);
    }

    /** Opens the designer on a design content of the model type; the map is kept by reference, not copied. */
    public void open(String modelType, Map<String, Object> content) {
        state().put("modelType", modelType);
        state().put("content", content);
    }

    /** The content the designer was opened with (the same map), or null. */
    @SuppressWarnings("unchecked")
    public Map<String, Object> getContent() {
        return (Map<String, Object>) state().get("content");
    }

    /** The designer adds an entity element (a field) under the entity element with the parent id; its content's
     *  entitymeta holds it then. */
    public void createEntityElement(String parentId, Map<String, Object> element) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("parentId", parentId);
        m.put("element", element);
        record("entityElements", m);
        addToContent("entitymeta", element);
    }

    /** The designer adds a UI element (a control) into the container; its content's formmeta holds it then, and the
     *  designer gives an element without a key one of its own (its type in lower case and a number). */
    public void createUIElement(Map<String, Object> element, Map<String, Object> container) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("element", element);
        m.put("container", container);
        record("uiElements", m);
        addToContent("formmeta", element);
    }

    @SuppressWarnings("unchecked")
    private void addToContent(String metaType, Map<String, Object> element) {
        Map<String, Object> content = getContent();
        Object meta = content == null ? null : content.get(metaType);
        Object items = meta instanceof Map ? ((Map<String, Object>) meta).get("Items") : null;
        if (items instanceof List && element != null) {
            if ("formmeta".equals(metaType) && (element.get("Key") == null || "".equals(element.get("Key")))) {
                java.util.Set<Object> keys = new java.util.HashSet<>();
                for (Object item : (List<Object>) items) {
                    keys.add(item instanceof Map ? ((Map<String, Object>) item).get("Key") : null);
                }
                String base = String.valueOf(element.get("_Type_")).toLowerCase();
                int n = 1;
                while (keys.contains(base + n)) {
                    n++;
                }
                element.put("Key", base + n);
            }
            ((List<Object>) items).add(element);
        }
    }

    @SuppressWarnings("unchecked")
    private void record(String name, Object value) {
        ((List<Object>) state().computeIfAbsent(name, k -> new ArrayList<Object>())).add(value);
    }

    /** A property set {itemId, metaType, propertyName, value} changes the item of that meta type in the open content. */
    @SuppressWarnings("unchecked")
    private void applyProperty(Map<String, Object> p) {
        Map<String, Object> content = getContent();
        Object meta = content == null || p == null ? null : content.get(p.get("metaType"));
        Object items = meta instanceof Map ? ((Map<String, Object>) meta).get("Items") : null;
        if (items instanceof List) {
            for (Object item : (List<Object>) items) {
                if (item instanceof Map && p.get("itemId") != null && p.get("itemId").equals(((Map<String, Object>) item).get("Id"))) {
                    ((Map<String, Object>) item).put((String) p.get("propertyName"), p.get("value"));
                }
            }
        }
    }

    // ----- the client's events -----

    /**
     * A property panel event of the client: click (a property's button), getPropertyAlias, updatePropsValue,
     * openEmbedForm, openSubDesigner or afterSetProperty, with the item, its meta type, the property and the params.
     */
    public void fireProperty(String event, String itemId, String metaType, String propertyName, Map<String, Object> param,
            List<String> itemIdList) {
        if (param != null && !param.containsKey("form")) {
            Map<String, Object> editor = editorOf(itemId, propertyName, param);
            if (editor != null) {
                param.put("form", new LinkedHashMap<>(editor));
            }
        }
        PropertyEvent e = new PropertyEvent(this, itemId, metaType, propertyName, param);
        e.setItemIdList(itemIdList);
        for (PropertyListener l : new ArrayList<>(propertyListeners)) {
            switch (event) {
                case "click":
                    l.click(e);
                    break;
                case "getPropertyAlias":
                    l.getPropertyAlias(e);
                    break;
                case "updatePropsValue":
                    l.updatePropsValue(e);
                    break;
                case "openEmbedForm":
                    l.openEmbedForm(e);
                    break;
                case "openSubDesigner":
                    l.openSubDesigner(e);
                    break;
                case "afterSetProperty":
                    l.afterSetProperty(e);
                    break;
                default:
                    throw new IllegalArgumentException("unknown property event " + event);
            }
        }
    }

    /**
     * The editor of the property as the domain model of the designer's model type defines it, for the item the event
     * names (param "item", else the context map with the item's Id): the element type is the item's _Type_.
     */
    @SuppressWarnings("unchecked")
    private Map<String, Object> editorOf(String itemId, String propertyName, Map<String, Object> param) {
        Object item = param.get("item");
        if (!(item instanceof Map) && param.get("context") instanceof List) {
            for (Object slice : (List<Object>) param.get("context")) {
                for (Object m : slice instanceof List ? (List<Object>) slice : new ArrayList<>()) {
                    if (item == null && m instanceof Map && itemId != null && itemId.equals(((Map<String, Object>) m).get("Id"))) {
                        item = m;
                    }
                }
            }
        }
        String modelType = (String) state().get("modelType");
        if (modelType == null && view != null) {
            modelType = view.getPageCache().get("modelType");
        }
        kd.bos.metadata.domainmodel.ElementType type = item instanceof Map && modelType != null
            ? kd.bos.metadata.domainmodel.DomainModelType.getDomainModelType(modelType).getElementType((String) ((Map<String, Object>) item).get("_Type_"))
            : null;
        for (kd.bos.metadata.domainmodel.Property p : type == null ? new ArrayList<kd.bos.metadata.domainmodel.Property>() : type.getProperties()) {
            if (p.getPropertyName() != null && p.getPropertyName().equals(propertyName)) {
                return p.getEditor();
            }
        }
        return null;
    }

    /** The user presses a key on the designer. */
    public void keyDown(int keyCode, boolean ctrlKey, boolean shiftKey, boolean altKey) {
        kd.bos.form.control.events.KeyPressArgs e = new kd.bos.form.control.events.KeyPressArgs(this, keyCode, ctrlKey, shiftKey, altKey);
        for (kd.bos.form.control.events.ShortCutKeyListener l : new ArrayList<>(shortCutKeyListeners)) {
            l.keyDown(e);
        }
    }

    /** The client added a control on the designer, with the params of the addition. */
    public void afterAddControl(Map<String, Object> params) {
        kd.bos.form.control.events.AfterAddControlEvent e = new kd.bos.form.control.events.AfterAddControlEvent(this, params);
        for (kd.bos.form.control.events.AfterAddControlListener l : new ArrayList<>(afterAddControlListeners)) {
            l.afterAddControl(e);
        }
    }

    /** The user picks a field type to add on the designer. */
    public void beforeAddControl(String fieldType) {
        kd.bos.form.control.events.BeforeAddControlEvent e = new kd.bos.form.control.events.BeforeAddControlEvent(this, fieldType);
        for (kd.bos.form.control.events.BeforeAddControlListener l : new ArrayList<>(beforeAddControlListeners)) {
            l.beforeAddControl(e);
        }
    }

    /** The client added an entity element (a field) on the designer, with the element's params. */
    public void afterAddElement(Map<String, Object> entityParams) {
        kd.bos.form.control.events.AddElementEvent e = new kd.bos.form.control.events.AddElementEvent(this, entityParams);
        for (kd.bos.form.control.events.AddElementListener l : new ArrayList<>(addElementListeners)) {
            l.afterAddElement(e);
        }
    }

    /** An entity item (a field of the entity tree) is dragged into a container of the designer. */
    public void createUIElemntByEntityItem(Map<String, Object> item, Map<String, Object> container) {
        kd.bos.form.control.events.CreateUIElemntByEntityItemEvent e = new kd.bos.form.control.events.CreateUIElemntByEntityItemEvent(this, item, container);
        for (CreateUIElemntListener l : new ArrayList<>(createUIElemntListeners)) {
            l.createUIElemntByEntityItem(e);
        }
    }

    /** A palette element (its type map) is dropped into a container of the designer. */
    public void createUIByType(Map<String, Object> elementType, Map<String, Object> container) {
        CreateUIByTypeEvent e = new CreateUIByTypeEvent(this, elementType, container);
        for (CreateUIElemntListener l : new ArrayList<>(createUIElemntListeners)) {
            l.createUIByType(e);
        }
    }

    /**
     * A control-combination event of the client: beforeNewCtrlComb and newCtrlComb (with params), collectCtrlComb
     * (the combination's key, whether it is collected), openMetaTplManage.
     */
    public void fireCtrlComb(String event, Map<String, Object> params, String ctrlCombKey, boolean collected) {
        for (MetaCtrlCombListener l : new ArrayList<>(metaCtrlCombListeners)) {
            switch (event) {
                case "beforeNewCtrlComb":
                    l.beforeNewCtrlComb(params);
                    break;
                case "newCtrlComb":
                    l.newCtrlComb(params);
                    break;
                case "collectCtrlComb":
                    l.collectCtrlComb(new CollectCtrlCombArgs(ctrlCombKey, collected));
                    break;
                case "openMetaTplManage":
                    l.openMetaTplManage();
                    break;
                default:
                    throw new IllegalArgumentException("unknown control-combination event " + event);
            }
        }
    }
}

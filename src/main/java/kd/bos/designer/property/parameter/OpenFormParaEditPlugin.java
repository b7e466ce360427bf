/*
 * Backs the dialog that edits the parameters for opening a form. When new data is created it
 * copies the caller's "Parameter" map into the form, model type, show type and target key fields,
 * limits the form picker by model type, and rebuilds the show type dropdown. When a "MetaContext"
 * is passed and the show type needs a target, it also rebuilds the target key dropdown. Target key
 * options come from a ready "formItems" map when "isNewDesigner" is true. Otherwise they come from
 * parent form metadata, which is deserialized and walked for panel-like containers. The page cache
 * stores one target key per "type_<showType>" entry, and CURRENT_TYPE names the active entry, so
 * switching show type back restores the earlier choice.
 */
package kd.bos.designer.property.parameter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ShowType;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.ContainerAp;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.container.AdvConChildPanelAp;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.container.LayoutFlexAp;
import kd.bos.metadata.form.container.SplitPanelAp;
import kd.bos.metadata.form.container.TabAp;
import kd.bos.metadata.form.container.TabPageAp;
import kd.bos.metadata.treebuilder.ControlsTreeBuildOption;
import kd.bos.metadata.treebuilder.FormTreeBuilder;
import kd.bos.orm.query.QFilter;

/**
 * 打开界面的参数修改界面的插件
 */
public class OpenFormParaEditPlugin extends AbstractFormPlugin {

    private static final Log log = LogFactory.getLog(OpenFormParaEditPlugin.class);

    private static final String TARGET_KEY = "targetkey";
    /**
     * Key in the caller's Parameter map; the lowercase SHOW_TYPE1 is the model field it is copied
     * into.
     */
    private static final String SHOW_TYPE = "ShowType";
    private static final String MODEL_TYPE = "modeltype";
    private static final String TYPE = "type";
    /**
     * Key in the caller's Parameter map; the lowercase MODEL_TYPE is both the model field and the
     * queried property of the form picker.
     */
    private static final String MODEL_TYPE1 = "ModelType";
    private static final String SHOW_TYPE1 = "showtype";
    private static final String CURRENT_TYPE = "currentType";
    private static final String BILL_FORM_MODEL = "BillFormModel";
    private static final String BASE_FORM_MODEL = "BaseFormModel";
    private static final String META_CONTEXT = "MetaContext";
    /**
     * Names the property being edited; buildPanelCombo uses it to pick which slice of the metadata
     * context holds the parent form.
     */
    public static final String PARAM_PROPERTY_NAME = "propertyName";
    private static final String LIST = "list";
    private static final String BOS_DESIGNER_PLUGIN = "bos-designer-plugin";

    @Override
    public void afterCreateNewData(EventObject e) {
        // Without a Parameter map the target key is hidden and every field is left empty.
        Map<String, Object> parameter = (Map<String, Object>) this.getView().getFormShowParameter().getCustomParam("Parameter");
        if (parameter == null) {
            this.getView().setVisible(false, new String[]{TARGET_KEY});
            return;
        }
        this.getView().setVisible(isShowTargetKey(parameter.get(SHOW_TYPE)), new String[]{TARGET_KEY});
        this.getModel().setValue("form", parameter.get("Form"));
        this.getModel().setValue(MODEL_TYPE, parameter.get(MODEL_TYPE1));
        this.getModel().setValue(SHOW_TYPE1, parameter.get(SHOW_TYPE));
        this.getModel().setValue(TARGET_KEY, parameter.get("TargetKey"));

        // Must run after "form" is set, because it reads that value back from the model.
        setMobileBillNumberValue(parameter);

        // A ShowType of "7" gives the cache key "type_7"; a missing ShowType gives "type_null".
        String currentType = "type_" + parameter.get(SHOW_TYPE);
        this.getPageCache().put(CURRENT_TYPE, currentType);
        // cache中保存原值
        this.getPageCache().put(currentType, (String) parameter.get("TargetKey"));

        Object metaContext = this.getView().getFormShowParameter().getCustomParam(META_CONTEXT);
        // Without metadata the target key dropdown, the form filter and the show type dropdown all
        // keep their defaults.
        if (metaContext == null) {
            return;
        }
        if (isShowTargetKey(parameter.get(SHOW_TYPE))) {
            buildTargetKeyCombo(metaContext, (String) parameter.get("TargetKey"), (String) parameter.get(SHOW_TYPE));
        }
        // The argument is cast to String, so the String overload is chosen, which maps the model
        // type code to form model types.
        setFormFilter((String) parameter.get(MODEL_TYPE1));
        updateComboEdit((String) parameter.get(MODEL_TYPE1));
    }

    private void buildTargetKeyCombo(Object metaContext, String targetKey, String showType) {
        String isNewDesigner = (String) this.getView().getFormShowParameter().getCustomParam("isNewDesigner");
        // The new designer passes target options ready-made; the other branch derives them from
        // form metadata.
        if ("true".equals(isNewDesigner)) {
            Map<String, Map<String, String>> items = (Map) this.getView().getFormShowParameter().getCustomParam("formItems");
            List<ComboItem> comboItems = new ArrayList<>();
            if (items != null && !items.isEmpty()) {
                Map<String, String> formItems;
                // Only the NewTabPage and InContainer show types produce options; any other show
                // type leaves the list empty.
                if (ShowType.NewTabPage.getValue() == Integer.parseInt(showType)) {
                    formItems = items.get("NewTabPage");
                    Iterator iterator = formItems.entrySet().iterator();
                    while (iterator.hasNext()) {
                        Entry<String, String> item = (Entry) iterator.next();
                        // The label is value plus key in brackets, e.g. value "Main" and key
                        // "tab1" give "Main(tab1)", and the key is stored.
                        comboItems.add(new ComboItem(new LocaleString(item.getValue() + "(" + item.getKey() + ")"), item.getKey()));
                    }
                } else if (ShowType.InContainer.getValue() == Integer.parseInt(showType)) {
                    formItems = items.get("InContainer");
                    Iterator iterator = formItems.entrySet().iterator();
                    while (iterator.hasNext()) {
                        Entry<String, String> item = (Entry) iterator.next();
                        comboItems.add(new ComboItem(new LocaleString(item.getValue() + "(" + item.getKey() + ")"), item.getKey()));
                    }
                }
            }
            ComboEdit editor = (ComboEdit) this.getView().getControl("targetkey");
            // The items are replaced even when the list is empty, so options from an earlier show
            // type do not linger.
            editor.setComboItems(comboItems);
            if (StringUtils.isNotBlank(targetKey)) {
                getModel().setValue("targetKey", targetKey);
            }

        } else {
            String isList = (String) this.getView().getFormShowParameter().getCustomParam("isList");
            if ("true".equals(isList)) {
                // For a list, the form context replaces the metadata context before the panel
                // search.
                metaContext = this.getView().getFormShowParameter().getCustomParam("formContext");
            }
            buildPanelCombo(metaContext, targetKey, showType);
        }
    }

    private void buildPanelCombo(Object metaContext, String targetKey, String showType) {
        boolean isCompatibility = false;
        // A non-blank existing key turns on compatibility: that control is listed whatever its
        // class and is reselected afterwards.
        if (StringUtils.isNotBlank(targetKey)) {

            isCompatibility = true;

        }
        try {
            if (metaContext instanceof List) {
                List<List<Map<String, Object>>> metaList = (List) metaContext;
                if (metaList.size() > 0) {
                    //判除插件正在设置的属性，获取父级表单的节点
                    String propertyName = (String) this.getView().getFormShowParameter().getCustomParam(PARAM_PROPERTY_NAME);

                    List<Map<String, Object>> formContext = null;
                    // Each property name reads a fixed slice of the context list; any other name
                    // leaves formContext null and returns without touching the dropdown. An index
                    // past the list size throws, and the catch below logs it.
                    if ("DropdownItems".equals(propertyName)) {
                        formContext = metaList.get(4);
                    } else if ("Operations".equals(propertyName)) {
                        formContext = metaList.get(2);
                    } else if ("OperationKey".equals(propertyName)) {
                        formContext = metaList.get(1);
                    }
                    if (formContext == null || formContext.isEmpty()) {
                        return;
                    }
                    List<ComboItem> comboItems = new ArrayList<>();
                    // 获取面板控件
                    String type = "";
                    if (formContext.get(0) != null) {
                        // The first map's "_Type_" entry decides whether mobile or PC container
                        // classes are offered in getSubItems.
                        type = (String) formContext.get(0).get("_Type_");
                        FormMetadata formMetadata = FormTreeBuilder.deserialzeFormMetadata(formContext);
                        // The control tree must be built before the root's items are read, or the
                        // walk finds no children.
                        FormTreeBuilder.buildFormFieldControlsTree(formMetadata, new ControlsTreeBuildOption());
                        FormAp rootAp = formMetadata.getRootAp();
                        if (rootAp != null) {
                            List<ControlAp<?>> items = rootAp.getItems();
                            getSubItems(items, comboItems, targetKey, type, isCompatibility, false, showType);
                        }
                    }

                    ComboEdit editor = (ComboEdit) this.getView().getControl("targetkey");
                    editor.setComboItems(comboItems);
                    if (isCompatibility) {
                        getModel().setValue("targetKey", targetKey);
                    }

                }
            }

        } catch (Exception e) {
            // Any failure is only logged, and the dropdown keeps whatever items it had.
            log.error(e);
        }

    }

    /**
     * Walks the control tree depth-first and appends matching containers in document order. isHide
     * marks a subtree under a hidden or invisible container; nothing beneath it is ever added.
     */
    private void getSubItems(List<ControlAp<?>> items, List<ComboItem> comboItems, String targetKey, String type, boolean isCompatibility, boolean isHide, String showType) {
        if (items.isEmpty()) {
            return;
        }
        for (ControlAp<?> item : items) {
            // 隐藏面板以后的控件都不要
            if (item.isHidden() || item.isInvisible() || isHide) {
                if (item instanceof ContainerAp) {
                    getSubItems(((ContainerAp) item).getItems(), comboItems, targetKey, type, isCompatibility, true, showType);
                }
                continue;
            }
            // The existing target is added even when hidden by class rules. The continue also
            // skips its children, so nothing nested inside the current target is offered.
            if (isCompatibility && targetKey.equals(item.getKey())) {
                comboItems.add(new ComboItem(new LocaleString(item.getName().toString() + "(" + item.getKey() + ")"), item.getKey()));
                continue;
            }
            // Mobile forms offer FlexPanelAp, TabPageAp, TabAp and LayoutFlexAp. PC forms offer
            // FlexPanelAp, AdvConChildPanelAp, SplitPanelAp, TabAp and TabPageAp. Classes are
            // compared exactly, so subclasses are not offered.
            if ("MobileBillFormAp".equals(type)
                    || "MobileListFormAp".equals(type)
                    || "MobileFormAp".equals(type)) {
                if (item.getClass().equals(FlexPanelAp.class)
                        || item.getClass().equals(TabPageAp.class)
                        || item.getClass().equals(TabAp.class)
                        || item.getClass().equals(LayoutFlexAp.class)) {
                    comboItems.add(new ComboItem(new LocaleString(item.getName().toString() + "(" + item.getKey() + ")"), item.getKey()));
                }
            } else {
                if (item.getClass().equals(FlexPanelAp.class)
                        || item.getClass().equals(AdvConChildPanelAp.class)
                        || item.getClass().equals(SplitPanelAp.class)
                        || item.getClass().equals(TabAp.class)
                        || item.getClass().equals(TabPageAp.class)) {
                    comboItems.add(new ComboItem(new LocaleString(item.getName().toString() + "(" + item.getKey() + ")"), item.getKey()));
                }
            }
            if (!(item instanceof ContainerAp)) {
                // 没有子项
                continue;
            }
            // Every visible container is searched whether or not it was itself added.
            getSubItems(((ContainerAp) item).getItems(), comboItems, targetKey, type, isCompatibility, false, showType);
        }
    }

    private void setFormFilterMobile() {
        BasedataEdit basedataEdit = (BasedataEdit) this.getControl("form");
        basedataEdit.setQFilter(new QFilter(MODEL_TYPE, "in", new Object[]{"MobileFormModel"}));
    }

    private void setFormFilterPC() {
        BasedataEdit basedataEdit = (BasedataEdit) this.getControl("form");
        basedataEdit.setQFilter(new QFilter(MODEL_TYPE, "in", new Object[]{"DynamicFormModel"}));
    }

    private void setFormFilter(Object[] modelTypes) {
        BasedataEdit basedataEdit = (BasedataEdit) this.getControl("form");
        // Both filters apply together: the model type must be in the given list, and the "type"
        // property must not be "2". setQFilters replaces any earlier filters.
        List<QFilter> filters = new ArrayList(2);
        filters.add(new QFilter(MODEL_TYPE, "in", modelTypes));
        filters.add(new QFilter(TYPE, "!=", "2"));
        basedataEdit.setQFilters(filters);
    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        if (TARGET_KEY.equals(e.getProperty().getName())) {
            String currentType = (String) this.getPageCache().get(CURRENT_TYPE);
            // Only the first change row is read. A null value drops the cached key for the active
            // show type, so returning to it later restores nothing.
            Object newValue = e.getChangeSet()[0].getNewValue();
            if (newValue == null) {
                this.getPageCache().remove(currentType);
            } else {
                this.getPageCache().put(currentType, newValue.toString());
            }
        } else if (SHOW_TYPE1.equals(e.getProperty().getName())) {
            // An empty show type, as set when the model type changes, becomes -1. That hides the
            // target key and uses the cache entry "type_-1".
            String string = e.getChangeSet()[0].getNewValue().toString();
            int value = -1;
            if (StringUtils.isNotEmpty(string)) {
                value = Integer.parseInt(e.getChangeSet()[0].getNewValue().toString());
            }
            Boolean isShowTargetKey = isShowTargetKey(value);
            if (isShowTargetKey) {
                Object metaContext = this.getView().getFormShowParameter().getCustomParam(META_CONTEXT);
                // The dropdown is rebuilt with the current key before the field is overwritten
                // below. This keeps that key listed when compatibility applies.
                buildTargetKeyCombo(metaContext, (String) this.getModel().getValue(TARGET_KEY), string);
            }
            this.getView().setVisible(isShowTargetKey, new String[]{TARGET_KEY});
            String currentType = "type_" + value;
            this.getPageCache().put(CURRENT_TYPE, currentType);
            String currentTypeTargetKey = this.getPageCache().get(currentType);
            // Restores the key remembered for the new show type, or clears the field when none is
            // cached. Choosing "p1" under one type, switching away and back brings "p1" back.
            this.getModel().setValue(TARGET_KEY, currentTypeTargetKey);
        } else if (MODEL_TYPE.equals(e.getProperty().getName())) {
            // A new model type makes the chosen form, show type and mobile bill number invalid.
            // They are cleared after the picker filter changes, and the show type options are then
            // rebuilt for the new model type.
            String modelType = e.getChangeSet()[0].getNewValue().toString();
            this.setFormFilter(modelType);
            // 清空表单标识
            this.getModel().setValue("form", null);
            this.getModel().setValue(SHOW_TYPE1, "");
            this.getModel().setValue("mobilebillnumber", null);

            updateComboEdit(modelType);
        }
        // A separate check, not part of the chain above. It recomputes from the model type now
        // selected.
        if ("form".equals(e.getProperty().getName())) {
            setMobileBillNumberValue(Collections.singletonMap(MODEL_TYPE1, this.getModel().getValue(MODEL_TYPE)));
        }
    }

    private void updateComboEdit(String modelType) {
        ComboEdit comboEdit = (ComboEdit) this.getView().getControl("showtype");

        // Replaces all show type options, with the visibility worked out for this model type.
        List<ComboItem> comboItems = getComboItems(modelType);

        comboEdit.setComboItems(comboItems);

    }

    private List<ComboItem> getComboItems(String value) {

        // Nine items in a fixed order; the index-based calls below depend on it: 0 "17", 1 "1", 2
        // "3", 3 "4", 4 "5", 5 "6", 6 "10", 7 "11", 8 "7".
        List<ComboItem> comboItems = new ArrayList<>(9);

        comboItems.add(new ComboItem(null, new LocaleString(ResManager.loadKDString("应用菜单页签", "OpenFormParaEditPlugin_7", BOS_DESIGNER_PLUGIN, new Object[0])), "17", true));

        // Items 1 and 2 share one label; the caller's ShowType below decides which of the two
        // stays visible.
        comboItems.add(new ComboItem(null, new LocaleString(ResManager.loadKDString("页面控件", "OpenFormParaEditPlugin_8", BOS_DESIGNER_PLUGIN, new Object[0])), "1", false));
        comboItems.add(new ComboItem(null, new LocaleString(ResManager.loadKDString("页面控件", "OpenFormParaEditPlugin_8", BOS_DESIGNER_PLUGIN, new Object[0])), "3", true));

        comboItems.add(new ComboItem(null, new LocaleString(ResManager.loadKDString("浮动", "OpenFormParaEditPlugin_2", BOS_DESIGNER_PLUGIN, new Object[0])), "4", true));

        comboItems.add(new ComboItem(null, new LocaleString(ResManager.loadKDString("非模态", "OpenFormParaEditPlugin_3", BOS_DESIGNER_PLUGIN, new Object[0])), "5", false));
        comboItems.add(new ComboItem(null, new LocaleString(ResManager.loadKDString("模态显示", "OpenFormParaEditPlugin_4", BOS_DESIGNER_PLUGIN, new Object[0])), "6", true));

        comboItems.add(new ComboItem(null, new LocaleString(ResManager.loadKDString("新浏览器窗口", "OpenFormParaEditPlugin_5", BOS_DESIGNER_PLUGIN, new Object[0])), "10", true));
        comboItems.add(new ComboItem(null, new LocaleString("IFrame"), "11", false));

        comboItems.add(new ComboItem(null, new LocaleString(ResManager.loadKDString("主界面新页签", "OpenFormParaEditPlugin_6", BOS_DESIGNER_PLUGIN, new Object[0])), "7", false));
        // A blank model type returns the items as built, skipping both the mobile rule and the
        // caller's ShowType rule.
        if (StringUtils.isBlank(value)) {
            return comboItems;
        }
        // Model types starting with "mobile" hide items 0, 1 and 6 ("17", "1", "10"); all others
        // hide item 3 ("4").
        if (value.startsWith("mobile")) {
            comboItems.get(0).setItemVisible(false);

            comboItems.get(1).setItemVisible(false);
            comboItems.get(6).setItemVisible(false);

        } else {
            comboItems.get(3).setItemVisible(false);
        }

        Map<String, Object> parameter = (Map<String, Object>) getView().getFormShowParameter().getCustomParam("Parameter");

        if (parameter != null) {
            // ShowType is compared as a string; any other value, or a non-String one, leaves items
            // 1 and 2 as set above.
            if ("1".equals(parameter.get("ShowType"))) {
                comboItems.get(1).setItemVisible(true);
                comboItems.get(2).setItemVisible(false);
            } else if ("3".equals(parameter.get("ShowType"))) {
                comboItems.get(1).setItemVisible(false);
                comboItems.get(2).setItemVisible(true);
            }
        }


        return comboItems;
    }

    private void setFormFilter(String modelType) {
        // 设置表单控件过滤
        Map<String, Object[]> map = new HashMap(16);
        map.put("form", new Object[]{"DynamicFormModel"});
        map.put("bill", new Object[]{"BillFormModel"});
        map.put("base", new Object[]{"BaseFormModel"});
        map.put("list", new Object[]{"BillFormModel", "BaseFormModel"});
        map.put("mobileform", new Object[]{"MobileFormModel"});
        map.put("mobilebill", new Object[]{"MobileBillFormModel", "BillFormModel"});
        map.put("mobilelist", new Object[]{"MobileBillFormModel", "BillFormModel", "BaseFormModel"});
        // An unknown or null code passes null as the allowed list to the Object[] overload.
        this.setFormFilter(map.getOrDefault(modelType, null));
    }

    private boolean isShowTargetKey(Object value) {
        // A blank value means no target; a non-numeric one makes Integer.parseInt throw
        // NumberFormatException.
        if (StringUtils.isBlank(value)) {
            return false;
        } else {
            return isShowTargetKey(Integer.parseInt(value.toString()));
        }
    }

    private boolean isShowTargetKey(int value) {
        // True only for the NewTabPage, InContainer and IFrame show types.
        return value == ShowType.NewTabPage.getValue() || value == ShowType.InContainer.getValue() || value == ShowType.IFrame.getValue();
    }

    /**
     * 移动端单据设置表单标识时，web单据标识自动带出"_mob"后缀
     */
    private void setMobileBillNumberValue(Map<String, Object> parameter) {

        if (parameter != null) {
            Object obj = getModel().getValue("form");
            // Applies only when the picked form is a loaded DynamicObject and the caller's
            // ModelType is "mobilebill".
            if (obj instanceof DynamicObject &&
                    "mobilebill".equals(parameter.get(MODEL_TYPE1))) {
                String number = String.valueOf(((DynamicObject) obj).get("number"));
                String modeltype = String.valueOf(((DynamicObject) obj).get("modeltype"));
                // A bill model form number such as "abc" becomes "abc_mob"; any other model type
                // copies the number unchanged.
                if (StringUtils.equals(BILL_FORM_MODEL, modeltype)) {
                    getModel().setValue("mobilebillnumber", number + "_mob");
                } else {
                    getModel().setValue("mobilebillnumber", number);
                }
            }
        }

    }
}

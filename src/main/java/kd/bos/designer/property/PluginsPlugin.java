/*
 * Edits a designer property whose value is a list of plugin maps, along with the event bindings
 * attached to each plugin. It uses two entry grids: entryentity for plugins and entryentity1 for
 * events. afterCreateNewData loads the incoming "value" custom parameter into both grids, while
 * afterBindData, lockAddItem and tabSelected decide which toolbar items exist and show. Register,
 * edit and event buttons open modal child forms, and closedCallBack, keyed by the action id given
 * to each CloseCallBack, writes the returned data back into the grids. Clicking ok rebuilds the
 * list from the grids, nests each plugin's events under it and returns it to the parent view
 * before closing.
 */
package kd.bos.designer.property;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.config.DesignerPluginProperty;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.designer.PropertyEditHelper;
import kd.bos.devportal.common.kingscript.TSShowFormUtil;
import kd.bos.devportal.common.util.DesignerUtils;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.plugin.Plugin;
import kd.bos.entity.plugin.manager.EventAction;
import kd.bos.entity.plugin.manager.EventMethod;
import kd.bos.entity.plugin.manager.EventMethodTypes;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Button;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.commonfield.DropdownItem;
import kd.bos.metadata.entity.operation.Operation;
import kd.bos.metadata.extensible.ExtLockTypeEnum;
import kd.bos.metadata.extensible.ExtensibleDao;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.container.AdvConBarItemAp;

import org.apache.log4j.Logger;

/**
 * Serves as the editor form's plugin and also receives row clicks from the plugin grid and tab
 * switches from tabap.
 */
public class PluginsPlugin extends AbstractFormPlugin implements RowClickEventListener, TabSelectListener {
    /**
     * Capitalised keys (PLUGIN_*) are map keys in the property value exchanged with the parent and
     * child forms. The lower-case ENTRY_* keys are the matching fields of the entryentity grid,
     * and every load and save copies one set into the other.
     */
    public static final String PLUGIN_CLASS_NAME = "ClassName";
    public static final String PLUGIN_ENABLE_NAME = "Enabled";
    public static final String PLUGIN_DESCRIPTION_NAME = "Description";
    public static final String PLUGIN_DISPLAYNAME_NAME = "DisplayName";
    public static final String PLUGIN_TYPE_NAME = "Type";
    public static final String PLUGIN_FPK_NAME = "FPK";
    public static final String PLUGIN_BIZAPPID_NAME = "BizAppId";
    /**
     * Inherit is a Boolean in the map, but the isinherit field holds a string. Inherit true is
     * stored as "0", and false or absent as "1", so "0" in the grid marks a plugin that came from
     * inherited metadata.
     */
    public static final String PLUGIN_ISINHERIT="Inherit";
    public static final String ENTRY_CLASS_NAME = "classname";
    public static final String ENTRY_ENABLE_NAME = "enabled";
    public static final String ENTRY_DESCRIPTION_NAME = "description";
    public static final String ENTRY_DISPLAYNAME_NAME = "displayname";
    public static final String ENTRY_TYPE_NAME = "type";
    public static final String ENTRY_FPK_NAME = "fpk";
    public static final String ENTRY_BIZAPPID_NAME = "bizappid";
    public static final String ENTRY_ISINHERIT="isinherit";
    /**
     * RowKey carries a plugin's position. getPluginsFromEntryEntity numbers rows 0, 1, 2, … and
     * afterCreateNewData sorts on it, so the saved order is the order shown on reopening.
     */
    public static final String ROW_KEY_NAME = "RowKey";
    private static Logger log = Logger.getLogger(PluginsPlugin.class);
    private static final String BOS_DESIGNER_PLUGIN = "bos-designer-plugin";
    private static final String BTN_REGISTER = "register";
    private static final String BTN_REGISTERJS = "registerjs";
    private static final String BTN_REGISTERTS = "registerts";
    private static final String BTN_SELECTTS = "selectts";
    private static final String VALUE = "value";
    /**
     * Buttons that act on the selected plugin row. entryRowClick enables them all, and
     * setItemsEnable then disables them as a group for rows that may not be changed.
     */
    private static final String[] ITEMS = { "edit", "moveup", "movedown", "unregister" };
    private static final String BTN_EDIT = "edit";
    private static final String BTN_MOVEUP = "moveup";
    private static final String BTN_MOVEDOWN = "movedown";
    private static final String BTN_UNREGISTER = "unregister";
    private static final String BTN_EVENTADD = "eventadd";
    private static final String BTN_EVENTEDIT = "eventedit";
    private static final String BTN_EVENTDELETE = "eventdelete";
    private static final String ENTRY_KEY = "entryentity";
    private static final String PARAM_ITEM_ID = "itemId";

    /**
     * Map keys of one event binding nested under a plugin's Events list. ParamCondition is itself
     * a map holding SimpleExpr and Expression.
     */
    private static final String PLUGIN_EVENTS = "Events";
    private static final String PLUGIN_EVENT_ID = "Id";
    private static final String PLUGIN_EVENT_ACTION = "Action";
    private static final String PLUGIN_EVENT_PARAM_CONDITION = "ParamCondition";
    private static final String PLUGIN_EVENT_SIMPLE_EXPR = "SimpleExpr";
    private static final String PLUGIN_EVENT_EXPRESSION = "Expression";
    private static final String PLUGIN_EVENT_REMARK = "Remark";

    /**
     * Fields of the event grid. classnamecombo ties an event row to a plugin by class name, and
     * that is the only link loadEvents and addEvents use.
     */
    private static final String ENTRY_EVENT_ENTRY_KEY = "entryentity1";
    private static final String ENTRY_EVENT_CLASS_NAME = "classnamecombo";
    private static final String ENTRY_EVENT_NAME = "eventname";
    private static final String ENTRY_EVENT_ID = "eventid";
    private static final String ENTRY_EVENT_SIMPLE_EXPR = "simpleexpr";
    private static final String ENTRY_EVENT_EXPRESSION = "expression";
    private static final String ENTRY_EVENT_ACTION = "eventaction";
    private static final String ENTRY_EVENT_REMARK = "remark";

    /**
     * tabSelected compares the selected tab against this key to pick the event toolbar.
     * afterCreateNewData hides the tab for designers where it does not apply.
     */
    private static final String EVENT_TAB = "eventtab";
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // Keys such as register, edit and unregister fall through to the default branch of click.
        // Their toolbar entries are served by itemClick, which the item listener on
        // advcontoolbarap feeds.
        addClickListeners(new String[] { BTN_REGISTER, BTN_REGISTERJS, BTN_EDIT, BTN_UNREGISTER, "ok", "exit","vectorap","labelap"});
        addItemClickListeners(new String[] {"advcontoolbarap" });

        AbstractGrid grid = (AbstractGrid) this.getControl("entryentity");
        grid.addRowClickListener(this);

        // Tab switching is wired only when tabap exists, so a layout without it keeps the toolbar
        // built at load.
        Tab tab = (Tab) this.getControl("tabap");
        if (tab != null) {
            tab.addTabSelectListener(this);
        }
    }

    /**
     * Routes a child form's returned data by the action id given to its CloseCallBack. A null
     * return changes nothing.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        if (e.getReturnData() == null)
            return;

        // Both the registerjs button and the selectts dropdown use this action id, so both return
        // a list of plugin maps.
        if (e.getActionId().equals(BTN_REGISTERJS)) {
            @SuppressWarnings("unchecked")
            List<Map<String, Object>> plugins = (List<Map<String, Object>>) e.getReturnData();
            for (Map<String, Object> plugin : plugins) {
                // The current rows are re-read for each returned plugin, so a class added earlier
                // in this same loop is also seen. A class already in the grid, or repeated in the
                // returned list, is therefore added only once.
                List<Map<String, Object>> currents = this.getPluginsFromEntryEntity();
                boolean bExist = false;
                for (Map<String, Object> current : currents) {
                    if (plugin.get("ClassName").equals(current.get("ClassName"))) {
                        bExist = true;
                        break;
                    }
                }

                if (!bExist) {
                    addToModel(plugin);
                }
            }
        } else if (e.getActionId().equals(BTN_REGISTER)) {
            Map<String, Object> plugin = (Map<String, Object>) e.getReturnData();

            // addToModel replaces the RowKey put here with the index of the new row.
            int iTestType = 0;

            plugin.put(ROW_KEY_NAME, iTestType);

            addToModel(plugin);
        }else if (BTN_REGISTERTS.equalsIgnoreCase(e.getActionId())) {
            Map<String, Object> plugin = (Map<String, Object>) e.getReturnData();
            addToModel(plugin);
        } else if ("edit".equals(e.getActionId())) {
            Map<String, Object> plugin = (Map<String, Object>) e.getReturnData();
            int rowKey = (int) plugin.get(ROW_KEY_NAME);
            this.getModel().setValue(ENTRY_CLASS_NAME, plugin.get(PluginsPlugin.PLUGIN_CLASS_NAME), rowKey);
            this.getModel().setValue(ENTRY_ENABLE_NAME, plugin.get(PluginsPlugin.PLUGIN_ENABLE_NAME), rowKey);
            this.getModel().setValue(ENTRY_DESCRIPTION_NAME, plugin.get(PluginsPlugin.PLUGIN_DESCRIPTION_NAME), rowKey);
            this.getModel().setValue(ENTRY_DISPLAYNAME_NAME, plugin.get(PluginsPlugin.PLUGIN_DISPLAYNAME_NAME), rowKey);
            this.getModel().setValue(ENTRY_TYPE_NAME, plugin.get(PluginsPlugin.PLUGIN_TYPE_NAME), rowKey);
            this.getModel().setValue(ENTRY_FPK_NAME, plugin.get(PluginsPlugin.PLUGIN_FPK_NAME), rowKey);
            this.getModel().setValue(ENTRY_BIZAPPID_NAME, plugin.get(PluginsPlugin.PLUGIN_BIZAPPID_NAME), rowKey);
        } else if ("addevent".equals(e.getActionId())) {
            addToEventModel((Map<String, Object>) e.getReturnData());
        } else if ("editevent".equals(e.getActionId())) {
            AbstractGrid grid = (AbstractGrid) this.getView().getControl(PluginsPlugin.ENTRY_EVENT_ENTRY_KEY);
            editEventModel((Map<String, Object>) e.getReturnData(), grid.getEntryState().getFocusRow());
        }
    }

    /**
     * Appends one plugin row. isinherit is always "1" here, so a newly registered plugin is never
     * treated as inherited. The passed map is also changed: _Type_ is set and RowKey becomes the
     * new row index.
     */
    private void addToModel(Map<String, Object> plugin) {
        plugin.put("_Type_", "Plugin");
        int rowIndex = this.getModel().createNewEntryRow(ENTRY_KEY);
        this.getModel().setValue(ENTRY_CLASS_NAME, plugin.get(PluginsPlugin.PLUGIN_CLASS_NAME), rowIndex);
        this.getModel().setValue(ENTRY_ENABLE_NAME, plugin.get(PluginsPlugin.PLUGIN_ENABLE_NAME), rowIndex);
        this.getModel().setValue(ENTRY_ISINHERIT, "1", rowIndex);
        this.getModel().setValue(ENTRY_DESCRIPTION_NAME, plugin.get(PluginsPlugin.PLUGIN_DESCRIPTION_NAME), rowIndex);
        this.getModel().setValue(ENTRY_DISPLAYNAME_NAME, plugin.get(PluginsPlugin.PLUGIN_DISPLAYNAME_NAME), rowIndex);
        this.getModel().setValue(ENTRY_TYPE_NAME, plugin.get(PluginsPlugin.PLUGIN_TYPE_NAME), rowIndex);
        this.getModel().setValue(ENTRY_FPK_NAME, plugin.get(PluginsPlugin.PLUGIN_FPK_NAME), rowIndex);
        this.getModel().setValue(ENTRY_BIZAPPID_NAME, plugin.get(PluginsPlugin.PLUGIN_BIZAPPID_NAME), rowIndex);
        plugin.put(ROW_KEY_NAME, rowIndex);

        AbstractGrid grid = (AbstractGrid) this.getView().getControl(PluginsPlugin.ENTRY_KEY);
        grid.clearEntryState();
    }

    /**
     * Rebuilds the plugin list from the grid in row order. It is called anew wherever the current
     * list is needed, so each caller sees edits made since the last call. Inherit is put only when
     * the grid type has an isinherit field and the row's value is not null.
     */
    private List<Map<String, Object>> getPluginsFromEntryEntity() {
        List<Map<String, Object>> newPlugins = new ArrayList<Map<String, Object>>();

        DynamicObjectCollection doc = this.getModel().getEntryEntity(PluginsPlugin.ENTRY_KEY);
        boolean hasIsInheritProp = doc.getDynamicObjectType().getProperties().containsKey(PluginsPlugin.ENTRY_ISINHERIT);
        int rowIndex = 0;
        for (DynamicObject obj : doc) {
            Map<String, Object> mapPlugin = new HashMap<String, Object>(16);
            // rowIndex is incremented here, which is why the isinherit lookup below reads
            // rowIndex-1 for the current row.
            mapPlugin.put(ROW_KEY_NAME, rowIndex++);
            mapPlugin.put(PluginsPlugin.PLUGIN_ENABLE_NAME, obj.getBoolean(PluginsPlugin.ENTRY_ENABLE_NAME));
            mapPlugin.put(PluginsPlugin.PLUGIN_CLASS_NAME, obj.getString(PluginsPlugin.ENTRY_CLASS_NAME));
            mapPlugin.put(PluginsPlugin.PLUGIN_DESCRIPTION_NAME, obj.getString(PluginsPlugin.ENTRY_DESCRIPTION_NAME));
            mapPlugin.put(PluginsPlugin.PLUGIN_DISPLAYNAME_NAME, obj.getString(PluginsPlugin.ENTRY_DISPLAYNAME_NAME));
            mapPlugin.put(PluginsPlugin.PLUGIN_TYPE_NAME, obj.getInt(PluginsPlugin.ENTRY_TYPE_NAME));
            mapPlugin.put(PluginsPlugin.PLUGIN_FPK_NAME, obj.getString(PluginsPlugin.ENTRY_FPK_NAME));
            mapPlugin.put(PluginsPlugin.PLUGIN_BIZAPPID_NAME, obj.getString(PluginsPlugin.ENTRY_BIZAPPID_NAME));

            if(hasIsInheritProp)
            {
                String isInheritValue = (String) this.getModel().getValue(PluginsPlugin.ENTRY_ISINHERIT,rowIndex-1);
                if(isInheritValue != null)
                {
                    // "0" maps to Inherit true and any other string to false, reversing the
                    // encoding written in afterCreateNewData.
                    Boolean ish = "0".equals(isInheritValue);
                    mapPlugin.put(PluginsPlugin.PLUGIN_ISINHERIT,ish);
                }
            }
            newPlugins.add(mapPlugin);
        }

        return newPlugins;
    }

    private void register() {
        this.openPluginJavaClass(BTN_REGISTER);
    }

    /**
     * Opens the Java plugin registration form modally, passing the item id and the current plugin
     * list. The flag given becomes the callback action id that closedCallBack branches on.
     */
    private void openPluginJavaClass(String sCallBackFlag) {
        Map<String, Object> para = new HashMap<String, Object>(16);
        para.put("formId", "ide_registerplugin");

        FormShowParameter showParameter = FormShowParameter.createFormShowParameter(para);
        showParameter.setCustomParam("id", this.getView().getFormShowParameter().getCustomParam(PluginsPlugin.PARAM_ITEM_ID));
        showParameter.setCustomParam("plugins", this.getPluginsFromEntryEntity());

        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCloseCallBack(new CloseCallBack(this, sCallBackFlag));

        this.getView().showForm(showParameter);
    }

    /**
     * 注册TS脚本
     */
    private void registerTs() {
        String modelType = (String)getView().getFormShowParameter().getCustomParams().get("modelType");
        String bizAppId = (String)getView().getFormShowParameter().getCustomParams().get("bizappid");
        String id = (String)this.getView().getFormShowParameter()
                .getCustomParam(PARAM_ITEM_ID);

        // The KingScript registration form receives the designed form's number from getFormId, the
        // parent page id, the script type filter and the current list as JSON. Its result returns
        // under the registerts action id and is appended without a duplicate check.
        FormShowParameter parameter = new FormShowParameter();
        parameter.setShowTitle(false);
        parameter.setShowClose(false);
        parameter.setFormId("ide_register_kingscript");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCloseCallBack(new CloseCallBack(this, BTN_REGISTERTS));
        parameter.setCustomParam("id",id);
        parameter.setCustomParam("bizpagenumber",getFormId());
        parameter.setCustomParam("bizPageId", getView().getFormShowParameter().getParentPageId());
        parameter.setCustomParam("modelType",modelType);
        parameter.setCustomParam("scripttypefilter",getScriptTypeFilter());
        parameter.setCustomParam("fromProFormDesigner",getView().getFormShowParameter().getCustomParam("fromProFormDesigner"));
        parameter.setCustomParam("isPC", getView().getFormShowParameter().getCustomParam("isPC"));
        parameter.setCustomParam("formApType",getView().getFormShowParameter().getCustomParam("_Type_"));
        // bizappid is passed only when non-blank, so the child sees no such key at all rather than
        // an empty value.
        if(StringUtils.isNotBlank(bizAppId)) {
            parameter.setCustomParam("bizappid",bizAppId);
        }
        parameter.setCustomParam(VALUE, SerializationUtils.toJsonString(this.getPluginsFromEntryEntity()));
        this.getView().showForm(parameter);
    }

    /**
     * 根据设计器类型获取脚本引擎类型
     */
    private String getScriptTypeFilter() {
        // An explicit scriptfiltertype wins; afterCreateNewData sets one for report extension and
        // basedata controller properties. Otherwise the three mobile model types give "mobpage",
        // PrintModel gives "printpage" and every other type gives "page". For example,
        // MobileBillFormModel with no filter yields "mobpage".
        String modelType = (String)getView().getFormShowParameter().getCustomParams().get("modelType");
        String scriptTypeFilter = (String)getView().getFormShowParameter().getCustomParams().get("scriptfiltertype");
        if (StringUtils.isBlank(scriptTypeFilter)) {
            if ("MobileFormModel".equals(modelType) || "MobUserGuideFormModel".equals(modelType) || "MobileBillFormModel".equals(modelType)) {
                scriptTypeFilter = "mobpage";
            } else {
                if ("PrintModel".equals(modelType)) {
                    scriptTypeFilter = "printpage";
                } else {
                    scriptTypeFilter = "page";
                }
            }
        }
        return scriptTypeFilter;
    }

    private void registerjs() {
        openPluginJavaScript(BTN_REGISTERJS, BTN_REGISTERJS);
    }

    /**
     * Repeats the filter rules of getScriptTypeFilter inline, so a change to those rules has to be
     * made in both places.
     */
    private void openPluginJavaScript(String sCallBackFlag,String type) {
        String modelType = (String)getView().getFormShowParameter().getCustomParams().get("modelType");
        String scriptTypeFilter = (String)getView().getFormShowParameter().getCustomParams().get("scriptfiltertype");
        String bizAppId = (String)getView().getFormShowParameter().getCustomParams().get("bizappid");
        if (StringUtils.isBlank(scriptTypeFilter)) {
            if ("MobileFormModel".equals(modelType) || "MobUserGuideFormModel".equals(modelType) || "MobileBillFormModel".equals(modelType)) {
                scriptTypeFilter = "mobpage";
            } else {
                if ("PrintModel".equals(modelType)) {
                    scriptTypeFilter = "printpage";
                } else {
                    scriptTypeFilter = "page";
                }
            }
        }
        // Type registerts, sent by the selectts dropdown, gives engine "1" and also passes
        // modelType; registerjs gives "0". In both cases the callback id supplied by itemClick is
        // registerjs.
        String engineType =  BTN_REGISTERTS.equals(type) ? "1" : "0";
         FormShowParameter parameter = new FormShowParameter();
        parameter.setCaption(ResManager
                .getLocaleString("\u9009\u62e9\u811a\u672c", "PluginsPlugin_10", BOS_DESIGNER_PLUGIN)
                .getLocaleValue());
        parameter.setFormId("ide_register_ks_plugin");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCloseCallBack(new CloseCallBack(this, sCallBackFlag));
        parameter.setCustomParam("bizpagenumber",getFormId());
        parameter.setCustomParam("bizPageId", getView().getFormShowParameter().getParentPageId());
        parameter.setCustomParam("engineType", engineType);
        if("1".equals(engineType)) {
            parameter.setCustomParam("modelType", modelType);
        }
        parameter.setCustomParam("scripttypefilter", scriptTypeFilter);
        parameter.setCustomParam("fromProFormDesigner", getView().getFormShowParameter().getCustomParam("fromProFormDesigner"));
        if(StringUtils.isNotBlank(bizAppId)) {
            parameter.setCustomParam("bizappid",bizAppId);
        }
        parameter.setCustomParam(VALUE, SerializationUtils.toJsonString(this.getPluginsFromEntryEntity()));
        this.getView().showForm(parameter);
    }

    /**
     * Resolves the number of the form being designed by trying, in turn, the designer view's
     * "number" parameter, this view's "formId" parameter and the parent form id. A blank result at
     * one step falls through to the next.
     */
    private String getFormId()
    {
        String formId = null;
        PropertyEditHelper propertyEditHelper = new PropertyEditHelper();
        IFormView designerView = propertyEditHelper.getDesignFormView(getView());
        if(designerView != null)
        {
            formId = (String) designerView.getFormShowParameter().getCustomParam("number");
        }

        if(StringUtils.isBlank(formId)) {
            formId = (String) getView().getFormShowParameter().getCustomParam("formId");
        }

        if(StringUtils.isBlank(formId)) {
            formId = getView().getFormShowParameter().getParentFormId();
        }
        return formId;
    }


    /**
     * Deletes the row with focus. A focus row of -1 means no row is selected, and a tip is shown
     * instead.
     */
    private void unRegister() {
        AbstractGrid grid= (AbstractGrid)this.getView().getControl("entryentity");
        int entryRowKey = grid.getEntryState().getFocusRow();
        if(StringUtils.isNotBlank(entryRowKey)&& entryRowKey!=-1){
            this.getModel().deleteEntryRow(PluginsPlugin.ENTRY_KEY, entryRowKey);
        }else {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。","PluginsPlugin_0",BOS_DESIGNER_PLUGIN));
        }
    }

    /**
     * Builds the reply for the parent: item id, meta type and property name echoed from the
     * opening parameters, the rebuilt plugin list with events nested by addEvents, and an empty
     * alias. Each plugin's RowKey is its grid position, which keeps the order when the list is
     * loaded again.
     */
    private void closeAndreturnData() {
        Map<String, Object> para = new HashMap<String, Object>(16);
        para.put("itemId", this.getView().getFormShowParameter().getCustomParams().get("itemId"));
        para.put("metaType", this.getView().getFormShowParameter().getCustomParams().get("metaType"));
        para.put("propertyName", this.getView().getFormShowParameter().getCustomParams().get("propertyName"));
        List<Map<String,Object>> plugins = this.getPluginsFromEntryEntity();
        addEvents(plugins);
        para.put("value", plugins);
        para.put("alias","");
        this.getView().returnDataToParent(para);
        this.getView().close();
    }

    @Override
    public void click(EventObject evt) {
        Button btn = (Button) evt.getSource();
        switch (btn.getKey()) {
            case "ok":
                closeAndreturnData();
                break;
            case "exit":
                this.getView().close();
                break;
            case "vectorap":
            case "labelap":
                // The help URL gets a language suffix: zh-CN for simplified or traditional
                // Chinese, and en-US for every other language.
                String url = DesignerPluginProperty.get("labelap_url");
                String lang = "zh-CN";
                if(!(Lang.get()==Lang.zh_TW||Lang.get()==Lang.zh_CN)){
                    lang = "en-US";
                }
                url = url+lang;
                this.getView().openUrl(url);
                break;
            default:
                break;
        }
    }




    /**
     * Applies only to metadata whose developer type is "2" and that has not opened the relevant
     * plugin registration. The metadata id comes from the first context item, then from itemId,
     * then from the formId number, and is read as entity metadata with form metadata as fallback.
     * If the list already holds a plugin that is not inherited, the registration buttons are
     * hidden; otherwise the whole advconap container is hidden.
     */
    private void lockAddItem() {
        // 设置菜单显隐，针对是开发者、内置单据列表、二开幂等
        String id = "";
        List<Map<String, Object>> item = (List) this.getView().getFormShowParameter().getCustomParam("context");
        // 单据元数据
        if (item != null && !item.isEmpty()) {
            id = (String) item.get(0).get("Id");
        } else {
            // 列表
            id = (String) this.getView().getFormShowParameter().getCustomParam(PluginsPlugin.PARAM_ITEM_ID);
        }

        if (StringUtils.isBlank(id)) {
            id = MetadataDao.getIdByNumber((String) this.getView().getFormShowParameter().getCustomParam("formId"), MetaCategory.Entity);
        }

        if (StringUtils.isBlank(id)) {
            return;
        }

        AbstractMetadata metadata = (AbstractMetadata) MetadataDao.readMeta(id, MetaCategory.Entity);
        if (metadata == null) {
            metadata = (AbstractMetadata) MetadataDao.readMeta(id, MetaCategory.Form);
        }

        if (metadata == null) {
            return;
        }
        Object plugins = this.getView().getFormShowParameter().getCustomParam(PluginsPlugin.VALUE);
        // A plugin counts as current when its Inherit flag is missing or false. Only a list made
        // entirely of inherited plugins, or an empty one, leaves this false; for example, [Inherit
        // true, Inherit absent] gives true.
        boolean isHaveCurrentPlugins = false;
        if (plugins != null) {
            List<Map<String, Object>> pluginsList = (List<Map<String, Object>>)plugins;
            if (pluginsList != null && !pluginsList.isEmpty()) {
                for (Map<String, Object> plugin : pluginsList) {
                    if (plugin.get(PluginsPlugin.PLUGIN_ISINHERIT) == null) {
                        isHaveCurrentPlugins = true;
                        break;
                    } else if ((boolean)plugin.get(PluginsPlugin.PLUGIN_ISINHERIT)) {
                        continue;
                    } else {
                        isHaveCurrentPlugins = true;
                        break;
                    }
                }
            }
        }
        // Without opId the form-plugin rule applies. With opId the operation-plugin rule applies,
        // and only when the operation's ISV is in DesignerUtils.ISV_LIST and differs from the
        // entity's ISV.
        String opId = (String) this.getView().getFormShowParameter().getCustomParam("opId");
        if (StringUtils.isBlank(opId)) {
            // 开发者，单据元数据
            if (StringUtils.equals("2", metadata.getDevType()) && !metadata.isRegisterFormPlugin()) {
                if (isHaveCurrentPlugins) {
                    this.getView().setVisible(Boolean.valueOf(false), new String[] { "register", "registerjs", "registerts" });
                } else {
                    this.getView().setVisible(Boolean.valueOf(false), new String[] { "advconap" });
                }
            }
        } else {
            // 开发者，内置单据列表
            try {
                String formId = MetadataDao.getIdByNumber((String) this.getView().getFormShowParameter().getCustomParam("formId"), MetaCategory.Entity);
                EntityMetadata entityMetadata = (EntityMetadata) MetadataDao.readMeta(formId, MetaCategory.Entity);
                List<Operation> operations = entityMetadata.getRootEntity().getOperations();
                String opIsv = "";
                // If no operation matches opId, opIsv stays empty and the ISV test below runs
                // against the empty string.
                for (Operation operation : operations) {
                    if (StringUtils.equals(opId, operation.getId())) {
                        opIsv = operation.getIsv();
                    }
                }
                if (DesignerUtils.ISV_LIST.contains(opIsv)) {
                    if (!StringUtils.equals(entityMetadata.getIsv(), opIsv)) {
                        if (StringUtils.equals("2", metadata.getDevType()) && !metadata.isRegisterOpPlugin()) {
                            if (isHaveCurrentPlugins) {
                                this.getView().setVisible(Boolean.valueOf(false),
                                        new String[] { "register", "registerjs", "registerts" });
                            } else {
                                this.getView().setVisible(Boolean.valueOf(false),
                                        new String[] { "advconap" });
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // A failed metadata read is logged and leaves every button as afterBindData set
                // it.
                log.info("readMeta error",e);
            }

        }

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Sets scriptfiltertype for two properties before the parameter is cached, so the script
        // filter later picks report extension or basedata controller scripts. For
        // BasedataControllers, the form's extension lock type is read, and speciallock is recorded
        // as locktype; that later locks editing of inherited rows.
        Object propertyName = this.getView().getFormShowParameter().getCustomParams().get("propertyName");
        if (StringUtils.isNotBlank(propertyName) && "ReportPluginExt".equals(propertyName)) {
            this.getView().getFormShowParameter().getCustomParams().put("scriptfiltertype", "ReportPluginExt");
        }

        if (StringUtils.isNotBlank(propertyName) && "BasedataControllers".equals(propertyName)) {
            this.getView().getFormShowParameter().getCustomParams().put("scriptfiltertype", "BaseDataController");
            Object itemId = this.getView().getFormShowParameter().getCustomParam("itemId");
            if (StringUtils.isNotBlank(itemId)) {
                AbstractMetadata abstractMetadata = MetadataDao.readMeta(itemId.toString(), MetaCategory.Form);
                if (abstractMetadata != null) {
                    FormMetadata formMetadata = (FormMetadata) abstractMetadata;
                    ExtLockTypeEnum extLockType = ExtensibleDao.getExtLockType(formMetadata, "Field",
                            formMetadata.getModelType(), null, "BasedataControllers");
                    if (ExtLockTypeEnum.speciallock.equals(extLockType)) {
                        this.getView().getFormShowParameter().getCustomParams().put("locktype", ExtLockTypeEnum.speciallock.toString());
                    }
                }
            }
        }

        // Runs after the custom params above were changed, so the stored show parameter carries
        // scriptfiltertype and locktype for the handlers of later requests.
        this.getView().cacheFormShowParameter();

        // A missing value, or one whose string form is empty, is treated as an empty list. Any
        // other value is cast to a list of plugin maps.
        Object valJson = (Object) new ArrayList();
        Object value = this.getView().getFormShowParameter().getCustomParams().get(VALUE);
        if (value != null && !StringUtils.isEmpty(value.toString())) {
            valJson = value;
        }

        List<Map<String, Object>> plugins = (List<Map<String, Object>>) valJson;
        //保证绑定的数据与元数据保存时的顺序保持一致，显示在用户界面中的顺序才能保持一致
        sortPlugins(plugins);
        DynamicObjectCollection doc = this.getModel().getEntryEntity(PluginsPlugin.ENTRY_KEY);
        // The isinherit column is optional in the grid type. When it is absent, inheritance flags
        // are neither stored here nor read back in getPluginsFromEntryEntity.
        boolean hasIsInheritProp = doc.getDynamicObjectType().getProperties().containsKey(PluginsPlugin.ENTRY_ISINHERIT);
        for (Map<String, Object> plugin : plugins) {
            int rowIndex = this.getModel().createNewEntryRow(PluginsPlugin.ENTRY_KEY);
            this.getModel().setValue(ENTRY_CLASS_NAME, plugin.get(PluginsPlugin.PLUGIN_CLASS_NAME), rowIndex);

            //未设置是否启用时按未启用处理
            if (plugin.get(PluginsPlugin.PLUGIN_ENABLE_NAME) == null) {
                this.getModel().setValue(ENTRY_ENABLE_NAME, false, rowIndex);
            } else {
                this.getModel().setValue(ENTRY_ENABLE_NAME, plugin.get(PluginsPlugin.PLUGIN_ENABLE_NAME), rowIndex);
            }

            this.getModel().setValue(ENTRY_DESCRIPTION_NAME, plugin.get(PluginsPlugin.PLUGIN_DESCRIPTION_NAME), rowIndex);
            this.getModel().setValue(ENTRY_DISPLAYNAME_NAME, plugin.get(PluginsPlugin.PLUGIN_DISPLAYNAME_NAME), rowIndex);
            this.getModel().setValue(ENTRY_TYPE_NAME, plugin.get(PluginsPlugin.PLUGIN_TYPE_NAME), rowIndex);
            this.getModel().setValue(ENTRY_FPK_NAME, plugin.get(PluginsPlugin.PLUGIN_FPK_NAME), rowIndex);
            this.getModel().setValue(ENTRY_BIZAPPID_NAME, plugin.get(PluginsPlugin.PLUGIN_BIZAPPID_NAME), rowIndex);

            if(hasIsInheritProp)
            {
                Object obj = plugin.get(PluginsPlugin.PLUGIN_ISINHERIT);
                if(obj!=null)
                {
                    // Inherited plugins get "0", and their enabled cell is locked on that row, so
                    // only own plugins can be switched on or off. A plugin with no flag is stored
                    // as own, "1".
                    boolean inherit = (boolean)obj;
                    String inheritValue = inherit?"0":"1";
                    this.getModel().setValue(PluginsPlugin.ENTRY_ISINHERIT, inheritValue, rowIndex);
                    if(inherit)
                        this.getView().setEnable(Boolean.valueOf(false),rowIndex,new String[] { PluginsPlugin.ENTRY_ENABLE_NAME });
                    if(inherit && "speciallock".equals(this.getView().getFormShowParameter().getCustomParam("locktype")))
                        this.getView().setEnable(Boolean.valueOf(false),rowIndex,new String[] { PluginsPlugin.ENTRY_ENABLE_NAME });
                }
                else
                {
                    this.getModel().setValue(PluginsPlugin.ENTRY_ISINHERIT, "1", rowIndex);
                }
            }
        }
        // Events are loaded after the plugin rows, from the same sorted list, so event rows follow
        // plugin order.
        loadEvents(plugins);

        PropertyEditHelper propertyEditHelper = new PropertyEditHelper();
        String modelType = propertyEditHelper.getModelType(this.getView());
        boolean eventTabVisible = false;
        // The event tab stays only for top-level bill, base and dynamic form designers. There, the
        // showeventtab parameter decides, and it defaults to visible when absent. Otherwise the
        // control metadata sets vi to 0, which hides the tab.
        if(StringUtils.isBlank(propertyEditHelper.getSubDesignerName(this.getView()))
                && (StringUtils.equalsIgnoreCase(modelType, "BillFormModel")
                || StringUtils.equalsIgnoreCase(modelType, "BaseFormModel")
                || StringUtils.equalsIgnoreCase(modelType, "DynamicFormModel")
        ))
        {
            Boolean showeventtab = (Boolean)this.getView().getFormShowParameter().getCustomParam("showeventtab");
            eventTabVisible = showeventtab==null?true:showeventtab;
        }

        if(!eventTabVisible)
            this.getView().updateControlMetadata(EVENT_TAB, new HashMap<String, Object>() {{ put("vi", 0); }});
    }


    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        // Exactly one of the KingScript and JavaScript registration buttons is shown, chosen by
        // the model type that getModelType resolves.
        String modelType = getModelType();
        if(Plugin.enableRegisterKingScript(modelType))
        {
            this.getView().setVisible(Boolean.TRUE, new String[] { BTN_REGISTERTS });
            this.getView().setVisible(Boolean.FALSE, new String[] { BTN_REGISTERJS });

        } else {
            this.getView().setVisible(Boolean.FALSE, new String[] { BTN_REGISTERTS });
            this.getView().setVisible(Boolean.TRUE, new String[] { BTN_REGISTERJS });
        }
        // hideJava must parse as true for the Java check to run. In that case the register button
        // shows only when Java plugins are not disabled.
        String hideJavaStr = (String) this.getView().getFormShowParameter().getCustomParam("hideJava");
        boolean hideJava = Boolean.parseBoolean(hideJavaStr);
        if (hideJava) {
            boolean disableJavaPlugin = DesignerUtils.isDisableJavaPlugin();
            this.getView().setVisible(!disableJavaPlugin, new String[]{"register"});
        }

        // lockAddItem runs last, so any hiding it does overrides the visibility set above.
        lockAddItem();
    }

    /**
     * Sorts in place by RowKey ascending, with a blank RowKey counted as 0. Collections.sort is
     * stable, so equal keys keep their incoming order; keys [2, absent, 1] end as [absent, 1, 2].
     */
    private void sortPlugins(List<Map<String, Object>> plugins) {
        Collections.sort(plugins, new Comparator<Map<String, Object>>() {
            // 按RowKey升序排序
            @Override
            public int compare(Map<String, Object> o1, Map<String, Object> o2) {
                //RowKey为空时按0处理，避免类型转换异常
                Integer rowkey1=0;
                Integer rowkey2=0;
                if(StringUtils.isNotBlank((o1.get(ROW_KEY_NAME)))){
                    rowkey1 = (Integer) o1.get(ROW_KEY_NAME);

                }
                if(StringUtils.isNotBlank((o2.get(ROW_KEY_NAME)))){
                    rowkey2 = (Integer) o2.get(ROW_KEY_NAME);
                }
                return rowkey1.compareTo(rowkey2);
            }
        });

    }

    /**
     * Opens the editor that matches the plugin type of the focused row. Type 4 opens the
     * KingScript editor in a new window, but only when script running is enabled. Type 1 opens the
     * script plugin editor, and any other or missing type opens the Java registration form. Every
     * editor returns through the "edit" callback, which uses rowKey.
     */
    private void editPlugin() {
        AbstractGrid grid = (AbstractGrid) this.getView().getControl("entryentity");
        int rowKey = grid.getEntryState().getFocusRow();
        // An empty grid, or no focused row (-1), shows a tip and opens nothing.
        if (this.getModel().getEntryRowCount(PluginsPlugin.ENTRY_KEY) <= 0 || rowKey < 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。","PluginsPlugin_0",BOS_DESIGNER_PLUGIN));
            return;
        }

        FormShowParameter parameter = new FormShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        Map<String, Object> currentPlugin = this.getCurrentPlugin(rowKey);
        parameter.setCustomParam("isEdit", "isEdit");
        parameter.setCustomParam("rowKey", rowKey);
        parameter.setCustomParam("plugin", currentPlugin);
        parameter.setCustomParam("formnumber", getFormId());
        parameter.setCustomParam("id", getView().getFormShowParameter().getCustomParam(PARAM_ITEM_ID));
        parameter.setCustomParam("plugins", this.getPluginsFromEntryEntity());
        int type=0;
        if (currentPlugin.get(PluginsPlugin.PLUGIN_TYPE_NAME) != null ) {
            type = (int) currentPlugin.get(PluginsPlugin.PLUGIN_TYPE_NAME);
        }
        switch (type) {
            case 4:
                // TS脚本
                if (!Plugin.enableRunKingScript()) {
                    this.getView().showTipNotification(ResManager.loadKDString("脚本开发平台未启用，暂不支持编辑。","PluginsPlugin_11",BOS_DESIGNER_PLUGIN));
                    return;
                }
                String id = (String)this.getView().getFormShowParameter().getCustomParam(PARAM_ITEM_ID);
                parameter.getOpenStyle().setShowType(ShowType.NewWindow);
                parameter.setCustomParam("id",id);
                parameter.setCustomParam("bizpagenumber",getFormId());
                parameter.setCustomParam("bizPageId",getView().getFormShowParameter().getParentPageId());
                parameter.setCustomParam("scripttypefilter",getScriptTypeFilter());
                parameter.setFormId("ide_register_ts_plugin");
                String bizAppId = (String)getView().getFormShowParameter().getCustomParams().get("bizappid");
                if(StringUtils.isNotBlank(bizAppId)) {
                    parameter.setCustomParam("bizappid",bizAppId);
                }
                // The service app id is looked up from this parameter's own bizappid and
                // bizpagenumber params; the page number was set just above.
                String serviceAppid = TSShowFormUtil.getTSEditerServiceAppid((String) parameter.getCustomParam("bizappid"), (String) parameter.getCustomParam("bizpagenumber"));
                parameter.setCustomParam("ServiceAppId", serviceAppid);
                break;
            case 1:
                parameter.setFormId("ide_edit_ks_plugin");
                break;
            default:
                parameter.setFormId("ide_registerplugin");
                break;

        }

        parameter.setCloseCallBack(new CloseCallBack(this, "edit"));

        this.getView().showForm(parameter);
    }

    /**
     * Indexes the rebuilt list by position, which equals the row index because
     * getPluginsFromEntryEntity numbers rows in order.
     */
    private Map<String, Object> getCurrentPlugin(int rowKey) {
        List<Map<String, Object>> plugins = this.getPluginsFromEntryEntity();

        return plugins.get(rowKey);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        // Matching ignores case. selectts opens the script selection in KingScript mode with the
        // registerjs callback id, so its result is merged like a JavaScript registration.
        // eventdelete is not handled here; tabSelected binds it to the deleteevententry operation.
        String key = evt.getItemKey();
        if (BTN_REGISTER.equalsIgnoreCase(key))
            register();
        else if (BTN_REGISTERJS.equalsIgnoreCase(key))
            registerjs();
        else if (BTN_REGISTERTS.equalsIgnoreCase(key))
            registerTs();
        else if(BTN_SELECTTS.equalsIgnoreCase(key))
            openPluginJavaScript(BTN_REGISTERJS, BTN_REGISTERTS);
        else if (BTN_EDIT.equalsIgnoreCase(key))
            editPlugin();
        else if (BTN_UNREGISTER.equalsIgnoreCase(key))
            unRegister();
        else if (BTN_EVENTADD.equalsIgnoreCase(key))
            eventAdd();
        else if (BTN_EVENTEDIT.equalsIgnoreCase(key))
            eventEdit();
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        if(evt.getRow()<0) {return;}
        // All row buttons are re-enabled first so that restrictions from a previously clicked row
        // do not carry over. setItemsEnable then disables what this row forbids.
        this.getView().setEnable(Boolean.valueOf(true), ITEMS);
        int index = evt.getRow();
        setItemsEnable(index);
    }

    /**
     * An inherited row ("0") disables all row buttons. Under speciallock, a row directly below an
     * inherited row cannot move up, which keeps own plugins after inherited ones. A type 4 plugin
     * in a model that cannot register KingScript also disables all row buttons.
     */
    private void setItemsEnable(int index) {
        if(index<0) {return;}
        String value = (String) this.getModel().getValue(ENTRY_ISINHERIT, index);
        if("0".equals(value)) {
            this.getView().setEnable(Boolean.valueOf(false), ITEMS);
        }

        boolean lockOriginPluginOP = "speciallock".equals(this.getView().getFormShowParameter().getCustomParam("locktype"));

        if("0".equals(value) && lockOriginPluginOP) {
            this.getView().setEnable(Boolean.valueOf(false), ITEMS);
        }

        // Reads the row above: for row 3 it checks row 2, and a "0" there under speciallock blocks
        // moveup.
        String extensible = (String) this.getModel().getValue(ENTRY_ISINHERIT,index-1);
        if("0".equals(extensible) && lockOriginPluginOP){
            this.getView().setEnable(Boolean.valueOf(false),new String[]{BTN_MOVEUP});
        }

        String modelType = getModelType();
        if(!Plugin.enableRegisterKingScript(modelType))
        {
            Map<String, Object> currentPlugin = this.getCurrentPlugin(index);
            int type = 0;
            if (currentPlugin.get(PluginsPlugin.PLUGIN_TYPE_NAME) != null) {
                type = (int) currentPlugin.get(PluginsPlugin.PLUGIN_TYPE_NAME);
            }
            if (4==type) {
                this.getView().setEnable(Boolean.valueOf(false), ITEMS);
            }

        }
    }

    /**
     * After a row is deleted, button state is recomputed for the first selected row. With no
     * selection, the state is left unchanged.
     */
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        EntryGrid entryGrid = (EntryGrid)this.getControl("entryentity");
        int[] selectRows = entryGrid.getSelectRows();
        if(selectRows.length==0) {return;}
        int index = selectRows[0];
        setItemsEnable(index);
    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        // After a move up, moveup is disabled when the row now above the selection is inherited,
        // so an own plugin stops just below the inherited block. A move down always re-enables
        // moveup.
        if("moveentryup".equals(e.getOperateKey()))
        {
            EntryGrid entryGrid = (EntryGrid)this.getControl("entryentity");
            int[] selectRows = entryGrid.getSelectRows();
            int currentRow = selectRows[0];
            String isInherit = (String) this.getModel().getValue(ENTRY_ISINHERIT,currentRow-1);
            if("0".equals(isInherit))
            {
                this.getView().setEnable(Boolean.valueOf(false),new String[]{BTN_MOVEUP});
            }
        }
        else if("moveentrydown".equals(e.getOperateKey()))
        {
            this.getView().setEnable(Boolean.valueOf(true),new String[]{BTN_MOVEUP});
        }
    }

    /**
     * Groups events by plugin class in first-seen order, merging the events of plugins that share
     * a class name into one list. It then adds one event-grid row per event. The event name is
     * looked up from the event id through EventMethodTypes, and expressions are filled only when
     * ParamCondition is a map.
     */
    private void loadEvents(List<Map<String, Object>> plugins) {
        Map<Object, List<Object>> eventListMap = new LinkedHashMap<>();
        for (Map<String, Object> plugin : plugins) {
            // A plugin without an Events key contributes no events.
            List<Object> events = plugin.get(PLUGIN_EVENTS) != null ? (List<Object>)plugin.get(PLUGIN_EVENTS) : new ArrayList<>();
            List<Object> eventList = eventListMap.get(plugin.get(PluginsPlugin.PLUGIN_CLASS_NAME));
            for (Object event : events) {
                if (Objects.isNull(eventList)){
                    eventList = new ArrayList<>();
                }
                eventList.add(event);
            }
            // A class with no events maps to null. putIfAbsent replaces a null mapping, so a later
            // plugin of the same class that has events still records its list.
            eventListMap.putIfAbsent((Object)plugin.get(PluginsPlugin.PLUGIN_CLASS_NAME), eventList);
        }

        for (Map.Entry<Object, List<Object>> entry : eventListMap.entrySet()){
            Object className = entry.getKey();
            List<Object> events = entry.getValue();
            if (Objects.nonNull(events) && !events.isEmpty()) {
                for (Object event : events) {
                    Map<String, Object> eventMap = (Map<String, Object>) event;
                    int rowIndex = this.getModel().createNewEntryRow(PluginsPlugin.ENTRY_EVENT_ENTRY_KEY);
                    this.getModel().setValue(ENTRY_EVENT_CLASS_NAME, className, rowIndex);
                    this.getModel().setValue(ENTRY_EVENT_ID, eventMap.get(PluginsPlugin.PLUGIN_EVENT_ID), rowIndex);
                    EventMethod eventMethod = EventMethodTypes.getEventMethod(String.valueOf(eventMap.get(PluginsPlugin.PLUGIN_EVENT_ID)));
                    this.getModel().setValue(ENTRY_EVENT_NAME, eventMethod.getMethodName(), rowIndex);
                    if (eventMap.get(PLUGIN_EVENT_PARAM_CONDITION) != null && eventMap.get(PLUGIN_EVENT_PARAM_CONDITION) instanceof Map){
                        Map<String, Object> paramMap = (Map<String, Object>)eventMap.get(PLUGIN_EVENT_PARAM_CONDITION);
                        this.getModel().setValue(ENTRY_EVENT_SIMPLE_EXPR, paramMap.get(PluginsPlugin.PLUGIN_EVENT_SIMPLE_EXPR), rowIndex);
                        this.getModel().setValue(ENTRY_EVENT_EXPRESSION, paramMap.get(PluginsPlugin.PLUGIN_EVENT_EXPRESSION), rowIndex);
                    }
                    this.getModel().setValue(ENTRY_EVENT_ACTION, eventMap.get(PluginsPlugin.PLUGIN_EVENT_ACTION), rowIndex);
                    this.getModel().setValue(ENTRY_EVENT_REMARK, eventMap.get(PluginsPlugin.PLUGIN_EVENT_REMARK), rowIndex);
                }
            }
        }
    }

    /**
     * Attaches each event row to every plugin whose ClassName equals the row's classnamecombo,
     * creating the Events list on the first match. Plugins with no matching rows get no Events
     * key. The event grid is re-read for each plugin.
     */
    private void addEvents(List<Map<String,Object>> plugins) {
        for (Map<String,Object> mapPlugin : plugins) {
            for (Map<String, Object> eventMap : getEventsFromEntryEntity()) {
                if (Objects.equals(eventMap.get(PluginsPlugin.ENTRY_EVENT_CLASS_NAME), mapPlugin.get(PluginsPlugin.PLUGIN_CLASS_NAME))) {
                    Object events = mapPlugin.get(PluginsPlugin.PLUGIN_EVENTS);
                    if(Objects.isNull(events)) {
                        events = new ArrayList<>();
                    }

                    ((List<Object>)events).add(eventMap);
                    // putIfAbsent stores the list on the first match only; later matches add to
                    // that same list.
                    mapPlugin.putIfAbsent(PluginsPlugin.PLUGIN_EVENTS,events);
                }
            }
        }
    }

    /**
     * Action defaults to the OVERRIDE name when blank. ParamCondition is written only when the
     * expression is non-blank, so a simple expression alone is not kept. Keys mix grid names
     * (classnamecombo, eventname) and map names (Id, Action, Remark).
     */
    private List<Map<String, Object>> getEventsFromEntryEntity() {
        List<Map<String, Object>> events = new ArrayList<Map<String, Object>>();
        DynamicObjectCollection eventDoc = this.getModel().getEntryEntity(PluginsPlugin.ENTRY_EVENT_ENTRY_KEY);
        if (Objects.nonNull(eventDoc) && !eventDoc.isEmpty()) {
            for (DynamicObject obj : eventDoc) {
                Map<String, Object> eventMap = new HashMap<>(16);
                eventMap.put(PluginsPlugin.ENTRY_EVENT_CLASS_NAME, obj.getString(PluginsPlugin.ENTRY_EVENT_CLASS_NAME));
                eventMap.put(PluginsPlugin.PLUGIN_EVENT_ID, obj.getString(PluginsPlugin.ENTRY_EVENT_ID));
                eventMap.put(PluginsPlugin.ENTRY_EVENT_NAME, obj.getString(PluginsPlugin.ENTRY_EVENT_NAME));
                if (StringUtils.isNotBlank(obj.getString(PluginsPlugin.ENTRY_EVENT_EXPRESSION))){
                    Map<String, Object> paramMap = new HashMap<>();
                    paramMap.put(PLUGIN_EVENT_SIMPLE_EXPR, obj.getString(PluginsPlugin.ENTRY_EVENT_SIMPLE_EXPR));
                    paramMap.put(PluginsPlugin.PLUGIN_EVENT_EXPRESSION, obj.getString(PluginsPlugin.ENTRY_EVENT_EXPRESSION));
                    eventMap.put(PLUGIN_EVENT_PARAM_CONDITION, paramMap);
                }
                eventMap.put(PLUGIN_EVENT_ACTION, StringUtils.isBlank(obj.getString(PluginsPlugin.ENTRY_EVENT_ACTION))?EventAction.OVERRIDE.name():obj.getString(PluginsPlugin.ENTRY_EVENT_ACTION));
                eventMap.put(PLUGIN_EVENT_REMARK, obj.getString(PluginsPlugin.ENTRY_EVENT_REMARK));
                events.add(eventMap);
            }
        }

        return events;
    }

    /**
     * The child returns grid-style keys (eventid, classnamecombo), which are compared here with
     * the Id and classnamecombo of existing rows. A matching pair shows a tip and adds nothing.
     */
    private void addToEventModel(Map<String, Object> eventMap) {
        for (Map<String, Object> eventPluginMap : getEventsFromEntryEntity()) {
            if (Objects.equals(eventMap.get(PluginsPlugin.ENTRY_EVENT_ID), eventPluginMap.get(PluginsPlugin.PLUGIN_EVENT_ID))
                    && Objects.equals(eventMap.get(PluginsPlugin.ENTRY_EVENT_CLASS_NAME), eventPluginMap.get(PluginsPlugin.ENTRY_EVENT_CLASS_NAME))){
                this.getView().showTipNotification(ResManager.loadKDString("不允许重复添加事件。","PluginsPlugin_2", BOS_DESIGNER_PLUGIN));
                return;
            }
        }
        int rowIndex = this.getModel().createNewEntryRow(PluginsPlugin.ENTRY_EVENT_ENTRY_KEY);
        editEventModel(eventMap, rowIndex);
    }

    /**
     * Copies the child's result into the given row. The action is always set to OVERRIDE, whatever
     * the map holds.
     */
    private void editEventModel(Map<String, Object> eventMap, int rowIndex) {
        this.getModel().setValue(ENTRY_EVENT_NAME, eventMap.get(PluginsPlugin.ENTRY_EVENT_NAME), rowIndex);
        this.getModel().setValue(ENTRY_EVENT_ID, eventMap.get(PluginsPlugin.ENTRY_EVENT_ID), rowIndex);
        this.getModel().setValue(ENTRY_EVENT_SIMPLE_EXPR, eventMap.get(PluginsPlugin.ENTRY_EVENT_SIMPLE_EXPR), rowIndex);
        this.getModel().setValue(ENTRY_EVENT_EXPRESSION, eventMap.get(PluginsPlugin.ENTRY_EVENT_EXPRESSION), rowIndex);
        this.getModel().setValue(ENTRY_EVENT_ACTION, EventAction.OVERRIDE.name(), rowIndex);
        this.getModel().setValue(ENTRY_EVENT_CLASS_NAME, eventMap.get(PluginsPlugin.ENTRY_EVENT_CLASS_NAME), rowIndex);
        this.getModel().setValue(ENTRY_EVENT_REMARK, eventMap.get(PluginsPlugin.ENTRY_EVENT_REMARK), rowIndex);
    }

    /**
     * 事件处理-新增事件
     */
    private void eventAdd() {
        // The event form receives the item id, the current plugins and all existing events, and
        // its result returns under the addevent action id.
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("ide_addevent");
        parameter.setCustomParam("id", this.getView().getFormShowParameter().getCustomParam("itemId"));
        parameter.setCustomParam("plugins", this.getPluginsFromEntryEntity());
        List<Map<String, Object>> events = getEventsFromEntryEntity();
        parameter.setCustomParam("events", events);

        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCloseCallBack(new CloseCallBack(this, "addevent"));

        this.getView().showForm(parameter);
    }

    /**
     * 事件处理-编辑事件
     */
    private void eventEdit() {
        // An empty grid or no focus row shows a tip. The focused row indexes the list rebuilt from
        // the grid, which has one entry per row in order, so curevent is that row's event.
        AbstractGrid grid = (AbstractGrid) this.getView().getControl(PluginsPlugin.ENTRY_EVENT_ENTRY_KEY);
        int rowIndex = grid.getEntryState().getFocusRow();
        if (this.getModel().getEntryRowCount(PluginsPlugin.ENTRY_EVENT_ENTRY_KEY) <= 0 || rowIndex < 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择事件。","PluginsPlugin_1",BOS_DESIGNER_PLUGIN));
            return;
        }

        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("ide_addevent");
        parameter.setCustomParam("id", this.getView().getFormShowParameter().getCustomParam("itemId"));
        parameter.setCustomParam("plugins", this.getPluginsFromEntryEntity());
        List<Map<String, Object>> events = getEventsFromEntryEntity();
        parameter.setCustomParam("events", events);
        Map<String, Object> curevent = events.get(rowIndex);
        parameter.setCustomParam("curevent", curevent);
        parameter.setCustomParam("rowIndex", rowIndex);

        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCloseCallBack(new CloseCallBack(this, "editevent"));

        this.getView().showForm(parameter);
    }

    public void tabSelected(TabSelectEvent tabSelectEvent) {
        Toolbar advcontoolbarap = (Toolbar) this.getControl("advcontoolbarap");
        // Removes every key either tab may have added, then adds the set for the selected tab, so
        // switching tabs back and forth never duplicates items.
        advcontoolbarap.deleteControls(new String[]{
                BTN_REGISTER, BTN_REGISTERJS, BTN_EDIT,BTN_MOVEUP,BTN_MOVEDOWN, BTN_UNREGISTER,
                BTN_EVENTADD,BTN_EVENTEDIT, BTN_EVENTDELETE,
                BTN_REGISTERTS,BTN_SELECTTS
        });
        List<Map<String, Object>> items = new ArrayList<>();
        if(EVENT_TAB.equals(tabSelectEvent.getTabKey())){
            items.add(createBarItem(BTN_EVENTADD, Tuple.create(ResManager.loadKDString("新增", "PluginsPlugin_3",BOS_DESIGNER_PLUGIN),"PluginsPlugin_3")));
            items.add(createBarItem(BTN_EVENTEDIT, Tuple.create(ResManager.loadKDString("编辑", "PluginsPlugin_4",BOS_DESIGNER_PLUGIN),"PluginsPlugin_4")));
            // eventdelete carries the deleteevententry operation, so deletion runs as a form
            // operation rather than through itemClick. Likewise, moveup and movedown below carry
            // moveentryup and moveentrydown, which afterDoOperation reacts to.
            items.add(createBarItem(BTN_EVENTDELETE, Tuple.create(ResManager.loadKDString("删除", "PluginsPlugin_5", BOS_DESIGNER_PLUGIN),"PluginsPlugin_5"),  "deleteevententry"));
        }else{
            items.add(createBarItem(BTN_REGISTER, Tuple.create(ResManager.loadKDString("注册", "PluginsPlugin_6", BOS_DESIGNER_PLUGIN),"PluginsPlugin_6")));

            String modelType = getModelType();
            // As in afterBindData, the KingScript button replaces the JavaScript one when the
            // model type allows it.
            if(Plugin.enableRegisterKingScript(modelType)) {
                items.add(createTsBarItem());
            } else {
                items.add(createBarItem(BTN_REGISTERJS, Tuple.create(ResManager.loadKDString("注册脚本", "PluginsPlugin_7",BOS_DESIGNER_PLUGIN),"PluginsPlugin_7")));
            }

            items.add(createBarItem(BTN_EDIT, Tuple.create(ResManager.loadKDString("编辑", "PluginsPlugin_4",BOS_DESIGNER_PLUGIN),"PluginsPlugin_4")));
            items.add(createBarItem(BTN_MOVEUP, Tuple.create(ResManager.loadKDString("上移", "PluginsPlugin_8",BOS_DESIGNER_PLUGIN),"PluginsPlugin_8"), "moveentryup"));
            items.add(createBarItem(BTN_MOVEDOWN, Tuple.create(ResManager.loadKDString("下移", "PluginsPlugin_9",BOS_DESIGNER_PLUGIN),"PluginsPlugin_9"), "moveentrydown"));
            items.add(createBarItem(BTN_UNREGISTER, Tuple.create(ResManager.loadKDString("删除", "PluginsPlugin_5",BOS_DESIGNER_PLUGIN),"PluginsPlugin_5")));
        }
        advcontoolbarap.addControls(items);
    }

    /**
     * name holds the display text and its resource id for ResManager. Only the first operation key
     * is used, and none is set when the varargs are empty.
     */
    private Map<String, Object> createBarItem(String key, Tuple<String, String> name, String... operationKey) {
        AdvConBarItemAp advConBarItemAp = new AdvConBarItemAp();
        advConBarItemAp.setId(key);
        if (operationKey != null && operationKey.length>0) {
            advConBarItemAp.setOperationKey(operationKey[0]);
        }
        advConBarItemAp.setKey(key);
        advConBarItemAp.setName(ResManager.getLocaleString(name.item1, name.item2, BOS_DESIGNER_PLUGIN));
        return advConBarItemAp.createControl();
    }

    /**
     * Builds the registerts button with a selectts dropdown entry. itemClick routes registerts to
     * registerTs and selectts to openPluginJavaScript.
     */
    private Map<String, Object> createTsBarItem() {
        AdvConBarItemAp advConBarItemAp = new AdvConBarItemAp();
        advConBarItemAp.setId(BTN_REGISTERTS);
        advConBarItemAp.setOperationKey(BTN_REGISTERTS);
        advConBarItemAp.setKey(BTN_REGISTERTS);
        advConBarItemAp.setName(ResManager
                .getLocaleString("\u6ce8\u518c\u811a\u672c", "PluginsPlugin_7", BOS_DESIGNER_PLUGIN));
        DropdownItem itemAP = new DropdownItem();
        itemAP.setId(BTN_SELECTTS);
        itemAP.setKey(BTN_SELECTTS);
        itemAP.setOperationKey("");
        itemAP.setTitle(ResManager.getLocaleString("\u9009\u62e9\u811a\u672c", "PluginsPlugin_10", BOS_DESIGNER_PLUGIN));
        advConBarItemAp.getDropdownItems().add(itemAP);
        return advConBarItemAp.createControl();
    }

    /**
     * Write-back plugin editing is always treated as WriteBackRuleModel. Otherwise modelType, then
     * formModelType, then the designer's model type from PropertyEditHelper are tried, each used
     * only when the previous one is blank.
     */
    private String getModelType() {
        String modelType = (String)getView().getFormShowParameter().getCustomParam("modelType");
        String scriptfiltertype = (String)getView().getFormShowParameter().getCustomParam("scriptfiltertype");
        if ("writebackplugin".equalsIgnoreCase(scriptfiltertype)) {
            modelType = "WriteBackRuleModel";
        } else {
            if (StringUtils.isBlank(modelType)) {
                modelType = (String) getView().getFormShowParameter()
                        .getCustomParam("formModelType");
                if(StringUtils.isBlank(modelType))
                {
                    PropertyEditHelper propertyEditHelper = new PropertyEditHelper();
                    modelType = propertyEditHelper.getModelType(this.getView());
                }
            }
        }
        return modelType;
    }
}

/*
 * Backs a sub-designer that edits a bill's list layout, either the PC list or the mobile list, as
 * one JSON property of a parent form designer. loadData takes the stored metadata map and the bill
 * context. It builds or repairs a FormMetadata through createFormMetadata or
 * createMobFormMetadata, opens the designer with the resulting model and caches the context in the
 * page cache. Inherit flags of root form aps and plugins are copied from the stored map onto the
 * re-serialized one. Property editors opened from the designer receive the cached context, and
 * their close callbacks feed filter columns or operation edits back. The OK button validates the
 * design and returns it to the parent as a property-value map.
 */
package kd.bos.designer.property;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dataentity.utils.Uuid8;
import kd.bos.designer.AbstractFormDesignerPlugin;
import kd.bos.designer.ISubDesginer;
import kd.bos.designer.dao.DynamicFormTemplate;
import kd.bos.designer.dao.FormMetadataUtil;
import kd.bos.designer.dao.FormTemplateFactory;
import kd.bos.designer.dao.IFormTemplate;
import kd.bos.devportal.common.util.DesignerMetaType;
import kd.bos.devportal.common.util.DesignerUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.FormDesigner;
import kd.bos.form.control.events.PropertyEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.isv.ISVService;
import kd.bos.metadata.Plugin;
import kd.bos.metadata.dao.EntityMetadataUtil;
import kd.bos.metadata.filter.FastSearchGridViewAp;
import kd.bos.metadata.filter.FilterContainerAp;
import kd.bos.metadata.filter.FilterGridViewAp;
import kd.bos.metadata.filter.SchemeBaseDataFilterColumnAp;
import kd.bos.metadata.filter.SchemeFilterColumnAp;
import kd.bos.metadata.filter.SchemeFilterViewAp;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.ToolbarAp;
import kd.bos.metadata.form.mcontrol.MobAdvFilterPanelAp;
import kd.bos.metadata.form.mcontrol.MobFilterPanelAp;
import kd.bos.metadata.form.mcontrol.MobFilterSortAp;
import kd.bos.metadata.form.mcontrol.MobSortPanelAp;
import kd.bos.metadata.form.mcontrol.MobileSearchAp;
import kd.bos.metadata.list.BillListAp;
import kd.bos.metadata.list.CardRowPanelAp;
import kd.bos.metadata.list.ListCardViewAp;
import kd.bos.metadata.list.ListFormAp;
import kd.bos.metadata.list.ListGridViewAp;
import kd.bos.metadata.list.MobileListFormAp;
import kd.bos.metadata.list.QingViewAp;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.sdk.annotation.SdkPublic;

/**
 * 列表设计器插件
 */
@SdkPublic
public class BillListCDWDesignerPlugin extends AbstractFormDesignerPlugin implements ISubDesginer {

    /**
     * Page-cache key for the JSON-serialized bill context list. loadData writes it, getContext
     * reads it back, and closedCallBack rewrites it after operation edits.
     */
    public static final String PARAM_LISTCONTEXT = "listContext";

    //设计器标识
    private static final String CARDVIEWDESIGNER = "subformdesigner";

    /**
     * Side-bar key of the field tree. The model map uses the same key, so the tree built from the
     * context fills that panel.
     */
    private static final String ENTITY_TREE = "entitytree";

    /**
     * Key of the metadata map inside the designer content that getReturnData serializes and
     * returns.
     */
    private static final String FORM_META = "formmeta";

    /**
     * Flex layout values given to the root form ap of new lists, so children stack in a column and
     * stretch across it.
     */
    private static final String COLUMN = "column";

    private static final String STRETCH = "stretch";

    /**
     * Locale under which every default control name built here is stored; the text itself comes
     * from ResManager.
     */
    private static final String ZH_CN = "zh_CN";

    /**
     * Resource project passed to ResManager.loadKDString for all default names.
     */
    private static final String BOS_DESIGNER_PLUGIN = "bos-designer-plugin";

    /**
     * 代表一个属性标准名称
     **/
    private static final String PROPERTY_NAME = "propertyName";
    /**
     * 获取前台的数据时，_Type_类型的KEY
     */
    private static final String TYPE = "_Type_";
    /**
     * Key of the edited metadata in the map getReturnData returns, and of the payload in
     * closed-callback data.
     */
    private static final String VALUE = "value";
    /**
     * Custom-parameter key under which property editors receive the list context; some editors
     * first have their own context moved to formContext.
     */
    private static final String CONTEXT = "context";
    /**
     * 需要回填继承标识的控件类型
     */
    private static final List<String> INHERIT_AP = Arrays.asList("FormAp", "MobileListFormAp", "MobileBillFormAp");

    /**
     * Control key of the designer that returnData and closedCallBack look up; loadData instead
     * works on the designer passed to it.
     */
    @Override
    protected String getDesignerKey() {
        return CARDVIEWDESIGNER;
    }

    /**
     * Opens the designer: the property name selects mobile or PC, the model map is built and the
     * matching designer model is opened. For PC, the first context entry's Name overwrites the
     * Name of the first stored item, so the list root follows the bill's current name. A value
     * that is not a Map leaves formmeta null, which makes the builders create blank metadata. The
     * context is cached at the end so getContext works for editors opened later.
     */
    public Map<String, Object> loadData(FormDesigner designer, Object context, String propertyName, Object value, String lang) {

        Map<String, Object> formmeta = null, tMap;

        boolean isMob = "MobListMeta".equals(propertyName); //移动端列表元数据属性

        if (value instanceof Map) {
            if (!isMob) {
                Map mapName = (Map) value;
                // The context list must be non-empty here; its first entry describes the bill
                // whose list is being designed.
                String billName = (String) ((Map) ((List) context).get(0)).get("Name");
                ((Map) ((List) mapName.get("Items")).get(0)).put("Name", billName);
                formmeta = mapName;
            } else {
                formmeta = (Map) value;
            }
        }

        if (isMob) {
            // beforeShowPropertyEdit forwards this flag to every property editor; the PC branch
            // never writes it.
            getPageCache().put("isPC", "false");
            tMap = createMobFormMetadata(formmeta, (List) context, lang);
            designer.open("MobileListModel", tMap);
        }
        else {
            tMap = createFormMetadata(formmeta, (List) context, lang);
            designer.open("BillListCardViewModel", tMap);
            String entityId = (String) ((Map) ((List) context).get(0)).get("Id");
            // Sends the designer the property lock information computed for the bill entity as a
            // list; only the PC branch does this.
            designer.sendFieldProsLock(DesignerUtils.getListSpecialPropsExtensible(entityId, this.getView(), DesignerMetaType.LIST));
        }

        // localeItemProps is removed before the model is returned, so it reaches the designer only
        // through the multi-language call; remove yields null when the builders added none.
        designer.sendMulLangProperty((Map<String, Object>) tMap.remove("localeItemProps"));
        designer.resetSideBar(new String[]{ENTITY_TREE, "outline"}); 
        // Cached as JSON after opening. getContext deserializes a new list on each call, so later
        // edits persist only if written back, as closedCallBack does.
        this.getPageCache().put(PARAM_LISTCONTEXT, SerializationUtils.toJsonString(context));
        return tMap;
    }

    /**
     * 创建移动端FormMetadata
     */
    protected Map<String, Object> createMobFormMetadata(Map<String, Object> srcFormmeta, List<Map<String, Object>> context, String lang) {

        // Inherit fixing is switched on in the binder before the stored map is deserialized with
        // it.
        IFormTemplate template = FormTemplateFactory.createTemplate("MobileListModel");
        template.getBinder().setInheritFix(true);

        FormMetadata formMeta = null;
        String name = "";
        String entityId = null;

        // With no context, the blank list's name is formatted from an empty name and the list gets
        // no entity id.
        if (context != null && !context.isEmpty()) {
            Map<String, Object> curItem = context.get(0);
            name = (String) curItem.get("Name");
            entityId = (String) curItem.get("Id");
        }

        // Stored metadata is reused; only a first design starts from a blank layout.
        if (srcFormmeta == null) {
            formMeta = createBlankMobFormMetadata(name, entityId); //创建空白移动端元数据
        }
        else {
            formMeta = (FormMetadata) template.deserializeFromMap(srcFormmeta, null);
            // The index is built here so the getItem lookups below can find controls by id.
            formMeta.createIndex();
        }

        // The search control is ensured first because createMobFilterSortAp looks for a
        // MobileSearchAp at index 1 to decide where it goes. Each insertion is followed by
        // createIndex(true) so the next getItem sees the new control.
        if (formMeta.getItem("mobilesearch") == null) {
            //缺少时补建
            createMobileSearchAp(formMeta);
            formMeta.createIndex(true);
        }
        if (formMeta.getItem("mobfiltersort") == null) {
            //缺少时补建
            createMobFilterSortAp(formMeta);
            formMeta.createIndex(true);
        } else {
            // An existing filter-sort control is kept, but its advanced filter panel id is
            // normalized.
            this.updateMobAdvFilterPanelAp(formMeta.getItem("mobfiltersort"));
        }

        // The list control always gets the current bill id, whether the metadata was stored or
        // blank.
        BillListAp billListAp = (BillListAp) formMeta.getItem("_BillList_");
        if (billListAp != null) {
            billListAp.setEntityId(entityId);
        }

        formMeta.getRootAp().setLanguage(lang);

        Map<String, Object> tMap = new HashMap<>(8);
        // The entity tree is marked read-only and built from the whole context list.
        tMap.put("entityreadonly", true);
        tMap.put("entitytree", EntityMetadataUtil.getMoblistFieldTree(context));

        tMap.put("id", formMeta.getId());
        tMap.put("ui", formMeta.builderDesgnerControls());
        tMap.put("billentityid", entityId);

        // Reads the content of the control keyed formdesigner to carry over its devType and its
        // EnableGlobalExtLimits flag.
        Map<String, Object> formDesigner = ((FormDesigner) this.getView().getControl("formdesigner")).getContent();

        // Inherit flags are copied from the stored map onto the freshly serialized one, matched by
        // item id and by plugin class name. A null result becomes an empty map, so the puts below
        // always have a target.
        Map<String, Object> newFormMeta = this.fillBackFormApAndPluginInherit(srcFormmeta, template.serializeToMap(formMeta));
        if (newFormMeta == null) {
            newFormMeta = new HashMap<>(16);
        }

        if (formDesigner != null && StringUtils.isNotBlank(formDesigner.get("devType"))) {
            newFormMeta.put("DevType", formDesigner.get("devType"));
        }

        // Only a Boolean flag is copied. This reads the formmeta entry of the designer content, so
        // that entry must exist whenever the content does.
        if (formDesigner != null && ((Map) formDesigner.get("formmeta")).get("EnableGlobalExtLimits") instanceof Boolean) {
            newFormMeta.put("EnableGlobalExtLimits", ((Map) formDesigner.get("formmeta")).get("EnableGlobalExtLimits"));
        }

        // 记录开发商信息
        String pageIsv = "";
        // Looks up the bill's form metadata row by entityId as primary key and stores its isv
        // field, or an empty string when no row is found.
        DynamicObject object = BusinessDataServiceHelper.loadSingleFromCache(entityId, "bos_formmeta", "isv");
        if (object != null) {
            pageIsv = object.getString("isv");
        }
        newFormMeta.put("Isv", pageIsv);

        tMap.put("formmeta", newFormMeta);
        tMap.put("islayout", true);
        tMap.put("isPC", false); // true为PC端 false为移动端
        // isv carries the id from the current ISV info, separate from the bill's Isv stored in the
        // metadata map above.
        tMap.put("isv", ISVService.getISVInfo().getId());
        // When the cached localeItems JSON has a list under form, restoreLang runs on formMeta and
        // Height and Width of every control are extracted. Because ui and formmeta were already
        // produced, only localeItemProps carries anything read from formMeta after restoreLang.
        String localeItemsStr = getPageCache().get("localeItems");
        if (StringUtils.isNotBlank(localeItemsStr)) {
            Map<String, Object> localeItemMap = SerializationUtils.fromJsonString(localeItemsStr, Map.class);
            Object formLocaleItems = localeItemMap.get("form");
            if (formLocaleItems instanceof List) {

                restoreLang(formMeta, (List) formLocaleItems, lang);
                Map<String, Map<String, Object>> localeItemProps = extractControlAttribute(ControlAp.class, formMeta.getItems(), Arrays.asList("Height", "Width"));
                tMap.put("localeItemProps", localeItemProps);
            }
        }
        return tMap;
    }

    /**
     * 创建新的移动列表
     * @param name 名称
     * @param entityId 页面实体的id
     */
    public FormMetadata createBlankMobFormMetadata(String name, String entityId) {

        // Items end up in this order: form root, search, filter-sort, its filter, sort and
        // advanced panels, the list, its card view and one card row. Parent ids link them, and the
        // top-level controls hang off the metadata id.
        FormMetadata formMeta = new FormMetadata();

        //Form
        MobileListFormAp formAp = createMobListFormAp();
        formAp.setDirection(COLUMN);
        formAp.setAlignItems(STRETCH);
        // Every new mobile list starts with these fixed list and F7 list form ids and a Modal show
        // type.
        formAp.setListFormId("bos_moblist");
        formAp.setF7ListFormId("bos_moblistmodalf7");
        formAp.setShowType("Modal");
        formMeta.getItems().add(formAp);

        //FormMeta
        formMeta.setId(DBServiceHelper.genStringId());
        formMeta.setKey(CARDVIEWDESIGNER);
        formMeta.setModelType("MobileListModel");

        //MobSearch
        this.createMobileSearchAp(formMeta);
        //MobFilterSort
        this.createMobFilterSortAp(formMeta);

        //BillList
        BillListAp bl = new BillListAp();
        // _BillList_ is the fixed id that createMobFormMetadata and createFormMetadata look up to
        // refresh the entity id.
        bl.setId("_BillList_");
        bl.setKey("_BillList_");
        bl.setParentId(formMeta.getId());
        // Inserts the bill name into a localized pattern; the metadata reuses the same
        // LocaleString as its own name.
        bl.setName(new LocaleString(ZH_CN, String.format(ResManager.loadKDString("%s移动列表", "BillListCDWDesignerPlugin_17", BOS_DESIGNER_PLUGIN), name)));
        bl.setEntityId(entityId);
        formMeta.getItems().add(bl);
        formMeta.setName(bl.getName());

        // 卡片视图
        ListCardViewAp cw = new ListCardViewAp();
        cw.setId("cardview");
        cw.setKey("cardview");
        cw.setParentId(bl.getId());
        cw.setName(new LocaleString(ZH_CN, ResManager.loadKDString("卡片视图", "BillListCDWDesignerPlugin_2", BOS_DESIGNER_PLUGIN)));
        formMeta.getItems().add(cw);

        //create 卡片一行面板
        CardRowPanelAp cwr = new CardRowPanelAp();
        // Unlike the list and card view, which use fixed ids, the card row gets a generated id.
        cwr.setId(DBServiceHelper.genStringId());
        cwr.setKey("cardviewrow");
        cwr.setName(new LocaleString(ZH_CN, ResManager.loadKDString("卡片", "BillListCDWDesignerPlugin_3", BOS_DESIGNER_PLUGIN)));
        cwr.setParentId(cw.getId());
        formMeta.getItems().add(cwr);

        // The index is rebuilt once all controls exist, before the JS plugin is attached to the
        // root.
        formMeta.createIndex(true);
        // Adds a designer JS plugin only when the page cache marks this designer as opened from
        // another designer.
        this.addJsPlugin(formAp, "_moblist_");
        return formMeta;
    }

    /**
     * 添加js插件
     */
    private void addJsPlugin(FormAp formAp, String classNamePrefix) {
        // Blank builders can run without a view or page cache; then nothing is added.
        if (this.getView() == null || this.getPageCache() == null) {
            return;
        }
        String fromDesigner = this.getPageCache().get("fromDesigner");
        // fromDesigner must be present and parse to true.
        if (StringUtils.isNotBlank(fromDesigner) && Boolean.parseBoolean(fromDesigner)) {
            Plugin designJsPlugin = new Plugin();
            if (formAp.getJsPlugins() == null) {
                formAp.setJsPlugins(new ArrayList<>(1));
            }
            // The row key is the plugin's position in the list: with one plugin already present,
            // the new one gets row key 1.
            designJsPlugin.setRowKey(formAp.getJsPlugins().size());
            designJsPlugin.setEnabled(true);
            designJsPlugin.setFpk(Uuid8.generateShortUuid());
            String formId = this.getView().getPageCache().get("formmetaId");
            // Joins the cached formmetaId, the prefix and the short uuid: for formmetaId X and
            // prefix _list_ the name is X_list_ followed by the uuid.
            String className = formId + classNamePrefix + designJsPlugin.getFpk();
            designJsPlugin.setClassName(className);
            // Source number and name come from the root form ap the plugin is attached to.
            designJsPlugin.setSourceNumber(formAp.getKey());
            designJsPlugin.setSourceName(formAp.getName());
            formAp.getJsPlugins().add(designJsPlugin);
        }
    }

    /**
     * MobFilterSortAp
     */
    private void createMobFilterSortAp(FormMetadata formMeta) {
        // The control is inserted just after the search control, or else just after the list. Its
        // three panels are appended at the end of the item list and are linked to it only by
        // parent id.
        MobFilterSortAp mobFilterSortAp = new MobFilterSortAp();
        mobFilterSortAp.setId("mobfiltersort");
        mobFilterSortAp.setKey("mobfiltersort");
        mobFilterSortAp.setParentId(formMeta.getId());
        mobFilterSortAp.setName(new LocaleString(ZH_CN, ResManager.loadKDString("移动筛选排序控件", "BillListCDWDesignerPlugin_18", BOS_DESIGNER_PLUGIN)));
        //当有快捷搜索的时候，这里插入为第三个控件
        if (formMeta.getItems().size() > 1 && formMeta.getItems().get(1) instanceof MobileSearchAp) {
            // Example: items [form, search, list] become [form, search, filtersort, list].
            formMeta.getItems().add(2, mobFilterSortAp);
        } else if (!formMeta.getItems().isEmpty() && formMeta.getItems().get(1) instanceof BillListAp) {
            // Without search, items [form, list] become [form, filtersort, list].
            formMeta.getItems().add(1, mobFilterSortAp);
        }else {
            formMeta.getItems().add(mobFilterSortAp);
        }
        //MobFilterPanel
        MobFilterPanelAp mobFilterPanelAp = new MobFilterPanelAp();
        mobFilterPanelAp.setId("mobfilterpanel");
        mobFilterPanelAp.setKey("mobfilterpanel");
        // All three panels take the filter-sort id as parent, which is how the designer nests
        // them.
        mobFilterPanelAp.setParentId(mobFilterSortAp.getId());
        mobFilterPanelAp.setName(new LocaleString(ZH_CN, ResManager.loadKDString("移动过滤项", "BillListCDWDesignerPlugin_19", BOS_DESIGNER_PLUGIN)));
        formMeta.getItems().add(mobFilterPanelAp);
        //MobSortPanel
        MobSortPanelAp mobSortPanelAp = new MobSortPanelAp();
        mobSortPanelAp.setId("mobsortpanel");
        mobSortPanelAp.setKey("mobsortpanel");
        mobSortPanelAp.setParentId(mobFilterSortAp.getId());
        mobSortPanelAp.setName(new LocaleString(ZH_CN, ResManager.loadKDString("移动排序项", "BillListCDWDesignerPlugin_20", BOS_DESIGNER_PLUGIN)));
        formMeta.getItems().add(mobSortPanelAp);
        //MobAdvancedFilterPanel
        MobAdvFilterPanelAp mobAdvancedFilterPanelAp = new MobAdvFilterPanelAp();
        mobAdvancedFilterPanelAp.setId("mobadvfilterpanel");
        mobAdvancedFilterPanelAp.setKey("mobadvfilterpanel");
        mobAdvancedFilterPanelAp.setParentId(mobFilterSortAp.getId());
        mobAdvancedFilterPanelAp.setName(new LocaleString(ZH_CN, ResManager.loadKDString("高级筛选面板", "BillListCDWDesignerPlugin_21", BOS_DESIGNER_PLUGIN)));
        formMeta.getItems().add(mobAdvancedFilterPanelAp);
    }

    /**
     * 创建移动端快捷搜索
     */
    private void createMobileSearchAp(FormMetadata formMeta) {
        MobileSearchAp fSearchGridViewAp = new MobileSearchAp();
        fSearchGridViewAp.setId("mobilesearch");
        fSearchGridViewAp.setKey("mobilesearch");
        fSearchGridViewAp.setParentId(formMeta.getId());
        fSearchGridViewAp.setName(new LocaleString(ZH_CN, ResManager.loadKDString("移动搜索控件", "BillListCDWDesignerPlugin_0", BOS_DESIGNER_PLUGIN)));
        // Inserted at index 1, right after the root form ap; List.add requires the items list to
        // hold at least that root already.
        formMeta.getItems().add(1, fSearchGridViewAp);
    }

    /**
     * Gives the first advanced filter panel among the filter-sort control's children the fixed id
     * mobadvfilterpanel and repoints that panel's children to it, so lookups by that id succeed.
     * It stops at the first MobAdvFilterPanelAp found, whether or not it needed a change, and does
     * nothing when there is none. The cast requires item to be a MobFilterSortAp.
     */
    private void updateMobAdvFilterPanelAp(ControlAp<?> item) {
        MobFilterSortAp mobFilterSortAp = (MobFilterSortAp) item;
        List<ControlAp<?>> items = mobFilterSortAp.getItems();
        for (ControlAp<?> ap : items) {
            if (ap instanceof MobAdvFilterPanelAp) {
                if (StringUtils.equals("mobadvfilterpanel", ap.getId())) {//id已一致，无需修正
                    return;
                }
                MobAdvFilterPanelAp mobAdvFilterPanelAp = (MobAdvFilterPanelAp) ap;
                mobAdvFilterPanelAp.setId("mobadvfilterpanel"); //修正id及其子控件的父id
                List<ControlAp<?>> fieldList = mobAdvFilterPanelAp.getItems();
                for (ControlAp<?> controlAp : fieldList) {
                    controlAp.setParentId("mobadvfilterpanel");
                }
                return;
            }
        }
    }

    /**
     * 创建移动端FormAp
     */
    private MobileListFormAp createMobListFormAp() {
        return new MobileListFormAp();
    }

    /**
     * 创建FormMetadata
     */
    protected Map<String, Object> createFormMetadata(Map<String, Object> srcFormmeta, List<Map<String, Object>> context, String lang) {

        // Stored PC metadata is deserialized with a DynamicFormModel template, and inherit fixing
        // is enabled first as on mobile.
        IFormTemplate template = new DynamicFormTemplate("DynamicFormModel");
        template.getBinder().setInheritFix(true);

        FormMetadata formMeta = null;
        String name = "";
        String entityId = null;

        if (context != null && !context.isEmpty()) {
            Map<String, Object> curItem = context.get(0);
            name = (String) curItem.get("Name");
            entityId = (String) curItem.get("Id");
        }

        if (srcFormmeta == null) {
            formMeta = createBlankFormMetadata(name, entityId); //创建空白元数据
        } else {
            formMeta = (FormMetadata) template.deserializeFromMap(srcFormmeta, null);
            formMeta.createIndex();

            // The root layout of stored PC lists is always forced to an unwrapped, stretched
            // column, overriding the saved values.
            FormAp fm = formMeta.getRootAp();
            fm.setDirection("column");
            fm.setWrap(false);
            fm.setAlignItems("stretch");

            // A missing filter container is inserted at index 1. createFilter has already appended
            // its three views at the end of the items, and createIndex(true) makes them findable.
            // An existing container only gets its entity id refreshed.
            FilterContainerAp filterContainerAp = (FilterContainerAp) formMeta.getItem("_FilterContainer_");
            if (filterContainerAp == null) {
                formMeta.getItems().add(1, this.createFilter(formMeta, entityId, name));
                formMeta.createIndex(true);
            } else {
                filterContainerAp.setEntityId(entityId);
            }

            BillListAp billListAp = (BillListAp) formMeta.getItem("_BillList_");
            if (billListAp != null) {
                billListAp.setEntityId(entityId);
            }

            // Example: when index 1 holds the container, [form, container, list] becomes [form,
            // container, toolbar, list].
            if (formMeta.getItem("_toolbar_") == null) {
                formMeta.getItems().add(2, this.createToolbar(formMeta));
                formMeta.createIndex(true);
            }
        }

        Map<String, Object> tMap = new HashMap<>(8);
        formMeta.getRootAp().setLanguage(lang);

        tMap.put("entityreadonly", true);
        // The PC field tree is built by getlistFieldTree from the same context.
        tMap.put(ENTITY_TREE, EntityMetadataUtil.getlistFieldTree(context));
        tMap.put("id", formMeta.getId());
        tMap.put("ui", formMeta.builderDesgnerControls());
        tMap.put("billentityid", entityId);

        // Carries over devType, EnableGlobalExtLimits and the bill's vendor exactly as
        // createMobFormMetadata does.
        Map<String, Object> formDesigner = ((FormDesigner) this.getView().getControl("formdesigner")).getContent();

        Map<String, Object> newFormMeta = this.fillBackFormApAndPluginInherit(srcFormmeta, template.serializeToMap(formMeta));
        if (newFormMeta == null) {
            newFormMeta = new HashMap<>(16);
        }

        if (formDesigner != null && StringUtils.isNotBlank(formDesigner.get("devType"))) {
            newFormMeta.put("DevType", formDesigner.get("devType"));
        }

        if (formDesigner != null && ((Map) formDesigner.get("formmeta")).get("EnableGlobalExtLimits") instanceof Boolean) {
            newFormMeta.put("EnableGlobalExtLimits", ((Map) formDesigner.get("formmeta")).get("EnableGlobalExtLimits"));
        }

        // 记录开发商信息
        String pageIsv = "";
        DynamicObject object = BusinessDataServiceHelper.loadSingleFromCache(entityId, "bos_formmeta", "isv");
        if (object != null) {
            pageIsv = object.getString("isv");
        }
        newFormMeta.put("Isv", pageIsv);

        tMap.put("formmeta", newFormMeta);
        tMap.put("islayout", true);
        tMap.put("isPC", true); // true为PC端 false为移动端
        tMap.put("isv", ISVService.getISVInfo().getId());
        // Only the PC model reports metaType, taken from the designer content's modelType when it
        // is not blank.
        if (formDesigner != null && StringUtils.isNotBlank(formDesigner.get("modelType"))) {
            tMap.put("metaType", formDesigner.get("modelType"));
        }
        //恢复多语言信息
        String localeItemsStr = getPageCache().get("localeItems");
        if (StringUtils.isNotBlank(localeItemsStr)) {
            Map<String, Object> localeItemMap = SerializationUtils.fromJsonString(localeItemsStr, Map.class);
            Object formLocaleItems = localeItemMap.get("form");
            if (formLocaleItems instanceof List) {

                restoreLang(formMeta, (List) formLocaleItems, lang);
                Map<String, Map<String, Object>> localeItemProps = extractControlAttribute(ControlAp.class, formMeta.getItems(), Arrays.asList("Height", "Width"));
                tMap.put("localeItemProps", localeItemProps);
            }
        }
        return tMap;
    }

    /**
     * 回填继承信息
     * @param originMeta 旧数据
     * @param needFillMeta 生成的新数据
     */
    private Map<String, Object> fillBackFormApAndPluginInherit(Map<String, Object> originMeta, Map<String, Object> needFillMeta) {
        // Form-level flags are filled first, and the plugin pass then works on the same map; both
        // passes change needFillMeta in place and return it.
        Map<String, Object> r = this.fillBackFormApInherit(originMeta, needFillMeta);
        return fillBackPluginInheritProperty(originMeta, r);
    }


    /**
     * 回填元数据的继承信息
     */
    private Map<String, Object> fillBackFormApInherit(Map<String, Object> originMeta, Map<String, Object> needFillMeta) {

        // With an empty source there is nothing to copy, and with an empty target nothing to fill,
        // so the target is returned unchanged.
        if (null == originMeta || originMeta.isEmpty() || null == needFillMeta || needFillMeta.isEmpty()) {
            return needFillMeta;
        }

        List<Map<String, Object>> items = (List<Map<String, Object>>) needFillMeta.get("Items");
        if (null == items) {
            return needFillMeta;
        }

        // Only FormAp, MobileListFormAp and MobileBillFormAp items carrying a Boolean Inherit
        // contribute, so flags of other controls are never copied.
        Map<String, Boolean> inheritMap = getMetaInheritMap(originMeta);

        for (Map<String, Object> item : items) {
            String id = (String) item.get("Id");
            // Example: a source item {Id: a, _Type_: FormAp, Inherit: true} sets Inherit true on
            // the target item with Id a; target items with other ids keep their own value.
            if (StringUtils.isNotBlank(id) && inheritMap.containsKey(id)) {
                item.put("Inherit", inheritMap.get(id));
            }
        }

        return needFillMeta;
    }

    /**
     * 获取元数据的继承信息
     */
    private Map<String, Boolean> getMetaInheritMap(Map<String, Object> meta) {

        Map<String, Boolean> inheritMap = new HashMap<>();
        if (null == meta || meta.isEmpty()) {
            return inheritMap;
        }

        List<Map<String, Object>> items = (List<Map<String, Object>>) meta.get("Items");
        if (null == items || items.isEmpty()) {
            return inheritMap;
        }

        // A repeated id keeps the flag of its last item, because put overwrites.
        items.stream().forEach(item -> {
            String id = (String) item.get("Id");
            Boolean inherit = (Boolean) item.get("Inherit");
            if (StringUtils.isNotBlank(id) && null != inherit && INHERIT_AP.contains(item.get(TYPE))) {
                inheritMap.put(id, inherit);
            }
        });

        return inheritMap;
    }

    /**
     * 回填插件的继承信息
     */
    @SuppressWarnings("unchecked")
    private Map<String, Object> fillBackPluginInheritProperty(Map<String, Object> originMeta, Map<String, Object> needFillMeta) {

        if (originMeta == null || originMeta.isEmpty()) {
            return needFillMeta;
        }

        if (originMeta == null || originMeta.isEmpty() || needFillMeta == null || needFillMeta.isEmpty()) {
            return needFillMeta;
        }

        // Only the plugins of the first item in each map, the root form ap, take part.
        List<Map<String, Object>> originItems = (List<Map<String, Object>>) originMeta.get("Items");
        List<Map<String, Object>> needFillItems = (List<Map<String, Object>>) needFillMeta.get("Items");

        if (originItems == null || originItems.isEmpty() || needFillItems == null || needFillItems.isEmpty()) {
            return needFillMeta;
        }

        if (originItems.get(0) == null || needFillItems.get(0) == null) {
            return needFillMeta;
        }

        // With no source plugins the map stays empty, and fillPluginInherit then changes nothing.
        Map<String, Boolean> inheritMap = new HashMap<>(16);
        Map<String, Object> content = originItems.get(0);

        List<Map<String, Object>> plugins = (List<Map<String, Object>>) content.get("Plugins");
        if (plugins != null && !plugins.isEmpty()) {
            inheritMap = getPluginInheritMap(plugins);
        }

        fillPluginInherit(needFillMeta, inheritMap);

        return needFillMeta;
    }

    /**
     * Maps each plugin class name to its Boolean Inherit flag, skipping blank names and missing
     * flags; a repeated class name keeps its last flag. Null input gives an empty map.
     */
    private Map<String, Boolean> getPluginInheritMap(List<Map<String, Object>> plugins) {
        Map<String, Boolean> inheritMap = new HashMap<>();
        if (plugins == null) {
            return inheritMap;
        }

        for (Map<String, Object> plugin : plugins) {
            String className = (String) plugin.get("ClassName");
            Boolean inherit = (Boolean) plugin.get("Inherit");

            if (StringUtils.isNotBlank(className) && inherit != null) {
                inheritMap.put(className, inherit);
            }
        }
        return inheritMap;
    }

    /**
     * Sets Inherit on each plugin of the first item whose class name has an entry and leaves the
     * others untouched. It returns early when the map, its items or the first item's plugins are
     * missing. The items list must be non-empty, which the caller checks.
     */
    private void fillPluginInherit(Map<String, Object> meta, Map<String, Boolean> inheritMap) {

        if (meta == null) {
            return;
        }

        List<Map<String, Object>> items = (List<Map<String, Object>>) meta.get("Items");
        if (items == null) {
            return;
        }

        List<Map<String, Object>> plugins = (List<Map<String, Object>>) items.get(0).get("Plugins");
        if (plugins == null) {
            return;
        }

        for (Map<String, Object> plugin : plugins) {
            String className = (String) plugin.get("ClassName");
            if (StringUtils.isNotBlank(className) && inheritMap.containsKey(className)) {
                plugin.put("Inherit", inheritMap.get(className));
            }
        }
    }

    /**
     * 创建新的列表元数据
     *
     * @param name 对应实体名
     */
    public FormMetadata createBlankFormMetadata(String name, String entityId) {

        // Item order: root, the filter's three views, the filter container, toolbar, list, grid
        // view, card view, Qing view and one card row. createFilter appends the views before the
        // container itself is added.
        FormMetadata formMeta = new FormMetadata();

        ListFormAp formAp = this.createListFormAp();
        formAp.setDirection(COLUMN);
        formAp.setAlignItems(STRETCH);
        formMeta.getItems().add(formAp);
        // The id is set before createFilter and createToolbar run, because they copy it as their
        // parent id.
        formMeta.setId(DBServiceHelper.genStringId());
        formMeta.setKey(CARDVIEWDESIGNER);
        formMeta.setModelType("BillListCardViewModel");

        //添加筛选面板
        formMeta.getItems().add(createFilter(formMeta, entityId, name));
        //添加工具条
        formMeta.getItems().add(createToolbar(formMeta));

        //BillList
        BillListAp bl = new BillListAp();
        bl.setId("_BillList_");
        bl.setKey("_BillList_");
        bl.setParentId(formMeta.getId());
        bl.setName(new LocaleString(ZH_CN, String.format(ResManager.loadKDString("%s列表", "BillListCDWDesignerPlugin_22", BOS_DESIGNER_PLUGIN), name)));
        bl.setEntityId(entityId);
        bl.setQueryType("1");
        formMeta.getItems().add(bl);
        formMeta.setName(bl.getName());

        //GridView
        ListGridViewAp gw = new ListGridViewAp();
        gw.setId("gridview");
        gw.setKey("gridview");
        gw.setParentId(bl.getId());
        gw.setName(new LocaleString(ZH_CN, ResManager.loadKDString("表格视图", "BillListCDWDesignerPlugin_5", BOS_DESIGNER_PLUGIN)));
        formMeta.getItems().add(gw);

        //CardView
        ListCardViewAp cw = new ListCardViewAp();
        cw.setId("cardview");
        cw.setKey("cardview");
        cw.setParentId(bl.getId());
        cw.setName(new LocaleString(ZH_CN, ResManager.loadKDString("卡片视图", "BillListCDWDesignerPlugin_2", BOS_DESIGNER_PLUGIN)));
        cw.setLayoutStyle(2);
        cw.setAlignContent("flex-start");
        formMeta.getItems().add(cw);

        //QingView
        QingViewAp qw = new QingViewAp();
        qw.setId("qingview");
        qw.setKey("qingview");
        qw.setParentId(bl.getId());
        qw.setName(new LocaleString(ZH_CN, ResManager.loadKDString("轻分析视图", "BillListCDWDesignerPlugin_23", BOS_DESIGNER_PLUGIN)));
        formMeta.getItems().add(qw);

        //create 卡片一行面板
        CardRowPanelAp cwr = new CardRowPanelAp();
        cwr.setId(DBServiceHelper.genStringId());
        cwr.setKey("cardviewrow");
        cwr.setName(new LocaleString(ZH_CN, ResManager.loadKDString("卡片", "BillListCDWDesignerPlugin_3", BOS_DESIGNER_PLUGIN)));
        cwr.setParentId(cw.getId());
        formMeta.getItems().add(cwr);
        formMeta.createIndex(true);

        this.addJsPlugin(formAp, "_list_");
        if (this.getView() != null) {
            // Records in the page cache that this plugin created a blank list; this happens only
            // when a view exists.
            this.getView().getPageCache().put("pluginCreateBlankListMeta", "true");
        }
        return formMeta;
    }

    /**
     * 创建ListFormAp
     */
    protected ListFormAp createListFormAp() {
        // Overridable hook from which createBlankFormMetadata takes its root form ap.
        return new ListFormAp();
    }

    /**
     * 是否新的过滤条样式
     */
    protected boolean isNewFilter() {
        // Overridable flag passed to setNewFilter on the common filter view whenever createFilter
        // builds a container.
        return true;
    }

    /**
     * Builds the filter container with fixed id _FilterContainer_, grow 0 and a name from the
     * bill-name list pattern. As a side effect it appends the container's quick search, common
     * filter and scheme filter views to the item list. The caller must add the returned container
     * itself.
     */
    private FilterContainerAp createFilter(FormMetadata formMeta, String entityId, String name) {
        FilterContainerAp fContainerAp = new FilterContainerAp();
        fContainerAp.setId("_FilterContainer_");
        fContainerAp.setKey("_FilterContainer_");
        fContainerAp.setParentId(formMeta.getId());
        fContainerAp.setName(new LocaleString(ZH_CN, new LocaleString(ZH_CN, String.format(ResManager.loadKDString("%s列表", "BillListCDWDesignerPlugin_22", BOS_DESIGNER_PLUGIN), name))));
        fContainerAp.setGrow(0);

        FastSearchGridViewAp fSearchGridViewAp = new FastSearchGridViewAp();
        fSearchGridViewAp.setId("fastsearchgridview");
        fSearchGridViewAp.setKey("fastsearchgridview");
        fSearchGridViewAp.setParentId(fContainerAp.getId());
        fSearchGridViewAp.setName(new LocaleString(ZH_CN, ResManager.loadKDString("快捷搜索视图", "BillListCDWDesignerPlugin_6", BOS_DESIGNER_PLUGIN)));
        formMeta.getItems().add(fSearchGridViewAp);

        FilterGridViewAp fw = new FilterGridViewAp();
        fw.setId("filtergridview");
        fw.setKey("filtergridview");
        fw.setParentId(fContainerAp.getId());
        fw.setName(new LocaleString(ZH_CN, ResManager.loadKDString("常用过滤视图", "BillListCDWDesignerPlugin_7", BOS_DESIGNER_PLUGIN)));
        fw.setNewFilter(this.isNewFilter());
        formMeta.getItems().add(fw);

        SchemeFilterViewAp schemeFilterViewAp = new SchemeFilterViewAp();
        schemeFilterViewAp.setId("schemefilterview");
        schemeFilterViewAp.setKey("schemefilterview");
        schemeFilterViewAp.setParentId(fContainerAp.getId());
        schemeFilterViewAp.setName(new LocaleString(ZH_CN, ResManager.loadKDString("方案过滤视图", "BillListCDWDesignerPlugin_8", BOS_DESIGNER_PLUGIN)));
        formMeta.getItems().add(schemeFilterViewAp);
        return fContainerAp;
    }


    /**
     * 定制工具条的创建过程
     * @param formMeta 元数据
     * @param parentId 工具条id
     */
    protected void createToolbarItems(FormMetadata formMeta, String parentId) {
    }

    /**
     * Creates the toolbar with fixed id _toolbar_ under the metadata root, then passes that id to
     * the createToolbarItems hook, which does nothing unless overridden; any items it adds should
     * use that id as parent.
     */
    private ToolbarAp createToolbar(FormMetadata formMeta) {
        ToolbarAp tb = new ToolbarAp();
        tb.setId("_toolbar_");
        tb.setKey("_toolbar_");
        tb.setParentId(formMeta.getId());
        tb.setName(new LocaleString(ZH_CN, ResManager.loadKDString("列表工具栏", "BillListCDWDesignerPlugin_9", BOS_DESIGNER_PLUGIN)));

        this.createToolbarItems(formMeta, tb.getId());
        return tb;
    }

    /**
     * 完成按钮点击事件
     */
    @Override
    public void click(EventObject evt) {
        Control c = (Control) evt.getSource();
        // Only the btnok control leads to returning data; clicks on other controls are ignored.
        if ("btnok".equalsIgnoreCase(c.getKey())) {
            this.returnData(); //用于向属性编辑器的json属性赋值
        }
    }

    /**
     * 返回列表设计器编辑后的属性
     */
    private void returnData() {
        // A String result is shown as a tip and leaves the designer open; any other result goes to
        // the parent view, which is then closed.
        FormDesigner designer = (FormDesigner) this.getView().getControl(this.getDesignerKey());
        Object v = this.getReturnData(designer, this.getView().getFormShowParameter().getCustomParams());
        if (v instanceof String) {
            this.getView().showTipNotification((String) v);
        } else {
            this.getView().returnDataToParent(v);
            this.getView().close();
        }
    }

    /**
     * Returns false when the designer has no content, and an empty string after a validation error
     * that has already been shown. Otherwise it returns a map of itemId, metaType, propertyName
     * and value. The validator receives the whole content, the property name and the cached
     * context. The value is a JSON round trip of the formmeta, so the parent gets newly built maps
     * and lists.
     */
    @SuppressWarnings("unchecked")
    @Override
    public Object getReturnData(FormDesigner designer, Map<String, Object> params) {

        if (designer.getContent() == null)
            return false;

        Map<String, Object> map = (Map<String, Object>) designer.getContent().get(FORM_META);
        String metastr = SerializationUtils.toJsonString(map);
        String propName = (String) params.get(PROPERTY_NAME);
        if (metastr == null)
            return "";

        //校验设计内容
        ListDesignerValidator listDesignerValidator = new ListDesignerValidator();
        String validate = listDesignerValidator.validate(designer.getContent(), propName, this.getContext());
        if (StringUtils.isNotBlank(validate)) {
            this.getView().showErrorNotification(validate);
            return "";
        }
        Map<String, Object> para = new HashMap<>();
        para.put("itemId", params.get("itemId"));
        para.put("metaType", params.get("metaType"));
        para.put(PROPERTY_NAME, params.get(PROPERTY_NAME));
        para.put(VALUE, SerializationUtils.fromJsonString(metastr, Map.class));
        return para;
    }

    /**
     * 弹出框窗口关闭回调
     */
    @Override
    @SuppressWarnings("unchecked")
    public void closedCallBack(ClosedCallBackEvent e) {
        Object object = e.getReturnData();
        if (object == null) {
            return;
        }

        Map<String, Object> map = null;

        // Return data may be a map, or a list whose first map is used; null, an empty list or any
        // other type ends the callback without calling super.
        if (object instanceof Map) {
            map = (Map<String, Object>) object;
        } else if (object instanceof List<?>) {
            List<Map<String, Object>> list = (List<Map<String, Object>>) object;
            if (!list.isEmpty()) {
                map = list.get(0);
            }
        }

        if(map == null) {
            return;
        }

        // For BatchSetFilter, the designer first removes the UI elements of schemefilterview. It
        // then creates one column there for each entry whose Value is not empty.
        if ("BatchSetFilter".equals(map.get(PROPERTY_NAME).toString())) {

            List<Map<String, Object>> value = (List<Map<String, Object>>) map.get(VALUE);

            FormDesigner designer = (FormDesigner) this.getView().getControl(this.getDesignerKey());

            Map<String, Object> container = new HashMap<>();
            container.put("Id", "schemefilterview");
            designer.removeUIElements(container.get("Id").toString());

            for (Map<String, Object> tmp : value) {
                String name = tmp.get("Name").toString();
                // Entries with a null or empty Value are skipped and get no column.
                if ((tmp.get("Value") == null) || StringUtils.isEmpty(tmp.get("Value").toString())) {
                    continue;
                }

                Map<String, Object> newItem = null;
                newItem = new HashMap<>(1);
                Object type = tmp.get("Type");
                // A blank Type defaults to SchemeFilterColumnAp. If creating the given type throws
                // a RuntimeException, creation is retried with SchemeFilterColumnAp.
                newItem.put(TYPE, StringUtils.isBlank(type)?"SchemeFilterColumnAp":type);

                ControlAp<?> ctl;
                try {
                    ctl = FormMetadataUtil.getControlAp("BillListCardViewModel", newItem);
                } catch (RuntimeException exception) {
                    newItem.put(TYPE, "SchemeFilterColumnAp");
                    ctl = FormMetadataUtil.getControlAp("BillListCardViewModel", newItem);
                }

                // The created control must be a SchemeFilterColumnAp or subclass for this cast.
                // Its field name is the entry's Id, and a base-data column also takes BaseEntityId
                // when present.
                SchemeFilterColumnAp schemeFilterColumnAp = (SchemeFilterColumnAp) ctl;
                schemeFilterColumnAp.setFieldName(tmp.get("Id").toString());
                if (schemeFilterColumnAp instanceof SchemeBaseDataFilterColumnAp && tmp.get("BaseEntityId") != null) {
                    ((SchemeBaseDataFilterColumnAp) schemeFilterColumnAp).setBaseEntityId(tmp.get("BaseEntityId").toString());
                }
                // Each column gets a fresh id, the scheme filter view as parent and the entry's
                // Name as its name.
                ctl.setId(DBServiceHelper.genStringId());
                ctl.setParentId("schemefilterview");
                ctl.setName(new LocaleString(name));
                designer.createUIElement(FormMetadataUtil.controlApToMap("BillListCardViewModel", ctl), container);
            }
        }
        //如果点击的是列表操作编辑器的确定按钮，则更新上下文中操作的属性
        else if ("OperationKey".equals(map.get(PROPERTY_NAME).toString())) {
            // Puts the operations value from the editor into the Operations of the first context
            // entry. The context is then re-cached, since getContext returns a new deserialized
            // list on every call.
            List<Map<String, Object>> listContext = this.getContext();
            Map<String, Object> map2 = listContext.get(0);
            map2.put("Operations", ((Map<String, Object>) map.get("operations")).get(VALUE));
            this.getPageCache().put(PARAM_LISTCONTEXT, SerializationUtils.toJsonString(listContext));

        }
        super.closedCallBack(e);
    }

    /**
     * Fills custom parameters of each property editor by its form id. Some editors are prepared by
     * BillListCDWDesignerUtil. The operation and dropdown editors have their own context moved to
     * formContext and also get the list context and isList. All others receive the list context.
     * The cached isPC flag and the edited item's _Type_ are added when present, before the default
     * handling runs.
     */
    @Override
    protected void beforeShowPropertyEdit(PropertyEvent e, FormShowParameter showParameter) {

        if ("ide_listpictureid".equals(showParameter.getFormId())) {
            BillListCDWDesignerUtil.listPictured(this, showParameter);
        }
        else if ("ide_batchsetfilter".equals(showParameter.getFormId()) || "bos_comparetypeconfig".equals(showParameter.getFormId())) {
            BillListCDWDesignerUtil.batchSetFilterOrCompareTypeConfig(this, showParameter);
        } else if ("ide_clientrules".endsWith(showParameter.getFormId()) || "ide_listclientrules".endsWith(showParameter.getFormId())) {
            BillListCDWDesignerUtil.clientRulesOrListClientRules(this, showParameter);
        } else if ("ide_listcolumnconfig".equalsIgnoreCase(showParameter.getFormId()) 
                || "ide_listfieldid".equalsIgnoreCase(showParameter.getFormId())) {
            BillListCDWDesignerUtil.listColumnConfigOrListFieldId(this, e, showParameter);
        } else if ("ide_filterseditnew".equalsIgnoreCase(showParameter.getFormId())) {
            BillListCDWDesignerUtil.filtersEditNew(this, showParameter);
        } else if ("ide_moblistfieldid".equalsIgnoreCase(showParameter.getFormId())) {
            showParameter.setCustomParam("designerContext", (Object) this.getContext());
        } else if ("ide_operationselect".equals(showParameter.getFormId())) {
            showParameter.setCustomParam("formContext", (Object) showParameter.getCustomParam(CONTEXT));
            showParameter.setCustomParam(CONTEXT, (Object) this.getContext());
            showParameter.setCustomParam("isList", (Object) "true");
        } else if ("ide_dropdownitemsedit".equals(showParameter.getFormId())) {
            showParameter.setCustomParam("formContext", (Object) showParameter.getCustomParam(CONTEXT));
            showParameter.setCustomParam("isList", (Object) "true");
            showParameter.setCustomParam(CONTEXT, (Object) this.getContext());
        } else {
            showParameter.setCustomParam(CONTEXT, (Object) this.getContext());
        }
        if (this.getPageCache().get("isPC") != null) {
            showParameter.setCustomParam("isPC", Boolean.parseBoolean(this.getPageCache().get("isPC")));
        }
        Object itemParam = e.getParam().get("item");
        if (itemParam != null) {
            Map items = (Map) e.getParam().get("item");
            if (items != null && items.get(TYPE) != null) {
                showParameter.setCustomParam("_Type_", items.get(TYPE));
            }
        }

        super.beforeShowPropertyEdit(e, showParameter);
    }

    /**
     * 获取自定义context
     */
    public List<Map<String, Object>> getContext() {
        // Builds a new list from the JSON cached by loadData on each call; changes to it last only
        // if they are written back to the page cache.
        return SerializationUtils.fromJsonStringToList(getPageCache().get(PARAM_LISTCONTEXT), Map.class);
    }
}

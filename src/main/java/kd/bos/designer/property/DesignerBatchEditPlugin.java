/*
 * Runs a designer dialog that batch-edits how a bill's fields appear in its list. Each field, list
 * column or column group is one row of a tree grid, with checkboxes for grid column, fast, common
 * and scheme search, ordering, filtering, and default and lookup visibility. afterCreateNewData
 * embeds two child forms for property and feature edits and fills the grid from the list metadata
 * inside the form metadata that arrives as custom parameters. Cells a field cannot support are
 * kept in a JSON lock map in the page cache, which grid binding, the column select-all handler and
 * the select-all header state all read. On OK the rows drive ListControlApCreateBuilder, which
 * removes, updates and creates list and filter controls; the child edits are then merged in and
 * the result is handed to the parent designer through its page cache.
 */
package kd.bos.designer.property;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.designer.ListCreateUIElemntListener;
import kd.bos.designer.dao.DynamicFormTemplate;
import kd.bos.designer.dao.FormMetadataUtil;
import kd.bos.designer.dao.IFormTemplate;
import kd.bos.devportal.common.extplugin.IDesignerBatchEditExtPlugin;
import kd.bos.devportal.common.extplugin.event.DesignerBatchEditEvent;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.TreeEntryProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Button;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.FormDesigner;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.CreateUIElemntByEntityItemEvent;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.EntryGridColAllCheckedEvent;
import kd.bos.form.control.events.EntryGridColAllCheckedListener;
import kd.bos.form.operate.SetEntryBottom;
import kd.bos.form.operate.SetEntryTop;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.isv.ISVService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.EntityMetadataUtil;
import kd.bos.metadata.dao.MetadataSerializer;
import kd.bos.metadata.domainmodel.DomainModelType;
import kd.bos.metadata.domainmodel.ElementType;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.EntryEntity;
import kd.bos.metadata.filter.CommonFilterColumnAp;
import kd.bos.metadata.filter.FastSearchGridViewAp;
import kd.bos.metadata.filter.FilterColumnAp;
import kd.bos.metadata.filter.FilterGridViewAp;
import kd.bos.metadata.filter.SchemeFilterColumnAp;
import kd.bos.metadata.filter.SchemeFilterViewAp;
import kd.bos.metadata.form.BillFormAp;
import kd.bos.metadata.form.ContainerAp;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.list.ApproverListColumnAp;
import kd.bos.metadata.list.DynamicTextListColumnAp;
import kd.bos.metadata.list.ListColumnAp;
import kd.bos.metadata.list.ListColumnGroupAp;
import kd.bos.metadata.list.ListGridViewAp;
import kd.bos.metadata.list.ListOperationColumnAp;
import kd.bos.metadata.list.MergeListColumnAp;
import kd.bos.metadata.list.VoucherNoListColumnAp;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.product.GalaxyExtPointProvider;
import kd.bos.servicehelper.util.DevportalCommonUtil;

/**
 * Form plugin of the batch edit dialog; it listens for button clicks, tree entry data binding and
 * column select-all clicks, and holds no state of its own between events besides the page cache
 * and the custom parameters of its view.
 */
public class DesignerBatchEditPlugin extends AbstractFormPlugin implements ClickListener, EntryGridBindDataListener, EntryGridColAllCheckedListener {

    private static final Log log = LogFactory.getLog(DesignerBatchEditPlugin.class);

    /**
     * Key of the tree entry grid; its pid column links a row to the entry id of the row of its
     * parent column group, and grid columns share their keys with the checkbox fields below.
     */
    private static final String TREE_ENTRY_ENTITY = "treeentryentity";
    private static final String CONTROL_ID = "controlid";
    private static final String PID = "pid";
    private static final String FIELD_NAME = "fieldname";
    private static final String FIELD_KEY = "fieldkey";
    private static final String GRID_VIEW_VI = "gridviewvi";
    private static final String FAST_SEARCH_VI = "fastsearchvi";
    private static final String COMMON_SEARCH_VI = "commonsearchvi";
    private static final String SCHEME_SEARCH_VI = "schemesearchvi";
    private static final String CAN_ORDERD = "canorder";
    private static final String CAN_FILTERED = "canfilter";
    private static final String DEFAULT_VI = "defaultvi";
    private static final String LOOKUP_VI = "lookupvi";
    /**
     * Page cache key of the lock map, stored as JSON: each column key maps to a list of entry row
     * ids, as strings, whose cell in that column cannot be changed, for example
     * {"canorder":["101","105"]}.
     */
    private static final String LOCK_MAP_CACHE_KEY = "lockMapCacheKey";
    private static final String ORDER_FILTER = "0";
    private static final String NOT_ORDER_FILTER = "1";
    private static final String ORDER = "2";
    private static final String FILTER = "3";

    private static final String BTN_CANCEL = "cancel";
    private static final String BTN_OK = "ok";
    private static final String TOOLBAR_AP = "toolbarap";
    private static final String SET_ENTRY_TOP = "setentrytop";
    private static final String SET_ENTRY_BOTTOM = "setentrybottom";
    private static final String BOS_DESIGNER_PLUGIN = "bos-designer-plugin";

    private static final int LOOP_SIZE = 10000;

    /**
     * Domain model used to resolve list element types when deciding whether a field type can be
     * ordered or filtered in a list column.
     */
    private DomainModelType billListModelType = DomainModelType.getDomainModelType("BillListCardViewModel");
    private static final String FORM_METADATA = "formmeta";
    private static final String ENTITY_METADATA = "entitymeta";

    /**
     * Prefixes that, joined with this view's page id, name the two embedded child pages; the same
     * ids are used to open them and later to find them when merging their edits.
     */
    private static final String BATCH_EDIT_FIELD_PAGEID = "batchEditFieldPageId";
    private static final String BATCH_EDIT_FEATURE_PAGEID = "batchEditFeaturePageId";

    private static final Set<String> unSupportOrderFilterColumnAp = new HashSet<>(10);

    static {
        unSupportOrderFilterColumnAp.add("FlexListColumnAp");
        unSupportOrderFilterColumnAp.add("PictureListColumnAp");
        unSupportOrderFilterColumnAp.add("ColorPickerListColumnAp");
        unSupportOrderFilterColumnAp.add("AvatarListColumnAp");
    }

    @Override
    public void initialize() {
        // The data bind listener is attached here so entryGridBindData also runs for the first
        // binding of the rows filled in afterCreateNewData.
        EntryGrid entryGrid = (EntryGrid)this.getView().getControl(TREE_ENTRY_ENTITY);
        if (entryGrid != null) {
            entryGrid.addDataBindListener(this);
        }
    }

    @Override
    public void registerListener(EventObject e) {
        // Only these four button keys reach click; any other button is ignored there.
        addClickListeners(new String[]{BTN_CANCEL, BTN_OK, SET_ENTRY_TOP, SET_ENTRY_BOTTOM});
        EntryGrid entryGrid = (EntryGrid)this.getView().getControl(TREE_ENTRY_ENTITY);
        if (entryGrid != null) {
            entryGrid.addColAllCheckedListener(this);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Both metadata maps must come from the opener as custom parameters; without either one
        // nothing is rendered and the dialog shows an error instead.
        Map<String, Object> formMeta = (Map)this.getView().getFormShowParameter().getCustomParam(FORM_METADATA);
        Map<String, Object> entityMeta = (Map)this.getView().getFormShowParameter().getCustomParam(ENTITY_METADATA);
        if (formMeta == null || entityMeta == null) {
            this.getView().showErrorNotification("meta is null,error");
            return;
        }
        // The child forms are opened before the grid is filled; renderListEntryEntity itself reads
        // only this view's custom parameters.
        initFieldProperty();
        initFieldFeature();
        this.renderListEntryEntity();
    }

    private void initFieldProperty() {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("ide_batcheditfield");
        // The page id is derived from this view's page id so mergeFieldProperty can look the child
        // view up again with getView when OK is pressed.
        parameter.setPageId(BATCH_EDIT_FIELD_PAGEID + this.getView().getPageId());
        parameter.getOpenStyle().setShowType(ShowType.InContainer);
        parameter.getOpenStyle().setTargetKey("batcheditfieldflex");
        // The property editor works on the form metadata, while the feature editor below works on
        // the entity metadata.
        this.initParameter(parameter, "BatchSetProperty", FORM_METADATA);
        this.getView().showForm(parameter);
    }

    private void initFieldFeature() {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("ide_batchfeaturesedit");
        parameter.setPageId(BATCH_EDIT_FEATURE_PAGEID + this.getView().getPageId());
        parameter.getOpenStyle().setShowType(ShowType.InContainer);
        parameter.getOpenStyle().setTargetKey("batcheditfeatureflex");
        this.initParameter(parameter, "BatchFeaturesEdit", ENTITY_METADATA);
        // The feature editor also receives the entity id from this dialog's own parameters as its
        // itemId.
        parameter.setCustomParam("itemId", this.getView().getFormShowParameter().getCustomParam("entityId"));
        this.getView().showForm(parameter);
    }

    /**
     * Copies the shared context into a child form's parameters: a fixed 1200px width, the model
     * type, the property name, bizappid and designerPageId from this dialog, and both metadata
     * maps.
     */
    private void initParameter(FormShowParameter parameter, String propertyName, String metaType) {
        StyleCss styleCss = new StyleCss();
        styleCss.setWidth("1200px");
        parameter.getOpenStyle().setInlineStyleCss(styleCss);
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        parameter.setCustomParam("modelType", showParameter.getCustomParam("modelType"));
        parameter.setCustomParam("propertyName", propertyName);
        IPageCache pageCache = this.getView().getParentView().getPageCache();
        // The child's parent form id comes from the parent designer view's page cache, so this
        // dialog must have been opened from a view that stored openformid.
        parameter.setParentFormId(pageCache.get("openformid"));
        parameter.setCustomParam("bizappid", showParameter.getCustomParam("bizappid"));
        parameter.setCustomParam("designerPageId", showParameter.getCustomParam("designerPageId"));
        Map<String, Object> formMeta = (Map)showParameter.getCustomParam(FORM_METADATA);
        Map<String, Object> entityMeta = (Map)showParameter.getCustomParam(ENTITY_METADATA);
        // context holds two single-element lists, the form metadata first and the entity metadata
        // second; metaType then tells the child which of the two it edits.
        List<List<Map<String, Object>>> context = new ArrayList(2);
        List<Map<String, Object>> formContext = Collections.singletonList(formMeta);
        List<Map<String, Object>> entityContext = Collections.singletonList(entityMeta);
        context.add(formContext);
        context.add(entityContext);
        parameter.setCustomParam(FORM_METADATA, formMeta);
        parameter.setCustomParam(ENTITY_METADATA, entityMeta);
        parameter.setCustomParam("context", context);
        parameter.setCustomParam("metaType", metaType);
        parameter.setCustomParam("designerBatchEdit", "true");
    }

    /**
     * Returns true only when the root is a bill form whose list metadata was absent and a blank
     * one was created and attached; any other root, or an existing list meta, returns false and
     * changes nothing.
     */
    private boolean initListMeta(FormMetadata formMetadata) {
        FormAp rootAp = formMetadata.getRootAp();
        if (rootAp instanceof BillFormAp) {
            BillFormAp billFormAp = (BillFormAp)rootAp;
            FormMetadata listMeta = billFormAp.getListMeta();
            if (listMeta == null)  {
                BillListCDWDesignerPlugin billListCDWDesignerPlugin = new BillListCDWDesignerPlugin();
                // The blank list metadata is named after the bill and bound to the same entity id.
                listMeta = billListCDWDesignerPlugin.createBlankFormMetadata(billFormAp.getName().getLocaleValue(), formMetadata.getEntityId());
                billFormAp.setListMeta(listMeta);
                return true;
            }
        }
        return false;
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
    }

    /**
     * 表体加锁
     *
     * @param e EntryGridBindDataEvent
     */
    @Override
    public void entryGridBindData(EntryGridBindDataEvent e) {
        // Adds lock markers to the data sent to the client: for each bound row whose entry id
        // appears in a lock map list, that column key is appended to the row's cprop "blank" list.
        // Example: a lock map {"canfilter":["7"]} and a row with id 7 gives that row cprop.blank =
        // ["canfilter"].
        String lock = (String)this.getPageCache().get(LOCK_MAP_CACHE_KEY);
        Map<String, Object> data = e.getData();
        Map<String, Integer> dataIndex = (Map)data.get("dataindex");
        Integer intcprop = (Integer)dataIndex.get("cprop");
        List<RowDataEntity> rowDataEntities = e.getRows();
        // rows and getRows are read by the same position i, so the raw row data and the row
        // entities must line up one to one.
        List<Object> rows = (List)data.get("rows");
        Map<String, List<String>> lockMap = null;
        if (StringUtils.isNotBlank(lock)) {
            lockMap = (Map)SerializationUtils.fromJsonString(lock, Map.class);
        }
        if (rows != null) {
            for(int i = 0; i < rows.size(); ++i) {
                List<Object> rowObjList = (List)rows.get(i);
                DynamicObject dataEntity = ((RowDataEntity)rowDataEntities.get(i)).getDataEntity();
                if (dataEntity != null) {
                    Long entryId = dataEntity.getLong("id");
                    String entryIdStr = String.valueOf(entryId);
                    // The cprop cell is found through the column index from dataindex, and the
                    // "blank" list is created on the first lock for that row.
                    Map<Object, Object> cpropMap = (Map)rowObjList.get(intcprop);
                    if (lockMap != null) {
                        for (Map.Entry<String, List<String>> entry : lockMap.entrySet()) {
                            if (entry.getValue() != null && entry.getValue().contains(entryIdStr)) {
                                List<String> blankList = (List)cpropMap.get("blank");
                                if (blankList == null) {
                                    blankList = new ArrayList();
                                    cpropMap.put("blank", blankList);
                                }

                                blankList.add(entry.getKey());
                            }
                        }
                    }
                }
            }
        }

    }

    @Override
    public void entryGridColAllChecked(EntryGridColAllCheckedEvent e) {
        // The default select-all handling is cancelled so locked cells are left unchanged and only
        // the other rows follow the header checkbox.
        e.setCancel(true);
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(TREE_ENTRY_ENTITY);
        if (entryEntity != null && !entryEntity.isEmpty()) {
            String locks = (String)this.getPageCache().get(LOCK_MAP_CACHE_KEY);
            Map<String, List<String>> lockMap = Collections.emptyMap();
            if (StringUtils.isNotBlank(locks)) {
                lockMap = (Map)SerializationUtils.fromJsonString(locks, Map.class);
            }

            // rows is the list of locked entry ids for the clicked column; with no lock map at all
            // the empty map makes it null and every row is updated.
            List<String> rows = (List)((Map)lockMap).get(e.getColKey());
            // Values are written directly on the row entities between beginInit and endInit, and
            // the grid is then refreshed once through updateView instead of per cell.
            this.getModel().beginInit();
            long entryId;
            if (rows != null) {

                for (DynamicObject dynamicObject : entryEntity) {
                    entryId = dynamicObject.getLong("id");
                    // Entry ids are compared as strings because the lock map holds them in that
                    // form after its JSON round trip.
                    if (!rows.contains(String.valueOf(entryId))) {
                        boolean oldValue = dynamicObject.getBoolean(e.getColKey());
                        if (oldValue != e.isChecked()) {
                            dynamicObject.set(e.getColKey(), e.isChecked());
                        }
                    }
                }
            } else {

                for (DynamicObject dynamicObject : entryEntity) {
                    boolean oldValue = dynamicObject.getBoolean(e.getColKey());
                    if (oldValue != e.isChecked()) {
                        dynamicObject.set(e.getColKey(), e.isChecked());
                    }
                }
            }

            this.getModel().endInit();
            this.getView().updateView(TREE_ENTRY_ENTITY);
            // After the rows are set, the header checkbox is set to the clicked state.
            this.setGridColAllValue(TREE_ENTRY_ENTITY, e.getColKey(), e.isChecked());
        }
    }

    @Override
    public void click(EventObject evt) {
        // Dispatches on the button key: OK writes the result back, cancel closes without returning
        // data, and the other two move rows through the entry operations.
        if (evt.getSource() instanceof Button) {
            Button btn = (Button)evt.getSource();
            if (BTN_OK.equals(btn.getKey())) {
                this.returnDataToDesigner();
            } else if (BTN_CANCEL.equals(btn.getKey())) {
                this.getView().close();
            } else if (SET_ENTRY_TOP.equals(btn.getKey())) {
                this.setEntryTop();
            } else if (SET_ENTRY_BOTTOM.equals(btn.getKey())) {
                this.setEntryBottom();
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        IDataEntityProperty property = e.getProperty();
        if (property != null) {
            // hiding a grid column also hides all of its sub rows
            if (GRID_VIEW_VI.equals(property.getName())) {
                // Only the first change in the change set is looked at; unchecking gridviewvi on a
                // column group row also unchecks it on every row below it in the tree.
                ChangeData changeData = e.getChangeSet()[0];
                if (changeData != null && !(Boolean)changeData.getNewValue()) {
                    int rowIndex = changeData.getRowIndex();
                    DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(TREE_ENTRY_ENTITY);
                    DynamicObject entryRowEntity = this.getModel().getEntryRowEntity(TREE_ENTRY_ENTITY, rowIndex);
                    if (entryRowEntity != null && entryEntity != null && !entryEntity.isEmpty()) {
                        // Sub rows are found from the tree structure of the entry, so a group two
                        // levels deep clears its grandchildren as well.
                        int[] subRowIndex = TreeEntryProp.getTreeEntrySubRowsByIndexs(entryEntity, new int[]{rowIndex});
                        if (subRowIndex != null && subRowIndex.length > 0) {
                            // The sub rows are set between beginInit and endInit and each one is
                            // refreshed afterwards, so the dialog updates without treating these
                            // sets as further user edits.
                            this.getModel().beginInit();
                            for (int index : subRowIndex) {
                                this.getModel().setValue(GRID_VIEW_VI, changeData.getNewValue(), index);
                            }

                            this.getModel().endInit();
                            for (int index : subRowIndex) {
                                this.getView().updateView(GRID_VIEW_VI, index);
                            }
                        }
                    }
                }
            }

            // Every property change recomputes the header state of the changed column, with locked
            // rows ignored.
            String lock = (String)this.getPageCache().get(LOCK_MAP_CACHE_KEY);
            Map<String, List<String>> lockMap = Collections.emptyMap();
            if (StringUtils.isNotBlank(lock)) {
                lockMap = (Map)SerializationUtils.fromJsonString(lock, Map.class);
            }

            this.markColumnSelectAllStatus(property.getName(), (Map)lockMap);
        }

    }

    /**
     * Rebuilds both metadata objects from the custom parameters, copies the checked state of every
     * row into a ListControlApCreateBuilder, lets it change the list metadata, runs the extension
     * check, and only when neither cancelled it serializes the result for the parent designer and
     * closes.
     */
    private void returnDataToDesigner() {
        FormMetadata formMetadata = this.getFormMetadata();
        EntityMetadata entityMetadata = this.getEntityMetadata();
        IFormView parentView = this.getView().getParentView();
        // The parent must be the designer holding a formdesigner control, because new list
        // controls are created through that control.
        if (parentView != null && parentView.getControl("formdesigner") != null) {
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(TREE_ENTRY_ENTITY);
            ListControlApCreateBuilder listControlApCreateBuilder = new ListControlApCreateBuilder();
            listControlApCreateBuilder.formMetadata = formMetadata;
            listControlApCreateBuilder.entityMetadata = entityMetadata;
            listControlApCreateBuilder.plugin = this;
            // The field tree is read three levels deep, and the JSON round trip gives the builder
            // its own LinkedHashMap copies of the nodes in the same order.
            Map<String, Object> entityTree = EntityMetadataUtil.getlistFieldTree(this.getEntityMetadata(), 3, true, true);
            Map<String, Map<String, Object>> tempEntityNodes = this.getEntityNodes(entityTree);
            listControlApCreateBuilder.entityNodes = (Map)SerializationUtils.fromJsonString(SerializationUtils.toJsonString(tempEntityNodes), LinkedHashMap.class);
            if (entryEntity != null) {
                // pIndex counts visible columns per parent so each column gets its position among
                // its siblings. Example: rows A and B at the top and C under A get indexes 0 and 1
                // under "gridview", and 0 under A's row id.
                Map<String, Integer> pIndex = new HashMap(10);

                for (DynamicObject dynamicObject : entryEntity) {
                    String listFieldId = dynamicObject.getString("fieldkey");
                    if (StringUtils.isNotBlank(listFieldId)) {
                        boolean gridViewVi = dynamicObject.getBoolean(GRID_VIEW_VI);
                        // Rows with gridviewvi unchecked are not passed on as grid columns, so the
                        // builder removes any existing list column for them.
                        if (gridViewVi) {
                            GridViewColumn gridViewColumn = new GridViewColumn();
                            gridViewColumn.canOrder = dynamicObject.getBoolean(CAN_ORDERD);
                            gridViewColumn.canFilter = dynamicObject.getBoolean(CAN_FILTERED);
                            gridViewColumn.defaultVi = dynamicObject.getBoolean(DEFAULT_VI);
                            gridViewColumn.lookupVi = dynamicObject.getBoolean(LOOKUP_VI);
                            gridViewColumn.listFieldId = listFieldId;
                            String pId = dynamicObject.getString(PID);
                            // A blank pid or "0" marks a top-level row, which is counted under the
                            // grid view itself.
                            if(StringUtils.isBlank(pId)||"0".equals(pId)){
                                pId = "gridview";
                            }
                            Integer index = pIndex.getOrDefault(pId,0);
                            gridViewColumn.index = index;
                            pIndex.put(pId,++index);

                            String controlId = dynamicObject.getString("controlid");
                            // A row with a control id is an existing list control to update; one
                            // without is a field that gets a new list column.
                            if (StringUtils.isNotBlank(controlId)) {
                                listControlApCreateBuilder.existListGridColumns.put(controlId, gridViewColumn);
                                gridViewColumn.id = controlId;
                            } else {
                                listControlApCreateBuilder.newListGridColumns.add(gridViewColumn);
                            }
                        }

                        // The three search flags are collected independently of gridviewvi, so a
                        // field can be a search item without being a grid column.
                        boolean fastSearchVi = dynamicObject.getBoolean(FAST_SEARCH_VI);
                        if (fastSearchVi) {
                            listControlApCreateBuilder.fastSearchFieldIds.add(listFieldId);
                        }

                        boolean commonSearchVi = dynamicObject.getBoolean(COMMON_SEARCH_VI);
                        if (commonSearchVi) {
                            listControlApCreateBuilder.commonSearchFieldIds.add(listFieldId);
                        }

                        boolean schemeSearchVi = dynamicObject.getBoolean(SCHEME_SEARCH_VI);
                        if (schemeSearchVi) {
                            listControlApCreateBuilder.schemeSearchFieldIds.add(listFieldId);
                        }
                    }
                }
            }

            // build may set cancelClose on a failed check or a failed control creation, which
            // stops the return below.
            listControlApCreateBuilder.build();
            DesignerBatchEditEvent event = new DesignerBatchEditEvent(formMetadata, entityMetadata, this.getView());
            // An extension registered for this point can inspect the edited metadata and cancel
            // the return, leaving the dialog open.
            IDesignerBatchEditExtPlugin extPlugin = (IDesignerBatchEditExtPlugin)GalaxyExtPointProvider.create().getExtPointImpl(IDesignerBatchEditExtPlugin.class);
            if (extPlugin != null) {
                extPlugin.check(event);
                if (event.isCancel()) {
                    return;
                }
            }

            if (!listControlApCreateBuilder.cancelClose) {
                Map<String, Object> returnData = new HashMap(2);
                MetadataSerializer ser = new MetadataSerializer(formMetadata.getModelType());
                Map<String, Object> formMetaMap = ser.serializeToMap(formMetadata);
                Map<String, Object> entityMetaMap = ser.serializeToMap(entityMetadata);
                // The child forms' edits are applied to the serialized maps, after the builder's
                // changes, so they are not overwritten by the serialization.
                mergeFieldPropertyAndFeature(formMetaMap, entityMetaMap);
                returnData.put(FORM_METADATA, formMetaMap);
                returnData.put(ENTITY_METADATA, entityMetaMap);
                returnData.put("modelType", formMetadata.getModelType());
                // The parent reads the result from its own page cache under this key, as JSON
                // holding both metadata maps and the model type.
                parentView.getPageCache().put("DesignerBatchEditPlugin_returnData", SerializationUtils.toJsonString(returnData));
                this.getView().close();
            }
        } else {
            this.getView().showTipNotification("parentDesignerView is nulll.");
        }

    }

    /**
     * Gathers the edits of both child forms, grouped by item id and split by metadata type, and
     * writes them into the Items lists of the serialized form and entity metadata.
     */
    private void mergeFieldPropertyAndFeature(Map<String, Object> formMetaMap, Map<String, Object> entityMetaMap) {
        Map<String, List<Map<String, Object>>> formBatchEditInfo = new HashMap(16);
        Map<String, List<Map<String, Object>>> entityBatchEditInfo = new HashMap(16);
        // The field page is read before the feature page, so when both set the same property of
        // the same item, the feature value is written last and wins.
        this.mergeFieldProperty(BATCH_EDIT_FIELD_PAGEID + this.getView().getPageId(), formBatchEditInfo, entityBatchEditInfo);
        this.mergeFieldProperty(BATCH_EDIT_FEATURE_PAGEID + this.getView().getPageId(), formBatchEditInfo, entityBatchEditInfo);
        if (!formBatchEditInfo.isEmpty() || !entityBatchEditInfo.isEmpty()) {
            List<Map<String, Object>> formItems = (List)formMetaMap.get("Items");
            List<Map<String, Object>> entityItems = (List)entityMetaMap.get("Items");
            this.compareAndMergeValue(formItems, formBatchEditInfo);
            this.compareAndMergeValue(entityItems, entityBatchEditInfo);
        }
    }

    /**
     * For each serialized item whose Id has edits, every edit with a non-blank propertyName
     * overwrites that key. Example: an edit {itemId:"x", propertyName:"Name", value:v} sets Name
     * to v on the item with Id "x".
     */
    private void compareAndMergeValue(List<Map<String, Object>> formItems, Map<String, List<Map<String, Object>>> formBatchEditInfo) {
        if (formItems != null && !formItems.isEmpty() && formBatchEditInfo != null && !formBatchEditInfo.isEmpty()) {
            for (Map<String, Object> item : formItems) {
                String id = (String)item.get("Id");
                List<Map<String, Object>> batchEditInfo = formBatchEditInfo.get(id);
                if (batchEditInfo != null && !batchEditInfo.isEmpty()) {
                    for (Map<String, Object> info : batchEditInfo) {
                        String propertyName = (String)info.get("propertyName");
                        Object value = info.get("value");
                        if (StringUtils.isNotBlank(propertyName)) {
                            item.put(propertyName, value);
                        }
                    }
                }
            }
        }
    }

    /**
     * Finds the child view by page id and asks its field or feature plugin for the edit list; a
     * missing view adds nothing.
     */
    private void mergeFieldProperty(String pageId, Map<String, List<Map<String, Object>>> formBatchEditInfo, Map<String, List<Map<String, Object>>> entityBatchEditInfo) {
        IFormView view = this.getView().getView(pageId);
        if (view != null) {
            FormViewPluginProxy proxy = (FormViewPluginProxy)view.getService(FormViewPluginProxy.class);

            for (IFormPlugin plugIn : proxy.getPlugIns()) {
                List<Map<String, Object>> returnData = null;
                if (plugIn instanceof BatchEditFieldPlugin) {
                    returnData = ((BatchEditFieldPlugin)plugIn).getReturnData();
                } else if (plugIn instanceof BatchFeaturesEditPlugin) {
                    returnData = ((BatchFeaturesEditPlugin)plugIn).getReturnData();
                }

                if (returnData != null) {
                    for (Map<String, Object> editInfo : returnData) {
                        String metaType = (String)editInfo.get("metaType");
                        String itemId = (String)editInfo.get("itemId");
                        // Each edit is filed by its own metaType and itemId; edits with any other
                        // metaType are dropped.
                        if (FORM_METADATA.equals(metaType)) {
                            formBatchEditInfo.computeIfAbsent(itemId, (k) -> {
                                return new ArrayList();
                            }).add(editInfo);
                        } else if (ENTITY_METADATA.equals(metaType)) {
                            entityBatchEditInfo.computeIfAbsent(itemId, (k) -> {
                                return new ArrayList();
                            }).add(editInfo);
                        }
                    }
                }
            }
        }

    }

    /**
     * Sets the header checkbox of one column, or of every boolean column when columnName is blank.
     * A header is checked only when the grid has rows and every unlocked row has the value true;
     * locked rows are ignored.
     */
    private void markColumnSelectAllStatus(String columnName, Map<String, List<String>> lockMap) {
        DynamicObjectCollection cols = this.getModel().getEntryEntity(TREE_ENTRY_ENTITY);
        EntryProp entryProp = (EntryProp)this.getModel().getDataEntityType().findProperty(TREE_ENTRY_ENTITY);
        Set<String> allCheckedCol = new HashSet();
        if (StringUtils.isBlank(columnName)) {
            for (IDataEntityProperty prop : entryProp.getDynamicCollectionItemPropertyType().getProperties()) {
                if (prop instanceof BooleanProp) {
                    allCheckedCol.add(prop.getName());
                }
            }
        } else {
            allCheckedCol.add(columnName);
        }

        // All affected headers are cleared first, so a column that fails the test below ends up
        // unchecked.
        for (String ctlKey : allCheckedCol) {
            this.setGridColAllValue(TREE_ENTRY_ENTITY, ctlKey, false);
        }

        // A column is dropped from the checked set as soon as one unlocked row is false. Example:
        // canorder true on rows 1 and 2 and locked on row 3 keeps it checked; a false on row 2
        // drops it.
        Set<String> needRemoveKey = new HashSet(allCheckedCol.size());
        for (DynamicObject dym : cols) {
            for (String ctlKey : allCheckedCol) {
                if (lockMap.get(ctlKey) != null) {
                    List<String> lockEntryItems = lockMap.get(ctlKey);
                    long entryId = dym.getLong("id");
                    if (lockEntryItems.contains(String.valueOf(entryId))) {
                        continue;
                    }
                }

                // The value is read with a lower-cased key, so a mixed-case column name still
                // finds its field.
                if (!dym.getBoolean(ctlKey.toLowerCase())) {
                    needRemoveKey.add(ctlKey);
                }
            }
        }

        allCheckedCol.removeAll(needRemoveKey);
        // With no rows every header stays cleared.
        if (!cols.isEmpty()) {
            for (String ctlKey : allCheckedCol) {
                this.setGridColAllValue(TREE_ENTRY_ENTITY, ctlKey, true);
            }
        }
    }

    /**
     * Adds an entry id, as a string, to the lock list of a column, creating the list on the first
     * lock of that column.
     */
    private void setLockMap(Object entryId, String columnKey, Map<String, List<String>> lockMap) {
        List<String> lockIndex = (List)((Map)lockMap).computeIfAbsent(columnKey, (k) -> {
            return new ArrayList(10);
        });
        ((List)lockIndex).add(String.valueOf(entryId));
    }

    /**
     * Calls the grid's client method setGridColAllValue with a map of column key "c" and value "v"
     * to set that column's header checkbox.
     */
    private void setGridColAllValue(String entryGrid, String colKey, boolean checked) {
        IClientViewProxy clientViewProxy = (IClientViewProxy)this.getView().getService(IClientViewProxy.class);
        Map<String, Object> ret = new HashMap(2);
        ret.put("c", colKey);
        ret.put("v", checked);
        clientViewProxy.invokeControlMethod(entryGrid, "setGridColAllValue", new Object[]{ret});
    }

    /**
     * 设置置顶
     */
    private void setEntryTop() {
        SetEntryTop setEntryTop = new SetEntryTop(TREE_ENTRY_ENTITY, this.getView());
        setEntryTop.invokeOperation();
    }

    /**
     * 设置置底
     */
    private void setEntryBottom() {
        SetEntryBottom setEntryBottom = new SetEntryBottom(TREE_ENTRY_ENTITY, this.getView());
        setEntryBottom.invokeOperation();
    }

    /**
     * Fills the tree entry with the existing list columns followed by the remaining entity fields,
     * and locks the cells whose feature is not supported.
     */
    private void renderListEntryEntity() {
        FormMetadata formMetadata = this.getFormMetadata();
        EntityMetadata entityMetadata = this.getEntityMetadata();
        // The list containers come from the bill's list metadata; for a form without one they are
        // all null and only entity fields are listed.
        ListContainerAp listContainerAp = this.getListContainerAp(formMetadata);
        Set<String> existListFieldIds = new HashSet(10);
        List<EntryItem> entryItems = new ArrayList(10);
        Map<String, Object> entityTree = EntityMetadataUtil.getlistFieldTree(this.getEntityMetadata(), 3, true, true);
        Map<String, Map<String, Object>> entityNodes = this.getEntityNodes(entityTree);
        // The JSON round trip turns the nodes into LinkedHashMap copies in the same order before
        // they are read.
        entityNodes = (Map) SerializationUtils.fromJsonString(SerializationUtils.toJsonString(entityNodes),LinkedHashMap.class);
        // Existing list columns are added first, in grid order with each group followed by its
        // members, and their field ids are recorded so they are not listed again below.
        if (listContainerAp.listGridViewAp != null && listContainerAp.listGridViewAp.getItems() != null) {
            List<ControlAp<?>> items = listContainerAp.listGridViewAp.getItems();
            for (ControlAp<?> item : items) {
                entryItems.addAll(this.getListGridViewEntryItems(item, entityMetadata, entityNodes, existListFieldIds, listContainerAp));
            }
        }

        // Every entity field not already shown as a column is appended after the columns.
        entryItems.addAll(this.getEntityNodeEntryItems(entityMetadata.getKey(), entityNodes, existListFieldIds, listContainerAp));
        if (!entryItems.isEmpty()) {
            Map<String, List<String>> lockMap = new HashMap();
            // All rows are created at once and then filled by position, so row i always matches
            // entryItems.get(i).
            this.getModel().batchCreateNewEntryRow(TREE_ENTRY_ENTITY, entryItems.size());
            Map<String, Integer> entryIndex = new HashMap(entryItems.size());

            int i;
            for(i = 0; i < entryItems.size(); ++i) {
                EntryItem entryItem = (EntryItem)entryItems.get(i);
                // Only existing list controls have an id; rows for plain entity fields keep an
                // empty controlid, which returnDataToDesigner reads as a new column.
                if (entryItem.id != null) {
                    this.getModel().setValue("controlid", entryItem.id, i);
                }

                this.getModel().setValue(FIELD_KEY, entryItem.fieldKey, i);
                this.getModel().setValue(FIELD_NAME, entryItem.fieldName, i);
                this.getModel().setValue(GRID_VIEW_VI, entryItem.gridViewVi, i);
                this.getModel().setValue(FAST_SEARCH_VI, entryItem.fastSearchVi, i);
                this.getModel().setValue(COMMON_SEARCH_VI, entryItem.commonSearchVi, i);
                this.getModel().setValue(SCHEME_SEARCH_VI, entryItem.schemeSearchVi, i);
                this.getModel().setValue(CAN_ORDERD, entryItem.canOrder, i);
                this.getModel().setValue(CAN_FILTERED, entryItem.canFilter, i);
                this.getModel().setValue(DEFAULT_VI, entryItem.defaultVi, i);
                this.getModel().setValue(LOOKUP_VI, entryItem.lookupVi, i);
                // entryIndex maps a control id to its row so the second pass can find a parent
                // group's row.
                entryIndex.put(entryItem.id, i);
                // Locks are keyed by the entry id of the row, which is only available after the
                // row exists.
                Object entryId = this.getModel().getEntryRowEntity(TREE_ENTRY_ENTITY, i).get("id");
                // Each unsupported feature locks that row's cell in the matching column.
                if (!entryItem.supportFastSearch) {
                    this.setLockMap(entryId, FAST_SEARCH_VI, lockMap);
                }

                if (!entryItem.supportCommonSearch) {
                    this.setLockMap(entryId, COMMON_SEARCH_VI, lockMap);
                }

                if (!entryItem.supportSchemeSearch) {
                    this.setLockMap(entryId, SCHEME_SEARCH_VI, lockMap);
                }

                if (!entryItem.supportOrder) {
                    this.setLockMap(entryId, CAN_ORDERD, lockMap);
                }

                if (!entryItem.supportFilter) {
                    this.setLockMap(entryId, CAN_FILTERED, lockMap);
                }
            }

            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(TREE_ENTRY_ENTITY);

            // The second pass links each row to its parent group by writing the parent row's entry
            // id into pid; top-level columns, whose parent is the grid view, and rows whose parent
            // has no row keep no pid.
            for(i = 0; i < entryItems.size(); ++i) {
                EntryItem entryItem = (EntryItem)entryItems.get(i);
                if (StringUtils.isNotBlank(entryItem.parentId) && !"gridview".equals(entryItem.parentId)) {
                    Integer parentIdIndex = (Integer)entryIndex.get(entryItem.parentId);
                    if (parentIdIndex != null) {
                        DynamicObject row = (DynamicObject)entryEntity.get(parentIdIndex);
                        if (row != null) {
                            Long parentEntryNumber = row.getLong("id");
                            DynamicObject currentRow = (DynamicObject)entryEntity.get(i);
                            currentRow.set(PID, parentEntryNumber);
                        }
                    }
                }
            }

            // The lock map is cached only when there is at least one lock; with none, later
            // readers find no entry and treat every cell as free.
            if (!lockMap.isEmpty()) {
                this.getView().getPageCache().put(LOCK_MAP_CACHE_KEY, SerializationUtils.toJsonString(lockMap));
            }

            // A null column name recomputes the header state of every boolean column.
            this.markColumnSelectAllStatus((String)null, lockMap);
        }
    }

    /**
     * Turns one list grid control into rows: a list column gives one row, a column group gives its
     * own row followed by the rows of its members, the listed special column types give one row
     * each, and any other control or a column without a list field id gives none.
     */
    private List<EntryItem> getListGridViewEntryItems(ControlAp<?> controlAp, EntityMetadata entityMetadata, Map<String, Map<String, Object>> entityNodes, Set<String> existListFieldIds, ListContainerAp listContainerAp) {
        List<EntryItem> entryItems = new ArrayList(10);
        if (controlAp instanceof ListColumnAp) {
            ListColumnAp listColumnAp = (ListColumnAp)controlAp;
            String listFieldId = listColumnAp.getListFieldId();
            if (listFieldId != null) {
                // A column whose field is in the entity tree gets its search and order/filter
                // support from appendOtherProp and a name prefixed with its parent entity name.
                Map<String, Object> entityItemNode = (Map)entityNodes.get(listFieldId);
                if (entityItemNode != null) {
                    EntryItem entryItem = new EntryItem();
                    entryItem.id = listColumnAp.getId();
                    entryItem.parentId = listColumnAp.getParentId();
                    entryItem.fieldKey = listColumnAp.getListFieldId();
                    entryItem.gridViewVi = true;
                    this.appendOtherProp(entryItem, listFieldId, entityNodes, listContainerAp);
                    String parentId = (String)entityItemNode.get("parentId");
                    String parentName = (String)entityItemNode.get("parentName");
                    // Fields directly on the bill entity, or whose parent has no name, use the
                    // localized header label as prefix.
                    if (StringUtils.equals(entityMetadata.getKey(), parentId) || StringUtils.isBlank(parentName)) {
                        parentName = ResManager.loadKDString("单据头", "DesignerBatchEditPlugin_0", BOS_DESIGNER_PLUGIN, new Object[0]);
                    }

                    String fieldName = listColumnAp.getName() == null ? listColumnAp.getListFieldId() : listColumnAp.getName().toString();
                    entryItem.fieldName = parentName + "." + fieldName;
                    String columnOrderAndFilter = listColumnAp.getColumnOrderAndFilter();
                    // The order/filter code maps to flags: "0" is both, "1" neither, "2" order
                    // only and "3" filter only.
                    entryItem.canOrder = "0".equals(columnOrderAndFilter) || "2".equals(columnOrderAndFilter);
                    entryItem.canFilter = "0".equals(columnOrderAndFilter) || "3".equals(columnOrderAndFilter);
                    int visible = listColumnAp.getVisibleValue();
                    // The visibility value is a bit mask: bit 1 is default visibility and bit 2
                    // lookup visibility. Example: 3 sets both, 2 sets only lookupVi, 0 neither.
                    entryItem.defaultVi = (visible & 1) != 0;
                    entryItem.lookupVi = (visible & 2) != 0;
                    entryItems.add(entryItem);
                    existListFieldIds.add(listFieldId);
                } else {
                    EntryItem entryItem = new EntryItem();
                    entryItem.id = listColumnAp.getId();
                    entryItem.parentId = listColumnAp.getParentId();
                    entryItem.fieldKey = listColumnAp.getListFieldId();
                    entryItem.gridViewVi = true;
                    entryItem.supportFastSearch = false;
                    entryItem.supportSchemeSearch = false;
                    entryItem.supportCommonSearch = false;
                    String columnOrderAndFilter = listColumnAp.getColumnOrderAndFilter();
                    entryItem.canOrder = "0".equals(columnOrderAndFilter) || "2".equals(columnOrderAndFilter);
                    entryItem.canFilter = "0".equals(columnOrderAndFilter) || "3".equals(columnOrderAndFilter);
                    int visible = listColumnAp.getVisibleValue();
                    entryItem.defaultVi = (visible & 1) != 0;
                    entryItem.lookupVi = (visible & 2) != 0;
                    entryItem.fieldName = listColumnAp.getName() == null ? listColumnAp.getListFieldId() : listColumnAp.getName().toString();
                    entryItems.add(entryItem);
                    existListFieldIds.add(listFieldId);
                }
            }
        } else if (controlAp instanceof ListColumnGroupAp) {
            // A column group can't be searched, ordered or filtered, so all five feature cells of
            // its row are locked.
            ListColumnGroupAp listColumnGroupAp = (ListColumnGroupAp)controlAp;
            EntryItem entryItem = new EntryItem();
            entryItem.id = listColumnGroupAp.getId();
            entryItem.fieldKey = listColumnGroupAp.getKey();
            entryItem.gridViewVi = true;
            entryItem.supportFastSearch = false;
            entryItem.supportCommonSearch = false;
            entryItem.supportSchemeSearch = false;
            entryItem.supportOrder = false;
            entryItem.supportFilter = false;
            entryItem.fieldName = listColumnGroupAp.getName() == null ? listColumnGroupAp.getKey() : listColumnGroupAp.getName().toString();
            entryItem.parentId = listColumnGroupAp.getParentId();
            int visible = listColumnGroupAp.getVisibleValue();
            entryItem.defaultVi = (visible & 1) != 0;
            entryItem.lookupVi = (visible & 2) != 0;
            entryItems.add(entryItem);
            // Members are handled recursively right after their group, so the row order is a
            // depth-first walk of the grid.
            if (listColumnGroupAp.getItems() != null && !listColumnGroupAp.getItems().isEmpty()) {
                for (ControlAp<?> subListColumnGroupAp : listColumnGroupAp.getItems()) {
                    entryItems.addAll(this.getListGridViewEntryItems(subListColumnGroupAp, entityMetadata, entityNodes, existListFieldIds, listContainerAp));
                }
            }
        }else if (controlAp instanceof DynamicTextListColumnAp
                || controlAp instanceof ListOperationColumnAp
                || controlAp instanceof VoucherNoListColumnAp
                || controlAp instanceof ApproverListColumnAp
                || controlAp instanceof MergeListColumnAp) {
            // These special column types can only be shown or hidden; every feature cell of their
            // rows is locked.
            EntryItem entryItem = new EntryItem();
            entryItem.id = controlAp.getId();
            entryItem.fieldKey = controlAp.getKey();
            entryItem.gridViewVi = true;
            entryItem.supportFastSearch = false;
            entryItem.supportCommonSearch = false;
            entryItem.supportSchemeSearch = false;
            entryItem.supportOrder = false;
            entryItem.supportFilter = false;
            entryItem.fieldName = controlAp.getName() == null ? controlAp.getKey() : controlAp.getName().toString();
            entryItem.parentId = controlAp.getParentId();
            int visible = controlAp.getVisibleValue();
            entryItem.defaultVi = (visible & 1) != 0;
            entryItem.lookupVi = (visible & 2) != 0;
            entryItems.add(entryItem);
        }

        return entryItems;
    }

    /**
     * Fills the search support and the current search state from each list container that exists,
     * and the order and filter support from the field's element type; a field without a node keeps
     * the defaults.
     */
    private void appendOtherProp(EntryItem entryItem, String listFieldId, Map<String, Map<String, Object>> entityNodes, ListContainerAp listContainerAp) {
        Map<String, Object> entityItemNode = (Map)entityNodes.get(listFieldId);
        if (entityItemNode != null) {
            String fieldName = FilterColumnAp.getFieldName(entityItemNode);
            Map supportResult;
            if (listContainerAp.fastSearchGridViewAp != null) {
                supportResult = FormMetadataUtil.isSupportCreateListUIElement(entityItemNode, listContainerAp.fastSearchGridViewAp);
                // A feature is supported only when the check result's "success" is true; a missing
                // key counts as unsupported.
                entryItem.supportFastSearch = supportResult.get("success") != null && (Boolean)supportResult.get("success");
                Set<String> fastSearchFieldIds = this.getExistSearchFieldId(listContainerAp.fastSearchGridViewAp);
                // The field is already a search item when the container has a filter column whose
                // field name matches the name derived from the node.
                entryItem.fastSearchVi = fastSearchFieldIds.contains(fieldName);
            }

            if (listContainerAp.filterGridViewAp != null) {
                supportResult = FormMetadataUtil.isSupportCreateListUIElement(entityItemNode, listContainerAp.filterGridViewAp);
                entryItem.supportCommonSearch = supportResult.get("success") != null && (Boolean)supportResult.get("success");
                Set<String> commonSearchFieldIds = this.getExistSearchFieldId(listContainerAp.filterGridViewAp);
                entryItem.commonSearchVi = commonSearchFieldIds.contains(fieldName);
            }

            if (listContainerAp.schemeFilterViewAp != null) {
                supportResult = FormMetadataUtil.isSupportCreateListUIElement(entityItemNode, listContainerAp.schemeFilterViewAp);
                entryItem.supportSchemeSearch = supportResult.get("success") != null && (Boolean)supportResult.get("success");
                Set<String> schemeSearchFieldIds = this.getExistSearchFieldId(listContainerAp.schemeFilterViewAp);
                entryItem.schemeSearchVi = schemeSearchFieldIds.contains(fieldName);
            }

            // Order and filter support depend only on the node's Type, checked against the bill
            // list model.
            String listColumnApType = (String)entityItemNode.get("Type");
            entryItem.supportOrder = this.supportOrderAndFilter(this.billListModelType, listColumnApType, "supportOrder");
            entryItem.supportFilter = this.supportOrderAndFilter(this.billListModelType, listColumnApType, "supportFilter");
        }
    }

    /**
     * Returns the field names of all filter columns directly in the container, or an empty set for
     * a null or empty container. The set is kept in the thread cache under the container key, so
     * later calls in the same thread reuse it without scanning.
     */
    private Set<String> getExistSearchFieldId(ContainerAp<?> containerAp) {
        if (containerAp != null && containerAp.getItems() != null && !containerAp.getItems().isEmpty()) {
            return (Set)ThreadCache.get(containerAp.getKey() + "existSearchFieldId", () -> {
                List<ControlAp<?>> items = containerAp.getItems();
                Set<String> existSearchFieldIds = new HashSet(items.size());

                for (ControlAp<?> item : items) {
                    if (item instanceof FilterColumnAp) {
                        existSearchFieldIds.add(((FilterColumnAp)item).getFieldName());
                    }
                }

                return existSearchFieldIds;
            });
        } else {
            return Collections.emptySet();
        }
    }

    /**
     * Builds rows for entity fields that are not yet list columns; these start unchecked as grid
     * columns and carry no control id or parent.
     */
    private List<EntryItem> getEntityNodeEntryItems(String entityNumber, Map<String, Map<String, Object>> entityNodes, Set<String> existListFieldIds, ListContainerAp listContainerAp) {
        List<EntryItem> entryItems = new ArrayList(10);

        for (Map.Entry<String, Map<String, Object>> entry : entityNodes.entrySet()) {
            String listFieldId = (String)entry.getKey();
            Map<String, Object> entityNode = (Map)entry.getValue();
            if (!existListFieldIds.contains(listFieldId)) {
                EntryItem entryItem = new EntryItem();
                String parentId = (String)entityNode.get("parentId");
                String parentName = (String)entityNode.get("parentName");
                if (StringUtils.equals(entityNumber, parentId) || StringUtils.isBlank(parentName)) {
                    parentName = ResManager.loadKDString("单据头", "DesignerBatchEditPlugin_0", BOS_DESIGNER_PLUGIN, new Object[0]);
                }

                String fieldName = (String)entityNode.get("Name");
                entryItem.fieldName = parentName + "." + fieldName;
                entryItem.fieldKey = listFieldId;
                this.appendOtherProp(entryItem, listFieldId, entityNodes, listContainerAp);
                // Order and filter start checked only when the supportfilter system parameter is
                // on and the field supports them. Example: the parameter on and supportOrder false
                // gives canFilter true and canOrder false.
                boolean supportDefaultFilter = this.getSysParam("supportfilter");
                entryItem.canFilter = supportDefaultFilter && entryItem.supportFilter;
                entryItem.canOrder = supportDefaultFilter && entryItem.supportOrder;
                // When closedefaultvi is on, new fields start without default visibility;
                // otherwise defaultVi keeps its true default.
                boolean closeDefaultVi = this.getSysParam("closedefaultvi");
                if (closeDefaultVi) {
                    entryItem.defaultVi = false;
                }

                entryItems.add(entryItem);
            }
        }

        return entryItems;
    }

    /**
     * Flattens a field tree into a map from field Id to field node, in tree order: a node's own
     * fields first, then those of its nested entities. Each field node is given the Id and Name of
     * the entity that holds it as parentId and parentName.
     */
    private Map<String, Map<String, Object>> getEntityNodes(Map<String, Object> entityTree) {
        Map<String, Map<String, Object>> entityNodes = new LinkedHashMap(10);
        if (entityTree != null && entityTree.get("Items") != null) {
            List<Map<String, Object>> items = (List)entityTree.get("Items");
            String parentId = (String)entityTree.get("Id");
            String parentName = (String)entityTree.get("Name");
            Map<String, Map<String, Object>> subEntityNodes = new LinkedHashMap(10);

            for (Map<String, Object> item : items) {
                String type = (String)item.get("Type");
                // Items with a blank Type are skipped, and items of type Entity are recursed into
                // instead of being listed.
                if (StringUtils.isNotBlank(type)) {
                    if ("Entity".equals(type)) {
                        subEntityNodes.putAll(this.getEntityNodes(item));
                    } else {
                        // The parent keys are written into the tree's own item maps, which is why
                        // callers copy the result through JSON.
                        item.put("parentId", parentId);
                        item.put("parentName", parentName);
                        String id = (String)item.get("Id");
                        entityNodes.put(id, item);
                    }
                }
            }

            // Nested entity fields are added after the current level, so a later node with the
            // same Id replaces an earlier one while keeping the first position.
            if (!subEntityNodes.isEmpty()) {
                entityNodes.putAll(subEntityNodes);
            }
        }

        return entityNodes;
    }

    private void appendParentName(StringBuilder sb, String parentId, EntityMetadata entityMetadata) {
        if (StringUtils.isBlank(parentId)) {
            sb.append(ResManager.loadKDString("单据头", "DesignerBatchEditPlugin_0", BOS_DESIGNER_PLUGIN, new Object[0]));
        } else {
            EntityItem<?> parentItem = entityMetadata.getItemById(parentId);
            if (parentItem == null) {
                sb.append(parentId);
            } else if (parentItem instanceof EntryEntity) {
                String fieldName = parentItem.getName() == null ? parentItem.getKey() : parentItem.getName().toString();
                sb.append(fieldName);
            }
        }

    }

    /**
     * Rebuilds the form metadata from the custom parameter with inheritance fixing on and indexes
     * it. If a blank list meta had to be created, the updated map is written back and the show
     * parameter re-cached, so later calls find that same list meta instead of creating another
     * one.
     */
    private FormMetadata getFormMetadata() {
        Map<String, Object> formMeta = (Map)this.getView().getFormShowParameter().getCustomParam(FORM_METADATA);
        String modelType = (String)this.getView().getFormShowParameter().getCustomParam("modelType");
        IFormTemplate template = new DynamicFormTemplate(modelType);
        template.getBinder().setInheritFix(true);
        FormMetadata formMetadata = (FormMetadata)template.deserializeFromMap(formMeta, null);
        formMetadata.createIndex();
        boolean listMetaNull = this.initListMeta(formMetadata);
        if (listMetaNull) {
            formMeta = template.serializeToMap(formMetadata);
            this.getView().getFormShowParameter().setCustomParam(FORM_METADATA, formMeta);
            this.getView().cacheFormShowParameter();
        }

        return formMetadata;
    }

    /**
     * Rebuilds the entity metadata from the custom parameter the same way; each call returns a new
     * object, so changes to one are not seen by another.
     */
    private EntityMetadata getEntityMetadata() {
        Map<String, Object> entityMeta = (Map)this.getView().getFormShowParameter().getCustomParam(ENTITY_METADATA);
        String modelType = (String)this.getView().getFormShowParameter().getCustomParam("modelType");
        IFormTemplate template = new DynamicFormTemplate(modelType);
        template.getBinder().setInheritFix(true);
        EntityMetadata entityMetadata = (EntityMetadata)template.deserializeFromMap(entityMeta, null);
        entityMetadata.createIndex();
        return entityMetadata;
    }

    /**
     * Looks up the four list containers by their fixed keys after indexing the list meta; any
     * container not found stays null, and non-bill roots give all nulls.
     */
    private ListContainerAp getListContainerAp(FormMetadata formMetadata) {
        ListContainerAp listContainerAp = new ListContainerAp();
        FormAp rootAp = formMetadata.getRootAp();
        if (rootAp instanceof BillFormAp) {
            BillFormAp billFormAp = (BillFormAp)rootAp;
            FormMetadata listMeta = billFormAp.getListMeta();
            if (listMeta != null && listMeta.getItems() != null) {
                listMeta.createIndex();
                listContainerAp.fastSearchGridViewAp = (FastSearchGridViewAp)listMeta.getItem("fastsearchgridview");
                listContainerAp.filterGridViewAp = (FilterGridViewAp)listMeta.getItem("filtergridview");
                listContainerAp.schemeFilterViewAp = (SchemeFilterViewAp)listMeta.getItem("schemefilterview");
                listContainerAp.listGridViewAp = (ListGridViewAp)listMeta.getItem("gridview");
            }
        }

        return listContainerAp;
    }

    /**
     * Returns the bill's list metadata, or null when the root is not a bill form.
     */
    private FormMetadata getListMeta(FormMetadata formMetadata) {
        FormAp rootAp = formMetadata.getRootAp();
        if (rootAp instanceof BillFormAp) {
            BillFormAp billFormAp = (BillFormAp)rootAp;
            return billFormAp.getListMeta();
        } else {
            return null;
        }
    }

    /**
     * Returns false for a missing model, a blank control type or a type unknown to the model;
     * otherwise reads the flag named by supportKey from the support check, where a missing or null
     * flag is false.
     */
    private boolean supportOrderAndFilter(DomainModelType domainModelType, String controlType, String supportKey) {
        if (domainModelType != null && !StringUtils.isBlank(controlType)) {
            ElementType elementType = domainModelType.getElementType(controlType);
            if (elementType == null) {
                return false;
            } else {
                // The check result is kept in the thread cache per control type, so supportOrder
                // and supportFilter for the same type share one check.
                Map<String, Object> result = (Map)ThreadCache.get("supportOrderAndFilter" + controlType, () -> {
                    return FormMetadataUtil.isSupportListColumnOrderAndFilter(domainModelType, controlType);
                });
                return result != null && result.get(supportKey) != null && (Boolean)result.get(supportKey);
            }
        } else {
            return false;
        }
    }

    /**
     * Reads a boolean system option, treating null as false; the value is kept in the thread cache
     * per key, so many rows need only one lookup.
     */
    private boolean getSysParam(String paramKey) {
        return (Boolean)ThreadCache.get("sysParam_" + paramKey, () -> {
            Object paramValue = DevportalCommonUtil.option(paramKey);
            return paramValue != null && (Boolean)paramValue;
        });
    }

    /**
     * The bill list's fast search, common filter, scheme filter and grid view containers; any of
     * them may be null.
     */
    static class ListContainerAp {
        FastSearchGridViewAp fastSearchGridViewAp;
        FilterGridViewAp filterGridViewAp;
        SchemeFilterViewAp schemeFilterViewAp;
        ListGridViewAp listGridViewAp;

        ListContainerAp() {
        }
    }

    /**
     * One row of the tree grid before it is written to the model, with the flags for what is
     * checked and what the field supports.
     */
    static class EntryItem {
        String id;
        String parentId;
        String fieldName;
        String fieldKey;
        boolean gridViewVi;
        boolean supportFastSearch;
        boolean supportCommonSearch;
        boolean supportSchemeSearch;
        /**
         * Order and filter support default to true and search support to false until
         * appendOtherProp or a type branch sets them.
         */
        boolean supportOrder = true;
        boolean supportFilter = true;
        boolean fastSearchVi;
        boolean commonSearchVi;
        boolean schemeSearchVi;
        boolean canOrder;
        boolean canFilter;
        /**
         * Both visibilities default to true, which matters for entity fields that are not yet
         * columns.
         */
        boolean defaultVi = true;
        boolean lookupVi = true;

        EntryItem() {
        }
    }

    /**
     * A checked grid column row as read back on OK: its control id if it exists, its list field
     * id, its order, filter and visibility flags, and its position among its siblings.
     */
    static class GridViewColumn {
        String id;
        String listFieldId;
        boolean canOrder;
        boolean canFilter;
        boolean defaultVi;
        boolean lookupVi = true;
        int index = 0;

        GridViewColumn() {
        }
    }

    /**
     * Applies the dialog result to the bill's list metadata: it updates or removes existing grid
     * columns, creates new ones, and syncs the three search containers. cancelClose is set
     * whenever a step fails so the dialog stays open.
     */
    static class ListControlApCreateBuilder {
        DesignerBatchEditPlugin plugin;
        FormMetadata formMetadata;
        EntityMetadata entityMetadata;
        Map<String, Map<String, Object>> entityNodes;
        Map<String, GridViewColumn> existListGridColumns = new HashMap(10);
        List<GridViewColumn> newListGridColumns = new ArrayList(10);
        Set<String> fastSearchFieldIds = new LinkedHashSet(10);
        Set<String> commonSearchFieldIds = new LinkedHashSet(10);
        Set<String> schemeSearchFieldIds = new LinkedHashSet(10);
        boolean cancelClose;

        ListControlApCreateBuilder() {
        }

        /**
         * Works on the list meta that is part of formMetadata, so the changes are carried by the
         * later serialization of the form metadata.
         */
        void build() {
            ListContainerAp listContainerAp = this.plugin.getListContainerAp(this.formMetadata);
            FormMetadata listMeta = this.plugin.getListMeta(this.formMetadata);
            IFormView parentView = this.plugin.getView().getParentView();
            // Without a parent view no controls can be created, so the return is blocked.
            if (parentView == null) {
                this.unableClose();
                this.plugin.getView().showErrorNotification("parentDesignerView is nulll.");
            } else {
                if (listMeta != null && this.entityNodes != null) {
                    // With no list meta or no field nodes nothing is changed and the dialog may
                    // still close.
                    listMeta.beginInit();
                    // One set of generated keys is shared by the grid and all three search
                    // containers, so controls created in the same run never get the same key.
                    Set<String> generalControlApList = new HashSet(10);
                    this.buildListGridView(listContainerAp, listMeta, parentView, generalControlApList);
                    this.buildFilterContainerAp(listMeta, parentView, listContainerAp.fastSearchGridViewAp, FilterColumnAp.class, this.fastSearchFieldIds, generalControlApList);
                    this.buildFilterContainerAp(listMeta, parentView, listContainerAp.filterGridViewAp, CommonFilterColumnAp.class, this.commonSearchFieldIds, generalControlApList);
                    this.buildFilterContainerAp(listMeta, parentView, listContainerAp.schemeFilterViewAp, SchemeFilterColumnAp.class, this.schemeSearchFieldIds, generalControlApList);
                    listMeta.endInit();
                    // The index is rebuilt after the items change so the validator sees the new
                    // controls.
                    listMeta.createIndex(true);
                    // A non-empty validation message is shown and blocks the close; the list meta
                    // keeps the changes made so far.
                    ListDesignerValidator validator = new ListDesignerValidator();
                    String validate = validator.validate(listMeta, this.entityMetadata);
                    if (StringUtils.isNotBlank(validate)) {
                        this.plugin.getView().showErrorNotification(validate);
                        this.unableClose();
                        return;
                    }

                }
            }
        }

        private void buildListGridView(ListContainerAp listContainerAp, FormMetadata listMeta, IFormView parentView, Set<String> generalControlApKeys) {
            if (listContainerAp.listGridViewAp != null && listContainerAp.listGridViewAp.getItems() != null) {
                List<ControlAp<?>> items = listContainerAp.listGridViewAp.getItems();
                List<ControlAp<?>> allItems = new ArrayList(items.size());

                // flatten the column tree level by level
                for(int i = 0; !items.isEmpty() && i <= 10000; ++i) {
                    // Each level gathers the children of column groups into the next level; at
                    // most 10001 levels are walked.
                    List<ControlAp<?>> tempItems = new ArrayList(10);
                    for (ControlAp<?> item : items) {
                        allItems.add(item);
                        if (item instanceof ListColumnGroupAp && !CollectionUtils.isEmpty(((ListColumnGroupAp)item).getItems())) {
                            tempItems.addAll(((ContainerAp)item).getItems());
                        }
                    }

                    items = tempItems;
                }

                // Any grid control with no checked row, a column whose row was unchecked or a
                // control with no row at all, is removed together with every control below it.
                Set<String> needRemoveControlApIds = new HashSet(10);
                for (ControlAp<?> item : allItems) {
                    String controlApId = item.getId();
                    if (!this.existListGridColumns.containsKey(controlApId)) {
                        needRemoveControlApIds.add(controlApId);
                        if (item instanceof ContainerAp) {
                            this.removeSubControlAp((ContainerAp)item, needRemoveControlApIds);
                        }
                        continue;
                    }

                    GridViewColumn gridViewColumn = (GridViewColumn)this.existListGridColumns.get(controlApId);
                    if (item instanceof ListColumnAp) {
                        // The flags map back to the order/filter code: filter and order give "0",
                        // filter only "3", order only "2", neither "1".
                        String orderAndFilter = gridViewColumn.canFilter ? (gridViewColumn.canOrder ? "0" : "3") : (gridViewColumn.canOrder ? "2" : "1");
                        ListColumnAp listColumnAp = (ListColumnAp)item;
                        listColumnAp.setColumnOrderAndFilter(orderAndFilter);
                    }

                    // Both visibilities clear the visible value; otherwise "default" or "lookup"
                    // keeps the one that is on, and an empty string hides the column in both.
                    if (gridViewColumn.defaultVi && gridViewColumn.lookupVi) {
                        item.setVisible((String)null);
                    } else {
                        String visible = gridViewColumn.defaultVi ? "default" : (gridViewColumn.lookupVi ? "lookup" : "");
                        item.setVisible(visible);
                    }
                    // Kept controls take their position among siblings from the dialog's row
                    // order.
                    item.setIndex(gridViewColumn.index);
                }

                // Removal is done by id on the list meta's own item list, which also holds the
                // controls under groups.
                if (!needRemoveControlApIds.isEmpty() && listMeta.getItems() != null) {
                    listMeta.getItems().removeIf((controlAp) -> {
                        return needRemoveControlApIds.contains(controlAp.getId());
                    });
                }

                // New columns are created through the designer control using the grid view,
                // converted to a map, as their parent container.
                if (!this.newListGridColumns.isEmpty()) {
                    FormDesigner formDesigner = (FormDesigner)parentView.getControl("formdesigner");
                    Map<String, Object> parentContainer = FormMetadataUtil.controlApToMap("BillListCardViewModel", listContainerAp.listGridViewAp);
                    for (GridViewColumn gridViewColumn : this.newListGridColumns) {
                        String listFieldId = gridViewColumn.listFieldId;
                        Map<String, Object> entityItemNode = (Map)this.entityNodes.get(listFieldId);
                        if (entityItemNode != null) {
                            List<ControlAp<?>> gridControlAps = this.createUIElementByEntityItem(formDesigner, entityItemNode, parentContainer);
                            if (!gridControlAps.isEmpty()) {
                                // Creating a column can also produce other controls; only list
                                // columns are kept.
                                gridControlAps = (List)gridControlAps.stream().filter((controlAp) -> {
                                    return controlAp instanceof ListColumnAp;
                                }).collect(Collectors.toList());

                                for (ControlAp<?> gridControlAp : gridControlAps) {
                                    // Each new control gets a unique key before it is added, so it
                                    // can't clash with keys already in the list meta.
                                    this.generalControlApKey(gridControlAp, listMeta, generalControlApKeys);
                                    String orderAndFilter = gridViewColumn.canFilter ? (gridViewColumn.canOrder ? "0" : "3") : (gridViewColumn.canOrder ? "2" : "1");
                                    ((ListColumnAp)gridControlAp).setColumnOrderAndFilter(orderAndFilter);
                                    // New columns are only given a visible value when one of the
                                    // visibilities is off; otherwise the created default is kept.
                                    if (!gridViewColumn.defaultVi || !gridViewColumn.lookupVi) {
                                        String visible = gridViewColumn.defaultVi ? "default" : (gridViewColumn.lookupVi ? "lookup" : "");
                                        gridControlAp.setVisible(visible);
                                    }

                                    // The sibling index is applied only to columns placed directly
                                    // in the grid view.
                                    if (StringUtils.equals(gridControlAp.getParentId(), listContainerAp.listGridViewAp.getId())) {
                                        gridControlAp.setIndex(gridViewColumn.index);
                                    }
                                }

                                listMeta.getItems().addAll(gridControlAps);
                            }
                        }
                    }
                }
            }
        }

        /**
         * Adds the ids of every control below the container, level by level, to the removal set;
         * the container's own id is added by the caller.
         */
        private void removeSubControlAp(ContainerAp<?> containerAp, Set<String> needRemoveControlApIds) {
            List<ControlAp<?>> items = containerAp.getItems();

            for(int i = 0; items != null && !items.isEmpty() && i <= 10000; ++i) {
                List<ControlAp<?>> tempItems = new ArrayList(10);
                for (ControlAp<?> item : items) {
                    needRemoveControlApIds.add(item.getId());
                    if (item instanceof ContainerAp && !CollectionUtils.isEmpty(((ContainerAp)item).getItems())) {
                        tempItems.addAll(((ContainerAp)item).getItems());
                    }
                }

                items = tempItems;
            }

        }

        /**
         * Picks the first free key of the form prefix + lower-case class name, then with 1, 2 and
         * so on appended, checking both the list meta and keys generated in this run. Example:
         * with listcolumnap taken, the new key is listcolumnap1.
         */
        private void generalControlApKey(ControlAp<?> controlAp, FormMetadata listMeta, Set<String> generalControlApKeys) {
            int i = 1;
            String simpleName = controlAp.getClass().getSimpleName().toLowerCase(Locale.ENGLISH);
            String currentIsv = ISVService.getISVInfo().getId();
            String prefix = "";
            // Unless the current ISV passes ISVService's rule check, its id and an underscore are
            // put in front of every generated key.
            if (!ISVService.hasKingdeeRule(currentIsv)) {
                prefix = currentIsv + "_";
            }

            String controlKey = prefix + simpleName;

            // The search stops after 10000 tries.
            for(; listMeta.getItemByKey(controlKey) != null || generalControlApKeys.contains(controlKey); ++i) {
                if (i > 10000) {
                    break;
                }

                controlKey = prefix + simpleName + i;
            }

            // If no numbered key was free, the key falls back to the prefix, "k" and the control
            // id.
            if (listMeta.getItemByKey(controlKey) != null || generalControlApKeys.contains(controlKey)) {
                controlKey = prefix + "k" + controlAp.getId();
            }

            generalControlApKeys.add(controlKey);
            controlAp.setKey(controlKey);
        }

        /**
         * Syncs one search container with the selected fields: filter columns of the given type
         * whose field was not selected are removed with their sub controls, and selected fields
         * without a filter column get a new one.
         */
        private <T extends FilterColumnAp> void buildFilterContainerAp(FormMetadata listMeta, IFormView parentView, ContainerAp<?> parentContainerAp, Class<T> subItemClass, Set<String> showFilterListFieldIds, Set<String> generalControlApKeys) {
            if (parentContainerAp != null && parentContainerAp.getItems() != null) {
                Set<String> needRemoveControlApIds = new HashSet(10);
                Set<String> existListFieldIds = new HashSet(10);
                // Only items of the given filter column type are compared; other items in the
                // container are left as they are.
                for (ControlAp<?> item : parentContainerAp.getItems()) {
                    if (subItemClass.isInstance(item)) {
                        T filterColumnAp = subItemClass.cast(item);
                        // The field name is recorded even when the column is removed, so a removed
                        // field is never re-created in the same run.
                        if (!showFilterListFieldIds.contains(filterColumnAp.getFieldName())) {
                            needRemoveControlApIds.add(filterColumnAp.getId());
                            this.removeSubControlAp((ContainerAp)filterColumnAp, needRemoveControlApIds);
                        }

                        existListFieldIds.add(filterColumnAp.getFieldName());
                    }
                }

                if (!needRemoveControlApIds.isEmpty() && listMeta.getItems() != null) {
                    listMeta.getItems().removeIf((controlAp) -> {
                        return needRemoveControlApIds.contains(controlAp.getId());
                    });
                }

                FormDesigner formDesigner = (FormDesigner)parentView.getControl("formdesigner");
                Map<String, Object> parentContainer = FormMetadataUtil.controlApToMap("BillListCardViewModel", parentContainerAp);
                // New filter columns are numbered on from the container's item count. Example:
                // three items and two new fields give indexes 3 and 4.
                int i = parentContainerAp.getItems().size();
                for (String listFieldId : showFilterListFieldIds) {
                    if (!existListFieldIds.contains(listFieldId)) {
                        Map<String, Object> entityItemNode = (Map)this.entityNodes.get(listFieldId);
                        if (entityItemNode != null) {
                            List<ControlAp<?>> filterColumnAps = this.createUIElementByEntityItem(formDesigner, entityItemNode, parentContainer);
                            if (!filterColumnAps.isEmpty()) {
                                // Only controls of this container's filter column type are kept
                                // from what the designer produced.
                                filterColumnAps = (List)filterColumnAps.stream().filter(subItemClass::isInstance).collect(Collectors.toList());

                                for (ControlAp<?> filterColumnAp : filterColumnAps) {
                                    this.generalControlApKey(filterColumnAp, listMeta, generalControlApKeys);
                                    // Only filter columns placed directly in the container take a
                                    // new index.
                                    if (StringUtils.equals(filterColumnAp.getParentId(), parentContainerAp.getId())) {
                                        filterColumnAp.setIndex(i);
                                        i++;
                                    }
                                }

                                listMeta.getItems().addAll(filterColumnAps);
                            }
                        }
                    }
                }
            }
        }

        /**
         * Asks the list designer listener to create controls for one field under the given parent
         * map and converts the first map of each non-empty result group into a control.
         */
        private List<ControlAp<?>> createUIElementByEntityItem(FormDesigner formDesigner, Map<String, Object> entityItemNode, Map<String, Object> parentContainer) {
            ListCreateUIElemntListener listener = new ListCreateUIElemntListener(this.plugin.getView());
            // Action sending is turned off and tips on, so the created controls come back as data
            // for this builder to add itself.
            listener.getOption().setSendAction(false);
            listener.getOption().setShowTips(true);
            CreateUIElemntByEntityItemEvent event = new CreateUIElemntByEntityItemEvent(formDesigner, entityItemNode, parentContainer);
            listener.createUIElemntByEntityItem(event);
            // A failed or empty creation blocks the close and returns no controls, so nothing is
            // added for that field.
            if (listener.getResult().isSuccess() && listener.getResult().getData() != null && !listener.getResult().getData().isEmpty()) {
                List<List<Map<String, Object>>> createData = listener.getResult().getData();
                List<ControlAp<?>> result = new ArrayList(createData.size());

                for (List<Map<String, Object>> data : createData) {
                    if (!data.isEmpty()) {
                        Map<String, Object> controlApMap = (Map)data.get(0);
                        ControlAp<?> controlAp = FormMetadataUtil.getControlAp("BillListCardViewModel", controlApMap);
                        result.add(controlAp);
                    }
                }

                return result;
            } else {
                this.unableClose();
                return Collections.emptyList();
            }
        }

        /**
         * Marks the run as failed; returnDataToDesigner then keeps the dialog open and sends
         * nothing back.
         */
        private void unableClose() {
            this.cancelClose = true;
        }
    }
}

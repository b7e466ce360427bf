/*
 * Keeps a form's list layout in step with a field added in the designer, when the field-sync or
 * filter option is on. The constructor reads the three options and loads the sync record and
 * current metadata from the page cache; handleListField then turns the field's settings map into a
 * Field and builds column nodes from it. Each node becomes a list grid column, a scheme filter
 * column or both. If the form has no ListMeta yet, a blank list form is built and set on the
 * designer whole; otherwise each column is added to the designer and to the cached ListMeta one at
 * a time. Finally realtimemetadata and listFieldSyncInfo are written back to the page cache, so
 * later handlers see the added columns and the field they came from.
 */
package kd.bos.designer.batchedit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.designer.ListCreateUIElementResult;
import kd.bos.designer.ListCreateUIElemntListener;
import kd.bos.designer.dao.DynamicFormTemplate;
import kd.bos.designer.dao.FormMetadataUtil;
import kd.bos.designer.dao.IFormTemplate;
import kd.bos.designer.property.BillListCDWDesignerPlugin;
import kd.bos.form.IFormView;
import kd.bos.form.control.FormDesigner;
import kd.bos.form.control.events.CreateUIElemntByEntityItemEvent;
import kd.bos.isv.ISVService;
import kd.bos.metadata.dao.MetadataSerializer;
import kd.bos.metadata.domainmodel.DomainModelType;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.commonfield.DateRangeField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.TimeRangeField;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.servicehelper.util.DevportalCommonUtil;

public class ListFieldHandler {
    /**
     * Page-cache key under which the sync record is kept as JSON; read in initListFieldSyncInfo
     * and rewritten in updateMetaToCache.
     */
    public static final String LIST_FIELD_SYNC_INFO = "listFieldSyncInfo";
    /**
     * When false, getListGridColumnAp returns null and no grid columns are made.
     */
    private final boolean filedSync;
    /**
     * Turns on scheme filter columns and the ColumnOrderAndFilter flag on grid columns.
     */
    private final boolean supportFilter;
    /**
     * When true, each new grid column gets Visible set to "lookup".
     */
    private final boolean closeDefaultVisible;
    private final IFormView view;
    private final Map<String, Object> params;
    /**
     * Maps each list column to the designer field it came from; loaded from cache or created
     * empty, changed by rememberSyncListField and saved by updateMetaToCache.
     */
    private ListFieldSyncInfo listFieldSyncInfo;
    /**
     * Set in handleListField and read by rememberSyncListField and updateMetaToCache, so those
     * need handleListField to have set it first.
     */
    private Field<?> field;
    /**
     * ListMeta of the root form item inside content, or null when there is no content or no list
     * layout yet; since it sits inside content, changes to it end up in the cached JSON.
     */
    private Map<String, Object> listMeta;
    private Map<String, Object> content;
    /**
     * Used only to ask which column types support ordering and filtering.
     */
    private final DomainModelType billListModelType = DomainModelType.getDomainModelType("BillListCardViewModel");

    /**
     * The options are cast to Boolean and unboxed, so each must return a non-null Boolean; all
     * state is loaded here, so a handler reflects the page cache as it was at construction.
     */
    public ListFieldHandler(Map<String, Object> params, IFormView view) {
        this.params = params;
        this.view = view;
        this.filedSync = (Boolean) DevportalCommonUtil.option("filedsynclist");
        this.supportFilter = (Boolean) DevportalCommonUtil.option("supportfilter");
        this.closeDefaultVisible = (Boolean) DevportalCommonUtil.option("closedefaultvi");
        this.initListFieldSyncInfo();
        this.initListMeta();
    }

    private void initListFieldSyncInfo() {
        String info = this.view.getPageCache().get("listFieldSyncInfo");
        if (info == null) {
            this.listFieldSyncInfo = new ListFieldSyncInfo();
        } else {
            // Restores the record saved by an earlier handler on the same page, so column-to-field
            // mappings build up across calls.
            this.listFieldSyncInfo = (ListFieldSyncInfo) SerializationUtils.fromJsonString(info,
                    ListFieldSyncInfo.class);
        }

    }

    private void initListMeta() {
        this.initContent();
        if (this.content == null) {
            return;
        }
        Map<String, Object> formMeta = (Map<String, Object>) this.content.get("formmeta");
        List<Map<String, Object>> items = (List<Map<String, Object>>) formMeta.get("Items");
        // The root form control is the first formmeta item; its ListMeta may be missing, which
        // leaves listMeta null.
        Map<String, Object> rootAp = (Map<String, Object>) items.get(0);
        this.listMeta = (Map<String, Object>) rootAp.get("ListMeta");
    }

    protected void initContent() {
        // Prefers the live metadata being edited and falls back to the last loaded copy when the
        // live one is blank; with neither present, content stays null and initListMeta stops
        // early.
        String meta = (String) this.view.getPageCache().get("realtimemetadata");
        if (StringUtils.isBlank(meta)) {
            meta = (String) this.view.getPageCache().get("oldmetadata");
        }

        this.content = meta == null ? null : (Map) SerializationUtils.fromJsonString(meta, Map.class);
    }

    public void handleListField() {
        // With only supportFilter on, grid columns are skipped and only filter columns are made.
        if (this.filedSync || this.supportFilter) {
            String type = (String) this.params.get("_Type_");
            String modelType = this.getModelType();
            // Stops when the field type, the page model type or the metadata content is blank.
            if (StringUtils.isBlank(type) || StringUtils.isBlank(modelType) || StringUtils.isBlank(this.content)) {
                return;
            }
            // Entity metadata comes from the designer control's live content; null means the
            // designer holds no entitymeta and nothing is added.
            EntityMetadata entityMetadata = this.getEntityMetadata();
            if (entityMetadata == null) {
                return;
            }
            IFormTemplate template = new DynamicFormTemplate(modelType);
            template.getBinder().setInheritFix(true);
            Object field = template.deserializeFromMap(this.params, null);
            // Anything the params map deserializes to that is not a Field ends the call with no
            // change.
            if (!(field instanceof Field)) {
                return;
            }
            this.field = (Field) field;
            ((Field) field).setEntityMetadata(entityMetadata);
            ListGridColumnBuilder builder = new ListGridColumnBuilder((Field) field);
            builder.buildListGridColumn();
            List<Map<String, Object>> treeNode = builder.getColumn();
            // The cache is written only when at least one node was built, so a field that yields
            // no nodes leaves content and the sync record unchanged.
            if (treeNode != null && !treeNode.isEmpty()) {
                this.addListMetadata(treeNode);
                this.updateMetaToCache();
            }
        }
    }

    private void addListMetadata(List<Map<String, Object>> treeNode) {
        // Null listMeta means no list layout exists yet, so one is created whole; otherwise
        // columns are appended to the existing one.
        if (this.listMeta == null) {
            this.createBlankListMeta(treeNode);
        } else {
            this.addListGridColumnAndSchemeFilterAp(treeNode);
        }

    }

    private void addListGridColumnAndSchemeFilterAp(List<Map<String, Object>> treeNode) {
        // Grid columns are added first, so their keys are counted before filter columns are keyed.
        this.addListGridColumnAp(treeNode);
        this.addSchemeFilterColumnAp(treeNode);
    }

    private void createBlankListMeta(List<Map<String, Object>> treeNode) {
        Map<String, Object> formMeta = (Map<String, Object>) this.content.get("formmeta");
        List<Map<String, Object>> items = (List<Map<String, Object>>) formMeta.get("Items");
        Map<String, Object> rootAp = (Map<String, Object>) items.get(0);
        // This template turns each column map into a ControlAp and later serializes the finished
        // form back to a map.
        IFormTemplate template = new DynamicFormTemplate(this.getModelType());
        template.getBinder().setInheritFix(true);
        String name = (String) formMeta.get("Name");
        String entityId = (String) formMeta.get("EntityId");
        // A separate BillListCDWDesignerPlugin builds the blank list form from the form's Name and
        // EntityId.
        BillListCDWDesignerPlugin plugin = new BillListCDWDesignerPlugin();
        FormMetadata blankListMeta = plugin.createBlankFormMetadata(name, entityId);
        this.createListGridColumn(blankListMeta, rootAp, treeNode, template);
    }

    private void createListGridColumn(FormMetadata blankListMeta, Map<String, Object> rootAp,
                                      List<Map<String, Object>> treeNode, IFormTemplate template) {
        List<Map<String, Object>> listGridColumnAps = this.getListGridColumnAps(treeNode);
        List<Map<String, Object>> schemeFilterColumnAps = this.getSchemeFilterColumnAps(treeNode);
        // If neither kind of column was produced, no ListMeta is created and the designer is left
        // alone.
        if (!listGridColumnAps.isEmpty() || !schemeFilterColumnAps.isEmpty()) {
            List<ControlAp<?>> listItems = blankListMeta.getItems();

            int i;
            Map listGridColumnAp;
            // Keys are numbered by position in each list: for type T the first grid column gets t,
            // the next t1, then t2; the filter loop starts again at 0.
            for (i = 0; i < listGridColumnAps.size(); ++i) {
                listGridColumnAp = (Map) listGridColumnAps.get(i);
                listItems.add((ControlAp<?>) this.getControlAp(listGridColumnAp, template, i));
                this.rememberSyncListField(listGridColumnAp, true);
            }

            for (i = 0; i < schemeFilterColumnAps.size(); ++i) {
                listGridColumnAp = (Map) schemeFilterColumnAps.get(i);
                listItems.add((ControlAp<?>) this.getControlAp(listGridColumnAp, template, i));
                this.rememberSyncListField(listGridColumnAp, false);
            }

            // The new ListMeta goes to the designer as a property change on the root item and is
            // also put into rootAp, so the designer and the cached content match.
            Map<String, Object> para = new HashMap();
            String itemId = (String) rootAp.get("Id");
            para.put("itemId", itemId);
            para.put("metaType", "formmeta");
            para.put("propertyName", "ListMeta");
            Map<String, Object> listMetaMap = template.serializeToMap(blankListMeta);
            para.put("value", listMetaMap);
            FormDesigner designer = (FormDesigner) this.view.getControl("formdesigner");
            designer.setProperty(para);
            rootAp.put("ListMeta", listMetaMap);
        }
    }

    /**
     * The Key is written into the caller's map before it is turned into a control, so that map
     * carries the key too.
     */
    private ControlAp<?> getControlAp(Map<String, Object> listGridColumnAp, IFormTemplate template, int index) {
        String type = (String) listGridColumnAp.get("_Type_");
        String key = this.getListColumnKey(type, index);
        listGridColumnAp.put("Key", key);
        return (ControlAp) template.deserializeFromMap(listGridColumnAp, null);
    }

    private List<Map<String, Object>> getListGridColumnAps(List<Map<String, Object>> treeNode) {
        List<Map<String, Object>> listGridColumnAps = new ArrayList(treeNode.size());
        Iterator iterator = treeNode.iterator();

        while (iterator.hasNext()) {
            Map<String, Object> node = (Map) iterator.next();
            Map<String, Object> listGridColumnAp = this.getListGridColumnAp(node);
            if (listGridColumnAp != null) {
                listGridColumnAps.add(listGridColumnAp);
            }
        }

        return listGridColumnAps;
    }

    private Map<String, Object> getListGridColumnAp(Map<String, Object> treeNode) {
        if (!this.filedSync) {
            return null;
        } else {
            ListCreateUIElemntListener listener = this.getListener();
            // The container map names the grid view as the parent the listener builds the element
            // into.
            Map<String, Object> container = new HashMap(4);
            container.put("_Type_", "ListGridViewAp");
            container.put("Id", "gridview");
            container.put("Key", "gridview");
            FormDesigner formDesigner = (FormDesigner) this.view.getControl("formdesigner");
            // The listener runs with tips and client actions turned off, as set in getListener.
            listener.createUIElemntByEntityItem(new CreateUIElemntByEntityItemEvent(formDesigner, treeNode, container));
            ListCreateUIElementResult result = listener.getResult();
            if (result.isSuccess()) {
                List<List<Map<String, Object>>> data = result.getData();
                // Only the first element of the first result group is used.
                List<Map<String, Object>> item = (List) data.get(0);
                Map<String, Object> listFieldColumn = (Map) item.get(0);
                if (this.closeDefaultVisible) {
                    listFieldColumn.put("Visible", "lookup");
                }

                if (this.supportFilter) {
                    String type = (String) listFieldColumn.get("_Type_");
                    // Order and filter support is looked up once per column type and reused from
                    // the thread cache for later columns of that type.
                    Map<String, Object> supportOrderAndFilter = (Map) ThreadCache.get("listFieldHandler_supportOrderAndFilter" + type,
                            () -> FormMetadataUtil.isSupportListColumnOrderAndFilter(this.billListModelType, type));
                    boolean supportOrder = (Boolean) supportOrderAndFilter.get("supportOrder");
                    boolean supportFilter = (Boolean) supportOrderAndFilter.get("supportFilter");
                    // Flag values: neither supported gives "1", both give "0", order only gives
                    // "2", filter only gives "3".
                    if (!supportOrder && !supportFilter) {
                        listFieldColumn.put("ColumnOrderAndFilter", "1");
                    } else if (supportOrder && supportFilter) {
                        listFieldColumn.put("ColumnOrderAndFilter", "0");
                    } else if (supportOrder) {
                        listFieldColumn.put("ColumnOrderAndFilter", "2");
                    } else {
                        listFieldColumn.put("ColumnOrderAndFilter", "3");
                    }
                }

                return listFieldColumn;
            } else {
                return null;
            }
        }
    }

    private void addListGridColumnAp(List<Map<String, Object>> treeNode) {
        Iterator iterator = treeNode.iterator();

        while (iterator.hasNext()) {
            Map<String, Object> node = (Map) iterator.next();
            this.addListGridColumnAp(node);
        }

    }

    private void addListGridColumnAp(Map<String, Object> treeNode) {
        Map<String, Object> listGridColumnAp = this.getListGridColumnAp(treeNode);
        if (listGridColumnAp != null) {
            // The key is chosen against existing ListMeta items before the designer sees the
            // element, so the designer and the cached ListMeta share the same key.
            String key = this.getListColumnKey(listGridColumnAp);
            listGridColumnAp.put("Key", key);
            FormDesigner designer = (FormDesigner) this.view.getControl("formdesigner");
            designer.addListElement(listGridColumnAp);
            this.updateListMetadata(listGridColumnAp);
            this.rememberSyncListField(listGridColumnAp, true);
        }
    }

    private void updateListMetadata(Map<String, Object> meta) {
        if (this.listMeta != null) {
            // The Items list lives inside content, so updateMetaToCache saves this addition.
            List<Map<String, Object>> items = (List) this.listMeta.get("Items");
            items.add(meta);
        }
    }

    private void updateMetaToCache() {
        this.view.getPageCache().put("realtimemetadata", SerializationUtils.toJsonString(this.content));
        // The field id is recorded only after its columns are added; this.field must already be
        // set by handleListField.
        this.listFieldSyncInfo.getFieldIds().add(this.field.getId());
        this.view.getPageCache().put("listFieldSyncInfo", SerializationUtils.toJsonString(this.listFieldSyncInfo));
    }

    /**
     * Counts existing ListMeta items of the same _Type_ and collects their keys; that count is the
     * first index tried, and while its key is taken the index goes up. Example: items of type T
     * keyed t and t2 give count 2, key t2 is taken, so t3 is returned. The outer loop returns on
     * its first pass.
     */
    private String getListColumnKey(Map<String, Object> listGridColumnAp) {
        String type = (String) listGridColumnAp.get("_Type_");
        List<Map<String, Object>> items = (List) this.listMeta.get("Items");
        int index = 0;
        Set<String> listFieldKey = new HashSet(items.size());
        Iterator iterator = items.iterator();

        while (true) {
            String key;
            while (iterator.hasNext()) {
                Map<String, Object> item = (Map) iterator.next();
                key = (String) item.get("_Type_");
                if (key != null && key.equals(type)) {
                    ++index;
                    String itemKey = (String) item.get("Key");
                    if (StringUtils.isNotBlank(itemKey)) {
                        listFieldKey.add(itemKey);
                    }
                }
            }

            String listColumnKey = this.getListColumnKey(type, index);
            if (listFieldKey.contains(listColumnKey)) {
                for (int i = index + 1; listFieldKey.contains(key = this.getListColumnKey(type, i)); ++i) {
                }

                listColumnKey = key;
            }

            return listColumnKey;
        }
    }

    private String getListColumnKey(String type, int index) {
        // Index 0 gives the lower-cased type alone, others append the index, so ListColumnAp at 2
        // gives listcolumnap2; when the current ISV id is non-blank and fails the standard rule,
        // the id and an underscore are put in front.
        String key = index == 0 ? type.toLowerCase() : type.toLowerCase() + index;
        String id = ISVService.getISVInfo().getId();
        if (StringUtils.isNotBlank(id) && !ISVService.hasStandardRule(id)) {
            key = id + "_" + key;
        }

        return key;
    }

    private ListCreateUIElemntListener getListener() {
        // A new listener per column keeps each result separate from earlier calls; tips and client
        // actions are turned off.
        ListCreateUIElemntListener listener = new ListCreateUIElemntListener(this.view);
        listener.getOption().setShowTips(false);
        listener.getOption().setSendAction(false);
        return listener;
    }

    private List<Map<String, Object>> getSchemeFilterColumnAps(List<Map<String, Object>> treeNode) {
        List<Map<String, Object>> schemeFilterColumnAps = new ArrayList(treeNode.size());
        Iterator iterator = treeNode.iterator();

        while (iterator.hasNext()) {
            Map<String, Object> node = (Map) iterator.next();
            Map<String, Object> schemeFilterColumnAp = this.getSchemeFilterColumnAp(node);
            if (schemeFilterColumnAp != null) {
                schemeFilterColumnAps.add(schemeFilterColumnAp);
            }
        }

        return schemeFilterColumnAps;
    }

    private Map<String, Object> getSchemeFilterColumnAp(Map<String, Object> treeNode) {
        // Same as getListGridColumnAp but for the scheme filter view, and without the visibility
        // or order flags.
        if (!this.supportFilter) {
            return null;
        } else {
            ListCreateUIElemntListener listener = this.getListener();
            Map<String, Object> container = new HashMap(4);
            container.put("_Type_", "SchemeFilterViewAp");
            container.put("Id", "schemefilterview");
            container.put("Key", "schemefilterview");
            FormDesigner formDesigner = (FormDesigner) this.view.getControl("formdesigner");
            listener.createUIElemntByEntityItem(new CreateUIElemntByEntityItemEvent(formDesigner, treeNode, container));
            ListCreateUIElementResult result = listener.getResult();
            if (result.isSuccess()) {
                List<List<Map<String, Object>>> data = result.getData();
                List<Map<String, Object>> item = (List) data.get(0);
                Map<String, Object> listFieldColumn = (Map) item.get(0);
                return listFieldColumn;
            } else {
                return null;
            }
        }
    }

    private void addSchemeFilterColumnAp(List<Map<String, Object>> treeNode) {
        Iterator iterator = treeNode.iterator();

        while (iterator.hasNext()) {
            Map<String, Object> node = (Map) iterator.next();
            this.addSchemeFilterColumnAp(node);
        }

    }

    private void addSchemeFilterColumnAp(Map<String, Object> treeNode) {
        Map<String, Object> schemeFilterColumnAp = this.getSchemeFilterColumnAp(treeNode);
        if (schemeFilterColumnAp != null) {
            // Filter columns are keyed against the same ListMeta items as grid columns and
            // recorded in the scheme filter map.
            String key = this.getListColumnKey(schemeFilterColumnAp);
            schemeFilterColumnAp.put("Key", key);
            FormDesigner designer = (FormDesigner) this.view.getControl("formdesigner");
            designer.addListElement(schemeFilterColumnAp);
            this.updateListMetadata(schemeFilterColumnAp);
            this.rememberSyncListField(schemeFilterColumnAp, false);
        }
    }

    /**
     * Maps the column Id to the designer field Id from params, in the grid or the scheme filter
     * map; a column with no Id is not recorded. For date or time range fields, the ListFieldId
     * (grid) or FieldName (filter) says which end the column shows: a name ending in _startdate or
     * _starttime is start, any other is end.
     */
    private void rememberSyncListField(Map<String, Object> listGridColumnAp, boolean isListGrid) {
        String id = (String) listGridColumnAp.get("Id");
        String fieldId = (String) this.params.get("Id");
        if (id != null) {
            String listFieldId;
            if (isListGrid) {
                listFieldId = (String) listGridColumnAp.get("ListFieldId");
                this.listFieldSyncInfo.getListGridFieldIdMap().put(id, fieldId);
            } else {
                listFieldId = (String) listGridColumnAp.get("FieldName");
                this.listFieldSyncInfo.getListSchemeFilterFieldIdMap().put(id, fieldId);
            }

            if (listFieldId != null && (this.field instanceof DateRangeField || this.field instanceof TimeRangeField)) {
                if (listFieldId.endsWith("_startdate") || listFieldId.endsWith("_starttime")) {
                    this.listFieldSyncInfo.getListRangeFieldIdMap().put(id, "start");
                } else {
                    this.listFieldSyncInfo.getListRangeFieldIdMap().put(id, "end");
                }
            }
        }

    }

    private String getModelType() {
        // The page model type drives both the templates and the serializer here.
        return (String) this.view.getPageCache().get("modelType");
    }

    protected EntityMetadata getEntityMetadata() {
        // Copies the designer's current entitymeta into content before deserializing it, so the
        // metadata saved by updateMetaToCache holds the latest entity; this.content must be
        // non-null here.
        FormDesigner designer = (FormDesigner) this.view.getControl("formdesigner");
        Map<String, Object> content = designer.getContent();
        if (content != null && content.get("entitymeta") != null) {
            this.content.put("entitymeta", content.get("entitymeta"));
            Map<String, Object> entityMeta = (Map) content.get("entitymeta");
            MetadataSerializer serializer = new MetadataSerializer(this.getModelType());
            return (EntityMetadata) serializer.deserializeFromMap(entityMeta, null);
        } else {
            return null;
        }
    }
}

/*
 * Edits the list of item-class types of a multi-type base-data field in a designer property
 * dialog. On open, the "value" custom parameter seeds one entry row per map, and the field's
 * metadata decides which rows and whether the delete button are locked. That lock map is cached as
 * JSON in the page cache, so row clicks and "deleteentry" can later apply the delete-button lock
 * again. The base-data button opens a modal entity picker whose close callback fills the focused
 * row and rejects duplicates, while OK turns the rows back into maps for the parent and closes.
 */
package kd.bos.designer.property;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.devportal.common.util.DesignerUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.TextEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.businessfield.ItemClass;
import kd.bos.metadata.entity.businessfield.ItemClassTypeField;
import kd.bos.metadata.extensible.ExtensibleDao;
import kd.bos.orm.query.QFilter;

public class ItemClassTypeEditPlugin extends AbstractFormPlugin implements ClickListener, RowClickEventListener {

    private static final String F_BASEDATA = "fbasedata";
    private static final String VALUE = "value";
    private static final String CAPTION = "Caption";
    private static final String BOS_DESIGNER_PLUGIN = "bos-designer-plugin";
    private static final String F_BASE_ENTITY_ID = "fbaseentityid";
    private static final String ITEM_ID = "itemId";
    private static final String META_TYPE = "metaType";
    private static final String PROPERTY_NAME = "propertyName";
    private static final String NAME = "name";
    private static final String NUMBER = "number";
    private static final String ID = "id";
    private static final String SELECT_BASE_DATA = "selectBasedata";
    private static final String BOS_ENTITY_OBJECT = "bos_entityobject";
    private static final String BASE_DATA = "Basedata";
    private static final String BASE_ENTITY_ID = "BaseEntityId";
    private static final String F_CAPTION = "fcaption";
    /**
     * Page-cache key for a JSON map from base entity id to lock type; only oriFieldItemsLockType
     * writes it, and entryRowClick and afterDoOperation read it.
     */
    private static final String CACHE_KEY = "oriFieldItemClassType_LockType_cache";
    /**
     * Used both as the grid control key and as the model entry key, so the two must stay the same
     * name.
     */
    String entryKey = "EntryEntity";

    @Override
    public void initialize() {
        Button btn = this.getView().getControl("btnok");
        btn.addClickListener(this);
        // The button of the fbasedata text field reports to click(), whose "fbasedata" case opens
        // the picker.
        TextEdit operationSelect = (TextEdit)getControl(F_BASEDATA);
        operationSelect.addButtonClickListener(this);
        AbstractGrid grid = (AbstractGrid)getControl(entryKey);
        grid.addRowClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {

        final Object value = this.getView().getFormShowParameter()
            .getCustomParams().get(VALUE);

        // A missing or non-List value becomes an empty list, so no rows are created and an empty
        // JSON array is cached.
        List<Map<String, Object>> items = (List<Map<String, Object>>)(value instanceof List ? value : new ArrayList<>());
        if(items!= null && items.size() >0){
            final IDataModel model = this.getModel();
            // All rows are created in one batch, and rowIndexs[i] pairs the i-th map with its new
            // row; for example, two maps give two indexes, filled in order.
            final int[] rowIndexs = model.batchCreateNewEntryRow(entryKey, items.size());
            int i = 0;
            for(final Map<String, Object> item : items){
                model.setValue("FBasedata", item.get(BASE_DATA), rowIndexs[i]);
                model.setValue("FCaption", item.get(CAPTION), rowIndexs[i]);
                model.setValue("FBaseentityid", item.get(BASE_ENTITY_ID), rowIndexs[i]);
                i++;
            }
        }

        this.getPageCache().put(VALUE, SerializationUtils.toJsonString(items));
        // Must run after the rows exist, because it disables base-data cells by walking the entry
        // rows.
        oriFieldItemsLockType();
    }

    private void oriFieldItemsLockType(){

        String itemId = (String) this.getView().getFormShowParameter().getCustomParam(ITEM_ID);
        List<Map<String, Object>> context = (List<Map<String, Object>>)
            this.getView().getFormShowParameter().getCustomParam("context");
        // Without a context list, this returns before the cache write, so CACHE_KEY stays absent
        // and later readers fall back to an empty map, which locks nothing.
        if (context == null || context.isEmpty()) {
            return;
        }
        String entityId = (String) context.get(0).get("Id");
        Map<String, Object> map = new HashMap<>(16);
        // A blank entity id skips the metadata read, but an empty map is still cached.
        if (StringUtils.isNotBlank(entityId)) {
            EntityMetadata entityMetadata = (EntityMetadata) MetadataDao.readMeta(entityId, MetaCategory.Entity);
            EntityItem<?> item = entityMetadata.getItemById(itemId);
            String fieldIsv = "";
            if (item instanceof ItemClassTypeField) {
                fieldIsv = item.getIsv();
                List<String> isvList = DesignerUtils.ISV_LIST;

                // Locking applies only when the field's ISV is in DesignerUtils.ISV_LIST and
                // differs from the entity's own ISV.
                if (isvList.contains(fieldIsv) && !StringUtils.equals(fieldIsv, entityMetadata.getIsv())) {
                    // One lock type is read for the field's ItemTypes property and reused for
                    // every qualifying item class below.
                    String lockType = ExtensibleDao.getExtLockType(entityMetadata, "Field",
                        entityMetadata.getModelType(), itemId, "ItemTypes").toString();

                    if ("lock".equals(lockType) || "speciallock".equals(lockType)) {
                        this.getView().setEnable(Boolean.FALSE, new String[] { "btndel" });
                    }
                    List<ItemClass> comboItems = ((ItemClassTypeField)item).getItemTypes();
                    for (ItemClass ic : comboItems) {
                        // The map holds only item classes from a listed ISV other than the
                        // entity's. The value is the field-level lock type even when it is neither
                        // lock word, so readers still compare against "lock" and "speciallock".
                        if (isvList.contains(ic.getIsv()) && !StringUtils.equals(ic.getIsv(), entityMetadata.getIsv())) {
                            map.put(ic.getBaseEntityId(), lockType);
                        }
                    }

                    DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(entryKey);
                    int j = 0;
                    for (DynamicObject en : entryEntity) {
                        // j counts rows in collection order and serves as the row index. For
                        // example, map {E1: lock} with rows [E2, E1] disables only row 1's
                        // base-data cell.
                        String rowLockType = (String) map.get(en.getString(F_BASE_ENTITY_ID.toLowerCase()));
                        if ("lock".equals(rowLockType) || "speciallock".equals(rowLockType)) {
                            this.getView().setEnable(Boolean.FALSE, j, new String[] { "fbasedata" });
                        }
                        j++;
                    }
                }
            }
        }
        // Reached whenever a context exists, so the cached map may be empty.
        this.getPageCache().put(CACHE_KEY, SerializationUtils.toJsonString(map));
    }

    @Override
    public void entryRowClick(RowClickEvent e) {
        // A negative row index means no data row was hit, so the button state is left alone.
        if (e.getRow() < 0) {
            return;
        }

        // Re-enabled first and then disabled only if the clicked row's entity is locked, so the
        // button always reflects the last clicked row.
        this.getView().setEnable(Boolean.valueOf(true), new String[] { "btndel" });
        String cache = this.getPageCache().get(CACHE_KEY);
        // A missing cache gives an empty map, so no row counts as locked.
        Map<String, Object> mapping = StringUtils.isNotBlank(cache)
            ? (Map<String, Object>)SerializationUtils.fromJsonString(cache, Map.class) : new HashMap<>(16);
        String value = (String)this.getModel().getValue(F_BASE_ENTITY_ID, e.getRow());
        String lockType = (String)mapping.get(value);
        if ("lock".equals(lockType) || "speciallock".equals(lockType)) {
            this.getView().setEnable(Boolean.valueOf(false), new String[] { "btndel" });
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        // After an entry delete, the first selected row is checked, and the delete button is
        // disabled if that row's entity is locked. This path only disables and never enables.
        if ("deleteentry".equals(e.getOperateKey())) {
            String cache = this.getPageCache().get(CACHE_KEY);
            Map<String, Object> mapping = StringUtils.isNotBlank(cache)
                ? (Map<String, Object>)SerializationUtils.fromJsonString(cache, Map.class) : new HashMap<>(16);
            EntryGrid entryGrid = (EntryGrid)getControl(entryKey);
            int[] selectRows = entryGrid.getSelectRows();
            // With no selection the button state is unchanged.
            if (selectRows.length > 0) {
                int currentRow = selectRows[0];
                String value = (String)this.getModel().getValue(F_BASE_ENTITY_ID, currentRow);
                String lockType = (String)mapping.get(value);
                if ("lock".equals(lockType) || "speciallock".equals(lockType)) {
                    this.getView().setEnable(Boolean.valueOf(false), new String[] { "btndel" });
                }
            }
        }
    }

    @Override
    public void click(EventObject evt) {

        // Lowercasing with Locale.ENGLISH keeps the key match independent of the default locale.
        final String key = ((Control) evt.getSource()).getKey().toLowerCase(Locale.ENGLISH);
        switch (key) {
            case "fbasedata":
                this.showBasetypeSelector(evt);
                break;
            case "btnok":
                this.returnData();
                break;
            default:
                break;
        }
    }



    /**
     * Opens a modal, single-select lookup over bos_entityobject using its F7 list form, filtered
     * by pkfieldtype = 1. The chosen record arrives in closedCallBack under the SELECT_BASE_DATA
     * action id.
     */
    private void showBasetypeSelector(final EventObject evt) {
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setBillFormId(BOS_ENTITY_OBJECT);

        FormConfig formConfig = FormMetadataCache.getListFormConfig(BOS_ENTITY_OBJECT);
        showParameter.setFormId(formConfig.getF7ListFormId());
        StyleCss css = new StyleCss();
        css.setWidth("960px");
        css.setHeight("580px");
        showParameter.getOpenStyle().setInlineStyleCss(css);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setShowTitle(false);
        showParameter.setMultiSelect(false);
        showParameter.setLookUp(true);
        showParameter.setCustomParam("selectaction", "doOpenParent");
        showParameter.setCustomParam("modeltype", "BaseFormModel");
        QFilter pkTypeFilter = new QFilter("pkfieldtype", "=", 1);
        showParameter.getListFilterParameter().getQFilters().add(pkTypeFilter);
        CloseCallBack closeCallBack = new CloseCallBack(this, SELECT_BASE_DATA);
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);
    }

    @Override
    public void closedCallBack(final ClosedCallBackEvent evt) {

        // A cancelled picker returns null, which leaves the row untouched.
        if (evt.getReturnData() == null) {
            return;
        }

        final String actionId = evt.getActionId();

        if(SELECT_BASE_DATA.equalsIgnoreCase(actionId)){
            final AbstractGrid grid = this.getView().getControl(entryKey);
            // The target is whichever row has grid focus when the callback runs.
            final int rowKey = grid.getEntryState().getFocusRow();
            final Map<String, Object> retData = (Map<String, Object>) evt.getReturnData();
            //FID 判断该多类别基础资料数据中是否存在
            if(retData.size() > 0) {
                // Rows with a blank entity id are skipped. The picked "id" is compared with every
                // other row's fbaseentityid, including the focus row's own, so re-picking the same
                // entity for the same row is also refused.
                for (final DynamicObject field : this.getModel().getEntryEntity(entryKey)) {
                    if (StringUtils.isBlank(field.get(F_BASE_ENTITY_ID))) {
                        continue;
                    }
                    if ((StringUtils.isNotBlank(retData.get(ID)) && retData.get(ID).equals(field.get(F_BASE_ENTITY_ID)))) {

                        this.getView().showTipNotification(
                                String.format(
                                ResManager.loadKDString("多类别基础资料类型中已存在“%s”，请勿重复添加。", "ItemClassTypeEditPlugin_0",
                                BOS_DESIGNER_PLUGIN, new Object[0]), String.valueOf(retData.get(NAME))));
                        return;
                    }
                }

                // number goes to fbasedata, name to fcaption and id to fbaseentityid. Setting
                // fbasedata triggers propertyChanged, which clears the id only for a blank value,
                // and the id is then written last.
                this.getModel().setValue(F_BASEDATA, String.valueOf(retData.get(NUMBER)), rowKey);
                this.getModel().setValue(F_CAPTION, String.valueOf(retData.get(NAME)), rowKey);
                this.getModel().setValue(F_BASE_ENTITY_ID, (String) retData.get(ID), rowKey);
            }
        }
    }

    private void returnData() {

        List<Map<String, Object>> fieldList = new ArrayList<>();

        for (final DynamicObject field : this.getModel().getEntryEntity(entryKey)) {

            // A row with both a blank entity id and blank base-data text aborts the whole return
            // with a tip and keeps the dialog open. A row with text but no id is still returned.
            if (StringUtils.isBlank(field.get(F_BASE_ENTITY_ID))) {
                if(StringUtils.isBlank(field.get(F_BASEDATA))){
                    field.set(F_BASE_ENTITY_ID, null);
                    this.getView().showTipNotification(ResManager.loadKDString("请填写基础资料。",
                        "ItemClassTypeEditPlugin_1", BOS_DESIGNER_PLUGIN, new Object[0]));
                    return;
                }
            }

            // Each row becomes a map tagged "_Type_" = "ItemClass" with the same keys
            // afterCreateNewData reads, so passing the returned "value" back on reopening
            // recreates the rows.
            Map<String, Object> fMap = new HashMap<>();
            fMap.put("_Type_", "ItemClass");
            fMap.put(BASE_ENTITY_ID, field.get(F_BASE_ENTITY_ID));
            fMap.put(BASE_DATA, field.get(F_BASEDATA));
            fMap.put(CAPTION, field.get(F_CAPTION));
            fieldList.add(fMap);
        }
        Map<String, Object> para = new HashMap<>();
        // The parent receives the rows both as a JSON string and as a raw list, plus itemId,
        // metaType and propertyName echoed from the opening parameters.
        para.put("ItemClassType", SerializationUtils.toJsonString(fieldList));
        para.put(ITEM_ID, this.getView().getFormShowParameter().getCustomParams().get(ITEM_ID));
        para.put(META_TYPE, this.getView().getFormShowParameter().getCustomParams().get(META_TYPE));
        para.put(PROPERTY_NAME, this.getView().getFormShowParameter().getCustomParams().get(PROPERTY_NAME));
        para.put(VALUE, fieldList);
        para.put("alias", this.getOperationAlias(fieldList));
        getView().returnDataToParent(para);
        this.getView().close();

    }

    /**
     * Joins the Caption values with commas: the first append adds an empty string because the
     * builder is empty. For example, ["A","B"] gives "A" and then ",B", making "A,B"; a null or
     * empty list gives "".
     */
    private String getOperationAlias(List<Map<String, Object>> ops) {
        StringBuilder alias = new StringBuilder();
        if (ops != null && ops.size() > 0) {
            for (Map<String, Object> op : ops) {
                alias.append(alias.length() == 0 ? alias.toString() : ",").append(op.get("Caption"));
            }
        }
        return alias.toString();
    }

    @Override
    public void propertyChanged(final PropertyChangedArgs e) {
        // Only the first change in the set is handled. Clearing base data also clears the entity
        // id, so returnData then treats the row as empty and blocks the return.
        if (F_BASEDATA.equals(e.getProperty().getName())){
            ChangeData changeData = e.getChangeSet()[0];
            Object newdata = changeData.getNewValue();
            if(newdata == null || StringUtils.isBlank(newdata.toString())){
                getModel().setValue("fbaseentityid", null, changeData.getRowIndex());
            }
        }
    }
}

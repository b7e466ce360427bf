/*
 * Edits the drop-down items of a designer combo field or filter column in an entry grid, then
 * returns them to the parent designer. On creation it fills one grid row per item from the "value"
 * custom parameter. It also works out which original item values are locked by extension rules and
 * stores that value-to-lock-type map as JSON in the page cache under CACHE_KEY. Row clicks,
 * deletes and move operations read the map back to enable or disable the up, down, add and delete
 * buttons. The OK button rejects duplicate values, serializes the rows into ComboItem maps plus a
 * comma-joined caption alias, and returns them to the parent before closing.
 */
package kd.bos.designer.property;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.ThreeTuple;
import kd.bos.dataentity.entity.CollectionPropertyAttribute;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.serialization.ListDcxmlBinder;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.devportal.common.util.DesignerUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.ShowType;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.commonfield.ComboItem;
import kd.bos.metadata.extensible.ExtLockTypeEnum;
import kd.bos.metadata.extensible.ExtensibleDao;
import kd.bos.metadata.filter.CommonFilterColumnAp;
import kd.bos.metadata.filter.CustomEnumFilterColumnAp;
import kd.bos.metadata.filter.SchemeComboFilterColumnAp;
import kd.bos.metadata.form.BillFormAp;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.url.UrlService;

/**
 * Control clicks and toolbar item clicks share the same four handlers, and row clicks on the entry
 * grid refresh which buttons are enabled.
 */
public class ComboItemsEditPlugin extends AbstractFormPlugin implements RowClickEventListener {

    private static final Log log = LogFactory.getLog(ComboItemsEditPlugin.class);

    private static final String BTN_ADD = "btnadd";

    private static final String BTN_DEL = "btndel";

    private static final String BTN_OK = "btnok";

    /**
     * Lower-case because click() lower-cases the control key before matching it; the model field
     * itself is F_IMAGE_KEY.
     */
    private static final String FIMAGE_KEY = "fimagekey";

    private static final String VALUE = "value";

    private static final String F_IMAGE_KEY = "FImageKey";

    private static final String ITEM_VISIBLE = "ItemVisible";

    private static final String BOS_DESIGNER_PLUGIN = "bos-designer-plugin";

    private static final String TYPE = "_Type_";

    private static final String fvalue = "fvalue";

    /**
     * Entry grid with one row per combo item; every model and grid call in this class goes through
     * this key.
     */
    String entryKey = "entryentity";

    /**
     * Buttons toggled together: entryRowClick enables all of them, then setItemsEnable disables
     * all four for "lock", or all but btnadd for "speciallock".
     */
    private static final String[] ALL_ITEMS = {"btnup", "btndown", "btnadd", "btndel"};

    /**
     * Page cache key for the JSON map from item value to lock type, written once by
     * oriFieldItemsLockType and parsed by every row handler.
     */
    private static final String CACHE_KEY = "oriFieldItemsLockType_cache";

    @Override
    public void initialize() {
        // FIMAGE_KEY is registered so that clicking the image cell opens the picture selector.
        addClickListeners(new String[] {BTN_ADD, BTN_DEL, BTN_OK, FIMAGE_KEY});
        addItemClickListeners(new String[] {"advcontoolbarap"});
        AbstractGrid grid = getControl(entryKey);
        grid.addRowClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Must run before the loop below, because it writes the cache entry read at the cache
        // lookup; it also applies the field-level lock to the buttons.
        oriFieldItemsLockType();
        Object value = this.getView().getFormShowParameter().getCustomParams().get(VALUE);
        // A missing or non-list parameter becomes an empty list, so no rows are created but "[]"
        // is still cached at the end.
        List<Map<String, Object>> items = (value instanceof List) ? (List<Map<String, Object>>)value : new ArrayList<>();
        if (items != null && items.size() > 0) {
            IDataModel model = this.getModel();
            // Rows are created in one batch, and rowIndexs[i] is the new row for the i-th item.
            int[] rowIndexs = model.batchCreateNewEntryRow(entryKey, items.size());
            int i = 0;
            String cache = getPageCache().get(CACHE_KEY);
            Map<String, Object> mapping = SerializationUtils.fromJsonString(cache, Map.class);
            EntryGrid grid = getControl(entryKey);
            // Stored image keys are relative, so the domain context URL is prefixed for display;
            // getComboItems strips it again on return.
            String rootUrl = UrlService.getDomainContextUrl();
            for (Map<String, Object> item : items) {
                if (StringUtils.isNotBlank(item.get("ImageKey"))) {
                    model.setValue(F_IMAGE_KEY, rootUrl + item.get("ImageKey"), rowIndexs[i]);
                }
                model.setValue("FCaption", item.get("Caption"), rowIndexs[i]);
                model.setValue("FValue", item.get("Value"), rowIndexs[i]);
                model.setValue(ITEM_VISIBLE, item.get("ItemVisible"), rowIndexs[i]);
                // Items whose value maps to "lock" or "speciallock" get their value and visibility
                // cells made read-only for row i.
                if ("lock".equals(mapping.get(item.get("Value")))
                    || "speciallock".equals(mapping.get(item.get("Value")))) {
                    this.getView().setEnable(Boolean.FALSE, i, fvalue, "itemvisible");
                }
                i++;
            }
        }
        // The _Type_ parameter selects the layout: checkbox filter columns cannot add, delete or
        // pick images, and common filter columns only lose the image cell.
        Object type = this.getView().getFormShowParameter().getCustomParams().get(TYPE);
        if ("MobCommonCheckBoxFilterColumnAp".equals(type)){
            this.getView().setVisible(false, BTN_ADD, BTN_DEL, FIMAGE_KEY);
        } else if ("MobCommonFilterColumnAp".equals(type)) {
            this.getView().setVisible(false, FIMAGE_KEY);
        }
        getPageCache().put(VALUE, SerializationUtils.toJsonString(items));
    }

    /**
     * 原字段部分下拉值锁定类型
     */
    private void oriFieldItemsLockType() {
        // Builds a map from item value to the field's ComboItems extension lock type. It keeps
        // only items whose ISV is in DesignerUtils.ISV_LIST and differs from the entity's own ISV.
        Map<String, Object> map = new HashMap<>(16);
        // Any failure, such as a missing "context" parameter or unreadable metadata, is logged and
        // leaves the map empty, so no item is locked.
        try {
            String itemId = (String) this.getView().getFormShowParameter().getCustomParam("itemId");
            // The entity id is the "Id" entry of the first element of the "context" custom
            // parameter.
            String entityId =
                (String)((Map) ((List) this.getView().getFormShowParameter().getCustomParam("context")).get(0)).get(
                    "Id");
            if (StringUtils.isNotBlank(entityId)) {
                FormMetadata metadata = (FormMetadata) MetadataDao.readMeta(entityId, MetaCategory.Form);
                EntityMetadata entityMetadata = (EntityMetadata) MetadataDao.readMeta(entityId, MetaCategory.Entity);
                ThreeTuple<ControlAp<?>, String, FormMetadata> control = this.getControl(metadata, itemId);
                List<ComboItem> comboItems = null;
                if (control != null) {
                    // For controls found on the list layout, the entity takes the list metadata's
                    // extension elements so the lock lookup sees list-level extensions.
                    if ("list".equals(control.item2)) {
                        // 列表控件
                        entityMetadata.setExtElements(control.item3.getExtElements());
                    }
                    // Only these three filter column types supply items here; for any other
                    // control comboItems stays null and the map stays empty, though the
                    // field-level lock below still applies.
                    if (control.item1 instanceof CommonFilterColumnAp) {
                        comboItems = ((CommonFilterColumnAp)control.item1).getComboItems();
                    } else if (control.item1 instanceof SchemeComboFilterColumnAp) {
                        comboItems = ((SchemeComboFilterColumnAp)control.item1).getComboItems();
                    } else if (control.item1 instanceof CustomEnumFilterColumnAp) {
                        comboItems = ((CustomEnumFilterColumnAp)control.item1).getComboItems();
                    }
                }
                ExtLockTypeEnum lockType = ExtensibleDao.getExtLockType(entityMetadata, "Field", metadata.getModelType(), itemId, "ComboItems");
                // Disables buttons for the field as a whole as soon as the dialog opens.
                this.setItemsEnable(lockType.toString());
                List<String> isvList = DesignerUtils.ISV_LIST;
                if (comboItems != null) {
                    for (ComboItem ci : comboItems) {
                        // 原字段下拉值
                        if (isvList.contains(ci.getIsv()) && !StringUtils.equals(ci.getIsv(), entityMetadata.getIsv())) {
                            map.put(ci.getValue(), lockType);
                        }
                    }
                }
            }
        } catch (Exception e) {
            log.error(e);
        }
        // Written outside the try block so the cache entry always exists, at worst as an empty
        // JSON object.
        getPageCache().put(CACHE_KEY, SerializationUtils.toJsonString(map));
    }

    /**
     * Searches the form metadata first, then the bill's list metadata. The tuple holds the
     * control, where it was found ("form" or "list"), and the metadata that owns it; null means
     * neither has it.
     */
    private ThreeTuple<ControlAp<?>, String, FormMetadata> getControl(FormMetadata metadata, String itemId) {
        ControlAp<?> item = metadata.getItem(itemId);
        if (item != null) {
            return new ThreeTuple<>(item, "form", metadata);
        }
        FormAp rootAp = metadata.getRootAp();
        if (rootAp instanceof BillFormAp) {
            FormMetadata listMeta = ((BillFormAp)rootAp).getListMeta();
            if (listMeta != null) {
                listMeta.createIndex();
                ControlAp<?> listControl = listMeta.getItem(itemId);
                if (listControl != null) {
                    return new ThreeTuple<>(listControl, "list", listMeta);
                }
            }
        }
        return null;
    }

    @Override
    public void click(EventObject evt) {
        // English locale keeps the lower-casing independent of the server's default locale, so
        // keys always match the lower-case constants.
        String key = ((Control) evt.getSource()).getKey().toLowerCase(Locale.ENGLISH);
        switch (key) {
            case BTN_ADD:
                addComboItem();
                break;
            case BTN_DEL:
                deleteComboItem();
                break;
            case FIMAGE_KEY:
                showImageSelector(evt);
                break;
            case BTN_OK:
                returnData();
                break;
            default:
                // no operation
                break;
        }
    }

    /**
     * Opens the picture selector modally; its result arrives in closedCallBack under the action id
     * "selectImage".
     */
    private void showImageSelector(EventObject evt) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setFormId("ide_pictureselector");
        parameter.setCloseCallBack(new CloseCallBack(this, "selectImage"));
        this.getView().showForm(parameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        // A cancelled selector returns null, leaving the image unchanged.
        if (evt.getReturnData() == null) {
            return;
        }
        String actionId = evt.getActionId();
        if ("selectImage".equalsIgnoreCase(actionId)) {
            Map<String, Object> imgData = (Map<String, Object>) evt.getReturnData();
            AbstractGrid grid = (AbstractGrid)this.getView().getControl(entryKey);
            // The chosen image goes to the grid's focused row.
            int rowKey = grid.getEntryState().getFocusRow();
            String rootUrl = UrlService.getDomainContextUrl();
            // A blank selection clears the image; otherwise the key is stored as an absolute URL,
            // matching afterCreateNewData.
            if (StringUtils.isBlank(imgData.get(VALUE))) {
                this.getModel().setValue(F_IMAGE_KEY, "", rowKey);
            } else {
                this.getModel().setValue(F_IMAGE_KEY, rootUrl + imgData.get(VALUE), rowKey);
            }
        }
    }

    private void returnData() {
        // Groups rows by value to find duplicates; rows with equal empty values share a key and
        // are reported as well.
        Map<String, List<DynamicObject>> map = new HashMap<>(16);
        DynamicObjectCollection entryEntity = getModel().getEntryEntity(entryKey);
        for (DynamicObject cp : entryEntity) {
            String key = cp.getString(fvalue);
            if (map.containsKey(key)) {
                map.get(key).add(cp);
            } else {
                List<DynamicObject> list = new ArrayList<>(10);
                list.add(cp);
                map.put(key, list);
            }
        }
        StringBuilder tips = new StringBuilder();
        // Example: if rows 2 and 5 share a value, rows becomes "2、5、", the trailing separator is
        // cut, and "第 2、5 行下拉值重复；" is appended.
        for (List<DynamicObject> dynamicObjects : map.values()) {
            if (dynamicObjects.size() > 1) {
                StringBuilder rows = new StringBuilder();
                for (DynamicObject dyn : dynamicObjects) {
                    rows.append(dyn.get("seq")).append("、");
                }
                tips.append(
                    String.format(ResManager.loadKDString("第 %s 行下拉值重复", "ComboItemsEditPlugin_6", BOS_DESIGNER_PLUGIN),
                        rows.substring(0, rows.length() - 1))).append("；");
            }
        }
        if (StringUtils.isNotBlank(tips)) {
            // The final "；" is replaced by "。" and the dialog stays open, so nothing is returned
            // while duplicates remain.
            String error = tips.replace(tips.length() - 1, tips.length(), "。").toString();
            this.getView().showErrorNotification(error);
            return;
        }

        Map<String, Object> para = new HashMap<>();
        // itemId, metaType and propertyName are passed back unchanged, so the parent knows which
        // property the items belong to.
        para.put("itemId", this.getView().getFormShowParameter().getCustomParams().get("itemId"));
        para.put("metaType", this.getView().getFormShowParameter().getCustomParams().get("metaType"));
        para.put("propertyName", this.getView().getFormShowParameter().getCustomParams().get("propertyName"));
        para.put(VALUE, this.getComboItems());
        para.put("alias", this.getComboAlias());
        getView().returnDataToParent(para);
        getView().close();
    }

    /**
     * Joins the captions of every row, read in the current language, with commas; for example,
     * rows captioned Yes and No give "Yes,No".
     */
    private String getComboAlias() {
        String alias = "";
        IDataModel model = this.getModel();
        DynamicObjectCollection rowKeyobjs = model.getEntryEntity(entryKey);
        if (rowKeyobjs != null) {
            int i = 0;
            for (DynamicObject rowKeyObj : rowKeyobjs) {
                alias = (alias.equals("") ? alias : alias + ",")
                    + new LocaleString(Lang.get().toString(), (String)model.getValue("fcaption", i)).toString();
                i++;
            }
        }
        return alias;
    }

    private Object getComboItems() {
        List<ComboItem> items = new ArrayList<>();
        IDataModel model = this.getModel();
        DynamicObjectCollection rowKeyobjs = model.getEntryEntity(entryKey);
        if (rowKeyobjs != null) {
            String rootUrl = UrlService.getDomainContextUrl();
            // The trailing slash is dropped before stripping, so a root of "R/" and a stored key
            // "R/img/a.png" yield "/img/a.png".
            if (rootUrl.endsWith("/")) {
                rootUrl = rootUrl.substring(0, rootUrl.length() - 1);
            }
            int i = 0;
            for (DynamicObject rowKeyObj : rowKeyobjs) {
                Object imageKey = model.getValue("fimagekey", i);
                Object caption = model.getValue("fcaption", i);
                Object value = model.getValue(fvalue, i);
                // Rows with image, caption and value all empty are skipped, but i still advances
                // so it keeps tracking the model row index.
                if (ObjectUtils.isEmpty(imageKey) && ObjectUtils.isEmpty(caption) && ObjectUtils.isEmpty(value)) {
                    i++;
                    continue;
                }

                // 需要ImageKey是相对路径, 所以这里需要去除url prefix
                if (StringUtils.isNotBlank(imageKey)) {
                    imageKey = StringUtils.substringAfter(imageKey.toString(), rootUrl);
                }

                // The item's sequence is its grid row index, so skipped rows leave gaps.
                // Visibility is true only when the checkbox value is exactly Boolean.TRUE.
                items.add(new ComboItem(i, new LocaleString(Lang.get().toString(), (String)caption), value, imageKey,
                    Boolean.TRUE.equals(model.getValue(ITEM_VISIBLE, i))));
                i++;
            }
        }

        // Json序列化
        ComboJsonSerializer comboJson = new ComboJsonSerializer();
        comboJson.setItems(items);

        List<IDataEntityType> dts = new ArrayList<>();
        dts.add(OrmUtils.getDataEntityType(ComboJsonSerializer.class));

        DcJsonSerializer serializer = new DcJsonSerializer(new ListDcxmlBinder(false, dts));

        Map<String, Object> mapCombo = serializer.serializeToMap(comboJson, null);

        // Falls back to the raw ComboItem list if the serialized map has no "Items" entry.
        return mapCombo.containsKey("Items") ? mapCombo.get("Items") : items;
    }

    private void deleteComboItem() {
        IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
        IDataModel model = this.getView().getService(IDataModel.class);
        // An empty array or a first entry of -1 means no row is selected.
        int[] rowIndexs = proxy.getEntryState(entryKey).getSelectedRows();
        if (rowIndexs.length > 0 && rowIndexs[0] != -1) {
            model.deleteEntryRows(entryKey, rowIndexs);
            // Re-evaluates button state for the row above the first deleted one; for row 0 this is
            // -1, and entryRowClick ignores it.
            entryRowClick(new RowClickEvent(this, rowIndexs[0]-1));
        } else {
            this.getView().showTipNotification(ResManager
                    .loadKDString("请选择要执行的数据。", "ComboItemsEditPlugin_2", BOS_DESIGNER_PLUGIN), 3000);
        }
    }

    private void addComboItem() {
        IDataModel model = this.getView().getService(IDataModel.class);
        int newRowKey;

        AbstractGrid grid = (AbstractGrid)this.getView().getControl(entryKey);
        model.getDataEntity(true);
        newRowKey = model.createNewEntryRow(entryKey);
        // Selects the new row, so follow-up actions act on it.
        grid.selectRows(newRowKey, true);
    }

    /**
     * Exists only to be serialized in getComboItems. The annotation tells the serializer that the
     * list holds ComboItem elements.
     */
    public static class ComboJsonSerializer {
        private List<ComboItem> items = new ArrayList<>();

        @CollectionPropertyAttribute(collectionItemPropertyType = ComboItem.class)
        public List<ComboItem> getItems() {
            return items;
        }

        public void setItems(List<ComboItem> items) {
            this.items = items;
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        // Same dispatch as click(), but keyed by the toolbar item key, which is not lower-cased.
        String key = evt.getItemKey();
        switch (key) {
            case BTN_ADD:
                addComboItem();
                break;
            case BTN_DEL:
                deleteComboItem();
                break;
            case FIMAGE_KEY:
                showImageSelector(evt);
                break;
            case BTN_OK:
                returnData();
                break;
            default:
                // no operation
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        // After a move up, the selected row is the moved item's new position. If the row above it
        // is locked, "moveup" is disabled so the item cannot pass that row; for example, moving
        // row 3 to row 2 checks row 1.
        if ("moveentryup".equals(e.getOperateKey())) {
            String cache = getPageCache().get(CACHE_KEY);
            Map<String, Object> mapping = SerializationUtils.fromJsonString(cache, Map.class);
            EntryGrid entryGrid = this.getControl(entryKey);
            int[] selectRows = entryGrid.getSelectRows();
            int currentRow = selectRows[0];
            String value = (String)getModel().getValue(fvalue, currentRow - 1);
            String lockType = (String)mapping.get(value);
            if ("lock".equals(lockType) || "speciallock".equals(lockType)) {
                getView().setEnable(false, "moveup");
            }
            // Refreshes the up, down, add and delete buttons for the moved row as well.
            entryRowClick(new RowClickEvent(this, currentRow));
        } else if ("moveentrydown".equals(e.getOperateKey())) {
            // Moving down always frees the way up again.
            getView().setEnable(true, "moveup");
        }
    }

    @Override
    public void entryRowClick(RowClickEvent e) {
        // Negative rows, coming from an empty selection or from deleting row 0, are ignored.
        if (e.getRow() < 0) {
            return;
        }
        // Starts from all buttons enabled and then removes rights according to the locks, so state
        // left by an earlier row never carries over.
        getView().setEnable(true, ALL_ITEMS);
        String cache = getPageCache().get(CACHE_KEY);
        Map<String, Object> mapping = SerializationUtils.fromJsonString(cache, Map.class);
        String value = (String)getModel().getValue(fvalue, e.getRow());
        String lockType = (String)mapping.get(value);

        // 上一行数据锁定类型
        String lastRowValue = (String)getModel().getValue(fvalue, e.getRow() - 1);
        String lastRowLockType = (String)mapping.get(lastRowValue);
        if ("lock".equals(lastRowLockType) || "speciallock".equals(lastRowLockType)) {
            getView().setEnable(false, "btnup");
        }
        // The clicked row's own lock is applied last and may disable further buttons.
        setItemsEnable(lockType);
    }

    /**
     * 设置控件是否可用
     */
    private void setItemsEnable(String lockType) {
        // A null or unknown lock type changes nothing and leaves whatever state the caller set.
        if ("lock".equals(lockType)) {
            this.getView().setEnable(Boolean.FALSE, ALL_ITEMS);
        } else if ("speciallock".equals(lockType)) {
            this.getView().setEnable(Boolean.FALSE, "btnup", "btndown", "btndel");
        }
    }
}

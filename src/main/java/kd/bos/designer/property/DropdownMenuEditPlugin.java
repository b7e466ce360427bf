/*
 * Backs a designer dialog that edits the dropdown items of a toolbar button in an entry grid. It
 * fills the grid from the "value" custom parameter and opens modal child forms to pick an
 * operation, an image or an upload configuration; their results come back through closedCallBack
 * into the focused row. On OK it checks every row's key against other controls and items and
 * returns the serialized items to the parent view, which also closes the dialog. State is shared
 * through the page cache: "oriDropdownItems_cache" holds a JSON map from item id to lock string,
 * written by initBaseProps during afterCreateNewData. Row clicks, cell packaging and button
 * enabling all read that map. "currentRowIsLock", "lastops" and "nextDefaultKeyIndex" carry row
 * lock state, the last operations and the default key counter.
 */
package kd.bos.designer.property;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.CollectionPropertyAttribute;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.serialization.ListDcxmlBinder;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.devportal.common.util.DesignerUtils;
import kd.bos.entity.ListboxItem;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.ext.form.control.Listbox;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.EntryViewType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ListboxClickListener;
import kd.bos.form.control.events.ListboxEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.TextEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.isv.ISVService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.commonfield.DropdownItem;
import kd.bos.metadata.extensible.ExtLockTypeEnum;
import kd.bos.metadata.extensible.ExtensibleDao;
import kd.bos.metadata.form.BillFormAp;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.BarItemAp;
import kd.bos.metadata.form.control.ButtonAp;
import kd.bos.metadata.form.mcontrol.MBarItemAp;
import kd.bos.upload.UploadOption;
import kd.bos.url.UrlService;

/**
 * Form plugin that handles button, toolbar, listbox and grid row events for the dropdown item
 * grid. The listbox switches the grid between table and tiled views. Rows listed in the cached
 * lock map keep their position and cannot be deleted.
 */
public class DropdownMenuEditPlugin extends AbstractFormPlugin
        implements ListboxClickListener, RowClickEventListener {

    private static final String ENTRY_ENTITY = "entryentity";

    private static final String FIMAGE_KEY = "fimagekey";

    private static final String FOPERATION_KEY = "foperationkey";

    private static final String LIST_BOXAP = "listboxap";

    private static final String TITLE = "ftitle";

    private static final String VALUE = "value";

    private static final String UPLOAD_CONFIG = "uploadconfig";

    private static final String BOS_DESIGNER_PLUGIN = "bos-designer-plugin";

    private static final String CONTEXT = "context";

    public static final String PARAM_PROPERTY_NAME = "propertyName";

    private static final String ITEM_ID= "itemId";

    private static final String FILTER = "filter";
    private static final String SORT = "sort";
    /**
     * Entry field holding a row's lock string. Its combo options are built per row in
     * handlePackageDataEvent rather than fixed on the column.
     */
    private static final String KEY_LOCK = "flock";

    /**
     * Holds the same key as ENTRY_ENTITY, and the code uses the two interchangeably for the one
     * grid.
     */
    String entryKey = ENTRY_ENTITY;
    /**
     * Page cache key copied from the parent view when the dialog is created. returnData writes it
     * back to the parent.
     */
    private static final String LASTOPS = "lastops";
    private static final String BTN_UP = "btnup";
    private static final String BTN_DOWN = "btndown";
    private static final String IDE_FORMDESIGNER = "ide_formdesigner";
    private static final String BOS_DEVPN_FORMDESIGN = "bos_devpn_formdesign";
    private static final String CUSTOM_DESIGNER = "custom_designer";

    private static final Log log = LogFactory.getLog(DropdownMenuEditPlugin.class);

    /**
     * Registers every listener the dialog relies on. The operation key field is a button edit, so
     * its button click arrives in click(). The package data listener supplies per-row combo
     * options for the lock column.
     */
    @Override
    public void initialize() {
        // "uploadConfig" is registered in camel case. It still reaches the UPLOAD_CONFIG branch
        // because click() lowercases control keys.
        addClickListeners("btnok", FIMAGE_KEY, "uploadConfig");
        TextEdit opSelect = this.getControl(FOPERATION_KEY);
        opSelect.addButtonClickListener(this);
        addItemClickListeners("advcontoolbarap");

        Listbox listbox = (Listbox)getView().getControl(LIST_BOXAP);
        listbox.addListboxClickListener(this);

        EntryGrid entryGrid = this.getControl(ENTRY_ENTITY);
        entryGrid.addRowClickListener(this);
        entryGrid.addPackageDataListener(this::handlePackageDataEvent);
    }

    /**
     * Runs after binding. It sets isDynamicOption on the lock column's editor, which matches the
     * per-row combo lists that handlePackageDataEvent supplies, and it turns off sorting and
     * filtering on that column.
     */
    @Override
    public void afterBindData(EventObject e) {
        IClientViewProxy clientViewProxy = (IClientViewProxy) this.getView().getService(IClientViewProxy.class);
        clientViewProxy.invokeControlMethod(ENTRY_ENTITY, "setColEditorProp", new Object[]{KEY_LOCK, "isDynamicOption", true});
        EntryGrid grid = (EntryGrid)getView().getControl(ENTRY_ENTITY);
        grid.setColumnProperty(KEY_LOCK, SORT, false);
        grid.setColumnProperty(KEY_LOCK, FILTER, false);
    }
    /**
     * Called while the grid packages cell data; it only acts on the lock column. A blank cache
     * becomes an empty map, so every lock option is offered enabled.
     */
    private void handlePackageDataEvent(PackageDataEvent packageDataEvent) {
        Object ctl = packageDataEvent.getSource();
        int rowIndex = packageDataEvent.getRowIndex();
        if (!(ctl instanceof Control)) {
            return;
        }
        String fieldName = ((Control) ctl).getKey();
        //flock为字段的key
        if(KEY_LOCK.equals(fieldName)) {
            // The cache holds the map written by initBaseProps: item id to the lock string of
            // items that belong to another ISV.
            String cache = getPageCache().get("oriDropdownItems_cache");
            Map<String, Object> map = StringUtils.isNotBlank(cache) ? SerializationUtils.fromJsonString(cache, Map.class)
                            : new HashMap<>(16);
                            packageDataEvent.setComboList(getComboItemsForMultiCombo(rowIndex, map));
        }
    }

    /**
     * Builds the five fixed lock options for one row. An option is disabled when the row's fid is
     * in the cached map and that row's lock string contains the option value. For example, a
     * cached lock "new,audit" disables the new and audit options and leaves edit, view and submit
     * enabled. The test is a plain substring check on the stored string.
     */
    private List<Object> getComboItemsForMultiCombo(int rowIndex, Map<String, Object> map) {
        String id = (String)getModel().getValue("fid", rowIndex);
        boolean newDisable = false, editDisable = false, viewDisable = false, submitDisable = false, auditDisable = false;
        if(map.containsKey(id)) {
            String locks = (String)map.get(id);
            if(StringUtils.isNotBlank(locks)) {
                if(locks.contains("new")) {
                    newDisable = true;
                }
                if(locks.contains("edit")) {
                    editDisable = true;
                }
                if(locks.contains("view")) {
                    viewDisable = true;
                }
                if(locks.contains("submit")) {
                    submitDisable = true;
                }
                if(locks.contains("audit")) {
                    auditDisable = true;
                }
            }
        }

        // The list order fixes the display order: new, edit, view, submit, audit. Each value is
        // the token tested against the lock string above.
        return Arrays.asList(createComboItem(ResManager.loadKDString("新增锁定", "DropdownMenuEditPlugin_4", BOS_DESIGNER_PLUGIN, new Object[0]), "new",
                        newDisable), createComboItem(
                        ResManager.loadKDString("修改锁定", "DropdownMenuEditPlugin_5", BOS_DESIGNER_PLUGIN, new Object[0]), "edit", editDisable), createComboItem(
                        ResManager.loadKDString("查看锁定", "DropdownMenuEditPlugin_6", BOS_DESIGNER_PLUGIN, new Object[0]), "view", viewDisable), createComboItem(
                        ResManager.loadKDString("提交锁定", "DropdownMenuEditPlugin_7", BOS_DESIGNER_PLUGIN, new Object[0]), "submit", submitDisable), createComboItem(
                        ResManager.loadKDString("审核锁定", "DropdownMenuEditPlugin_8", BOS_DESIGNER_PLUGIN, new Object[0]), "audit",
                        auditDisable));
    }

    /**
     * Wraps the localized caption in a LocaleString. The disable flag greys out the option so the
     * user cannot select it for a locked row.
     */
    private ComboItem createComboItem(String localeString, String value, boolean disable) {
        ComboItem item = new ComboItem(new LocaleString(localeString), value);
        item.setDisable(disable);
        return item;
    }

    /**
     * Stores "true" or "false" in the page cache, depending on whether the clicked row's id is in
     * the lock map. The operation and upload config dialogs later receive this flag as isLock. The
     * method then refreshes the move and delete buttons.
     */
    @Override
    public void entryRowClick(RowClickEvent evt) {
        String id = (String)this.getModel().getValue("fid", evt.getRow());
        String cache = getPageCache().get("oriDropdownItems_cache");
        Map<String, Object> idSet = StringUtils.isNotBlank(cache) ? SerializationUtils.fromJsonString(cache, Map.class)
                        : new HashMap<>(16);
        String isLock = "false";
        if (idSet.containsKey(id)) {
            isLock = "true";
        }
        getPageCache().put("currentRowIsLock", isLock);
        controlButtonEnable(evt.getRow(), id, idSet);
    }

    /**
     * Overload that reloads the lock map from the page cache. It is used after operations, where
     * no map has been loaded yet.
     */
    private void controlButtonEnable(int rowIndex, String id) {
        String cache = getPageCache().get("oriDropdownItems_cache");
        Map<String, Object> idSet = StringUtils.isNotBlank(cache) ? SerializationUtils.fromJsonString(cache, Map.class)
                        : new HashMap<>(16);
        controlButtonEnable(rowIndex, id, idSet);
    }

    /**
     * Keeps locked rows fixed in place. A locked row disables delete, up and down and stops here.
     * Otherwise delete is enabled. Up is disabled on the first row or when the row above is
     * locked, and down is disabled on the last row or when the row below is locked. Example: with
     * rows A (unlocked), B (locked), C (unlocked), selecting C at index 2 disables up because of B
     * and disables down because C is last.
     */
    private void controlButtonEnable(int rowIndex, String id, Map<String, Object> idSet) {
        // A negative index means no row is selected, so the buttons keep their current state.
        if (rowIndex < 0) {
            return;
        }
        if (idSet.containsKey(id)) {
            this.getView().setEnable(Boolean.FALSE, new String[]{"btndel",BTN_UP, BTN_DOWN});
            return;
        }else {
            this.getView().setEnable(Boolean.TRUE, new String[]{"btndel"});
        }
        if (rowIndex == 0) {
            this.getView().setEnable(Boolean.FALSE, new String[]{BTN_UP});
        }else {
            String beforeId = (String) this.getModel().getValue("fid", rowIndex - 1);
            if(idSet.containsKey(beforeId)) {
                this.getView().setEnable(Boolean.FALSE, new String[]{BTN_UP});
            }else {
                this.getView().setEnable(Boolean.TRUE, new String[]{BTN_UP});
            }
        }

        int entryRowCount = this.getModel().getEntryRowCount(ENTRY_ENTITY);
        if (rowIndex == entryRowCount -1) {
            this.getView().setEnable(Boolean.FALSE, new String[]{BTN_DOWN});
        }else if(entryRowCount > 1) {
            String afterId = (String) this.getModel().getValue("fid", rowIndex + 1);
            if(idSet.containsKey(afterId)) {
                this.getView().setEnable(Boolean.FALSE, new String[]{BTN_DOWN});
            }else {
                this.getView().setEnable(Boolean.TRUE, new String[]{BTN_DOWN});
            }
        }
    }

    /**
     * Calls the grid's client-side setColEditorProp to set the "sx" editor property of one column
     * to false.
     */
    private void setEntryFieldSX(String entryKey, String fldKey) {
        IClientViewProxy clientViewProxy = (IClientViewProxy) this.getView().getService(IClientViewProxy.class);
        clientViewProxy.invokeControlMethod(entryKey, "setColEditorProp", new Object[]{fldKey, "sx", false});
    }

    /**
     * Fills the grid from the "value" custom parameter, a list of maps with keys such as Id, Key
     * and OperationKey. Any other value type is treated as an empty list. After filling the rows,
     * it computes the lock rows and adds the two view options to the listbox.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        Object value = this.getView().getFormShowParameter().getCustomParams().get(VALUE);
        List<Map<String,Object>> items = (List<Map<String,Object>>) (value instanceof List ? value : new ArrayList());
        // Assumes a parent view exists. The parent's "lastops" entry is carried into this dialog's
        // cache.
        this.getView().getPageCache().put(LASTOPS, this.getView().getParentView().getPageCache().get(LASTOPS));
        if (items != null && items.size() > 0) {
            IDataModel model = this.getModel();
            // The batch call returns the new rows' indices, and i walks them in the same order as
            // items.
            int[] rowIndexs = model.batchCreateNewEntryRow(entryKey, items.size());
            int i = 0;
            String rootUrl = UrlService.getDomainContextUrl();
            for(Map<String, Object> item: items) {
                model.setValue("fid", item.get("Id"),rowIndexs[i]);
                model.setValue("fkey", item.get("Key"),rowIndexs[i]);
                model.setValue(FOPERATION_KEY, item.get("OperationKey"),rowIndexs[i]);
                model.setValue(TITLE, item.get("Title"),rowIndexs[i]);
                model.setValue("fsubtitle", item.get("SubTitle"),rowIndexs[i]);
                model.setValue("fbackground", item.get("Background"),rowIndexs[i]);
                model.setValue("fisswitch", item.get("IsSwitch"),rowIndexs[i]);
                model.setValue("fistheme", item.get("IsTheme"),rowIndexs[i]);
                model.setValue("fismerge", item.get("IsMerge"),rowIndexs[i]);
                model.setValue(KEY_LOCK, item.get("Lock"),rowIndexs[i]);
                model.setValue("fvisible", item.get("Visible"),rowIndexs[i]);
                // Images are shown through a full address, so the domain context URL is prefixed
                // here. returnData strips the prefix again. Blank keys are skipped so that an
                // empty key does not become the bare root URL.
                if(StringUtils.isNotBlank(item.get("ImageKey"))) {
                    model.setValue(FIMAGE_KEY, rootUrl + item.get("ImageKey"),rowIndexs[i]);
                }
                model.setValue("uploadable", item.get("Uploadable"),rowIndexs[i]);
                model.setValue(UPLOAD_CONFIG, item.get("UploadConfig"),rowIndexs[i]);
                i++;
            }
        }
        // Runs even when there are no items, so the lock map is computed on every open.
        this.initLockRows(items);
        Listbox listbox = this.getControl(LIST_BOXAP);
        List<ListboxItem> listboxItems = new ArrayList();
        listboxItems.add(new ListboxItem("table", ResManager.loadKDString("表格视图", "DropdownMenuEditPlugin_0", BOS_DESIGNER_PLUGIN, new Object[0])));
        listboxItems.add(new ListboxItem("tile", ResManager.loadKDString("平铺视图", "DropdownMenuEditPlugin_1", BOS_DESIGNER_PLUGIN, new Object[0])));
        listbox.addItems(listboxItems);
    }
    /**
     * When the lock map is non-empty, hides the view switcher and sets "sx" false on the operation
     * key and upload config columns. It then disables the key and uploadable cells of every locked
     * row. The counter j matches the grid row index because the entry collection is iterated in
     * row order.
     */
    private void initLockRows(List<Map<String,Object>> items) {
        EntryGrid grid = this.getControl(ENTRY_ENTITY);

        Map<String, Object> map = this.initBaseProps();
        if (!map.isEmpty()) {
            this.getView().setVisible(false, new String[]{LIST_BOXAP});
            this.setEntryFieldSX(entryKey, "foperationkey");
            this.setEntryFieldSX(entryKey, "uploadconfig");
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(entryKey);
            int j = 0;
            for (DynamicObject en : entryEntity) {
                if (map.containsKey(en.getString("fid"))) {
                    this.getView().setEnable(Boolean.FALSE, j, new String[]{"fkey", "uploadable"});
                }
                ++j;
            }
        }
    }

    /**
     * Works out which items are locked and caches the result as JSON. It reads the metadata id
     * from a designer parent via getFormId, or else from the first element of the "context"
     * parameter. It then finds the edited control and, under the conditions below, collects a map
     * from dropdown item id to lock string. The early returns yield an empty map without writing
     * the cache, and every reader treats a missing cache as empty.
     */
    private Map<String, Object> initBaseProps() {
        List<Object> context = (List)this.getView().getFormShowParameter().getCustomParam(CONTEXT);
        String itemId = (String)this.getView().getFormShowParameter().getCustomParam(ITEM_ID);
        String mainEntityId = this.getFormId();
        if(mainEntityId == null) {
            // The first context element carries the entity data, either as a list whose first map
            // has the Id or as a single map.
            if (context.get(0) instanceof List) {
                List<Map<String,Object>> listCustData = (List<Map<String, Object>>) context.get(0);
                mainEntityId = (String)listCustData.get(0).get("Id");
            } else if (context.get(0) instanceof Map) {
                Map<String, Object> listCustData = (Map) context.get(0);
                mainEntityId = (String)listCustData.get("Id");
            } else {
                return Collections.emptyMap();
            }
        }

        Map<String, Object> map = new HashMap(16);
        if (StringUtils.isNotBlank(mainEntityId)) {
            ControlAp<?> item;
            FormMetadata formMetadata = (FormMetadata)MetadataDao.readMeta(mainEntityId, MetaCategory.Form);
            String controlIsv = "";
            // The control is looked up in the form metadata first. For bill forms it then tries
            // the list, mobile and mobile list metadata in that order, and an unresolved id gives
            // an empty map.
            item = formMetadata.getItem(itemId);
            if(item == null) {
                FormAp rootAp = formMetadata.getRootAp();
                if(rootAp instanceof BillFormAp) {
                    item = getControl(itemId,((BillFormAp)rootAp).getListMeta());
                    if(item == null) {
                        item = getControl(itemId,((BillFormAp)rootAp).getMobMeta());
                    }
                    if(item == null) {
                        item = getControl(itemId, ((BillFormAp)rootAp).getMobListMeta());
                    }
                    if(item == null) {
                        return Collections.emptyMap();
                    }
                    controlIsv = item.getIsv();
                }
            }else {
                controlIsv = item.getIsv();
            }
            List<String> isvList = DesignerUtils.ISV_LIST;
            // Locking applies only when the control's ISV is in DesignerUtils.ISV_LIST and differs
            // from the form's own ISV.
            if(isvList.contains(controlIsv) && !StringUtils.equals((String)controlIsv, (String)formMetadata.getIsv())) {
                ExtLockTypeEnum lockType = ExtensibleDao.getExtLockType(formMetadata, "Field",
                    formMetadata.getModelType(), itemId, "DropdownItems");
                // The DropdownItems property must also carry the special extension lock, and the
                // control must be a bar item.
                if (ExtLockTypeEnum.speciallock.equals(lockType) && (item instanceof BarItemAp || item instanceof MBarItemAp)) {
                    List<DropdownItem> dropdownItems = (List<DropdownItem>)((ButtonAp)item).getDropdownItems();
                    for(DropdownItem dropdownItem : dropdownItems) {
                        // Only items whose ISV is in the list and differs from the form's ISV are
                        // recorded, each with its own lock string.
                        if (isvList.contains(dropdownItem.getIsv()) && !StringUtils
                                        .equals(dropdownItem.getIsv(), formMetadata.getIsv())) {
                            map.put(dropdownItem.getId(), dropdownItem.getLock());
                        }
                    }
                }
            }
        }
        this.getPageCache().put("oriDropdownItems_cache", SerializationUtils.toJsonString(map));
        return map;
    }

    /**
     * Returns null for absent metadata. Otherwise it builds the metadata index before looking up
     * the control by id.
     */
    private ControlAp<?> getControl(String id, FormMetadata metadata) {
        if (metadata == null) {
            return null;
        } else {
            metadata.createIndex();
            return metadata.getItem(id);
        }
    }

    /**
     * Returns the id cached in the parent's page cache only when the parent is one of the three
     * designer forms. No parent or any other parent form gives null, which makes initBaseProps
     * fall back to the context parameter. Any exception is logged and also gives null.
     */
    private String getFormId() {
        try {
            IFormView parentView = this.getView().getParentView();
            if (parentView == null) {
                return null;
            } else {
                String formId = parentView.getFormShowParameter().getFormId();
                if (!"ide_formdesigner".equals(formId) && !"bos_devpn_formdesign".equals(formId) && !"custom_designer".equals(formId)) {
                    return null;
                }
                return (String)parentView.getPageCache().get("id");
            }
        } catch (Exception e) {
            log.error(e);
            return null;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        // After a delete, the button state is re-evaluated for the first selected row, since its
        // neighbours may have changed.
        if ("deleteentry".equals(e.getOperateKey())) {
            String cache = getPageCache().get("oriDropdownItems_cache");
            Map<String, Object> mapping = StringUtils.isNotBlank(cache) ? SerializationUtils.fromJsonString(cache, Map.class)
                        : new HashMap<>(16);
            EntryGrid entryGrid = this.getControl(ENTRY_ENTITY);
            int[] selectRows = entryGrid.getSelectRows();
            int currentRow;
            if (selectRows.length > 0) {
                currentRow = selectRows[0];
                String id = (String)this.getModel().getValue("fid", currentRow);
                controlButtonEnable(currentRow, id);
            }
        }else if ("newentry".equals(e.getOperateKey())) {
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRY_ENTITY);
            if(entryEntity != null && !entryEntity.isEmpty()) {
                String currentIsv = ISVService.getISVInfo().getId();
                String nextDefaultKeyIndexStr = getPageCache().get("nextDefaultKeyIndex");
                if (StringUtils.isBlank(nextDefaultKeyIndexStr)) {
                    nextDefaultKeyIndexStr = "1";
                }
                String defaultNewKey = currentIsv + "_baritem" + nextDefaultKeyIndexStr;
                // The newly added row is assumed to be the last row of the entry.
                this.getModel().setValue("fkey", defaultNewKey, entryEntity.size() - 1);
                int nextDefaultKeyIndex = Integer.parseInt(nextDefaultKeyIndexStr);
                IPageCache pageCache = this.getPageCache();
                ++nextDefaultKeyIndex;
                pageCache.put("nextDefaultKeyIndex", String.valueOf(nextDefaultKeyIndex));
                String id = (String)this.getModel().getValue("fid", entryEntity.size() - 1);
                controlButtonEnable(entryEntity.size() - 1, id);
            }
        }else if("moveentryup".equals(e.getOperateKey()) || "moveentrydown".equals(e.getOperateKey())) {
                int rowIndex = this.getModel().getEntryCurrentRowIndex(ENTRY_ENTITY);
                String id = (String) this.getModel().getValue("fid", rowIndex);
                this.controlButtonEnable(rowIndex, id);
        }
    }

    @Override
    public void click(EventObject evt) {
        // The key is lowercased with an English locale, so constants and camel-case registrations
        // match whatever the case of the control key.
        String key = ((Control)evt.getSource()).getKey().toLowerCase(Locale.ENGLISH);
        switch (key){
            case FOPERATION_KEY:
                this.showOperationSelector(evt);
                break;
            case FIMAGE_KEY:
                this.showImageSelector(evt);
                break;
            case UPLOAD_CONFIG:
                this.showUploadConfigForm();
                break;
            case "btnok":
                this.returnData();
                break;
            default:
                break;
        }
    }

    /**
     * Opens the picture selector modally. Its result returns to closedCallBack under the action
     * "selectImage".
     */
    private void showImageSelector(EventObject evt) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setFormId("ide_pictureselector");
        CloseCallBack callBack = new CloseCallBack(this, "selectImage");
        parameter.setCloseCallBack(callBack);
        this.getView().showForm(parameter);
    }

    /**
     * Opens the operation selector modally. It forwards the designer context parameters, the
     * operation key of the current row and the current row's lock flag. bizext comes from the
     * parent view's show parameters, so a parent view must exist.
     */
    private void showOperationSelector(EventObject evt) {
        List<Object> context = (List)this.getView().getFormShowParameter().getCustomParam(CONTEXT);
        FormShowParameter parameter = new FormShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setFormId("ide_operationselect");
        parameter.setCustomParam(CONTEXT, context);
        parameter.setCustomParam("propertyName", this.getView().getFormShowParameter().getCustomParam("propertyName"));
        parameter.setCustomParam("formContext", this.getView().getFormShowParameter().getCustomParam("formContext"));
        parameter.setCustomParam("isList", this.getView().getFormShowParameter().getCustomParam("isList"));
        parameter.setCustomParam("value", this.getModel().getValue(FOPERATION_KEY));
        parameter.setCustomParam("designerPageId", this.getView().getFormShowParameter().getCustomParam("designerPageId"));
        parameter.setCustomParam("formId", this.getView().getFormShowParameter().getParentFormId());
        parameter.setCustomParam("metaType", this.getView().getFormShowParameter().getCustomParam("metaType"));
        parameter.setCustomParam("fromProFormDesigner", this.getView().getFormShowParameter().getCustomParam("fromProFormDesigner"));
        parameter.setCustomParam("designerEntityId", this.getView().getFormShowParameter().getCustomParam("designerEntityId"));
        parameter.setCustomParam("lastEntityVersion", this.getView().getFormShowParameter().getCustomParam("lastEntityVersion"));
        parameter.setCustomParam("isLock", this.getPageCache().get("currentRowIsLock"));
        parameter.setCustomParam("bizext", this.getView().getParentView().getFormShowParameter().getCustomParam("bizext"));
        CloseCallBack callBack = new CloseCallBack(this, "selectOperation");
        parameter.setCloseCallBack(callBack);
        this.getView().showForm(parameter);
    }

    /**
     * Passes the current row's upload config to the child form as a parsed JSON object, or null
     * when the field is blank.
     */
    private void showUploadConfigForm() {
        IDataModel model = this.getModel();
        FormShowParameter parameter = new FormShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setFormId("ide_uploadconfig");
        String uploadconfigstr = (String)model.getValue("uploadconfig", model.getEntryCurrentRowIndex("entryentity"));
        parameter.setCustomParam(VALUE, JSON.parseObject(StringUtils.isNotBlank(uploadconfigstr) ? uploadconfigstr : null));
        parameter.setCustomParam("isLock", this.getPageCache().get("currentRowIsLock"));
        CloseCallBack callBack = new CloseCallBack(this, UPLOAD_CONFIG);
        parameter.setCloseCallBack(callBack);
        this.getView().showForm(parameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        IDataModel model = this.getModel();
        // A null return means the child form was closed without data, so nothing changes.
        if (evt.getReturnData() == null) {
            return;
        }

        String actionId = evt.getActionId();
        AbstractGrid grid = (AbstractGrid) this.getView().getControl(this.entryKey);
        // Operation and image results go to the grid's focus row, while the upload config result
        // uses the model's current row index.
        int rowKey = grid.getEntryState().getFocusRow();
        if ("selectOperation".equalsIgnoreCase(actionId)) {
            Object retData = evt.getReturnData();
            // The operation selector may return a single map or a list whose first element is a
            // map. Both shapes supply the value and opName keys.
            if (retData instanceof Map) {
                this.getModel().setValue(FOPERATION_KEY, (String)((Map)retData).get(VALUE), rowKey);
                this.getModel().setValue(TITLE, (String)((Map)retData).get("opName"), rowKey);
            } else {
                this.getModel().setValue(FOPERATION_KEY, ((Map)((List)retData).get(0)).get(VALUE), rowKey);
                this.getModel().setValue(TITLE, ((Map)((List)retData).get(0)).get("opName"), rowKey);
            }

            // Records the cached "value" entry as the last operations; returnData later passes it
            // to the parent.
            this.getView().getPageCache().put(LASTOPS, this.getView().getPageCache().get(VALUE));
        } else if ("selectImage".equalsIgnoreCase(actionId)) {
            Map<String,Object> imgData = (Map)evt.getReturnData();
            String rootUrl = UrlService.getDomainContextUrl();
            this.getModel().setValue(FIMAGE_KEY, rootUrl + imgData.get(VALUE), rowKey);
        } else if(UPLOAD_CONFIG.equalsIgnoreCase(actionId)) {
            // The upload config is stored as a JSON string in the field. returnData parses it
            // again into an UploadOption.
            this.getModel().setValue(UPLOAD_CONFIG,
                JSON.toJSONString(((Map)evt.getReturnData()).get(VALUE)),
                model.getEntryCurrentRowIndex(ENTRY_ENTITY));
        }
    }

    /**
     * Builds the DropdownItem list from every row and returns it to the parent. Keys are checked
     * against the dropdown items of other controls (context element 1), control and item keys from
     * context element 4, and earlier rows. The first failing row shows a tip naming its 1-based
     * number and aborts without returning or closing.
     */
    private void returnData() {
        Set<String> allItems = new HashSet(16);
        this.getView().getParentView().getPageCache().put(LASTOPS, this.getView().getPageCache().get(LASTOPS));
        String itemId = (String)this.getView().getFormShowParameter().getCustomParams().get(ITEM_ID);
        List<Object> context = (List)this.getView().getFormShowParameter().getCustomParams().get(CONTEXT);
        if(context.size() >= 2 && context.get(1) instanceof List) {
            List<Map<String, Object>> formItems = (List)context.get(1);
            formItems.forEach(formItem -> {
                List<Map<String, Object>> dropdownItems = (List)formItem.get("DropdownItems");
                // The edited control's own items are skipped, so re-saving unchanged keys does not
                // count as a duplicate.
                if (dropdownItems != null && !dropdownItems.isEmpty() && !itemId.equals(formItem.get("Id"))) {
                    dropdownItems.forEach(item -> {
                        if (item.containsKey("Key")) {
                            allItems.add((String)item.get("Key"));
                        }

                    });
                }

            });
        }
        Set<String> controlKeys = getControlKeys(context);
        String rootUrl = UrlService.getDomainContextUrl();
        // The trailing slash is dropped before stripping. With a root ending in "/", a stored
        // value root + "img.png" becomes "/img.png", so the saved key keeps a leading slash.
        if(rootUrl.endsWith("/")) {
            rootUrl = rootUrl.substring(0, rootUrl.length() - 1);
        }
        List<DropdownItem> currItems = new ArrayList(10);
        IDataModel model = this.getModel();
        int rowCount = model.getEntryRowCount(entryKey);

        for(int i = 0; i < rowCount; ++i) {
            DropdownItem item = new DropdownItem((String)model.getValue("fkey", i),
                            (String)model.getValue(TITLE, i), (String)model.getValue("fsubtitle", i),
                            (String)model.getValue(FOPERATION_KEY, i),
                            (String)model.getValue("fbackground", i), (String)model.getValue(KEY_LOCK, i),
                            (String)model.getValue("fvisible", i));
            String id = (String)model.getValue("fid", i);
            if (StringUtils.isNotBlank(id)) {
                item.setId(id);
            }

            String imageKey = (String)model.getValue(FIMAGE_KEY, i);
            imageKey = StringUtils.substringAfter(imageKey, rootUrl);
            // A blank visible setting is normalized to an empty string.
            if (StringUtils.isBlank(item.getVisible())) {
                item.setVisible("");
            }

            item.setIsSwitch((Boolean)model.getValue("fisswitch", i));
            item.setIsMerge((Boolean)model.getValue("fismerge", i));
            item.setIsTheme((Boolean)model.getValue("fistheme", i));
            item.setImageKey(imageKey);
            item.setUploadable((Boolean)model.getValue("uploadable", i));
            // The item index is 1-based and follows the grid order.
            item.setIndex(i + 1);
            Object uploadconfigstr = model.getValue(UPLOAD_CONFIG, i);
            // Blank config text parses as null, and getUploadConfig then returns null for that
            // row.
            item.setUploadConfig(this.getUploadConfig(JSON.parseObject(
                StringUtils.isNotBlank(uploadconfigstr) ? uploadconfigstr.toString() : null)));
            if (allItems.contains(item.getKey())) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString(
                    "第%s行，标识已存在，请修改后再试。", "DropdownMenuEditPlugin_2",
                    BOS_DESIGNER_PLUGIN, new Object[0]), i + 1));
                return;
            }

            if (controlKeys.contains(item.getKey())) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString(
                    "第%s行，标识在单据中已存在，请修改后再试。", "DropdownMenuEditPlugin_9",
                    BOS_DESIGNER_PLUGIN, new Object[0]), i + 1));
                return;
            }

            // 开启上传文件按钮时不允许填写操作代码
            if (item.isUploadable() && StringUtils.isNotEmpty(item.getOperationKey())) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString(
                    "第%s行，“上传文件按钮”开启时，“操作代码”无需填写，请修改后再试。",
                    "DropdownMenuEditPlugin_3", BOS_DESIGNER_PLUGIN, new Object[0]), i + 1));
                return;
            }

            // The key is added only after the row passes. For example, if rows 1 and 3 both use
            // "b1", row 3 is reported.
            allItems.add(item.getKey());
            currItems.add(item);
        }

        // The items are wrapped in the holder class so DcJsonSerializer can serialize them through
        // its Items collection property. If the result has no Items entry, the raw DropdownItem
        // list is returned instead.
        DropdownMenuJsonSerializer dropdownJson = new DropdownMenuJsonSerializer();
        dropdownJson.setItems(currItems);
        List<IDataEntityType> dts = new ArrayList();
        dts.add(OrmUtils.getDataEntityType(DropdownMenuJsonSerializer.class));
        DcJsonSerializer serializer = new DcJsonSerializer(new ListDcxmlBinder(false, dts));
        Map<String, Object> mapCombo = serializer.serializeToMap(dropdownJson, null);
        Map<String, Object> para = new HashMap();
        para.put(ITEM_ID, this.getView().getFormShowParameter().getCustomParams().get(ITEM_ID));
        para.put("metaType", this.getView().getFormShowParameter().getCustomParams().get("metaType"));
        para.put("propertyName", this.getView().getFormShowParameter().getCustomParams().get("propertyName"));
        para.put(VALUE, mapCombo.containsKey("Items") ? mapCombo.get("Items") : currItems);
        // The parent receives itemId, metaType, propertyName and value. The dialog then closes.
        this.getView().returnDataToParent(para);
        this.getView().close();
    }

    /**
     * Maps the stored JSON to an UploadOption, and a null object gives null. fastjson's
     * getBooleanValue and getIntValue return false or 0 for missing keys.
     */
    private UploadOption getUploadConfig(JSONObject jsonObj) {
        if (jsonObj == null) {
            return null;
        } else {
            UploadOption conf = new UploadOption();
            conf.setMultiple(jsonObj.getBooleanValue("Multiple"));
            conf.setSuffix(jsonObj.getString("Suffix"));
            conf.setLimitCount(jsonObj.getIntValue("LimitCount"));
            conf.setLimitSize(jsonObj.getIntValue("LimitSize"));
            conf.setUrl(jsonObj.getString("Url"));
            return conf;
        }
    }

    /**
     * If rows exist and none is selected, the first row is selected. The grid switches view only
     * when it differs from the chosen one, and both the client view and the server-side grid state
     * are updated so they stay in step.
     */
    public void listboxClick(ListboxEvent listboxEvent) {
        EntryGrid entryGrid = (EntryGrid)this.getControl(ENTRY_ENTITY);
        if(entryGrid.getSelectRows().length == 0 && this.getModel().getEntryRowCount(ENTRY_ENTITY) > 0) {
            entryGrid.selectRows(0, true);
        }
        String itemId = listboxEvent.getItemId();
        if ("table".equals(itemId)) {
            AbstractGrid grid = (AbstractGrid)this.getView().getControl(ENTRY_ENTITY);
            AbstractGrid.GridState state = grid.getEntryState();
            EntryViewType viewType = state.getEntryViewType();
            if (EntryViewType.TiledView.equals(viewType)) {
                IClientViewProxy proxy = (IClientViewProxy)this.getView().getService(IClientViewProxy.class);
                proxy.invokeControlMethod(this.entryKey, "switchGridView",
                        EntryViewType.GridView.getValue());
                state.setEntryViewType(EntryViewType.GridView);
            }
        } else if ("tile".equals(itemId)) {
            AbstractGrid grid2 = (AbstractGrid)this.getView().getControl(ENTRY_ENTITY);
            AbstractGrid.GridState state2 = grid2.getEntryState();
            EntryViewType viewType2 = state2.getEntryViewType();
            if (EntryViewType.GridView.equals(viewType2)) {
                IClientViewProxy proxy = (IClientViewProxy) this.getView().getService(IClientViewProxy.class);
                proxy.invokeControlMethod(this.entryKey, "switchGridView",
                        EntryViewType.TiledView.getValue());
                state2.setEntryViewType(EntryViewType.TiledView);
            }
        }
    }

    /**
     * Holder for the item list. The annotation on getItems declares DropdownItem as the collection
     * element type for the data entity serializer. returnData reads the serialized list under
     * Items.
     */
    public static class DropdownMenuJsonSerializer {
        private List<DropdownItem> items = new ArrayList();

        public DropdownMenuJsonSerializer() {
        }

        @CollectionPropertyAttribute(
                collectionItemPropertyType = DropdownItem.class
        )
        public List<DropdownItem> getItems() {
            return this.items;
        }

        public void setItems(List<DropdownItem> items) {
            this.items = items;
        }
    }

    /**
     * Toolbar clicks reuse the same selectors as the field buttons. "btnadd" and other keys take
     * no action here.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        String key = evt.getItemKey();
        switch(key){
            case FOPERATION_KEY:
                this.showOperationSelector(evt);
                break;
            case FIMAGE_KEY:
                this.showImageSelector(evt);
                break;
            case "btnadd":
                break;
            default:
                break;
        }
    }

    /**
     * Activates the tile option in the listbox and switches the grid to tiled view, but only if it
     * is currently in grid view.
     */
    private void switchToTiledView() {
        Listbox listbox = (Listbox)this.getControl(LIST_BOXAP);
        listbox.activeItem("tile");
        AbstractGrid grid = (AbstractGrid)this.getView().getControl(ENTRY_ENTITY);
        AbstractGrid.GridState state = grid.getEntryState();
        EntryViewType viewType = state.getEntryViewType();
        if (EntryViewType.GridView.equals(viewType)) {
            IClientViewProxy proxy = (IClientViewProxy)this.getView().getService(IClientViewProxy.class);
            proxy.invokeControlMethod(this.entryKey, "switchGridView",
                    EntryViewType.TiledView.getValue());
            state.setEntryViewType(EntryViewType.TiledView);
        }
    }

    /**
     * Collects keys already used in the form from context element 4, a list of metadata item maps.
     * Each item's own Key is added, plus the keys of its DropdownItems and TabPageOperationItems.
     * The edited control's own lists are excluded. A context with fewer than five elements gives
     * an empty set.
     */
    private Set<String> getControlKeys(List<Object> context) {
        Set<String> controlKeys = new HashSet(16);
        if (context != null && context.size() >= 5 && context.get(4) instanceof List) {
            List<Map<String,Object>> formMetaItems = (List)context.get(4);
            String itemId = (String)this.getView().getFormShowParameter().getCustomParams().get(ITEM_ID);
            formMetaItems.forEach((item) -> {
                addControlKey(controlKeys, item);
                // A null item or missing Id gives an empty id, which never equals itemId.
                String id = item != null && item.get("Id") != null ? (String)item.get("Id") : "";
                List<Map<String, Object>> dropDownItems = (List)item.get("DropdownItems");
                this.addDropDownItems(controlKeys, dropDownItems, itemId, id);
                List<Map<String,Object>> tabOperateItems = (List)item.get("TabPageOperationItems");
                this.addDropDownItems(controlKeys, tabOperateItems, itemId, id);
            });
            return controlKeys;
        } else {
            return controlKeys;
        }
    }

    /**
     * Adds the keys of a nested item list unless the list is empty, itemId is null, or the list
     * belongs to the control being edited.
     */
    private void addDropDownItems(Set<String> controlKeys, List<Map<String, Object>> dropDownItems, String itemId, String id) {
        if (controlKeys == null) {
            return;
        }
        if (dropDownItems != null && !dropDownItems.isEmpty() && itemId != null && !itemId.equals(id)) {
            dropDownItems.forEach((dropDownItem) -> {
                addControlKey(controlKeys, dropDownItem);
            });
        }
    }

    /**
     * Ignores a null map and blank keys, so only real keys take part in the duplicate checks.
     */
    private void addControlKey(Set<String> controlKeys, Map<String, Object> item) {
        if (controlKeys == null) {
            return;
        }
        String key = item == null ? "" : (String)item.get("Key");
        if (StringUtils.isNotBlank(key)) {
            controlKeys.add(key);
        }
    }
}

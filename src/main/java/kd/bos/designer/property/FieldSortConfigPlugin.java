/*
 * Backs a dialog where a list's custom sort order is edited as rows, each pairing a field with a
 * sort type. On new data it reads the list layout from the "context" parameter and keeps the
 * sortable columns directly under the grid view, descending into merged and grouped headers. It
 * offers those columns in the field combo and loads the saved sort rows from the "value"
 * parameter. On OK it rebuilds the same column set the same way, so validation and combo agree. It
 * stays open while a row names a column no longer present or repeats a field; otherwise it returns
 * the sort list, a joined display alias and the caller's identifiers to the parent view.
 */
package kd.bos.designer.property;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.designer.PropertyEditHelper;
import kd.bos.designer.property.alias.AliasConverterHelper;
import kd.bos.form.control.Control;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.FieldSort;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.form.ContainerAp;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.list.ApproverListColumnAp;
import kd.bos.metadata.list.DynamicTextListColumnAp;
import kd.bos.metadata.list.ListColumnAp;
import kd.bos.metadata.list.ListColumnGroupAp;
import kd.bos.metadata.list.ListOperationColumnAp;
import kd.bos.metadata.list.MergeListColumnAp;
import kd.bos.metadata.list.VoucherNoListColumnAp;
import kd.bos.metadata.treebuilder.FormTreeBuilder;
import kd.bos.mservice.svc.attach.IAttachmentField;
import kd.bos.mservice.svc.picture.IPictureListColumnAp;

public class FieldSortConfigPlugin extends AbstractFormPlugin {

    private static final String TYPE = "_Type_";

    /**
     * Keys of the maps exchanged with the parent differ in case from the entry's own field keys:
     * SortType and FieldName here, sorttype and field for the row properties.
     */
    private static final String SORT_TYPE1 = "SortType";

    private static final String FIELD_NAME = "FieldName";

    private static final String VALUE = "value";

    private static final String CONTEXT = "context";

    private static final String FIELD = "field";

    private static final String FSEQ = "fseq";

    private static final String BOS_DESIGNER_PLUGIN = "bos-designer-plugin";

    private static final String ENTRY_ENTITY = "entryentity";

    private static final String SORT_TYPE = "sorttype";

    @Override
    public void registerListener(EventObject e) {
        // Only these two buttons are routed to click; any other key falls to the default branch
        // and does nothing.
        this.addClickListeners("btnok");
        this.addClickListeners("btncancel");
        super.registerListener(e);
    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        // Lower-casing with a fixed English locale keeps the key comparison independent of the
        // server's default locale.
        switch (key.toLowerCase(Locale.ENGLISH)) {
            case "btnok":
                // OK can leave the dialog open, because returnDataToParentAndClose returns early
                // when validation fails.
                returnDataToParentAndClose();
                break;

            case "btncancel":
                this.getView().close();
                break;
            default:
                break;
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {

        // The combo is filled first, so the field column already has its choices when the saved
        // rows are written.
        PropertyEditHelper helper = new PropertyEditHelper();
        fillComboEdit(helper);

        // value is the current setting as maps keyed FieldName and SortType, the same shape
        // returnValueData produces.
        List<Map<String, Object>> fieldSorts = (List<Map<String, Object>>) helper.getParamValue(this.getView(), VALUE);

        if (fieldSorts != null && !fieldSorts.isEmpty()) {
            this.getModel().clearNoDataRow();
            // Exactly one row is created per saved item, so index i below lines up with the
            // position in fieldSorts.
            this.getModel().batchCreateNewEntryRow(ENTRY_ENTITY, fieldSorts.size());

            DynamicObjectCollection dynamicObjectCollection = this.getModel().getEntryEntity(ENTRY_ENTITY);
            int i = 0;
            for (Map<String, Object> fieldSort : fieldSorts) {
                // Values are copied as they are, without checking that they are still among the
                // combo items; that check happens only on OK.
                dynamicObjectCollection.get(i).set(FIELD, fieldSort.get(FIELD_NAME));
                dynamicObjectCollection.get(i).set(SORT_TYPE, fieldSort.get(SORT_TYPE1));
                i++;
            }
        }

        super.afterCreateNewData(e);
    }

    /**
     * Each sortable column becomes one combo item, with the column name as caption and the list
     * field id as value; a list field id already added is skipped, so each id appears once.
     */
    private void fillComboEdit(PropertyEditHelper helper) {
        List<ComboItem> comboItems = new ArrayList<>();
        List<ControlAp<?>> billListColumnAp = getBillListColumnAp(helper);
        List<ControlAp<?>> canSortField = null;
        Set<String> attachmentFieldKey = new HashSet<>();
        // Attachment fields are collected by entity item key, which isAttachmentField compares
        // with the part of a list field id before the first dot.
        EntityMetadata entityMetadata = FormTreeBuilder.deserializeEntityMetadata(helper.getEntityMeta(this.getView()));
        for (EntityItem<?> item : entityMetadata.getItems()) {
            if (item instanceof IAttachmentField)
                attachmentFieldKey.add(item.getKey());
        }
        // filterField only returns ListColumnAp instances, which the casts below rely on.
        canSortField = filterField(billListColumnAp, attachmentFieldKey);
        Set<String> isOnComboEdit = new HashSet();
        if (!canSortField.isEmpty()) {
            for (ControlAp<?> ap : canSortField) {
                String listFieldId = ((ListColumnAp) ap).getListFieldId();
                if (isOnComboEdit.add(listFieldId))
                    comboItems.add(new ComboItem(ap.getName(), ((ListColumnAp) ap).getListFieldId()));

            }
        }
        ComboEdit comboEdit = (ComboEdit) this.getControl(FIELD);
        comboEdit.setComboItems(comboItems);
    }

    /**
     * 获取排序字段集合
     *
     * @return 排序字段集合
     */
    private List<ControlAp<?>> getBillListColumnAp(PropertyEditHelper helper) {
        List<Map<String,Object>> context = (List<Map<String, Object>>) helper.getParamValue(this.getView(), CONTEXT);
        // Without a context parameter the list stays empty, so the combo gets no items and every
        // saved field counts as missing on OK. Only direct children of the grid view are returned;
        // columns inside merged or grouped headers are reached later through traverseGetSubControlAp.
        return AliasConverterHelper.getBillListColumnAps(context, null);
    }

    /**
     * description: 遍历获取控件头
     *
     * @return void
     */
    private void traverseGetSubControlAp(ControlAp<?> ap, List<ControlAp<?>> canSortField, Set<String> attachmentFieldKey) {
        // Called only for MergeListColumnAp or ListColumnGroupAp, which are read as containers;
        // recursion follows nested groups to any depth. A nested column is excluded when the part
        // of its list field id before the first dot is an attachment key, as for top-level columns.
        List<ControlAp<?>> subControlAps = ((ContainerAp<?>) ap).getItems();
        for (ControlAp<?> subControlAp : subControlAps) {
            if (isListColumn(subControlAp)) {
                continue;
            }
            if (subControlAp instanceof MergeListColumnAp||subControlAp instanceof ListColumnGroupAp) {
                traverseGetSubControlAp(subControlAp, canSortField, attachmentFieldKey);
            }else if (subControlAp instanceof ListColumnAp && !FSEQ.equals((((ListColumnAp) subControlAp).getListFieldId())) && !isAttachmentField(subControlAp, attachmentFieldKey)) {

                // removeIf followed by add keeps only the last column with a given list field id
                // and moves it to the end; for example, columns a, b, a yield b, a.
                canSortField.removeIf((item) -> ((ListColumnAp) subControlAp).getListFieldId().equals(((ListColumnAp) item).getListFieldId()));
                canSortField.add(subControlAp);
            }

        }
    }

    /**
     * description: 过滤字段
     *
     * @return java.util.List<kd.bos.metadata.form.ControlAp<?>>
     */
    private List<ControlAp<?>> filterField(List<ControlAp<?>> billListColumnAp, Set<String> attachmentFieldKey) {
        // One list collects both top-level and nested columns, so duplicate removal spans headers
        // and groups alike.
        List<ControlAp<?>> canSortField = new ArrayList<>();
        for (ControlAp<?> ap : billListColumnAp) {
            // Picture, dynamic text, operation, voucher number and approver columns are skipped
            // before the group check, so they are never traversed.
            if (isListColumn(ap)) {
                continue;
            }
            if (ap instanceof MergeListColumnAp || ap instanceof ListColumnGroupAp) {
                traverseGetSubControlAp(ap, canSortField, attachmentFieldKey);
            } else if (ap instanceof ListColumnAp && !FSEQ.equals(((ListColumnAp) ap).getListFieldId())
                    && !isAttachmentField(ap, attachmentFieldKey)) {
                canSortField.removeIf((item) -> ((ListColumnAp) ap).getListFieldId().equals(((ListColumnAp) item).getListFieldId()));
                canSortField.add(ap);
            }

        }
        return canSortField;
    }


    private boolean isAttachmentField(ControlAp<?> controlAp, Set<String> attachmentFieldKey) {
        String listFieldId = ((ListColumnAp) controlAp).getListFieldId();
        // Only the segment before the first dot is compared, so attach.name counts as the
        // attachment field attach; an id without dots is compared whole.
        String[] splitListFieldId = listFieldId.split("\\.");
        if (attachmentFieldKey.contains(splitListFieldId[0])) {
            return true;
        }
        return false;
    }

    /**
     * description: 排序数据返还给parent
     *
     * @return void
     */
    private void returnDataToParentAndClose() {
        // Maps each list field id to its column name, rebuilt from the current layout rather than
        // read back from the combo.
        Map<String, Object> fieldLocaleStrings = getSortFieldLocaleString();
        //如果有已删除的字段,退出排序设置功能.
        boolean hasDeletadField = hasDeletedField(fieldLocaleStrings);
        if (hasDeletadField) {
            return;
        }
        Map<String, Object> para = new HashMap(16);
        StringBuilder sortAlias = new StringBuilder();
        // returnValueData appends display names into sortAlias as it goes; a null result means a
        // duplicate was reported and the dialog stays open.
        List<Map<String, Object>> value = returnValueData(fieldLocaleStrings, sortAlias);
        if (value == null)
            return;
        // With no complete rows, the value key is left out instead of being sent as an empty list.
        if (!value.isEmpty()) {
            para.put(VALUE, value);
        }
        // itemId, metaType and propertyName are copied unchanged from the custom parameters this
        // dialog was opened with.
        para.put("itemId", this.getView().getFormShowParameter().getCustomParams().get("itemId"));
        para.put("metaType", this.getView().getFormShowParameter().getCustomParams().get("metaType"));
        para.put("propertyName", this.getView().getFormShowParameter().getCustomParams().get("propertyName"));
        para.put("alias", sortAlias.toString());
        this.getView().returnDataToParent(para);
        this.getView().close();
    }

    /**
     * description: 判断是否有已删除字段
     *
     * @param fieldLocaleStrings key:字段标识
     *                           value:多语言名称
     * @return boolean
     */
    private boolean hasDeletedField(Map<String, Object> fieldLocaleStrings) {
        // A row whose field is missing from fieldLocaleStrings counts as deleted; entity metadata
        // is consulted only to name it in the message. Rows with a blank field are ignored.
        DynamicObjectCollection dynamicObjectCollection = this.getModel().getEntryEntity(ENTRY_ENTITY);
        Set<String> errorMsg = new HashSet<>();
        Map<String, Object> cacheBaseDataField = new HashMap<>(16);
        for (DynamicObject dynamicObject : dynamicObjectCollection) {
            if (StringUtils.isNotBlank(dynamicObject.getString(FIELD))) {
                String fieldId = dynamicObject.getString(FIELD);
                Map<String, String> fieldName = (Map<String, String>) fieldLocaleStrings.get(fieldId);
                if (fieldName == null) {
                    // The entity metadata is deserialized again for each missing field.
                    EntityMetadata entityMetadata = FormTreeBuilder.deserializeEntityMetadata(new PropertyEditHelper()
                            .getEntityMeta(this.getView()));
                    String[] fieldIdArray = fieldId.split("\\.");
                    // A dotted id such as base.number is treated as a property of a basedata
                    // field. The part before the first dot is read as a BasedataField, and its
                    // entity tree nodes, built as deep as the id has segments, give names keyed by
                    // full id.
                    if (fieldIdArray.length > 1) {
                        // Nodes loaded for an earlier row are reused from cacheBaseDataField
                        // instead of being rebuilt.
                        if (StringUtils.isNotBlank(cacheBaseDataField.get(fieldId))) {
                            // Each entry is the name followed by the id, in quotation marks;
                            // entries are kept in a set, so a repeated field is listed once.
                            errorMsg.add("“" + cacheBaseDataField.get(fieldId) + fieldId + "”");
                            continue;
                        }
                        BasedataField basedataField = (BasedataField) entityMetadata.getFieldByKey(fieldIdArray[0]);
                        if (basedataField == null) {
                            errorMsg.add("“" + fieldId + "”");
                            continue;
                        }
                        List<Map<String, Object>> entityTreeNodes = basedataField.createEntityTreeNodes(true, fieldIdArray.length);
                        for (Map<String, Object> entityTreeNode : entityTreeNodes) {
                            cacheBaseDataField.put(entityTreeNode.get("Id").toString(), entityTreeNode.get("Name"));
                        }
                        errorMsg.add("“" + cacheBaseDataField.get(fieldId) + fieldId + "”");
                        continue;
                    }
                    Field<?> field = entityMetadata.getFieldByKey(fieldId);
                    errorMsg.add("“" + (field == null ? "" : field.getName().getLocaleValue()) + fieldId + "”");
                }
            }
        }
        // All missing fields go into a single notification, joined with the enumeration comma, and
        // returning true stops the OK handling.
        if (!errorMsg.isEmpty()) {
            this.getView().showErrorNotification(String.format(ResManager.loadKDString("自定义排序字段%s不存在，请在【排序设置】中删除该字段。", "FieldSortConfigPlugin_1", BOS_DESIGNER_PLUGIN, new Object[0])
                    , String.join("、", errorMsg)));
            return true;
        }
        return false;
    }

    /**
     * description: 内容数据
     *
     * @param fieldLocaleStrings key:字段
     *                           value:多语言实体
     * @param sortAlias： 排序别名
     * @return java.util.List<java.util.Map < java.lang.String, Object>>
     */
    private List<Map<String, Object>> returnValueData(Map<String, Object> fieldLocaleStrings, StringBuilder sortAlias) {
        // Rows without a field or a sort type are skipped, as are fields not among the current
        // columns. Each kept row yields a map of FieldName, SortType and _Type_ set to the
        // FieldSort simple name, in row order.
        DynamicObjectCollection dynamicObjectCollection = this.getModel().getEntryEntity(ENTRY_ENTITY);
        List<Map<String, Object>> value = new ArrayList<>();
        List<Object> isContainField = new ArrayList<>();
        Map<String, Object> fieldSortValue = null;
        for (DynamicObject dynamicObject : dynamicObjectCollection) {
            if (StringUtils.isNotBlank(dynamicObject.getString(FIELD)) && StringUtils.isNotBlank(dynamicObject.getString(SORT_TYPE))) {
                String field = dynamicObject.getString(FIELD);
                Map<String, String> fieldName = (Map<String, String>) fieldLocaleStrings.get(field);
                if (null != fieldName) {
                    LocaleString fieldLocaleString = LocaleString.fromMap(fieldName);
                    // isContainField records fields already emitted; the first repeat shows an
                    // error naming that field and returns null, discarding everything built so
                    // far.
                    if (!isContainField.contains(field)) {
                        isContainField.add(field);
                        fieldSortValue = new HashMap<>();
                        fieldSortValue.put(FIELD_NAME, field);
                        fieldSortValue.put(SORT_TYPE1, dynamicObject.getString(SORT_TYPE));
                        fieldSortValue.put(TYPE, FieldSort.class.getSimpleName());
                        value.add(fieldSortValue);
                        // The first name is appended with no separator and later ones after "; ";
                        // for example, names Amount then Date give "Amount; Date".
                        sortAlias.append(sortAlias.length() == 0 ? sortAlias.toString() : "; ").append(fieldLocaleString.getLocaleValue());
                    } else {
                        this.getView().showErrorNotification(String.format(ResManager.loadKDString("%s 字段排序重复，请删除重复字段。", "FieldSortConfigPlugin_0", BOS_DESIGNER_PLUGIN, new Object[0]),
                                fieldLocaleString.getLocaleValue()));
                        return null;
                    }
                }
            }
        }
        return value;
    }

    /**
     * description: 获取排序字段的多语言
     *
     * @return java.util.Map<java.lang.String, java.lang.Object>
     */
    private Map<String, Object> getSortFieldLocaleString() {
        PropertyEditHelper helper = new PropertyEditHelper();
        Set<String> attachmentFieldKey = new HashSet<>();
        EntityMetadata entityMetadata = FormTreeBuilder.deserializeEntityMetadata(helper.getEntityMeta(this.getView()));
        for (EntityItem<?> item : entityMetadata.getItems()) {
            if (item instanceof IAttachmentField)
                attachmentFieldKey.add(item.getKey());
        }
        // Uses the same attachment and column filtering as fillComboEdit, so the keys match the
        // ids the combo offered; for a duplicate id, the last column's name wins.
        List<ControlAp<?>> canSortField = filterField(getBillListColumnAp(helper), attachmentFieldKey);
        Map<String, Object> fieldLocaleStrings = new HashMap<>(canSortField.size());
        for (ControlAp<?> ap : canSortField) {
            fieldLocaleStrings.put(((ListColumnAp) ap).getListFieldId(), ap.getName());
        }
        return fieldLocaleStrings;
    }

    /**
     * description: 快速创建列头，过滤掉
     *
     * @return boolean
     */
    private boolean isListColumn(ControlAp<?> ap) {
        // Returns true for column kinds that are not offered for sorting; both callers skip such
        // columns.
        if (ap instanceof IPictureListColumnAp ||
                ap instanceof DynamicTextListColumnAp ||
                ap instanceof ListOperationColumnAp ||
                ap instanceof VoucherNoListColumnAp ||
                ap instanceof ApproverListColumnAp
        ) {
            return true;
        }
        return false;
    }
}

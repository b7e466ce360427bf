/*
 * Edits the feature flags of one designer field in a dialog and hands the result back to the
 * parent view. Before any values are shown, afterCreateNewData enables or disables the checkboxes
 * from the field's extension lock, then fills the model from the passed "value" (a Map or JSON),
 * or from a default Features when none is passed. afterBindData hides the flags that do not apply,
 * judged by the field's type, its parent entity and the model type. Both steps read the "context"
 * parameter, whose first list holds entity maps and whose second list starts with the field map.
 * On OK, getFeatures rebuilds a feature map from the model, and the map and its alias text are
 * returned before the dialog closes.
 */
package kd.bos.designer.property;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.designer.property.alias.FeaturesConverter;
import kd.bos.devportal.common.util.DesignerUtils;
import kd.bos.entity.Features;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Button;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.dao.MetadataSerializer;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.extensible.ExtLockTypeEnum;
import kd.bos.metadata.extensible.ExtensibleDao;

/**
 * 字段特性属性编辑器
 */
public class FeaturesEditPlugin extends AbstractFormPlugin {

    /**
     * The constants are the model and control keys used alike by setValue, setEnable, setVisible
     * and getValue, so one key reads and writes the same checkbox.
     */
    private static final String MULTI_FILLABLE = "multifillable";
    private static final String F7_BATCH_FILL = "f7batchfill";
    private static final String SERIES_NEWTOTE = "seriesnewtote";
    private static final String CONVERT_TOTE = "converttote";
    private static final String TYPE = "_Type_";
    private static final String IMPORTABLE = "importable";
    private static final String EXPORTABLE = "exportable";

    private static final Log LOG = LogFactory.getLog(FeaturesEditPlugin.class);

    @Override
    public void initialize() {
        // Only btnok gets a click listener, so click only has to check for that key.
        addClickListeners("btnok");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // 锁定不可编辑的特性
        lockNotEditableFeatures();
        Map<String, Object> featuresMap = null;
        // 取得公共参数
        Object value = getView().getFormShowParameter().getCustomParams().get("value");
        Features features = null;
        // The value may arrive as a Map or as a JSON string; a null or blank value falls back to a
        // new Features with its default flags.
        if (StringUtils.isNotBlank(value)) { // 特性有默认值
            // 反序列化
            featuresMap = value instanceof Map ? (Map)value : (Map)SerializationUtils.fromJsonString((String)value, Map.class);
            // getModelType supplies "DynamicFormModel" when the caller gave no modelType.
            features = (Features) new MetadataSerializer(getModelType()).deserializeFromMap(featuresMap, null);
        } else {
            // 使用默认值构造Features
            features = new Features();
        }

        // Each flag of the Features object is copied into its checkbox, so every field starts from
        // the stored or default state.
        this.getModel().setValue("copyable", features.isCopyable());
        this.getModel().setValue(MULTI_FILLABLE, features.isMultiFillable());
        this.getModel().setValue(F7_BATCH_FILL, features.isF7BatchFill());
        this.getModel().setValue(IMPORTABLE, features.isImportable());
        this.getModel().setValue(EXPORTABLE, features.isExportable());
        this.getModel().setValue(SERIES_NEWTOTE, features.isSeriesNewTote());
        this.getModel().setValue("bulkeditable", features.isBulkEditable());
        this.getModel().setValue(CONVERT_TOTE, features.isConvertTote());
        this.getModel().setValue("allowvoucher", features.isAllowvoucher());
        this.getModel().setValue("workflowmodifiable", features.isWorkflowModifiable());
    }

    /**
     * 锁定不可编辑的特性
     */
    private void lockNotEditableFeatures() {
        // Any failure here, such as a missing parameter, a bad cast or a failed metadata read, is
        // logged and skipped, so the checkboxes keep their default enable state and the dialog
        // still opens.
        try {
            String fieldId = (String) this.getView().getFormShowParameter().getCustomParam("itemId");
            // Element 0 of the context list is the entity list, and its first map is the entity
            // whose "Id" is used to read the metadata.
            List<Map<String, Object>> context = (List<Map<String, Object>>) ((List<List<Map<String, Object>>>) this.getView()
                    .getFormShowParameter().getCustomParam("context")).get(0);
            Map<String, Object> map = context.get(0);
            String entityId = (String) map.get("Id");

            EntityMetadata entityMetadata = (EntityMetadata)MetadataDao.readMeta(entityId, MetaCategory.Entity);
            // Asks for the lock type of this field's "Features" property in the entity's model
            // type.
            ExtLockTypeEnum lockType = ExtensibleDao.getExtLockType(entityMetadata, "Field", entityMetadata.getModelType(), fieldId, "Features");
            // 获取ISV
            List<String> isvList = DesignerUtils.ISV_LIST;
            EntityItem<?> itemById = entityMetadata.getItemById(fieldId);
            if (itemById != null) {
                // 锁定字段非本体，并且字段开发商在ISV列表中才可以进行锁定控制
                if (isvList.contains(itemById.getIsv()) && !StringUtils.equals(entityMetadata.getIsv(), itemById.getIsv())) {
                    // lock disables all ten flags, unlock enables them all, and speciallock
                    // disables only workflowmodifiable; any other lock type changes nothing.
                    if (ExtLockTypeEnum.lock.equals(lockType)) {
                        this.getView().setEnable(Boolean.FALSE,
                                "multifillable", "copyable", F7_BATCH_FILL, IMPORTABLE, SERIES_NEWTOTE,
                                "bulkeditable", "converttote", "allowvoucher", EXPORTABLE, "workflowmodifiable");
                    } else if (ExtLockTypeEnum.unlock.equals(lockType)) {
                        this.getView().setEnable(Boolean.TRUE,
                                "multifillable", "copyable", F7_BATCH_FILL, IMPORTABLE, SERIES_NEWTOTE,
                                "bulkeditable", "converttote", "allowvoucher", EXPORTABLE, "workflowmodifiable");
                    } else if (ExtLockTypeEnum.speciallock.equals(lockType)) {
                        this.getView().setEnable(Boolean.FALSE, "workflowmodifiable");
                    }
                }
            }
        } catch (Exception e) {
            LOG.error("获取业务对象可扩展性报错：" + e);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        List<List<Map<String, Object>>> formContext =
                (List)this.getView().getFormShowParameter().getCustomParams().get("context");
        List<Map<String, Object>> entities = (List)formContext.get(0);
        // The field map is the first entry of context element 1; its "_Type_" drives the
        // type-based hiding below.
        Map<String, Object> field = (Map)((List)formContext.get(1)).get(0);
        String fieldType = (String)field.get("_Type_");
        // Runs before the entry check, which may hide seriesnewtote again for a field inside an
        // entry.
        hideSeriesnewtote(fieldType);
        this.getView().setVisible(isShowF7BatchFill(field, entities), F7_BATCH_FILL);
        if ("AttachmentCountField".equals(fieldType)) {
            this.getView().setVisible(false, "copyable");
        }

        // For these two types the import and export flags are hidden and forced to false, so
        // getFeatures always returns false for both.
        if ("BasedataPropField".equals(fieldType) || "RichTextField".equals(fieldType)) {
            this.getView().setVisible(false, "importable", "exportable");
            getView().getModel().setValue(EXPORTABLE, Boolean.valueOf(false));
            getView().getModel().setValue(IMPORTABLE, Boolean.valueOf(false));
        }
        String fieldParentId = (String)field.get("ParentId");
        // Stays true when no entity has the field's ParentId, or when the parent is not one of the
        // four entry types.
        boolean isHeadField = true;
        // Stops at the first entity whose Id matches, so only the field's direct parent is tested.
        for (Map<String, Object> entity : entities) {
            if (((String)entity.get("Id")).equals(fieldParentId)) {
                Object type = entity.get("_Type_");
                if ("EntryEntity".equals(type) || "SubEntryEntity".equals(type) || "TreeEntryEntity".equals(type)
                        || "TreeSubEntryEntity".equals(type)) {
                    this.getView().setVisible(true, MULTI_FILLABLE);
                    this.getView().setVisible(false, SERIES_NEWTOTE);
                    isHeadField = false;
                }

                break;
            }
        }
        // A header field hides multifillable and f7batchfill, overriding the visibility set by
        // isShowF7BatchFill above.
        if (isHeadField) {
            this.getView().setVisible(false, MULTI_FILLABLE, F7_BATCH_FILL);
        }
        String modelType = getModelType();
        // The flag is shown only for bill and base form models; with no modelType the fallback
        // "DynamicFormModel" hides it.
        boolean showWorkflowModifiable = ("BillFormModel".equals(modelType) || "BaseFormModel".equals(modelType));
        this.getView().setVisible(showWorkflowModifiable, "workflowmodifiable");
    }

    private void hideSeriesnewtote(String fieldType) {
        // fieldType must not be null, since a switch on a null String throws NullPointerException.
        switch (fieldType) {
            // A LargeTextField hides both multifillable and seriesnewtote, a RadioField hides only
            // seriesnewtote, and every other type shows seriesnewtote.
            case "LargeTextField":
                this.getView().setVisible(false, MULTI_FILLABLE);
                this.getView().setVisible(false, SERIES_NEWTOTE);
                break;
            case "RadioField":
                this.getView().setVisible(false, SERIES_NEWTOTE);
                break;
            default:
                this.getView().setVisible(true, SERIES_NEWTOTE);
                break;
        }
    }

    /**
     * 是否显示批量填充属性
     */
    private boolean isShowF7BatchFill(Map<String, Object> field, List<Map<String, Object>> entities) {
        // Finds the field's parent entity by matching its Id with the field's ParentId.
        Optional<Map<String, Object>> optional = entities.stream().filter(item -> item.get("Id").equals(field.get("ParentId"))).findFirst();
        if (optional.isPresent() && optional.get() != null) {
            Object id = optional.get().get("Id");
            // A parent that is the first entity in the list returns false, so for example a
            // BasedataField on the header gets no batch fill while the same field in an entry
            // falls through to the type check.
            if (StringUtils.isNotBlank(id) && ((Map)entities.get(0)).get("Id").equals(id)) {
                return false;
            }
        }
        // Only these base-data style types return true; every other type, or a type missing from
        // the list, returns false.
        switch (((Object)field.get("_Type_")).toString()) {
            case "BasedataField":
            case "UserField":
            case "OrgField":
            case "AssistantField":
            case "CreaterField":
            case "MaterielField":
            case "CurrencyField":
            case "UnitField":
            case "AdminDivisionField":
            case "QueryField":
            case "PersonField":
            case "HisModelBasedataField":
            case "HRAdminOrgField":
            case "HRPositionField":
            case "EmployeeField":
            case "CustomBasedataField":
                return true;
        }
        return false;
    }

    @Override
    public void click(EventObject evt) {
        Button btn = (Button)evt.getSource();
        if ("btnok".equalsIgnoreCase(btn.getKey())) {
            Map<String, Object> para = new HashMap<>();
            // itemId, metaType and propertyName are echoed back unchanged so the parent can tell
            // which item's property to update.
            para.put("itemId", this.getView().getFormShowParameter().getCustomParams().get("itemId"));
            para.put("metaType", this.getView().getFormShowParameter().getCustomParams().get("metaType"));
            para.put("propertyName", this.getView().getFormShowParameter().getCustomParams().get("propertyName"));
            // getFeatures runs twice and builds a fresh map from the model each time, so value and
            // alias reflect the same checkbox state.
            para.put("value", getFeatures());
            para.put("alias", new FeaturesConverter().convert(getFeatures()));
            this.getView().returnDataToParent(para);
            this.getView().close();
        }
    }

    /**
     * 获取特性值
     */
    private Map<String, Object> getFeatures() {
        List<List<Map<String, Object>>> formContext =
                (List)this.getView().getFormShowParameter().getCustomParams().get("context");
        List<Map<String, Object>> entities = (List)formContext.get(0);
        Map<String, Object> field = (Map)((List)formContext.get(1)).get(0);
        Map<String, Object> features = new HashMap<>();
        IDataModel model = this.getModel();
        // Tags the map with the Features type name under the same "_Type_" key that the context
        // maps use for their types.
        features.put("_Type_", "Features");
        features.put("Copyable", model.getValue("copyable"));
        features.put("MultiFillable", model.getValue(MULTI_FILLABLE));
        // F7BatchFill is only written when it applies; otherwise the key is absent from the
        // returned map.
        if (isShowF7BatchFill(field, entities)) {
            features.put("F7BatchFill", model.getValue(F7_BATCH_FILL));
        }
        features.put("Importable", model.getValue(IMPORTABLE));
        features.put("Exportable", model.getValue(EXPORTABLE));
        features.put("SeriesNewTote", model.getValue(SERIES_NEWTOTE));
        features.put("BulkEditable", model.getValue("bulkeditable"));
        features.put("ConvertTote", model.getValue(CONVERT_TOTE));
        features.put("AllowVoucher", model.getValue("allowvoucher"));
        features.put("WorkflowModifiable", model.getValue("workflowmodifiable"));
        return features;
    }

    private String getModelType() {
        String modelType = (String)this.getView().getFormShowParameter().getCustomParams().get("modelType");
        // A null or blank modelType falls back to "DynamicFormModel", which also decides the
        // serializer used in afterCreateNewData.
        if (StringUtils.isBlank(modelType)) {
            modelType = "DynamicFormModel";
        }
        return modelType;
    }
}

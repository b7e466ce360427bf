/*
 * Builds the audit-operation parameter form from the "MetaContext" and "Parameter" custom params
 * passed in when the form opens. afterCreateNewData fills one combo with status fields and another
 * with text comment fields, taken from the first field list of the context. It caches each status
 * field's status options as JSON in the page cache, then restores saved values or picks the first
 * option. propertyChanged reads that cache back to refill the status combo when the chosen status
 * field changes. The data-version check box appears only for save, submit or audit operations, and
 * the "speciallock" lock type disables the audit properties.
 */
package kd.bos.designer.property.parameter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.CultureInfoUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.operation.AuditParameter;
import kd.bos.metadata.entity.operation.Operation;

public class AuditParaEditPlugin extends AbstractFormPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        // Without MetaContext the method returns at once, so setCheckDataCombo and
        // lockPropertyByBusExt do not run either and no combo is filled.
        List<List<Map<String, Object>>> formContext = (List<List<Map<String, Object>>>) getView().getFormShowParameter().getCustomParams().get("MetaContext");
        if (formContext == null) {
            return;
        }
        Map<String, Object> parameter = (Map<String, Object>) getView().getFormShowParameter().getCustomParams().get("Parameter");
        // Only the first list in the context is used. Its field maps are read by the keys
        // "_Type_", "Id", "Name" and, for status fields, "StatusItems".
        updateComboItems(formContext.get(0), parameter);
        this.setCheckDataCombo(parameter);
        //根据自定义参数是否锁定属性
        lockPropertyByBusExt();
    }

    /**
     * lockType 为 speciallock 时锁定审核相关属性；父实体操作已设置审核意见字段时同时锁定该字段
     */
    private void lockPropertyByBusExt(){
        String lockType = (String) getView().getFormShowParameter().getCustomParam("lockType");
        if ("speciallock".equals(lockType)){
            getView().setEnable(Boolean.FALSE, new String[]{"auditstatusfield","auditstatus","checkdataversion"});
            String value = "";
            // entityId leads to a parent entity whose operations are searched. A blank id, missing
            // metadata, a blank parent id or no matching operation all leave value empty, so the
            // comment field stays enabled.
            String entityId = (String) getView().getFormShowParameter().getCustomParam("entityId");
            if (StringUtils.isNotBlank(entityId)){
                EntityMetadata entityMetadata = (EntityMetadata) MetadataDao.readMeta(entityId, MetaCategory.Entity);
                if (entityMetadata != null){
                    String parentId = entityMetadata.getParentId();
                    //根据实体id及操作id来获取审核字段信息
                    if (StringUtils.isNotBlank(parentId)){
                        EntityMetadata parentMetadata = (EntityMetadata) MetadataDao.readMeta(parentId, MetaCategory.Entity);
                        if (parentMetadata != null){
                            List<Operation> operations = parentMetadata.getRootEntity().getOperations();
                            if (operations != null && !operations.isEmpty()){
                                String opId = (String) getView().getFormShowParameter().getCustomParam("opId");
                                // equals is called on opId itself, so this lookup needs the "opId"
                                // custom param whenever the parent entity has operations.
                                Optional<Operation> first = operations.stream().filter(op -> opId.equals(op.getId())).findFirst();
                                if (first.isPresent()){
                                    Operation operation = first.get();
                                    AuditParameter parameter = (AuditParameter) operation.getParameter();
                                    if (parameter != null){
                                        value = parameter.getCommentFieldId();
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // The comment field is locked only when the matched operation already stores a
            // non-blank comment field id.
            if (StringUtils.isNotBlank(value)){
                getView().setEnable(Boolean.FALSE, new String[]{"auditcommentfield"});
            }
        }
    }

    private void updateComboItems(List<Map<String, Object>> formContext, Map<String, Object> parameter) {

        List<ComboItem> statusFieldItems = new ArrayList<>();
        Map<String, List<Map<String,Object>>> statusItems = new HashMap<>();
        List<ComboItem> commentFieldItems = new ArrayList<>();

        if (formContext != null) {
            for (Map<String, Object> field : formContext) {
                // toString is called on "_Type_" and "Id", so every field map in the context must
                // carry both keys.
                String fieldType = field.get("_Type_").toString();

                String fieldId = field.get("Id").toString();
                if (fieldType.equalsIgnoreCase("BillStatusField")) {

                    statusFieldItems.add(new ComboItem(new LocaleString(CultureInfoUtils.getDefaultLCId(),
                            field.get("Name").toString()), fieldId));
                    Object itemsObj = field.get("StatusItems");
                    // A status field without a "StatusItems" list still gets an entry with an
                    // empty list, so the cached map has a key for every status field in the combo.
                    List<Map<String, Object>> items = itemsObj instanceof List ? (List<Map<String, Object>>) itemsObj : new ArrayList<>();
                    statusItems.put(fieldId, items);

                }

                if (fieldType.equalsIgnoreCase("TextField")) {
                    commentFieldItems.add(new ComboItem(new LocaleString(CultureInfoUtils.getDefaultLCId(),
                            field.get("Name").toString()), field.get("Id").toString()));
                }

            }

            // The map is kept in the page cache as JSON because propertyChanged runs later,
            // without the form context, and rebuilds the status combo from this entry alone.
            getPageCache().put("statusItems", SerializationUtils.toJsonString(statusItems));

            ComboEdit combo = getView().getControl("AuditStatusField");
            combo.setComboItems(statusFieldItems);

            combo = getView().getControl("AuditCommentField");
            combo.setComboItems(commentFieldItems);

        }

        if (!statusFieldItems.isEmpty()) {

            // A saved StatusFieldId wins; otherwise the first status field in context order is
            // chosen. For example, with status fields A and B and no saved parameter, A is
            // selected and A's statuses fill AuditStatus.
            String statusFieldId = parameter != null && parameter.containsKey("StatusFieldId")
                    ? parameter.get("StatusFieldId").toString() : statusFieldItems.get(0).getValue();
            getModel().setValue("AuditStatusField",statusFieldId);

            ComboEdit statusCombo = getView().getControl("AuditStatus");
            // If the saved id is not among the listed fields, the lookup returns null and the
            // status combo ends up empty, so no status value is set.
            List<ComboItem> statusComboItems = getComboItemsFromMaps(statusItems.get(statusFieldId));
            statusCombo.setComboItems(statusComboItems);

            if (!statusComboItems.isEmpty()) {
                getModel().setValue("AuditStatus",
                        parameter != null && parameter.containsKey("Value") ? parameter.get("Value") : statusComboItems.get(0).getValue());
            }

        }

        if (!commentFieldItems.isEmpty()) {

            // The comment field is selected only when a non-blank CommentFieldId was saved.
            // Without one, the comment selector is hidden even though it has options.
            Object auditFieldId = parameter != null && parameter.containsKey("CommentFieldId")
                    ? parameter.get("CommentFieldId") : "";
            if(StringUtils.isNotBlank(auditFieldId)) {
                getModel().setValue("AuditCommentField", auditFieldId);
            }else {
                getView().setVisible(false, "auditcommentfield");
            }

        }

    }

    /**
     * Turns status maps into combo items, with "statusname" as the label in the default locale and
     * "statuskey" as the value. A null list gives an empty result, and each map must hold both
     * keys.
     */
    public List<ComboItem> getComboItemsFromMaps(List<Map<String,Object>> list){

        List<ComboItem> items = new ArrayList<>();
        if(list!=null) {
            for (Map<String, Object> map : list) {
                items.add(new ComboItem(new LocaleString(CultureInfoUtils.getDefaultLCId(),map.get("statusname").toString()), map.get("statuskey").toString()));
            }
        }
        return items;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs event) {

        // Choosing another status field reloads its statuses from the cached JSON and selects the
        // first of them, which discards any earlier status choice. Only the first entry of the
        // change set is read.
        if (event.getProperty().getName().equalsIgnoreCase("auditstatusfield")) {

            //Get the statuses
            String value = event.getChangeSet()[0].getNewValue().toString();
            ComboEdit combo = getView().getControl("auditstatus");
            Map<String, List<Map<String,Object>>> statusItems = (Map<String, List<Map<String,Object>>>) SerializationUtils.fromJsonString(
                    (String) getPageCache().get("statusItems"), Map.class);
            List<ComboItem> statusComboItems = getComboItemsFromMaps(statusItems.get(value));

            combo.setComboItems(statusComboItems);

            if (!statusComboItems.isEmpty()) {
                getModel().setValue("auditstatus", statusComboItems.get(0).getValue());
            }
        }
    }

    private void setCheckDataCombo(Map<String, Object> parameter) {
        // OpType must equal save, submit or audit exactly, case included, or the check box is
        // hidden.
        List<String> enableOps = Arrays.asList("save", "submit", "audit");
        Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
        Object opType = params.getOrDefault("OpType", null);
        //保存审核提交类型才显示校验数据版本
        if (opType == null || !enableOps.contains(opType.toString())) {
            getView().setVisible(false, "checkdataversion");
        } else {
            // With no saved parameter, or no CheckDataVersion key in it, the check box starts
            // unticked.
            Object checkDataVersion = parameter != null ? parameter.getOrDefault("CheckDataVersion", false) : false;
            getView().getModel().setValue("checkdataversion", checkDataVersion);
        }
    }
}

/*
 * Writes operation and metadata logs around saving form metadata, derives numbers for extension
 * forms, checks configured primary keys against existing database tables, and keeps
 * reference-field relations in step with the designer. Reference-field edits are staged in the
 * page cache before they are written. cacheRefField and deleteRefField record added ids under
 * "cacherefields" and removed ids under "deleterefieldids". saveFieldsMap later writes the
 * field-to-entity relations and clears those keys. All shared state lives in the page cache and
 * the request context, so staged entries last only for the designer page session.
 */
package kd.bos.designer;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataReader;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.SqlBuilder;
import kd.bos.devportal.common.FieldsType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.FormDesigner;
import kd.bos.form.control.events.AddElementListener;
import kd.bos.form.control.events.AfterAddControlListener;
import kd.bos.form.control.events.BeforeAddControlListener;
import kd.bos.form.control.events.PropertyEvent;
import kd.bos.form.control.events.ShortCutKeyListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.id.ID;
import kd.bos.isv.ISVService;
import kd.bos.log.api.ILogService;
import kd.bos.log.api.OpLogAppInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaLogType;
import kd.bos.metadata.dao.MetaType;
import kd.bos.service.ServiceFactory;
import kd.bos.service.metadata.MetadataLogService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.util.ExceptionUtils;
import kd.sdk.annotation.SdkPublic;

/**
 * Plugin for the form designer page that listens for tab, shortcut-key, element-add and
 * control-add events and overrides deleteRefField from its base designer plugin.
 */
@SdkPublic
public class FormDesignerPlugin extends AbstractFormDesignerPlugin
    implements TabSelectListener, ShortCutKeyListener, AfterAddControlListener, AddElementListener,BeforeAddControlListener {

    private static final Log log = LogFactory.getLog(FormDesignerPlugin.class);
    /**
     * Builds the save record with doBuildLogInfo and passes it to the operation log service; the
     * record is always marked as a successful save.
     */
    protected void buildLogInfo(String formId) {
        ILogService logService = (ILogService) ServiceFactory.getService(ILogService.class);
        OpLogAppInfo logInfo = doBuildLogInfo(formId);
        logService.addLog(logInfo);
    }

    /**
     * Fills an operation-log record from the current request context (user, org, client type,
     * login IP) and the app id looked up for app number "ide". The form id serves as both the
     * business object and the keyword, and the operation name and description are multilingual
     * resources.
     */
    private OpLogAppInfo doBuildLogInfo(String formId) {
        OpLogAppInfo logInfo = new OpLogAppInfo();
        logInfo.setUserID(RequestContext.get().getCurrUserId());
        logInfo.setBizAppID(BizAppServiceHelp.getAppIdByAppNumber("ide"));
        logInfo.setBizObjID(formId);
        logInfo.setOrgID(RequestContext.get().getOrgId());
        logInfo.setOpTime(new Date());
        logInfo.setClientType(RequestContext.get().getClient());
        logInfo.setClientIP(RequestContext.get().getLoginIP());
        MultiLangEnumBridge formDesignerSave = new MultiLangEnumBridge("保存表单元数据", "FormDesignerPlugin_48", "bos-designer-plugin");
        MultiLangEnumBridge desc = new MultiLangEnumBridge("表单元数据保存成功", "FormDesignerPlugin_22", "bos-designer-plugin");
        logInfo.setOpName("saveFormMeta", formDesignerSave);
        // Status "1" is set unconditionally; no path here builds a failure record.
        logInfo.setStatus("1");
        logInfo.setKeyWord(formId);
        logInfo.setOpDesc(desc);
        return logInfo;
    }

    /**
     * Writes a metadata change log under a fresh global id. Extension forms are logged only when
     * page cache key "bizOperateKey" is "testsave" or "testdeploy"; any other value writes
     * nothing. Other forms are always logged as form design. Errors are logged and swallowed, so a
     * logging failure never propagates.
     */
    private void writeLog(String formId,String formNumber){
        try {
            long fid = DB.genGlobalLongId();
            MetadataLogService logService = (MetadataLogService) ServiceFactory.getService(MetadataLogService.class);
            if(isBizObjExt()){
                String bizOperateKey = getPageCache().get("bizOperateKey");
                if("testsave".equals(bizOperateKey)){
                    logService.addMetaLog(formId, formNumber, MetaLogType.BizObjExtSave.getValue(),
                            fid, MetaType.Form.getValue());
                }else if("testdeploy".equals(bizOperateKey)) {
                    logService.addMetaLog(formId, formNumber, MetaLogType.BizObjExtDeploy.getValue(),
                            fid, MetaType.Form.getValue());
                }
            } else {
                logService.addMetaLog(formId, formNumber, MetaLogType.FormDesign.getValue(),
                        fid, MetaType.Form.getValue());
            }
        }catch (Exception e){
            log.error("保存元数据日志失败，err："+ ExceptionUtils.getExceptionStackTraceMessage(e));
        }
    }
    
    /**
     * Derives an extension number. It lower-cases the input and prefixes the ISV id plus an
     * underscore when that id is non-blank, is not the excluded id and is not already the prefix.
     * It then appends "_ext" and caps the result at 25 characters. Example: ISV "abc" and
     * "Demo_Bill" give "abc_demo_bill_ext" (17 chars).
     */
    public String autoExtendedNumber(String number) {

        String isv = ISVService.getISVInfo().getId();
        // Locale.ENGLISH keeps case folding independent of the server locale, and the prefix test
        // below compares against the lower-cased ISV id for the same reason.
        number = number.toLowerCase(Locale.ENGLISH);

        if(!"kingdee".equalsIgnoreCase(isv) && StringUtils.isNotBlank(isv) && !number.startsWith(isv.toLowerCase() + "_")) {
            number = isv.toLowerCase() + "_" + number;
        }

        number = number + "_ext";

        // Truncation keeps the start of the number, including any ISV prefix, and drops its end so
        // the tag survives. For example, a 30-character result becomes its first 21 characters
        // plus "_ext", exactly 25.
        if(number.length() > 25){
            int tag_len = "_ext".length();
            number = number.substring(0, 25-tag_len) + "_ext";
        }
        return number;
    }
    //自动生成扩展表单编码
    public String autoFormNumber(String formNumber,String tag,String formId,String masterId){
        // 如果form的masterId为空，则取formID的值作为统计扩展表单个数的ID
        int formCounts = getExtFormCounts(formId,masterId);
        // 编码超过 25 位时截断并补上 tag
        if (formNumber.length() <= 25)
        {
            // Numbers of up to 25 characters only get the indicator appended, so the result can
            // exceed 25; e.g. "bill" with a value of 1 becomes "bill1".
            if(formCounts > 0){
                formNumber =  formNumber+ formCounts;
            }
        }
        else
        {
            // Over 25 characters, the number is cut to 25 minus the tag length and the tag is
            // appended; with a nonzero value it is cut again to leave room for the digits. With
            // tag "_ext" and a 30-char number this gives 21 chars plus "_ext" = 25, and with value
            // 1 it gives 20 chars + "_ext" + "1" = 25.
            int tag_len = tag.length();
            formNumber = formNumber.substring(0, 25 - tag_len) + tag;
            if(formCounts > 0){
                int i_len = String.valueOf(formCounts).length();
                // This substring works on the already-truncated number, whose first 25 - tag_len
                // characters are unchanged, so the result equals cutting the original.
                formNumber = formNumber.substring(0, 25 - tag_len -i_len) + tag  + formCounts;
            }
        }
        return formNumber;
    }
    /**
     * Looks up T_META_FORMDESIGN rows whose FMASTERID equals masterId, or formId when masterId is
     * blank. The query selects the constant 1 and reads only the first row, so the result is 1
     * when any matching row exists and 0 otherwise.
     */
    public int getExtFormCounts(String formId, String masterId){
        String sql = String.format("select 1 from %s where FMASTERID = ? ","T_META_FORMDESIGN");
        SqlParameter[] params = new SqlParameter[1];
        if(StringUtils.isBlank(masterId)){
            params[0] = new SqlParameter(":FMASTERID", java.sql.Types.VARCHAR, formId);
        }else{
            params[0] = new SqlParameter(":FMASTERID", java.sql.Types.VARCHAR, masterId);
        }

        return (Integer)DB.query(DBRoute.meta, sql,params,new ResultSetHandler<Integer>() {
            // The value starts at 0, so an empty result set yields 0.
            public Integer handle(ResultSet rs) throws SQLException { int isvcount = 0;
                if (rs.next())
                { isvcount = rs.getInt(1); }

                return Integer.valueOf(isvcount); }
        });
    }

    /**
     * Tells whether the page edits a print model by reading "modelType" from the page cache. When
     * that is blank, it falls back to the modeltype column of the bos_formmeta record loaded by
     * the "id" custom show parameter. Any exception, such as a missing id or record, is logged and
     * the answer is false.
     */
    private boolean isPrintModel()
    {
        boolean isPrint = false;
        try{
            String modelType = (String)getPageCache().get("modelType");

            if(StringUtils.isBlank(modelType)){
                FormShowParameter showParameter = getView().getFormShowParameter();
                String id = (String) showParameter.getCustomParam("id");

                // The loaded value is not written back to the page cache, so every call with an
                // empty cache loads it again.
                modelType = BusinessDataServiceHelper.loadSingleFromCache(id, "bos_formmeta", "modeltype").getString("modeltype");

            }

            if("PrintModel".equals(modelType)){
                isPrint = true;
            }
        }catch (Exception e){
            log.error("旧打印设计器判断是否是打印模型出现异常:",e);
        }
        return isPrint;
    }
    /**
     * 校验各实体配置的主键与数据库表中已存在的主键一致
     * */
    @SuppressWarnings("unchecked")
    private boolean validateEntryPrimaryKey(Map<String,Object> content){
        // Empty content and missing "entitymeta" or "Items" pass the check. Otherwise each item
        // with a table name has its primary key compared with the table's real first key column,
        // and the first mismatch shows an error and returns false.
        if(content.isEmpty()){
            return true;
        }
        Map<String,Object>  formMeta= (Map<String, Object>) content.get("entitymeta");
        if(formMeta==null || formMeta.size()==0){
            return true;
        }
        List<Map<String,Object>> items = (List<Map<String,Object>>)formMeta.get("Items");
        if(items==null || items.size()==0){
            return true;
        }
        // routeKey lives outside the loop, so a dbRoute seen on one item, or the "log" route set
        // for a log entity, carries over to later items that have none.
        String routeKey = "";
        for(Map<String,Object> item : items){
            Object dbRoute = item.get("dbRoute");
            if(dbRoute!=null){
                routeKey = (String)dbRoute;
            }
            String tableName = (String)item.get("TableName");
            if(StringUtils.isEmpty(tableName)){
                continue;
            }
            String entryEntity = (String)item.get("Key");
            String primaryKey = "";
            String type = (String)item.get("_Type_");
            if("LogBillEntity".equals(type)){
                routeKey = "log";
            }
            Object pkkFieldName = item.get("PkFieldName");
            Object entryPkFieldName = item.get("EntryPkFieldName");
            Object subEntryPkFieldName = item.get("SubEntryPkFieldName");
            // Explicit key names are taken in this order: PkFieldName, EntryPkFieldName, then
            // SubEntryPkFieldName. Otherwise a default is chosen by type: "EntryEntity" gives
            // "FEntryId", "SubEntryEntity" gives "FDetailID" and any other entity type gives
            // "FId".
            if(pkkFieldName!=null){
                primaryKey = (String)pkkFieldName;
            }else if(entryPkFieldName!=null){
                primaryKey = (String)entryPkFieldName;
            }else if(subEntryPkFieldName!=null){
                primaryKey = (String)subEntryPkFieldName;
            }else{
                // Items with no type, or whose type contains "Field", describe fields rather than
                // tables and are skipped.
                if (StringUtils.isEmpty(type) || type.contains("Field")) {
                    continue;
                }
                switch (type) {
                    case "EntryEntity":
                    case "TreeEntryEntity":
                        primaryKey="FEntryId";
                        break;
                    case "EmbedSubEntryEntity":
                    case "TreeSubEntryEntity":
                    case "SubEntryEntity":
                        primaryKey="FDetailID";
                        break;
                    default:
                        primaryKey="FId";
                }
            }
            // Reached only when an explicit key name is an empty string, since every default
            // branch sets a value.
            if(StringUtils.isEmpty(primaryKey)){
                getView().showErrorNotification(String.format(ResManager.
                        loadKDString("请填写%1$s的主键。",
                                "FormDesignerPlugin_40",
                                "bos-designer-plugin", new Object[0]),
                        entryEntity));
                return false;
            }
            if(StringUtils.isEmpty(routeKey)){
                getView().showErrorNotification(ResManager.loadKDString(
                        "本单的路由为空，请给本单所在应用指定数据库。",
                        "FormDesignerPlugin_39",
                        "bos-designer-plugin", new Object[0]));
                return false;
            }
            List<String> primaryFields = DB.getPrimaryKeys(DBRoute.of(routeKey),tableName);
            // Tables reporting no primary key are skipped, so only tables that already have keys
            // are checked.
            if(primaryFields==null || primaryFields.size()==0){
                continue;
            }
            // The comparison ignores case and uses only the first key column. Entry-type entities
            // get the entry message naming the entity key; everything else gets the main-table
            // message.
            if(StringUtils.isNotEmpty(primaryKey)&&!primaryKey.equalsIgnoreCase(primaryFields.get(0))){
                if("EntryEntity".equals(type) || "TreeEntryEntity".equals(type) || "SubEntryEntity".equalsIgnoreCase(type)
                        || "TreeSubEntryEntity".equalsIgnoreCase(type) || "EmbedSubEntryEntity".equalsIgnoreCase(type)){
                    getView().showErrorNotification(String.format(ResManager.
                            loadKDString("保存失败，单据体%1$s中，表%2$s已存在主键%3$s，请勿修改。",
                                    "FormDesignerPlugin_37",
                                    "bos-designer-plugin", new Object[0]),
                            entryEntity,tableName,primaryFields.get(0)));
                }else{
                    getView().showErrorNotification(String.format(ResManager.
                            loadKDString("保存失败，主表%1$s中，已存在主键%2$s，请勿修改。",
                                    "FormDesignerPlugin_38",
                                    "bos-designer-plugin", new Object[0]),
                            tableName,primaryFields.get(0)));
                }

                return false;
            }
        }

        return true;
    }


    /**
     * Records that the designed entity uses each reference field in the designer's "entitymeta"
     * Items. The bos_devpn_field record named by the Id in the RefField JSON gets an "R" row for
     * this entity unless one exists. The method first calls saveDeleteField2Db with the first
     * item's Key and clears the three staging keys from the page cache at the end. Exceptions are
     * logged by message only and not rethrown.
     */
    @SuppressWarnings("unchecked")
    private void saveFieldsMap(FormDesigner designer) {

        try {
            if(designer == null){
                return;
            }
            Map<String, Object> designerContent = designer.getContent();
            if(designerContent == null || designerContent.size() == 0){
                return;
            }
            Object entityMetaObject = designerContent.get("entitymeta");
            if(entityMetaObject == null){
                return;
            }
            Object items = ((Map<String,Object>)entityMetaObject).get("Items");
            if(items == null){
                return;
            }
            ArrayList<Map> itemsList = (ArrayList<Map>)items;
            MainEntityType type = EntityMetadataCache.getDataEntityType("bos_devpn_field");
            // The first item is treated as the main entity, and its Key is the entity number.
            String entityNumber = (String) (itemsList.get(0)).get("Key");
            saveDeleteField2Db(entityNumber);
            final MainEntityType entity;
            final String entityId ;
            // devType "2" resolves the entity through the MasterId in entitymeta and writes that
            // entity's name into relation rows; otherwise the first item's Key serves as both
            // lookup and id.
            if("2".equalsIgnoreCase((String)designerContent.get("devType"))){
                String masterId = (String)((Map<String,Object>)entityMetaObject).get("MasterId");
                entity = EntityMetadataCache.getDataEntityTypeById(masterId);
                entityId = entity.getName();
            } else {
                entity = EntityMetadataCache.getDataEntityType(entityNumber);
                entityId = entityNumber;
            }
            for(int i = 0; i < itemsList.size(); i++){
                Map<String,Object> item = itemsList.get(i);
                // Only items whose _Type_ is a key of FieldsType.FIELD_TYPE_MAPPER and that carry
                // a RefField value are processed.
                if(FieldsType.FIELD_TYPE_MAPPER.containsKey(item.get("_Type_"))){
                    Object refField = item.get("RefField");
                    if(refField != null){
                        Map<String,Object> refFieldMap = (Map<String, Object>) SerializationUtils.fromJsonString((String)refField,Map.class);
                        Object id = refFieldMap.get("Id");
                        DynamicObject fieldData = (DynamicObject) BusinessDataReader.loadSingle(id, type);
                        DynamicObjectCollection entryRows = fieldData.getDynamicObjectCollection("entryentity");
                        boolean refContainCurrentEntity = false;
                        String relationType = "R";
                        // Scans the existing relation rows and skips those whose entityId is not a
                        // loaded object. An "R" row for this entity ends the scan, and "A" rows
                        // met before that are set back to "R" in memory.
                        for(DynamicObject row : entryRows){
                            Object entryentity = row.get("entityId");
                            if(!(entryentity instanceof DynamicObject)){
                                continue;
                            }
                            relationType = (String) row.get("type");
                            if(entityId.equalsIgnoreCase(((String)((DynamicObject) entryentity).get("number")))
                                && "R".equalsIgnoreCase(relationType)){
                                refContainCurrentEntity = true;
                                break;
                            }
                            //将类型为 A 的关联关系改回 R
                            if("A".equalsIgnoreCase(relationType)){
                                row.set("type","R");
                            }
                        }
                        // relationType holds the type read from the last scanned row, or the
                        // initial "R" when none qualified. "R" adds a row for this entity and
                        // saves; any other value only updates the record, persisting the "A" to
                        // "R" changes.
                        if(!refContainCurrentEntity){
                            if("R".equalsIgnoreCase(relationType)){
                                // The new row's seq is the row count before adding, e.g. 3
                                // existing rows give seq 3.
                                int startSeq = entryRows.size();
                                long[] ids = ID.genLongIds(1);
                                String fieldnumber = (String) item.get("Key");
                                IDataEntityProperty property = entity.getAllFields().get(fieldnumber);
                                // A field key missing from the entity returns from the whole
                                // method, so later items are not processed and the page-cache keys
                                // below stay in place.
                                if(property == null){
                                    log.info("FormDesignerPlugin.saveFieldsMap property is null, refFieldKey is {}",fieldnumber);
                                    return;
                                }
                                DynamicObject newRow = entryRows.addNew();
                                newRow.set("type", "R");
                                newRow.set("fieldkey", property.getName());
                                newRow.set("entityid_id",entityId);
                                newRow.set("fieldcaption", property.getDisplayName());
                                newRow.set("seq",startSeq++);
                                newRow.set("id",ids[0]);
                                BusinessDataWriter.save(type,new Object[] {fieldData});
                            } else {
                                BusinessDataWriter.update(type,new Object[] {fieldData});
                            }
                        }
                    }
                }
            }
            // Clearing these keys ends the staging that cacheRefField and deleteRefField built up
            // during editing.
            getPageCache().remove("cacherefields");
            getPageCache().remove("deleterefieldids");
            getPageCache().remove("deletefiledkey");
        }catch (Exception e){
            log.error("EntityDesignerPlugin.saveFieldsMap throw excption : {}",e.getMessage());
        }
    }

    /**
     * For each property change named "RefField" (case-insensitive), stages the old relation rows
     * for deletion and the new referenced field for addition. When "refEntityFieldKey" is in the
     * page cache, it collects the fids of t_meta_fieldsentry rows matching the entitymeta Key and
     * that field key, and adds them to the delete set.
     */
    @SuppressWarnings("unchecked")
    private void cacheRefField(List<Map<String, Object>> cacheProperty) {
        for(int i = 0; i < cacheProperty.size(); i++) {
            Map<String, Object> prop = cacheProperty.get(i);
            if ("RefField".equalsIgnoreCase((String) prop.get("propertyName"))) {

                String refEntityFieldKey = (String) getPageCache().get("refEntityFieldKey");
                if(StringUtils.isNotBlank(refEntityFieldKey)){
                    FormDesigner designer = (FormDesigner) this.getView().getControl("formdesigner");
                    Map<String,Object> designerContent = designer.getContent();
                    if(designerContent != null && designerContent.size() > 0) {
                        Object entityMetaObject = designerContent.get("entitymeta");
                        if (entityMetaObject instanceof Map) {
                            String entityNumber = (String) ((Map) entityMetaObject).get("Key");
                            if (StringUtils.isNotBlank(entityNumber)) {
                                SqlBuilder sql = new SqlBuilder();
                                sql.append("select fid from t_meta_fieldsentry",new Object[0]);
                                sql.appendIn("where fentityid",new String[]{entityNumber});
                                // ffieldkey is bound as a parameter, and fentityid goes through an
                                // IN condition with a single value.
                                sql.append(" and ffieldkey = ?",new Object[] {new kd.bos.db.SqlParameter(":ffieldkey", java.sql.Types.VARCHAR,refEntityFieldKey)});
                                Set<Object> fieldsIds = DB.query(DBRoute.meta,sql,(rs) -> {
                                    Set<Object> fids = new HashSet<Object>(10);
                                    while (rs.next()) {
                                        fids.add(rs.getObject("fid"));
                                    }
                                    return fids;
                                });
                                if(fieldsIds.size() > 0){
                                    addFieldId2DeleteFieldCache(fieldsIds);
                                }
                            }
                        }
                    }
                }
                // The new value must be RefField JSON carrying a numeric Id; that id keys the
                // staged entry.
                String refFieldValue = (String) prop.get("value");
                Map<String,Object> refFieldMap = (Map<String, Object>) SerializationUtils.fromJsonString(refFieldValue,Map.class);
                long fieldId = (long)refFieldMap.get("Id");
                addFieldId2CacheRefFieldCache(fieldId,refFieldMap);
            }
        }
    }
    /**
     * Merges one reference field into the JSON map under "cacherefields", keyed by the id as a
     * decimal string, so an entry with the same id is replaced. The page cache holds strings, so
     * the map is parsed and re-serialised on every call.
     */
    @SuppressWarnings("unchecked")
    private void addFieldId2CacheRefFieldCache(long fieldId,Map<String,Object> refFieldMap){
        String cacheRefFields = (String) getPageCache().get("cacherefields");
        Map<String, Map<String,Object>> cacheRefFieldMap;
        if (StringUtils.isBlank(cacheRefFields)) {
            cacheRefFieldMap = new HashMap<>();
        } else {
            cacheRefFieldMap = (Map<String, Map<String,Object>>)  SerializationUtils.fromJsonString(cacheRefFields, Map.class);
        }
        cacheRefFieldMap.put(Long.toString(fieldId),refFieldMap);
        getPageCache().put("cacherefields", SerializationUtils.toJsonString(cacheRefFieldMap));
    }
    /**
     * Clears the RefField property of the edited item in the designer and decides whether the
     * removal must reach the database. If the removed field's id is in "cacherefields", it was
     * staged only in this session, so the entry is simply dropped from that map.
     */
    @Override
    @SuppressWarnings("unchecked")
    protected void deleteRefField(PropertyEvent e) {
        boolean deleteRefFieldFromDb = true;
        long deleteFieldId = 0L;
        String cacheRefFields = (String) getPageCache().get("cacherefields");
        if(StringUtils.isNotBlank(cacheRefFields)) {
            Map<String, Map<String, Object>> cacheRefFieldMap = (Map<String, Map<String, Object>>) SerializationUtils.fromJsonString(cacheRefFields, Map.class);
            String refFieldValue = (String) e.getParam().get("RefField");
            if(StringUtils.isNotBlank(refFieldValue)) {
                Map<String, Object> refFieldMap = (Map<String, Object>) SerializationUtils.fromJsonString(refFieldValue, Map.class);
                if (refFieldMap != null && refFieldMap.size() >0 ) {
                    deleteFieldId = (long) refFieldMap.get("Id");
                    if (cacheRefFieldMap.containsKey(Long.toString(deleteFieldId))) {
                        // 删除的字段id在缓存里，直接删除缓存
                        deleteRefFieldFromDb = false;
                        cacheRefFieldMap.remove(Long.toString(deleteFieldId));
                        getPageCache().put("cacherefields", SerializationUtils.toJsonString(cacheRefFieldMap));
                    }
                }
            }
        }
        // The property is reset to an empty value whichever branch ran above.
        Map<String,Object> propMap = new HashMap<>();
        propMap.put("itemId",e.getItemId());
        propMap.put("metaType",e.getMetaType());
        propMap.put("propertyName","RefField");
        propMap.put("value","");
        FormDesigner designer = (FormDesigner) this.getView().getControl(getDesignerKey());
        designer.setProperty(propMap);
        // Runs only when no id was resolved above, because the cache was blank or held no usable
        // RefField value. The value is parsed again here, and the "\"\"" test skips a serialised
        // empty string. The resulting id, or 0 when nothing parsed, is added to the delete set.
        if(deleteRefFieldFromDb && deleteFieldId == 0L){
            Object refFieldObject = e.getParam().get("RefField");
            if(refFieldObject instanceof String && StringUtils.isNotBlank(refFieldObject) && !"\"\"".equals(refFieldObject)){
                Map<String,Object> refFieldMap = (Map<String, Object>) SerializationUtils.fromJsonString((String)refFieldObject,Map.class);
                if(refFieldMap!=null && refFieldMap.size()>0){
                    deleteFieldId = (long) refFieldMap.get("Id");
                }
            }
            Set<Object> deleteFields = new HashSet<>();
            deleteFields.add(deleteFieldId);
            addFieldId2DeleteFieldCache(deleteFields);
        }
    }

    /**
     * Unions the given ids into the JSON set under "deleterefieldids", starting a new set when the
     * entry is blank; duplicate ids collapse in the set.
     */
    @SuppressWarnings("unchecked")
    private void addFieldId2DeleteFieldCache(Set<Object> deleteFieldId){
        String deleteRefFieldStr = (String) getPageCache().get("deleterefieldids");
        Set<Object> deleteIdsCache;
        if (StringUtils.isBlank(deleteRefFieldStr)) {
            deleteIdsCache = new HashSet<>();
        } else {
            deleteIdsCache = (Set<Object>)  SerializationUtils.fromJsonString(deleteRefFieldStr, Set.class);
        }
        deleteIdsCache.addAll(deleteFieldId);
        getPageCache().put("deleterefieldids", SerializationUtils.toJsonString(deleteIdsCache));
    }
}

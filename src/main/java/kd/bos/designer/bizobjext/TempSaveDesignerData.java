/*
 * Validates base-data fields of a form's entity, then saves it as a temporary draft of a light
 * extension instead of a normal publish. save runs checkBasedataProperty first and only calls the
 * inherited save when that check reports success, then rewrites the success message. The inherited
 * save obtains its writer from getMetadataWriter, whose saveMeta copies the form, entity and
 * per-locale design XML into the t_meta_bizobj_ext and t_meta_bizobj_ext_l tables in a separate
 * transaction. The ISV check is overridden to return null.
 */
package kd.bos.designer.bizobjext;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlParameter;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.designer.dao.DesignerData;
import kd.bos.exception.KDException;
import kd.bos.isv.ISVService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.AbstractDesignMeta;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.dao.MetadataWriter;
import kd.bos.metadata.entity.DesignEntityMeta;
import kd.bos.metadata.entity.DesignEntityMetaL;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.businessfield.BasedataPropField;
import kd.bos.metadata.entity.businessfield.MulBasedataField;
import kd.bos.metadata.exception.ErrorInfo;
import kd.bos.metadata.extensible.BizObjExtMeta;
import kd.bos.metadata.form.DesignFormMeta;
import kd.bos.metadata.form.DesignFormMetaL;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.param.ParameterReader;

/**
 * @Description: 临时存储设计器数据
 */
public class TempSaveDesignerData extends DesignerData {

    /**
     * Resource project name passed to ResManager for every message this class loads itself.
     */
    private static final String BOS_DESIGNER_PLUGIN = "bos-designer-plugin";

    private static final Log LOG = LogFactory.getLog(TempSaveDesignerData.class);

    /**
     * 临时保存
     */
    @Override
    public Map<String, Object> save(Map<String, Object> content, Map<String, Object> oldContent) {
        // Validation runs before anything is written, so a model with blank base-data settings
        // never reaches the inherited save.
        Map<String, Object> result = checkBasedataProperty(content, oldContent);
        if ((boolean) result.get("success")) {
            result = super.save(content, oldContent);
            if ((boolean) result.get("success")) {
                // Only the "保存成功。" fragment is replaced; any other text in the message is kept as
                // is, and a message without that fragment is returned unchanged.
                String message = (String) result.get("message");
                String s = ResManager.loadKDString("保存成功。", "MetadataWriter_7", "bos-metadata");
                result.put("message", message.replace(s, ResManager.loadKDString("暂存成功。如需发布请进行模拟测试，测试完成后可发布。", "TempSaveDesignerData_0", BOS_DESIGNER_PLUGIN)));
            }
        }
        return result;
    }

    /**
     * 基础资料校验
     */
    private Map<String, Object> checkBasedataProperty(Map<String, Object> content, Map<String, Object> oldContent) {
        // Starts as success and switches to failure only at the end, after every non-inherited
        // field has been checked and its errors recorded on the entity metadata.
        Map<String, Object> result = new HashMap<>(16);
        result.put("success", true);
        Map<String, Object> formMeta = (Map<String, Object>) content.get("formmeta");
        String id = (String) formMeta.get("Id");
        String entityId = (String) formMeta.get("EntityId");
        // id与entityId不相等时不做校验
        if (!StringUtils.equals(id, entityId)) {
            return result;
        }
        // Both the new and the previous content are converted with the same model type and cast to
        // FormMetadata, so either content must describe a form model.
        String modelType = (String) formMeta.get("ModelType");
        // 当前模型
        AbstractMetadata metadata = convertTo(content, modelType);
        EntityMetadata entityMetadata = ((FormMetadata) metadata).getEntityMetadata();
        // 历史模型
        AbstractMetadata oldMetadata = convertTo(oldContent, modelType);
        EntityMetadata oldEntityMetadata = ((FormMetadata) oldMetadata).getEntityMetadata();
        // Maps the ids of non-inherited multi-select base-data fields to the table names they had
        // in the previous model, so unchanged tables can be told apart from new or renamed ones
        // below.
        Map<String, String> tables = new HashMap<>(16);
        if (oldEntityMetadata != null) {
            List<EntityItem<?>> entityList = oldEntityMetadata.getItems();
            for (EntityItem<?> entity : entityList) {
                if (entity instanceof MulBasedataField && !entity.isInherit()) {
                    String mulTb = ((MulBasedataField) entity).getTableName();
                    if (StringUtils.isNotBlank(mulTb)) {
                        tables.put(((MulBasedataField) entity).getId(), mulTb);
                    }
                }
            }
        }
        if (entityMetadata != null) {
            String dbKey = entityMetadata.getDBRouteKey();
            List<EntityItem<?>> entityList = entityMetadata.getItems();
            for (EntityItem<?> entity : entityList) {
                if (entity.isInherit()) {
                    continue;
                }
                if (entity instanceof BasedataField) {
                    BasedataField basedataField = (BasedataField) entity;
                    String basedataType = basedataField.getBaseEntityId();
                    // 基础资料类型为空
                    if (StringUtils.isBlank(basedataType)) {
                        String msg = String.format(ResManager.loadKDString("%1$s(%2$s)的“基础资料类型”属性不能为空。", "TempSaveDesignerData_6", BOS_DESIGNER_PLUGIN), basedataField.getName().toString(), basedataField.getKey());
                        // Recorded as a build error with level 2 on the entity metadata rather
                        // than thrown, so all fields are reported in one pass.
                        this.addBuildError(2, "BaseEntityId", msg, entityMetadata);
                    }
                } else if (entity instanceof BasedataPropField) {
                    BasedataPropField basedataPropField = (BasedataPropField) entity;
                    String refBaseId = basedataPropField.getRefBaseFieldId();
                    // 基础资料字段为空
                    if (StringUtils.isBlank(refBaseId)) {
                        String msg = String.format(ResManager.loadKDString("%1$s(%2$s)的“基础资料字段”属性不能为空。", "TempSaveDesignerData_4", BOS_DESIGNER_PLUGIN), basedataPropField.getName().toString(), basedataPropField.getKey());
                        this.addBuildError(2, "RefBaseFieldId", msg, entityMetadata);
                    }
                } else if (entity instanceof MulBasedataField) {
                    MulBasedataField mulBasedataField = (MulBasedataField) entity;
                    // A multi-select field can add up to four errors here: blank type, blank table
                    // name, an already-existing table, and a wrong prefix.
                    String mulBasedataId = mulBasedataField.getId();
                    String mulBasedataTb = mulBasedataField.getTableName();
                    String mulBaseEntityId = mulBasedataField.getBaseEntityId();
                    // 基础资料类型为空
                    if (StringUtils.isBlank(mulBaseEntityId)) {
                        String msg = String.format(ResManager.loadKDString("%1$s(%2$s)的“基础资料类型”属性不能为空。", "TempSaveDesignerData_3", BOS_DESIGNER_PLUGIN), mulBasedataField.getName().toString(), mulBasedataField.getKey());
                        this.addBuildError(2, "BaseEntityId", msg, entityMetadata);
                    }
                    // 表名不可以配置为空
                    if (StringUtils.isBlank(mulBasedataTb)) {
                        String msg = String.format(ResManager.loadKDString("%1$s(%2$s)的“表名”属性不能为空。", "TempSaveDesignerData_5", BOS_DESIGNER_PLUGIN), mulBasedataField.getName().toString(), mulBasedataField.getKey());
                        this.addBuildError(2, "TableName", msg, entityMetadata);
                    }
                    // 表名新增或变更时校验
                    if (StringUtils.isNotBlank(mulBasedataTb) && !mulBasedataTb.equals(tables.get(mulBasedataId))) {
                        // 表名不可使用已有表
                        if (DB.exitsTable(DBRoute.of(dbKey), mulBasedataField.getTableName())) {
                            String msg = String.format(ResManager.loadKDString("多选基础资料【%s】的表名不可配置已有表。", "TempSaveDesignerData_1", BOS_DESIGNER_PLUGIN), mulBasedataField.getName().toString());
                            this.addBuildError(2, "TableName", msg, entityMetadata);
                        }
                        // Each continue below only skips the remaining prefix check for this
                        // field, since it is the last step of the loop body.
                        String isv = ISVService.getISVInfo().getId();
                        // 金蝶私有前缀
                        if (ISVService.hasKingdeeRule(isv)) {
                            continue;
                        }
                        // 不启用工具校验
                        if (!isNeedCheckIsv()) {
                            continue;
                        }
                        if (isStartWithNumber(isv)) {
                            continue;
                        }
                        // 校验表名isv前缀
                        String tablePrefixCheck = "tk_" + isv + "_";
                        if (StringUtils.startsWithIgnoreCase(mulBasedataTb, tablePrefixCheck)) {
                            continue;
                        }
                        String msg = String.format(ResManager.loadKDString("多选基础资料【%1$s】的表名“%2$s”不符合规范：前缀必须为“%3$s”。", "TempSaveDesignerData_2", BOS_DESIGNER_PLUGIN), mulBasedataField.getName().toString(), mulBasedataField.getTableName(), tablePrefixCheck);
                        this.addBuildError(2, "TableName", msg, entityMetadata);
                    }
                }
            }
        }
        // 实体存在错误级别的错误时返回失败结果
        if (entityMetadata != null && !entityMetadata.getBuildErrors().isEmpty() &&
                entityMetadata.getBuildErrors().stream().anyMatch((error) -> error.getLevel() == 2)) {
            List<ErrorInfo> errors = entityMetadata.getBuildErrors().stream().filter((error) -> error.getLevel() == 2).collect(Collectors.toList());
            result.put("success", false);
            result.put("errors", errors);
        }
        return result;
    }

    /**
     * 是否需要检查isv
     */
    private static boolean isNeedCheckIsv() {
        // Defaults to checking: a missing or empty parameter cache, or an absent
        // designer_isv_check key, all give true; otherwise the stored value is cast to Boolean.
        Map<String, Object> cache = ParameterReader.loadPublicParameterFromCache();
        if (null == cache || cache.isEmpty()) {
            return true;
        }
        Object needIsvCheck = cache.get("designer_isv_check");

        if (null == needIsvCheck) {
            return true;
        }
        return (Boolean) needIsvCheck;
    }

    /**
     * 判断字符串是否以数字开头
     */
    private boolean isStartWithNumber(String str) {
        // Blank input gives false; leading spaces are trimmed first, so " 9ab" counts as starting
        // with a digit.
        if (StringUtils.isBlank(str)) {
            return false;
        }
        char first = str.trim().charAt(0);
        return first >= '0' && first <= '9';
    }

    @Override
    protected MetadataWriter getMetadataWriter(String modelType) {
        // Anonymous writer whose saveMeta stores the staged XML on the light-extension record
        // instead of only returning it, and hands the converted design metas back to the caller.
        MetadataWriter metadataWriter = new MetadataWriter(modelType) {
            @Override
            protected java.util.List<AbstractDesignMeta> saveMeta(boolean isDraft, AbstractMetadata... metadatas) {
                List<AbstractDesignMeta> designDatas = convertToDesignMeta(metadatas);
                //记录暂存轻组件扩展的表单meta数据
                IDataEntityType dataEntityType = OrmUtils.getDataEntityType(BizObjExtMeta.class);
                // The extension record is looked up by the id of the first metadata, so metadatas
                // must not be empty and the form metadata is expected first, as it is later cast
                // to FormMetadata.
                BizObjExtMeta bizObjExtMeta = (BizObjExtMeta) BusinessDataReader.read(metadatas[0].getId(), dataEntityType, false);
                // Groups localized XML by locale id, each entry holding a "form" and/or "entity"
                // value; a locale present for only one of them keeps the other key absent, which
                // inserts as null.
                Map<String, Map<String, Object>> combinedMap = new HashMap<>(16);
                for (AbstractDesignMeta designData : designDatas) {
                    if (designData instanceof DesignFormMeta) {
                        bizObjExtMeta.setFormdata(designData.getDataXml());
                    } else if (designData instanceof DesignEntityMeta) {
                        bizObjExtMeta.setEntitydata(designData.getDataXml());
                    } else if (designData instanceof DesignFormMetaL) {
                        String localeId = ((DesignFormMetaL) designData).getLocaleId();
                        combinedMap.putIfAbsent(localeId, new HashMap<>(2));
                        combinedMap.get(localeId).put("form", designData.getDataXml());
                    } else if (designData instanceof DesignEntityMetaL) {
                        String localeId = ((DesignEntityMetaL) designData).getLocaleId();
                        combinedMap.putIfAbsent(localeId, new HashMap<>(2));
                        combinedMap.get(localeId).put("entity", designData.getDataXml());
                    }
                }
                // 暂存 轻组件引用关系
                try {
                    // A KDException from saving flow references is printed and swallowed, so the
                    // record update below still runs.
                    this.saveFlowReference(metadatas);
                } catch (KDException e) {
                    e.printStackTrace();
                }

                // Runs in its own new transaction; any exception inside is logged, the
                // transaction is rolled back and the exception is rethrown.
                try (TXHandle h = TX.requiresNew("TempSaveDesignerData.getMetadataWriter")) {
                    try {
                        String entityId = bizObjExtMeta.getId();
                        String sql = "update t_meta_bizobj_ext set fformdata_tag = ? ,fentitydata_tag = ? ,fstatus = ?,fmodifydate = ? ,fmodifier = ? where fid = ? ";
                        // Marks the record with status "1" and stamps the current time and user
                        // alongside the staged form and entity XML.
                        DB.execute(DBRoute.meta, sql, new Object[]{bizObjExtMeta.getFormdata(), bizObjExtMeta.getEntitydata(), "1", new Date(), RequestContext.get().getCurrUserId(), entityId});
                        // 轻组件语言包暂存数据清理
                        String deleteSql = "delete from t_meta_bizobj_ext_l where fid = ? ";
                        // Existing locale rows are deleted first so the inserts below fully replace
                        // them rather than duplicating locales.
                        DB.execute(DBRoute.meta, deleteSql, new Object[]{entityId});
                        LocaleString name = ((FormMetadata) metadatas[0]).getName();
                        // 轻组件语言包数据保存
                        String insertSql = "insert into t_meta_bizobj_ext_l (fpkid,fid,flocaleid,fname,fformdata_tag,fentitydata_tag) values (?,?,?,?,?,?)";
                        List<Object[]> insertList = new ArrayList<>(10);
                        // One id is generated per locale; i advances only when a row is added, so ids
                        // are used in order and any left over from skipped entries stay unused.
                        String[] pkIds = DB.genStringIds("t_meta_bizobj_ext_l", combinedMap.size());
                        int i = 0;
                        for (Map.Entry<String, Map<String, Object>> row : combinedMap.entrySet()) {
                            if (StringUtils.isBlank(row.getValue())) {
                                continue;
                            }
                            SqlParameter[] insertParams = new SqlParameter[6];
                            insertParams[0] = new SqlParameter(":fpkid", Types.VARCHAR, pkIds[i]);
                            insertParams[1] = new SqlParameter(":fid", Types.VARCHAR, entityId);
                            insertParams[2] = new SqlParameter(":flocaleid", Types.VARCHAR, row.getKey());
                            // 名称缺少该语言时默认空字符串，避免下次取值时value为null
                            insertParams[3] = new SqlParameter(":fname", Types.NVARCHAR, name.get(row.getKey()) == null ? "" : name.get(row.getKey()));
                            insertParams[4] = new SqlParameter(":fformdata_tag", Types.NCLOB, row.getValue().get("form"));
                            insertParams[5] = new SqlParameter(":fentitydata_tag", Types.NCLOB, row.getValue().get("entity"));
                            insertList.add(insertParams);
                            i++;
                        }
                        DB.executeBatch(DBRoute.meta, insertSql, insertList);
                        //缓存更新
                        DesignerDataUtil.clearBizExtCache(bizObjExtMeta.getId());
                    } catch (Exception e) {
                        LOG.error("staging light extension metadata failed", e);
                        h.markRollback();
                        throw new IllegalStateException(e.getMessage(), e);
                    }
                }
                return designDatas;
            }
        };
        return metadataWriter;
    }

    @Override
    protected Map<String, Object> checkIsv(Map<String, Object> content, AbstractMetadata metadata, String currentIsv) {
        // Overrides the inherited ISV check to always return null for content saved through this
        // class.
        return null;
    }

}

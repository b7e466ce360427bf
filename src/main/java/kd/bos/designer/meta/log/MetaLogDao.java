/*
 * Reads the metadata change log and the current metadata of a form in the form the log keeps them (the content of the
 * form's deploy file), and deploys a light extension from a logged snapshot or from rebuilt design metadata.
 */
package kd.bos.designer.meta.log;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.designer.bizobjext.DesignerDataUtil;
import kd.bos.designer.dao.DesignerData;
import kd.bos.exception.KDBizException;
import kd.bos.metadata.AbstractDesignMeta;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.deploy.DeployFile;
import kd.bos.metadata.deploy.DeployMetadata;
import kd.bos.metadata.entity.DesignEntityMeta;
import kd.bos.metadata.extensible.BizObjExtMeta;
import kd.bos.metadata.form.DesignFormMeta;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class MetaLogDao {

    /** The log entity: one row per log entry, whose entry row (entryentity) holds metaid, xml and version. */
    private static final String META_LOG = "meta_log";

    private static final String ENTRY_ENTITY = "entryentity";

    private MetaLogDao() {
    }

    /**
     * The current metadata of a form as a log entry stores it: the content of its first "dym" deploy file; null when
     * the form has none.
     */
    public static String getXmlById(String formId) {
        List<DeployFile> files = MetadataDao.getFormDeployFile(formId);
        Optional<DeployFile> dym = files.stream().filter(f -> f.getFileName().endsWith("dym")).findFirst();
        return dym.map(DeployFile::getFileContent).orElse(null);
    }

    /**
     * The current metadata version of a form, which a new log entry would record; 0 when unknown.
     */
    public static long getVersionById(String formId) {
        DeployMetadata deployMetadata = MetadataDao.getFormDeployMetadata(formId);
        return deployMetadata == null ? 0L : deployMetadata.getVersion();
    }

    /**
     * The snapshot and version of the log entry row with this id; an empty log entry when there is none.
     */
    public static MetaLog getDataById(Long entryId) {
        MetaLog metaLog = new MetaLog();
        if (entryId == null) {
            return metaLog;
        }
        DynamicObject[] logs = BusinessDataServiceHelper.load(META_LOG, "id,entryentity.xml,entryentity.version",
                new QFilter[] {new QFilter(ENTRY_ENTITY + ".id", "=", entryId)});
        for (DynamicObject log : logs) {
            for (DynamicObject entry : log.getDynamicObjectCollection(ENTRY_ENTITY)) {
                if (String.valueOf(entryId).equals(String.valueOf(entry.getPkValue()))) {
                    metaLog.setXml(entry.getString("xml"));
                    Object version = entry.get("version");
                    metaLog.setVersion(version == null ? 0L : Long.parseLong(version.toString()));
                }
            }
        }
        return metaLog;
    }

    /**
     * The app and the unit (group) of a form as {bizAppId, bizUnitId}; null when either is missing.
     */
    public static Map<String, String> getAppIdAndUnitId(String formId) {
        String bizAppId = MetadataDao.getAppIdByFormId(formId);
        String bizUnitId = MetadataDao.getUnitIdFromUnitrel(formId);
        if (StringUtils.isBlank(bizAppId) || StringUtils.isBlank(bizUnitId)) {
            return null;
        }
        Map<String, String> result = new HashMap<>(2);
        result.put("bizAppId", bizAppId);
        result.put("bizUnitId", bizUnitId);
        return result;
    }

    /**
     * Deploys a light extension from a logged snapshot (the content of its deploy file, {formmeta, entitymeta}): the
     * snapshot becomes its design metadata and is published as in deployBizExtMetadata(metas, formId).
     */
    @SuppressWarnings("unchecked")
    public static void deployBizExtMetadata(String xml) {
        Map<String, Object> content = SerializationUtils.fromJsonString(xml, Map.class);
        Map<String, Object> formMeta = content == null ? null : (Map<String, Object>) content.get("formmeta");
        if (formMeta == null) {
            throw new KDBizException(ResManager.loadKDString("元数据快照为空，无法还原。", "MetaLogDao_0", "bos-designer-plugin"));
        }
        String formId = (String) formMeta.get("Id");
        // The model type is kept on the extension record rather than in every snapshot.
        if (StringUtils.isBlank(formMeta.get("ModelType"))) {
            BizObjExtMeta bizObjExtMeta = (BizObjExtMeta) BusinessDataReader.read(formId, OrmUtils.getDataEntityType(BizObjExtMeta.class), false);
            if (bizObjExtMeta == null) {
                throw notLightExt(formId);
            }
            formMeta.put("ModelType", bizObjExtMeta.getModelType());
        }
        deployBizExtMetadata(new DesignerData().getDesignerMeatadata(content), formId);
    }

    /**
     * Makes the form and entity design metadata the light extension's current metadata: they are staged on its
     * extension record, published as its live metadata (DesignerDataUtil.extDeploy), and its runtime metadata is
     * rebuilt. Throws when the form is not a light extension or the publish fails.
     */
    public static void deployBizExtMetadata(List<AbstractDesignMeta> metas, String formId) {
        String formXml = null;
        String entityXml = null;
        for (AbstractDesignMeta meta : metas) {
            if (meta instanceof DesignFormMeta) {
                formXml = meta.getDataXml();
            } else if (meta instanceof DesignEntityMeta) {
                entityXml = meta.getDataXml();
            }
        }
        int count = DB.execute(DBRoute.meta, "update t_meta_bizobj_ext set fformdata_tag = ?, fentitydata_tag = ? where fid = ?",
                new Object[] {formXml, entityXml, formId});
        if (count == 0) {
            throw notLightExt(formId);
        }
        Map<String, Object> result = DesignerDataUtil.extDeploy(formId);
        if (!Boolean.TRUE.equals(result.get("success"))) {
            throw new KDBizException(String.valueOf(result.get("message")));
        }
        MetadataDao.rebuildRuntimeMetaById(formId);
    }

    private static KDBizException notLightExt(String formId) {
        return new KDBizException(String.format(ResManager.loadKDString("%s 不是轻扩展", "MetaLogDao_1", "bos-designer-plugin"), formId));
    }
}

// Stand-in of the platform's metadata log service: each entry is a row of entity meta_log in the host's business-data
// store {id, number, type, metatype, opdate, creator} with one entry row (entryentity) {id, metaid, xml, version}
// holding the page's metadata snapshot (its deploy file content) and metadata version at the time.
package kd.bos.service.metadata;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.metadata.dao.MetaLogType;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.deploy.DeployMetadata;
import kd.bos.orm.query.QFilter;

public class MetadataLogService {
    public static final String LOG_ENTITY = "meta_log";

    /** Logs the page's current metadata: a light extension's (test save, deploy) or the form's saved design. */
    public void addMetaLog(String formId, String number, int type, long fid, int metaType) {
        boolean ext = type == MetaLogType.BizObjExtSave.getValue() || type == MetaLogType.BizObjExtDeploy.getValue();
        DeployMetadata meta = ext ? MetadataDao.getBizObjExtMetadata(formId) : MetadataDao.getFormDeployMetadata(formId);
        if (meta == null) {
            throw new IllegalArgumentException("no metadata " + formId);
        }
        Map<String, Object> entry = new LinkedHashMap<>();
        entry.put("id", Host.data().newId());
        entry.put("metaid", formId);
        entry.put("xml", meta.toDeployFile("").getFileContent());
        entry.put("version", meta.getVersion());
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("id", fid);
        row.put("number", number);
        row.put("type", String.valueOf(type));
        row.put("metatype", String.valueOf(metaType));
        row.put("opdate", new java.sql.Timestamp(System.currentTimeMillis()));
        row.put("creator", RequestContext.get().getCurrUserId());
        row.put("entryentity", Collections.singletonList(entry));
        Host.data().seed(LOG_ENTITY, Collections.singletonList(row));
        Host.data().save(LOG_ENTITY, Host.data().load(LOG_ENTITY, fid));
    }

    /** Deletes the entries older than the last |meta_log_save_month| months (6 by default). */
    public void cleanLog() {
        int months;
        try {
            months = Math.abs(Integer.parseInt(System.getProperty("meta_log_save_month", "-6")));
        } catch (NumberFormatException e) {
            months = 6;
        }
        Calendar since = Calendar.getInstance();
        since.add(Calendar.MONTH, -months);
        List<Object> old = new ArrayList<>();
        for (DynamicObject row : Host.data().query(LOG_ENTITY, new QFilter("opdate", "<", new java.sql.Timestamp(since.getTimeInMillis())))) {
            old.add(row.getPkValue());
        }
        for (Object pk : old) {
            Host.data().delete(LOG_ENTITY, pk);
        }
    }
}

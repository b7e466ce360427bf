// Stand-in of the platform's metadata access, over the host's in-memory metadata store.
package kd.bos.metadata.dao;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.AppInfo;
import kd.bos.host.BeanMaps;
import kd.bos.host.Host;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.FormMetadata;

public class MetadataDao {
    public static AbstractMetadata readMeta(String id, MetaCategory category) {
        Map<String, Object> map = category == MetaCategory.Entity ? Host.meta().getEntity(id) : Host.meta().getForm(id);
        if (map == null) {
            return null;
        }
        return indexed(BeanMaps.toBean(map, category == MetaCategory.Entity ? (Class) EntityMetadata.class : formClass(map)));
    }

    /** The metadata class of a stored form: its _Type_ when that is a metadata class (a print template), else a form. */
    private static Class<?> formClass(Map<String, Object> map) {
        Class<?> cls = BeanMaps.classOf((String) map.get(BeanMaps.TYPE));
        return cls != null && AbstractMetadata.class.isAssignableFrom(cls) ? cls : FormMetadata.class;
    }

    /** A read metadata is indexed: controls and entity items under their containers, the root known. */
    private static AbstractMetadata indexed(Object meta) {
        if (meta instanceof FormMetadata) {
            ((FormMetadata) meta).getRootAp();
        } else if (meta instanceof EntityMetadata) {
            ((EntityMetadata) meta).createIndex();
        }
        return (AbstractMetadata) meta;
    }

    public static String getMasterId(String id) {
        return id == null ? null : Host.meta().masterId(id);
    }

    public static String getIdByNumber(String number, MetaCategory category) {
        return Host.meta().idByNumber(number);
    }

    public static String getNumberById(String id) {
        return Host.meta().numberOf(id);
    }

    /** A form's deploy files: "<number>.dym" holding its design maps {formmeta, entitymeta} as JSON. */
    public static java.util.List<kd.bos.metadata.deploy.DeployFile> getFormDeployFile(String formId) {
        java.util.List<kd.bos.metadata.deploy.DeployFile> files = new java.util.ArrayList<>();
        if (!Host.meta().hasForm(formId)) {
            return files;
        }
        Map<String, Object> design = new java.util.LinkedHashMap<>();
        design.put("formmeta", Host.meta().getForm(formId));
        if (Host.meta().getEntity(formId) != null) {
            design.put("entitymeta", Host.meta().getEntity(formId));
        }
        files.add(new kd.bos.metadata.deploy.DeployFile(getNumberById(formId) + ".dym",
            kd.bos.dataentity.serialization.SerializationUtils.toJsonString(design)));
        return files;
    }

    /** An app's deploy files: "<number>.app" holding its bos_devportal_bizapp row as JSON. */
    public static java.util.List<kd.bos.metadata.deploy.DeployFile> getAppDeployFile(String appId) {
        return rowFile("bos_devportal_bizapp", appId, ".app");
    }

    /** A cloud's deploy files: "<number>.cloud" holding its bos_devportal_bizcloud row as JSON. */
    public static java.util.List<kd.bos.metadata.deploy.DeployFile> getCloudDeployFile(String cloudId) {
        return rowFile("bos_devportal_bizcloud", cloudId, ".cloud");
    }

    private static java.util.List<kd.bos.metadata.deploy.DeployFile> rowFile(String entity, String id, String extension) {
        java.util.List<kd.bos.metadata.deploy.DeployFile> files = new java.util.ArrayList<>();
        kd.bos.dataentity.entity.DynamicObject row = Host.data().load(entity, id);
        if (row != null) {
            Map<String, Object> values = new java.util.LinkedHashMap<>();
            for (Map.Entry<String, Object> e : row.getValues().entrySet()) {
                Object v = e.getValue();
                values.put(e.getKey(), v instanceof kd.bos.dataentity.entity.DynamicObject
                    ? ((kd.bos.dataentity.entity.DynamicObject) v).getPkValue() : v);
            }
            files.add(new kd.bos.metadata.deploy.DeployFile(row.getString("number") + extension,
                kd.bos.dataentity.serialization.SerializationUtils.toJsonString(values)));
        }
        return files;
    }

    /** The app of a form: its t_meta_bizunitrelform row, else the BizappId of its form metadata. */
    public static String getAppIdByFormId(String formId) {
        String appId = kd.bos.db.DB.query(kd.bos.db.DBRoute.meta, "select fbizappid from t_meta_bizunitrelform where fformid = ?",
            new Object[] {formId}, rs -> rs.next() ? rs.getString(1) : null);
        Map<String, Object> form = appId == null ? Host.meta().getForm(formId) : null;
        return form == null || form.get("BizappId") == null ? appId : form.get("BizappId").toString();
    }

    /** Deploys a form's "dym" content into the store, tied to the app and unit in t_meta_bizunitrelform. */
    @SuppressWarnings("unchecked")
    public static void deployMetadata(String dym, String unitId, String appId) {
        Map<String, Object> design = kd.bos.dataentity.serialization.SerializationUtils.fromJsonString(dym, Map.class);
        Host.meta().put(design);
        Map<String, Object> form = (Map<String, Object>) (design.containsKey("formmeta") ? design.get("formmeta") : design);
        String formId = String.valueOf(form.get("Id"));
        kd.bos.db.DB.execute(kd.bos.db.DBRoute.meta, "delete from t_meta_bizunitrelform where fformid = ?", new Object[] {formId});
        kd.bos.db.DB.execute(kd.bos.db.DBRoute.meta, "insert into t_meta_bizunitrelform (fformid, fbizappid, fbizunitid) values (?, ?, ?)",
            new Object[] {formId, appId, unitId});
    }

    /** Deploys pulled files: ".cloud" and ".app" files as their rows, "dym" files as form metadata of the app. */
    @SuppressWarnings("unchecked")
    public static void deploy(java.util.List<kd.bos.metadata.deploy.DeployFile> files, String unitId, String appId) {
        for (kd.bos.metadata.deploy.DeployFile f : files) {
            String name = f.getFileName();
            if (name.endsWith("dym")) {
                deployMetadata(f.getFileContent(), unitId, appId);
            } else if (name.endsWith(".cloud") || name.endsWith(".app")) {
                String entity = name.endsWith(".cloud") ? "bos_devportal_bizcloud" : "bos_devportal_bizapp";
                Map<String, Object> row = kd.bos.dataentity.serialization.SerializationUtils.fromJsonString(f.getFileContent(), Map.class);
                Host.data().seed(entity, java.util.Collections.singletonList(row));
                Host.data().save(entity, Host.data().load(entity, row.get("id")));
                if (name.endsWith(".cloud")) {
                    kd.bos.host.HostDb.putCloud(row.get("id"), row.get("number"), row.get("name"), row.get("isv"));
                }
            }
        }
    }

    /** The unit (group) a form belongs to: its t_meta_bizunitrelform row. */
    public static String getUnitIdFromUnitrel(String formId) {
        return kd.bos.db.DB.query(kd.bos.db.DBRoute.meta, "select fbizunitid from t_meta_bizunitrelform where fformid = ?",
            new Object[] {formId}, rs -> rs.next() ? rs.getString(1) : null);
    }

    /** Rebuilds a page's runtime metadata: the host deploys its saved design. */
    public static void rebuildRuntimeMetaById(String id) {
        Host.meta().deploy(id);
    }

    /** A light extension's metadata: its staged design (t_meta_bizobj_ext) when it has one, else its saved design,
     *  with the form's metadata version; null when the extension has neither. */
    public static kd.bos.metadata.deploy.DeployMetadata getBizObjExtMetadata(String id) {
        Map<String, Object> form = kd.bos.metadata.extensible.BizObjExtPreviewService.readStaged(id, false);
        Map<String, Object> entity = form == null ? Host.meta().getEntity(id) : kd.bos.metadata.extensible.BizObjExtPreviewService.readStaged(id, true);
        form = form == null ? Host.meta().getForm(id) : form;
        if (form == null) {
            return null;
        }
        Map<String, Object> design = new java.util.LinkedHashMap<>();
        design.put("formmeta", form);
        if (entity != null) {
            design.put("entitymeta", entity);
        }
        return new kd.bos.metadata.deploy.DeployMetadata(getNumberById(id), design, Host.meta().version(id));
    }

    /** The deploy metadata of a form: its saved design and metadata version; null when it has none. */
    public static kd.bos.metadata.deploy.DeployMetadata getFormDeployMetadata(String id) {
        if (!Host.meta().hasForm(id)) {
            return null;
        }
        Map<String, Object> design = new java.util.LinkedHashMap<>();
        design.put("formmeta", Host.meta().getForm(id));
        if (Host.meta().getEntity(id) != null) {
            design.put("entitymeta", Host.meta().getEntity(id));
        }
        return new kd.bos.metadata.deploy.DeployMetadata(getNumberById(id), design, Host.meta().version(id));
    }

    /** The deployed (runtime) metadata of a page. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static AbstractMetadata readRuntimeMeta(String id, MetaCategory category) {
        Map<String, Object> map = category == MetaCategory.Entity ? Host.meta().getRuntimeEntity(id) : Host.meta().getRuntimeForm(id);
        if (map == null) {
            return null;
        }
        return indexed(BeanMaps.toBean(map, category == MetaCategory.Entity ? (Class) EntityMetadata.class : formClass(map)));
    }

    /** The default layout of an entity: the form that carries the entity's own id. */
    public static AbstractMetadata readDefaultLayout(String entityId, boolean isRuntime) {
        return isRuntime ? readRuntimeMeta(entityId, MetaCategory.Form) : readMeta(entityId, MetaCategory.Form);
    }

    /** Whether a form or entity of that number exists. */
    public static boolean checkNumber(String number) {
        return Host.meta().idByNumber(number) != null;
    }

    /** Whether another form or entity than id has that number. */
    public static boolean checkNumber(String number, String id) {
        String found = Host.meta().idByNumber(number);
        return found != null && !found.equals(id);
    }

    public static boolean checkName(String name) {
        return Host.meta().hasName(name);
    }

    /** The number of an entity: its root entity's key. */
    @SuppressWarnings("unchecked")
    public static String getEntityNumberById(String id) {
        Map<String, Object> entity = Host.meta().getEntity(id);
        if (entity == null) {
            return null;
        }
        List<Map<String, Object>> items = (List<Map<String, Object>>) entity.get("Items");
        return items == null || items.isEmpty() ? (String) entity.get("Key") : (String) items.get(0).get("Key");
    }

    /** The app (bos_devportal_bizapp) an app extends, else the app itself: number and cloud. */
    public static AppInfo getMasterAppInfo(String bizAppId) {
        DynamicObject app = Host.data().load("bos_devportal_bizapp", bizAppId);
        if (app == null) {
            return null;
        }
        if (app.containsProperty("masterid") && app.getString("masterid") != null && !app.getString("masterid").isEmpty()) {
            DynamicObject master = Host.data().load("bos_devportal_bizapp", app.getString("masterid"));
            app = master == null ? app : master;
        }
        AppInfo info = new AppInfo();
        info.setId(String.valueOf(app.getPkValue()));
        info.setNumber(app.getString("number"));
        Object cloud = app.containsProperty("bizcloud") ? app.get("bizcloud") : null;
        info.setCloudId(cloud instanceof DynamicObject ? String.valueOf(((DynamicObject) cloud).getPkValue())
            : cloud == null ? null : cloud.toString());
        return info;
    }

    /** The extension caches of the pages: the stand-in keeps none. */
    public static void clearExtendCache(List<String> ids) {
    }

    /** Rebuilds the runtime of the sub-bills of the pages: the host deploys their saved designs. */
    public static void clearSubRuntimeMeta(List<String> ids) {
        for (String id : ids) {
            Host.meta().deploy(id);
        }
    }

    /** The design content of a page as the designer opens it: {id, formmeta, entitymeta} as stored; null without one. */
    public static Map<String, Object> loadDesignerMetadata(String id, String lang) {
        if (!Host.meta().hasForm(id)) {
            return null;
        }
        Map<String, Object> design = new java.util.HashMap<>();
        design.put("id", id);
        design.put("formmeta", Host.meta().getForm(id));
        design.put("entitymeta", Host.meta().getEntity(id));
        return design;
    }

    /** The design content of a page as stored, as plain hash maps: {id, formmeta, entitymeta, modifyDate, modifierId,
     *  mergeVersion}; null without one. */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> loadDesignerMetadata(String id) {
        Map<String, Object> design = loadDesignerMetadata(id, "zh_CN");
        if (design == null) {
            return null;
        }
        design.putAll(saveState(id));
        return (Map<String, Object>) hashMaps(design);
    }

    /** What the store knows of a page's last save: modifyDate (a Date), modifierId and mergeVersion. */
    public static Map<String, Object> saveState(String id) {
        Map<String, Object> form = Host.meta().getForm(id);
        Map<String, Object> state = new java.util.HashMap<>();
        Object date = form == null ? null : form.get("ModifyDate");
        state.put("modifyDate", date instanceof Number ? new java.util.Date(((Number) date).longValue()) : date);
        state.put("modifierId", form == null ? null : form.get("ModifierId"));
        state.put("mergeVersion", form == null ? null : form.get("MergeVersion"));
        return state;
    }

    @SuppressWarnings("unchecked")
    private static Object hashMaps(Object v) {
        if (v instanceof Map) {
            Map<String, Object> m = new java.util.HashMap<>();
            for (Map.Entry<String, Object> e : ((Map<String, Object>) v).entrySet()) {
                m.put(e.getKey(), hashMaps(e.getValue()));
            }
            return m;
        }
        if (v instanceof List) {
            List<Object> l = new java.util.ArrayList<>();
            for (Object o : (List<Object>) v) {
                l.add(hashMaps(o));
            }
            return l;
        }
        return v;
    }
}

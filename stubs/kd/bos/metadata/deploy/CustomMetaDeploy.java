// Stand-in of the platform's deploy-file tool of custom metadata: it exports rows of a mapped table (with their
// language rows) through the mapped class into a temp file, and imports such files back into the business-data store.
package kd.bos.metadata.deploy;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.SimpleProperty;
import kd.bos.form.control.UrlUtil;
import kd.bos.host.FormFile;
import kd.bos.host.Host;

public class CustomMetaDeploy {
    private static final String FILES = "tempFiles";
    private final IDataEntityType metaType;
    private final IDataEntityType langType;
    private final String tag;

    public CustomMetaDeploy(IDataEntityType metaType, IDataEntityType langType, String tag) {
        this.metaType = metaType;
        this.langType = langType;
        this.tag = tag;
    }

    /** The entity whose rows the table holds, and its fields by column. */
    private String entity() {
        List<String> entities = FormFile.entitiesOfTable(metaType.getAlias());
        return entities.isEmpty() ? metaType.getAlias() : entities.get(0);
    }

    private Map<String, String> columns() {
        Map<String, String> map = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        map.put("FID", "id");
        for (String e : FormFile.entitiesOfTable(metaType.getAlias())) {
            map.putAll(FormFile.ofEntity(e).getColumns());
        }
        return map;
    }

    private static List<SimpleProperty> stored(IDataEntityType type) {
        List<SimpleProperty> list = new ArrayList<>();
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof SimpleProperty && !((SimpleProperty) p).isDbIgnore() && !p.getAlias().isEmpty()) {
                list.add((SimpleProperty) p);
            }
        }
        return list;
    }

    /** Writes the rows with these ids to a temp file and gives its url; missing rows are errors of the result. */
    public String exportUrlFile(String[] ids, Map<String, Object> result) {
        Map<String, String> columns = columns();
        List<String> errors = new ArrayList<>();
        JSONArray rows = new JSONArray();
        JSONArray langRows = new JSONArray();
        for (String id : ids) {
            DynamicObject row = Host.data().load(entity(), id);
            if (row == null) {
                errors.add(metaType.getAlias() + " " + id + " does not exist");
                continue;
            }
            Object bean = metaType.createInstance();
            for (SimpleProperty p : stored(metaType)) {
                String field = columns.get(p.getAlias());
                Object v = field == null || !row.containsProperty(field) ? null : row.get(field);
                if (v != null) {
                    p.setValue(bean, convert(v instanceof LocaleString ? ((LocaleString) v).getLocaleValue() : v, p.getPropertyType()));
                }
            }
            JSONObject out = new JSONObject(true);
            for (SimpleProperty p : stored(metaType)) {
                out.put(p.getAlias(), p.getValue(bean));
            }
            rows.add(out);
            if (langType != null) {
                langRows.addAll(langRows(row, id, columns));
            }
        }
        if (!errors.isEmpty()) {
            result.put("error", true);
            result.put("err_msgs", errors);
        }
        if (rows.isEmpty()) {
            return null;
        }
        JSONObject file = new JSONObject(true);
        file.put("tag", tag);
        file.put("table", metaType.getAlias());
        file.put("rows", rows);
        file.put("langRows", langRows);
        Map<String, Object> files = Host.serviceMap(FILES);
        String fileId = tag + "-" + (files.size() + 1);
        files.put(fileId, JSON.toJSONString(file, SerializerFeature.DisableCircularReferenceDetect));
        return Host.setting("tempFileUrl", "http://localhost:8080/app/tempfile/download.do") + "?id=" + fileId;
    }

    /** One language row per locale of each localized column. */
    private List<JSONObject> langRows(DynamicObject row, String id, Map<String, String> columns) {
        Map<String, JSONObject> byLocale = new LinkedHashMap<>();
        for (IDataEntityProperty p : langType.getProperties()) {
            String field = columns.get(p.getAlias());
            if (isLangKey(p) || field == null || "id".equals(field) || !row.containsProperty(field) || row.get(field) == null) {
                continue;
            }
            Object v = row.get(field);
            LocaleString text = v instanceof LocaleString ? (LocaleString) v : new LocaleString(v.toString());
            for (Map.Entry<String, String> e : text.entrySet()) {
                JSONObject lang = byLocale.computeIfAbsent(e.getKey(), k -> new JSONObject(true));
                for (IDataEntityProperty key : langType.getProperties()) {
                    if (((SimpleProperty) key).isPrimaryKey()) {
                        lang.put(key.getAlias(), id + "_" + e.getKey());
                    } else if ("FID".equalsIgnoreCase(key.getAlias())) {
                        lang.put(key.getAlias(), convert(id, key.getPropertyType()));
                    } else if ("FLocaleId".equalsIgnoreCase(key.getAlias())) {
                        lang.put(key.getAlias(), e.getKey());
                    }
                }
                lang.put(p.getAlias(), e.getValue());
            }
        }
        return new ArrayList<>(byLocale.values());
    }

    private static boolean isLangKey(IDataEntityProperty p) {
        return ((SimpleProperty) p).isPrimaryKey() || "FID".equalsIgnoreCase(p.getAlias()) || "FLocaleId".equalsIgnoreCase(p.getAlias());
    }

    /** Reads a temp file this tool wrote and stores its rows: a row with a known id is updated, others are added. */
    public void importUrlFile(String url, Map<String, Object> result) {
        String content = (String) Host.serviceMap(FILES).get(UrlUtil.getParam(url, "id"));
        JSONObject file = content == null ? null : (JSONObject) JSON.parse(content, Feature.OrderedField);
        if (file == null || !tag.equals(file.getString("tag"))) {
            result.put("error", true);
            @SuppressWarnings("unchecked")
            List<String> errors = (List<String>) result.computeIfAbsent("err_msgs", k -> new ArrayList<String>());
            errors.add((file == null ? "no file " : "not a file of " + tag + ": ") + url);
            return;
        }
        Map<String, String> columns = columns();
        String entity = entity();
        FormFile form = FormFile.ofEntity(entity);
        for (Object o : file.getJSONArray("rows")) {
            JSONObject in = (JSONObject) o;
            Object bean = metaType.createInstance();
            for (SimpleProperty p : stored(metaType)) {
                if (in.get(p.getAlias()) != null) {
                    p.setValue(bean, convert(in.get(p.getAlias()), p.getPropertyType()));
                }
            }
            Object id = metaType.getPrimaryKey().getValue(bean);
            DynamicObject obj = Host.data().load(entity, id);
            if (obj == null) {
                obj = new DynamicObject(form != null ? form.buildEntityType() : Host.data().type(entity));
                obj.setPkValue(id);
            }
            for (SimpleProperty p : stored(metaType)) {
                String field = columns.get(p.getAlias());
                if (field != null && !"id".equals(field)) {
                    Object v = p.getValue(bean);
                    obj.set(field, obj.get(field) instanceof LocaleString && v != null ? new LocaleString(v.toString()) : v);
                }
            }
            for (Object l : file.getJSONArray("langRows")) {
                JSONObject lang = (JSONObject) l;
                if (String.valueOf(id).equals(String.valueOf(lang.get("FID"))) && langType != null) {
                    for (IDataEntityProperty p : langType.getProperties()) {
                        String field = columns.get(p.getAlias());
                        if (!isLangKey(p) && field != null) {
                            if (!(obj.get(field) instanceof LocaleString)) {
                                obj.set(field, new LocaleString(obj.get(field) == null ? null : obj.get(field).toString()));
                            }
                            ((LocaleString) obj.get(field)).put(lang.getString("FLocaleId"), lang.getString(p.getAlias()));
                        }
                    }
                }
            }
            Host.data().save(entity, obj);
        }
    }

    /** A value as the mapped property's type. */
    private static Object convert(Object v, Class<?> type) {
        if (v == null) {
            return null;
        }
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (type == long.class || type == Long.class) {
            return v instanceof Number ? ((Number) v).longValue() : Long.valueOf(v.toString());
        }
        if (type == int.class || type == Integer.class) {
            return v instanceof Number ? ((Number) v).intValue() : Integer.valueOf(v.toString());
        }
        if (type == boolean.class || type == Boolean.class) {
            return v instanceof Boolean ? v : "1".equals(v.toString()) || Boolean.parseBoolean(v.toString());
        }
        if (type == Date.class) {
            return v instanceof Date ? v : new Date(((Number) v).longValue());
        }
        return type == String.class ? v.toString() : v;
    }
}

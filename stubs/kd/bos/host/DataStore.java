// The stand-in host's business-data store: rows of each entity number in memory, read and written by id.
package kd.bos.host;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.orm.query.QFilter;

public class DataStore {
    private final Map<String, DynamicObjectType> types = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private final Map<String, Map<String, DynamicObject>> tables = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private final List<String> written = new ArrayList<>();
    private long nextId = 100000;
    /** Base-data fields of the platform's own entities ("entity.field" → the entity they refer to). */
    private static final Map<String, String> REFERENCES = Map.of("bos_devportal_bizapp.bizcloud", "bos_devportal_bizcloud",
        "bos_metafragtpl.group", "bos_metafragtplcat");

    private final Map<String, Map<String, DynamicObject>> cache = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    /** A row read through the entity cache: the copy cached at the first read, until the cache is cleared. */
    public DynamicObject loadFromCache(String entity, Object pk) {
        Map<String, DynamicObject> rows = cache.computeIfAbsent(entity, k -> new LinkedHashMap<>());
        DynamicObject obj = rows.get(String.valueOf(pk));
        if (obj == null) {
            obj = load(entity, pk);
            if (obj == null) {
                return null;
            }
            rows.put(String.valueOf(pk), obj);
        }
        return copy(obj);
    }

    /** Drops the cached rows of an entity; the run's services list the clear. */
    public void clearCache(String entity) {
        cache.remove(entity);
        Host.serviceList("entityCacheCleared").add(entity);
    }

    public void registerType(DynamicObjectType type) {
        types.put(type.getName(), type);
    }

    /** The entity's type: registered, else grown from the rows it was given. */
    public DynamicObjectType type(String entity) {
        return types.computeIfAbsent(entity, k -> {
            MainEntityType t = new MainEntityType(k);
            t.registerSimpleProperty("id", Object.class, null);
            REFERENCES.forEach((ref, base) -> {
                if (ref.startsWith(k.toLowerCase() + ".")) {
                    t.registerProperty(new kd.bos.entity.property.BasedataProp(ref.substring(k.length() + 1), base));
                }
            });
            return t;
        });
    }

    /** The rows of an entity: entities whose form files name the same table share them. */
    private Map<String, DynamicObject> table(String entity) {
        return tables.computeIfAbsent(FormFile.tableOf(entity), k -> new LinkedHashMap<>());
    }

    /** Seeds rows given as maps; nested lists of maps become entry rows, a nested map of language ids a
     *  multi-language value, any other nested map a referenced object; "yyyy-MM-dd HH:mm:ss" text is a time. */
    @SuppressWarnings("unchecked")
    public void seed(String entity, List<Map<String, Object>> rows) {
        DynamicObjectType type = type(entity);
        for (Map<String, Object> row : rows) {
            DynamicObject obj = fromMap(type, row);
            table(entity).put(String.valueOf(obj.getPkValue()), obj);
        }
    }

    @SuppressWarnings("unchecked")
    private DynamicObject fromMap(DynamicObjectType type, Map<String, Object> row) {
        for (Map.Entry<String, Object> e : row.entrySet()) {
            if (type.getProperty(e.getKey()) == null) {
                if (e.getValue() instanceof List) {
                    EntryType item = new EntryType(e.getKey());
                    item.registerSimpleProperty("id", Object.class, null);
                    type.registerProperty(new EntryProp(e.getKey(), item));
                } else {
                    type.registerProperty(new FieldProp(e.getKey(), Object.class, null));
                }
            }
        }
        DynamicObject obj = new DynamicObject(type);
        for (Map.Entry<String, Object> e : row.entrySet()) {
            DynamicProperty p = type.getProperty(e.getKey());
            if (p instanceof DynamicCollectionProperty && e.getValue() instanceof List) {
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(e.getKey());
                for (Object o : (List<Object>) e.getValue()) {
                    DynamicObject r = fromMap(((DynamicCollectionProperty) p).getDynamicCollectionItemPropertyType(),
                        (Map<String, Object>) o);
                    r.setParent(obj);
                    rows.add(r);
                }
            } else if (e.getValue() instanceof Map && kd.bos.dataentity.entity.OrmLocaleValue.isLocaleMap((Map<?, ?>) e.getValue())) {
                obj.set(e.getKey(), kd.bos.dataentity.entity.OrmLocaleValue.of((Map<String, Object>) e.getValue()));
            } else if (e.getValue() instanceof Map) {
                // a referenced object (base data) given with the values it is read by
                obj.set(e.getKey(), fromMap(new DynamicObjectType(e.getKey()), (Map<String, Object>) e.getValue()));
            } else if (e.getValue() instanceof String && ((String) e.getValue()).matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}")) {
                obj.set(e.getKey(), java.sql.Timestamp.valueOf((String) e.getValue()));
            } else if ("id".equalsIgnoreCase(e.getKey()) && e.getValue() instanceof Integer) {
                // the platform's primary keys are Long
                obj.set(e.getKey(), ((Integer) e.getValue()).longValue());
            } else {
                obj.set(e.getKey(), e.getValue());
            }
        }
        if (obj.getPkValue() == null) {
            obj.setPkValue(newId());
        }
        return obj;
    }

    public synchronized long newId() {
        return ++nextId;
    }

    public DynamicObject load(String entity, Object pk) {
        if (entity == null || pk == null) {
            return null;
        }
        DynamicObject obj = table(entity).get(String.valueOf(pk));
        return obj == null ? null : references(copy(obj));
    }

    public List<DynamicObject> query(String entity, QFilter... filters) {
        List<DynamicObject> list = new ArrayList<>();
        for (DynamicObject obj : table(entity).values()) {
            DynamicObject row = references(copy(obj));
            if (QFilter.testAll(row, filters)) {
                list.add(row);
            }
        }
        return list;
    }

    /** Base-data values are read as the row they refer to, loaded by the id they hold. */
    private DynamicObject references(DynamicObject obj) {
        for (DynamicProperty p : obj.getDynamicObjectType().getProperties()) {
            if (p instanceof kd.bos.entity.property.BasedataProp) {
                Object v = obj.get(p.getName());
                Object pk = v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v instanceof Map ? ((Map<?, ?>) v).get("id") : v;
                DynamicObject ref = pk == null || "".equals(pk) ? null : load(((kd.bos.entity.property.BasedataProp) p).getBaseEntityId(), pk);
                obj.set(p.getName(), ref == null && v instanceof DynamicObject ? v : ref);
            }
        }
        return obj;
    }

    public List<DynamicObject> query(String entity, Collection<QFilter> filters) {
        return query(entity, filters == null ? new QFilter[0] : filters.toArray(new QFilter[0]));
    }

    /** Saves the named fields of a page's model as a row of the entity; a model without an id gets a new one first. */
    public String saveFields(String entity, kd.bos.entity.datamodel.IDataModel model, String... fields) {
        if (model.getValue("id") == null) {
            model.setValue("id", String.valueOf(newId()));
        }
        String id = (String) model.getValue("id");
        DynamicObject row = new DynamicObject(type(entity));
        row.setPkValue(id);
        for (String f : fields) {
            row.set(f, model.getValue(f));
        }
        save(entity, row);
        return id;
    }

    /** Stores a copy of the object under its id, giving it one when it has none. */
    public Object save(String entity, DynamicObject obj) {
        if (obj.getPkValue() == null || "0".equals(String.valueOf(obj.getPkValue())) || "".equals(obj.getPkValue())) {
            obj.setPkValue(newId());
        }
        for (DynamicProperty p : obj.getDynamicObjectType().getProperties()) {
            if (type(entity).getProperty(p.getName()) == null) {
                type(entity).registerProperty(p instanceof DynamicCollectionProperty ? p : new FieldProp(p.getName(), Object.class, null));
            }
        }
        DynamicObject old = table(entity).get(String.valueOf(obj.getPkValue()));
        DynamicObject row = copy(obj);
        if (old != null) {
            for (Map.Entry<String, Object> e : old.getValues().entrySet()) {
                if (!row.containsProperty(e.getKey())) {
                    row.set(e.getKey(), e.getValue());
                }
            }
        }
        table(entity).put(String.valueOf(obj.getPkValue()), row);
        Map<String, DynamicObject> cached = cache.get(entity);
        if (cached != null) {
            cached.remove(String.valueOf(obj.getPkValue()));
        }
        written.add(entity);
        return obj.getPkValue();
    }

    public boolean delete(String entity, Object pk) {
        written.add(entity);
        if (cache.get(entity) != null) {
            cache.get(entity).remove(String.valueOf(pk));
        }
        return table(entity).remove(String.valueOf(pk)) != null;
    }

    public boolean exists(String entity, Object pk) {
        return pk != null && table(entity).containsKey(String.valueOf(pk));
    }

    /** The entities written during the run, with their rows now, for the run's output. */
    public Map<String, List<DynamicObject>> written() {
        Map<String, List<DynamicObject>> out = new LinkedHashMap<>();
        for (String e : written) {
            out.put(e, new ArrayList<>(table(e).values()));
        }
        return out;
    }

    public static DynamicObject copy(DynamicObject obj) {
        DynamicObject c = new DynamicObject(obj.getDynamicObjectType());
        for (Map.Entry<String, Object> e : obj.getValues().entrySet()) {
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection src = (DynamicObjectCollection) v;
                DynamicObjectCollection rows = new DynamicObjectCollection(src.getDynamicObjectType(), c);
                for (DynamicObject r : src) {
                    DynamicObject rc = copy(r);
                    rc.setParent(c);
                    rows.add(rc);
                }
                v = rows;
            }
            c.set(e.getKey(), v);
        }
        c.getDataEntityState().setFromDatabase(true);
        return c;
    }
}

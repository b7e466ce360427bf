// Stand-in of the platform's dynamic data entity: values held in a map keyed by property name, ignoring case.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DynamicObject {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private Object parent;
    private final DataEntityState state = new DataEntityState();

    public DynamicObject() {
        this(new DynamicObjectType("dynamic"));
    }

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        for (DynamicProperty p : type.getProperties()) {
            values.put(p.getName(), p.createDefault());
        }
    }

    public DynamicObject(DynamicObjectType type, Object pk) {
        this(type);
        setPkValue(pk);
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public Object get(String name) {
        int dot = name.indexOf('.');
        if (dot > 0 && !values.containsKey(name) && type.getProperty(name) == null) {
            Object head = get(name.substring(0, dot));
            return head instanceof DynamicObject ? ((DynamicObject) head).get(name.substring(dot + 1)) : null;
        }
        if (!values.containsKey(name)) {
            DynamicProperty p = type.getProperty(name);
            if (p instanceof DynamicCollectionProperty) {
                Object v = p.createDefault();
                values.put(name, v);
                return v;
            }
        }
        return values.get(name);
    }

    public Object get(IDataEntityProperty property) {
        return get(property.getName());
    }

    public Object get(int index) {
        return get(type.getProperties().get(index).getName());
    }

    public void set(String name, Object value) {
        values.put(name, value);
    }

    public void set(IDataEntityProperty property, Object value) {
        set(property.getName(), value);
    }

    public boolean containsProperty(String name) {
        return type.getProperty(name) != null || values.containsKey(name);
    }

    public String getString(String name) {
        Object v = get(name);
        return v == null ? null : v.toString();
    }

    public boolean getBoolean(String name) {
        Object v = get(name);
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        return v != null && ("1".equals(v.toString()) || Boolean.parseBoolean(v.toString()));
    }

    public int getInt(String name) {
        Object v = get(name);
        return v == null || v.toString().isEmpty() ? 0 : (v instanceof Number ? ((Number) v).intValue() : Integer.parseInt(v.toString()));
    }

    public long getLong(String name) {
        Object v = get(name);
        return v == null || v.toString().isEmpty() ? 0L : (v instanceof Number ? ((Number) v).longValue() : Long.parseLong(v.toString()));
    }

    public BigDecimal getBigDecimal(String name) {
        Object v = get(name);
        return v == null ? BigDecimal.ZERO : (v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString()));
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object v = get(name);
        if (v == null) {
            DynamicProperty p = type.getProperty(name);
            DynamicObjectType item = p instanceof DynamicCollectionProperty
                    ? ((DynamicCollectionProperty) p).getDynamicCollectionItemPropertyType() : new DynamicObjectType(name);
            v = new DynamicObjectCollection(item, this);
            values.put(name, v);
        }
        return (DynamicObjectCollection) v;
    }

    public ILocaleString getLocaleString(String name) {
        Object v = get(name);
        if (v instanceof ILocaleString) {
            return (ILocaleString) v;
        }
        return new LocaleString(v == null ? null : v.toString());
    }

    public Object getPkValue() {
        IDataEntityProperty pk = type.getPrimaryKey();
        return values.get(pk == null ? "id" : pk.getName());
    }

    public void setPkValue(Object pk) {
        IDataEntityProperty pkProp = type.getPrimaryKey();
        values.put(pkProp == null ? "id" : pkProp.getName(), pk);
    }

    public Object getParent() {
        return parent;
    }

    public void setParent(Object parent) {
        this.parent = parent;
    }

    public DataEntityState getDataEntityState() {
        return state;
    }

    /** All values, as read by the host when it prints or stores the object. */
    public Map<String, Object> getValues() {
        return values;
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}

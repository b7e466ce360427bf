// Stand-in of the platform's dynamic entity type: an ordered set of properties matched ignoring case.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.Map;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType implements IDataEntityType {
    private String name;
    private String alias;
    private LocaleString displayName;
    private IDataEntityType parent;
    private String primaryKeyName = "id";
    private final DataEntityPropertyCollection<DynamicProperty> properties = new DataEntityPropertyCollection<>();
    private final Map<String, DynamicProperty> byName = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    public DynamicObjectType() {
    }

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public LocaleString getDisplayName() {
        return displayName == null ? new LocaleString(name) : displayName;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    public IDataEntityType getParent() {
        return parent;
    }

    public void setParent(IDataEntityType parent) {
        this.parent = parent;
    }

    public <T extends DynamicProperty> T registerProperty(T property) {
        DynamicProperty old = byName.remove(property.getName());
        if (old != null) {
            properties.remove(old);
        }
        property.setParent(this);
        properties.add(property);
        byName.put(property.getName(), property);
        if (property instanceof DynamicCollectionProperty) {
            DynamicObjectType item = ((DynamicCollectionProperty) property).getDynamicCollectionItemPropertyType();
            if (item != null && item.getParent() == null) {
                item.setParent(this);
            }
        }
        return property;
    }

    public DynamicSimpleProperty registerSimpleProperty(String name, Class<?> type, Object defaultValue) {
        return registerProperty(new DynamicSimpleProperty(name, type, defaultValue));
    }

    public DataEntityPropertyCollection<DynamicProperty> getProperties() {
        return properties;
    }

    public DynamicProperty getProperty(String name) {
        return name == null ? null : byName.get(name);
    }

    public kd.bos.dataentity.metadata.ISimpleProperty getPrimaryKey() {
        DynamicProperty p = getProperty(primaryKeyName);
        return p instanceof kd.bos.dataentity.metadata.ISimpleProperty ? (kd.bos.dataentity.metadata.ISimpleProperty) p : null;
    }

    public void setPrimaryKeyName(String primaryKeyName) {
        this.primaryKeyName = primaryKeyName;
    }

    public Object createInstance() {
        return new DynamicObject(this);
    }

    @Override
    public String toString() {
        return name;
    }
}

// Stand-in of the platform's main (header) entity type.
package kd.bos.entity;

public class MainEntityType extends EntityType implements Cloneable {
    private String appId;

    public MainEntityType() {
    }

    public MainEntityType(String name) {
        super(name);
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    /** A copy of the type: the same properties, with copies of its combo properties (their items may change). */
    @Override
    public Object clone() throws CloneNotSupportedException {
        MainEntityType copy = new MainEntityType(getName());
        copy.setDisplayName(getDisplayName());
        copy.setAppId(appId);
        for (kd.bos.dataentity.metadata.dynamicobject.DynamicProperty p : getProperties()) {
            if (p instanceof kd.bos.entity.property.ComboProp) {
                kd.bos.entity.property.ComboProp combo = new kd.bos.entity.property.ComboProp();
                combo.setName(p.getName());
                combo.setDisplayName(p.getDisplayName());
                combo.setComboItems(new java.util.ArrayList<>(((kd.bos.entity.property.ComboProp) p).getComboItems()));
                copy.registerProperty(combo);
            } else {
                copy.registerProperty(p);
            }
        }
        return copy;
    }

    /** The property of this type with the name, or null. */
    public kd.bos.dataentity.metadata.IDataEntityProperty findProperty(String name) {
        return getProperty(name);
    }

    @Override
    public kd.bos.dataentity.metadata.ISimpleProperty getPrimaryKey() {
        return super.getPrimaryKey();
    }

    /** The fields of the entity and of its entries, by name. */
    public java.util.Map<String, kd.bos.dataentity.metadata.IDataEntityProperty> getAllFields() {
        java.util.Map<String, kd.bos.dataentity.metadata.IDataEntityProperty> fields = new java.util.LinkedHashMap<>();
        collectFields(this, fields);
        return fields;
    }

    private static void collectFields(kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType type,
            java.util.Map<String, kd.bos.dataentity.metadata.IDataEntityProperty> fields) {
        for (kd.bos.dataentity.metadata.dynamicobject.DynamicProperty p : type.getProperties()) {
            if (p instanceof kd.bos.entity.property.EntryProp) {
                collectFields(((kd.bos.entity.property.EntryProp) p).getDynamicCollectionItemPropertyType(), fields);
            } else if (!"id".equals(p.getName())) {
                fields.put(p.getName(), p);
            }
        }
    }
}

// The stand-in host's entity types: built from stored entity metadata, else the business store's own type.
package kd.bos.host;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.metadata.entity.Entity;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.MainEntity;

/**
 * Resolves an entity number to a runtime type in this order: stored entity metadata, then the
 * entity's form file, then a stored data type with more than one property; if none matches, it
 * throws. From metadata, `of` registers an id and then `addFields` walks the flat item list by
 * parent id, turning child entities into entry properties recursively, combo fields into combo
 * properties with their items, and every other item into an untyped field.
 */
public class EntityTypes {
    public static MainEntityType byNumber(String number) {
        String id = Host.meta().idByNumber(number);
        Map<String, Object> map = id == null ? null : Host.meta().getEntity(id);
        if (map != null) {
            return of(BeanMaps.toBean(map, EntityMetadata.class));
        }
        FormFile file = FormFile.ofEntity(number);
        if (file != null) {
            return file.buildEntityType();
        }
        DynamicObjectType stored = Host.data().type(number);
        if (stored instanceof MainEntityType && stored.getProperties().size() > 1) {
            return (MainEntityType) stored;
        }
        throw new IllegalArgumentException("entity " + number + " does not exist");
    }

    /** The runtime type of an entity: its root entity's fields, and an entry per entry entity. */
    public static MainEntityType of(EntityMetadata meta) {
        MainEntity root = meta.getRootEntity();
        MainEntityType type = root instanceof kd.bos.metadata.entity.BaseEntity ? new kd.bos.entity.BasedataEntityType(root.getKey())
            : new MainEntityType(root.getKey());
        type.setDisplayName(root.getName());
        type.registerSimpleProperty("id", Object.class, null).setDbType(java.sql.Types.BIGINT);
        addFields(type, root.getId(), meta.getItems());
        return type;
    }

    private static void addFields(DynamicObjectType type, String parentId, List<EntityItem<?>> items) {
        for (EntityItem<?> item : items) {
            if (item == null || item.getParentId() == null || !item.getParentId().equals(parentId) || item.getKey() == null) {
                continue;
            }
            if (item instanceof Entity) {
                EntryType entry = new EntryType(item.getKey());
                entry.setDisplayName(item.getName());
                entry.registerSimpleProperty("id", Object.class, null);
                addFields(entry, item.getId(), items);
                EntryProp p = new EntryProp(item.getKey(), entry);
                p.setDisplayName(item.getName());
                type.registerProperty(p);
            } else if (item instanceof kd.bos.metadata.entity.commonfield.ComboField) {
                kd.bos.entity.property.ComboProp p = new kd.bos.entity.property.ComboProp();
                p.setName(item.getKey());
                p.setDisplayName(item.getName() == null ? new LocaleString(item.getKey()) : item.getName());
                for (kd.bos.metadata.entity.commonfield.ComboItem ci : ((kd.bos.metadata.entity.commonfield.ComboField) item).getItems()) {
                    p.addItem(ci.getValue(), ci.getCaption() == null ? null : ci.getCaption().toString());
                }
                type.registerProperty(p);
            } else {
                FieldProp p = new FieldProp(item.getKey(), Object.class, null);
                p.setDisplayName(item.getName() == null ? new LocaleString(item.getKey()) : item.getName());
                type.registerProperty(p);
            }
        }
    }
}

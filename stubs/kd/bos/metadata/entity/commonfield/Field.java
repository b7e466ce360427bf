// Stand-in of the platform's field element: its column name and encrypt flag; dropped from the designer's palette it
// creates itself and its field control in the container.
package kd.bos.metadata.entity.commonfield;

import kd.bos.metadata.CreateUIElementArgs;
import kd.bos.metadata.ICreateUIElement;
import kd.bos.metadata.entity.EntityItem;

public class Field<T> extends EntityItem<T> implements ICreateUIElement, kd.bos.metadata.entity.IChildElement {
    private String fieldName;
    private boolean encrypt;
    private Field<?> controlField;

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public boolean isEncrypt() {
        return encrypt;
    }

    public void setEncrypt(boolean encrypt) {
        this.encrypt = encrypt;
    }

    /** The field that controls this one, when one is linked. */
    public Field<?> getControlField() {
        return controlField;
    }

    public void bindControlField(Field<?> controlField) {
        this.controlField = controlField;
    }

    private boolean mustInput;

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    private kd.bos.entity.Features features;

    /** What the field's value allows: copying, filling, import and export, carrying, editing. */
    public kd.bos.entity.Features getFeatures() {
        return features;
    }

    public void setFeatures(kd.bos.entity.Features features) {
        this.features = features;
    }

    /** A new field of this class (new id, key from the class name) and a FieldAp bound to it, in the container. */
    public void createUIElements(CreateUIElementArgs args) {
        String parentId = args.getContainer() == null ? null : args.getContainer().getId();
        setId(kd.bos.servicehelper.DBServiceHelper.genStringId());
        setKey(getClass().getSimpleName().toLowerCase() + "_" + getId().toLowerCase());
        setName(new kd.bos.dataentity.entity.LocaleString(getClass().getSimpleName()));
        setParentId(parentId);
        args.getEntityElements().add(this);
        kd.bos.metadata.form.control.FieldAp ap = new kd.bos.metadata.form.control.FieldAp();
        ap.setId(kd.bos.servicehelper.DBServiceHelper.genStringId());
        ap.setKey(getKey());
        ap.setName(getName());
        ap.setFieldId(getId());
        ap.setParentId(parentId);
        args.getUiElemens().add(ap);
    }

    private kd.bos.metadata.entity.EntityMetadata entityMetadata;

    /** The entity metadata the field lies in. */
    public kd.bos.metadata.entity.EntityMetadata getEntityMetadata() {
        return entityMetadata;
    }

    public void setEntityMetadata(kd.bos.metadata.entity.EntityMetadata entityMetadata) {
        this.entityMetadata = entityMetadata;
    }

    /** The field's node of the list designer's entity tree (a field of an entry only when entries are included). */
    public java.util.List<java.util.Map<String, Object>> createEntityTreeNodes(boolean isAllNode, int level, boolean isIncludeEntry) {
        java.util.List<java.util.Map<String, Object>> nodes = new java.util.ArrayList<>();
        if (isIncludeEntry || !isInEntry()) {
            nodes.add(entityTreeNode(getKey(), getName() == null ? getKey() : getName().toString(), this));
        }
        return nodes;
    }

    /** Whether the field lies in an entry of its entity metadata rather than in the main entity. */
    protected boolean isInEntry() {
        kd.bos.metadata.entity.MainEntity root = entityMetadata == null ? null : entityMetadata.getRootEntity();
        return root != null && getParentId() != null && !getParentId().equals(root.getId());
    }

    /**
     * A node of a list designer's entity tree for a field path: {Id, Name, Type (the list column it becomes),
     * EntityItemType, DataType, IsBaseData, ClientType, CommonFilterApType, SchemeFilterApType, FilterApType (quick
     * search), MobCommonFilterApType, EntryEntity}.
     */
    public static java.util.Map<String, Object> entityTreeNode(String id, String name, Field<?> field) {
        String cls = field.getClass().getSimpleName();
        boolean basedata = field instanceof kd.bos.metadata.entity.businessfield.IBasedataField;
        boolean number = field instanceof DecimalField || field instanceof IntegerField || field instanceof BigIntField;
        boolean date = field instanceof DateTimeField || "DateField".equals(cls);
        boolean combo = field instanceof ComboField;
        boolean check = "CheckBoxField".equals(cls);
        java.util.Map<String, Object> node = new java.util.LinkedHashMap<>();
        node.put("Id", id);
        node.put("Name", name);
        node.put("Type", number ? "DecimalListColumnAp" : date ? "DateListColumnAp" : "ListColumnAp");
        node.put("EntityItemType", cls);
        node.put("DataType", number ? "decimal" : date ? ("DateField".equals(cls) ? "date" : "datetime") : combo ? "enum"
            : check ? "boolean" : "text");
        node.put("IsBaseData", basedata);
        if (check) {
            node.put("ClientType", "checkbox");
        }
        if (basedata) {
            node.put("BaseEntityId", ((kd.bos.metadata.entity.businessfield.IBasedataField) field).getBaseEntityId());
        }
        if (basedata || date || combo || check) {
            node.put("CommonFilterApType", basedata ? "CommonBaseDataFilterColumnAp" : check ? "CommonCheckBoxFilterColumnAp" : "CommonFilterColumnAp");
            node.put("MobCommonFilterApType", basedata ? "MobCommonBaseDataFilterColumnAp" : date ? "MobCommonDateFilterColumnAp" : "MobCommonFilterColumnAp");
        }
        node.put("SchemeFilterApType", basedata ? "SchemeBaseDataFilterColumnAp" : combo ? "SchemeComboFilterColumnAp" : "SchemeFilterColumnAp");
        node.put("FilterApType", "FilterColumnAp");
        node.put("EntryEntity", field.isInEntry());
        return node;
    }

    /** The nodes of a reference field: its own and, below a level over 1, one per header field of the entity. */
    public static java.util.List<java.util.Map<String, Object>> refNodes(Field<?> field, String entityId, boolean isAllNode, int level) {
        java.util.List<java.util.Map<String, Object>> nodes = new java.util.ArrayList<>();
        String name = field.getName() == null ? field.getKey() : field.getName().toString();
        if (isAllNode) {
            nodes.add(entityTreeNode(field.getKey(), name, field));
        }
        kd.bos.metadata.entity.EntityMetadata base = level > 1 && entityId != null
            ? (kd.bos.metadata.entity.EntityMetadata) kd.bos.metadata.dao.MetadataDao.readMeta(entityId, kd.bos.metadata.dao.MetaCategory.Entity)
            : null;
        if (base != null && base.getRootEntity() != null) {
            for (kd.bos.metadata.entity.EntityItem<?> item : base.getItems()) {
                if (item instanceof Field && base.getRootEntity().getId().equals(item.getParentId())) {
                    nodes.add(entityTreeNode(field.getKey() + "." + item.getKey(),
                        name + "." + (item.getName() == null ? item.getKey() : item.getName()), (Field<?>) item));
                }
            }
        }
        return nodes;
    }
}

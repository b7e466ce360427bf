// Stand-in of the platform's basedata field element: the referenced entity.
package kd.bos.metadata.entity.businessfield;

import kd.bos.metadata.entity.commonfield.Field;

public class BasedataField extends AbstractBasedataField<Object> implements IBasedataField {
    private String baseEntityId;
    private String numberProp;
    private String displayProp;
    private String editSearchProp;

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    public String getNumberProp() {
        return numberProp;
    }

    public void setNumberProp(String numberProp) {
        this.numberProp = numberProp;
    }

    public String getDisplayProp() {
        return displayProp;
    }

    public void setDisplayProp(String displayProp) {
        this.displayProp = displayProp;
    }

    public String getEditSearchProp() {
        return editSearchProp;
    }

    public void setEditSearchProp(String editSearchProp) {
        this.editSearchProp = editSearchProp;
    }

    /** Tree nodes {Id, Name} of this field and, when depth is over 1, of the referenced entity's header fields under it
     *  ("key.prop", "name.prop name"). */
    public java.util.List<java.util.Map<String, Object>> createEntityTreeNodes(boolean includeSelf, int depth) {
        java.util.List<java.util.Map<String, Object>> nodes = new java.util.ArrayList<>();
        String name = getName() == null ? getKey() : getName().toString();
        if (includeSelf) {
            nodes.add(Field.entityTreeNode(getKey(), name, this));
        }
        kd.bos.metadata.entity.EntityMetadata base = depth > 1 && baseEntityId != null
            ? (kd.bos.metadata.entity.EntityMetadata) kd.bos.metadata.dao.MetadataDao.readMeta(baseEntityId, kd.bos.metadata.dao.MetaCategory.Entity)
            : null;
        if (base != null && base.getRootEntity() != null) {
            for (kd.bos.metadata.entity.EntityItem<?> item : base.getItems()) {
                if (item instanceof Field && base.getRootEntity().getId().equals(item.getParentId())) {
                    nodes.add(Field.entityTreeNode(getKey() + "." + item.getKey(), name + "." + (item.getName() == null ? item.getKey() : item.getName()), (Field<?>) item));
                }
            }
        }
        return nodes;
    }

    private static java.util.Map<String, Object> treeNode(String id, String name) {
        java.util.Map<String, Object> node = new java.util.LinkedHashMap<>();
        node.put("Id", id);
        node.put("Name", name);
        return node;
    }

    /** The properties of the referenced entity the field loads: id, number, name and its display property. */
    public java.util.List<String> getRuntimeRefProps() {
        java.util.List<String> props = new java.util.ArrayList<>(java.util.Arrays.asList("id", "number", "name"));
        if (displayProp != null && !props.contains(displayProp)) {
            props.add(displayProp);
        }
        return props;
    }
}

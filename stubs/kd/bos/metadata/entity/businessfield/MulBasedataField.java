// Stand-in of the platform's MulBasedataField element.
package kd.bos.metadata.entity.businessfield;

import kd.bos.metadata.entity.commonfield.Field;

public class MulBasedataField extends Field<Object> implements IBasedataField {
    private String baseEntityId;
    private String tableName;

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    private String displayProp;

    public String getDisplayProp() {
        return displayProp;
    }

    public void setDisplayProp(String displayProp) {
        this.displayProp = displayProp;
    }

    public java.util.List<String> getRuntimeRefProps() {
        java.util.List<String> props = new java.util.ArrayList<>(java.util.Arrays.asList("id", "number", "name"));
        if (displayProp != null && !props.contains(displayProp)) {
            props.add(displayProp);
        }
        return props;
    }

    /** The field's node and, below it, one per header field of the referenced entity ("key.prop"). */
    public java.util.List<java.util.Map<String, Object>> createEntityTreeNodes(boolean isAllNode, int level) {
        return Field.refNodes(this, baseEntityId, isAllNode, level);
    }
}

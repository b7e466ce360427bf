// Stand-in of the platform's bill reference field: the bill entity it refers to.
package kd.bos.metadata.entity.businessfield;

import kd.bos.metadata.entity.commonfield.Field;

public class RefBillField extends Field<Object> implements IRefBillField {
    private String billEntityId;

    public String getBillEntityId() {
        return billEntityId;
    }

    public void setBillEntityId(String billEntityId) {
        this.billEntityId = billEntityId;
    }

    private String displayProp;

    public String getDisplayProp() {
        return displayProp;
    }

    public void setDisplayProp(String displayProp) {
        this.displayProp = displayProp;
    }

    /** The field's node and, below it, one per header field of the referenced bill ("key.prop"). */
    public java.util.List<java.util.Map<String, Object>> createEntityTreeNodes(boolean isAllNode, int level) {
        return Field.refNodes(this, billEntityId, isAllNode, level);
    }
}

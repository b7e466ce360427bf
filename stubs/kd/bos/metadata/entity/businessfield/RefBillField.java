// Stand-in of the platform's bill reference field: the bill entity it refers to.
package kd.bos.metadata.entity.businessfield;

import kd.bos.metadata.entity.commonfield.Field;

public class RefBillField extends Field<Object> {
    private String billEntityId;

    public String getBillEntityId() {
        return billEntityId;
    }

    public void setBillEntityId(String billEntityId) {
        this.billEntityId = billEntityId;
    }
}

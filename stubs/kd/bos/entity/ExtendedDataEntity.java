// Stand-in of the platform's data entity as an operation's validators see it: the row, its index and bill number.
package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;

public class ExtendedDataEntity {
    private final DynamicObject dataEntity;
    private final int dataEntityIndex;
    private final String billNo;

    public ExtendedDataEntity(DynamicObject dataEntity, int dataEntityIndex, String billNo) {
        this.dataEntity = dataEntity;
        this.dataEntityIndex = dataEntityIndex;
        this.billNo = billNo;
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    public int getDataEntityIndex() {
        return dataEntityIndex;
    }

    public Object getBillPkId() {
        return dataEntity.getPkValue();
    }

    public String getBillNo() {
        return billNo;
    }

    public Object getValue(String key) {
        return dataEntity.get(key);
    }
}
